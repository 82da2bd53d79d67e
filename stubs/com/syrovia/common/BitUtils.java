// Stand-in for the printer maker's SDK class com.syrovia.common.BitUtils: bit counting for the
// bitmap packer.
package com.syrovia.common;

public final class BitUtils {

    /**
     * The number of set bits in the byte, taken as unsigned: (byte) 0xFF gives 8.
     */
    public static int bitCount(byte b) {
        return Integer.bitCount(b & 0xFF);
    }
}
