package com.github.pelvivex;

/**
 * Pinyin codes of the characters 0x6958 to 0x84AF (see {@link PinyinConstants}).
 */
final class PinyinTableB {
    static final byte[] HIGH_BITS = PinyinConstants.HIGH_BITS[1];
    static final byte[] LOW_BYTES = PinyinConstants.LOW_BYTES[1];

    private PinyinTableB() {
    }
}
