// Stand-in for the printer maker's SDK class com.syrovia.printer.PrinterConfig: the bitmap packer's
// setting key.
package com.syrovia.printer;

public final class PrinterConfig {

    /**
     * Whether the bitmap packer may compress lines (AndroidUtils.getBoolean, default true).
     */
    public static final String KEY_BITMAP_COMPRESSION = "bitmapCompression";
}
