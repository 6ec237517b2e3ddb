/*
 * Bit helpers over int masks in which bit n stands for input id n.
 */
package com.htc.vr.core;

public class Utils {
    /**
     * All 32 bits, highest first, e.g. 5 gives 29 zeros then "101".
     */
    public static String getBitmaskString(int mask) {
        // toBinaryString drops leading zeros, so the text is padded to 32 characters with spaces,
        // which then become zeros.
        return String.format("%32s", Integer.toBinaryString(mask)).replace(' ', '0');
    }

    /**
     * Whether the bit is set, e.g. mask 5 with bit 2 is true.
     */
    public static boolean getValueBoolean(int mask, int bit) {
        return (mask & (1 << bit)) != 0;
    }
}
