/*
 * Packet with only a fixed type code and no payload.
 */
package com.seldabex.jturbo.packets;

public class NoDataPacket extends Packet {

    public NoDataPacket () {
        super ((byte) -87);
    }
   
}
