// Stand-in for the printer maker's SDK interface com.syrovia.printer.IDzPrinter: the printer types
// of the SDK (address, info, states, progress) and the list of paired printers.
package com.syrovia.printer;

import com.syrovia.bluetooth.BluetoothUtils;

import java.util.List;

public interface IDzPrinter {

    enum AddressType {
        SPP, BLE, DUAL
    }

    enum PrinterState {
        Disconnected, Connecting, Connected, Connected2
    }

    enum PrintProgress {
        Success, Failed
    }

    final class PrinterAddress {

        public final String shownName;

        public final String macAddress;

        public final AddressType addressType;

        public PrinterAddress(String name, String macAddress, AddressType type) {
            this.shownName = name;
            this.macAddress = macAddress;
            this.addressType = type;
        }
    }

    final class PrinterInfo {

        public final String deviceName;

        public final String deviceAddress;

        public PrinterInfo(String deviceName, String deviceAddress) {
            this.deviceName = deviceName;
            this.deviceAddress = deviceAddress;
        }
    }

    /**
     * Detailed job progress; the stand-in reports none (Callback.onProgressInfo is never called).
     */
    final class ProgressInfo {
    }

    final class Factory {

        /**
         * The paired Bluetooth devices that are printers by BluetoothUtils' name rules, sorted.
         */
        public static List<PrinterAddress> getAllPrinters() {
            return BluetoothUtils.findPrinters(null, 2);
        }
    }
}
