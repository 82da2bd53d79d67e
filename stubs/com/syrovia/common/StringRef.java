// Stand-in for the printer maker's SDK class com.syrovia.common.StringRef: a mutable String, and the
// "key=value" parsing of the firmware file.
package com.syrovia.common;

public final class StringRef {

    public String value;

    public static int indexOfAny(String s, String chars) {
        return StringUtils.indexOfAny(s, chars);
    }

    /**
     * Splits "Key = Value" at the first '='; both sides are trimmed. False, with key and val left
     * as they were, when there is no '=' or the key is empty.
     */
    public static boolean parseKeyValue(String line, StringRef key, StringRef val) {
        int i = line == null ? -1 : line.indexOf('=');
        if (i < 0 || line.substring(0, i).trim().isEmpty()) {
            return false;
        }
        key.value = line.substring(0, i).trim();
        val.value = line.substring(i + 1).trim();
        return true;
    }
}
