package com.syrovia.lpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.data.CommandReader;
import com.syrovia.printer.IDzPrinter.PrintProgress;
import com.syrovia.printer.IDzPrinter.PrinterAddress;
import com.syrovia.printer.IDzPrinter.PrinterInfo;
import com.syrovia.printer.IDzPrinter.PrinterState;
import com.syrovia.printer.IDzPrinter.ProgressInfo;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LPAPITest {

    private final List<PrinterState> states = new ArrayList<>();
    private final List<PrintProgress> results = new ArrayList<>();

    private final LPAPI.Callback callback = new LPAPI.Callback() {
        public void onPrinterDiscovery(PrinterAddress printer, PrinterInfo info) {}

        public void onStateChange(PrinterAddress printer, PrinterState state) {
            states.add(state);
        }

        public void onProgressInfo(ProgressInfo progressInfo, Object addiInfo) {}

        public void onPrintProgress(PrinterAddress printer, Object task, PrintProgress progress, Object addiInfo) {
            results.add(progress);
        }
    };

    @Test
    public void printsAJobOnTheBondedPrinter() throws Exception {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("LP-105223456"); // a 203 dpi printer by its serial
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(phone).setName("Pixel 7");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(printer, phone)));
        // Robolectric hands out one RFCOMM socket: keep what is written to it.
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(BluetoothUtils.sppUuid);
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                sent.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                sent.write(b, off, len);
            }
        });
        LPAPI api = LPAPI.Factory.createInstance(callback);

        List<PrinterAddress> printers = api.getAllPrinterAddresses(null);
        assertEquals(1, printers.size());
        assertTrue(api.openPrinterByAddress(printers.get(0)));
        waitUntil(() -> states.contains(PrinterState.Connected));
        assertEquals(Arrays.asList(PrinterState.Connecting, PrinterState.Connected), states);
        assertEquals("00:11:22:33:44:55", api.getPrinterInfo().deviceAddress);

        api.startJob(10, 5, 0);                 // 80 x 40 dots
        api.drawLine(0, 2.5, 10, 2.5, 1);       // dots 16 to 24 down, across the page
        assertTrue(api.commitJob());
        waitUntil(() -> !results.isEmpty());

        assertEquals(Arrays.asList(PrintProgress.Success), results);
        List<boolean[]> rows = CommandReader.read(sent.toByteArray()).rows;
        assertEquals(40, rows.size());
        for (int x = 0; x < 80; x++) {
            assertTrue("dot " + x + " of line 20", rows.get(20)[x]);
            assertTrue("dot " + x + " of line 5", !rows.get(5)[x]);
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached in time");
    }
}
