// Stand-in for the printer maker's SDK class com.syrovia.common.BytesHelper: byte array copies.
package com.syrovia.common;

public final class BytesHelper {

    /**
     * Copies all of src into dst from dstPos on.
     */
    public static void copy(byte[] dst, int dstPos, byte[] src) {
        System.arraycopy(src, 0, dst, dstPos, src.length);
    }

    /**
     * Copies src[srcFrom..srcTo) into dst from dstPos on. srcTo is an end index, not a length.
     */
    public static void copyRange(byte[] dst, int dstPos, byte[] src, int srcFrom, int srcTo) {
        System.arraycopy(src, srcFrom, dst, dstPos, srcTo - srcFrom);
    }
}
