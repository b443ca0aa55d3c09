package com.github.pelvivex;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The pinyin tables, built once from pinyin4j's data set: each of the 20902 characters from 0x4E00
 * to 0x9FA5 gets the code of its first reading (upper case, no tone, ü as V) in PINYIN_TABLE, code 0
 * for a character without one. The codes fill three tables of 7000 characters (A, B, C): the low
 * 8 bits in LOW_BYTES, the 9th in the bitmap HIGH_BITS (bit BIT_MASKS[offset % 8] of byte offset / 8).
 */
final class PinyinConstants {

    static final byte[] BIT_MASKS = {1, 2, 4, 8, 16, 32, 64, (byte) 128};

    static final String[] PINYIN_TABLE;

    static final byte[][] LOW_BYTES = new byte[3][7000];
    static final byte[][] HIGH_BITS = new byte[3][7000 / 8];

    static {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        Map<String, Integer> codes = new LinkedHashMap<>();
        codes.put("", 0);
        for (char c = 0x4E00; c <= 0x9FA5; c++) {
            String[] readings;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e);
            }
            String pinyin = readings == null || readings.length == 0 ? "" : readings[0];
            Integer code = codes.get(pinyin);
            if (code == null) {
                code = codes.size();
                codes.put(pinyin, code);
            }
            int offset = c - 0x4E00;
            int table = offset / 7000;
            int index = offset % 7000;
            LOW_BYTES[table][index] = (byte) (int) code;
            if (code > 0xff) {
                HIGH_BITS[table][index / 8] |= BIT_MASKS[index % 8];
            }
        }
        PINYIN_TABLE = codes.keySet().toArray(new String[0]);
    }

    private PinyinConstants() {
    }
}
