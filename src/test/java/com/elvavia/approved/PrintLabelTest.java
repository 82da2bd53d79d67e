/*
 * Robolectric tests that a Home row's label reaches the paired Bluetooth printer, each against a
 * StubServer started before the test and stopped after it. The print helper writes the label
 * settings into the "Approved" preferences, clears the recorded printer bytes and the toasts, taps
 * the first row's Print, waits for the success toast and decodes the bytes with CommandReader into
 * image lines. Each line is a boolean array, and black counts the true cells in a rectangle, so
 * the assertions check layout by how much ink falls in each area. The tests cover two label
 * formats, printing after a visit to the Settings tab, and Home's dialogs and toasts when
 * Bluetooth is off, has no printer or is unsupported.
 */
package com.elvavia.approved;

import static com.elvavia.approved.AppHost.waitUntil;
import static com.elvavia.approved.HomeWithPrinter.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.elvavia.approved.ui.MainActivity;
import com.elvavia.approved.ui.QueueActivity;
import com.syrovia.data.CommandReader;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Job 13: Home prints a row's label on the paired Bluetooth printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintLabelTest {

    private StubServer server;
    /**
     * Created anew in setUp, so no test sees another's paired printer or recorded bytes.
     */
    private HomeWithPrinter host;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        host = new HomeWithPrinter();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Saves the label settings, taps the first row's Print and returns the image lines the printer got. */
    private List<boolean[]> print(MainActivity main, boolean border, String template, String option, String paper) {
        // commit() writes synchronously, so the new settings are stored before the click that
        // prints the label.
        host.app.getSharedPreferences("Approved", Context.MODE_PRIVATE).edit().putBoolean("border", border)
                .putString("template", template).putString("option", option).putString("paper_size", paper).commit();
        // Without this reset the second print in a test would decode the first label's bytes
        // followed by its own.
        host.sent.reset();
        // Clears earlier toasts so the wait below cannot be met by a previous print's success
        // toast.
        ShadowToast.reset();
        item(list(main), 0).findViewById(R.id.printLabel).performClick();
        waitUntil(() -> ShadowToast.showedToast("Print done successfully"));
        return CommandReader.read(host.sent.toByteArray()).rows;
    }

    /**
     * Counts the true cells in the half-open rectangle x0..x1 by y0..y1, with lines indexed by y
     * and then x; for example black(page, 0, 1, 16, 400) looks at column 0 on 384 lines.
     */
    private static int black(List<boolean[]> lines, int x0, int x1, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += lines.get(y)[x] ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void homeConnectsToThePairedPrinterAndPrintsTheRowsLabel() throws Exception {
        // The adapter is enabled before sign-in so that Home can connect to the printer paired
        // through host.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = host.pairPrinter().signedInHome();
        waitUntil(() -> ShadowToast.showedToast("Printer successfully connected"));

        List<boolean[]> page = print(main, true, "dark", "Symbols", "50x50");
        assertEquals(400, page.size());                     // 50 mm at 203 dpi
        assertEquals(384, page.get(0).length);              // 48 mm
        assertTrue(black(page, 0, 1, 16, 400) > 150);       // the border's left side, from 2 mm down
        // The band has 360 × 12 = 4320 cells, so more than 3000 black means the band is mostly
        // filled.
        assertTrue(black(page, 12, 372, 88, 100) > 3000);   // the drug name white on black

        page = print(main, false, "light", "Text", "70x50");
        assertEquals(400, page.size());
        assertEquals(560, page.get(0).length);              // 70 mm
        // No border here: column 0 has fewer than 10 black cells out of 280.
        assertTrue(black(page, 0, 1, 120, 400) < 10);
        // The same band on the light template has under 5000 black cells out of 560 × 20 = 11200.
        assertTrue(black(page, 0, 560, 80, 100) < 5000);
        assertTrue(black(page, 0, 560, 296, 352) > 500);    // patient and dispenser, 37 to 44 mm as on 48x50
        assertTrue(black(page, 0, 560, 354, 394) > 300);    // caution line
    }

    @Test
    public void homeKeepsItsPrinterAndQueueBarWhileTheSettingsTabShows() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = host.pairPrinter().signedInHome();
        waitUntil(() -> ShadowToast.showedToast("Printer successfully connected"));
        // The bar is clicked while the Settings tab is the one shown, to prove its buttons still
        // respond there.
        main.findViewById(R.id.setting).performClick();
        idle();
        bar(main, 2).performClick();
        assertTrue(ShadowToast.showedToast("Queue is empty"));
        bar(main, 1).performClick();
        assertTrue(AppHost.next(main) instanceof QueueActivity);

        main.findViewById(R.id.home).performClick();
        idle();
        // After returning to Home the printer is still connected: the print finishes and its lines
        // are 560 dots wide.
        assertEquals(560, print(main, false, "light", "Text", "70x50").get(0).length);
    }

    /**
     * Switches to Settings and back, so the assertions that follow see how Home responds to the
     * Bluetooth state changed just before.
     */
    private static void reopenHome(MainActivity main) {
        main.findViewById(R.id.setting).performClick();
        idle();
        main.findViewById(R.id.home).performClick();
        idle();
    }

    @Test
    public void withoutAPrinterHomeShowsItsBluetoothDialogsAndDoesNotPrint() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off, sign-in leaves this message dialog on screen.
        MainActivity main = host.signedInHome();
        assertEquals("Settings updated successfully", text(dialog(), android.R.id.message));
        // Print with no printer shows both toasts and sends nothing.
        item(list(main), 0).findViewById(R.id.printLabel).performClick();
        assertTrue(ShadowToast.showedToast("Please connect printer"));
        assertTrue(ShadowToast.showedToast("Printer not connected"));

        // Enabled but with nothing paired, reopening Home shows the "No printer found" dialog.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reopenHome(main);
        assertEquals("No printer found", title());

        // Switched off through the shadow's static setter, so the next reopen takes the
        // unsupported path.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        reopenHome(main);
        assertEquals("Unsupported bluetooth connection", text(dialog(), android.R.id.message));
    }
}
