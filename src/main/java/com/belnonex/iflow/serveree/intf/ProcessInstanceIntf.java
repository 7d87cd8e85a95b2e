package com.belnonex.iflow.serveree.intf;

import java.util.Vector;

/**
 * An EE-hosted process instance: the notifications, enactment events and sequence
 * notifications that its last operation left for the caller to post. The server's own
 * instance (TWFProcessInstanceImpl) posts its events as it makes them and leaves none.
 */
public interface ProcessInstanceIntf
{
    public default Vector getNotificationsToPost() { return new Vector(); }

    public default Vector getEnactmentsToPost() { return new Vector(); }

    public default Vector getSQNotificationsToPost() { return new Vector(); }
}
