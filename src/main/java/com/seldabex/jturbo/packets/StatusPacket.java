/*
 * Status packet that accepts only type -1, holding a flag byte, a count and an int value set later
 * through setValue.
 */
package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.tds.UnexpectedDonePacketException;

public class StatusPacket extends Packet {
    
    private boolean ready = false;
    private byte flags = 0x00;
    private int count = 0;
    private int value = 0;

    public StatusPacket(byte type, byte flags, int count) throws UnexpectedDonePacketException {
        super (type);
        // Any other type, such as 0, makes the constructor throw UnexpectedDonePacketException, so
        // no StatusPacket with a different type can be obtained.
        if (type != -1) {
            throw (new UnexpectedDonePacketException("Internal Error"));
        }
        ready = false;
        this.flags = flags;
        this.count = count;
    }
    
    /**
     * Tests bit 0x01 of flags; isAttention tests 0x20, so flags of 0x21 make both true.
     */
    public boolean isFinal() {
        return ((flags & 0x01) != 0);
    }
    
    public boolean isAttention() {
        return ((flags & 0x20) != 0);
    }
    
    public boolean isReady() {
        return (ready);
    }
    
    public void setValue(int value) {
        this.value = value;
        ready = true;
    }
    
    public int getValue() {
        return (value);
    }
    
    public int getCount() {
        return (count);
    }
    
}
