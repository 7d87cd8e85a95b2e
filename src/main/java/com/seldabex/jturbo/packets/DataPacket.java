/*
 * Packet carrying a raw byte array in a public, mutable field.
 */
package com.seldabex.jturbo.packets;

public class DataPacket extends Packet {
    
    public byte[] data;

    public DataPacket (byte type, byte[] data) {
        super (type);
        this.data = data;
    }

}
