package com.github.pelvivex;

/**
 * Pinyin codes of the characters 0x4E00 to 0x6957 (see {@link PinyinConstants}).
 */
final class PinyinTableA {
    static final byte[] HIGH_BITS = PinyinConstants.HIGH_BITS[0];
    static final byte[] LOW_BYTES = PinyinConstants.LOW_BYTES[0];

    private PinyinTableA() {
    }
}
