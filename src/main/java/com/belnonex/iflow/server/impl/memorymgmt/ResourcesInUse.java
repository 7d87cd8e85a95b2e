/*
 * Records which life-cycle elements each client of one user holds, as vectors keyed by client id,
 * plus a running count of held entries. addUARef appends and counts up; delUARef removes one
 * matching entry and counts down; delUARecord drops a client's whole vector; getProcInstList
 * enumerates a client's entries.
 */
package com.belnonex.iflow.server.impl.memorymgmt;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ResourcesInUse implements Serializable {

	public String userName;
	/**
	 * Maps a client id (Long) to a Vector of LCCElement entries; the same element may appear more
	 * than once.
	 */
	public Hashtable procInstVecsByContext;
	public int numProcInstsHeld;
	private DebugLog dLog;

	public ResourcesInUse(String userName) {
        dLog = new DebugLog("ResourcesInUse");
		this.userName = userName;
		this.numProcInstsHeld = 0;
		procInstVecsByContext = new Hashtable();
	}
	
	public int getProcInstsHeld() {
		return this.numProcInstsHeld;
	}
	
	public void addUARef(long clientId, LCCElement cpe) {
		Vector pivec = null;
		Long key = new Long(clientId);
		// A client's first reference creates its vector.
		if ((pivec = (Vector) this.procInstVecsByContext.get(key)) == null) {
			pivec = new Vector();
			this.procInstVecsByContext.put(key, pivec);
		}
		pivec.addElement(cpe);
		numProcInstsHeld++;
	}
	
    public void delUARef(long clientId, LCCElement lccElem) throws ServerOperationFailed {
		Long key = new Long(clientId);
        Vector pivec = null;
		if ((pivec = (Vector) this.procInstVecsByContext.get(key)) == null) {
            throw new ServerOperationFailed(10114, key.toString());
		} else {
			try {
			    LCCElement vecElem = null;
			    // Entries match by element id, not identity; only the first match is removed, and
			    // with no match nothing changes.
			    for (int i = 0; i < pivec.size(); i++) {
			        vecElem = (LCCElement) pivec.elementAt(i);
			        if(lccElem.twfElement.getTWFElementId() == vecElem.twfElement.getTWFElementId()) {
			            pivec.removeElementAt(i);
    					this.numProcInstsHeld--;
    					break;
    				}
    			}
			} catch (Exception e) {
				ServerOperationFailed sof = new ServerOperationFailed(10114, e, key.toString());
				dLog.prn(0, "delUARef: "+ sof);
				// A ServerOperationFailed from the loop is rethrown unchanged; any other exception
				// is wrapped with code 10114 and the client id.
				if (e instanceof ServerOperationFailed) throw (ServerOperationFailed) e;
				throw sof;
			}
		}
	}
	
	public int delUARecord(long clientId) {
		Long key = new Long(clientId);
		this.procInstVecsByContext.remove(key);
		// Returns how many clients remain recorded, 0 once none do.
		return this.procInstVecsByContext.size();
	}
	
	public Enumeration getProcInstList(long userAgentClientId) {
		Long key = new Long(userAgentClientId);
		Vector pivec = new Vector();
		// An unknown client yields an enumeration over a new empty vector, never null.
		if ((pivec = (Vector) this.procInstVecsByContext.get(key)) == null) {
	        if (DebugLog.TRACE_INF) dLog.prn(10114, Long.toString(userAgentClientId));
			pivec = new Vector();
		}  
		return pivec.elements();
	}
	
}
