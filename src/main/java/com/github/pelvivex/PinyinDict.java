package com.github.pelvivex;

import java.util.Set;

/**
 * A dictionary of words whose pinyin is not that of their characters read one by one, e.g. 重庆.
 * Added through {@link Pinyin#addDictionary} or {@link Pinyin.Builder#addDictionary}.
 */
public interface PinyinDict {

    /**
     * The words this dictionary holds.
     */
    Set<String> words();

    /**
     * The pinyin of one of its words, one syllable per character.
     */
    String[] getPinyin(String word);
}
