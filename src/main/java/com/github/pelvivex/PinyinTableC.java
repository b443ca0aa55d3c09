package com.github.pelvivex;

/**
 * Pinyin codes of the characters 0x84B0 to 0x9FA5 (see {@link PinyinConstants}).
 */
final class PinyinTableC {
    static final byte[] HIGH_BITS = PinyinConstants.HIGH_BITS[2];
    static final byte[] LOW_BYTES = PinyinConstants.LOW_BYTES[2];

    private PinyinTableC() {
    }
}
