package com.belnonex.iflow.model.event;

/**
 * Told by a list opened with notification when one of its objects is added, modified or removed.
 */
public interface WFObjectListListener
{
    public void objectAdded(Object obj);

    public void objectModified(Object obj);

    public void objectRemoved(Object obj);
}
