/*
 * Turns Chinese text into pinyin: single characters are looked up in packed tables, and whole
 * words can come from added dictionaries. init stores the dictionaries, an Aho-Corasick matcher
 * built from them and a segmenter in static fields, and convert hands all three to
 * PinyinFormatter; until a valid init the formatter works character by character. addDictionary
 * rebuilds this state from a copy of the current dictionaries plus the new one.
 */
package com.github.pelvivex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Tool to convert Chinese character to Pinyin.
 */

public final class Pinyin {

    /**
     * Static state shared by every call; written only by init and read by convert.
     */
    static org.ahocorasick.trie.Trie tokenizer;
    static Segmenter segmenter;
    static List<PinyinDict> dictionaries;

    private Pinyin() {
        // Do nothing
    }

    /**
     * A null builder clears all three fields, which sends convert back to per-character
     * conversion; an invalid builder leaves the previous state untouched.
     */
    public static void init(Builder builder) {
        if (builder == null) {
            Pinyin.dictionaries = null;
            Pinyin.tokenizer = null;
            Pinyin.segmenter = null;
            return;
        }
        // The Builder always sets a segmenter, so validity comes down to having a dictionary list;
        // a newBuilder() with no addDictionary call is ignored.
        if (!builder.isValid()) {
            return;
        }
        Pinyin.dictionaries = Collections.unmodifiableList(builder.getDictionaries());
        Pinyin.tokenizer = SegmenterFactory.buildMatcher(builder.getDictionaries());
        Pinyin.segmenter = builder.getSegmenter();
    }

    public static void addDictionary(PinyinDict dict) {
        // A null dictionary or one with no words changes nothing.
        if (dict == null || dict.words() == null || dict.words().size() == 0) {
            return;
        }
        // The rebuilt Builder carries a new DefaultSegmenter, and a dictionary already in the list
        // is not added a second time.
        Pinyin.init(new Builder(Pinyin.dictionaries).addDictionary(dict));
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    public static String convert(String text, String seprator) {
        return PinyinFormatter.format(text, Pinyin.tokenizer, Pinyin.dictionaries, seprator, Pinyin.segmenter);
    }

    /**
     * 获取单个字符的拼音：中文返回大写拼音，其他字符原样返回。
     */
    public static String toPinyin(char c) {
        if (isChinese(c)) {
            // 12295 equals 0x3007, the one value isChinese accepts outside the table range; it is
            // answered here before any table lookup.
            if (c == 12295) {
                return "LING";
            }
            // isChinese has already required a positive table index, which selects the entry of
            // PINYIN_TABLE.
            int index = getDictIndex(c);
            return PinyinConstants.PINYIN_TABLE[index];
        } else {
            return String.valueOf(c); // 非中文直接原样返回
        }
    }


    /**
     * 判断一个字符是否是中文
     *
     * @param c 字符
     * @return 是否是中文
     */
    public static boolean isChinese(char c) {
        // 首先判断是否是20902个
        return (0x4E00 <= c && c <= 0x9fa5 && getDictIndex(c) > 0) || (0x3007 == c);
    }

    private static int getDictIndex(char c) {
        // The offset from 0x4e00 is split into 7000-wide blocks, one per table: offset 7005 reads
        // table B at index 5. Offsets of 14000 and above all go to table C.
        int offset = c - 0x4e00;
        if (0 <= offset && offset < 7000) { // index in A
            return lookupPinyinCode(PinyinTableA.HIGH_BITS, PinyinTableA.LOW_BYTES, offset);
        } else if (7000 <= offset && offset < 14000) { // index in B
            return lookupPinyinCode(PinyinTableB.HIGH_BITS, PinyinTableB.LOW_BYTES, offset - 7000);
        } else { // index in C
            return lookupPinyinCode(PinyinTableC.HIGH_BITS, PinyinTableC.LOW_BYTES, offset - 14000);
        }
    }

    /**
     * 拼音编码：低 8 位取自 codes，第 9 位取自 highBits 的位图。
     */
    private static short lookupPinyinCode(byte[] highBits, byte[] codes, int offset) {
        // Each offset uses one byte in codes and one bit in highBits: offset 13 reads codes[13]
        // and bit 5 of highBits[1]. The combined code lies between 0 and 511.
        int offset_byte = offset / 8;
        int offset_bit = offset % 8;
        short code = (short) (codes[offset] & 0xff);


        if ((highBits[offset_byte] & PinyinConstants.BIT_MASKS[offset_bit]) != 0) {
            code |= 0x100;
        }
        return code;
    }


    /**
     * Collects dictionaries for init; its constructor copies the list it gets, so adding to it
     * does not change the list Pinyin already holds.
     */
    public static final class Builder {
        List<PinyinDict> dictionaries;
        Segmenter segmenter;

        private Builder(List<PinyinDict> dictionaries) {
            if (dictionaries != null)
                this.dictionaries = new ArrayList(dictionaries);
            this.segmenter = new DefaultSegmenter();
        }

        /**
         * Null is ignored and a dictionary already present by equals is not added again; returns
         * this for chaining.
         */
        public Builder addDictionary(PinyinDict dictionary) {
            if (dictionary == null) {
                // Do nothing
            } else if (this.dictionaries == null) {
                this.dictionaries = new ArrayList<>();
                this.dictionaries.add(dictionary);
            } else if (!this.dictionaries.contains(dictionary)) {
                this.dictionaries.add(dictionary);
            }
            return this;
        }

        boolean isValid() {
            return this.getDictionaries() != null && this.getSegmenter() != null;
        }

        Segmenter getSegmenter() {
            return this.segmenter;
        }

        List<PinyinDict> getDictionaries() {
            return this.dictionaries;
        }
    }
}
