// Stand-in for the printer maker's SDK class com.syrovia.data.DataBuffer: the bytes of a print job
// as they go to the printer.
package com.syrovia.data;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A growing byte buffer: data[0..size()) holds the bytes.
 */
public final class DataBuffer {

    public byte[] data = new byte[256];

    private int size;

    public int size() {
        return size;
    }

    private void append(byte[] src, int length) {
        if (size + length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + length));
        }
        System.arraycopy(src, 0, data, size, length);
        size += length;
    }

    /**
     * The buffers of a job, in sending order. Everything added goes into one buffer, the current
     * one, so a position taken in it early still holds when BitmapPackage writes the job header
     * back at the end.
     */
    public static final class BufferList extends ArrayList<DataBuffer> {

        public DataBuffer current() {
            if (isEmpty()) {
                add(new DataBuffer());
            }
            return get(size() - 1);
        }

        public int count() {
            return size();
        }

        public int totalBytes() {
            int total = 0;
            for (DataBuffer buffer : this) {
                total += buffer.size();
            }
            return total;
        }

        public void add(Command command) {
            byte[] bytes = command.getBytes();
            current().append(bytes, bytes.length);
        }

        public void add(byte[] data, int size) {
            current().append(data, size);
        }
    }
}
