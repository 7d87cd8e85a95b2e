package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * EventSet holds the enactment events, VM events, notification events and
 * timed events produced while handling an event, together with the ids of
 * modified db objects.
 */

public class EventSet implements Serializable
{
	/**
	 * The supplied vectors in the second constructor are kept as given, not copied, so adds here
	 * also show up in the caller's vectors.
	 */
	private Vector   enactmentEventsSet    = null;
    private Vector   vmEventsSet           = null;
	private Vector   ntfxEventsSet         = null;
    private Vector   timedEventsSet        = null;
	private Hashtable modifiedIdTable      = null;
    private DebugLog dLog                  = null;

	/**
	 * Constructor
	 *
	 */

	public EventSet()
	{
        // Each instance gets its own log tagged with the constructor that built it, so trace lines
        // show which constructor was used.
        dLog = new DebugLog("EventSet(1)");
        if(dLog.TRACE_INF) dLog.prn("EventSet(1)");

		enactmentEventsSet = new Vector();
        vmEventsSet        = new Vector();
		ntfxEventsSet      = new Vector();
		timedEventsSet     = new Vector();
		modifiedIdTable    = new Hashtable();
	}

	/**
	 * Constructor
	 *
	 * @param  pEnactmentEventsSet set of TWFEvents (to which, a set of corresponding notifications exist).
	 * @param  pNtfxEventsSet      set of notification events corresponding to TWFEvents .
	 */

	public EventSet(Vector pEnactmentEventsSet,
		            Vector pNtfxEventsSet)
	{
        // Only the modified-id table, VM-event and timed-event vectors are always created here; the other
        // sets are whatever the caller passed in.
        dLog = new DebugLog("EventSet(2)");
        if(dLog.TRACE_INF) dLog.prn("EventSet(2)");

		if(modifiedIdTable == null)
			modifiedIdTable = new Hashtable();

		if(pEnactmentEventsSet != null)
			enactmentEventsSet = pEnactmentEventsSet;

		if(pNtfxEventsSet != null)
			ntfxEventsSet = pNtfxEventsSet;

		if(timedEventsSet == null)
			timedEventsSet = new Vector();

		if(vmEventsSet == null)
			vmEventsSet = new Vector();
	}

	/**
	 * It's method to add an event into the enactment event set.
	 */

	public void addEnactmentEvent(TWFEvent fevt) throws ServerOperationFailed
	{
		if(fevt != null)
		{
			if(enactmentEventsSet == null)
				enactmentEventsSet = new Vector();

			enactmentEventsSet.addElement(fevt);
		}
		else
		{
            ServerOperationFailed sof = new ServerOperationFailed(10545,"null");
            dLog.prn(0,"addEnactmentEvent: "+sof);
			throw sof;
		}
	}

	/**
	 * It's method to add an event into the VM event set.
	 */

	public void addVmEvent(VMEvent vmEvent) throws ServerOperationFailed
	{
		if(vmEvent != null)
			vmEventsSet.addElement(vmEvent);
		else
		{
            ServerOperationFailed sof = new ServerOperationFailed(10545,"null");
            dLog.prn(0,"addEnactmentEvent: "+sof);
			throw sof;
		}
	}

	/**
	 * It's method to add an event into the notification event set.
	 */

	public void addNotificationEvent(NotificationInfo nevt) throws ServerOperationFailed
	{
		if(nevt!=null)
		{
			// The notification vector is created on first add, since the second constructor may
			// leave it unset.
			if(ntfxEventsSet == null)
				ntfxEventsSet = new Vector();

			ntfxEventsSet.addElement(nevt);
		}
		else
		{
            ServerOperationFailed sof = new ServerOperationFailed(10545,"null");
            dLog.prn(0,"addNotificationEvent: "+sof);
			throw sof;
		}
	}

	/**
	 * It's method to add an event into the timed event set.
	 */

	public void addTimedEvent(TimedEvent tevt) throws ServerOperationFailed
	{
		if(tevt!=null)
			timedEventsSet.addElement(tevt);
		else
		{
            ServerOperationFailed sof = new ServerOperationFailed(18603,"null");
            dLog.prn(0," addTimedEvent: "+sof);
			throw sof;
		}
	}

	/**
	 * It's method to get the enactment event set.
	 */

	public Vector getEnactmentEvents()
	{
		// Returns the live vector, not a copy; changes made by the caller alter this set.
		return enactmentEventsSet;
	}

	/**
	 * It's method to get the Vm Events.
	 */

	public Vector getVmEvents()
	{
		return vmEventsSet;
	}

	/**
	 * It's method to get notification event set.
	 */

	public Vector getNotificationEvents()
	{
		return ntfxEventsSet;
	}

	/**
	 * It's method to get timed event set.
	 */

	public Vector getTimedEvents()
	{
		return timedEventsSet;
	}

	/**
	 * Add Object Ids of modified db objects
	 */

	public void addModifiedIds(DbObjectTypeEnum type, Long value)
	{
		// Ids are grouped per object type under a Long key built from type.value(). Ids are kept
		// in the order added, and duplicates are not removed.
		Vector idSet = (Vector)modifiedIdTable.get(new Long(type.value()));
		if(idSet == null)
		{
			idSet = new Vector();
			idSet.add(value);
			modifiedIdTable.put(new Long(type.value()), idSet);
		}
		else
		{
			idSet.add(value);
		}
	}

	/**
	 * Returns the modifiedIds table containing all db objects and their corresponding updated ids
	 */

	public Hashtable getModifiedIds()
	{
		// Returns the live table: each key is a Long type value and each value is a Vector of ids.
		return modifiedIdTable;
	}
}
