// Stand-in for the printer maker's SDK class com.syrovia.printer.DzPrinter: the SDK's link switches.
package com.syrovia.printer;

public final class DzPrinter {

    /**
     * The stand-in connects over Bluetooth SPP (RFCOMM) only, so the LSPP link is never on.
     */
    public static boolean isLsppEnabled() {
        return false;
    }
}
