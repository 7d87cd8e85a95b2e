/*
 * Packet with a fixed type code that carries a ColumnMetaData in a public field.
 */
package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.driver.ColumnMetaData;

public class DriverPacket extends Packet {
    
    public ColumnMetaData driver;

    public DriverPacket (ColumnMetaData driver) {
        super ((byte) -96);
        this.driver = driver;
    }

}
