/*
 * Writes firmware files into a temporary folder and loads them with FirmwareLoader. It checks the
 * parsed blocks and hardware version, that no open descriptor still points at the file, and the
 * results for a bad checksum and an empty name. block computes the two sums the loader checks, so
 * a crcError other than zero makes the file invalid.
 */
package com.syrovia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirmwareLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadsAWellFormedFileIntoItsBlocks() throws IOException {
        FirmwareLoader loader = new FirmwareLoader();

        assertEquals(FirmwareLoader.ParseResult.Success, loader.load(context, firmware(0)));

        // The file has exactly two blocks, each of which is opened by a !PostAction line.
        assertEquals(2, loader.blocks.size());
        // Taken from the *Hardware=0x0102 header line.
        assertEquals(0x0102, loader.hardwareVersion);
    }

    @Test
    public void closesTheFileItLoaded() throws IOException {
        String path = firmware(0);
        new FirmwareLoader().load(context, path);

        // Canonical paths are compared, so a link to the same file through another path still
        // matches.
        String target = new File(path).getCanonicalPath();
        // Each entry under /proc/self/fd links to a file the process holds open; this only works
        // where the Linux proc filesystem exists.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(target, fd.getCanonicalPath());
        }
    }

    @Test
    public void answersInvalidFileForABadCrc() throws IOException {
        // Only the second block's ContentCRC2 is off, by 1.
        assertEquals(FirmwareLoader.ParseResult.InvalidFile, new FirmwareLoader().load(context, firmware(1)));
    }

    @Test
    public void answersParamErrorForAnEmptyName() {
        assertEquals(FirmwareLoader.ParseResult.ParamError, new FirmwareLoader().load(context, ""));
    }

    /** A file of two blocks, the second one's ContentCRC2 off by crcError. */
    private String firmware(int crcError) throws IOException {
        // newFile fails if the name already exists, so each test may call firmware only once.
        File file = folder.newFile("printer.fw");
        try (Writer w = new FileWriter(file)) {
            w.write("*DeviceSeries=LP\n*Software=1.0.2\n*Hardware=0x0102\n");
            w.write(block("RomUpgrade", "0x4000", 0, "0102030405A0B1", "C2FF"));
            w.write("\n");
            w.write(block("RebootDevice", "0x8000", crcError, "FFEE"));
        }
        return file.getAbsolutePath();
    }

    /** A block's parameter lines with the sums FirmwareLoader checks (byte index restarts each line), then its data lines. */
    private static String block(String action, String flashBase, int crcError, String... lines) {
        int crc1 = 0;
        int crc2 = 0;
        StringBuilder data = new StringBuilder();
        for (String line : lines) {
            // Each pair of hex digits is one byte, and the index i starts again at 0 on every
            // line.
            for (int i = 0; i < line.length() / 2; i++) {
                int b = Integer.parseInt(line.substring(2 * i, 2 * i + 2), 16);
                // Each byte is XORed in at a shift of 0, 8, 16 or 24 bits by i mod 4. Line "0102"
                // adds 0x01 ^ (0x02 << 8) = 0x201.
                crc1 ^= b << ((i & 3) << 3);
                // Each byte is weighted by its position from 1: "FFEE" adds 255 × 1 + 238 × 2 =
                // 731.
                crc2 += b * (i + 1);
            }
            data.append(':').append(line).append('\n');
        }
        // ContentCRC1 is written in 0x hex and ContentCRC2 in decimal, with crcError added only to
        // the second.
        return "!PostAction=" + action + "\n!FlashBase=" + flashBase + "\n!ContentCRC1=0x" + Integer.toHexString(crc1)
                + "\n!ContentCRC2=" + (crc2 + crcError) + "\n" + data;
    }
}
