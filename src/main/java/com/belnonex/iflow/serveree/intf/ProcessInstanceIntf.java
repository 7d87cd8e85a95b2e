package com.belnonex.iflow.serveree.intf;

import java.util.Vector;

/**
 * An EE-hosted process instance: the notifications, enactment events and sequence
 * notifications that its last operation left for the caller to post.
 */
public interface ProcessInstanceIntf
{
    public Vector getNotificationsToPost();

    public Vector getEnactmentsToPost();

    public Vector getSQNotificationsToPost();
}
