/*
 * Packet with a fixed type code wrapping a Vector; getFirstItem casts element 0 to String and
 * fails on an empty Vector or a non-String element.
 */
package com.seldabex.jturbo.packets;

import java.util.Vector;

public class StringListPacket extends Packet {
    
    private Vector items = null;

    public StringListPacket (Vector items) {
        super ((byte) -92);
        this.items = items;
    }
    
    public Vector getItems() {
        return (items);
    }
    
    public String getFirstItem() {
        return ((String) items.elementAt(0));
    }
   
}
