/*
 * Packet holding a flag byte, a count and an int value that counts as ready only after setValue is
 * called.
 */
package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.tds.UnexpectedDonePacketException;

public class ResultPacket extends Packet {
    
    /**
     * Stays false from construction until the first setValue call, so isReady tells whether
     * getValue returns a set value or the default 0.
     */
    private boolean ready = false;
    private byte flags = 0x00;
    private int count = 0;
    private int value = 0;

    public ResultPacket(byte type, byte flags, int count) throws UnexpectedDonePacketException {
        super (type);
        this.flags = flags;
        this.count = count;
        ready = false;
    }
    
    public int getCount() {
        return (count);
    }
    
    public void setValue(int value) {
        this.value = value;
        ready = true;
    }
    
    public int getValue() {
        return (value);
    }

    public boolean isFinal() {
        return ((flags & 0x01) != 0);
    }
    
    public boolean isAttention() {
        return ((flags & 0x20) != 0);
    }

    public boolean isReady() {
        return (ready);
    }
    
}
