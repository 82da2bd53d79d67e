/*
 * Checks BluetoothUtils' recognition of printer names under Robolectric. Names are tested alone
 * and with "+"/"-" filter strings, then bonded devices are set on the shadow adapter and
 * findPrinters must return only the well-formed printers, ordered by name.
 */
package com.syrovia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.syrovia.printer.IDzPrinter.PrinterAddress;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest {

    // Coded serials: the check digit (index 3 of the serial) is right in the first two, wrong in the
    // third.
    private static final String PRINTER = "LP-105223456";
    private static final String OTHER_PRINTER = "AB-110727890";
    private static final String WRONG_CHECK = "LP-105323456";

    @Test
    public void recognisesPrinterNamesByItsRules() {
        assertTrue(BluetoothUtils.isPrinterName(PRINTER));
        assertEquals(BluetoothUtils.ConnectionType.SPP, BluetoothUtils.typeOfName(PRINTER));
        assertFalse(BluetoothUtils.isPrinterName(WRONG_CHECK));
        assertFalse(BluetoothUtils.isPrinterName("Pixel 7"));

        // "+LP" admits the LP printer but "+AB" does not. In "+LP;-LP" the exclusion wins, and a
        // bad check digit fails even under a matching "+LP".
        assertTrue(BluetoothUtils.isAllowedName(PRINTER, "+LP"));
        assertFalse(BluetoothUtils.isAllowedName(PRINTER, "+AB"));
        assertFalse(BluetoothUtils.isAllowedName(PRINTER, "+LP;-LP"));
        assertFalse(BluetoothUtils.isAllowedName(WRONG_CHECK, "+LP"));
    }

    @Test
    public void findsTheBondedPrinters() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Four bonded devices: two valid printers, a phone name and a printer name with a wrong
        // check digit.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device("00:11:22:33:44:01", PRINTER),
                device("00:11:22:33:44:02", "Pixel 7"),
                device("00:11:22:33:44:03", WRONG_CHECK),
                device("00:11:22:33:44:0A", OTHER_PRINTER))));

        List<PrinterAddress> printers = BluetoothUtils.findPrinters(null, 2);

        // Only the two names with correct check digits count. They come back AB before LP, not in
        // the order they were added.
        assertEquals(2, printers.size());
        assertEquals(OTHER_PRINTER, printers.get(0).shownName);
        assertEquals("00:11:22:33:44:0A", printers.get(0).macAddress);
        assertEquals(PRINTER, printers.get(1).shownName);
        assertEquals("00:11:22:33:44:01", printers.get(1).macAddress);
        // The "-AB" filter drops the AB printer, leaving one.
        assertEquals(1, BluetoothUtils.findPrinters("-AB", 2).size());
    }

    private static BluetoothDevice device(String address, String name) {
        // Robolectric makes a device for the address and its shadow sets the name that
        // BluetoothUtils reads.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }
}
