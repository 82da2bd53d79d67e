// Stand-in for the printer maker's SDK class com.syrovia.bluetooth.FallbackTypeResolver: the link
// type of a printer name that is not a coded serial.
package com.syrovia.bluetooth;

import com.syrovia.bluetooth.BluetoothUtils.ConnectionType;
import com.syrovia.bluetooth.BluetoothUtils.PrinterOptions;

final class FallbackTypeResolver {

    /**
     * BluetoothUtils comes here for a name without a serial suffix, a suffix that is not a coded
     * serial, a serial whose check character is wrong, or one whose link digits are out of range.
     * The stand-in knows no other naming of the maker's printers, so none of these is a printer:
     * the answer is None and the options are left as they are.
     */
    static ConnectionType resolve(String nameOrKey, PrinterOptions po) {
        return ConnectionType.None;
    }
}
