// Stand-in for the printer maker's SDK class com.syrovia.data.PacketCodes: the printer protocol's
// packet bytes.
package com.syrovia.data;

public final class PacketCodes {

    /**
     * The first byte of every packet and command sent to the printer (Command.PREFIX).
     */
    public static final byte HEADER = 0x1F;
}
