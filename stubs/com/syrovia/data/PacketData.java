// Stand-in for the printer maker's SDK class com.syrovia.data.PacketData: data cut into printer
// packets (here, the firmware blocks of FirmwareLoader).
package com.syrovia.data;

import java.io.ByteArrayOutputStream;

public final class PacketData {

    /**
     * A run of packets. Each addData makes one: header, code, the data length (Command.putInt) and
     * the data.
     */
    public static class Segment {

        private final ByteArrayOutputStream packets = new ByteArrayOutputStream();

        private int length;

        public final void addData(byte[] header, byte[] data, byte[] code) {
            byte[] size = new byte[2];
            packets.write(header, 0, header.length);
            packets.write(code, 0, code.length);
            packets.write(size, 0, Command.putInt(size, 0, data.length));
            packets.write(data, 0, data.length);
            length += data.length;
        }

        /**
         * The data bytes held, without the packet framing.
         */
        public final int getLength() {
            return length;
        }
    }
}
