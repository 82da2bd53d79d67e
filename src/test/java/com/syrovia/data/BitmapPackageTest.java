/*
 * Packs an 8 × 20 bitmap drawn from the IMAGE rows into printer commands, then decodes the buffer
 * with CommandReader. It checks the first and last codes, the declared height and each printed row
 * against the picture. Dark gray (level 100) must print and light gray (level 220) must not. A
 * second test only requires packing to succeed with other flag values.
 */
package com.syrovia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.syrovia.bluetooth.BluetoothUtils.PrinterOptions;
import com.syrovia.printer.IDzPrinter2;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapPackageTest {

    // '#' black, '+' dark gray (prints), '-' light gray (does not), '.' white
    private static final String[] IMAGE = {
            "....................",
            "########............",
            "########............",
            "..........+.........",
            "......-.............",
            ".................###",
            ".................###",
            "....................",
    };

    @Test
    public void packsABitmapIntoCommandsWhoseLinesAreTheBitmap() {
        // Both flag fields are zero here; the second test sets them.
        BitmapPackage pack = new BitmapPackage(new PrinterOptions(), param(0, 0));

        assertTrue(pack.packBitmap(image(), null));

        // The bytes are trimmed to size() so the reader sees only what was written.
        DataBuffer buffer = pack.getBuffers().current();
        CommandReader printed = CommandReader.read(Arrays.copyOf(buffer.data, buffer.size()));
        // The first code must be 32 and the last 40.
        assertEquals(Integer.valueOf(32), printed.codes.get(0));
        assertEquals(Integer.valueOf(40), printed.codes.get(printed.codes.size() - 1));
        // Eight picture rows give a declared height of 8 and eight decoded rows.
        assertEquals(IMAGE.length, printed.declaredHeight);
        assertEquals(IMAGE.length, printed.rows.size());
        for (int y = 0; y < IMAGE.length; y++) {
            StringBuilder line = new StringBuilder();
            for (int x = 0; x < 20; x++) {
                line.append(printed.rows.get(y)[x] ? '#' : '.');
            }
            // The expected line reads '+' as printed and '-' as blank, so the gray threshold lies
            // between levels 100 and 220.
            assertEquals("line " + y, IMAGE[y].replace('+', '#').replace('-', '.'), line.toString());
        }
    }

    @Test
    public void packsWithPatternAndReferenceLinesAllowed() {
        assertTrue(new BitmapPackage(new PrinterOptions(), param(0x10, 0x50)).packBitmap(image(), null));
    }

    private static IDzPrinter2.PrinterParam param(int hardwareFlags, int softwareFlags) {
        IDzPrinter2.PrinterParam param = new IDzPrinter2.PrinterParam();
        param.printerDPI = 203;
        param.printerWidth = 384;
        param.hardwareFlags = hardwareFlags;
        param.softwareFlags = softwareFlags;
        return param;
    }

    private static Bitmap image() {
        // ARGB_8888 keeps each exact colour set below.
        Bitmap bitmap = Bitmap.createBitmap(20, IMAGE.length, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < IMAGE.length; y++) {
            for (int x = 0; x < 20; x++) {
                char c = IMAGE[y].charAt(x);
                bitmap.setPixel(x, y, c == '#' ? Color.BLACK : c == '+' ? Color.rgb(100, 100, 100)
                        : c == '-' ? Color.rgb(220, 220, 220) : Color.WHITE);
            }
        }
        return bitmap;
    }
}
