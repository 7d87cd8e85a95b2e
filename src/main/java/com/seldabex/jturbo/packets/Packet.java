/*
 * Base packet holding a single type byte, set by the constructor and changeable later through
 * setType.
 */
package com.seldabex.jturbo.packets;

public class Packet {
    
    private byte type = 0x00;

    public Packet(byte type) {
        setType(type);
    }
    
    public byte getType() {
        return (type);
    }

    public void setType(byte type) {
        this.type = type;
    }
   
}
