package com.github.pelvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Chinese to pinyin from pinyin4j's data set, character by character and through a dictionary's words. */
public class PinyinTest {

    /** Words and their pinyin. */
    private static PinyinDict dict(final String... wordsAndPinyin) {
        final Map<String, String[]> words = new HashMap<>();
        for (int i = 0; i < wordsAndPinyin.length; i += 2) {
            words.put(wordsAndPinyin[i], wordsAndPinyin[i + 1].split(" "));
        }
        return new PinyinDict() {
            @Override
            public Set<String> words() {
                return words.keySet();
            }

            @Override
            public String[] getPinyin(String word) {
                return words.get(word);
            }
        };
    }

    @After
    public void reset() {
        Pinyin.init(null);
    }

    @Test
    public void aMixedStringIsConvertedCharacterByCharacter() {
        // one character from each of the three tables, ü as V, 〇 as LING
        assertEquals("ZHONG,GUO,-,A,b,1,LV,LING,HAN,LONG", Pinyin.convert("中国-Ab1绿〇汉龙", ","));
        assertTrue(Pinyin.isChinese('龙'));
        assertFalse(Pinyin.isChinese('a'));
    }

    @Test
    public void dictionaryWordsTakeTheirOwnPinyinLongestFirst() {
        Pinyin.init(Pinyin.newBuilder().addDictionary(dict("重庆", "CHONG QING", "重庆银行", "chong qing yin hang",
                "长", "zhang")));
        assertEquals("CHONG QING YIN HANG x ZHANG CHENG", Pinyin.convert("重庆银行x长城", " "));
        assertEquals("CHONG QING DA XUE", Pinyin.convert("重庆大学", " "));
        // a builder without dictionaries leaves the state as it was
        Pinyin.init(Pinyin.newBuilder());
        assertEquals("ZHANG", Pinyin.convert("长", ""));
        Pinyin.init(null);
        assertEquals(Collections.singletonList(Pinyin.toPinyin('长')), Collections.singletonList(Pinyin.convert("长", "")));
    }
}
