package com.mivivik.module.phychips;

/**
 * EPC words as hex text.
 */
public class EpcConverter {

    /** Each value's low byte as two upper-case hex digits. */
    public static char[] toHexString(int[] data) {
        char[] digits = "0123456789ABCDEF".toCharArray();
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = digits[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = digits[data[i] & 0x0F];
        }
        return out;
    }
}
