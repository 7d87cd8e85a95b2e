package com.belnonex.iflow.serveree.intf;

import java.util.Vector;

/**
 * An EE-hosted process definition: the notifications and enactment events that its last
 * operation left for the caller to post.
 */
public interface ProcessDefinitionIntf
{
    public Vector getNotificationsToPost();

    public Vector getEnactmentsToPost();
}
