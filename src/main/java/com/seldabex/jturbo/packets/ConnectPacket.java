/*
 * Packet that carries a DriverSession along with its type code; getSession returns the session
 * given to the constructor.
 */
package com.seldabex.jturbo.packets;

import com.seldabex.jturbo.driver.DriverSession;

public class ConnectPacket extends Packet {
    
    private DriverSession session = null;

    public ConnectPacket (byte type, DriverSession session) {
        super (type);
        this.session = session;
    }
    
    public DriverSession getSession() {
        return (session);
    }
   
}
