/*
 * ConnectPacket subtype with no added state; it differs from its parent only by its class.
 */
package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.driver.DriverSession;

public class ReconnectPacket extends ConnectPacket {

    public ReconnectPacket (byte type, DriverSession session) {
        super (type, session);
    }

}
