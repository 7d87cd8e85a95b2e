/*
 * Packet with a fixed type code that carries one int size, read through getSize.
 */
package com.seldabex.jturbo.packets;

public class SizePacket extends Packet {
    
    private int size = 0;

    public SizePacket(int size) {
        super ((byte) 121);
        this.size = size;
    }
    
    public int getSize() {
        return (size);
    }
   
}
