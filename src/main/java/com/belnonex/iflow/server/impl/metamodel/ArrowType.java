/*
 * Base type for arrow elements of a process model, holding the arrow's name, numeric type,
 * description, timer and script flags, and the server services used by subclasses. Subclasses
 * supply event handling, type codes and the arrow kind. Definition validation is done here: it
 * checks that the arrow definition with a given id has a label containing non-blank text, and
 * throws error 11009 when it does not.
 */
package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;

import java.rmi.RemoteException;

public abstract class ArrowType implements WFElement {
    protected String name;
    protected int type;
    protected String description;
    protected boolean isTimer;
    protected boolean hasViewerScript;
    protected boolean hasServerScript;
    /**
     * Shared server services; subclasses use them to look up elements and to obtain new object
     * ids.
     */
    protected ServerEnvServices svcs;
    private DebugLog dLog;
    
    public ArrowType(String arwName,
            int type,
            String arwDescription,
            boolean isTimer,
            boolean hasViewerScript, 
            boolean hasServerScript,
			ServerEnvServices svcs) {
    	
	    this.name = arwName;
	    this.type = type;
	    this.description = arwDescription;
	    this.isTimer = isTimer;
	    this.hasViewerScript = hasViewerScript;
	    this.hasServerScript = hasServerScript;
	    this.svcs = svcs;
	    dLog = new DebugLog("ArrowType");
    }
    
    
    /**
     * Single-call form; implementations may create their own EventSet for the result.
     */
    public abstract EventSet handleEvent(TWFEvent processEvent, DbConnection dbConn) throws ServerOperationFailed, RemoteException;
    
    public abstract EventSet handleEvent(TWFEvent processEvent, DbConnection dbConn, EventSet enactmentResult) throws ServerOperationFailed;
	    
	/* (non-Javadoc)
	 * @see WFElement#getType()
	 */
	public abstract int getType();

	/* (non-Javadoc)
	 * @see WFElement#getMetaType()
	 */
	public abstract int getMetaType();
	
	public abstract ArrowTypeEnum getArrowType();

	/**
	 * Checks that the arrow definition with the given id in the process
	 * definition has a non-empty label.
	 * 
	 * @param procDefStruct	process definition holding the arrow definitions
	 * @param arwDefId	id of the arrow definition to validate
	 * 
	 * @throws ServerOperationFailed if the validation fails
	 */
	public boolean validateDefinition(ProcessDefinitionStruct procDefStruct, long arwDefId) throws ServerOperationFailed {
	    // The arrow definitions are searched linearly and the search stops at the first matching
	    // id.
	    if (DebugLog.TRACE_INF)
	        dLog.prn("validateDefinition(arwDefId = " + arwDefId + " )");

	    // Collects the reasons for failure, which become the message of the thrown exception.
	    String validateMsg = new String();
	    boolean valid= true;
	    
	    int numArrows = procDefStruct.arrowDefinitions.length;
	    for(int i = 0; i < numArrows; i++) {
	        // If no definition has arwDefId, nothing is checked and the method returns true.
	        if (procDefStruct.arrowDefinitions[i].arrowDefinitionId == arwDefId) {
	            if (procDefStruct.arrowDefinitions[i].label == null
	                    || procDefStruct.arrowDefinitions[i].label.trim().length() == 0) {
	                validateMsg += "Arrow name cannot be null. ";
	                valid = false;
	            }
	            break;
	        }
	        
	    }
	    
	    if (!valid ) {
	        ServerOperationFailed sof = new ServerOperationFailed( 11009
	        													 , validateMsg);
            dLog.prn(0, "validateDefinition: "+sof);
            // The method never returns false: an invalid label always ends in this exception.
            throw sof;
	    }

	    return valid;
    }
}
