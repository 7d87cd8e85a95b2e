package com.belnonex.iflow.server.impl.instancesimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.common.ServerConstants;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.metamodel.WFElement;
import com.belnonex.iflow.server.impl.metamodel.instancedata.ProcessInstancePD;
import com.belnonex.iflow.server.impl.serverimpl.ObjectIDFactory;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.intf.TWFElementIterator;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import com.belnonex.iflow.utilities.Util;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Enumeration;

/**
 * Server-side process instance: one constructor builds a new instance from a definition, the other
 * loads an existing one by id. Both hand their state to the access controller as a read
 * transaction.
 */
public class TWFProcessInstanceImpl implements TWFProcessInstance, TWFElement, Serializable {

  // constants
  private static final int PRIORITY_MEDIUM  = 8;

  private Queue deletedTimerInstanceQueue;
  private Queue deletedHistoryEventIds;
  /**
   * Transient, so it is left out of the serialized form; both constructors assign it.
   */
  private transient ServerEnvServices svcs;
  private TWFProcessDefinition procDef;
  private long procInstId;
  private DebugLog dLog;
  private String [] ownersArray;
  private ObjectIDFactory dbObjectIDFactory;
  private transient DbAdapter dbAdapter;
  private PIAccessController ac;
  private boolean isServerRequest = true;
  


  // Server request constructor, VALP request constructor
  public TWFProcessInstanceImpl(ServerEnvServices svcs, ProcessDefinitionStruct procDefStruct, ProcessInstanceAVLElement[] procInstAVLList, NameValueStruct[] attachments, NameValueStruct[] dataSetAVL, String clientContext) throws ServerOperationFailed, RemoteException
  {
    dLog = new DebugLog("TWFProcessInstanceImpl()");
    if (DebugLog.TRACE_INF) dLog.prn("TWFProcessInstanceImpl()");
    
  	boolean isServerRequest = false;   
    //if clientContext == null then it is process.start() on server side (mostly ,it's server request)
    if(clientContext == null || svcs.au.getServerInternalContext(clientContext)!=null){
    	isServerRequest = true;
    }
    
    this.svcs = svcs;
    dbAdapter = ServerEnvServices.dbAdapter;
    dbObjectIDFactory = svcs.getObjectIDFactory();
    ac = new PIAccessController(svcs);

    NameValueSet nvset = new NameValueSet();
    ProcessInstanceStruct procInstStruct = new ProcessInstanceStruct();
      
    // The new instance id must exist before the data set, activities and arrows below, because
    // they all refer to it.
    try {
    procDef = (TWFProcessDefinition)svcs.lc.getTWFElement(
            TWFElementTypeEnum.ProcessDefinitionElement,
            procDefStruct.processDefinitionId,
            svcs.au.getUserAgentFromContext(clientContext));
     procInstStruct.processInstanceId = 
           dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.ProcessInstance);
    } catch(Exception e){
      ServerOperationFailed sof = new ServerOperationFailed(10409, 
        "" + procDefStruct.processDefinitionId);
      dLog.prn(0, "TWFProcessInstanceImpl: " + sof);
         if(sof.toString().indexOf("java.net.SocketException")!=-1) {
    	 	throw new ServerOperationFailed(10430,sof);
         } else {
            // An existing ServerOperationFailed is rethrown unchanged so its own code survives;
            // any other failure becomes 10409 carrying the definition id.
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            } else throw sof;
         }
    }   
    
    procInstStruct.processDefinitionId = procDefStruct.processDefinitionId;
    // -1 means no parent. The initiator rule below relies on it unless the AVL list sets field 1.
    procInstStruct.parentId = -1;
    procInstStruct.state = ProcessInstanceStatesEnum.Created.value();
    procInstStruct.createdTime = System.currentTimeMillis();
    procInstStruct.closedTime = -1;
    procInstStruct.priority = PRIORITY_MEDIUM;
    // set the data item values
    int i;
    // Seeds item values from the definition. If dataSetAVL is given, this set is replaced
    // wholesale further down.
    for (i=0; i<procDefStruct.dataset.elements.length; i++) { 
      nvset.add(procDefStruct.dataset.elements[i].name, 
          procDefStruct.dataset.elements[i].value, 
          procDefStruct.dataset.elements[i].type);
    }
    procInstStruct.dataSet = new DataSetInstanceStruct();
    procInstStruct.dataSet.instanceId = procInstStruct.processInstanceId;
    try {
      procInstStruct.dataSet.value = NameValueSet.convertToXML(nvset).getBytes("UTF-8");
    } catch (Exception e) {
      ServerOperationFailed sof = new ServerOperationFailed (10431, e);
      dLog.prn(0, "TWFProcessInstanceImpl: " + sof);
      throw sof;
    }    
            
    procInstStruct.label = procDefStruct.label;
    procInstStruct.title = procDefStruct.title;
    procInstStruct.description = procDefStruct.description;
    procInstStruct.attachments = new byte[0];
    procInstStruct.customFields = WFElement.DEFAULT_CUSTOM_FIELDS;
    procInstStruct.timers = new TimerInstanceStruct[0];
    
    // initialise the activities
    procInstStruct.activities = 
      new ActivityInstanceStruct[procDefStruct.activityDefinitions.length];
    // Activities are built before arrows, since arrow ends are resolved from activity definition
    // ids to these new instance ids.
    for (i=0; i<procDefStruct.activityDefinitions.length; i++){
      ActivityInstanceStruct ais = new ActivityInstanceStruct();
      ais.activityInstanceId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.ActivityInstance);
      ais.processInstanceId = procInstStruct.processInstanceId;
      ais.subProcessInstanceId = -1;
      ais.activityDefinitionId = 
        procDefStruct.activityDefinitions[i].activityDefinitionId;
      ais.state = ActivityInstanceStatesEnum.Initial.value();
      ais.privateData = WFElement.DEFAULT_BINARY_DATA;
      ais.dataSet = new DataSetInstanceStruct(ais.activityInstanceId,
      WFElement.DEFAULT_BINARY_DATA);
      ais.customFields = WFElement.DEFAULT_CUSTOM_FIELDS;
      ais.attachments = new byte[0];
      ais.timers = new TimerInstanceStruct[0];
      ais.activityLabel = procDefStruct.activityDefinitions[i].label;           
      ais.typeId = procDefStruct.activityDefinitions[i].activityTypeId;
      procInstStruct.activities[i] = ais;
    }
    
    // initialise the arrows
    procInstStruct.arrows = 
      new ArrowInstanceStruct[procDefStruct.arrowDefinitions.length];
    for (i=0; i<procDefStruct.arrowDefinitions.length; i++){
      ArrowInstanceStruct ais = new ArrowInstanceStruct();
      ais.arrowInstanceId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.ArrowInstance);
      ais.processInstanceId = procInstStruct.processInstanceId;
      ais.arrowDefinitionId = 
        procDefStruct.arrowDefinitions[i].arrowDefinitionId;
      ais.state = 0;
      long src = procDefStruct.arrowDefinitions[i].srcActivityDefinitionId;
      // There is no break, so when several activities share the definition id the last one wins.
      // An end with no match is left unassigned.
      for(int j=0; j< procInstStruct.activities.length; j++) {
        if (procInstStruct.activities[j].activityDefinitionId == src) {
          ais.srcActivityInstanceId = procInstStruct.activities[j].activityInstanceId;
        }
      }
      long target = procDefStruct.arrowDefinitions[i].targetActivityDefinitionId;
      for(int j=0; j< procInstStruct.activities.length; j++) {
        if (procInstStruct.activities[j].activityDefinitionId== target) {
          ais.targetActivityInstanceId = procInstStruct.activities[j].activityInstanceId;
        }
      }
      ais.label = procDefStruct.arrowDefinitions[i].label;
      procInstStruct.arrows[i] = ais;
    }
    
    // intercept the AVL list: parent id, priority, name, title, description, parent process URI
    if (procInstAVLList != null) {
      for (i=0; i < procInstAVLList.length; i++) {
        // Only field ids 1, 4, 6, 7, 8 and 10 are used and the rest are ignored. A repeated id
        // overwrites the earlier value. A non-numeric value for 1 or 4 throws
        // NumberFormatException out of the constructor.
        switch (procInstAVLList[i].fieldId.value()) {
          case 1:
            procInstStruct.parentId = Long.parseLong(procInstAVLList[i].ve.value);
            break;
          case 4:
            procInstStruct.priority = Integer.parseInt(procInstAVLList[i].ve.value);
            break;
          case 6:
            procInstStruct.label = procInstAVLList[i].ve.value;
            break;
          case 7:
            procInstStruct.title = procInstAVLList[i].ve.value;
            break;
          case 8:
            procInstStruct.description = procInstAVLList[i].ve.value;
            break;
          case 10:
            procInstStruct.parentProcessURI = procInstAVLList[i].ve.value;
            break;
          default: break;
        }
      }
    }
   
    // set the initiator of the process to the user who made the request
    if (clientContext != null) {
    		procInstStruct.initiator = svcs.au.getClientLoginNameFromContext(clientContext);
    } else if (procInstStruct.parentId == -1) {
      procInstStruct.initiator = ServerConstants.SERVER_OWNED;
    } else {
    	TWFProcessInstance procInst = null;
   	procInst = (TWFProcessInstance) svcs.lc.getTWFElement(
              TWFElementTypeEnum.ProcessInstanceElement,procInstStruct.parentId,null);
      ProcessInstanceTxn procInstTxn = null;
      // Inheriting from the parent needs its read transaction; without one the constructor fails
      // with 10005.
      if ((procInstTxn = (ProcessInstanceTxn)procInst.getTxnForReadOp()) != null) {
         procInstStruct.initiator = procInstTxn.procInstStruct.initiator;
      } else {
          throw new ServerOperationFailed(10005);
      }
    }
    
    ProcessInstancePD pipd = new ProcessInstancePD();
    if (attachments != null) {
      // set the attachments
      try {
        // Attachments are serialized only when passed; otherwise the empty array set above stays.
        for (i=0; i<attachments.length; i++) {
          pipd.attachments.add(attachments[i].name, attachments[i].ve.value, attachments[i].ve.type);
        }
      
        procInstStruct.attachments = ProcessInstancePD.convertToXML(pipd).getBytes("UTF-8");
      } catch (Exception e) {
        ServerOperationFailed sof = new ServerOperationFailed (10431, e);
        dLog.prn(0, "TWFProcessInstanceImpl: " + sof);
        throw sof;
      }              
    }
            
    if (dataSetAVL != null) {
      // update the datasetvalues with data item values, may override a value derived from proc def.
      nvset = new NameValueSet();
      try {
        // Passed values go in first, then definition items whose name is not among them. For
        // example, definition {a, b} with passed {b, c} gives b and c from the caller plus a from
        // the definition.
        for (i=0; i<dataSetAVL.length; i++) { 
          nvset.add(dataSetAVL[i].name, dataSetAVL[i].ve.value,dataSetAVL[i].ve.type);
        }
        //add the definition data item values if not overridden by the passed data item values
        int k = 0;
        for (int j=0; j<procDefStruct.dataset.elements.length; j++) {
          for (k = 0; k < dataSetAVL.length; k++) {
              // A null definition item name throws inside the try and surfaces as 10431.
              if (procDefStruct.dataset.elements[j].name.equals(dataSetAVL[k].name)) break;
          }
          // k reaching dataSetAVL.length means the inner loop found no passed item with this name.
          if (k >= dataSetAVL.length) {
              nvset.add(procDefStruct.dataset.elements[j].name, 
              procDefStruct.dataset.elements[j].value, 
              procDefStruct.dataset.elements[j].type);
          } 
        }
        procInstStruct.dataSet.value = NameValueSet.convertToXML(nvset).getBytes("UTF-8");
      } catch (Exception e) {
        ServerOperationFailed sof = new ServerOperationFailed (10431, e);
        dLog.prn(0, "TWFProcessInstanceImpl: " + sof);
        throw sof;
      }
    }
    
    // Owners come from the members of the owner role, joined with commas. A blank role, or one
    // with no members, falls back to the definition's owner.
    procInstStruct.owners = null;
    // set ownership
    if ( procDefStruct.processOwnerRole != null && procDefStruct.processOwnerRole.trim().length() != 0)  {      
      procInstStruct.owners = Util.convertToCommaString(getMembers(procDefStruct.processOwnerRole));
    }
    // fall back to the definition's owner when the owner role yields no members
    if ( procInstStruct.owners == null ||procInstStruct.owners.length() <= 0 ) procInstStruct.owners  = procDefStruct.owner;
    // The transaction receives whichever item set is final, the definition-only one or the merged
    // one, together with the attachment data.
    ProcessInstanceTxn txn = new ProcessInstanceTxn(dbAdapter, procInstStruct,this.svcs, nvset,pipd);
    ac.setReadTxn(txn);
    procInstId = procInstStruct.processInstanceId;
  }

  // Server open constructor
  public TWFProcessInstanceImpl(ServerEnvServices svcs, 
                                long procInstId) throws ServerOperationFailed 
  {
    this.svcs = svcs;
    dbAdapter = ServerEnvServices.dbAdapter;
    dbObjectIDFactory = svcs.getObjectIDFactory();
    ac = new PIAccessController(svcs);
    
    dLog = new DebugLog("TWFProcessInstanceImpl()");
    if (DebugLog.TRACE_INF) dLog.prn("TWFProcessInstanceImpl(Server, long)");
    
    ProcessInstanceTxn txn = null;
    txn = new ProcessInstanceTxn(dbAdapter, procInstId, this.svcs);
    ac.setReadTxn(txn);
    // The id is taken from the loaded struct, not from the argument.
    this.procInstId = txn.procInstStruct.processInstanceId;
    // The definition is looked up with a null user agent, unlike the creating constructor.
    procDef = (TWFProcessDefinition) svcs.lc.getTWFElement(
                        TWFElementTypeEnum.ProcessDefinitionElement,
                        txn.procInstStruct.processDefinitionId,null);
  }

  public TWFProcessDefinition getProcessDefinition(String clientContext)
    throws RemoteException, ServerOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("getProcessDefinition()");
    if (procDef == null) {
      ServerOperationFailed sof = new ServerOperationFailed(10410, "Process definition");
      dLog.prn(0, "getProcessDefinition: " + sof);
      throw sof;
    }
    return procDef;
  }
  
  /**
   * Lists this instance's history rows ordered by historyId, skipping rows whose isHandled is 6.
   */
  public TWFElementIterator getHistory(String clientContext) 
    throws RemoteException, ServerOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("getHistory()");
    TWFElementIterator iter = null;
    // The 11 projected column names must match the History element's fields.
    String dbProject[] = new String[11];
    dbProject[0] = new String("historyId");
    dbProject[1] = new String("createdTime");
    dbProject[2] = new String("eventType");
    dbProject[3] = new String("responsible");
    dbProject[4] = new String("producerType");
    dbProject[5] = new String("producerId");
    dbProject[6] = new String("consumerType");
    dbProject[7] = new String("consumerId");
    dbProject[8] = new String("processInstanceId");
    dbProject[9] = new String("isHandled");
    dbProject[10] = new String("eventData");

    OrderByStruct[] dbOrderBy = new OrderByStruct[1];
    dbOrderBy[0] = new OrderByStruct("historyId", true);

    CriteriaStruct[] dbSelect = new CriteriaStruct[2];
    dbSelect[0] = new CriteriaStruct();
    dbSelect[0].field = "processInstanceId";
    dbSelect[0].sqlOperator = "="; 
    dbSelect[0].value = Long.toString(procInstId); 

    dbSelect[1] = new CriteriaStruct();
    dbSelect[1].field = "isHandled";
    dbSelect[1].sqlOperator = "!=";
    dbSelect[1].value = Long.toString(6L);

    iter = TransportFactory.createElementIterator("History", dbSelect, 
            dbProject, dbOrderBy, new TWFFilter());

    return iter;
  }

   public boolean isLockedForEdit(String clientContext) throws RemoteException, ServerOperationFailed {
        return ac.isLockedForEdit();
   }

  public void start(String clientContext) throws RemoteException, ServerOperationFailed { 
    if (DebugLog.TRACE_INF) dLog.prn("start()");
    start(clientContext, false);
  }

  public void abort(String clientContext) throws RemoteException, ServerOperationFailed { 
    if (DebugLog.TRACE_INF) dLog.prn("abort()");
    abort(clientContext, false);
  }

  /**
   * Rebuilds the activity and arrow arrays from the transaction's collections and refreshes the
   * serialized data set. It then returns the transaction's own struct, which is changed in place.
   */
  public ProcessInstanceStruct getAllDetails(String clientContext) 
    throws RemoteException, ServerOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("getAllDetails()");      
    ProcessInstanceTxn txn = (ProcessInstanceTxn) 
      ac.getTxnForReadOp(clientContext);
    if (txn == null) {
      ServerOperationFailed sof = new ServerOperationFailed(10005);
      dLog.prn(0, "getAllDetails: " + sof);
      throw sof;
    }    
    ProcessInstanceStruct pis = txn.procInstStruct;
    ActivityInstanceStruct[] ais = new ActivityInstanceStruct[txn.activities.size()]; 
    Enumeration e = txn.activities.elements();
    // The loop counts on size() matching the number of elements the enumeration yields.
    for (int i = 0; i < txn.activities.size(); i++) {
      ais[i] = (ActivityInstanceStruct) e.nextElement();
    }
    pis.activities = ais;
    ArrowInstanceStruct[] arrowis = new ArrowInstanceStruct[txn.arrows.size()];
    Enumeration enumeration = txn.arrows.elements();
    for (int i=0; i<txn.arrows.size(); i++) {
      arrowis[i] = (ArrowInstanceStruct) enumeration.nextElement();
    }
    pis.arrows = arrowis;
    
    try {
      // Re-serialized on every call so the result shows the current item values, not those from
      // creation.
      pis.dataSet.value = 
         NameValueSet.convertToXML(txn.dataItemValues).getBytes("UTF-8");
    } catch (Exception ex) {
      ServerOperationFailed sof = new ServerOperationFailed(10068, ex);
      dLog.prn(0, "getAllDetails: " + sof);
      throw sof;
    }    
    return pis;
  }

  /**
   * Returns the arrows whose source is the given activity instance, in struct order. The result is
   * an empty array when none match. Without a readable transaction the call fails with 10015.
   */
  public ArrowInstanceStruct[] getChoiceArrowInstances(long activityId, 
        String clientContext) throws RemoteException, ServerOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("getChoiceArrowInstances(activityId = " + 
                                      activityId + "," +clientContext + " )");
    ArrowInstanceStruct[] oblgs = null;
    int count = 0;
    ProcessInstanceTxn txn = (ProcessInstanceTxn) 
      ac.getTxnForReadOp(clientContext);
    if (txn != null) {
      // The first pass only sizes the result array; the second pass fills it.
      for (int i=0; i<txn.procInstStruct.arrows.length; i++) {
        if (txn.procInstStruct.arrows[i].srcActivityInstanceId == activityId) {
          count++;
        }
      }
      oblgs  = new ArrowInstanceStruct[count];
      for (int i=0, j=0; i<txn.procInstStruct.arrows.length; i++) {
        if (txn.procInstStruct.arrows[i].srcActivityInstanceId == activityId) {
          oblgs[j++] = txn.procInstStruct.arrows[i];
        }
      }      
      return oblgs;      
    } else {
      ServerOperationFailed sof = new ServerOperationFailed(10015,
        "e ID: " + activityId);
      dLog.prn(0, "getChoiceArrowInstances: " + sof);
      throw sof;
    }
  }

}
