// Stand-in for the printer maker's SDK class com.syrovia.common.StringUtils: the string helpers of
// the printer name rules.
package com.syrovia.common;

import java.util.Locale;
import java.util.regex.Pattern;

public final class StringUtils {

    /**
     * Splits at every separator, keeping empty parts. A null string gives no parts.
     */
    public static String[] split(String s, char separator) {
        return s == null ? new String[0] : s.split(Pattern.quote(String.valueOf(separator)), -1);
    }

    /**
     * Splits a list written one item a line, or separated by ';' or ','. A null string gives no
     * items.
     */
    public static String[] splitItems(String s) {
        return s == null ? new String[0] : s.split("[;,\\r\\n]+");
    }

    public static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * The index of the first character of s that is one of chars, or -1.
     */
    public static int indexOfAny(String s, String chars) {
        if (s != null && chars != null) {
            for (int i = 0; i < s.length(); i++) {
                if (chars.indexOf(s.charAt(i)) >= 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Names compare ignoring case; two nulls are equal.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Trimmed and upper case, so addresses and name rules compare alike: " 0a:1b " gives "0A:1B".
     */
    public static String normalize(String s) {
        return s == null ? null : s.trim().toUpperCase(Locale.ROOT);
    }
}
