// Stand-in for the printer maker's SDK class com.syrovia.data.Command: one printer command and the
// number encodings of the printer protocol.
package com.syrovia.data;

import com.syrovia.common.BytesHelper;

import java.util.Arrays;

/**
 * A command made by a constructor is PREFIX, its code, the parameter length (putInt) and the
 * parameters. The compact commands that BitmapPackage builds itself and wraps have their own
 * layouts after PREFIX and the code:
 * 41 RLE line (putInt byte count, RLE bytes), 43 line (putInt start byte, putInt byte count, bytes),
 * 44 pattern line and 45 reference line (putInt run count, 5-bit runs), 0x2E repeat of the last
 * line (putShort extra count - 1). ESC J n (1B 4A n) feeds n blank lines.
 * For example new Command((byte) 67, (byte) 3) is 1F 43 01 03.
 */
public final class Command {

    public static final byte PREFIX = PacketCodes.HEADER;

    private final byte[] bytes;

    private Command(byte[] bytes) {
        this.bytes = bytes;
    }

    public Command(byte code) {
        this(code, new byte[0]);
    }

    public Command(byte code, byte value) {
        this(code, new byte[] { value });
    }

    public Command(byte code, byte b1, byte b2, byte b3) {
        this(code, new byte[] { b1, b2, b3 });
    }

    public Command(byte code, short value, boolean bigEndian) {
        this(code, bigEndian ? new byte[] { (byte) (value >> 8), (byte) value } : new byte[] { (byte) value, (byte) (value >> 8) });
    }

    public Command(byte code, byte[] params) {
        this(code, params, 0, params.length, params, 0, 0);
    }

    /**
     * The parameters are a[aFrom..aTo) followed by b[bFrom..bTo); the "to" values are end indexes.
     */
    public Command(byte code, byte[] a, int aFrom, int aTo, byte[] b, int bFrom, int bTo) {
        int length = (aTo - aFrom) + (bTo - bFrom);
        bytes = new byte[2 + (length < 0xC0 ? 1 : 2) + length];
        bytes[0] = PREFIX;
        bytes[1] = code;
        int pos = putInt(bytes, 2, length);
        BytesHelper.copyRange(bytes, pos, a, aFrom, aTo);
        BytesHelper.copyRange(bytes, pos + aTo - aFrom, b, bFrom, bTo);
    }

    public static Command wrap(byte[] buf, int length) {
        return new Command(Arrays.copyOf(buf, length));
    }

    public static Command wrap(byte[] buf) {
        return wrap(buf, buf.length);
    }

    /**
     * The stand-in printer takes the compact commands (see above), so BitmapPackage may use them.
     */
    public static boolean supportsExtended() {
        return true;
    }

    /**
     * Writes v big-endian in 2 bytes and returns the position after them.
     */
    public static int putShort(byte[] buf, int pos, short v) {
        buf[pos] = (byte) (v >> 8);
        buf[pos + 1] = (byte) v;
        return pos + 2;
    }

    /**
     * Writes v (0 to 0x3FFF) in 1 byte when it is below 0xC0, else in 2 bytes, 0xC0 | bits 8-13
     * then bits 0-7 (0x1234 gives D2 34); returns the position after them.
     */
    public static int putInt(byte[] buf, int pos, int v) {
        if (v < 0xC0) {
            buf[pos] = (byte) v;
            return pos + 1;
        }
        buf[pos] = (byte) (0xC0 | (v >> 8));
        buf[pos + 1] = (byte) v;
        return pos + 2;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
