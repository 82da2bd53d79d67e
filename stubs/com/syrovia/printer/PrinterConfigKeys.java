// Stand-in for the printer maker's SDK class com.syrovia.printer.PrinterConfigKeys: the keys of the
// printer settings (resource names, see ResourceUtils).
package com.syrovia.printer;

public final class PrinterConfigKeys {

    /** The dpi of a printer whose name does not tell it. */
    public static final String defaultDpi = "defaultDpi";

    /** The print head width in dots of a printer. */
    public static final String defaultPrintWidth = "defaultPrintWidth";

    /** The global ';'-separated printer name filter ('+' include, '-' exclude). */
    public static final String printerNameFilter = "printerNameFilter";

    /** The printer names (one an item) that take the LSPP link. */
    public static final String lsppPrinters = "lsppPrinters";

    /** The serial prefix rules (one an item, '+' or no sign include, '-' exclude). */
    public static final String printerNameRules = "printerNameRules";
}
