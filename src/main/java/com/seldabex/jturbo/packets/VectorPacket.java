/*
 * Packet with a fixed type code that holds a Vector by reference and returns that same reference
 * from getItems.
 */
package com.seldabex.jturbo.packets;

import java.util.Vector;

public class VectorPacket extends Packet {
    
    private Vector items = null;

    public VectorPacket (Vector items) {
        super ((byte) -91);
        this.items = items;
    }
    
    public Vector getItems() {
        return (items);
    }
   
}
