// Stand-in for the printer maker's SDK class com.syrovia.bluetooth.AddressComparator: the order of
// the printer list.
package com.syrovia.bluetooth;

import com.syrovia.printer.IDzPrinter.PrinterAddress;

import java.util.Comparator;

/**
 * By shown name ignoring case, then by MAC address; a missing name sorts first.
 */
public class AddressComparator implements Comparator<PrinterAddress> {

    @Override
    public int compare(PrinterAddress a, PrinterAddress b) {
        int result = compareText(a.shownName, b.shownName);
        return result != 0 ? result : compareText(a.macAddress, b.macAddress);
    }

    private static int compareText(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareToIgnoreCase(b);
    }
}
