// Stand-in for the printer maker's SDK interface com.syrovia.printer.IDzPrinter2: the printer
// parameters the bitmap packer reads.
package com.syrovia.printer;

public interface IDzPrinter2 {

    final class PrinterParam {

        /** 0x80 RLE lines, 0x10 pattern lines, 0x40 reference lines; 0x200 / 0x400 alignment. */
        public int softwareFlags;

        public int printerDPI;

        /** The print head width in dots. */
        public int printerWidth;

        /** 0x10: the printer takes compressed lines. */
        public int hardwareFlags;

        /** The number of print density levels; 0 when the density cannot be set. */
        public int darknessCount;

        /** The number of print speed levels; 0 when the speed cannot be set. */
        public int speedCount;
    }
}
