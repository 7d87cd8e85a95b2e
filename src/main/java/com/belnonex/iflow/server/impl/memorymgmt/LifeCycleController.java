package com.belnonex.iflow.server.impl.memorymgmt;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import com.belnonex.iflow.server.intf.UserAgent;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Caches process definitions and process instances as LCCElement values keyed by Long element id,
 * and tracks per-user holdings by user name. A process instance counts toward a user only when it
 * is fetched or added with a non-null UserAgent.
 */
public class LifeCycleController implements LifeCycleControllerIntf, Serializable {
	public final static int MEMORY_THRESHOLD_0 = 0;
	public final static int MEMORY_THRESHOLD_1 = 1;
	public final static int MEMORY_THRESHOLD_2 = 2;
	public final static int MEMORY_THRESHOLD_3 = 3;
	public final static int MEMORY_THRESHOLD_4 = 4;

	// A debug log object.
	DebugLog dLog;

	/**
	 * Process instances: Long element id to LCCElement. Lookups must use a Long key, because a
	 * Hashtable lookup with an Integer of the same value finds nothing.
	 */
	public Hashtable procInsts;

	public Hashtable procDefs;

	// Associated process timers
	private Hashtable procTimers;

	// Associated activity timers
	private Hashtable actTimers;

	// A reference to the server environment
	private transient ServerEnvServices svcs;

	// The current active memory level
	public int currentMemLevel = MEMORY_THRESHOLD_0;

	/**
	 * User name to ResourcesInUse. A user's entry is removed only when delUARecord in
	 * releaseUserAgentResources returns 0.
	 */
	public Hashtable userHeldResources;

	private Hashtable elements;

	private long memorySummaryNest = 0l;

	//
	// The memory management thread
	//
	public MemoryMonitor memMonitor = null;

	/**
	 * @param elementType
	 *            the type of element being requested
	 * @param elementId
	 *            the id of the element in the DB
	 * @param userAgent
	 *            the user agent requesting the element
	 * @return the element or <b>null</b>
	 */
	public TWFElement getTWFElement(TWFElementTypeEnum elementType, long elementId, UserAgent userAgent) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("getTWFElement(Type = " + elementType.value() + ", Id = " + elementId + ")");
		}

		LCCElement lccElem = null;

		Long key = new Long(elementId);

		if (elementType.equals(TWFElementTypeEnum.ProcessDefinitionElement)) {
			TWFProcessDefinition procDefImpl = null;

			// A cached definition is returned without memory-level checks, per-user limits or
			// reference counting.
			if ((lccElem = (LCCElement) procDefs.get(key)) != null) {
				return lccElem.twfElement;
			}

			// Else we need to create the element.

			try {
				procDefImpl = TransportFactory.getProcessDefinition(elementId);
				lccElem = new LCCElement(procDefImpl, userAgent);
				procDefs.put(key, lccElem);
				return procDefImpl;
			}
			catch (Exception e) {
				// The 10114 wrapper is what gets logged, but a ServerOperationFailed from the load
				// is rethrown unchanged.
				ServerOperationFailed sof = new ServerOperationFailed(10114, e);
				dLog.prn(0, "getTWFElement: " + sof.getMessage());
				if (e instanceof ServerOperationFailed) {
					throw (ServerOperationFailed) e;
				}
				else {
					throw sof;
				}
			}

		}

		// If we get here we have a process instance request

		if ((lccElem = (LCCElement) procInsts.get(key)) == null) {
			// We don't have it in the LCC, so:
			if (currentMemLevel >= MEMORY_THRESHOLD_4) {
				// From level 4, no uncached instance may be loaded, including for a null (system)
				// agent. Cached instances are still served at every level.
				ServerOperationFailed sof = new ServerOperationFailed(10047);
				dLog.prn(0, "getTWFElement: " + sof.getMessage());
				throw sof;
			}
			else if (userAgent != null) {
				// A request from a user is refused from level 3 up
				if (currentMemLevel >= MEMORY_THRESHOLD_3) {
					ServerOperationFailed sof = new ServerOperationFailed(10048);
					dLog.prn(0, "getTWFElement: " + sof.getMessage());
					throw sof;
				}
			}
		}

		// A check to see if the max processes is being controlled
		ResourcesInUse ris = null;
		String userName = null;

		if (userAgent != null) {
			try {
				userName = userAgent.getUserName();
			}
			catch (Exception e) {
				ServerOperationFailed sof = new ServerOperationFailed(10041, e);
				dLog.prn(0, "getTWFElement: " + sof.getMessage());
				throw sof;
			}

			// Having got the user name...
			if ((ris = (ResourcesInUse) userHeldResources.get(userName)) != null) {
				// We have a user and they have stuff already - check
				if ((SystemEnvironment.vTWFServerMaxProcessesPerUser > 0) && (ris.getProcInstsHeld() >= SystemEnvironment.vTWFServerMaxProcessesPerUser)) {
					// A limit of 0 or less means no limit. With a maximum of 5, a user already
					// holding 5 is refused here, even if the requested instance is already cached.
					ServerOperationFailed sof = new ServerOperationFailed(10049, "Max = "
							+ SystemEnvironment.vTWFServerMaxProcessesPerUser);
					dLog.prn(0, "getTWFElement: " + sof.getMessage());
					throw sof;
				}
			}
			else {
				// This is a new user
				ris = new ResourcesInUse(userName);
				userHeldResources.put(userName, ris);
			}

		}

		TWFProcessInstance procInst = null;

		if (lccElem != null) {
			procInst = (TWFProcessInstance) lccElem.twfElement;
		}

		// A cached entry whose element is null is reloaded, not returned.
		if ((lccElem == null) || (procInst == null)) {
			TWFProcessInstance procInstImpl = null;
			try {
				procInstImpl = TransportFactory.getProcessInstance(elementId);
				lccElem = new LCCElement(procInstImpl, userAgent);

				// Both branches store the fresh element; the else branch only adds the log line.
				if (procInsts.get(key) == null) {
					procInsts.put(key, lccElem);
				}
				else {
					procInsts.put(key, lccElem);
					dLog.prn(1, "Process Instance in LCC replaced with updated copy");
				}
			}
			catch (Exception e) {
				ServerOperationFailed sof = new ServerOperationFailed(10114, e);
				dLog.prn(0, "getTWFElement: " + sof.getMessage());
				if (e instanceof ServerOperationFailed) {
					throw (ServerOperationFailed) e;
				}
				else {
					throw sof;
				}
			}
		}

		procInst = (TWFProcessInstance) lccElem.twfElement;

		// if we are here all is fine so ...

		if (userAgent == null) {
			// Then we are creating a new process instance
			return lccElem.twfElement;
		}

		// Only requests with an agent are counted. A null agent returns above with no reference
		// taken, so nothing needs releasing later.
		try {
			// and now we have the process instance - which is in the LCC
			// and associate it with this user
			lccElem.referenceCount++;
			// referenceCount, userAgents and the ResourcesInUse entry are updated together.
			// releaseTWFElement reverses all three.
			lccElem.userAgents.addElement(new Long(userAgent.getClientId()));
			// And we add the agent/element to the resource in use
			ris.addUARef(userAgent.getClientId(), lccElem);

		}
		catch (Exception ex) {
			// Unlike the other wrappers, this one carries only the message text, not the cause.
			ServerOperationFailed sof = new ServerOperationFailed(11010, ex.getMessage());
			dLog.prn(0, "getTWFElement: " + sof.getMessage());
			if (ex instanceof ServerOperationFailed) {
				throw (ServerOperationFailed) ex;
			}
			else {
				throw sof;
			}
		}

		// Finally we return the process instance
		return lccElem.twfElement;
	}

	public void putTWFElement(TWFElement twfElement, UserAgent userAgent) throws ServerOperationFailed {
		if (DebugLog.TRACE_INF) {
			dLog.prn("putTWFElement(TWFElement, UserAgent)");
		}

		Hashtable ht = null;
		Long key = null;
		try {
			// 0 means definitions and 1 means instances. removeTWFElement uses the same mapping.
			switch (twfElement.getTWFElementType().value()) {
			case 0:
				ht = procDefs;
				break;

			case 1:
				ht = procInsts;
				break;

			default:
				throw new ServerOperationFailed(10012, "Bad element type");
			}

			key = new Long(twfElement.getTWFElementId());
			// An element that is already cached is rejected with 10210, and the catch below leaves
			// that code unlogged.
			if (ht.get(key) != null) {
				throw new ServerOperationFailed(10210, "Already exists = " + key);
			}

			// OK to add so we will...

			LCCElement lccElem = null;

			ResourcesInUse ris = null;

			if ((twfElement instanceof TWFProcessDefinition)) {
				ProcessDefinitionStruct pds = null;
				// Need to read through the process timer defs and create/add to the global list
				pds = ((TWFProcessDefinition) twfElement).getAllDetails();
				// Timer definitions are keyed by timerDefinitionId. A later definition with the
				// same timer id overwrites the earlier entry.
				for (int i = 0; i < pds.timerDefinitions.length; i++) {
					procTimers.put(new Long(pds.timerDefinitions[i].timerDefinitionId), pds.timerDefinitions[i]);
				}

				// If this is a process definition - then we can have multiple user agents
				if ((lccElem = (LCCElement) procDefs.get(key)) == null) {
					lccElem = new LCCElement(twfElement, userAgent);
					ht.put(key, lccElem);
				}
			}

			if ((twfElement instanceof TWFProcessInstance)) {
				String userName = null;

				if (userAgent != null) {
					userName = userAgent.getUserName();

					if ((ris = (ResourcesInUse) userHeldResources.get(userName)) != null) {
						// We have a user and they have stuff already - check
						if ((SystemEnvironment.vTWFServerMaxProcessesPerUser > 0) && (ris.getProcInstsHeld() >= SystemEnvironment.vTWFServerMaxProcessesPerUser)) {
							ServerOperationFailed sof = new ServerOperationFailed(10049,
									"Max = " + SystemEnvironment.vTWFServerMaxProcessesPerUser);
							dLog.prn(0, "putTWFElement: " + sof.getMessage());
							throw sof;
						}
					}
					else {
						// This is a new user
						ris = new ResourcesInUse(userName);
						userHeldResources.put(userName, ris);
					}
				}

				// If this is a process instance - then we can only have 1 user
				// agent
				// so there should be no element in the list
				if ((lccElem = (LCCElement) procInsts.get(key)) == null) {
					lccElem = new LCCElement(twfElement, userAgent);
					ht.put(key, lccElem);
				}

				if (userAgent != null) {
					lccElem.referenceCount++;
					lccElem.userAgents.addElement(new Long(userAgent.getClientId()));
					// And we add the agent/element to the resource in use
					ris.addUARef(userAgent.getClientId(), lccElem);
				}

			}

			return;
		}
		catch (Exception ex) {
			ServerOperationFailed sof = new ServerOperationFailed(11013, ex.getMessage());
			if (ex instanceof ServerOperationFailed) {
				// 10210 is not logged, so repeated adds of the same element do not fill the log.
				if (((ServerOperationFailed) ex).getErrorCode() != 10210) {
					dLog.prn(0, "putTWFElement: " + sof.getMessage());
				}
				throw (ServerOperationFailed) ex;
			}
			else {
				dLog.prn(0, "putTWFElement: " + sof.getMessage());
				throw sof;
			}

		}
	}

	public void releaseTWFElement(TWFElementTypeEnum elementType, long elementId, UserAgent userAgent) throws ServerOperationFailed {
		if (DebugLog.TRACE_INF) {
			dLog.prn("releaseTWFElement(" + elementType.value() + ", " + elementId + ")");
		}

		// If we get a null do nothing and return
		if (userAgent == null) return;

		// If we get a System level release - do nothing and return
		if (elementType != TWFElementTypeEnum.ProcessInstanceElement) return;

		try {
			LCCElement lccElem = null;

			Long key = new Long(elementId);

			if ((lccElem = (LCCElement) procInsts.get(key)) == null) {
				if (DebugLog.TRACE_INF) {
					dLog.prn("releaseTWFElement: Could not locate process instance object in LCC Id = " + elementId);
				}
				return;
			}

			// Else we found it...

			if (lccElem.userAgents.removeElement(new Long(userAgent.getClientId()))) {
				// The count drops only if this client id was actually listed. A second release by
				// the same client therefore returns without changing anything.
				lccElem.referenceCount--;
			}
			else { // the agent was not tracked on this element
				return;
			}

			String userName = userAgent.getUserName();
			ResourcesInUse ris = null;
			if ((ris = (ResourcesInUse) userHeldResources.get(userName)) == null) {
				if (DebugLog.TRACE_INF) {
					dLog.prn("Could not locate ResourceInUse record for " + userName + " at logoff.");
				}
				return;
			}
			// The element stays in procInsts even when its count reaches 0. It leaves the cache
			// only through removeTWFElement.
			ris.delUARef(userAgent.getClientId(), lccElem);
		}
		catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(11010, e);
			dLog.prn(0, "releaseTWFElement: " + sof.getMessage());
			if (e instanceof ServerOperationFailed) {
				throw (ServerOperationFailed) e;
			}
			else {
				throw sof;
			}
		}
	}

	public void releaseUserAgentResources(UserAgent userAgent) throws ServerOperationFailed {
		if (DebugLog.TRACE_INF) {
			dLog.prn("releaseUserAgentResources()");
		}

		ResourcesInUse ris = null;

		String userName = null;

		long userAgentClientId = -1;

		try {
			// A null agent fails here and is reported as 11010.
			userName = userAgent.getUserName();
			userAgentClientId = userAgent.getClientId();
		}
		catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(11010, e);
			dLog.prn(0, "releaseUserAgentResources: " + sof.getMessage());
			throw sof;
		}

		// Having got the user name...
		if ((ris = (ResourcesInUse) userHeldResources.get(userName)) == null) {
			if (DebugLog.TRACE_INF) {
				dLog.prn("Could not locate ResourceInUse record for " + userName);
			}
			return;
		}

		// Get the list of... and remove the user agent

		Enumeration objList = ris.getProcInstList(userAgentClientId);

		LCCElement lccElem = null;

		while (objList.hasMoreElements()) {
			lccElem = (LCCElement) objList.nextElement();
			// The count drops once for each element the client holds, without first checking that
			// the id is in userAgents.
			lccElem.referenceCount--;

			try {
				lccElem.userAgents.removeElement(new Long(userAgent.getClientId()));
			}
			catch (Exception e) {
				ServerOperationFailed sof = new ServerOperationFailed(11010, e);
				dLog.prn(0, "releaseUserAgentResources: " + sof.getMessage());

				throw sof;
			}
		}

		// If the resource usage profile is 0 - then we remove the user
		if (ris.delUARecord(userAgentClientId) == 0) {
			try {
				userHeldResources.remove(userAgent.getUserName());
			}
			catch (Exception e) {
				ServerOperationFailed sof = new ServerOperationFailed(11010, e);
				dLog.prn(0, "releaseUserAgentResources: " + sof.getMessage());
				throw sof;
			}
		}

	}

	public void removeTWFElement(TWFElementTypeEnum elementType, long elementId) throws ServerOperationFailed {
		if (DebugLog.TRACE_INF) {
			dLog.prn("removeTWFElement: " + elementType.value() + " elem id: " + elementId);
		}

		LCCElement lccElem = null;
		Hashtable ht = null;

		switch (elementType.value()) {
		case 0:
			ht = procDefs;
			break;

		case 1:
			ht = procInsts;
			break;

		default:
			ServerOperationFailed sof = new ServerOperationFailed(10012, "Element type = " + elementType.value());
			dLog.prn(0, "removeTWFElement: " + sof.getMessage());
			throw sof;
		}

		Long key = new Long(elementId);

		// The entry is taken out of the map after its agents are released.
		lccElem = (LCCElement) ht.get(key);

		if (lccElem != null) {
			Enumeration enumeration = new Vector(lccElem.userAgents).elements();
			while (enumeration.hasMoreElements()) {
				Long id = (Long) enumeration.nextElement();
				UserAgent ua = svcs.au.getClient(id);
				releaseTWFElement(elementType, elementId, ua);
			}
			ht.remove(key);
			if (elementType.value() == 1) {
				TWFProcessInstance pi = (TWFProcessInstance) lccElem.twfElement;
				// Only process instances are destroyed through TransportFactory. Definitions are
				// just dropped from the cache.
				TransportFactory.destroyProcessInstance(pi);
			}
		}
		else {
			// An unknown id is not an error.
			if (DebugLog.TRACE_INF) {
				dLog.prn("removeTWFElement: Element not found, id = " + elementId);
			}
			return;
		}
	}

	public void startMemoryMonitor() {
		if (DebugLog.TRACE_INF) {
			dLog.prn("Starting memory monitor thread");
		}
		// Each call creates and starts a new thread and overwrites the reference to any earlier
		// one.
		memMonitor = new MemoryMonitor(svcs);
		memMonitor.start();
	}
	
	public LifeCycleController(ServerEnvServices svcs) {
		dLog = new DebugLog("LifeCycleController");
		if (DebugLog.TRACE_INF) {
			dLog.prn("LifeCycleController()");
		}
		// svcs is transient, so it is null in a deserialized copy.
		this.svcs = svcs;
		procInsts = new Hashtable();
		procDefs = new Hashtable();
		procTimers = new Hashtable();
		actTimers = new Hashtable();
		userHeldResources = new Hashtable();
	}

	public ProcessTimerDefinitionStruct getProcessTimerElement(long timerId) throws ServerOperationFailed {
		if (DebugLog.TRACE_INF) {
			dLog.prn("getTimerElement(long)");
		}

		Hashtable ht = null;
		Long key = new Long(timerId);
		// Returns null for an unknown id. Entries come only from timer definitions read in
		// putTWFElement.
		ProcessTimerDefinitionStruct ptds = (ProcessTimerDefinitionStruct) procTimers.get(key);
		if (ptds == null) {
			return null;
		}
		else {
			return ptds;
		}
	}

	public ActivityTimerDefinitionStruct getActivityTimerElement(long timerId) throws ServerOperationFailed {
		if (DebugLog.TRACE_INF) {
			dLog.prn("getTimerElement(long)");
		}

		Hashtable ht = null;
		Long key = new Long(timerId);
		// Returns null when no entry exists for the id.
		ActivityTimerDefinitionStruct atds = (ActivityTimerDefinitionStruct) actTimers.get(key);
		if (atds == null) {
			return null;
		}
		else {
			return atds;
		}
	}

}
