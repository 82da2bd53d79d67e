/*
 * Decodes a command stream into the command codes, in order, and the rows of dots it would print,
 * asserting the framing as it goes. Each command is a prefix byte, a code byte, a variable-length
 * body length and the body. ESC J n adds n blank rows. Code 39 sets the row width that later line
 * and blank rows use, so it must come before them, and 38 records the declared height.
 */
package com.syrovia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads back, as a printer would, the command stream that BitmapPackage makes with compression
 * off (layouts in Command): the image rows it prints, and the command codes in order.
 */
public final class CommandReader {

    /**
     * Codes in stream order; ESC J is not listed.
     */
    public final List<Integer> codes = new ArrayList<>();
    /**
     * One array per printed row; a repeated line adds the same array several times.
     */
    public final List<boolean[]> rows = new ArrayList<>();
    /**
     * Stays -1 if no height command appears.
     */
    public int declaredHeight = -1;
    /**
     * Bytes per printed row; rows are lineBytes × 8 dots, and empty while this is still 0.
     */
    private int lineBytes;
    private int pos;

    public static CommandReader read(byte[] s) {
        CommandReader r = new CommandReader();
        while (r.pos < s.length) {
            // ESC must be followed by 'J' (0x4A), and its third byte is the count of blank rows.
            if (s[r.pos] == 0x1B) {
                assertEquals("ESC J", 0x4A, s[r.pos + 1]);
                r.blank(s[r.pos + 2] & 0xFF);
                r.pos += 3;
                continue;
            }
            assertEquals("command prefix at " + r.pos, Command.PREFIX, s[r.pos]);
            int code = s[r.pos + 1] & 0xFF;
            r.codes.add(code);
            r.pos += 2;
            // The body length is read after the prefix and code; pos then stands at the body's
            // start.
            int length = r.readInt(s);
            int start = r.pos;
            r.pos += length;
            // A body running past the array fails here rather than reading out of bounds.
            assertTrue("command " + code + " runs past the end", r.pos <= s.length);
            switch (code) {
                case 39: // line bytes
                    r.lineBytes = shortAt(s, start);
                    break;
                case 38: // image height
                    r.declaredHeight = shortAt(s, start);
                    break;
                case 34: // feed
                    // The stored count is one less than the number of rows fed, so 0 feeds one
                    // row.
                    r.blank(shortAt(s, start) + 1);
                    break;
                case 33: { // line: repeat - 1, start byte, bytes
                    boolean[] row = new boolean[r.lineBytes * 8];
                    // The body holds a repeat count, a start byte and the dot bytes. The dots are
                    // placed from that start byte, so with offset 2 the first byte fills dots 16
                    // to 23.
                    int offset = shortAt(s, start + 2);
                    for (int i = start + 4; i < r.pos; i++) {
                        for (int bit = 0; bit < 8; bit++) {
                            // The most significant bit is the leftmost dot.
                            row[(offset + i - start - 4) * 8 + bit] = (s[i] & (0x80 >>> bit)) != 0;
                        }
                    }
                    // The repeat count is stored minus one, as for the feed.
                    for (int n = shortAt(s, start) + 1; n > 0; n--) {
                        r.rows.add(row);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return r;
    }

    private int readInt(byte[] s) {
        int b = s[pos++] & 0xFF;
        // A byte below 0xC0 is the value itself; otherwise its low 6 bits are the high byte of a
        // two-byte value. For example, 0xC1 0x20 gives 0x120 = 288.
        return b < 0xC0 ? b : ((b & 0x3F) << 8) | (s[pos++] & 0xFF);
    }

    private static int shortAt(byte[] s, int i) {
        // Reads the two bytes at i as an unsigned big-endian number.
        return ((s[i] & 0xFF) << 8) | (s[i + 1] & 0xFF);
    }

    private void blank(int n) {
        for (; n > 0; n--) {
            rows.add(new boolean[lineBytes * 8]);
        }
    }
}
