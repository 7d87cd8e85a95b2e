package com.belnonex.iflow.serveree.intf;

import java.util.Vector;

/**
 * An EE-hosted process definition: the notifications and enactment events that its last
 * operation left for the caller to post. The server's own definition (TWFProcessDefinitionImpl)
 * posts its events as it makes them and leaves none.
 */
public interface ProcessDefinitionIntf
{
    public default Vector getNotificationsToPost() { return new Vector(); }

    public default Vector getEnactmentsToPost() { return new Vector(); }
}
