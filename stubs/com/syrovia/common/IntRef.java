// Stand-in for the printer maker's SDK class com.syrovia.common.IntRef: a mutable int, and integer
// parsing for the firmware loader.
package com.syrovia.common;

public final class IntRef {

    public int value;

    /**
     * Reads the text of val (a StringRef's value, or else its toString) as a decimal integer or as
     * hex after "0x". Hex up to 32 bits wraps into the int, so 0xFFFFFFFF gives -1. Null when the
     * text is missing or not a number.
     */
    public static IntRef parse(Object val) {
        String s = val instanceof StringRef ? ((StringRef) val).value : (val == null ? null : val.toString());
        if (s == null) {
            return null;
        }
        s = s.trim();
        try {
            long v = s.startsWith("0x") || s.startsWith("0X") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
            IntRef result = new IntRef();
            result.value = (int) v;
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Bits 8 to 15 of v: 0x1234 gives 0x12.
     */
    public static byte highByte(int v) {
        return (byte) (v >> 8);
    }
}
