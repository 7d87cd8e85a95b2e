/*
 * Packet with no payload whose type code is fixed by its constructor.
 */
package com.seldabex.jturbo.packets;

public class PingPacket extends Packet {

    public PingPacket () {
        super ((byte) -82);
    }

}
