package com.belnonex.iflow.server.impl.memorymgmt;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.intf.UserAgent;

/**
 * LifeCycleControllerIntf - the methods available to manage the
 * containment of server side elements of a TWFEngine instance.
 * The LifeCycleController (LCC) object acts as the repository
 * of modifiable objects and is responsible for the management
 * of those objects.
 */

public interface LifeCycleControllerIntf
{
    /**
     * getTWFElement()
     * Called by server services to retrieve an element.  When a user agent
     * is given, it is associated with the element and the reference count
     * incremented.
     */
    public TWFElement getTWFElement(TWFElementTypeEnum elementType, long elementId, 
    		UserAgent userAgent) throws ServerOperationFailed;

    /**
     * putTWFElement()
     * 
     * Add an element to the repository.
     */
    public void putTWFElement(TWFElement twfElement, UserAgent userAgent)
        throws ServerOperationFailed;
    
    /**
     * releaseTWFElement()
     * Called to release one reference for a client from an element
     */
    public void releaseTWFElement(TWFElementTypeEnum elementType, long elementId, UserAgent userAgent)
        throws ServerOperationFailed;
    
    /***
     * releaseUserAgentResources
     * Releases a users resources from the LCC - free the resources and remove the association
     * with elements where appropriate
     */
    public void releaseUserAgentResources(UserAgent userAgent)
        throws ServerOperationFailed;
    
    /**
     * removeTWFElement()
     * Removes an element from the LCC
     */
    public void removeTWFElement(TWFElementTypeEnum elementType, long elementId)
        throws ServerOperationFailed;
    
    /***
     * startMemoryMonitor
     * Called to start the memory monitor thread
     */
    public void startMemoryMonitor();
    
    /**
     * Returns the process timer definition recorded when a process definition was added to the
     * repository, or null if no definition added so far carried this timer id.
     */
    public ProcessTimerDefinitionStruct getProcessTimerElement(long timerId)
            throws ServerOperationFailed;
    
    /**
     * Returns the activity timer definition held for this timer id, or null when none is held. A
     * missing id is not reported as a ServerOperationFailed.
     */
    public ActivityTimerDefinitionStruct getActivityTimerElement(long timerId)
            throws ServerOperationFailed;
}
