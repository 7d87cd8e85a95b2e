/*
 * Represents one workflow process instance on the server. One constructor assembles a new instance
 * from a process definition struct, and the other loads a stored one by id. The methods then read
 * or change the instance's activities, arrows, data items, attachments, owners, assignees and
 * timers. All instance state lives in ProcessInstanceTxn objects that the access controller `ac`
 * hands out as read, write or enactment transactions. Most state changes take the edit lock, write
 * a TWFEvent as history, run ProcessType.handleEvent in a database transaction, then release,
 * unlock and post the resulting EventSet. Structural edits run edit(), then mutators, then
 * commit() or cancel().
 */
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
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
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
import com.belnonex.iflow.common.AsapUtils;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMappingElement;
import com.belnonex.iflow.common.server.privatedata.definitionpd.SubProcessPD;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.definitionsimpl.ProcessDefinitionTxn;
import com.belnonex.iflow.server.impl.metamodel.EventSet;
import com.belnonex.iflow.server.impl.metamodel.ProcessType;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.metamodel.VMEvent;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.server.dataobjects.MapElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceFieldsEnum;
import com.belnonex.iflow.server.impl.metamodel.instancedata.ActivityInfo;
import java.util.Hashtable;
import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.server.impl.wfengine.ProcessEventBucket;
import java.io.IOException;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;
import java.math.BigDecimal;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.DataSetTypesEnum;
import com.belnonex.iflow.server.impl.serverimpl.TWFTransaction;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.server.impl.common.DataSetValues;
import com.belnonex.iflow.server.impl.globalnotification.EmailMessage;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Implements the remote TWFProcessInstance interface, TWFElement, Serializable and a second
 * process instance interface. svcs and dbAdapter are transient, so serialization leaves them out
 * and only the constructors set them.
 */
public class TWFProcessInstanceImpl implements TWFProcessInstance, TWFElement, Serializable, com.belnonex.iflow.serveree.intf.ProcessInstanceIntf {

  // constants
  private static final int PRIORITY_MEDIUM  = 8;

  /**
   * TimedEvent objects queued for removal during an edit. edit() creates the queue, and
   * deleteProcessTimer, deleteInstOfActTimerDef and deleteTimerInstance add each timer instance at
   * most once. The timer listings hide queued instances, and commit() removes them through svcs.te
   * and sets the field back to null.
   */
  private Queue deletedTimerInstanceQueue;
  /**
   * Ids, as Long, of outstanding history events to discard when an edit commits. edit() creates
   * the queue, and deleteOutStandingEvent and the timer deletion methods fill it. commit() applies
   * it to the process event bucket and to the history table, then sets the field to null.
   */
  private Queue deletedHistoryEventIds;
  /**
   * Holder of the shared server services this class calls into; transient, so only the
   * constructors set it.
   */
  private transient ServerEnvServices svcs;
  /**
   * Definition this instance was created from; commit() replaces it with a reloaded one when the
   * edit created a new definition.
   */
  private TWFProcessDefinition procDef;
  /**
   * Instance id, taken from the struct in both constructors and used as producer, consumer and
   * process id of the events built here.
   */
  private long procInstId;
  private DebugLog dLog;
  /**
   * Cache of the owner logins. getOwners fills it from the database when it is null or empty and
   * returns the array itself. setOwners replaces it with copies of the new names only after the
   * database write has committed.
   */
  private String [] ownersArray;
  /**
   * Source of new database ids for process, activity and arrow instances and for history rows.
   */
  private ObjectIDFactory dbObjectIDFactory;
  /**
   * Database adapter taken from the static ServerEnvServices.dbAdapter; methods get their own
   * connections from it and release them when done.
   */
  private transient DbAdapter dbAdapter;
  /**
   * Access controller that holds this instance's read and write transactions and its edit lock;
   * every read or write of instance state goes through it.
   */
  private PIAccessController ac;
  private boolean isServerRequest = true;
  


  // Server request constructor, VALP request constructor
  public TWFProcessInstanceImpl(ServerEnvServices svcs, ProcessDefinitionStruct procDefStruct, ProcessInstanceAVLElement[] procInstAVLList, NameValueStruct[] attachments, NameValueStruct[] dataSetAVL, String clientContext) throws ServerOperationFailed, RemoteException
  {
    // Builds a new instance entirely in memory, in this order. It fetches the definition and a new
    // instance id, seeds data items from the definition, and creates one activity and one arrow
    // instance per definition entry. It then applies the AVL overrides, decides the initiator,
    // stores attachments and passed data items, resolves owners, and finally installs a
    // ProcessInstanceTxn as the read transaction. The instance ends in the Created state; running
    // it takes a call to start().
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
      
    try {
    // The definition is fetched with the calling user's agent, then a new process instance id is
    // allocated. That id is reused below as the data set's instance id and is stamped into every
    // activity and arrow instance.
    procDef = (TWFProcessDefinition)svcs.lc.getTWFElement(
            TWFElementTypeEnum.ProcessDefinitionElement,
            procDefStruct.processDefinitionId,
            svcs.au.getUserAgentFromContext(clientContext));
     procInstStruct.processInstanceId = 
           dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.ProcessInstance);
    } catch(Exception e){
      // The 10409 failure is built and logged first. If its text contains java.net.SocketException
      // it is wrapped in 10430. Otherwise an original ServerOperationFailed is rethrown unchanged,
      // and any other exception surfaces as 10409 naming the definition id.
      ServerOperationFailed sof = new ServerOperationFailed(10409, 
        "" + procDefStruct.processDefinitionId);
      dLog.prn(0, "TWFProcessInstanceImpl: " + sof);
         if(sof.toString().indexOf("java.net.SocketException")!=-1) {
    	 	throw new ServerOperationFailed(10430,sof);
         } else {
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            } else throw sof;
         }
    }   
    
    // The instance starts with no parent (-1) and no closed time (-1) until the AVL list or later
    // processing sets them; the state starts as Created and the creation time is taken now.
    procInstStruct.processDefinitionId = procDefStruct.processDefinitionId;
    procInstStruct.parentId = -1;
    procInstStruct.state = ProcessInstanceStatesEnum.Created.value();
    procInstStruct.createdTime = System.currentTimeMillis();
    procInstStruct.closedTime = -1;
    procInstStruct.priority = PRIORITY_MEDIUM;
    // set the data item values
    int i;
    // Seeds the data set with the definition's default name, value and type for every element;
    // when dataSetAVL is given, this set is replaced further down.
    for (i=0; i<procDefStruct.dataset.elements.length; i++) { 
      nvset.add(procDefStruct.dataset.elements[i].name, 
          procDefStruct.dataset.elements[i].value, 
          procDefStruct.dataset.elements[i].type);
    }
    // The data set is stored as the UTF-8 bytes of the XML form of the name-value set, and a
    // conversion failure becomes 10431.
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
    // Attachments and timers start empty; the attachments column is overwritten below when the
    // attachments argument is not null.
    procInstStruct.attachments = new byte[0];
    procInstStruct.customFields = WFElement.DEFAULT_CUSTOM_FIELDS;
    procInstStruct.timers = new TimerInstanceStruct[0];
    
    // initialise the activities
    procInstStruct.activities = 
      new ActivityInstanceStruct[procDefStruct.activityDefinitions.length];
    // Creates one activity instance per activity definition, in definition order. Each gets a
    // fresh id, Initial state, no sub process (-1), default private data, a data set holding the
    // default binary data, and the definition's label and type id.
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
    // Creates one arrow instance per arrow definition. Source and target activity instance ids are
    // found by scanning the activity instances for the matching definition id. Example: an arrow
    // from definition 5 to definition 7, with activities 5 -> 101 and 7 -> 102, gets source 101
    // and target 102. If no activity matches, the field keeps its default value.
    for (i=0; i<procDefStruct.arrowDefinitions.length; i++){
      ArrowInstanceStruct ais = new ArrowInstanceStruct();
      ais.arrowInstanceId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.ArrowInstance);
      ais.processInstanceId = procInstStruct.processInstanceId;
      ais.arrowDefinitionId = 
        procDefStruct.arrowDefinitions[i].arrowDefinitionId;
      ais.state = 0;
      long src = procDefStruct.arrowDefinitions[i].srcActivityDefinitionId;
      // The scan does not stop at the first hit, so if two activity instances carried the same
      // definition id, the later one would be used.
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
      // Maps each AVL field id value to a creation field: 1 parent id, 4 priority, 6 label, 7
      // title, 8 description, 10 parent process URI; any other id is skipped. Parent id and
      // priority are parsed from text, so a non-numeric value ends the constructor with a
      // NumberFormatException.
      for (i=0; i < procInstAVLList.length; i++) {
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
    		// With a client context, the caller's login becomes the initiator. Without one, a
    		// process with no parent is marked SERVER_OWNED, and a sub process copies its parent's
    		// initiator from the parent's read transaction. That last case fails with 10005 when
    		// the parent has no read transaction.
    		procInstStruct.initiator = svcs.au.getClientLoginNameFromContext(clientContext);
    } else if (procInstStruct.parentId == -1) {
      procInstStruct.initiator = ServerConstants.SERVER_OWNED;
    } else {
    	TWFProcessInstance procInst = null;
   	// The parent is looked up by the parent id supplied in the AVL list, with no client context.
   	procInst = (TWFProcessInstance) svcs.lc.getTWFElement(
              TWFElementTypeEnum.ProcessInstanceElement,procInstStruct.parentId,null);
      ProcessInstanceTxn procInstTxn = null;
      if ((procInstTxn = (ProcessInstanceTxn)procInst.getTxnForReadOp()) != null) {
         procInstStruct.initiator = procInstTxn.procInstStruct.initiator;
      } else {
          throw new ServerOperationFailed(10005);
      }
    }
    
    // Attachment entries are collected into a ProcessInstancePD whose XML form, as UTF-8, becomes
    // the attachments column. The same pipd object is handed to the transaction, empty when no
    // attachments were passed.
    ProcessInstancePD pipd = new ProcessInstancePD();
    if (attachments != null) {
      // set the attachments
      try {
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
            
    // When dataSetAVL is given, the passed items go in first, followed by each definition element
    // whose name is absent from the passed list. Example: definition A=1, B=2 with passed B=5
    // gives the set B=5, A=1. The set built earlier from the defaults is discarded.
    if (dataSetAVL != null) {
      // update the datasetvalues with data item values, may override a value derived from proc def.
      nvset = new NameValueSet();
      try {
        for (i=0; i<dataSetAVL.length; i++) { 
          nvset.add(dataSetAVL[i].name, dataSetAVL[i].ve.value,dataSetAVL[i].ve.type);
        }
        //add the definition data item values if not overridden by the passed data item values
        int k = 0;
        // k reaches dataSetAVL.length only when no passed item has this definition element's
        // exact, case-sensitive name.
        for (int j=0; j<procDefStruct.dataset.elements.length; j++) {
          for (k = 0; k < dataSetAVL.length; k++) {
              if (procDefStruct.dataset.elements[j].name.equals(dataSetAVL[k].name)) break;
          }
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
    
    // When the definition's owner role is non-blank, its members are joined into a comma string. A
    // blank role, or a result with no characters, falls back to the definition's owner field. A
    // role that getMembers cannot resolve ends the constructor with its failure.
    procInstStruct.owners = null;
    // set ownership
    if ( procDefStruct.processOwnerRole != null && procDefStruct.processOwnerRole.trim().length() != 0)  {      
      procInstStruct.owners = Util.convertToCommaString(getMembers(procDefStruct.processOwnerRole));
    }
    // fall back to the definition's owner when the owner role yields no members
    if ( procInstStruct.owners == null ||procInstStruct.owners.length() <= 0 ) procInstStruct.owners  = procDefStruct.owner;
    // The transaction receives the struct, the final data set and the attachment holder, and
    // becomes the read transaction. procInstId is set only after that, from the same struct.
    ProcessInstanceTxn txn = new ProcessInstanceTxn(dbAdapter, procInstStruct,this.svcs, nvset,pipd);
    ac.setReadTxn(txn);
    procInstId = procInstStruct.processInstanceId;
  }

  // Server open constructor
  public TWFProcessInstanceImpl(ServerEnvServices svcs, 
                                long procInstId) throws ServerOperationFailed 
  {
    // Opens an existing instance. ProcessInstanceTxn loads it by id and becomes the read
    // transaction, the id is taken from the loaded struct, and the definition is looked up without
    // a client context.
    this.svcs = svcs;
    dbAdapter = ServerEnvServices.dbAdapter;
    dbObjectIDFactory = svcs.getObjectIDFactory();
    ac = new PIAccessController(svcs);
    
    dLog = new DebugLog("TWFProcessInstanceImpl()");
    if (DebugLog.TRACE_INF) dLog.prn("TWFProcessInstanceImpl(Server, long)");
    
    ProcessInstanceTxn txn = null;
    txn = new ProcessInstanceTxn(dbAdapter, procInstId, this.svcs);
    ac.setReadTxn(txn);
    this.procInstId = txn.procInstStruct.processInstanceId;
    procDef = (TWFProcessDefinition) svcs.lc.getTWFElement(
                        TWFElementTypeEnum.ProcessDefinitionElement,
                        txn.procInstStruct.processDefinitionId,null);
  }

  /**
   * The context is not consulted. The method returns the definition cached at construction, or the
   * one commit() reloaded, and raises 10410 only when that field is null.
   */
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
   * Returns an iterator created by TransportFactory over the History source. It selects the eleven
   * projected columns for rows with this processInstanceId and an isHandled value other than 6,
   * ordered by historyId.
   */
  public TWFElementIterator getHistory(String clientContext) 
    throws RemoteException, ServerOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("getHistory()");
    TWFElementIterator iter = null;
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

   /**
    * Reports the access controller's edit lock state without any caller check.
    */
   public boolean isLockedForEdit(String clientContext) throws RemoteException, ServerOperationFailed {
        return ac.isLockedForEdit();
   }

  /**
   * Client-side start. The false flag makes start use the caller's context for the transactions
   * and record the caller as the event's responsible user.
   */
  public void start(String clientContext) throws RemoteException, ServerOperationFailed { 
    if (DebugLog.TRACE_INF) dLog.prn("start()");
    start(clientContext, false);
  }

  /**
   * Client-side abort. The false flag makes abort check that the caller is an owner or an admin
   * before recording the abort.
   */
  public void abort(String clientContext) throws RemoteException, ServerOperationFailed { 
    if (DebugLog.TRACE_INF) dLog.prn("abort()");
    abort(clientContext, false);
  }

  /**
   * Returns the read transaction's own ProcessInstanceStruct after refreshing it. The activity and
   * arrow arrays are rebuilt from the transaction's maps, in the maps' enumeration order rather
   * than definition order, and the data set bytes are regenerated from the current data item
   * values. Because pis is the transaction's struct, the caller receives that live object with
   * these changes applied.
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
    
    // A failure converting the data items to XML becomes 10068.
    try {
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
   * Lists the arrows leaving an activity instance using two passes over the struct's arrow array:
   * the first counts matches, the second fills an array of exactly that size. Example: arrows with
   * sources 101, 102, 101 and activityId 101 yield two entries. With no read transaction the call
   * fails with 10015.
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


    /**
     * Makes a choice. this routine moves the params to another method
     * but only after some basic checking
     */
    public void makeChoice(long workItemId, long arrowId, String clientContext, long duration)
    throws RemoteException, ServerOperationFailed {
        // The order matters. First the edit lock, then the assignee and user checks on a
        // short-lived connection, then release of that connection, then domakeChoice with its own
        // connection and transaction. The finally block always unlocks and posts whatever events
        // the choice produced, which is null after a failure.
        if (DebugLog.TRACE_INF) dLog.prn("makeChoice(" + "workItemId = "+ workItemId + ", arrowId = " + arrowId + " )" + this.ac.isLockedForEdit());

        DbConnection dbConnection = null;
        WorkItemStruct wis = null;
        EventSet enactmentResult = null;
        // lock This process instance to avoid others possibly editing it.
        this.ac.lockForEdit(clientContext,"makeChoice");

        try {

            // Connect to the database
            dbConnection = dbAdapter.getConnection();

            // Get the workitem struct for the specified workItemID
            wis = dbConnection.getWorkItemWIId(workItemId);

            // Check if there are any assignees on the activity instance
            int i = 0;
            String[] names=null;
            // The assignee lookup has its own try, so any failure there, and also a null or empty
            // assignee list, is reported as 10437 with the activity and work item ids. The 10437
            // thrown for an empty list is caught here as well and rethrown unchanged, because it
            // is already a ServerOperationFailed.
            try {
                names = this.getActivityAssignees(wis.activityInstanceId);
                if (names==null || names.length == 0) {
                    ServerOperationFailed sof = new ServerOperationFailed(10437);
                    sof.setParam(0,"ActivityInstanceId = "+wis.activityInstanceId);
                    sof.setParam(1,"WorkItemID = "+workItemId);
                    sof.setParam(2,"no assignees");
                    throw sof;
                }
            } catch (Exception e) {
                ServerOperationFailed sof = new ServerOperationFailed(10437,e);
                sof.setParam(0,"ActivityInstanceId = "+wis.activityInstanceId);
                sof.setParam(1,"WorkItemID = "+workItemId);
                dLog.prn(0,"makeChoice: "+sof);
                if (e instanceof ServerOperationFailed)
                    throw (ServerOperationFailed) e;
                else
                    throw sof;
            }

            // Check if current user is the responsible for the workitem
            if (!wis.responsible.startsWith("@") && !wis.responsible.equalsIgnoreCase (svcs.au.getClientLoginNameFromContext(clientContext))) {
                // current user is NOT the responsible for the workitem
                ServerOperationFailed sof = new ServerOperationFailed(10000,svcs.au.getClientLoginNameFromContext(clientContext));
                // Reached when the work item's responsible does not start with @ and differs,
                // ignoring case, from the caller's login. A responsible starting with @ skips this
                // check and leaves only the assignee check below.
                throw sof;
            }

            // the current user must be in the assignment list
            for (i=0; i<names.length; i++) {
                // if we find current user in assignment list, break out of loop
                if (names[i].equalsIgnoreCase(svcs.au.getClientLoginNameFromContext(clientContext))) {
                    break;
                }
            }
            // i equals names.length only when no assignee matched the caller's login ignoring
            // case. Example: assignees [alice, bob] accept a caller logged in as BOB; a caller not
            // in that list is refused with 10000.
            if (i >= names.length) {
                // current user is NOT in the assignment list of the activity
                ServerOperationFailed sof = new ServerOperationFailed(10000,svcs.au.getClientLoginNameFromContext(clientContext));
                dLog.prn(0,"makeChoice: "+sof);
                throw sof;
            }

            // release the DB Connection before making the choice
            if (dbConnection != null) {
                // The checking connection is released and cleared before the choice, so
                // domakeChoice works on its own connection and the finally block does not release
                // this one a second time.
                this.svcs.dbAdapter.releaseConnection(dbConnection);
                dbConnection = null;
            }
            // Passing -1 as the activity instance id selects the ordinary path in domakeChoice,
            // where only the caller is recorded as responsible.
            enactmentResult = domakeChoice(workItemId, -1, arrowId, clientContext, duration);

        } catch (Exception e) {
            // Unexpected failures become 10022; a ServerOperationFailed from the checks or from
            // domakeChoice passes through unchanged.
            ServerOperationFailed sof = new ServerOperationFailed(10022,e);
            dLog.prn(0,"makeChoice: "+sof);
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw sof;
        } finally {
            // if an exception occured dbConnection may still be open
            cleanUpDBConnection(dbConnection, "doMakeChoice");
            // Unlocks only while the lock is still held.
            if (this.ac.isLockedForEdit()) {
                this.ac.unlockForEdit(clientContext);
            }

            // POST NEXT EVENTS
            post(enactmentResult);
        } // finally
    }

    /**
     * Makes a choice without the assignee checks of makeChoice.
     * When an activity instance id other than -1 is given, the event
     * records the caller together with the responsible user of the workitem.
     */
    public void connectormakeChoice(long workItemId, long activityInstanceId, long arrowId, String clientContext)
    throws RemoteException, ServerOperationFailed {
        // Connector path with no assignee or responsible checks. domakeChoice records the caller
        // together with the work item's responsible whenever activityInstanceId is not -1. The
        // duration of -1 means no backdated StartWork event is ever written.
        if (DebugLog.TRACE_INF) dLog.prn("connectormakeChoice("+"workItemId = " + workItemId + ", arrowId = " + arrowId + ")" + this.ac.isLockedForEdit());

        EventSet enactmentResult = null;
        // lock This process instance to avoid others possibly editing it.
        this.ac.lockForEdit(clientContext,"connectormakeChoice");

        try {
            enactmentResult = domakeChoice(workItemId, activityInstanceId, arrowId, clientContext, -1);
        } finally {
            if (this.ac.isLockedForEdit()) {
                this.ac.unlockForEdit(clientContext);
            }
            // POST EVENTS
            post(enactmentResult);
        } // finally
    }


     /**
      * Completes the parent process's activity instance associated with a sub process.
      * The data items returned by the sub process are mapped back into the process
      * instance and a completion event is recorded and handled.
      *
      * @param niId activity instance id of the parent activity.
      * @param option completion option.
      * @param dataItemProperties data items returned by the sub process.
      * @param clientContext client specific data.
      * @exception RemoteException when something breaks on network communication
      * @exception ServerOperationFailed when the operation could not be perfomed
      */

    public void subProcessCompleted(
                    long niId,
                    String option,
                    Properties dataItemProperties,
                    String clientContext)
                throws RemoteException, ServerOperationFailed {
        // The edit lock is taken inside the try, so a locking failure also goes through the catch
        // block. The finally block releases the connection, unlocks if the lock is still held, and
        // posts the events.
        if (DebugLog.TRACE_INF) dLog.prn("piSubProcessCompleted(activityInstanceId = " + niId + ", option = " + option + ")");
        EventSet enactmentResult = null;
        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;

        try {
            this.ac.lockForEdit(clientContext, "subProcessCompleted");

            // Uses the enactment transaction; its data items receive the returned values before
            // the completion event is handled.
            ProcessInstanceTxn procInstTxn = (ProcessInstanceTxn)getTxnForEnactment();
            if (procInstTxn == null) {
                throw new ServerOperationFailed(10005);
            }

            // Retreive activity-struct
            ActivityInstanceStruct actInst = null;
            // The parent activity must be in the transaction's activity map, keyed by Long id;
            // otherwise the call fails with 10015.
            if ((actInst = (ActivityInstanceStruct) procInstTxn.activities.get(new Long(niId))) == null) {
                throw new ServerOperationFailed(10015,
                                                "activity Id: " + niId);
            }

            ActivityDefinitionStruct actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);

            // Get private data
            SubProcessPD privateData = null;
            DataMapping dataMap = null;
            // The mapping comes from the sub process activity's private data, stored as UTF-8 XML
            // of a SubProcessPD. Empty private data means no mapping, so only _custom items are
            // copied back.
            if (actDef.privateData.length > 0) {
                privateData = (SubProcessPD) SubProcessPD.convertFromXML(new String(actDef.privateData, "UTF-8"));
                dataMap = privateData.getDataMapping();
            }

            java.util.Vector dataMapElemList = (dataMap != null) ? dataMap.getDataMappingElements() : new java.util.Vector();

            //
            //Loop over returned data items from subflow and populate local variable in piTxn.
            //
            String[] sourceNames = new String[dataMapElemList.size()];
            // sourceNames and targetNames run parallel to the mapping element vector: position i
            // holds the parent-side and the sub-process-side name of element i.
            String[] targetNames = new String[dataMapElemList.size()];
            for ( int i=0; i<dataMapElemList.size(); i++) {
                sourceNames[i] = ((DataMappingElement)dataMapElemList.elementAt(i)).sourceDataSetElementName;
                targetNames[i] = ((DataMappingElement)dataMapElemList.elementAt(i)).targetDataSetElementName;
            }

            Vector temp = new Vector();
            NameValueStruct tempNvs=null;
            // Keys of the returned Properties come in the table's own order, and that order
            // decides which value is applied last when two returned items map to the same parent
            // name.
            Enumeration returnedDataItems = dataItemProperties.keys();

            while (returnedDataItems.hasMoreElements()) {
                String dataItemName = (String)returnedDataItems.nextElement();
                // Names starting with _custom skip the mapping and are copied under the same name,
                // without any date conversion.
                if (dataItemName.startsWith("_custom"))
                {
                    // custom data items are taken over unchanged
                    tempNvs = new NameValueStruct();
                    tempNvs.name = dataItemName;
                    tempNvs.ve.value = (String)dataItemProperties.get(dataItemName);
                    temp.add(tempNvs);
                    continue;
                }
                // Each mapping element whose target name equals the returned name and whose
                // fromTarget flag is set yields one entry under that element's source name.
                // Example: source amount, target total, fromTarget true, and a returned total=42
                // give amount=42. A returned name that matches no such element is dropped.
                for ( int j = 0; j<targetNames.length; j++) {
                    if (dataItemName.equals( targetNames[j] ) && ((DataMappingElement)dataMapElemList.elementAt(j)).fromTarget == true) {
                        tempNvs = new NameValueStruct();
                        tempNvs.name = sourceNames[j];
                        tempNvs.ve.value = (String)dataItemProperties.get( dataItemName );
                        // convert the XSD date value when the parent data item has value type 9
                        NameValueStruct piDataItem = procInstTxn.dataItemValues.get( sourceNames[j] );
                        // The parent item is looked up by source name; when it is missing, the
                        // value is kept exactly as returned.
                        if (piDataItem != null && piDataItem.ve.type == 9) {
                            tempNvs.ve.value = AsapUtils.convXsdDateToIflowDate( tempNvs.ve.value);
                        }

                        temp.add( tempNvs );
                    }
                }
            }

            // Collected values are applied to the parent's data items in collection order, only
            // after all returned items have been examined.
            for (int k = 0; k < temp.size(); k++) {
                NameValueStruct nvs = (NameValueStruct)temp.elementAt(k);
                // store the mapped value in the process instance
                procInstTxn.dataItemValues.modify( nvs.name, nvs.ve.value );
            }

            // Builds the completion event: type __Complete: followed by the option, MakeChoice
            // code, produced by this process and consumed by the parent activity. Its history row
            // is written before beginTransaction, and on failure the catch block marks that same
            // row through markEventWithError.
            evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
            evt.eventType = "__Complete:" + option;
            evt.eventCode = HistoryEventCodeEnum.MakeChoice.value();
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = new java.util.Date().getTime();
            evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = procInstTxn.procInstStruct.processInstanceId;
            evt.consumerType = WFElement.METATYPE_ACTIVITY;
            evt.consumerId = niId;
            evt.processInstanceId = procInstTxn.procInstStruct.processInstanceId;
            evt.updateDBObj();
            dbConnection = ServerEnvServices.dbAdapter.getConnection();
            dbConnection.createHistory(evt.getDBObj());

            ProcessType procType = null;
            ProcessDefinitionTxn procDefTxn = null;
            // The process type comes from the definition's processTypeId, read through a read
            // transaction on the definition; a missing type gives 10012.
            procDefTxn = (ProcessDefinitionTxn) procDef.getTxnForReadOp(clientContext);

            if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null)
                throw new ServerOperationFailed(10012, "Could not get ProcessTypeObject");

            // handleEvent runs inside this transaction with an extra true argument. Its EventSet
            // is posted only after commit, from the finally block.
            dbConnection.beginTransaction();

            transactionIsOn = true;

            // Process the event.
            enactmentResult = procType.handleEvent(evt, dbConnection,true);

            dbConnection.commitTransaction();
            transactionIsOn = false;

        } // try
        catch (Exception e) {
            // Rollback is attempted only once the transaction has begun. Rollback failures are
            // logged, so they never hide the original error.
            if (dbConnection != null && transactionIsOn) {
                try {
                    dLog.prn(0,"subProcessCompleted: rolling back for " + e);
                    dbConnection.rollbackTransaction();
                } catch (Exception ex) {
                    dLog.prn(0,"subProcessCompleted: " + ex);
                }
            }
            // The event row is marked as failed whenever the event exists and a connection was
            // obtained, even if the failure happened before the transaction began.
            if (evt != null && dbConnection != null) {
                markEventWithError(evt, e.getMessage(), dbConnection);
            }
            ServerOperationFailed sof = new ServerOperationFailed(10022, e);
            dLog.prn(0,"subProcessCompleted: " + sof);
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw sof;
        } finally {
            // if an exception occured dbConnection may still be open
            cleanUpDBConnection(dbConnection, "subProcessCompleted");
            if (this.ac.isLockedForEdit()) {
                this.ac.unlockForEdit(clientContext);
            }

            // POST EVENTS
            post(enactmentResult);
        } // finally
    }

    /**
    * Performs the choice on the workitem within a database transaction.
    * The resulting events are returned; posting them is left to the caller.
    */
    private EventSet domakeChoice(
                    long workItemId,
                    long activityInstanceId,
                    long arrowId,
                    String clientContext,
                    long duration)
                throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("domakeChoice(" + "workItemId = " + workItemId + ", arrowId = " + arrowId + ")" + this.ac.isLockedForEdit());
        // A real activity instance id, anything but -1, comes only from connectormakeChoice. It
        // switches the responsible text to caller(responsible); otherwise the value only appears
        // in one error message.
        boolean isSuperUser = false;

        if (activityInstanceId != -1)
        {
            isSuperUser = true;
        }

        EventSet enactmentResult = null;

        WorkItemStruct wis = null;
        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;

        try {
            // Connect to the database
            dbConnection = dbAdapter.getConnection();

            // Get the workitemstruct
            wis = dbConnection.getWorkItemWIId(workItemId);

            // Throw exception if workitem is in a WaitingForSubProcess state
            if (wis.state == com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum.WaitingForSubProcess.value()) {
                // A work item waiting for its sub process cannot take a choice (10515).
                throw new ServerOperationFailed(10515, "id: " + wis.workItemId);
            }

            // If the server requires workitems to be accepted, only state 8 is allowed;
            // otherwise states 8, 3 and 15 are allowed.
            if (SystemEnvironment.vTWFServerAcceptRequired) {
                if (wis.state != WorkItemStatesEnum.Accepted.value()) {
                    throw new ServerOperationFailed(10502,
                                                    "State = " + WorkItemStatesEnum.from_int(wis.state).toString());
                }
            } else {
                if (wis.state != WorkItemStatesEnum.Accepted.value() &&
                                wis.state != WorkItemStatesEnum.Active.value() &&
                                wis.state != WorkItemStatesEnum.Read.value()) {
                    throw new ServerOperationFailed(10502,
                                                    "State = " + WorkItemStatesEnum.from_int(wis.state).toString());
                }
            }

            ActivityInstanceStruct ais = null;

            // get the activity instance, throwing an exception if not in the right state
            ais = getActivityInstance(wis.activityInstanceId);
            // The work item's activity is read through getActivityInstance, which prefers the
            // write transaction; it must be running, otherwise 10551 names its state.
            if (ais.state != ActivityInstanceStatesEnum.AisRunning.value()) {
                throw new ServerOperationFailed(10551,
                                                "Id " + wis.activityInstanceId + ", State = " +
                                                ActivityInstanceStatesEnum.from_int(ais.state).toString());

            }

            // Prefers the write transaction of an edit in progress and falls back to the read
            // transaction; having neither gives 10005.
            ProcessInstanceTxn txn = (ProcessInstanceTxn)this.ac.getTxnForWriteOp(clientContext);
            if (txn == null) {
                txn = (ProcessInstanceTxn)this.ac.getTxnForReadOp(clientContext);
            }
            if (txn == null) {
                throw new ServerOperationFailed(10005);
            }

            // The arrow must exist in the transaction's arrow map (10016) and must leave the work
            // item's own activity (10020). A work item can therefore only follow arrows of its
            // activity.
            ArrowInstanceStruct arrowInst = (ArrowInstanceStruct)txn.arrows.get( new Long(arrowId) );
            if (arrowInst == null) {
                throw new ServerOperationFailed(10016,
                                                "Arrow instance ID: " + arrowId);
            }

            if (arrowInst.srcActivityInstanceId != wis.activityInstanceId) {
                throw new ServerOperationFailed(10020,
                                                "Arrow : " + arrowId + ", Activity: " + activityInstanceId);
            }
            ArrowDefinitionStruct arwDef = null;

            // Get arrow definition
            arwDef = procDef.getArrowDefinition(arrowInst.arrowDefinitionId);

            // The process type is resolved through the definition's read transaction; a null type
            // gives 10012.
            ProcessType procType = null;
            ProcessDefinitionTxn procDefTxn = null;
            procDefTxn = (ProcessDefinitionTxn) procDef.getTxnForReadOp(clientContext);
            if ((procType = this.svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
                throw new ServerOperationFailed(10012, "Could not get ProcessTypeObject");
            }

            // Prepare and store making choice event

            evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);

            // The event type is the arrow's label followed by the work item id: label Approve and
            // work item 555 give Approve:555. On the connector path, the responsible becomes
            // caller(responsible), for example admin(jdoe).
            String remoteUserName = "(" + wis.responsible + ")";
            evt.eventType = arwDef.label + ":" + wis.workItemId;
            evt.eventCode = HistoryEventCodeEnum.MakeChoice.value();
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = new java.util.Date().getTime();

            //Update History Table
            if (isSuperUser) {
                evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext) + remoteUserName;
            } else
                evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = this.procInstId;
            evt.consumerType = WFElement.METATYPE_ACTIVITY;
            evt.consumerId = wis.activityInstanceId;
            evt.processInstanceId = this.procInstId;
            evt.updateDBObj();

            // With a duration, also record a StartWork event dated back by that duration
            if (duration > 0 && procDefTxn != null && procDefTxn.procDefStruct.state
                   == ProcessDefinitionStatesEnum.Published.value()) {
                // The backdated StartWork event needs a positive duration and a published
                // definition. Its timestamp is now minus the duration, so 60000 ms puts it one
                // minute back. It is written straight to history with isHandled 6 and is never
                // passed to handleEvent.
                ActivityDefinitionStruct actDef = null;
                actDef = procDef.getActivityDefinition(ais.activityDefinitionId);

                TWFEvent evt1 = new TWFEvent();
                evt1.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
                evt1.eventType = "__StartWork:" + wis.workItemId;
                evt1.eventCode = HistoryEventCodeEnum.StartWork.value();
                evt1.eventData = WFElement.DEFAULT_BINARY_DATA;
                //subtrace the duration from the end time so we consume the duration
                evt1.timeStamp = new java.util.Date().getTime() - duration;

                evt1.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
                evt1.isHandled = 6;
                evt1.producerType = WFElement.METATYPE_PROCESS;
                evt1.producerId = this.procInstId;
                evt1.consumerType = WFElement.METATYPE_ACTIVITY;
                evt1.consumerId = wis.activityInstanceId;
                evt1.processInstanceId = this.procInstId;
                evt1.updateDBObj();

                //Update History Table
                dbConnection.createHistory(evt1.getDBObj());
                // When an analytics server name is set, the same StartWork event is turned into a
                // VM event with the exposed fields, the definition id and the activity definition,
                // and posted only if createVMEvent returned one.
                if (SystemEnvironment.vAnalyticsServerName != null) {
                    AVLElement[] udas = procType.getExposedFields(this, this.procDef);
                    long pdId = this.procDef.getTWFElementId();
                    VMEvent cvEvent = procType.createVMEvent(evt1, udas, pdId, actDef);
                    if (cvEvent != null)
                        this.svcs.fe.postVMEvent(cvEvent);

                } // if

            }

            // The choice event row is written after the optional StartWork row and before the
            // transaction begins.
            dbConnection.createHistory(evt.getDBObj());

            // begin the transaction.
            dbConnection.beginTransaction();
            transactionIsOn = true;

            // Process the event. 
            enactmentResult = procType.handleEvent( evt, dbConnection );
            dbConnection.commitTransaction();
            transactionIsOn = false;

        } catch (Exception e) {
            if (dbConnection != null && transactionIsOn) {
                try {
                    dLog.prn(0,"doMakeChoice: rolling back for " + e);
                    dbConnection.rollbackTransaction();
                } catch (Exception ex) {
                    dLog.prn(0,"doMakeChoice: " + ex);
                }
            }
            if (evt != null && dbConnection != null) {
                markEventWithError(evt, e.getMessage(), dbConnection);
            }
            // Unexpected failures become 10022. Rollback, event marking and connection release
            // happen here whatever the failure type.
            ServerOperationFailed sof = new ServerOperationFailed(10022, e);
            dLog.prn(0,"domakeChoice: " + sof);
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw sof;
        } finally {
            // if an exception occured dbConnection may still be open
            cleanUpDBConnection(dbConnection, "doMakeChoice");
        } // finally
        // The EventSet is returned rather than posted; the public callers post it in their finally
        // blocks after dropping the lock.
        return enactmentResult;
    } //doMakeChoice





    public synchronized long subProcessWorkItem(long subProcDefId, long actInstId, MapElement[] dataMap, String clientContext) throws java.rmi.RemoteException, ServerOperationFailed
    {
		// Synchronized on this instance. It checks the caller against the activity's assignees and
		// work item, then creates and starts a sub process instance with mapped data and links it
		// to the activity. It records a Create-Sub-Process history row, then has the process type
		// handle a __SubProcessEvent. It returns the new sub process instance id.
		if (DebugLog.TRACE_INF) dLog.prn("subProcessWorkItem(subProcDefId = "+subProcDefId+", actInstId = "+actInstId+" )");

		long retValue=0;
		
		String name = null; 
		name = svcs.au.getClientLoginNameFromContext(clientContext);

        String[] names = null;

        // Assignees are read before the lock is taken and outside the try, so a failure here
        // propagates without the 10517 wrapping. An activity with no ActivityInfo yields an empty
        // array, and the check below then fails with 10550.
        names = getActivityAssignees(actInstId);

        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;
        EventSet enactmentResult = null;

		ac.lockForEdit(clientContext, "subProcessWorkItem");
    	try 
    	{    		
    		//assignee check
    		int i=0;
    		// The loop body is empty: i stops at the first assignee equal to the caller ignoring
    		// case, or at names.length when none matches.
    		for (i = 0; i < names.length && !(names[i].equalsIgnoreCase(name)); i++) 
    		{}
    		if (i >= names.length) 
    			throw new ServerOperationFailed(10550, "user is not part of Assignees");

    		TWFProcessInstance subProcInst = null;
            WorkItemStruct newWi = null;
            
    		dbConnection = ServerEnvServices.dbAdapter.getConnection();
            // The caller must also hold a work item for this activity: having none gives 10517.
            // With the accept-required setting, that work item must already be Accepted (10516).
            newWi = dbConnection.getWorkItem(actInstId, svcs.au.getClientLoginNameFromContext(clientContext));
            if (newWi != null &&
                    SystemEnvironment.vTWFServerAcceptRequired && newWi.state != WorkItemStatesEnum.Accepted.value())
    			throw new ServerOperationFailed(10516, "not Accepted");
            if (newWi == null)
                throw new ServerOperationFailed(10517, "not found");
            newWi = null;

    		ProcessInstanceTxn txn = null;
    		// Prefers the write transaction while the lock is held, otherwise the read
    		// transaction; having neither gives 10005 with the caller's login.
    		if(ac.isLockedForEdit())
        		txn = (ProcessInstanceTxn)ac.getTxnForWriteOp(clientContext);    		
    		else
        		txn = (ProcessInstanceTxn)ac.getTxnForReadOp(clientContext);
    		if (txn == null)
    			throw new ServerOperationFailed(10005, svcs.au.getClientLoginNameFromContext(clientContext));

			//check the activity instance
			ActivityInstanceStruct actInst = (ActivityInstanceStruct)txn.activities.get(new Long(actInstId));
            // An activity with typeId 10 is refused with 10607, and the activity must be running
            // (10518).
            if (actInst.typeId == 10L) {
                throw new ServerOperationFailed(10607, String.valueOf(actInstId));
            }
            if (actInst.state != ActivityInstanceStatesEnum.AisRunning.value()) {
                throw new ServerOperationFailed(10518, String.valueOf(actInstId));
            }

			TWFProcessDefinition subProcDef = null;
			// Handle on the sub process definition, obtained from its id through TransportFactory.
			subProcDef  = TransportFactory.createProcessDefinition(null,  0, null, subProcDefId, null);  
    		
    		//need datamap
  			
  			DataMapping map = null;			
  			Vector vec = new Vector();

  			// The client's MapElement array is copied field by field into DataMappingElements,
  			// preserving order. The same DataMapping is resolved now and stored in the activity
  			// info further down.
  			for (i = 0; i < dataMap.length; i++) 
  			{
  				DataMappingElement mapElement = new DataMappingElement();
  				mapElement.sourceDataSetElementName = dataMap[i].sourceDataSetElementName;
  				mapElement.fromSource = dataMap[i].fromSource;      
  				mapElement.targetDataSetElementName = dataMap[i].targetDataSetElementName;
  				mapElement.fromTarget = dataMap[i].fromTarget;
  				vec.addElement(mapElement);
  			}
  			map = new DataMapping(vec);
		
			// Resolve the data to pass to the sub process
			
			NameValueStruct [] avlList=null, attachmentList=null;
			
			// Maps parent values to sub process names (mapToSubProc true). The result is null when
			// the sub definition has no data elements or when no element has fromSource.
			// attachmentList stays null.
			avlList=resolveDataMapping(map, this, subProcDef, true);
			
		
    		ValueElement ve = new ValueElement();
    		// The parent id travels as text with value type 4, the type that
    		// setOneProcessDataSetElement parses as a Long; the initiator login travels with type
    		// 1.
    		ve.value = Long.toString(txn.procInstStruct.processInstanceId);
    		ve.type = 4;
    		
    		ProcessInstanceAVLElement[] procInstAvl=new ProcessInstanceAVLElement[2];
    		
    		ProcessInstanceAVLElement procInstAvlElement = new ProcessInstanceAVLElement();
    		procInstAvlElement.fieldId = ProcessInstanceFieldsEnum.ParentId;
    		procInstAvlElement.ve = ve;
    		procInstAvl[0]=procInstAvlElement;
    		
    		ValueElement ve1 = new ValueElement();
    		ve1.value = svcs.au.getClientLoginNameFromContext(clientContext);
    		ve1.type = 1;
    		
    		ProcessInstanceAVLElement procInstAvlElement1 = new ProcessInstanceAVLElement();
    		procInstAvlElement1.fieldId = ProcessInstanceFieldsEnum.Initiator;
    		procInstAvlElement1.ve = ve1;
    		procInstAvl[1]=procInstAvlElement1;
    		
    		subProcInst = null;
    		// The sub process is created through its definition with the parent id and initiator
    		// AVL entries and the mapped data.
    		subProcInst = subProcDef.createProcessWithData(procInstAvl,avlList,attachmentList, clientContext);
			
    		//connect parent activity with sub process. Make the sub process id as sub process id for the activity
			dbConnection.updatePFSubProcId(DbObjectTypeEnum.ActivityInstance, actInstId, subProcInst.getTWFElementId());
    	// The link is first written to the database, then mirrored in the struct's activity array
    	// here and in the map entry below. Both views of the activity then carry the sub process
    	// id before the sub process starts.
    	for (i = 0;  i < txn.procInstStruct.activities.length;  i++)
{
  if (txn.procInstStruct.activities[i].activityInstanceId == actInstId)
  {
    txn.procInstStruct.activities[i].subProcessInstanceId = subProcInst.getTWFElementId();
    break;
  }
}

			actInst.subProcessInstanceId = subProcInst.getTWFElementId();
			// The sub process is started with the caller's context; its own start takes and
			// releases that instance's lock.
			subProcInst.start(clientContext);

			// Create-Sub-Process:<sub id> is written straight to history with isHandled 4 and is
			// not passed to handleEvent.
			evt = new TWFEvent();
			evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
			evt.eventType = new StringBuffer().append("Create-Sub-Process:").append (actInst.subProcessInstanceId).toString();
			evt.eventCode = HistoryEventCodeEnum.CreateSubProcess.value();
			evt.eventData = WFElement.DEFAULT_BINARY_DATA;
			evt.timeStamp = new Date().getTime();
			evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
			evt.isHandled = 4;
			evt.producerType = WFElement.METATYPE_PROCESS;
			evt.producerId = txn.procInstStruct.processInstanceId;
			evt.consumerType = WFElement.METATYPE_ACTIVITY;
			evt.consumerId = actInst.activityInstanceId;
			evt.processInstanceId = txn.procInstStruct.processInstanceId;
			evt.updateDBObj();
	
			dbConnection.createHistory(evt.getDBObj());
			
			// processInfo is created on first use. An existing ActivityInfo keeps its assignees
			// and actor and receives the mapping; a new one is created without assignees or actor.
			if(txn.PIPD.processInfo==null) 
				txn.PIPD.processInfo=new Hashtable();
			
            ActivityInfo actInfo = null;
            actInfo = (ActivityInfo)txn.PIPD.processInfo.get(new Long(actInstId));
			if(actInfo!=null)
			{
				actInfo.dataMap=map;
			}
			else	
				actInfo=new ActivityInfo(actInstId, null,null, map);
				
			txn.PIPD.processInfo.put(new Long(actInstId),actInfo);
			
			ProcessType procType = null;
			ProcessDefinitionTxn procDefTxn = null;
			procDefTxn =(ProcessDefinitionTxn)procDef.getTxnForReadOp(clientContext);
			
			if((procType=svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId))==null)
				throw new ServerOperationFailed(10012, "Could not get ProcessTypeObject");

			// The __SubProcessEvent is the event the process type handles. Its id is added to the
			// access controller's event id queue before the history row is written.
			evt = new TWFEvent();
			evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
			evt.eventType = "__SubProcessEvent";
			evt.eventCode = WFElement.DEFAULT_EVENT_CODE;
			evt.eventData = WFElement.DEFAULT_BINARY_DATA;
			evt.timeStamp = new Date().getTime();
			evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
			evt.isHandled = 0;
			evt.producerType = WFElement.METATYPE_PROCESS;
			evt.producerId = procInstId;
			evt.consumerType = WFElement.METATYPE_ACTIVITY;
			evt.consumerId = actInstId;
			evt.processInstanceId = procInstId;
			evt.updateDBObj();
			ac.addToEventIdQueue(evt.historyId);

			dbConnection.createHistory(evt.getDBObj());
            dbConnection.beginTransaction();
            transactionIsOn = true;
			enactmentResult = procType.handleEvent(evt, dbConnection);
            dbConnection.commitTransaction();
            transactionIsOn = false;
            // The sub process id is returned only after the handling transaction committed; on any
            // failure the method throws instead.
            retValue=subProcInst.getTWFElementId();
		}
		catch (Exception e) 
		{
            if (dbConnection != null && transactionIsOn) {
                try {
                    dLog.prn(0, "subProcessWorkitem: rolling back for " + e);
                    dbConnection.rollbackTransaction();
                } catch (Exception e1) {
                    dLog.prn(0, "subProcessWorkitem: " + e1);
                }
            }

            /* move event to error state */
            if (evt != null && dbConnection != null) {
                markEventWithError(evt, e.getMessage(), dbConnection);
            }

            // Unexpected failures become 10517; a ServerOperationFailed passes through unchanged.
            ServerOperationFailed sof = new ServerOperationFailed(10517, e);
            dLog.prn(0, "subProcessWorkItem: " + sof);
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            }
            throw sof;
		}
		finally
		{
	        cleanUpDBConnection(dbConnection, "subProcessWorkItem");
			if(ac.isLockedForEdit())
				ac.unlockForEdit(clientContext);
			post(enactmentResult);
		}
		
		return retValue;
    }





    /**
     * Client entry point: delegates with isServerRequest false, so the write transaction is used
     * while locked and the enactment transaction otherwise.
     */
    public void setProcessDataSetElements(
                             NameValueStruct [] attributeValueList,
                             String clientContext
                           ) throws java.rmi.RemoteException, ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) {
            dLog.prn("setProcessDataSetElements(attributeVauleList, clientContext)");
        }
        setProcessDataSetElements(attributeValueList, clientContext, false);
    }



    /**
     * Applies a list of data item values to the current transaction. unLockedForEdit must be false
     * (10199). A server request always uses the write transaction, and a missing transaction gives
     * 10006.
     */
    private void setProcessDataSetElements(
                             NameValueStruct [] attributeValueList,
                             String clientContext, boolean isServerRequest
                           ) throws java.rmi.RemoteException, ServerOperationFailed
    {
		if (DebugLog.TRACE_INF) dLog.prn("setProcessDataSetElements()");

		if(ac.unLockedForEdit())
		{
			ServerOperationFailed sof = new ServerOperationFailed(10199, "setProcessDataSetElements");
		    dLog.prn(0, "setProcessDataSetElements: " + sof);
			throw sof;
		}
		ProcessInstanceTxn txn = null;
        if (!isServerRequest) {
            if (ac.isLockedForEdit()) {
                txn = (ProcessInstanceTxn) ac.getTxnForWriteOp();
            } else {
                txn = (ProcessInstanceTxn) ac.getTxnForEnactment(clientContext);
            }
        } else {
             txn = (ProcessInstanceTxn) ac.getTxnForWriteOp();
        }
		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10006);
		    dLog.prn(0, "setProcessDataSetElements: " + sof);
			throw sof;
		}

		// Each name must already exist and keep its type; a type differing from the stored one
		// gives 10045. Values are changed one by one, so elements before the failing one stay
		// modified in the transaction.
		for(int i=0; i<attributeValueList.length; i++)
		{
            NameValueStruct nv = txn.dataItemValues.get(attributeValueList[i].name);
            if (nv.ve.type != attributeValueList[i].ve.type)
			{
				ServerOperationFailed sof = new ServerOperationFailed(10045, "TYPE mismatch : Original type = "+nv.ve.type+", att type = "+attributeValueList[i].ve.type);
			    dLog.prn(0, "setProcessDataSetElements: " + sof);
				throw sof;
			}
			new String(attributeValueList[i].ve.value);

			txn.dataItemValues.modify(attributeValueList[i].name, attributeValueList[i].ve.value);
		}
		// Marks the data set as changed so the commit paths persist it.
		txn.dataSetModified = true;
	}


    public String getOneProcessDataSetElement(String attribName) throws java.rmi.RemoteException, ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("getOneProcessDataSetElement("+attribName+")");

        NameValueStruct nv = null;

        // Reads one value from the enactment transaction without any edit lock; a missing
        // transaction gives 10005. The name must exist in the data set.
        ProcessInstanceTxn txn = (ProcessInstanceTxn)ac.getTxnForEnactment();
        if(txn == null)
        {
			ServerOperationFailed sof = new ServerOperationFailed(10005);
		    dLog.prn(0, "getOneProcessDataSetElement: " + sof);
			throw sof;
        }
		nv = txn.dataItemValues.get(attribName);
        return nv.ve.value;

	}


	/**
     * Get attachments
     * @return Attachment name/file path pairs
     */
    public NameValueStruct [] getAttachments(String clientContext) throws java.rmi.RemoteException, ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("getAttachments()");

		// Returns the attachment entries of the read transaction's private data, or an empty array
		// when that holder is null; a missing transaction gives 10005.
		ProcessInstanceTxn txn = (ProcessInstanceTxn)ac.getTxnForReadOp(clientContext);
		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10005);
		    dLog.prn(0, "getAttachments: " + sof);
			throw sof;
		}

		NameValueStruct[] nvs=null;

		if(txn.PIPD.attachments != null)
            nvs = txn.PIPD.attachments.getAll();
       	else
            nvs = new NameValueStruct[0];

        return nvs;
    }


	/**
     * Add attachment
     * @param attachmentName Identifies attachment
     * @param attachmentPath Full attachment path to file
     */
    public void addAttachment(String attachmentName, String attachmentPath, String clientContext) throws java.rmi.RemoteException, ServerOperationFailed
    {
		if (DebugLog.TRACE_INF) dLog.prn("addAttachment()");

		// Attachment changes need unLockedForEdit to be false (10199). The write transaction is
		// used while locked, otherwise the enactment transaction; having neither gives 10006.
		if(ac.unLockedForEdit())
		{
			ServerOperationFailed sof = new ServerOperationFailed(10199, "addAttachment");
		    dLog.prn(0, "addAttachment: " + sof);
			throw sof;
		}
		ProcessInstanceTxn txn = null;
		if(ac.isLockedForEdit())
			txn = (ProcessInstanceTxn)ac.getTxnForWriteOp();
		else
			txn = (ProcessInstanceTxn)ac.getTxnForEnactment(clientContext);

		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10006);
		    dLog.prn(0, "addAttachment: " + sof);
			throw sof;
		}

        // Attachments are stored with value type 1, and the data-set-modified flag makes the
        // commit paths persist the change with the data set.
        txn.PIPD.attachments.add(attachmentName, attachmentPath, 1);
		txn.dataSetModified = true;
    }



	/**
     * Delete an attachment
     * @param attachmentName Attachment name (i.e. reference ID)
     */
    public void deleteAttachment(String attachmentName,String clientContext)
      throws java.rmi.RemoteException, ServerOperationFailed
    {
		if (DebugLog.TRACE_INF) dLog.prn("deleteAttachment()");

		if(ac.unLockedForEdit())
        {
			ServerOperationFailed sof = new ServerOperationFailed(10199, "deleteAttachment");
		    dLog.prn(0, "deleteAttachment: " + sof);
			throw sof;
		}
		ProcessInstanceTxn txn = null;
		if(ac.isLockedForEdit())
			txn = (ProcessInstanceTxn)ac.getTxnForWriteOp();
		else
			txn = (ProcessInstanceTxn)ac.getTxnForEnactment(clientContext);

		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10006);
		    dLog.prn(0, "deleteAttachment: " + sof);
			throw sof;
		}

        // Deletion follows the same lock and transaction rules as addAttachment and also marks the
        // data set as modified.
        txn.PIPD.attachments.delete(attachmentName);
		txn.dataSetModified = true;
    }



	/**
     * Modify attachment
     * @param attachmentName Identifies attachment
     * @param attachmentPath Full attachment path to file
     */
    public void modifyAttachment(String attachmentName, String attachmentPath, String clientContext) throws java.rmi.RemoteException, ServerOperationFailed
    {
		if (DebugLog.TRACE_INF) dLog.prn("modifyAttachment()");

		if(ac.unLockedForEdit())
		{
			ServerOperationFailed sof = new ServerOperationFailed(10199, "modifyAttachment");
		    dLog.prn(0, "modifyAttachment: " + sof);
			throw sof;
		}
		ProcessInstanceTxn txn = null;
		if(ac.isLockedForEdit())
			txn = (ProcessInstanceTxn)ac.getTxnForWriteOp();
		else
			txn = (ProcessInstanceTxn)ac.getTxnForEnactment(clientContext);

		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10006);
		    dLog.prn(0, "modifyAttachment: " + sof);
			throw sof;
		}

        // Replaces the path of an existing attachment under the same rules, again with value type
        // 1.
        txn.PIPD.attachments.modify(attachmentName, attachmentPath, 1);
		txn.dataSetModified = true;
    }

	/**
     * Acquires exclusive access to the process instance for enactment.
     * The caller must be the owner, an accepted assignee or an admin user.
     * 
	 * @param clientContext the user CONTEXT
     * @return the sequence id of the process instance
     */
    public int editForEnactment(String clientContext) throws java.rmi.RemoteException, ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("editForEnactment()"+ac.isLockedForEdit());

        // Non-remote call, so the owner, accepted-assignee or admin check applies before the lock
        // is taken.
        return startEnactmentEdit(clientContext, false);
	}

    /**
     * Acquires exclusive access to the process instance for enactment.
     * For a remote request the user check is skipped.
     * 
	 * @param clientContext the user CONTEXT
     * @param remoteRequest whether the request comes from a remote connector
     */
    public void connectorEnactmentEdit(String clientContext, boolean remoteRequest) throws java.rmi.RemoteException, ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("connectorEnactmentEdit()"+ac.isLockedForEdit());
        // The sequence id returned by startEnactmentEdit is discarded on this path.
        startEnactmentEdit(clientContext, remoteRequest);
    }

    /**
     * Takes the edit lock for enactment and returns the current sequence id of the read
     * transaction. The lock stays held after the return; commitEditForEnactment or
     * cancelEditForEnactment releases it.
     */
    private int startEnactmentEdit(String clientContext, boolean remoteRequest) throws java.rmi.RemoteException, ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("startEnactmentEdit()"+ac.isLockedForEdit());

        // check if current user is the owner, an accepted assignee or an admin
        String loginName = svcs.au.getClientLoginNameFromContext(clientContext);

        // Remote requests skip the user check. Otherwise the caller must be an owner, an assignee
        // with a suitable work item, or an admin, else 10505. Because of short-circuit evaluation,
        // the admin role is resolved only when the first check fails.
        if( !remoteRequest && 
        	!isOwnerOrAcceptedAssignee(svcs.au.getClientLoginNameFromContext(clientContext))
            && !isAdminUser(loginName) )
        {
            ServerOperationFailed sof = new ServerOperationFailed(10505, svcs.au.getClientLoginNameFromContext(clientContext));
            dLog.prn(0, "startEnactmentEdit: " + sof);
            throw sof;
        }

        ac.lockForEdit(clientContext, "editForEnactment");

        // return the current sequence id
		ProcessInstanceTxn txn = null;
        if ((txn = (ProcessInstanceTxn)ac.getTxnForReadOp(clientContext)) == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "startEnactmentEdit: " + sof);
			throw sof;
		}
        return txn.procInstStruct.sequenceId;
    }



    /**
     * Ends an enactment edit, and the instance must be locked (10043). With neither a context nor
     * edit data, the write transaction simply becomes the read transaction. Otherwise the edit
     * data is copied into the transaction and data changes are persisted. A __CommitEdit history
     * row and two Modify notifications are then sent, and the lock is released.
     */
    public ProcessInstanceStruct commitEditForEnactment(String clientContext, ProcessEditStruct pes)
        throws RemoteException, ServerOperationFailed
    {
        if(DebugLog.TRACE_INF)
            dLog.prn("commitEditForEnactment(clientContext, ProcessEditStruct)");
        DbConnection dbConnection = null;
        ProcessInstanceStruct procInstStruct = null;
        try
        {
            if(!ac.isLockedForEdit())
            {
                ServerOperationFailed sof = new ServerOperationFailed(10043, "commitEditForEnactment");
                throw sof;
            }
            if(clientContext == null && pes == null)
            {
                // No client and no edit data: the write transaction becomes the read transaction
                ac.setReadTxn(ac.getWriteTxn());
                // No history row, notification or unlock happens on this path, so the lock stays
                // with the caller.
                ac.setWriteTxn(null);
            } else
            {
                ProcessInstanceTxn txn = null;
                txn = (ProcessInstanceTxn)ac.getTxnForWriteOp(clientContext);
                if(ac.isLockedForEdit() && txn == null)
                    txn = (ProcessInstanceTxn)ac.getTxnForReadOp(clientContext);
                if(txn == null)
                {
                    ServerOperationFailed sof = new ServerOperationFailed(10005);
                    throw sof;
                }
                // Edit data from the client replaces the transaction's two flags, its data items
                // (decoded from the struct's UTF-8 XML) and its attachments.
                if(pes != null)
                {
                    txn.dataSetModified = pes.dataSetModified;
                    txn.processStructureModified = pes.processStructureModified;
                    String ownerString = new String(pes.procInstStruct.dataSet.value, "UTF-8");
                    txn.dataItemValues = (NameValueSet)NameValueSet.convertFromXML(ownerString);
                    NameValueSet nvs_udas = new NameValueSet();
                    nvs_udas.nameValues = pes.attachments;
                    txn.PIPD.attachments = nvs_udas;
                }
                // When the data set is unchanged the edit is cancelled first; the method then
                // carries on and still writes the commit event and sends the notifications.
                if(!txn.dataSetModified)
                    cancelEditForEnactment(clientContext);
                dbConnection = dbAdapter.getConnection();
                // For a data-only change with edit data, the client's struct replaces the
                // transaction's and its owners are written through setOwners. In both cases
                // updateForEnactment persists the transaction on this connection, and the write
                // transaction becomes the read one.
                if(txn.dataSetModified && !txn.processStructureModified)
                {
                    if(pes != null)
                    {
                        txn.procInstStruct = pes.procInstStruct;
                        String myOwners[] = Util.convertToStringArray(txn.procInstStruct.owners);
                        setOwners(myOwners);
                    }
                    txn.updateForEnactment(dbConnection);
                    ac.setReadTxn(ac.getWriteTxn());
                }
                // The __CommitEdit history row, with responsible __process and isHandled 4, is
                // written directly and not handled by the process type.
                TWFEvent evt = new TWFEvent();
                evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
                evt.eventType = "__CommitEdit";
                evt.eventCode = WFElement.DEFAULT_EVENT_CODE;
                evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                evt.timeStamp = (new Date()).getTime();
                evt.responsible = "__process";
                evt.isHandled = 4;
                evt.producerType = WFElement.METATYPE_PROCESS;
                evt.producerId = procInstId;
                evt.consumerType = WFElement.METATYPE_PROCESS;
                evt.consumerId = procInstId;
                evt.processInstanceId = procInstId;
                evt.updateDBObj();
                dbConnection.createHistory(evt.getDBObj());
                NotificationInfo ni = new NotificationInfo();
                PINotificationData nd = new PINotificationData();
                nd.eventType = NotificationTypeEnum.Modify.value();
                nd.eventClass = NotificationClassEnum.ProcessInstance.value();
                nd.procInstId = procInstId;
                nd.procInstLabel = txn.procInstStruct.label;
                // The owner text comes from the transaction's comma string when there was no edit
                // data, and from the client's struct otherwise.
                if(pes == null)
                    nd.procInstOwner = txn.commaSeparatedOwners;
                else
                    nd.procInstOwner = txn.procInstStruct.owners;
                nd.procInstState = txn.procInstStruct.state;
                nd.procInstInitiator = txn.procInstStruct.initiator;
                nd.priority = txn.procInstStruct.priority;
                ni.data = nd;
                ni.serializedData = new byte[0];
                ni.serializedData = PINotificationData.convertToByteArray(nd);
                svcs.nm.push(ni);
                NotificationInfo sni = new NotificationInfo();
                SQNotificationData snd = new SQNotificationData();
                snd.eventType = NotificationTypeEnum.Modify.value();
                snd.eventClass = NotificationClassEnum.SequenceId.value();
                snd.procInstId = procInstId;
                snd.sequenceId = txn.procInstStruct.sequenceId;
                snd.objectType = NotificationClassEnum.ProcessInstance.value();
                sni.data = snd;
                sni.serializedData = new byte[0];
                // A failed serialization of the sequence-id notification is only logged, so the
                // commit still succeeds without that notification.
                try
                {
                    sni.serializedData = SQNotificationData.convertToByteArray(snd);
                    svcs.nm.push(sni);
                }
                catch(IOException ioExp)
                {
                    ServerOperationFailed exp = new ServerOperationFailed(10068, ioExp);
                    dLog.prn(0, (new StringBuffer()).append("commitEditforEnactment: ").append(exp).toString());
                }
                // The lock is released here only on the successful path; failures release it in
                // the catch block.
                ac.unlockForEdit("commitEditforEnactment");
                procInstStruct = txn.procInstStruct;
            }
        }
        catch(Exception e)
        {
            if(ac.isLockedForEdit())
                ac.unlockForEdit("commitEditForEnactment");
            ServerOperationFailed sof = new ServerOperationFailed(10038, e);
            dLog.prn(0, (new StringBuffer()).append("commitEditForEnactment: ").append(sof).toString());
            if(e instanceof ServerOperationFailed)
                throw (ServerOperationFailed)e;
            else
                throw sof;
        }
        finally
        {
            // This throw happens in finally, so a release failure replaces any exception raised in
            // the try block.
            if(dbConnection != null)
                try
                {
                    ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
                    dbConnection = null;
                }
                catch(Exception dbe)
                {
                    ServerOperationFailed sof = new ServerOperationFailed(10434, dbe);
                    dLog.prn(0, (new StringBuffer()).append("commitEditForEnactment: ").append(sof).toString());
                    throw sof;
                }
        }
        return procInstStruct;
    }

    /**
     * Abandons an enactment edit. A null context cancels the edit and returns at once, without
     * unlocking or notifying. Otherwise the instance must be locked (10043) and have a write
     * transaction for the context; without one, the lock is dropped and 10006 raised. On success
     * an Unlock notification is pushed and then the lock is released.
     */
    public void cancelEditForEnactment(String clientContext)
        throws RemoteException, ServerOperationFailed
    {
        if(DebugLog.TRACE_INF)
            dLog.prn("cancelEditForEnactment()");
        if(clientContext == null)
        {
            ac.cancelEdit(null);
            return;
        }
        if(ac.unLockedForEdit())
        {
            ServerOperationFailed sof = new ServerOperationFailed(10043, " cancel()");
            dLog.prn(0, (new StringBuffer()).append("cancelEditForEnactment: ").append(sof).toString());
            throw sof;
        }
        if(ac.getTxnForWriteOp(clientContext) == null)
        {
            ac.unlockForEdit();
            ServerOperationFailed sof = new ServerOperationFailed(10006);
            dLog.prn(0, (new StringBuffer()).append("cancelEditForEnactment: ").append(sof).toString());
            throw sof;
        }
        ac.cancelEdit(clientContext);
        ProcessInstanceTxn txn = null;
        if((txn = (ProcessInstanceTxn)ac.getTxnForReadOp(clientContext)) == null)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, (new StringBuffer()).append("cancelEditForEnactment: ").append(sof).toString());
            throw sof;
        }
        NotificationInfo ni = new NotificationInfo();
        PINotificationData nd = new PINotificationData();
        nd.eventType = NotificationTypeEnum.Unlock.value();
        nd.eventClass = NotificationClassEnum.ProcessInstance.value();
        nd.procInstId = procInstId;
        nd.procInstLabel = txn.procInstStruct.label;
        nd.procInstOwner = txn.commaSeparatedOwners;
        nd.procInstState = txn.procInstStruct.state;
        nd.procInstInitiator = txn.procInstStruct.initiator;
        nd.priority = txn.procInstStruct.priority;
        ni.data = nd;
        ni.serializedData = new byte[0];
        try
        {
            ni.serializedData = PINotificationData.convertToByteArray(nd);
        }
        catch(Exception e)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10068, e);
            dLog.prn(0, (new StringBuffer()).append("cancelEditForEnactment: ").append(sof).toString());
            throw sof;
        }
        // The Unlock notification goes out before the lock is released.
        svcs.nm.push(ni);
        ac.unlockForEdit("cancelEditForEnactment");
    }

    /**
     * Lists the events still queued for this instance in svcs.fe's bucket table, keyed by the
     * instance id. A read transaction must exist (10005), and having no bucket gives an empty
     * array.
     */
    public HistoryStruct[] getOutStandingEvents(String clientContext)
        throws RemoteException, ServerOperationFailed
    {
        if(DebugLog.TRACE_INF)
            dLog.prn("getOutStandingEvents()");
        HistoryStruct historySt[] = null;
        ProcessEventBucket peb = null;
        historySt = new HistoryStruct[0];
        ProcessInstanceTxn txn = null;
        if((txn = (ProcessInstanceTxn)ac.getTxnForReadOp(clientContext)) == null)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, (new StringBuffer()).append("getOutStandingEvents: ").append(sof).toString());
            throw sof;
        }
        peb = (ProcessEventBucket)svcs.fe.bucketTable.get(new Long(procInstId));
        if(peb == null)
        {
            if(DebugLog.TRACE_INF)
                dLog.prn("Event bucket not found for process instance");
            return historySt;
        }
        int numberOfEvent = peb.evtQueue.size();
        historySt = new HistoryStruct[numberOfEvent];
        Enumeration enumeration = peb.evtQueue.elements();
        for(int i = 0; enumeration.hasMoreElements(); i++)
        {
            // Each queued TWFEvent contributes its dbObj HistoryStruct as is, in queue order.
            TWFEvent event = (TWFEvent)enumeration.nextElement();
            historySt[i] = event.dbObj;
        }

        return historySt;
    }

    /**
     * Only queues the event id during an edit; commit() then drops the event from the bucket and
     * marks it in history. Needs unLockedForEdit to be false (10199) and a write transaction
     * (10006). Setting the structure-modified flag makes commit take the structural path.
     */
    public void deleteOutStandingEvent(long eventId, String clientContext)
        throws RemoteException, ServerOperationFailed
    {
        if(DebugLog.TRACE_INF)
            dLog.prn((new StringBuffer()).append("deleteOutStandingEvent(eventId = ").append(eventId).append(" )").toString());
        if(ac.unLockedForEdit())
        {
            ServerOperationFailed sof = new ServerOperationFailed(10199, "deleteOutStandingEvent");
            dLog.prn(0, (new StringBuffer()).append("deleteOutStandingEvent: ").append(sof).toString());
            throw sof;
        }
        ProcessInstanceTxn txn = null;
        if((txn = (ProcessInstanceTxn)ac.getTxnForWriteOp(clientContext)) == null)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10006);
            dLog.prn(0, (new StringBuffer()).append("deleteOutStandingEvent: ").append(sof).toString());
            throw sof;
        }
        deletedHistoryEventIds.append(new Long(eventId));
        txn.processStructureModified = true;
    }

    /**
     * Suspends the whole instance, and only an owner or admin may do it (10556). The process type
     * is resolved before the lock is taken. A __Suspend event, produced and consumed by this
     * process, is then recorded and handled in a transaction.
     */
    public void suspend(String clientContext)
        throws RemoteException, ServerOperationFailed
    {
        if(DebugLog.TRACE_INF)
            dLog.prn("suspend()");
        String loginName = svcs.au.getClientLoginNameFromContext(clientContext);
        if(!isProcessOwnerOrAdminUser(loginName))
        {
            ServerOperationFailed sof = new ServerOperationFailed(10556, loginName);
            dLog.prn(0, (new StringBuffer()).append("suspend: ").append(sof).toString());
            throw sof;
        }
        ProcessDefinitionTxn procDefTxn = null;
        procDefTxn = (ProcessDefinitionTxn)procDef.getTxnForReadOp(clientContext);
        ProcessType procType = null;
        if((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null)
        {
            ac.unlockForEdit(clientContext);
            ServerOperationFailed sof = new ServerOperationFailed(10011, "Could not get process Type object");
            dLog.prn(0, (new StringBuffer()).append("suspend: ").append(sof).toString());
            throw sof;
        }
        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;
        EventSet enactmentResult = null;
        ac.lockForEdit(clientContext, "suspend");
        try
        {
            evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
            evt.eventType = "__Suspend";
            evt.eventCode = WFElement.DEFAULT_EVENT_CODE;
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = (new Date()).getTime();
            evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = procInstId;
            evt.consumerType = WFElement.METATYPE_PROCESS;
            evt.consumerId = procInstId;
            evt.processInstanceId = procInstId;
            evt.updateDBObj();
            dbConnection = ServerEnvServices.dbAdapter.getConnection();
            dbConnection.createHistory(evt.getDBObj());
            dbConnection.beginTransaction();
            transactionIsOn = true;
            enactmentResult = procType.handleEvent(evt, dbConnection);
            dbConnection.commitTransaction();
            transactionIsOn = false;
        }
        catch(Exception e)
        {
            if(dbConnection != null && transactionIsOn)
                try
                {
                    dLog.prn(0, (new StringBuffer()).append("suspend: rolling back for ").append(e).toString());
                    dbConnection.rollbackTransaction();
                }
                catch(Exception ex)
                {
                    dLog.prn(0, (new StringBuffer()).append("suspend: ").append(ex).toString());
                }
            if(evt != null && dbConnection != null)
                markEventWithError(evt, e.getMessage(), dbConnection);
            // The catch block already drops the lock, and the finally block checks
            // isLockedForEdit, so the lock is never released twice.
            ac.unlockForEdit(clientContext);
            ServerOperationFailed sof = new ServerOperationFailed(10069, e);
            dLog.prn(0, (new StringBuffer()).append("suspend: ").append(sof).toString());
            if(e instanceof ServerOperationFailed)
                throw (ServerOperationFailed)e;
            else
                throw sof;
        }
        finally
        {
            cleanUpDBConnection(dbConnection, "suspend");
            if(ac.isLockedForEdit())
                ac.unlockForEdit(clientContext);
            post(enactmentResult);
        }
    }

    /**
     * Mirror of suspend with a __Resume event. A refused caller gets 10555, and unexpected
     * failures become 10434.
     */
    public void resume(String clientContext)
        throws RemoteException, ServerOperationFailed
    {
        if(DebugLog.TRACE_INF)
            dLog.prn("resume()");
        String loginName = svcs.au.getClientLoginNameFromContext(clientContext);
        if(!isProcessOwnerOrAdminUser(loginName))
        {
            ServerOperationFailed sof = new ServerOperationFailed(10555, loginName);
            dLog.prn(0, (new StringBuffer()).append("resume: ").append(sof).toString());
            throw sof;
        }
        ProcessDefinitionTxn procDefTxn = null;
        procDefTxn = (ProcessDefinitionTxn)procDef.getTxnForReadOp(clientContext);
        ProcessType procType = null;
        if((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10011, "Could not get process Type object");
            dLog.prn(0, (new StringBuffer()).append("resume: ").append(sof).toString());
            throw sof;
        }
        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;
        EventSet enactmentResult = null;
        ac.lockForEdit(clientContext, "resume");
        try
        {
            evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
            evt.eventType = "__Resume";
            evt.eventCode = WFElement.DEFAULT_EVENT_CODE;
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = (new Date()).getTime();
            evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = procInstId;
            evt.consumerType = WFElement.METATYPE_PROCESS;
            evt.consumerId = procInstId;
            evt.processInstanceId = procInstId;
            evt.updateDBObj();
            dbConnection = ServerEnvServices.dbAdapter.getConnection();
            dbConnection.createHistory(evt.getDBObj());
            dbConnection.beginTransaction();
            transactionIsOn = true;
            enactmentResult = procType.handleEvent(evt, dbConnection);
            dbConnection.commitTransaction();
            transactionIsOn = false;
        }
        catch(Exception e)
        {
            if(dbConnection != null && transactionIsOn)
                try
                {
                    dLog.prn(0, (new StringBuffer()).append("resume: rolling back for ").append(e).toString());
                    dbConnection.rollbackTransaction();
                }
                catch(Exception ex)
                {
                    dLog.prn(0, (new StringBuffer()).append("resume: ").append(ex).toString());
                }
            if(evt != null && dbConnection != null)
                markEventWithError(evt, e.getMessage(), dbConnection);
            ac.unlockForEdit(clientContext);
            ServerOperationFailed sof = new ServerOperationFailed(10434, e);
            dLog.prn(0, (new StringBuffer()).append("resume: ").append(sof).toString());
            if(e instanceof ServerOperationFailed)
                throw (ServerOperationFailed)e;
            else
                throw sof;
        }
        finally
        {
            cleanUpDBConnection(dbConnection, "resume");
            if(ac.isLockedForEdit())
                ac.unlockForEdit(clientContext);
            post(enactmentResult);
        }
    }

    /**
     * Synchronized. The work item must be Active, Read or Accepted (10519) and belong to the
     * caller, compared ignoring case (10523). A __Suspend:<work item id> event with the
     * SuspendWorkItem code, consumed by the work item's activity, is recorded and handled.
     */
    public synchronized void suspendWorkItem(long workItemId, String clientContext)
            throws java.rmi.RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("suspendWorkItem(id = " + workItemId + " )");
        }
        WorkItemStruct wis = null;
        int state = -1;
        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;
        EventSet enactmentResult = null;
        ac.lockForEdit(clientContext, "suspendWorkItem");
        try {
            dbConnection = dbAdapter.getConnection();
            wis = dbConnection.getWorkItemWIId(workItemId);

            if (wis.state != WorkItemStatesEnum.Active.value() && wis.state != WorkItemStatesEnum.Read.value() && wis.state != WorkItemStatesEnum.Accepted.value()) {
                throw new ServerOperationFailed(10519,
                        "WorkItem is not in Active, Read or Accepted state, Id = " + workItemId + ", State = "
                                + WorkItemStatesEnum.from_int(wis.state).toString());
            }
            if (!wis.responsible.equalsIgnoreCase(svcs.au.getClientLoginNameFromContext(clientContext))) {
                throw new ServerOperationFailed(10523,
                        svcs.au.getClientLoginNameFromContext(clientContext));
            }

            // get the process type object
            ProcessType procType = null;
            ProcessDefinitionTxn procDefTxn = null;
            procDefTxn = (ProcessDefinitionTxn) procDef.getTxnForReadOp(clientContext);
            if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
                throw new ServerOperationFailed(10012, "Could not get ProcessTypeObject");
            }

            // create the Event
            evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
            evt.eventType = "__Suspend:" + workItemId;
            evt.eventCode = HistoryEventCodeEnum.SuspendWorkItem.value();
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = new Date().getTime();
            evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = procInstId;
            evt.consumerType = WFElement.METATYPE_ACTIVITY;
            evt.consumerId = wis.activityInstanceId;
            evt.processInstanceId = procInstId;

            // notify db
            evt.updateDBObj();
            dbConnection.createHistory(evt.getDBObj());

            // notify process type object
            dbConnection.beginTransaction();
            transactionIsOn = true;
            enactmentResult = procType.handleEvent(evt, dbConnection);
            dbConnection.commitTransaction();
            transactionIsOn = false;
        } catch (Exception e) {
            if (dbConnection != null && transactionIsOn) {
                try {
                    dLog.prn(0, "suspendWorkItem: rolling back for " + e);
                    dbConnection.rollbackTransaction();
                } catch (Exception ex) {
                    dLog.prn(0, "suspendWorkItem: " + ex);
                }
            }
            if (evt != null && dbConnection != null) {
                markEventWithError(evt, e.getMessage(), dbConnection);
            }
            ServerOperationFailed sof = new ServerOperationFailed(10069, e);
            dLog.prn(0, "suspendWorkItem: " + sof);
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            } else {
                throw sof;
            }
        } finally {
            cleanUpDBConnection(dbConnection, "suspendWorkItem");
            if (ac.isLockedForEdit()) {
                ac.unlockForEdit(clientContext);
            }
            post(enactmentResult);
        }

    }

    /**
     * Synchronized counterpart of suspendWorkItem. The work item must be Suspended (10519) and
     * belong to the caller (10523). The event is __Resume:<id> with the ResumeWorkItem code, and
     * unexpected failures become 10036.
     */
    public synchronized void resumeWorkItem(long workItemId, String _context)
            throws java.rmi.RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("resumeWorkItem(id = " + workItemId + " )");
        }
        WorkItemStruct wis = null;
        int state = -1;
        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;
        EventSet enactmentResult = null;
        ac.lockForEdit(_context, "resumeWorkItem");
        try {
            dbConnection = dbAdapter.getConnection();
            wis = dbConnection.getWorkItemWIId(workItemId);

            // The empty branch accepts the Suspended state; every other state is refused.
            if (wis.state == WorkItemStatesEnum.Suspended.value()) {
            } else {
                throw new ServerOperationFailed(10519,
                        "WorkItem is not in Suspended state, id : " + workItemId);
            }
            if (!wis.responsible.equalsIgnoreCase(svcs.au.getClientLoginNameFromContext(_context))) {
                throw new ServerOperationFailed(10523,
                        svcs.au.getClientLoginNameFromContext(_context));
            }

            // get the process type object
            ProcessType procType = null;
            ProcessDefinitionTxn procDefTxn = null;
            procDefTxn = (ProcessDefinitionTxn) procDef.getTxnForReadOp(_context);
            if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
                throw new ServerOperationFailed(10012, "Could not get ProcessTypeObject");
            }
            evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
            evt.eventType = "__Resume:" + workItemId;
            evt.eventCode = HistoryEventCodeEnum.ResumeWorkItem.value();
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = new Date().getTime();
            evt.responsible = svcs.au.getClientLoginNameFromContext(_context);
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = procInstId;
            evt.consumerType = WFElement.METATYPE_ACTIVITY;
            evt.consumerId = wis.activityInstanceId;
            evt.processInstanceId = procInstId;

            // notify db
            evt.updateDBObj();
            dbConnection.createHistory(evt.getDBObj());

            // notify process type object
            dbConnection.beginTransaction();
            transactionIsOn = true;
            enactmentResult = procType.handleEvent(evt, dbConnection);
            dbConnection.commitTransaction();
            transactionIsOn = false;
        } catch (Exception e) {
            if (dbConnection != null && transactionIsOn) {
                try {
                    dLog.prn(0, "resumeWorkItem: rolling back for " + e);
                    dbConnection.rollbackTransaction();
                } catch (Exception ex) {
                    dLog.prn(0, "resumeWorkItem: " + ex);
                }
            }
            if (evt != null && dbConnection != null) {
                markEventWithError(evt, e.getMessage(), dbConnection);
            }
            ServerOperationFailed sof = new ServerOperationFailed(10036, e);
            dLog.prn(0, "resumeWorkItem: " + sof);
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            } else {
                throw sof;
            }
        } finally {
            cleanUpDBConnection(dbConnection, "resumeWorkItem");
            if (ac.isLockedForEdit()) {
                ac.unlockForEdit(_context);
            }
            post(enactmentResult);
        }

    }

    /**
     * Synchronized. Only an Active work item of the caller can be marked read (10558, 10060). The
     * __Read:<id> event is recorded and handled like the other work item events, and unexpected
     * failures become 10060.
     */
    public synchronized void markWorkItemRead(long workItemId, String _context) throws RemoteException,
            ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("markWorkItemRead(id = " + workItemId + " )");
        }
        WorkItemStruct wis = null;
        int state = -1;
        DbConnection dbConnection = null;
        EventSet enactmentResult = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;
        ac.lockForEdit(_context, "markWorkItemRead");
        try {
            dbConnection = dbAdapter.getConnection();
            wis = dbConnection.getWorkItemWIId(workItemId);
            if (wis.state != WorkItemStatesEnum.Active.value()) {
                throw new ServerOperationFailed(10558, "id : "
                            + workItemId);

            }

            if (!wis.responsible.equalsIgnoreCase(svcs.au.getClientLoginNameFromContext(_context))) {
                throw new ServerOperationFailed(10060,
                        "WorkItem does not belong to the User " + workItemId);

            }
            // get the process type object
            ProcessType procType = null;
            ProcessDefinitionTxn procDefTxn = null;
            procDefTxn = (ProcessDefinitionTxn) procDef.getTxnForReadOp(_context);

            if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
                throw new ServerOperationFailed(10012, "Could not get ProcessTypeObject");
            }

            // create the Event
            evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
            evt.eventType = "__Read:" + workItemId;
            evt.eventCode = HistoryEventCodeEnum.SuspendWorkItem.value();
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = new Date().getTime();
            evt.responsible = svcs.au.getClientLoginNameFromContext(_context);
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = procInstId;
            evt.consumerType = WFElement.METATYPE_ACTIVITY;
            evt.consumerId = wis.activityInstanceId;
            evt.processInstanceId = procInstId;

            // notify db
            evt.updateDBObj();
            dbConnection.createHistory(evt.getDBObj());

            // notify process type object
            dbConnection.beginTransaction();
            transactionIsOn = true;
            enactmentResult = procType.handleEvent(evt, dbConnection);
            dbConnection.commitTransaction();
            transactionIsOn = false;

            
        } catch (Exception e) {
            if (dbConnection != null && transactionIsOn) {
                try {
                    dLog.prn(0, "markWorkItemRead: rolling back for " + e);
                    dbConnection.rollbackTransaction();
                } catch (Exception ex) {
                    dLog.prn(0, "markWorkItemRead: " + ex);
                }
            }
            if (evt != null && dbConnection != null) {
                markEventWithError(evt, e.getMessage(), dbConnection);
            }
            ServerOperationFailed sof = new ServerOperationFailed(10060, e);
            dLog.prn(0, "markWorkItemRead: " + sof);
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            } else {
                throw sof;
            }
        } finally {
            cleanUpDBConnection(dbConnection, "doMakeChoice");
            if (ac.isLockedForEdit()) {
                ac.unlockForEdit(_context);
            }
            post(enactmentResult);
        }

    }

    /**
     * Accepts a work item. The caller must match the responsible ignoring case (10523), and the
     * connection used for that check is handed on to acceptInternal.
     */
    public void acceptWorkItem(long workItemId, String clientContext)
            throws java.rmi.RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("acceptWorkItem(id = " + workItemId + " )");
        }
        WorkItemStruct wis = null;
        DbConnection dbConnection = null;
        EventSet enactmentResult = null;
        ac.lockForEdit(clientContext, "acceptWorkItem");
        try {
            dbConnection = dbAdapter.getConnection();
            wis = dbConnection.getWorkItemWIId(workItemId);
            // security check
            if (!wis.responsible.equalsIgnoreCase(svcs.au.getClientLoginNameFromContext(clientContext))) {
                throw new ServerOperationFailed(10523,
                        svcs.au.getClientLoginNameFromContext(clientContext));
            }
            DbConnection acceptConnection = dbConnection;
            // acceptInternal releases this connection in its own finally block, on success and on
            // failure. Clearing the reference first keeps the finally block below from releasing it
            // a second time.
            dbConnection = null;
            enactmentResult = acceptInternal(workItemId, wis, clientContext, acceptConnection);
        } catch (Exception e) {
            // A ServerOperationFailed from the check or from acceptInternal passes through;
            // anything else becomes 10508.
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            } else {
                ServerOperationFailed sof = new ServerOperationFailed(10508, e);
                dLog.prn(0, "acceptWorkItem: " + sof);
                throw sof;
            }
        } finally {
            cleanUpDBConnection(dbConnection, "acceptWorkItem");
            if (ac.isLockedForEdit()) {
                ac.unlockForEdit(clientContext);
            }
            post(enactmentResult);
        }
        
    }
    

    /**
     * Connector variant: the caller supplies the work item struct and no responsible check is
     * made. Unlike acceptWorkItem, every failure, a ServerOperationFailed included, is wrapped in
     * a new 10508.
     */
    public void acceptWorkItemForConnector(long workItemId, WorkItemStruct wis, String clientContext)
            throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("acceptWorkItemForConnector(id = " + workItemId + " )");
        }
        EventSet enactmentResult = null;
        ac.lockForEdit(clientContext, "acceptWorkItem");
        try {
            // acceptInternal releases the connection in its own finally block, on success and on
            // failure.
            enactmentResult = acceptInternal(workItemId, wis, clientContext, dbAdapter.getConnection());
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10508, e);
            dLog.prnEx(sof, "acceptWorkItem");
            throw sof;
        } finally {
            if (ac.isLockedForEdit()) {
                ac.unlockForEdit(clientContext);
            }
            // handle and send out the resulting events
            post(enactmentResult);
        }

    }


    /**
     * Records and handles an __Accept event on the connection it is given, and always releases
     * that connection in its finally block, including after the early return. The work item state
     * decides the outcome: Accepted returns null with no event, Inactive gives 11003, Suspended
     * 10554, WaitingForSubProcess 10519, and any other state is accepted.
     */
    private EventSet acceptInternal(long workItemId, WorkItemStruct wis, String clientContext, DbConnection dbConnection) throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("accept(id = " + workItemId + " )");
        }
        EventSet enactmentResult = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;
        try {
            if (wis != null && wis.state == WorkItemStatesEnum.Accepted.value()) {
                // already accepted: nothing to do
                return null;
            } else if (wis != null && wis.state == WorkItemStatesEnum.Inactive.value()) {
                throw new ServerOperationFailed(11003, Long
                        .toString(workItemId));
            } else if (wis.state == WorkItemStatesEnum.Suspended.value()) {
                throw new ServerOperationFailed(10554, Long
                        .toString(workItemId));
            } else if (wis != null && wis.state == WorkItemStatesEnum.WaitingForSubProcess.value()) {
                throw new ServerOperationFailed(10519, Long
                                .toString(workItemId));
            } else {
                ProcessType procType = null;
                ProcessDefinitionTxn procDefTxn = null;
                procDefTxn = (ProcessDefinitionTxn) procDef.getTxnForReadOp(clientContext);
                if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
                    throw new ServerOperationFailed(10012,
                            "Could not get ProcessTypeObject");
                }

                // create the Event
                evt = new TWFEvent();
                evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
                evt.eventType = "__Accept:" + workItemId;
                evt.eventCode = HistoryEventCodeEnum.Accept.value();
                evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                evt.timeStamp = new Date().getTime();
                String userName = svcs.au.getClientLoginNameFromContext(clientContext);
                // Exact, case-sensitive comparison. A caller JDoe accepting for jdoe is recorded
                // as JDoe(jdoe), even though acceptWorkItem let that caller through ignoring case.
                if (userName.equals(wis.responsible)) {
                    evt.responsible = userName;
                } else {
                    evt.responsible = userName + "(" + wis.responsible + ")";
                }
                evt.isHandled = 0;
                evt.producerType = WFElement.METATYPE_PROCESS;
                evt.producerId = procInstId;
                evt.consumerType = WFElement.METATYPE_ACTIVITY;
                evt.consumerId = wis.activityInstanceId;
                evt.processInstanceId = procInstId;

                // notify db
                evt.updateDBObj();
                dbConnection.createHistory(evt.getDBObj());

                // notify process type object
                dbConnection.beginTransaction();
                transactionIsOn = true;
                enactmentResult = procType.handleEvent(evt, dbConnection);
                dbConnection.commitTransaction();
                transactionIsOn = false;
                return enactmentResult;
            }
        } catch (Exception e) {
            if (dbConnection != null && transactionIsOn) {
                try {
                    dLog.prn(0, "acceptInternal: rolling back for " + e);
                    dbConnection.rollbackTransaction();
                } catch (Exception ex) {
                    dLog.prn(0, "acceptInternal: " + ex);
                }
            }
            if (evt != null && dbConnection != null) {
                markEventWithError(evt, e.getMessage(), dbConnection);
            }
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            } else {
                ServerOperationFailed sof = new ServerOperationFailed(10508, e);
                dLog.prn(0, "accept: " + sof);
                throw sof;
            }
        } finally {
            cleanUpDBConnection(dbConnection, "acceptWorkItem");
        }
       
    }

    /**
     * Null-safe release used by the finally blocks. A release failure is logged as 10434 and never
     * thrown, so it cannot replace an exception already in flight.
     */
    private void cleanUpDBConnection(DbConnection dbConnection, String methodName) {
        try {
            if (dbConnection != null) {
                // release dbConnection
                ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
            }
        } catch (Exception db) {
            ServerOperationFailed sof = new ServerOperationFailed(10434, db);
            dLog.prnEx(sof, methodName);
        }
    }
    
    /**
     * Changes the priority of one work item. The work item is read on a short connection, which is
     * released before the responsible check (10523); the update itself runs in the private
     * overload on a new connection.
     */
    public void setWorkItemPriority(long workItemId, int priority, String clientContext)
            throws java.rmi.RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("setWorkItemPriority(id = " + workItemId + " )");
        }

        WorkItemStruct wis = null;
        DbConnection dbConnection = null;

        try {
            {
                // get connection and wi
                dbConnection = dbAdapter.getConnection();
                wis = dbConnection.getWorkItemWIId(workItemId);
                dbAdapter.releaseConnection(dbConnection);
                dbConnection = null;

                // security check
                if (!wis.responsible.equalsIgnoreCase(svcs.au.getClientLoginNameFromContext(clientContext))) {
                    ServerOperationFailed sof = new ServerOperationFailed(10523, svcs.au.getClientLoginNameFromContext(clientContext));
                    throw sof;
                }
                
                // The priority is set here and again in the private overload, which also sets the
                // work item id before the update.
                wis.priority = priority;

                // actually set the priority in WI
                setWorkItemPriority(workItemId, priority, wis, clientContext);
            }
        } catch (Exception e) {
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            } else {
                ServerOperationFailed sof = new ServerOperationFailed(10499, e);
                dLog.prn(0, "setWorkItemPriority: " + sof);
                throw sof;
            }
        } finally {
            cleanUpDBConnection(dbConnection, "setWorkItemPriority");
        }
    }
	
	/**
	 * Declines a work item of the caller. It is fetched on a short connection, checked against the
	 * responsible ignoring case (10523), then passed to decline. A ServerOperationFailed is logged
	 * and rethrown; other failures become 10501.
	 */
	public void declineWorkItem(long workItemId,
				    String clientContext) 
		throws RemoteException, ServerOperationFailed {
		if(DebugLog.TRACE_INF) 
			dLog.prn("declineWorkItem(id = " + workItemId+" )");
		
		WorkItemStruct wis = null;
		DbConnection dbConnection  = null;
		try {
						
			dbConnection = dbAdapter.getConnection();
			wis = dbConnection.getWorkItemWIId(workItemId);
			dbAdapter.releaseConnection(dbConnection);
			dbConnection = null;
			
			if (!wis.responsible.equalsIgnoreCase(svcs.au.getClientLoginNameFromContext(clientContext)))
			{
				// not a workitem for this user
				ServerOperationFailed sof = 
					new ServerOperationFailed(10523, svcs.au.getClientLoginNameFromContext(clientContext));
				throw sof;
			}

			decline(workItemId,
					wis,
					clientContext);
		}
		catch(Exception e) {
			/*
			** may have been thrown by decline()
			*/
			if(e instanceof ServerOperationFailed) {
				dLog.prnEx(e, "declineWorkItem");
				throw (ServerOperationFailed)e;
			}

			ServerOperationFailed sof = 
				new ServerOperationFailed(10501, e);
			dLog.prn(0, "declineWorkItem: " + sof);
			throw sof;
		}
		finally {
			cleanUpDBConnection(dbConnection, "declineWorkItem");
		}
	}

	/**
	 * Connector variant: the struct comes from the caller and no responsible check is made.
	 */
	public void declineWorkItemForConnector(long workItemId, WorkItemStruct wis,
		    String clientContext) throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF) 
		    dLog.prn("declineWorkItemForConnector(id = " + workItemId+" )");
		decline(workItemId, wis, clientContext);
	}

	/**
	 * Writes the work item with its new priority between beginTransaction and commitTransaction on
	 * its own connection. Failures become 10601 unless already a ServerOperationFailed, and a
	 * failed release throws 10434 from finally.
	 */
	private void setWorkItemPriority(long workItemId, int priority, WorkItemStruct wis,
	        String clientContext) throws RemoteException, ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("setOwners(String[] users)");
		DbConnection dbConnection = null;
		int errorcode = 10601;
		int errorcodedb = 10434;

		try
		{
			wis.workItemId = workItemId;
			wis.priority = priority;
			dbConnection = svcs.dbAdapter.getConnection();
			dbConnection.beginTransaction();
			dbConnection.updateWorkItem(wis);
			dbConnection.commitTransaction();
		} 
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(errorcode, e);
			dLog.prn(0, "setOwners: " + sof);
			if(e instanceof ServerOperationFailed) 
			{
				throw(ServerOperationFailed)e;
			}
			else 
			{
				throw sof;
			}
		} 
		finally
		{
			if (dbConnection != null)
			{
				try
				{
					svcs.dbAdapter.releaseConnection(dbConnection);
					dbConnection = null;
				}
				catch(Exception db) 
				{
					ServerOperationFailed sof = 
						new ServerOperationFailed(errorcodedb, db);
					dLog.prn(0, "setOwners: " + sof);
					throw sof;
				}
			}
		}
		return;
	}

	/**
	 * An already Declined work item returns silently; WaitingForSubProcess gives 10548 and
	 * Inactive gives 11003. The process type is resolved and the __Decline:<id> event built before
	 * the lock is taken. The event's producer and process ids come from the work item, not from
	 * procInstId.
	 */
	private void decline(long workItemId,
			     WorkItemStruct wis,
		    	     String clientContext) 
			throws RemoteException, ServerOperationFailed {
		if(DebugLog.TRACE_INF) 
			dLog.prn("decline(id = "+workItemId+" )");

		/*
		** Is it in the correct state?
		*/
		int state = -1;

		if ( (wis != null) && (wis.state == WorkItemStatesEnum.Declined.value()))
			return;
		
		if (wis.state == WorkItemStatesEnum.WaitingForSubProcess.value()) {
				ServerOperationFailed sof = 
					new ServerOperationFailed(10548, 
							"Cannot decline a workItem in WaitingForSubProcess State");
				dLog.prn(0, "decline: " + sof);
				throw sof;
		}

		/*
		 * throw exception if wi is Inactive (i.e. skipped)
		 */
		if ((wis != null) && 
		    (wis.state == WorkItemStatesEnum.Inactive.value())) {
				ServerOperationFailed sof = 
					new ServerOperationFailed(11003, 
							"Inactive state, id: " +workItemId);
				throw sof;
		}
		
		ProcessType 		procType;
		ProcessDefinitionTxn procDefTxn = null;
		
		procDefTxn  = (ProcessDefinitionTxn)procDef.getTxnForReadOp(clientContext);
		if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
			ServerOperationFailed sof = 
				new ServerOperationFailed(10012, 
							"Could not get ProcessTypeObject");
			dLog.prn(0, "decline: " + sof);
			throw sof;
		}
		
		DbConnection dbConnection  = null;
		EventSet enactmentResult = null;
		boolean transactionIsOn = false;
		TWFEvent evt = new TWFEvent();

		StringBuffer sb = new StringBuffer();
		sb.append("__Decline:");
		sb.append(workItemId);

		evt.historyId      	= dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
		evt.eventType      	= sb.toString();
		evt.eventCode      	= HistoryEventCodeEnum.Decline.value();

		evt.eventData      	= WFElement.DEFAULT_BINARY_DATA;
		evt.timeStamp      	= (new Date()).getTime();

		String userName = svcs.au.getClientLoginNameFromContext(clientContext);
		// Exact comparison: a caller other than the responsible is recorded as
		// caller(responsible).
		if (userName.equals(wis.responsible))
			evt.responsible	= userName;
		else
			evt.responsible = userName + "(" + wis.responsible + ")";

		evt.isHandled      	= 0;
		evt.producerType 	= WFElement.METATYPE_PROCESS;
		evt.producerId   	= wis.processInstanceId;
		
		evt.consumerType	= WFElement.METATYPE_ACTIVITY;
		evt.consumerId		= wis.activityInstanceId;
		
		evt.processInstanceId	= wis.processInstanceId;
		evt.updateDBObj();
		
		// The lock covers only the writing and handling of the event; the finally block unlocks
		// and posts.
		ac.lockForEdit (clientContext, "decline");
		
		try {
			
			dbConnection = svcs.dbAdapter.getConnection();
			
			dbConnection.createHistory(evt.getDBObj());
			
			dbConnection.beginTransaction();
			
			transactionIsOn = true;
			
			enactmentResult = procType.handleEvent(evt, dbConnection);
			
			dbConnection.commitTransaction();
			transactionIsOn = false;			
		}
		catch(Exception e) {
			if((dbConnection != null) && (transactionIsOn == true)) {
				try {
					dLog.prn(0, "decline: rolling back for " + e);
					dbConnection.rollbackTransaction();
				}
				catch(Exception ex) {
					dLog.prn(0, "decline: " + ex);
				}
			}
			
			if((evt != null) && (dbConnection != null)) {
				markEventWithError(evt, e.getMessage(), dbConnection);
			}
			
			ServerOperationFailed sof = 
				new ServerOperationFailed(10008, e);
			dLog.prn(0, "decline: " + sof);
			
			if(e instanceof ServerOperationFailed) {
				throw (ServerOperationFailed)e;
			}
			else {
				throw sof;
			}
		}
		finally {
			cleanUpDBConnection(dbConnection, "decline");
			if (ac.isLockedForEdit()) {
					ac.unlockForEdit(clientContext);
			}
			post (enactmentResult);
		}	
	}
	/**
	 * Replaces one assignee of an activity, and optionally replaces the same person as process
	 * owner. The current assignees are cloned because getActivityAssignees returns the array
	 * stored in the activity info, which must not change before reassignInternal runs.
	 */
	public void reassign(String clientContext, long activityInstanceId, String newAssignee, 
	                     String currentAssignee, boolean changeOwner)
		throws RemoteException, ServerOperationFailed 
	{
	    // Check for empty assignee list
	    String[] newAssignees = this.getActivityAssignees (activityInstanceId).clone();
    	    // An empty new name is refused only when the activity has a single assignee (10522);
    	    // with several assignees, the empty name goes into the list as is.
    	    if (newAssignees.length == 1 && newAssignee.length() < 1)
    	    {
    	        ServerOperationFailed sof = 
    	            new ServerOperationFailed(10522, 
    	            "New assignee is required for single assignee workitems.");
    	        dLog.prn(0, "reassign: " + sof);
    	        throw sof;
    	    }
	    // Replace the current assignee by the new one in the existing pool.
    	boolean assigneeFound = false;
    	// Only the first entry equal to currentAssignee, ignoring case, is replaced. Example:
    	// [ann, bob] with current BOB and new cy gives [ann, cy]. No match gives 10008.
    	for (int i = 0; i < newAssignees.length; i++)
	    {
    	    if (newAssignees[i].equalsIgnoreCase(currentAssignee))
    	    {
    	        newAssignees[i] = newAssignee;
    	        assigneeFound = true;
    	        break;
    	    }
	    }
    	if (!assigneeFound)
    	{
    	    ServerOperationFailed sof = 
    	        new ServerOperationFailed(10008, 
    	        "Current assignee not found with this workitem.");
    	    dLog.prn(0, "reassign: " + sof);
    	    throw sof;
    	}
    	
		reassignInternal(activityInstanceId, newAssignees, clientContext, currentAssignee);
		// The owner change runs only after reassignInternal succeeded. owners is the cached array
		// from getOwners, so the replacement changes that cache too before setOwners writes and
		// recopies it. setOwners needs the edit lock, hence the lock around it.
		if (changeOwner) 
		{
		    String owners[] = getOwners();
		    if (owners.length == 1 && newAssignee.length() < 1)
	    	{
	    	    ServerOperationFailed sof = 
	    	        new ServerOperationFailed(10557, 
	    	        "New assignee is required for single owner process owner change.");
	    	    dLog.prn(0, "reassign: " + sof);
	    	    throw sof;
	    	}
		    for (int i = 0; i < owners.length; i++)
			{
				if (currentAssignee.equalsIgnoreCase(owners[i]))
				{
					owners[i] = newAssignee;		    
					ac.lockForEdit (clientContext, "reassign");	    	 	   	
					try {
						setOwners(owners);
					} finally {
						ac.unlockForEdit (clientContext);
					}
					break;
				}
		}
		}
		
		
		return;
	}

	/**
	 * Sets a whole assignee list, with no current assignee to replace.
	 */
	public void reassign(long activityInstanceId,
				     String[] assignees,
				     String clientContext) 
		throws RemoteException, ServerOperationFailed {
		reassignInternal(activityInstanceId, assignees, clientContext, "");
	}

	/**
	 * Hands a new assignee list to the process type as a __Reassign event, after checks that
	 * depend on the reassign mode setting. It runs under the edit lock on one connection. A work
	 * item of the activity waiting for a sub process blocks it (10524), and an empty list gives
	 * 10522.
	 */
	private void reassignInternal(long activityInstanceId,
				     String[] assignees,
				     String clientContext, String _currentAssignee) 
		throws RemoteException, ServerOperationFailed {

		boolean isWaitingForSubProcessState =  false;
		int[] activityWIstates = null;
		DbConnection dbConnection = null;
		boolean transactionIsOn = false;
		TWFEvent evt = null;
		EventSet enactmentResult =null;
		
		ac.lockForEdit (clientContext, "reassignInternal");
		
		try {
		    	ProcessInstanceTxn txn = null;
		    	if ((txn = (ProcessInstanceTxn)ac.getTxnForWriteOp (clientContext)) == null) {
		    	    if((txn = (ProcessInstanceTxn)ac.getTxnForReadOp (clientContext)) == null) {
			              throw new ServerOperationFailed(10005, svcs.au.getClientLoginNameFromContext(clientContext));
		    	    }
		    	}
		    
			// The activity is looked up in the map of whichever transaction was chosen above.
			ActivityInstanceStruct actInst = (ActivityInstanceStruct) txn.activities.get(new Long(activityInstanceId));
			// activities of type 10 cannot be reassigned
			if(actInst.typeId == 10L) {
					throw new ServerOperationFailed (10606, String.valueOf(activityInstanceId));
			}
			
			// Refuse to reassign while a work item of the activity is waiting for a sub process
			dbConnection = svcs.dbAdapter.getConnection();
				
			activityWIstates = 
				dbConnection.getActivityWorkItemStates(activityInstanceId);
				
			for(int h=0; h < activityWIstates.length; h++) {
				if(activityWIstates[h] == 
				   WorkItemStatesEnum.WaitingForSubProcess.value()) {
					isWaitingForSubProcessState =  true;
					break;
				}
			}
				
			if(isWaitingForSubProcessState) {
				throw new ServerOperationFailed(10524, 
								"waiting for SubProcess");
					
			}
		
			if (assignees.length <= 0) {
					throw new ServerOperationFailed(10522, 
									"reassign list cannot be empty");
			}
		
			WorkItemStruct wis = null;
			String [] owners = null;
			
			// Eliminate any duplicate entry in the array.
			Vector assigneeVector = new Vector();
			String name = null;
			// Duplicates are removed ignoring case, keeping the first spelling and the order:
			// [ann, Bob, bob, cy] becomes [ann, Bob, cy].
			for(int m=0; m<assignees.length; m++)
			{
				boolean flags = true;
				for(int n=0; n<assigneeVector.size(); n++)
				{
					if(assignees[m].equalsIgnoreCase((String)assigneeVector.elementAt(n)))
						flags = false;
				}
				if(flags)
					assigneeVector.addElement(assignees[m]);
			}
			assignees = new String[assigneeVector.size()];
			for(int n=0; n<assignees.length; n++)
			{
				assignees[n] = (String)assigneeVector.elementAt(n);
			}
			
			owners = getOwners();
			name = svcs.au.getClientLoginNameFromContext(clientContext);
		
			// Reassign mode 3 refuses every request (10503), and mode 2 requires the caller to be
			// an owner. Mode 1 accepts an owner, or else an assignee of the activity whose work
			// item is Accepted when acceptance is required. Any other mode value skips the caller
			// check.
			if (SystemEnvironment.vReassignMode == 3)
			{
				throw new ServerOperationFailed(10503); 											
			}
			else
			{
				boolean found_owner = true;
				// Reassign mode for Process Owners only.
				if (SystemEnvironment.vReassignMode == 2)
				{
					int i = 0;
					for(i = 0; i < owners.length; i++) {
						if (owners[i].equalsIgnoreCase(name)) {
							break;
						}
					}
					if(i >= owners.length) {
						throw new ServerOperationFailed(10523, name); 					
					}
				}
				else if (SystemEnvironment.vReassignMode == 1)
				{
					// Reassign mode for both owners and pool.
					int j = 0;
					for(j = 0; j < owners.length; j++) {
						if (owners[j].equalsIgnoreCase(name)) {
							break;
						}
					}
					if(j >= owners.length)
					{
						String[] names = null;
						names = this.getActivityAssignees(activityInstanceId);
						int k = 0;
						for(k = 0; k < names.length; k++) 
						{
							if (names[k].equalsIgnoreCase(name)) 
								break;
						}
						if(k >= names.length) {
							throw new ServerOperationFailed(10523, name); 					
						}
						
						// The work item is fetched by activity and caller, and its state is
						// checked only under the accept-required setting (10510).
						wis = dbConnection.getWorkItem(activityInstanceId,name);
							
						if(SystemEnvironment.vTWFServerAcceptRequired) {
							
							if(wis.state != WorkItemStatesEnum.Accepted.value()) {
								throw new ServerOperationFailed(10510,   
													"State = " +      	
													WorkItemStatesEnum.from_int(wis.state).toString()); 
							}
						}
					}
					
					
				}
			}
		
		
			ProcessType procType;
			ProcessDefinitionTxn procDefTxn;
		
			procDefTxn = (ProcessDefinitionTxn)procDef.getTxnForReadOp(clientContext);
			
			if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
				throw new ServerOperationFailed(10012, 
								"Could not get ProcessTypeObject");
			}
			evt = new TWFEvent();


			// List the new assignees in the event type
			String newAssignees = "";
			// The new list reaches handleEvent only through the event type text, with each name
			// followed by a comma: [ann, cy] gives __Reassign:ann,cy,.
			for(int m=0; m < assignees.length; m++) {
				newAssignees = newAssignees + assignees[m] + ",";
			}

			StringBuffer sb = new StringBuffer();
			sb.append("__Reassign:");
			sb.append(newAssignees);
			evt.historyId	        = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
			evt.eventType = sb.toString();
			evt.eventCode		= HistoryEventCodeEnum.Reassign.value();
			evt.eventData   = WFElement.DEFAULT_BINARY_DATA;
			evt.timeStamp      	= (new Date()).getTime();
			evt.responsible		= svcs.au.getClientLoginNameFromContext(clientContext);
			evt.isHandled      	= 0;
			evt.producerType 	= WFElement.METATYPE_PROCESS;
			evt.producerId   	= procInstId;	// procId

			evt.consumerType	= WFElement.METATYPE_ACTIVITY;
			evt.consumerId		= activityInstanceId;

			evt.processInstanceId	= procInstId;
			evt.updateDBObj();

			dbConnection.createHistory(evt.getDBObj());

			dbConnection.beginTransaction();
			transactionIsOn = true;

			enactmentResult = procType.handleEvent(evt, dbConnection);

			dbConnection.commitTransaction();
			transactionIsOn = false;
		}
		catch(Exception e) {
			if((dbConnection != null) && (transactionIsOn == true)) {
				try {
					dLog.prn(0, "reassignInternal: rolling back for " + e);
					dbConnection.rollbackTransaction();
				}
				catch(Exception ex) {
					dLog.prn(0, "reassignInternal: " + ex);
				}
			}
			
			if((evt != null) && (dbConnection != null)) {
				markEventWithError(evt, e.getMessage(), dbConnection);
			}

			// Unexpected failures become 10506; a ServerOperationFailed passes through unchanged.
			ServerOperationFailed sof = new ServerOperationFailed(10506, e);
			dLog.prn(0, "reassign: " + sof);
			if(e instanceof ServerOperationFailed) {
				throw (ServerOperationFailed)e;
			}
			else {
				throw sof;
			}
		}
		finally {
			cleanUpDBConnection(dbConnection, "reassignInternal");
			if (ac.isLockedForEdit()) {
					ac.unlockForEdit(clientContext);
			}
			post(enactmentResult);
		}
	}

	/**
	 * The ProcessTimerDefinition that is to be deleted will be deleted from the process definition. In addition, if there
	 * are currently active timers (TimedEvents) based on the ProcessTimerDefinition, AND existing OutstandingEvents, which could
	 * cause execution of activities with the process, then these TimedEvent and corresponding OutstandingEvents are queued
	 * for removal.
	 *
	 */	
	public void deleteProcessTimer(long timerDefinitionId,
					       String clientContext)
		throws RemoteException, ServerOperationFailed {
		if(DebugLog.TRACE_INF) 
			dLog.prn("deleteProcessTimer(timerDefinitionId = "+
				 timerDefinitionId+" )");

		DbConnection dbConnection  = null;

		try {
			// Needs unLockedForEdit to be false (10199) and a write transaction for the context
			// (10006). The definition's timer is deleted before any instance is queued.
			if (ac.unLockedForEdit ()) {
				throw new ServerOperationFailed (10199, "deleteProcessTimer");
			}

			// ...obtain the current ProcessInstance transaction object
			ProcessInstanceTxn txn = null;
			
			// ...first check that we are in write-mode
			if ((txn = (ProcessInstanceTxn)ac.getTxnForWriteOp (clientContext)) == null) {
				throw new ServerOperationFailed(10006);
			}
			
			// ...now delete the ProcessTimerDefinition itself from the containing ProcessDefinition
			procDef.deleteProcessTimerDefinition (timerDefinitionId, clientContext);
			
			/*
			** Remove any TimerInstance, if exists corresponding to the ProcessTimerDefinition
			*/


			// ...find current timed events
			TimedEvent tEvt = null;
			Enumeration allTimedEvents = svcs.te.getAllTimedEvents();
			if (allTimedEvents != null) {
				while(allTimedEvents.hasMoreElements()) {
					tEvt = (TimedEvent)allTimedEvents.nextElement();
					// Each timed event from svcs.te with this definition id and the process
					// producer type is queued once per timer instance id.
					if (tEvt.timerDefinitionId == timerDefinitionId && tEvt.producerType == WFElement.METATYPE_PROCESS) {
						// Add the TimedEvent to the TimerInstace queue ...but first check that it has not already been set there
						Enumeration enum2 = deletedTimerInstanceQueue.elements();
						boolean found = false;
						while(enum2.hasMoreElements()) {
							if (tEvt.timerInstanceId == ((TimedEvent)enum2.nextElement()).timerInstanceId) {
								if(DebugLog.TRACE_INF)
									dLog.prn("Timer Instance already deleted, id: " + tEvt.timerInstanceId);
								found = true;
								break;
							}
						}
						if (!found) deletedTimerInstanceQueue.append(tEvt);
					}
				}
			} else {
				if (DebugLog.TRACE_INF)  dLog.prn("No entries in TimedEventsQueue");
			}
			// ...find outstanding events (History entries)
			HistoryStruct[] hs = getOutStandingEvents(clientContext);

			// ...queue the outstanding timer events of this ProcessInstance for the timer definition being deleted
			dbConnection = dbAdapter.getConnection();
			for(int i=0; i<hs.length; i++) {
				// Outstanding __TimerEvent events consumed by the process carry the timer instance
				// id as producer id. They are queued for deletion when that stored instance
				// belongs to the deleted definition.
				if (hs[i].eventType.equals("__TimerEvent") && hs[i].consumerType.equals(WFElement.METATYPE_PROCESS)) {
					TimerInstanceStruct tis = dbConnection.getTimerInstance(hs[i].producerId);
					if (tis.timerDefinitionId == timerDefinitionId) {
    						deletedHistoryEventIds.append(new Long(hs[i].historyId)); 
					}
				}
			}



			// ...now mark the ProcessDefinitionInstance as having been modified
			txn.processStructureModified = true;

		}
		catch(Exception e) {
			// Failures become 10433 unless already a ServerOperationFailed.
			ServerOperationFailed sof = 
				new ServerOperationFailed(10433, e);
			dLog.prn(0, "deleteProcessTimer: " + sof);
			if(e instanceof ServerOperationFailed) {
				throw (ServerOperationFailed)e;
			}
			else {
				throw sof;
			}
		}
		finally {
			if(dbConnection != null) {
				try {
					svcs.dbAdapter.releaseConnection(dbConnection);
					dbConnection = null;
				}
				catch(Exception db) {
					ServerOperationFailed sof = 
						new ServerOperationFailed(10434, db);
					dLog.prn(0, "deleteProcessTimer: " + sof);
					throw sof;
				}
			}
		}
	}

    /**
     * Get all the timers for this process
     */
    public TimerStatusAtt[] getProcessTimers(String pClientContext)
	throws RemoteException, ServerOperationFailed {

	// Combines two sources into one table keyed by timer instance id: outstanding __TimerEvent
	// events, and live timed events of this instance with the process producer type. An instance
	// present in both appears once, taking the live entry that is written last and carries the
	// expiration time. Entries queued for deletion are left out, and the result follows the
	// table's enumeration order.
	if (DebugLog.TRACE_INF) dLog.prn("getProcessTimers()");
		
        TimerStatusAtt[] resultTS = null;
        Hashtable timerTable = new Hashtable();
		
	// collect the timer events among the outstanding history events

	TimedEvent tEvt = null;
	DbConnection dbConnection = null;
		
	try {
	    HistoryStruct[] hs = getOutStandingEvents(pClientContext);

	    // get a database connection
	    dbConnection = dbAdapter.getConnection();

	    for (int i = 0; i < hs.length; i++)
		{
		    // if it's a timer event
		    if (hs[i].eventType.equals("__TimerEvent"))
			{
			    TimerStatusAtt ts = new TimerStatusAtt();
			    // For a timer event, the history producer id is the timer instance id, and the
			    // definition comes from the instance stored in the database.
			    ts.timerInstanceId = hs[i].producerId;
								
			    TimerInstanceStruct tis = dbConnection.getTimerInstance(ts.timerInstanceId);
			    // todo: add expiration time of timer

			    ProcessTimerDefinitionStruct ptds = null;
			   
			    {
				ptds = procDef.getProcessTimerDefinition(tis.timerDefinitionId, pClientContext);
				ts.timerDefinitionId = ptds.timerDefinitionId;
			    }
												
			    ts.sourceType = hs[i].consumerType;
			    ts.sourceId = hs[i].consumerId;
			    ts.description = ptds.description;
			    ts.label = ptds.label;
								
			    // check if this has been deleted
			    boolean deleted = false;
			    Enumeration deletedIdEnum;
                // The queue is null when no edit() has created it, and then nothing counts as
                // deleted.
                if (deletedHistoryEventIds != null) {
                    deletedIdEnum = deletedHistoryEventIds.elements();
                    while (deletedIdEnum.hasMoreElements()) {
                        if (hs[i].historyId == ((Long)deletedIdEnum.nextElement()).longValue()) {
                            //found : is deleted
                            deleted = true;
                        }
                    }
                }
								
			    if (!deleted) {
				timerTable.put(new Long(ts.timerInstanceId), ts);
			    }
			}
		}
			
	    Enumeration allTimedEvents = svcs.te.getAllTimedEvents();
	    // When svcs.te returns no timed events, the history-based entries alone are returned.
	    if (allTimedEvents == null) 
		{
		    TimerStatusAtt[] ts = new TimerStatusAtt[timerTable.size()];
		    // put all the values of the timerTable into our array
		    Enumeration timerEnum = timerTable.elements();
		    int count = 0;
		    while (timerEnum.hasMoreElements()) 
			{
			    ts[count] = (TimerStatusAtt)timerEnum.nextElement();
			    count++;
			}
		    return ts;
		}
			
	    Queue timerEventQueueTemp=new Queue();
	    boolean deleted = false;
	    Enumeration deletedEnum;
		
	    while (allTimedEvents.hasMoreElements())
		{
		    tEvt = (TimedEvent)allTimedEvents.nextElement();
				
		    // Only timed events produced by a process and belonging to this instance are added.
		    if (tEvt.producerType.equals(WFElement.METATYPE_PROCESS))
			if (tEvt.processInstanceId == procInstId)
			    {
				timerEventQueueTemp.append(tEvt);
				// convert TimedEvent into TimerStatusAtt
				TimerStatusAtt ts = new TimerStatusAtt();
				ts.timerInstanceId = tEvt.timerInstanceId;
				
				ProcessTimerDefinitionStruct ptds = null;					   
				ptds = procDef.getProcessTimerDefinition(tEvt.timerDefinitionId, pClientContext);
				ts.timerDefinitionId = tEvt.timerDefinitionId;
				
				// The timed event's realTimeInMillis becomes the reported expiration time.
				ts.expirationTime = tEvt.realTimeInMillis;
				ts.sourceType = tEvt.producerType;
				ts.sourceId = tEvt.producerId;
				ts.description = ptds.description;
				ts.label = ptds.label;
														
				// check if this has been deleted
				deleted = false;
                if (deletedTimerInstanceQueue != null) {
                    deletedEnum = deletedTimerInstanceQueue.elements();
                    while (deletedEnum.hasMoreElements()) {
                        // found : is deleted
                        if (tEvt.timerInstanceId == ((TimedEvent)deletedEnum.nextElement()).timerInstanceId) {
                            deleted = true;
                        }
                    }
                }
				
				// put into the hashtable
				if (!deleted) {
				    timerTable.put(new Long(ts.timerInstanceId), ts);
				}
			    }
		}

	    resultTS = new TimerStatusAtt[timerTable.size()];
	    // put all the values of the timerTable into our array
	    Enumeration timerEnum = timerTable.elements();
	    int count = 0;
	    while (timerEnum.hasMoreElements()) 
		{
		    resultTS[count] = (TimerStatusAtt)timerEnum.nextElement();
		    count++;
		}
	    return resultTS;
	}
        catch(Exception e)
	{
	    ServerOperationFailed sof = new ServerOperationFailed(10432, e);
	    dLog.prn(0,"getProcessTimers: "+sof);
	    if(e instanceof ServerOperationFailed)
                throw (ServerOperationFailed)e;
            else
                throw sof;
	}
        finally
	{
            if (dbConnection != null)
		{
		    // release the connection
		    try 
			{
			    ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
			    dbConnection = null;
			}
		    catch (Exception ex)
			{
			    ServerOperationFailed sof = new ServerOperationFailed(10434, ex);
			    dLog.prn(0,"getProcessTimers: "+sof);
			    throw sof;
			}
		}
	}
    }
	
    /**
     * deletes an activity timer definition and its timer instances.
     *
     * @exception RemoteException
     * @exception ServerOperationFailed
     *			<UL>
     * 				<LI> 10199 if the process is not locked for edit
     * 				<LI> 10006 if no write transaction is available
     *       		</UL>.
     */
    public void deleteActivityTimer(long activityDefinitionId, long timerDefinitionId, String pClientContext)
	throws RemoteException, ServerOperationFailed
    {
	if (DebugLog.TRACE_INF) dLog.prn("deleteActivityTimer(activityDefinitionId = "+activityDefinitionId+", timerDefinitionId = "+timerDefinitionId+" )");
		
	// requires the process to be locked for edit
	if (ac.unLockedForEdit())
	    {
		ServerOperationFailed sof = new ServerOperationFailed(10199, "deleteActivityTimer");
		dLog.prn(0,"deleteActivityTimer: "+sof);
		throw sof;
	    }
		
	// get the write transaction
	ProcessInstanceTxn txn = null;
	if ((txn =(ProcessInstanceTxn)ac.getTxnForWriteOp(pClientContext)) == null)
	    {
		ServerOperationFailed sof = new ServerOperationFailed(10006);
		dLog.prn(0,"deleteActivityTimer: "+sof);
		throw sof;
	    }
		
	// delete the timer definition from the process definition
	procDef.deleteActivityTimerDefinition(activityDefinitionId, timerDefinitionId, pClientContext);
				
	// delete the instances of this timer definition
	deleteInstOfActTimerDef(activityDefinitionId,timerDefinitionId,txn, pClientContext);
	// Marks the structure as changed, so commit() removes the queued timers and events.
	txn.processStructureModified = true;
    }

    /**
     * get all timer status for an activity instance
     * 
     * <OL>
     * <LI> does NOT require a txn
     * <LI> does NOT set txn modification bit
     * </OL>
     */
	public TimerStatusAtt[] getActivityTimers(long activityInstanceId, String pClientContext) 
		throws RemoteException, ServerOperationFailed {
	
		if (DebugLog.TRACE_INF) dLog.prn("getActivityTimers(activityInstanceId = "+activityInstanceId+" )");
	
		// NO changes so no transaction for writing nor reading required
      
        TimerStatusAtt[] resultTS = null;
		// resolve activityInstanceID to ActivityID
		ActivityInstanceStruct ais = null;
		// The activity instance must exist (10015); its definition id is used to look up the timer
		// definitions of the live timed events.
		ais = getActivityInstance(activityInstanceId);

        procDef.getActivityDefinition(ais.activityDefinitionId);

        Hashtable timerTable = new Hashtable();
		
		DbConnection dbConnection = null;
	try {
	    boolean deleted = false;
	    Enumeration deletedIdEnum;
	    Enumeration deletedEnum;
	    // Unlike getProcessTimers, the whole process history is read from the database instead of
	    // the outstanding events in the bucket.
	    dbConnection = dbAdapter.getConnection();
	    // get all history events of this process 
	    HistoryStruct[] hs = dbConnection.getProcessHistory(procInstId);
    
	    // scan all events for consume type activity, and 
	    // locate a timer event for the specified activity
	    for (int i=0; i < hs.length; i++)
		{
		    // if it's a timer event
		    if (hs[i].eventType.equals("__TimerEvent") &&
			hs[i].consumerType.equals(WFElement.METATYPE_ACTIVITY) &&
			hs[i].consumerId == activityInstanceId)
			{
			
			    // get TimerInstanceStruct for our purpose
			    TimerInstanceStruct tis = dbConnection.getTimerInstance(hs[i].producerId);
								
			    // Due-date timers are skipped in both sources. Here the timer definition is read
			    // from the database, while the live timed events below use the process definition.
			    ActivityTimerDefinitionStruct atds = dbConnection.getActivityTimerDefinition(tis.timerDefinitionId);

			    // skip due date timers
			    if (!atds.isDueDate)
				{
				    TimerStatusAtt ts = new TimerStatusAtt();
				    ts.timerInstanceId = hs[i].producerId;
				    ts.timerDefinitionId = atds.timerDefinitionId;
				    ts.sourceType = hs[i].consumerType;
				    ts.sourceId = hs[i].consumerId;
				    ts.description = atds.description;
				    ts.label = atds.label;
				    // History-based entries take their expiration time from the stored timer
				    // instance.
				    ts.expirationTime = tis.realTimeInMillis;
									
				    // check if this has been deleted
				    deleted = false;
                    if (deletedHistoryEventIds != null) {
                        deletedIdEnum = deletedHistoryEventIds.elements();
                        while (deletedIdEnum.hasMoreElements()) {
                            //found : is deleted
                            if (hs[i].historyId==((Long)deletedIdEnum.nextElement()).longValue()) {
                                deleted = true;
                            }
                        }
                    }
				
				    // put into the hashtable
				    if (!deleted) {
					timerTable.put(new Long(ts.timerInstanceId), ts);
				    }
				}
			}
		}

	    // same procedure for the scheduled timed events of the activity
	    Enumeration allActivityTimedEvents = svcs.te.getAllActivityTimedEvents(activityInstanceId);				
	    if (allActivityTimedEvents == null) 
		{
		    TimerStatusAtt[] ts = new TimerStatusAtt[timerTable.size()];
		    // put all the values of the timerTable into our array
		    Enumeration timerEnum = timerTable.elements();
		    int count = 0;
		    while (timerEnum.hasMoreElements()) 
			{
			    ts[count++] = (TimerStatusAtt)timerEnum.nextElement();
			}
		    return ts;
		}
			
	    int count = 0;
    
	    TimedEvent tEvt;
				
	    while (allActivityTimedEvents.hasMoreElements())
		{
		    tEvt = (TimedEvent)allActivityTimedEvents.nextElement();
		    // Live timed events count only when they belong to this instance and were produced by
		    // this activity instance.
		    if ((tEvt.processInstanceId == procInstId) &&
			tEvt.producerType.equals(WFElement.METATYPE_ACTIVITY) &&
			tEvt.producerId == activityInstanceId)
			{
			    ActivityTimerDefinitionStruct atds = procDef.getActivityTimerDefinition(ais.activityDefinitionId, 
												    tEvt.timerDefinitionId,
                                                                                                    pClientContext);
			    if (!atds.isDueDate)
				{
				    TimerStatusAtt ts = new TimerStatusAtt();
				    ts.timerInstanceId = tEvt.timerInstanceId;
				    ts.timerDefinitionId = tEvt.timerDefinitionId;
				    ts.expirationTime = tEvt.realTimeInMillis;
				    ts.sourceType = tEvt.producerType;
				    ts.sourceId = tEvt.producerId;
				    ts.description = atds.description;
				    ts.label = atds.label;
						
				    // check if this has been deleted
				    deleted = false;
                    if (deletedTimerInstanceQueue != null) {
                        deletedEnum = deletedTimerInstanceQueue.elements();
                        while (deletedEnum.hasMoreElements()) {
                            // found : is deleted
                            if (tEvt.timerInstanceId == ((TimedEvent)deletedEnum.nextElement()).timerInstanceId) {
                                deleted = true;
                            }
                        }
                    }
								
				    // put into the hashtable
				    if (!deleted) {
					timerTable.put(new Long(ts.timerInstanceId), ts);
				    }
				}
			}
		}
		
	    resultTS = new TimerStatusAtt[timerTable.size()];
																								
	    // put all the values of the timerTable into our array
	    Enumeration timerEnum = timerTable.elements();
	    count = 0;
	    while (timerEnum.hasMoreElements()) 
		{
		    resultTS[count] = (TimerStatusAtt)timerEnum.nextElement();
		    count++;
		}
	    return resultTS;
	}
        catch(Exception e)
	{
	    ServerOperationFailed sof = new ServerOperationFailed(10454, e);
	    dLog.prn(0,"getActivityTimers: "+sof);
	    if(e instanceof ServerOperationFailed)
                throw (ServerOperationFailed)e;
            else
                throw sof;
	}
        finally
	{
            if (dbConnection != null)
		{
		    // release the connection
		    try 
			{
			    ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
			    dbConnection = null;
			}
		    catch (Exception ex)
			{
			    ServerOperationFailed sof = new ServerOperationFailed(10434, ex);
			    dLog.prn(0,"getActivityTimers: "+sof);
			    throw sof;
			}
		}
	}
    }

    /**
     * deletes a process timer instance.
     */
    public void deleteProcessTimerInstance(long timerInstanceId, String pClientContext)
	throws RemoteException, ServerOperationFailed
    {
	// Delegates to deleteTimerInstance, which enforces the edit state and the write transaction.
	if (DebugLog.TRACE_INF) dLog.prn("deleteProcessTimerInstance(timerInstanceId = "+timerInstanceId+" )");
		
	// delete the timer instance
	deleteTimerInstance(timerInstanceId, pClientContext);
    }

    /**
     * returns the process definition of this process instance
     */
    public TWFProcessDefinition getProcessDefinition() 
	throws RemoteException, ServerOperationFailed
    {
	if (DebugLog.TRACE_INF) dLog.prn("getProcessDefinition()");
		
	return procDef;
    }

    /**
     * returns TWFElementTypeEnum.ProcessInstanceElement
     * and thus enables the client to decide that this is
     * a process instance
     */
    public TWFElementTypeEnum getTWFElementType() 
	throws RemoteException
    {
	return TWFElementTypeEnum.ProcessInstanceElement;
    }

    /**
     * returns the id of this process instance
     */
    public long getTWFElementId() 
	throws RemoteException
    {
	return procInstId;
    }


    /**
     * returns the state of this TWFProcessInstance
     *
     * @return the ProcessInstanceStatesEnum value of the state
     */
    public long getState() 
	throws RemoteException, ServerOperationFailed
    {
	// Reads the state from the read transaction without a client context.
	if (DebugLog.TRACE_INF) dLog.prn("getState()");
		
	ProcessInstanceTxn txn = (ProcessInstanceTxn)ac.getTxnForReadOp();
	return txn.procInstStruct.state;
    }

    /**
     * starts the process instance by writing and handling a start event
     *
     * @throws RemoteException
     * @throws ServerOperationFailed
     *
     */

	private void start(String pClientContext, boolean pIsInternalRequest) 
		throws RemoteException, ServerOperationFailed {
	
		if (DebugLog.TRACE_INF) dLog.prn("start()");
		
		ProcessInstanceTxn txn = null;
        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
		TWFEvent evt = null;
        EventSet enactmentResult = null;
	
		// The lock is taken before the try. Failures inside unlock in the catch block, and the
		// finally block unlocks only if the lock is still held.
		ac.lockForEdit(pClientContext, "start");
        try	{
			// A client request resolves the read transaction with its context; an internal one
			// uses the context-free variant.
			if (!pIsInternalRequest) {
				txn = (ProcessInstanceTxn)ac.getTxnForReadOp(pClientContext);
			} else {
				// internal: no client context
				txn = (ProcessInstanceTxn)ac.getTxnForReadOp();
			}
			if (txn == null)
			{
                ServerOperationFailed sof = new ServerOperationFailed(10005);
                throw sof;
			}
			// Starting an instance already in PisRunning is refused with 10011.
			if (txn.procInstStruct.state == ProcessInstanceStatesEnum.PisRunning.value()) {
				ServerOperationFailed sof = new ServerOperationFailed(10011);
				throw sof;
			}
	
			ProcessDefinitionTxn procDefTxn = null;	
			if (!pIsInternalRequest) {
				procDefTxn = (ProcessDefinitionTxn)procDef.getTxnForReadOp(pClientContext);
			} else {
				procDefTxn = (ProcessDefinitionTxn)procDef.getTxnForReadOp(null);
			}	

			ProcessType procType = null;
			if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
				ServerOperationFailed sof = new ServerOperationFailed(10011, "Could not get process Type object");
				throw sof;
			}
										
	    	// create TWFEvent object
	    	evt = new TWFEvent();
	    	
	    	// set properties of the event object
	    	evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
			// Start
			evt.eventType="__Start";
			evt.eventCode= HistoryEventCodeEnum.Start.value();
	    	evt.eventData = WFElement.DEFAULT_BINARY_DATA;
	    	evt.timeStamp = new Date().getTime();
			// Internal starts record the process initiator as the responsible user.
			if (!pIsInternalRequest) {
				evt.responsible = svcs.au.getClientLoginNameFromContext(pClientContext);
			} else {
				// internal: the initiator is responsible
				evt.responsible = txn.procInstStruct.initiator;
			}
	    	evt.isHandled = 0;
	    	
	    	evt.producerType = WFElement.METATYPE_PROCESS;
	    	evt.producerId = procInstId;
	    	
	    	evt.consumerType = WFElement.METATYPE_PROCESS;
	    	evt.consumerId = procInstId;
	    	evt.processInstanceId = procInstId;
	    	
	    	// update the DB object of the event and write it to the database
	    	evt.updateDBObj();

            dbConnection = ServerEnvServices.dbAdapter.getConnection();
        	dbConnection.createHistory(evt.getDBObj());

            // now start our process
            dbConnection.beginTransaction();
            transactionIsOn = true;
            enactmentResult = procType.handleEvent(evt, dbConnection);
            dbConnection.commitTransaction();
            transactionIsOn = false;
        }
        catch(Exception e)	{
            if (dbConnection != null)
            {
                if (transactionIsOn)
                {
                    try
                    {
						dLog.prn(0,"start: rolling back for "+e);
                        dbConnection.rollbackTransaction();
                    }
                    catch (Exception ex)
                    {
                        dLog.prn(0,"start: "+ex);
                    }
                }
            }

		    // mark event as erroneous so that we don't try to process it
		    // again and again
		    if (evt != null && dbConnection != null)
		    {
			    markEventWithError(evt, e.getMessage(), dbConnection);
		    }

		if (ac.isLockedForEdit()) ac.unlockForEdit(pClientContext);
		// Unexpected failures become 10013; a ServerOperationFailed passes through unchanged.
		ServerOperationFailed sof = new ServerOperationFailed(10013, e);
		dLog.prn(0,"start: "+sof);
		if(e instanceof ServerOperationFailed)
                    throw (ServerOperationFailed)e;
                else
                    throw sof;
        }
	finally	{
                cleanUpDBConnection(dbConnection, "start");
		if (ac.isLockedForEdit()) ac.unlockForEdit(pClientContext);
				
		// post the outstanding events
		post(enactmentResult);
	}
    }

	
	/**
	 * Server-side start without a client context.
	 */
	public void start() throws RemoteException, ServerOperationFailed{

		if ( DebugLog.TRACE_INF )
			dLog.prn( "start()" );

		start( null, true );
	}

	/**
	 * Records and handles an __Abort event for this instance. Client requests must come from an
	 * owner or an admin, both compared ignoring case, else 10082. Server requests skip the check
	 * and record SERVER_OWNED as responsible.
	 */
	private void abort( String clientContext, boolean isServerRequest) throws RemoteException, ServerOperationFailed{

		String loginName = null; 
		if ( !isServerRequest ) {
			loginName	=	svcs.au.getClientLoginNameFromContext( clientContext );		  
			String[] procOwners		= getOwners();
			String[] adminUsers		= getMembers( SystemEnvironment.vTWFAdminRole );
			
			boolean isOwner		= false;
			boolean isAdminUser	= false;
			
			if (procOwners != null && procOwners.length > 0) {
				for (int i = 0; i < procOwners.length; i++) {
					if (procOwners[i].equalsIgnoreCase(loginName)) {
						isOwner = true; 
					}
				}
			}
			
			if(adminUsers != null && adminUsers.length > 0) {
				for (int i = 0; i < adminUsers.length; i++) {
					if (adminUsers[i].equalsIgnoreCase(loginName)) {
						isAdminUser = true;
					}
				}
			}      
			
			if (!isOwner && !isAdminUser) {
				ServerOperationFailed sof = new ServerOperationFailed( 10082 , "Could not get process Type object" );
				dLog.prn( 0, "abort: "+sof );
				throw sof; 				
			}
		}
		
		ProcessDefinitionTxn		procDefTxn	= null;
		
		// Server requests read the definition without a context.
		if ( isServerRequest ) {
			procDefTxn	=	(ProcessDefinitionTxn)procDef.getTxnForReadOp( null );
		} else {
			procDefTxn	=	(ProcessDefinitionTxn)procDef.getTxnForReadOp( clientContext );
		}
		

		ProcessType procType = null;
		if( ( procType = svcs.fe.getProcessTypeObject( procDefTxn.procDefStruct.processTypeId ) ) == null ){
			ServerOperationFailed sof = new ServerOperationFailed( 10011, "Could not get process Type object" );
			dLog.prn( 0, "abort: "+sof );
			throw sof;
		}
		
		DbConnection dbConnection = null;
		boolean		transactionIsOn		= false;
		EventSet	enactmentResult		= null;
		TWFEvent evt = null;
		
		evt = new TWFEvent();
		evt.historyId		= dbObjectIDFactory.getDBObjectID( DbObjectTypeEnum.History );
		evt.eventType 		= "__Abort";
		evt.eventCode		= WFElement.DEFAULT_EVENT_CODE;
		evt.eventData 		= WFElement.DEFAULT_BINARY_DATA;
		evt.timeStamp 		= ( new Date() ).getTime();
		if ( isServerRequest ) {
			evt.responsible		= ServerConstants.SERVER_OWNED;
		} else {
			evt.responsible		= svcs.au.getClientLoginNameFromContext( clientContext );
		}
		evt.isHandled 		= 0;
		evt.producerType 	= WFElement.METATYPE_PROCESS;
		evt.producerId	 	= procInstId;
		evt.consumerType 	= WFElement.METATYPE_PROCESS;
		evt.consumerId 		= procInstId;
		evt.processInstanceId = procInstId;
		evt.updateDBObj();
		// The lock is taken only after the event object is built; the history write, handling and
		// commit run under it.
		ac.lockForEdit( clientContext, "abort" );
		
		try{
			dbConnection = ServerEnvServices.dbAdapter.getConnection();
			
			// add history section
			dbConnection.createHistory( evt.getDBObj() );
			dbConnection.beginTransaction();
			transactionIsOn = true;
			
			enactmentResult = procType.handleEvent( evt , dbConnection );
			
			dbConnection.commitTransaction();
			transactionIsOn = false;
		}catch( Exception e ){
			if( ( dbConnection != null ) && ( transactionIsOn == true ) ){
				try{
					dLog.prn( 0, "abort: rolling back for "+e );
					dbConnection.rollbackTransaction();
				}catch( Exception ex ){
					dLog.prn( 0, "abort: "+ex );
				}
			}
			if( ( evt != null ) && ( dbConnection != null ) ){
				markEventWithError( evt, e.getMessage(), dbConnection );
			}
			// A ServerOperationFailed is logged and rethrown; other failures become 10434.
			if ( e instanceof ServerOperationFailed ) {
				dLog.prnEx( e, "abort" );
				throw (ServerOperationFailed)e;
			}
			ServerOperationFailed sof = new ServerOperationFailed( 10434, e );
			dLog.prn( 0, "abort: "+sof );
			throw sof;
		}finally{
			cleanUpDBConnection( dbConnection, "abort" ); 
			if ( ac.isLockedForEdit() ) {
				ac.unlockForEdit( clientContext );
			}
			post( enactmentResult );
		}
	}
	

	/**
	 * Server-side abort without a permission check.
	 */
	public void abort() throws RemoteException, ServerOperationFailed{
		
		if ( DebugLog.TRACE_INF )
			dLog.prn( "abort()" );
		
		abort( null, true );
	}
	
	/**
	 * Copies the read transaction's data items into AVLElements, each taking the name and the
	 * ValueElement reference of the returned entry; no transaction gives 10005.
	 */
	public AVLElement[] getAllProcessDataSetElements( String clientContext ) throws RemoteException, ServerOperationFailed{

		if ( DebugLog.TRACE_INF )
			dLog.prn( "getAllProcessDataSetElements()" );
		
		ProcessInstanceTxn txn = null;
		if ( ( txn = (ProcessInstanceTxn)ac.getTxnForReadOp( clientContext ) ) == null ){
			ServerOperationFailed sof = new ServerOperationFailed( 10005 );
			dLog.prn( 0, "getAllProcessDataSetElements: "+sof );
			throw sof;
		}
		NameValueStruct [] nvs = txn.dataItemValues.getAll();
		AVLElement [] data = new AVLElement[ nvs.length ];
		for ( int i=0;i<nvs.length;i++ ) {
			data[i] = new AVLElement();
			data[i].name = nvs[i].name;
			data[i].ve = nvs[i].ve;
		}
		return data;
	}

	/**
	 * Returns one NameValueStruct per requested name, in request order, each built by the copy
	 * constructor from the transaction's entry. Server requests use the read transaction without a
	 * context.
	 */
	private NameValueStruct[] getProcessDataSetElements( String[] attributeNameList, String clientContext, boolean isServerRequest ) throws RemoteException, ServerOperationFailed{
		
		if ( DebugLog.TRACE_INF )
			dLog.prn( "getProcessDataSetElements()" );
		
		NameValueStruct[] data = null;
		ProcessInstanceTxn txn = null;
		if ( !isServerRequest ) {
			txn = (ProcessInstanceTxn)ac.getTxnForReadOp( clientContext );
		} else {
			txn = (ProcessInstanceTxn)ac.getTxnForReadOp();
		}
		if ( txn == null ) {
			ServerOperationFailed sof = new ServerOperationFailed( 10005 );
			dLog.prn( 0, "getProcessDataSetElements: "+sof );
			throw sof;
		}
		data = new NameValueStruct[ attributeNameList.length ];
		for( int listIndex = 0; listIndex < attributeNameList.length; listIndex++ ){
			data[ listIndex ] = new NameValueStruct( txn.dataItemValues.get( attributeNameList[ listIndex ] ) );
		}
		return data;
	}
	
	/**
	 * Client variant reading with the caller's context.
	 */
	public NameValueStruct[] getProcessDataSetElements( String[] attributeNameList, String clientContext ) throws RemoteException, ServerOperationFailed {
		
		if ( DebugLog.TRACE_INF )
			dLog.prn( "getProcessDataSetElements()" );
		
		return getProcessDataSetElements( attributeNameList, clientContext, false );
	}

	/**
	 * Server variant with no context.
	 */
	public NameValueStruct[] getProcessDataSetElements( String[] attributeNameList ) throws RemoteException, ServerOperationFailed{

		if ( DebugLog.TRACE_INF )
			dLog.prn( "getProcessDataSetElements()" );
		
		return getProcessDataSetElements( attributeNameList, null, true );
	}

	/**
	 * Lists the arrows leaving an activity instance from the read transaction's struct. If that
	 * struct holds no arrows, it is reloaded from the database and replaces the transaction's
	 * struct before counting.
	 */
	public ArrowInstanceStruct[] getObligations( long activityId ) throws RemoteException, ServerOperationFailed{

		if ( DebugLog.TRACE_INF )
			dLog.prn( "getObligations(activityId = "+activityId+" )" );

		ArrowInstanceStruct[] oblgs = null;

		ProcessInstanceTxn txn = (ProcessInstanceTxn)ac.getTxnForReadOp();
		DbConnection dbConnection = null;
		try{
			if ( txn == null )
				throw new ServerOperationFailed( 10005 );

			int i, j=0;
			// Reload the process instance when its arrows are not loaded
			if ( txn.procInstStruct.arrows.length == 0 ) {
				dbConnection = ServerEnvServices.dbAdapter.getConnection();
				txn.procInstStruct = dbConnection.getProcessInstance( txn.procInstStruct.processInstanceId );
			}
			
			int count=0;
			// Two passes: count, then fill an array of exactly that size; an activity with no
			// outgoing arrows gives an empty array.
			for( i=0; i<txn.procInstStruct.arrows.length; i++ )
				if( txn.procInstStruct.arrows[i].srcActivityInstanceId == activityId )
					count++;

			oblgs = new ArrowInstanceStruct[ count ];

			for ( i=0, j=0 ; i<txn.procInstStruct.arrows.length; i++ )
				if ( txn.procInstStruct.arrows[i].srcActivityInstanceId == activityId )
					oblgs[ j++ ] = txn.procInstStruct.arrows[ i ];
		}
		catch( Exception e ) {
			// Failures become 10018 unless already a ServerOperationFailed.
			ServerOperationFailed sof = new ServerOperationFailed( 10018, e );
			dLog.prn( 0, "getObligations: "+sof );
			if ( e instanceof ServerOperationFailed )
				throw (ServerOperationFailed) e;
			else
				throw sof;
		}
		finally {
			if ( dbConnection != null ) {
				try {
					ServerEnvServices.dbAdapter.releaseConnection( dbConnection );
					dbConnection = null;
				}
				catch( Exception e ) {
					ServerOperationFailed sof = new ServerOperationFailed( 10434, e );
					dLog.prn( 0, "getObligations: "+sof );
					throw sof;
				}
			}
		}
		
		return oblgs;
	}

	/**
	 * Lists the arrows arriving at an activity instance, matched on target id with the same
	 * count-then-fill passes; no reload is attempted here.
	 */
	public ArrowInstanceStruct[] getExpectations( long activityId ) throws RemoteException, ServerOperationFailed{

		if ( DebugLog.TRACE_INF )
			dLog.prn( "getExpectations(activityId = "+activityId+" )" );

		ProcessInstanceTxn txn = (ProcessInstanceTxn)ac.getTxnForReadOp();
		if ( txn == null ) {
			ServerOperationFailed sof = new ServerOperationFailed( 10005 );
			dLog.prn( 0, "getExpectations: "+sof );
			throw sof;
		}

		int i,j,count=0;

		for( i=0; i<txn.procInstStruct.arrows.length; i++ )		{
			if ( txn.procInstStruct.arrows[i].targetActivityInstanceId == activityId )
				count++;
		}

		ArrowInstanceStruct[] expts = new ArrowInstanceStruct[ count ];

		for ( i=0, j=0 ; i<txn.procInstStruct.arrows.length; i++ )
			if ( txn.procInstStruct.arrows[i].targetActivityInstanceId == activityId )
				expts[ j++ ] = txn.procInstStruct.arrows[ i ];

		return expts; 
	}

	/**
	 * Synchronized. Prefers the write transaction, so an edit sees its own activities, and falls
	 * back to the read transaction (10006 when neither exists). Fails with 10015 naming both ids
	 * when the activity is absent.
	 */
	public synchronized ActivityInstanceStruct getActivityInstance( long activityInstId ) throws RemoteException, ServerOperationFailed{

		if ( DebugLog.TRACE_INF )
			dLog.prn( "getActivityInstance(activityInstId = "+activityInstId+" )" );

		ActivityInstanceStruct activityInst	= null;
		ProcessInstanceTxn txn = (ProcessInstanceTxn)ac.getTxnForWriteOp();
		if ( txn == null ) {
			txn = (ProcessInstanceTxn)ac.getTxnForReadOp();
		}
		if ( txn == null ) {
			ServerOperationFailed sof = new ServerOperationFailed( 10006 );
			dLog.prn( 0, "getActivityInstance: "+sof );
			throw sof;
		}
		if ( ( activityInst = (ActivityInstanceStruct)txn.activities.get( new Long( activityInstId ) ) ) == null ) {
			ServerOperationFailed sof = new ServerOperationFailed( 10015, "Could not get activityInstId - "+activityInstId+" Process instanceId - "+procInstId );
			dLog.prn( 0, "getActivityInstance: "+sof );
			throw sof;
		}
		return activityInst;

	}

	/**
	 * Looks the arrow up only in the read transaction's arrow map; a missing arrow gives 10214.
	 */
	public ArrowInstanceStruct getArrowInstance( long arrowInstId ) throws RemoteException, ServerOperationFailed{

		if ( DebugLog.TRACE_INF )
			dLog.prn( "getArrowInstance(arrowInstId = "+arrowInstId+" )" );

		ProcessInstanceTxn txn = (ProcessInstanceTxn)ac.getTxnForReadOp();
		if ( txn == null ) {
			ServerOperationFailed sof = new ServerOperationFailed( 10005 );
			dLog.prn( 0, "getArrowInstance: "+sof );
			throw sof;
		}

		ArrowInstanceStruct arrowInst = null;
		if ( ( arrowInst = (ArrowInstanceStruct)txn.arrows.get( new Long( arrowInstId ) ) ) == null ) {
			ServerOperationFailed sof = new ServerOperationFailed( 10214, " ID: "+arrowInstId );
			dLog.prn( 0, "getArrowInstance: "+sof );
			throw sof;
		}
		return arrowInst;		
	}
	/**
	 * Returns the cached owners, loading them from the database when the cache is null or empty,
	 * which needs a read transaction (10005). The cached array itself is returned, so a caller
	 * that changes an element changes the cache.
	 */
	public String[] getOwners() throws RemoteException, ServerOperationFailed {
		if (DebugLog.TRACE_INF) {
			dLog.prn("getOwners()");
		}
		
		String[] owners = null;
		DbConnection dbConnection = null;
		
		try {
			if (ownersArray == null || ownersArray.length <=0 ) {
				ProcessInstanceTxn procInstTxn;
				if( ( procInstTxn = (ProcessInstanceTxn)ac.getTxnForReadOp() ) == null )
					throw new ServerOperationFailed( 10005 );

				long processInstanceId = procInstTxn.procInstStruct.processInstanceId;
							
				dbConnection = ServerEnvServices.dbAdapter.getConnection();
				owners =  dbConnection.getProcessOwners( processInstanceId );
				this.ownersArray = owners;
				// Released and cleared on success, so the finally block only covers failures.
				ServerEnvServices.dbAdapter.releaseConnection( dbConnection );
				dbConnection = null;
			} else {
				owners = 	ownersArray;
			}
		} catch( Exception e ) {
			ServerOperationFailed sof = new ServerOperationFailed( 10521, e );
			dLog.prn( 0, "getOwners: "+sof );
			if ( e instanceof ServerOperationFailed)
				throw (ServerOperationFailed) e;
			else
				throw sof;
		} finally {
			if ( dbConnection != null ) {
				try {
					ServerEnvServices.dbAdapter.releaseConnection( dbConnection );
					dbConnection = null;
				} catch( Exception e ) {
					ServerOperationFailed sof = new ServerOperationFailed( 10434, e );
					dLog.prn( 0, "getOwners: "+sof );
					throw sof;
				}
			}
		}
		return owners;
	}


	/**
	 * Changes one descriptive field of the write transaction during an edit. Unknown field codes
	 * change nothing but still send the notification. A priority change is also pushed to every
	 * work item of the instance.
	 */
	public void modifyValues( int field, String value ) throws RemoteException, ServerOperationFailed{
		if( DebugLog.TRACE_INF )
			dLog.prn( 2, "modifyValues(field, value" );
		boolean modifyPriority = false;
		try{
			if( ac.unLockedForEdit() ){
				throw new ServerOperationFailed( 10199, "modifiyValues" );
			}
			ProcessInstanceTxn procInstTxn;
			if( ( procInstTxn = (ProcessInstanceTxn)ac.getTxnForWriteOp() ) == null ){
				throw new ServerOperationFailed( 10006 );
			}
			// field codes: 4 priority, 6 label, 7 title, 8 description
			switch( field ) {
				case 6 : procInstTxn.procInstStruct.label			= value; break;
				case 7 : procInstTxn.procInstStruct.title			= value; break;
				case 8 : procInstTxn.procInstStruct.description	= value; break;
				case 4 : 
					// Integer.parseInt fails on non-numeric text, and that failure reaches the
					// caller as 10071.
					procInstTxn.procInstStruct.priority	= Integer.parseInt( value );
					modifyPriority = true;
					break;
				default: break;
			}
			
			// The Modify notification for the instance is pushed even when the field code was not
			// recognized.
			NotificationInfo ni = new NotificationInfo();
			PINotificationData nd = new PINotificationData();
			nd.eventType = NotificationTypeEnum.Modify.value();
			nd.eventClass = NotificationClassEnum.ProcessInstance.value();
			nd.procInstId = procInstId;
			nd.procInstLabel = procInstTxn.procInstStruct.label;
		    nd.procInstOwner = procInstTxn.commaSeparatedOwners;
			nd.procInstState = procInstTxn.procInstStruct.state;
			nd.procInstInitiator = procInstTxn.procInstStruct.initiator;
			nd.priority = procInstTxn.procInstStruct.priority;
			ni.data = nd;
			ni.serializedData = new byte[0];
			ni.serializedData = PINotificationData.convertToByteArray(nd);
			svcs.nm.push( ni );

			if ( modifyPriority ) {
				modifyWIPriority( procInstTxn.procInstStruct );
			}
		} catch( Exception e ){
			ServerOperationFailed sof = new ServerOperationFailed( 10071, e );
			dLog.prn( 0, "modifiyValues: "+sof );
			if ( e instanceof ServerOperationFailed )
				throw (ServerOperationFailed) e;
			else throw sof;
		}
	}	

	/**
	 * Copies the instance priority to the work item of every responsible of every activity in the
	 * struct's activity array, then pushes one Modify notification per work item. Notifications
	 * are queued and pushed only after all updates succeeded, so a failure sends none.
	 */
	private void modifyWIPriority(ProcessInstanceStruct pis) throws ServerOperationFailed
	{
		String[] responsibles = null;
		WorkItemStruct wis = null;
		NotificationInfo ni = new NotificationInfo();
		WINotificationData nd = null;
		Queue notificationsToSend = new Queue();
		DbConnection dbs = null;

		try
		{ 	
			ActivityInstanceStruct[] ais = pis.activities;

			if(ais != null && ais.length > 0)
			{
				dbs = svcs.dbAdapter.getConnection();
				for(int i = 0; i < ais.length; i++)
				{
					// Responsibles are read per activity; a null result gives 10514.
					if((responsibles = dbs.getActivityResponsibles(ais[i].activityInstanceId)) == null)
						throw new ServerOperationFailed(10514, "Activities Responsible");

					long aId = ais[i].activityInstanceId;

					for(int j = 0; j < responsibles.length; j++)
					{
						wis = dbs.getWorkItem(aId, responsibles[j]);

						wis.priority = pis.priority;

						dbs.updateWorkItem(wis);

						ni = new NotificationInfo();
						nd = new WINotificationData();
						nd.eventType = NotificationTypeEnum.Modify.value();
						nd.eventClass = NotificationClassEnum.WorkItem.value();
						nd.activityInstanceId = aId;
						nd.processInstanceId = pis.processInstanceId;
						nd.activityLabel = ais[i].activityLabel;
						nd.processInstanceLabel = pis.label;
						nd.processInstanceTitle = pis.title;
						nd.workItemId = wis.workItemId;
						nd.timeStamp = wis.createdTime;
						nd.responsible = responsibles[j];
						nd.priority = pis.priority;
						ni.data = nd;
						ni.serializedData = new byte[0];

						try
						{
							ni.serializedData = WINotificationData.convertToByteArray(nd);
						}
						catch(IOException io)
						{
							throw new ServerOperationFailed(10068, io);
						}

						notificationsToSend.append(ni);
					}
				}
			}

			while(notificationsToSend.size() != 0)
			{
				ni = (NotificationInfo)notificationsToSend.remove();
				svcs.nm.push(ni);
			}
		}
		catch(Exception e)
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10071, e);
			dLog.prn(0, "modifiyValues: " + sof);
			if(e instanceof ServerOperationFailed)
				throw (ServerOperationFailed)e;
			throw sof;
		}
		finally
		{
			if(dbs != null)
			{
				try
				{
					svcs.dbAdapter.releaseConnection(dbs);
					dbs = null;
				}
				catch(Exception db)
				{
					ServerOperationFailed sof =
						new ServerOperationFailed(10434, db);
					dLog.prn(0, "getObligations: " + sof);
					throw sof;
				}
			} 
		}

	}

	/**
	 * Replaces the process owners. The instance must be in edit (10199) and have a write
	 * transaction (10006). Deletion and insertion in the database share one transaction, and the
	 * cache and the struct's comma string change only after the commit.
	 */
	public void setOwners(String[] users)
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("setOwners(String[] users)");

		ProcessInstanceTxn procInstTxn;
		DbConnection dbConnection = null;
		boolean transactionIsOn = false;

		try
		{
			if(ac.unLockedForEdit())
			{
				throw new ServerOperationFailed(10199, "setOwners");
			}

			procInstTxn = (ProcessInstanceTxn)(ac.getTxnForWriteOp());
			if(procInstTxn != null)
			{
				long processInstanceId = procInstTxn.procInstStruct.processInstanceId;
				dbConnection = svcs.dbAdapter.getConnection();
				dbConnection.beginTransaction();
				transactionIsOn = true;
				//first delete all the existing owners for the given process instance.
				dbConnection.deleteAllProcessOwners(processInstanceId);
				//add the newly given owners for the process instance.
				dbConnection.addProcessOwners(processInstanceId, users);
				dbConnection.commitTransaction();
				transactionIsOn = false;
				//cache the owners.
				ownersArray = new String[users.length];
				for(int i=0; i < users.length; i++)
				{
					ownersArray[i] = new String(users[i]);
				}
				procInstTxn.procInstStruct.owners = Util.convertToCommaString(ownersArray);
			}
			else
			{
				throw new ServerOperationFailed(10006);
			}
		}
		catch(Exception e)
		{
			// Rollback only after the transaction began; rollback errors are logged so the
			// original failure is thrown.
			if(dbConnection != null && transactionIsOn)
			{
				try
				{
					dbConnection.rollbackTransaction();
				}
				catch(Exception ex)
				{
					dLog.prn(0, "setOwners: " + ex);
				}
			}
			ServerOperationFailed sof = null;
			sof = new ServerOperationFailed(10601, e);
			dLog.prn(0, "setOwners: " + sof);
			if(e instanceof ServerOperationFailed)
				throw (ServerOperationFailed)e;
			throw sof;
		}
		finally
		{
			if(dbConnection != null)
			{
				try
				{
					svcs.dbAdapter.releaseConnection(dbConnection);
					dbConnection = null;
				}
				catch(Exception db)
				{
					ServerOperationFailed sof =
						new ServerOperationFailed(10434, db);
					dLog.prn(0, "setOwners: " + sof);
					throw sof;
				}
			} 
		}
	}


	/**
		 * Retrieves the initiator of the Process.
		 * @return the username of the process initiator
		 * @exception java.rmi.RemoteException on RMI/Network related problems
		 * @exception ServerOperationFailed on operational errors
		 * */
	private String getInitiator() 
	throws RemoteException, ServerOperationFailed
	{
		// Reads the initiator from the read transaction; no transaction gives 10005.
		if(DebugLog.TRACE_INF)
			dLog.prn("getInitiator()");	

		ProcessInstanceTxn procInstTxn;
		//get the transaction for a read operation.
		procInstTxn = (ProcessInstanceTxn)(ac.getTxnForReadOp());
		if(procInstTxn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10005);
			dLog.prn(0, "getInitiator: " + sof);
			throw sof;
		}

		return procInstTxn.procInstStruct.initiator;
	}

	/**
	 * Resolves a role to user names through the directory session for this instance. A role
	 * starting with @ must name a known action agent. A null result or any failure, including the
	 * 10113 raised inside the try, reaches the caller as 10603.
	 */
	public String[] getMembers(String roleName) throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("getMembers(" + roleName + ")");

		String names[] = null;

		try
		{
			if((roleName.startsWith("@")) && (svcs.agentMngr.getActionAgent(roleName) == null))
			{
				ServerOperationFailed sof = new ServerOperationFailed(10113, roleName);
				throw sof;
			}
			names = svcs.dirSession.getUserList(roleName, this.procInstId);
			if(names == null)
			{
				ServerOperationFailed sof = new ServerOperationFailed(10113, roleName);
				throw sof;
			}
		}
		catch(Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10603, e);
			dLog.prn(0, "getMembers: " + sof);
			throw sof;
		}

		return names;
	}

	/**
	 * Stores a new assignee list in the write transaction's activity info. Needs the edit state
	 * (10199) and a write transaction (10006). The names are copied, an existing ActivityInfo
	 * keeps its other fields, and the structure-modified flag makes commit persist it.
	 */
	public void setActivityAssignees(long activityId, String[] assignees) 
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("setActivityAssignees(long activityId, String assignees[])");
		
		if(ac.unLockedForEdit())
		{
			ServerOperationFailed sof = new ServerOperationFailed(10199, "setActivityAssignees");
			dLog.prn(0, "setActivityAssignees: "+sof);
			throw sof;
		}

		//get the transaction for a write operation.
		ProcessInstanceTxn txn = null;
		txn = (ProcessInstanceTxn)(ac.getTxnForWriteOp());
		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10006);
			dLog.prn(0, "setActivityAssignees: "+sof);
			throw sof;
		}
		if(txn.PIPD.processInfo == null)
		{
			txn.PIPD.processInfo = new Hashtable();
		}
		String[] assigneesArray = new String[assignees.length];
		for(int i = 0; i < assignees.length; i++)
		{
			assigneesArray[i] = new String(assignees[i]);
		}
		ActivityInfo actInfo = null;
		actInfo = (ActivityInfo)txn.PIPD.processInfo.remove(new Long(activityId));
		if(actInfo != null)
			actInfo.assignees = assigneesArray;
		else
			actInfo = new ActivityInfo(activityId, assigneesArray, null);
		txn.PIPD.processInfo.put(new Long(activityId), actInfo);
		txn.processStructureModified = true;
	}

	/**
	 * Reads from the write transaction only when it already holds info for this activity,
	 * otherwise from the read transaction. With no info the result is an empty array. Otherwise
	 * the stored array itself is returned, which is null when the info was created without
	 * assignees.
	 */
	public String[] getActivityAssignees(long activityId) 
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("getActivityAssignees(" + activityId + ")");	

		String[] assigneesArray = new String[0];
		//use the write transaction if it holds this activity, else the read transaction.
		ProcessInstanceTxn txn = (ProcessInstanceTxn)(ac.getTxnForWriteOp());
		if((txn == null) || (txn.PIPD.processInfo == null) || 
			(txn.PIPD.processInfo.get(new Long(activityId)) == null))
		{

			txn = (ProcessInstanceTxn)(ac.getTxnForReadOp());
		}
		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10005);
			dLog.prn(0, "getActivityAssignees: "+sof);
			throw sof;
		}
		if(txn.PIPD.processInfo != null)
		{
			ActivityInfo actInfo = null;
			actInfo = (ActivityInfo)txn.PIPD.processInfo.get(new Long(activityId));
			if(actInfo != null)
				assigneesArray = actInfo.assignees;
		}

		return assigneesArray;	
	}

	/**
	 * Sets the actor in place on the read transaction's activity info, without an edit lock or a
	 * modified flag; an activity without info gives 10437.
	 */
	public void setActivityActor (String actor, long activityId) 
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF){
			dLog.prn("setActivityActor(String actor, long activityId)");
		}

		ProcessInstanceTxn txn = null;
		txn = (ProcessInstanceTxn)(ac.getTxnForReadOp());

		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10005);
			dLog.prn(0, "setActivityActor: " + sof);
			throw sof;
		}
		if(txn.PIPD.processInfo == null)
		{
			txn.PIPD.processInfo = new Hashtable();
		}
		ActivityInfo actInfo = null;
		actInfo = (ActivityInfo)txn.PIPD.processInfo.get(new Long(activityId));

		if(actInfo != null)
			actInfo.actor = actor;
		else{
			ServerOperationFailed sof = new ServerOperationFailed(10437, "Requested activity could not be found - ID: " + activityId);

			dLog.prn(0, "setActivityActor: " + sof);
			throw sof;
		}
	}

	/**
	 * Returns null when there is no private data, no activity info or no actor; a missing read
	 * transaction gives 10005.
	 */
	public String getActivityActor (long activityId) 
	throws RemoteException, ServerOperationFailed
	{
		String actor = null;
		ActivityInfo actInfo = null;
		ProcessInstanceTxn txn = null;
		txn = (ProcessInstanceTxn)(ac.getTxnForReadOp());
		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10005);
			dLog.prn(0, "getActivityActor: " + sof);
			throw sof;
		}
		if((txn.PIPD != null) && (txn.PIPD.processInfo != null))
		{
			actInfo = (ActivityInfo)txn.PIPD.processInfo.get(new Long(activityId));

			if(actInfo != null)
				actor = actInfo.actor;
		}
		return actor;
	}

	/**
	       * Retrieves the  current Activity Name of the Process given Activity ID.
	       * @return Activity Name of the Process given Activity Instance 
	       * @exception java.rmi.RemoteException on RMI/Network related problems
	       * @exception ServerOperationFailed on operational errors
	       * */
	public String getActivityName (long activityId) 
	throws RemoteException, ServerOperationFailed
	{
		// The label comes from the activity instance that getActivityInstance finds, so an unknown
		// id fails there with 10015.
		String activityName = null;
		ActivityInstanceStruct ais = getActivityInstance(activityId);
		activityName = ais.activityLabel;
		return activityName;
	}

	/**
	       * Sets the value of a UDA Element of the Process.
       * <br><b>NOTES : - Data Type "null" because no cast has to be done.
	 *        - UDA must exist <-> no new UDA can be created.</b>
	 * @param attribName Name of UDA
	       * @param attribValue New Value of UDA
	       * @exception java.rmi.RemoteException on RMI/Network related problems
	       * @exception ServerOperationFailed on operational errors
	       * */
	public void setOneProcessDataSetElement (String attribName, String attribValue) 
	throws RemoteException, ServerOperationFailed
	{
		// The type is passed as the text null; the three-argument form uses it only in its log
		// message.
		setOneProcessDataSetElement(attribName, "null", attribValue);
	}

	/**
	       * Sets the value of a UDA Element of the Process.
       * <br><b>NOTES : - UDA must exist <-> no new UDA can be created.</b>
	 * @param attribName Name of UDA
	       * @param attribType Type of UDA
	       * @param attribValue New Value of UDA
	       * @exception java.rmi.RemoteException on RMI/Network related problems
	       * @exception ServerOperationFailed on operational errors
	       * */
	public void setOneProcessDataSetElement(String attribName, String attribType, String attribValue)
	throws RemoteException, ServerOperationFailed
	{
		// Sets one existing data item on the enactment transaction. The stored type is read, the
		// value normalized to that type, and the item modified in dataItemValues with the
		// data-set-modified flag. Any failure, including a missing item, becomes 10090 carrying
		// the item name.
		if(DebugLog.TRACE_INF)
			dLog.prn("setOneProcessDataSetElement("+attribName+", "+attribType+", "+attribValue+")");	

		Object value;

		//get the transaction for enactment.
		ProcessInstanceTxn txn = (ProcessInstanceTxn)(ac.getTxnForEnactment());
		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10006);
			dLog.prn(0, "setOneProcessDataSetElement: "+sof);
			throw sof;
		}

		try
		{
			// The type check reads the struct's serialized data set bytes, not dataItemValues.
			NameValueSet nvs = NameValueSet.convertFromByteArray(txn.procInstStruct.dataSet.value);
			NameValueStruct nv = nvs.get(attribName);
			if(nv == null)
			{
				ServerOperationFailed sof = new ServerOperationFailed(10090," UDA not Exists or Type dose not match");
				throw sof;
			}

			//normalize the value according to the UDA's stored type
			switch (nv.ve.type)
			{
			// Normalization goes through the Java wrapper types: type 2 turns 007 into 7, type 3
			// turns 1.50 into 1.5, and type 8 keeps 1.50. Type 0 turns any text other than true,
			// ignoring case, into false. Invalid numbers throw and become 10090.
			case 0 :
				value = new Boolean(attribValue);
				attribValue =value.toString();
				break;
			case 2 :
				value = new Integer(attribValue);
				attribValue =value.toString();
				break;
			case 3 :
				value = new Float(attribValue);
				attribValue =value.toString();
				break;
			case 4 :
				value = new Long(attribValue);
				attribValue =value.toString();
				break;
			case 8 :
				value = new BigDecimal(attribValue);
				attribValue =value.toString();
				break;
			case 9 :
				// Type 9 values become milliseconds as text through getTimeForDateType; any type
				// not listed is stored as given.
				attribValue = getTimeForDateType(attribValue);
				break;
			};
			txn.dataItemValues.modify(attribName, attribValue, nv.ve.type);
			txn.dataSetModified = true;
		}
		catch(Exception e)
		{
			dLog.prn(0, "Data type and Data mismatch udaName = "+attribName+" udaType = "+attribType+" udaValue= "+attribValue);

			ServerOperationFailed sof = new ServerOperationFailed(10090, e);
			sof.setParam(0, attribName);
			throw sof;
		}
	}

	/**
	 * Checks owners first, ignoring case; the admin role is resolved only when the user is not an
	 * owner.
	 */
	private boolean isProcessOwnerOrAdminUser(String userId)
	throws RemoteException, ServerOperationFailed
	{
		String[] procOwners = getOwners();
		boolean flag = false;
		if((procOwners != null) && (procOwners.length > 0))
		{
			for(int i = 0; i < procOwners.length; i++)
			{
				if(procOwners[i].equalsIgnoreCase(userId))
				{
					flag = true;
				}
			}
		}
		if(flag == false)
		{
			ServerEnvServices svcs = this.svcs;
			String roleName = SystemEnvironment.vTWFAdminRole;
			String[] adminUsers = getMembers(roleName);
			if((adminUsers != null) && (adminUsers.length > 0))
			{
				for(int i = 0; i < adminUsers.length; i++)
				{
					if(adminUsers[i].equalsIgnoreCase(userId))
					{
						flag = true;
					}
				}
			}
		}
		return flag;
	}

	/**
	 * True when the user is an assignee of any running activity or is an owner, compared ignoring
	 * case. Assignees are checked first, activity by activity, stopping at the first match.
	 */
	private boolean isOwnerOrAssignee(String userId) 
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("isOwnerOrAssignee()");	

		boolean flag = false;
		//check if the given user is assignee to any activity
		long[] actIds = getActiveActivities(); 
		if(actIds.length > 0)
		{
			for (int i = 0; i < actIds.length; i++)
			{
				String[] actAssignees = getActivityAssignees(actIds[i]);
				for(int j = 0; j < actAssignees.length; j++)
				{
					if(userId.equalsIgnoreCase(actAssignees[j]))
					{
						flag = true;
						break;
					}
				}
				if(flag)
					break;
			}
		} 
		//if user was not an assignee
		if(!flag)
		{
			//check if the given user is an owner for the process instance
			String[] owners = getOwners();
			for(int i = 0; i < owners.length; i++)
			{
				if(userId.equalsIgnoreCase(owners[i]))
					return true;
			} 
		} 
		return flag;
	}

	/**
	 * Owners pass at once. Otherwise the user's work item states in this instance are read, and
	 * having none means false. Any work item suffices when acceptance is not required; otherwise
	 * one must be Accepted.
	 */
	private boolean isOwnerOrAcceptedAssignee(String userId)
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("isOwnerOrAcceptedAssignee(name = " + userId + " )");	

		//check if the given user is an owner for the process instance
		String[] owners = getOwners();
		for(int i = 0; i < owners.length; i++)
		{
			if(userId.equalsIgnoreCase(owners[i]))
				return true;
		} 

		int[] processWIstates = null;

		DbConnection dbConnection = null;
		try
		{
			dbConnection = svcs.dbAdapter.getConnection();
			processWIstates = dbConnection.getProcessWorkItemStates(procInstId, userId);
			// Released and cleared right after the read, so the finally block only covers a failed
			// read.
			svcs.dbAdapter.releaseConnection(dbConnection);
			dbConnection = null;
		}
		catch(Exception ex)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10521, ex);
			dLog.prn(0, "isOwnerOrAcceptedAssignee: " + sof);
			throw sof;
		}
		finally
		{
			if(dbConnection != null)
			{
				try
				{
					svcs.dbAdapter.releaseConnection(dbConnection);
					dbConnection = null;
				}
				catch(Exception db)
				{
					ServerOperationFailed sof =
						new ServerOperationFailed(10434, db);
					dLog.prn(0, "getOwners: " + sof);
					throw sof;
				}
			}
		}

		if(processWIstates.length <= 0)
		{
			if(DebugLog.TRACE_INF)
				dLog.prn("isOwnerOrAcceptedAssignee: User Not Owner or Assignee");
			return false;  // user is not owner or assignee
		}			
		else
		{
			//if accepting is not required, a work item in any state is enough
			if(!SystemEnvironment.vTWFServerAcceptRequired)
			{
				return true;
			}
			//otherwise at least one accepted work item is needed
			for (int n = 0; n < processWIstates.length; n++)
			{

				if(processWIstates[n]== WorkItemStatesEnum.Accepted.value())
					return true;
			} 
			return false; //user is not an owner and his work items are not accepted
		}

	}

	/**
	 * Returns the ids of activities in the read transaction's struct array whose state is
	 * AisRunning or 11, in array order, or an empty array when there are none.
	 */
	public long[] getActiveActivities() 
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("getActiveActivities()");	

		long[] activeActInstIds = null;
		ProcessInstanceTxn txn = null;

		txn = (ProcessInstanceTxn)(ac.getTxnForReadOp());
		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10005);
			dLog.prn(0, "getActiveActivities: "+sof);
			throw sof;
		}

		Vector actVec = new Vector();
		ActivityInstanceStruct[] activities = txn.procInstStruct.activities;
		for(int i=0; i<activities.length; i++)
		{
			if((activities[i].state == ActivityInstanceStatesEnum.AisRunning.value())
				|| (activities[i].state == 11))
			{
				actVec.addElement(new Long(activities[i].activityInstanceId));
			}
		}

		if(actVec.size() > 0)
		{
			activeActInstIds = new long[actVec.size()];
			for (int i=0; i<actVec.size(); i++)
			{
				activeActInstIds[i] = ((Long)actVec.elementAt(i)).longValue();
			}
			return activeActInstIds;
		}
		else
		{
			activeActInstIds = new long[0];
			return activeActInstIds;
		}
	}


    /** Convert a DataMapping obj with Name-Ids of elements as components
        to an AVL with Name-Value pair components using the Source/target DataSetDefinitions
        of the Processes as required.

    @param dataMap The DataMapping object consists of a vector of direction mapping source-target.
    @param srcProcInst Source Process Instance if mapping Source -> Target
    @param tgtProcDef Target Process Definition if mapping Source -> Target
    @param mapToSubProc Mapping from Source Process Instance to Target Sub Proc Process Definition if true.
    @return A NameValueStruct[] with components having target name-value(source value by evaluation) pairs.
    @exception ServerOperationFailed Error Occurred.
    @exception RemoteException Communication error.
   */
    public NameValueStruct[] resolveDataMapping(DataMapping dataMap,
        TWFProcessInstance srcProcInst,
        TWFProcessDefinition tgtProcDef,
		  boolean mapToSubProc
        )
        throws RemoteException, ServerOperationFailed {
        
        NameValueStruct[] retAVL = null;
        // Positions in sourceNames and targetNames follow the mapping element vector. An empty
        // target data set definition ends the call with null before any check.
        Vector dataMapElemList = dataMap.getDataMappingElements();
        String[] sourceNames = new String[dataMapElemList.size()];
        String[] targetNames = new String[dataMapElemList.size()];
        NameValueStruct[] sourceAVL = null;
        NameValueStruct[] targetAVL = null;
        DataSetDefinitionElementStruct[] sourceDataSetElems = null;
        DataSetDefinitionElementStruct[] targetDataSetElems = null;

        ServerOperationFailed sof = null;
        
        int i = 0;
        for (i = 0; i < dataMapElemList.size(); i++) {
            sourceNames[i] = ((DataMappingElement) dataMapElemList.elementAt(i)).sourceDataSetElementName;
            targetNames[i] = ((DataMappingElement) dataMapElemList.elementAt(i)).targetDataSetElementName;
        }
        TWFProcessDefinition srcProcDef = srcProcInst.getProcessDefinition();
        DataSetDefinitionStruct sourceDataSet = srcProcDef.getProcessDataSetDefinition();
        sourceDataSetElems = sourceDataSet.elements;

        DataSetDefinitionStruct targetDataSet = tgtProcDef.getProcessDataSetDefinition();
        targetDataSetElems = targetDataSet.elements;
		
		  if ( targetDataSetElems.length == 0 )
		  	 return retAVL;
			  
        int j = 0;
		
		  // Parent to sub process: each element's source name must exist in the source definition
		  // and its target name in the target definition, with equal types; otherwise 10438 names
		  // the element.
		  if ( mapToSubProc )
		  {
				int srcDataElemType = 0;
				int trgtDataElemType = 0;
				for (i = 0; i < dataMapElemList.size(); i++) {					   
					 for (j = 0; j < sourceDataSetElems.length; j++) {
						  if (((DataMappingElement) dataMapElemList.elementAt(i)).sourceDataSetElementName.equals(sourceDataSetElems[j].name)) {
								srcDataElemType = sourceDataSetElems[j].type;
								break;
						  }	
					 }			  
					 if ( j == sourceDataSetElems.length )
					 {
					     sof = new ServerOperationFailed(10438, "While mapping from Parent Process to SubProcess '" + 
										  ((DataMappingElement) dataMapElemList.elementAt(i)).sourceDataSetElementName + "' could not be found.");
					     dLog.prn(0, "resolveDataMapping: " + sof );
					     throw sof;						  
					 }
					 
					 for (j = 0; j < targetDataSetElems.length; j++) {
						  if (((DataMappingElement) dataMapElemList.elementAt(i)).targetDataSetElementName.equals(targetDataSetElems[j].name)) {
								trgtDataElemType = targetDataSetElems[j].type;
								break;
						  }
					 }
					 if ( j == targetDataSetElems.length )
					 {
					     sof = new ServerOperationFailed(10438, "While mapping from Parent Process to SubProcess '" + 
										  ((DataMappingElement) dataMapElemList.elementAt(i)).targetDataSetElementName + "' could not be found.");
					     dLog.prn(0, "resolveDataMapping: " + sof );
					     throw sof;
					 }
																		  
					 if (srcDataElemType != trgtDataElemType) {
					     sof = new ServerOperationFailed(10438, "While mapping from Parent Process to SubProcess '" + 
										  ((DataMappingElement) dataMapElemList.elementAt(i)).sourceDataSetElementName + "' source type " + DataSetTypesEnum.from_int(srcDataElemType).toString() + " does not match target " + DataSetTypesEnum.from_int(trgtDataElemType).toString());
					     dLog.prn(0, "resolveDataMapping: " + sof );
					     throw sof;
					 }
				}
				
				// Values are read from the source instance for all source names. Each element with
				// fromSource takes the first returned entry carrying its source name and renames
				// it to the target name. Example: amount to total with amount=42 gives total=42.
				// Because of the in-place rename, a source name listed twice reaches a second
				// entry for the second element.
				sourceAVL = srcProcInst.getProcessDataSetElements(sourceNames);		 
				boolean check = false;				
				Vector temp = new Vector();
				for (j=0 ; j<sourceNames.length;j++){
					 for(int k=0;k<sourceAVL.length;k++){
						  if(sourceAVL[k].name.equals(sourceNames[j])){
								if(((DataMappingElement) dataMapElemList.elementAt(j)).fromSource){
									 sourceAVL[k].name=targetNames[j];
									 temp.addElement(sourceAVL[k]);
									 check = true;
									 break;
								}
						  }		 
					 }			
				}
				
				retAVL= new NameValueStruct[temp.size()];
				for(int k=0;k<temp.size();k++){
					 retAVL[k]=(NameValueStruct)temp.elementAt(k);
				}
				// The method returns null when no element had fromSource.
				if(check)
					 return retAVL;
				else
					 return null;
		  }	
		  else	
		  {
				// Sub process back to parent: each element's target name is looked up in the
				// source definition and its source name in the target definition. Only unequal
				// types fail (10438); a name that is not found keeps the type found for the
				// previous element.
				int srcDataElemType = 0;
				int trgtDataElemType = 0;
				
				for (i = 0; i < dataMapElemList.size(); i++) {
					 
					 for (j = 0; j < sourceDataSetElems.length; j++) {
						  if (((DataMappingElement) dataMapElemList.elementAt(i)).targetDataSetElementName.equals(sourceDataSetElems[j].name)) {
								srcDataElemType = sourceDataSetElems[j].type;
								break;
						  }
					 }
					 for (j = 0; j < targetDataSetElems.length; j++) {
						  if (((DataMappingElement) dataMapElemList.elementAt(i)).sourceDataSetElementName.equals(targetDataSetElems[j].name)) {
								trgtDataElemType = targetDataSetElems[j].type;
								break;
						  }
					 }
					 if (srcDataElemType != trgtDataElemType) {
					     sof = new ServerOperationFailed(10438, "Data mapping source type does not match target type.");
					     dLog.prn(0, "resolveDataMapping: " + sof );
					     throw sof;
					 }
				}	
				// Values are read for the target names, and each element with fromTarget renames
				// its entry to the source name, mirroring the other branch.
				sourceAVL = srcProcInst.getProcessDataSetElements(targetNames);
				Vector temp = new Vector();
				boolean check = false;
				for (j=0;j<targetNames.length;j++){
					 for(int k=0;k<sourceAVL.length;k++){
						  if(sourceAVL[k].name.equals(targetNames[j])){
								if(((DataMappingElement) dataMapElemList.elementAt(j)).fromTarget){
									 sourceAVL[k].name=sourceNames[j];
									 temp.addElement(sourceAVL[k]);
									 check = true;
									 break;
								}
						  }
					 }	 
				}	
				retAVL = new NameValueStruct[temp.size()];
				for(int k=0;k<temp.size();k++){
					 retAVL[k]=(NameValueStruct)temp.elementAt(k);
				}
				if(check)
					 return retAVL;
				else
					 return null;
		  }
    }
    
    /**
     * Queues timed events of an activity timer definition, and their outstanding history events,
     * for deletion at commit. Timed events are matched on definition id and activity producer
     * type, once per timer instance id.
     */
    private void deleteInstOfActTimerDef(long activityDefinitionId, long timerDefinitionId, ProcessInstanceTxn txn, String clientContext) throws ServerOperationFailed, RemoteException {
        if(DebugLog.TRACE_INF)
            dLog.prn("deleteInstanceOfActivityTimerDef(actDefId = " + activityDefinitionId + ", " +
                            "timerDefId = " + timerDefinitionId + " )");

		  // Delete those timers if present in the queue as well as in History table.
        // Get all the TimeInstances for this TimerDefId and MetatypeName "Activity".
        TimedEvent tEvt = null;
        Enumeration allTimedEvents = svcs.te.getAllTimedEvents();
		  if(allTimedEvents != null){
			   while (allTimedEvents.hasMoreElements()) {
				   tEvt = (TimedEvent) allTimedEvents.nextElement();
				   if ((tEvt.timerDefinitionId == timerDefinitionId) &&
				   (tEvt.producerType == WFElement.METATYPE_ACTIVITY)) {
					  // Check if already in this list / vector.
					  boolean found = false;
					  Enumeration deletedEvents = deletedTimerInstanceQueue.elements();
					  while (deletedEvents.hasMoreElements()) {
						  TimedEvent temp = (TimedEvent) deletedEvents.nextElement();
						  if (tEvt.timerInstanceId ==  temp.timerInstanceId) {
							  found = true;
							  break;
						  }
					  }
					  if (!found) {
						  deletedTimerInstanceQueue.append(tEvt);
					  }
				   }
			   }
		  }
		  else					  
		  		if (DebugLog.TRACE_INF)
		  			dLog.prn("No entries in TimedEventsQueue");

        // Get Activity Instance Id.
        long actInstId = 0;
        // The activity instance is the first one created from the given activity definition, or 0
        // when there is none.
        for (int i = 0 ; i < txn.procInstStruct.activities.length; i ++) {
            if (txn.procInstStruct.activities[i].activityDefinitionId == activityDefinitionId) {
                actInstId = txn.procInstStruct.activities[i].activityInstanceId;
                break;
            }
        }

        HistoryStruct[] hs = null;
        hs = getOutStandingEvents(clientContext);
        DbConnection dbConnection = null;
        try {
            dbConnection = dbAdapter.getConnection();
            // Outstanding __TimerEvent events consumed by that activity are queued when their
            // stored timer instance belongs to the definition.
            for (int i=0; i<hs.length; i++) {
                // Check for event type and Activity / Instance.
                if (hs[i].eventType.equals("__TimerEvent") && hs[i].consumerType.equals(WFElement.METATYPE_ACTIVITY) &&
                    hs[i].consumerId == actInstId) {
                    // Check for TimerInstance for TimerInstanceId = historyEvent.producerId.
                    TimerInstanceStruct tis = dbConnection.getTimerInstance(hs[i].producerId);
                    if (tis.timerDefinitionId == timerDefinitionId) {
                        deletedHistoryEventIds.append(new Long(hs[i].historyId));
                    }
                }
            }
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10433, e);
            dLog.prn(0, "deleteInstOfActTimerDef: " + sof );
            		if(e instanceof ServerOperationFailed)
            			throw (ServerOperationFailed) e;
            		else
             		throw sof;
        } finally {
            if (dbConnection != null) {
                try {
                    ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
                    dbConnection = null;
                } catch (Exception db) {
                    ServerOperationFailed sof = new ServerOperationFailed(10434, db);
                    dLog.prn(0, "deleteInstOfActTimerDef: " + sof );
                    throw sof;
                }
            }
        }
    }

    /**
     * Queues one timer instance and its outstanding events for deletion. Needs the edit state
     * (10199) and a write transaction (10006). If svcs.te lists no timed events at all, the method
     * returns before queuing history ids or setting the structure flag.
     */
    private void deleteTimerInstance(long timerInstanceId, String clientContext) throws ServerOperationFailed, RemoteException {
        if(DebugLog.TRACE_INF)
            dLog.prn("deleteTimerInstance(timerInstanceId = " + timerInstanceId + " )");

        if (ac.unLockedForEdit()) {
            ServerOperationFailed sof = new ServerOperationFailed(10199, "deleteTimerInstance");
            dLog.prn(0, "deleteTimerInstance: " + sof );
            throw sof;
        }

        ProcessInstanceTxn txn = null;
        if ((txn = (ProcessInstanceTxn) ac.getTxnForWriteOp(clientContext)) == null) {
            ServerOperationFailed sof = new ServerOperationFailed(10006);
            dLog.prn(0, "deleteTimerInstance: " + sof );
            throw sof;
        }

        // Check if already deleted from the TimerEvent queue.
        TimedEvent tEvt = null;
		Enumeration allTimedEvents = svcs.te.getAllTimedEvents();
		if(allTimedEvents == null) {
	        if(DebugLog.TRACE_INF)
	          	dLog.prn("No entries in TimedEventsQueue");
    	    return;
		}
        while (allTimedEvents.hasMoreElements()) {
            tEvt = (TimedEvent) allTimedEvents.nextElement();

            // The matching timed event is queued once, and the queue is created here when edit()
            // has not done so.
            if (tEvt.timerInstanceId == timerInstanceId) {

                // Check if timer instance is already deleted.
                boolean found = false;
                if (deletedTimerInstanceQueue != null) {
                    Enumeration deletedEvents = deletedTimerInstanceQueue.elements();
            while (deletedEvents.hasMoreElements()) {
                        TimedEvent temp = (TimedEvent) deletedEvents.nextElement();
                        if (tEvt.timerInstanceId == temp.timerInstanceId) {
                            found = true;
                    if (DebugLog.TRACE_INF)
                        dLog.prn("Timer Instance already deleted, id: "  + tEvt.timerInstanceId);
                            break;
                    }
                }
                }
                if (!found) {
                    if (deletedTimerInstanceQueue == null)
                        deletedTimerInstanceQueue = new Queue();
                    deletedTimerInstanceQueue.append(tEvt);
                }
            }
        }

        // Get the corresponding HistoryId and append that to the deletedHistoryEventIds queue.
        // Get out standing Events.
        HistoryStruct[] hs = getOutStandingEvents(clientContext);
        for (int i = 0; i < hs.length; i++) {
            // Outstanding events whose producer id equals the timer instance id are queued by
            // history id.
            if (hs[i].producerId == timerInstanceId) {
                // Append to the deletedHistoryEventIds.
                deletedHistoryEventIds.append(new Long(hs[i].historyId));
            }
        }
        txn.processStructureModified = true;
    }


    /*
     * access control
     */

   /**
    * Determine if the token user has access permission to this Process Instance.
    *
    * @param name token User name.
    * @return true if token user has access permission, false if not.
    * @exception ServerOperationFailed Error occured.
    * @exception RemoteException communication error.
    */
    public boolean hasAccessPermission(String name) throws RemoteException, ServerOperationFailed {
        // Checks owner or assignee first, then the initiator when the state equals 3, then
        // membership of the admin role, each compared ignoring case.
        if (isOwnerOrAssignee(name))
            return true;

        if ((getState() == 3L) &&
            (getInitiator().equalsIgnoreCase(name)))
            return true;

        String owners[];
        int i = 0;
		  ServerEnvServices svcs = this.svcs;
        owners = getMembers(SystemEnvironment.vTWFAdminRole);
        for (i = 0; i < owners.length; i++) {
            if (owners[i].equalsIgnoreCase(name))
                return true;
        }

        return false;
    }

    /**
     * Methods to support enactment transactions
     */

   /**
    * Returns the enactment transaction of this Process Instance from the access controller.
    *
    * @return TWFTransaction
    * @exception RemoteException communication error.
    * @exception ServerOperationFailed Error Occurred.
    */
    public TWFTransaction getTxnForEnactment() throws RemoteException, ServerOperationFailed
    {
        return ac.getTxnForEnactment();
    }

   /**
    * Get the current read transaction for this process instance.
    *
    * @return TWFTransaction current read transaction.
    * @exception RemoteException communication error.
    * @exception ServerOperationFailed Error Occurred.
    */
    public TWFTransaction getTxnForReadOp() throws RemoteException, ServerOperationFailed {
        return ac.getTxnForReadOp();
    }

   /**
    * Set the current read transaction for this process instance.
    *
    * @param readTxn current read transaction.
    * @exception RemoteException communication error.
    * @exception ServerOperationFailed Error Occurred.
    */
    public void setTxnForReadOp(TWFTransaction readTxn) throws RemoteException, ServerOperationFailed {
        ac.setReadTxn(readTxn);
    }

   /**
    * Lock this ProcessInstance for enactment through the access controller.
    *
    * @return result of the access controller's lock.
    * @exception RemoteException communication error.
    * @exception ServerOperationFailed Error Occurred.
    */
    public boolean lockForEnactment( ) throws RemoteException, ServerOperationFailed
    {
      return ac.lockForEnactment( );
    }

   /**
    * Lock this ProcessInstance for enactment in the given client context
    * through the access controller.
    *
    * @param _context client context.
    * @return result of the access controller's lock.
    * @exception RemoteException communication error.
    * @exception ServerOperationFailed Error Occurred.
    */
    public boolean lockForEnactment(String _context) throws RemoteException, ServerOperationFailed
    {
      return ac.lockForEnactment(_context );
    }

   /**
    * release the lock for enactment
    *
    * @return result of the access controller's unlock.
    * @exception RemoteException communication error.
    * @exception ServerOperationFailed Error Occurred.
    */
    public boolean unlockForEnactment( ) throws RemoteException, ServerOperationFailed
    {
      return ac.unlockForEnactment();
    }

   /**
    * Checks whether name is in the adminRole. (Without regard to this process instance)
    *
    * @param name name of the user in whose context the role is checked.
    * @return boolean.
    * @exception RemoteException communication error.
    * @exception ServerOperationFailed Error Occurred.
    */
    public boolean isAdminUser(String name) throws RemoteException, ServerOperationFailed {
        String adminUsers[];
        boolean flg = false;
        int i;
        ServerEnvServices svcs = this.svcs;
        // A null or empty role list means false; a role resolution failure propagates as 10603
        // from getMembers.
        adminUsers = getMembers(SystemEnvironment.vTWFAdminRole);
        if ((adminUsers == null) || (adminUsers.length <= 0))
            return flg;
        for (i = 0; i < adminUsers.length; i++) {
            if (adminUsers[i].equalsIgnoreCase(name))
                flg = true;
        }
        return flg;
    }

     /**
  * Push it to the edit mode. So locks it so that nobody else works
  * with it.
  * @param clientContext Client context from which we have identification
  * information such as loginname.
  * @param editProcessDef If set to true will allow editing the Process Definition as well.
  * @exception ServerOperationFailed Error in call remote
  * @exception RemoteException Server Exception
  * @return Sequence Id of the current state of process instance.
  */
    public int edit(String clientContext, boolean editProcessDef) throws RemoteException, ServerOperationFailed
    {
        if(DebugLog.TRACE_INF)
            dLog.prn("edit(clientContext, isServerRequest = " + isServerRequest + " )");

		  String ownerAssignee = this.svcs.au.getClientLoginNameFromContext(clientContext);
		  ServerEnvServices svcs = this.svcs;
		  // With the security switch on, only an owner may edit (10504). Otherwise an owner, an
		  // assignee with a suitable work item, or an admin may edit (10505).
		  if(SystemEnvironment.vSecuritySwitch)
		  {
			  String[] owners = this.getOwners();
			  boolean isOwner = false;
			  for(int i = 0; i < owners.length; i++)
			  {
				  if(ownerAssignee.equalsIgnoreCase(owners[i]))
				  {
					  isOwner = true;
					  break;
				  }
			  }
			  if(!isOwner)
			  {
				  	ServerOperationFailed sof = new ServerOperationFailed(10504, ownerAssignee);
	                dLog.prn(0, "edit: " + sof );
	                throw sof;
			  }
		  }
		  else
		  {
			  if((!isOwnerOrAcceptedAssignee(ownerAssignee)) && (!isAdminUser(ownerAssignee)))
			  {
		  			ServerOperationFailed sof = new ServerOperationFailed(10505, ownerAssignee);
		  			dLog.prn(0, "edit: " + sof );
		  			throw sof;
			  }
		  }
        //Take a lock for edit to work.
        ac.lockForEdit(clientContext, "edit");

        int notifySeqId = 0;
        // Get the allDetails of the process Instance & initialise the deleted timer and history queues.
        ProcessInstanceStruct pis = null;
        // Details are read after the lock is taken; a suspended instance releases the lock and
        // fails with 10035.
        pis = getAllDetails(clientContext);
        if (pis.state == ProcessInstanceStatesEnum.PisSuspend.value()) {
        	ac.unlockForEdit();
        	ServerOperationFailed sof = new ServerOperationFailed(10035, "suspended Process cannot be edited");
        	dLog.prn(0, "edit: " + sof );
        	throw sof;
      	}
      	
        try{
     	   // Editing the definition too is optional. The deletion queues are recreated for every
     	   // edit, so commit starts from empty queues.
     	   if(editProcessDef)
     		   procDef.editForProcessInstance(clientContext);
          deletedTimerInstanceQueue = new Queue();
        	deletedHistoryEventIds = new Queue();
        	
		   ProcessInstanceTxn txn1 = null;
		   if ((txn1 = (ProcessInstanceTxn) ac.getTxnForReadOp(clientContext)) == null) {
		   		ServerOperationFailed sof = new ServerOperationFailed(10005);
		   		throw sof;
		   }

	    	 // A Lock notification with the instance's label, owners, state and priority is pushed
	    	 // before the sequence id is returned.
	    	 NotificationInfo ni = new NotificationInfo();
			 PINotificationData nd = new PINotificationData();
			 nd.eventType = NotificationTypeEnum.Lock.value();
			 nd.eventClass = NotificationClassEnum.ProcessInstance.value();
			 nd.procInstId = procInstId;
			 nd.procInstLabel = txn1.procInstStruct.label;
			 nd.procInstOwner = txn1.commaSeparatedOwners;
			 nd.procInstState = txn1.procInstStruct.state;
			 nd.priority = txn1.procInstStruct.priority;
			 ni.data = nd;
			 ni.serializedData = new byte[0];
			 ni.serializedData = PINotificationData.convertToByteArray(nd);
	      	 svcs.nm.push(ni);
	      	 
         	// Return the current transaction sequence id.
			   notifySeqId = pis.sequenceId;
			   return notifySeqId;
        }
        catch(Exception e){
		  // On failure, both the definition edit and the instance edit are cancelled, with errors
		  // there only logged. Then the lock is dropped and 10072 raised.
		  try {
			   procDef.cancel(clientContext);
			   ac.cancelEdit(clientContext);
		  } catch (Exception e1) {
			   dLog.prn(0,"edit: " + e1);

		  }
		  ac.unlockForEdit();
		  ServerOperationFailed sof = new ServerOperationFailed(10072, e);
		  dLog.prn(0, "edit: " + sof );
		  throw sof;
        }
		  
    }
    


    // Applies a process instance edit: checks the edit lock, copies the edited data into the
    // transaction, updates activities, timers and history, and sends notifications.
    public ProcessInstanceStruct commit(ProcessEditStruct pes, String clientContext) throws RemoteException, ServerOperationFailed {

        boolean lockReleased = false;
        boolean commitFailed = false;

        // Vector to hold Activity Definition which are used for Analytics-Server.
        Vector<ActivityDefinitionStruct> adDefs = new Vector<ActivityDefinitionStruct>();

        if (DebugLog.TRACE_INF){
            dLog.prn( "commit(clientContext, isServerRequest = " + isServerRequest + " ) ProcessDefChangeState:" + pes.ProcDefModificationState );
        }

        Queue notificationsToSend = new Queue();

        // Committing needs the edit lock (10199); a missing write transaction cancels the edit,
        // leaving the definition edit alone, and fails with 10006.
        if (!ac.isLockedForEdit()) {
            ServerOperationFailed sof = new ServerOperationFailed(10199, "commit");
            dLog.prn(0, "commit: " + sof);
            throw sof;
        }

        ProcessInstanceTxn txn = null;
        if ((txn = (ProcessInstanceTxn) ac.getTxnForWriteOp(clientContext)) == null) {
            cancel(clientContext, false);
            ServerOperationFailed sof = new ServerOperationFailed(10006);
            dLog.prn(0, "commit: " + sof);
            throw sof;
        }

        // update data pinned to the edit txn
        txn.dataSetModified = pes.dataSetModified;
        txn.processStructureModified = pes.processStructureModified;
        txn.procInstStruct.label = pes.procInstStruct.label;
        txn.procInstStruct.description = pes.procInstStruct.description;
        txn.procInstStruct.parentProcessURI = pes.procInstStruct.parentProcessURI;

        try {
            // Data items are decoded from the edit struct's UTF-8 XML (10431 on failure);
            // attachments are replaced only when the edit data carries them.
            txn.dataItemValues = (NameValueSet) NameValueSet.convertFromXML(new String(pes.procInstStruct.dataSet.value, "UTF-8"));
            if (pes.attachments != null) {
            	NameValueSet nvs_udas = new NameValueSet();
            	nvs_udas.nameValues = pes.attachments;
            	txn.PIPD.attachments = nvs_udas;
            }
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10431, e);
            dLog.prn(0, "commit: " + sof);
            throw sof;
        }

        // The activity and arrow maps are rebuilt from the edit struct, keyed by instance id,
        // while the read transaction still holds the old activities used below.
        txn.activities.clear();
        for (int i = 0; i < pes.procInstStruct.activities.length; i++) {
            ActivityInstanceStruct activityInstance = pes.procInstStruct.activities[i];
            txn.activities.put(new Long(activityInstance.activityInstanceId), activityInstance);
        }

        txn.arrows.clear();
        for (int i = 0; i < pes.procInstStruct.arrows.length; i++) {
            ArrowInstanceStruct arrowInstance = pes.procInstStruct.arrows[i];
            txn.arrows.put(new Long(arrowInstance.arrowInstanceId), arrowInstance);
        }

        Queue modifiedActivities = new Queue();
        Queue newEditEventsQueue = new Queue();
        // The history deletion queue is created here if needed; the timer queue is used as edit()
        // created it.
        if (deletedHistoryEventIds == null) deletedHistoryEventIds = new Queue();
        
        // When nothing changed, the edit and any definition edit are cancelled, and the write
        // transaction's struct is returned with no notification beyond the cancel's Unlock.
        if (!txn.dataSetModified && !txn.processStructureModified) {
            // Cancel the edit right now
        	if (DebugLog.TRACE_INF) {
        		dLog.prn("No change on Process Instance, Cancelling the edit.");
        	}
            cancel(clientContext, true);
            return txn.procInstStruct;
        }

        DbConnection dbConnection = null;
        try {

            // For a data-only change, owners from the edit struct are written and commitEdit
            // applies the edit; the structural block below is skipped.
            if (txn.dataSetModified && !txn.processStructureModified) {

                String [] myOwners = Util.convertToStringArray(pes.procInstStruct.owners);
                setOwners(myOwners);

        		ac.commitEdit(clientContext);
            }

            // For a structural change, one connection and database transaction cover work item
            // deletion and updates, definition changes, timer id remapping, edit events and
            // history marking. setOwners writes the owners on its own connection and transaction.
            if (txn.processStructureModified) {

                HistoryStruct[] hs = getOutStandingEvents(clientContext);
                ProcessInstanceTxn txnRead = (ProcessInstanceTxn) ac.getReadTxn();

                ActivityInstanceStruct aisOld = null;

                Enumeration actInstsOldEnum = txnRead.activities.elements();
                NotificationInfo ni = null;
                WINotificationData nd = null;
                ActivityDefinitionStruct actDef = null;

                dbConnection = dbAdapter.getConnection();
                dbConnection.beginTransaction();

                // setting new-ownership in txn
                String[] newOwners = Util.convertToStringArray(pes.procInstStruct.owners);
                setOwners(newOwners);

                String[] responsibles = null;
                while (actInstsOldEnum.hasMoreElements()) {
                    aisOld = (ActivityInstanceStruct) actInstsOldEnum.nextElement();
                    // With an analytics server name set and a published definition, the definition
                    // of each running old activity is remembered, so VM events can be posted after
                    // the commit.
                    if(SystemEnvironment.vAnalyticsServerName!=null && !SystemEnvironment.vAnalyticsServerName.equalsIgnoreCase("")){
                    	// fetch only Completed Activity to Log.
                    	if(procDef.getAllDetails().state == ProcessDefinitionStatesEnum.Published.value() ){
                    		if(aisOld.state == ActivityInstanceStatesEnum.AisRunning.value())
                    		{
                    			ActivityDefinitionStruct actDefination = procDef.getActivityDefinition(aisOld.activityDefinitionId);
                    			adDefs.addElement(actDefination);
                    		}
                    	}
                    }
                    boolean isActivityDeleted = false;


                    // An old activity listed in deletedActivityId loses the work items of all its
                    // responsibles, each producing a queued Delete notification, and all its
                    // outstanding events are queued for deletion.
                    for (int i = 0; i < pes.deletedActivityId.length; i++) {
                        if (pes.deletedActivityId[i] == aisOld.activityInstanceId) {
                            isActivityDeleted = true;
                            break;
                        }
                    }
                    if (isActivityDeleted) {

                        actDef = procDef.getActivityDefinition(aisOld.activityDefinitionId);
                        if ((responsibles = dbConnection.getActivityResponsibles(aisOld.activityInstanceId)) == null) {
                            throw new ServerOperationFailed(10514, "Activity Responsible");
                        }
                        WorkItemStruct wisOld = null;
                        for (int j = 0; j < responsibles.length; j++) {
                            wisOld = dbConnection.getWorkItem(aisOld.activityInstanceId, responsibles[j]);
                            dbConnection.deleteWorkItem(aisOld.activityInstanceId, responsibles[j]);
                            ni = new NotificationInfo();
                            nd = new WINotificationData();
                            nd.eventType = NotificationTypeEnum.Delete.value();
                            nd.eventClass = NotificationClassEnum.WorkItem.value();
                            nd.activityInstanceId = aisOld.activityInstanceId;
                            nd.processInstanceId = aisOld.processInstanceId;
                            nd.activityLabel = actDef.label;
                            nd.processInstanceLabel = txn.procInstStruct.label;
                            nd.processInstanceTitle = txn.procInstStruct.title;
                            nd.workItemId = wisOld.workItemId;
                            nd.responsible = responsibles[j];
                            nd.priority = txn.procInstStruct.priority;
                            ni.data = nd;
                            ni.serializedData = new byte[0];
                            try {
                                ni.serializedData = WINotificationData.convertToByteArray(nd);
                            } catch (IOException io) {
                                throw new ServerOperationFailed(10068, io);
                            }
                            notificationsToSend.append(ni);
                        }
                        for (int k = 0; k < hs.length; k++) {
                            if (hs[k].consumerId == aisOld.activityInstanceId) {
                                deletedHistoryEventIds.append(new Long(hs[k].historyId));
                            }
                        }
                    }

                } // end (while)actInstsOldEnum.hasMoreElements())

                // Send Modify notifications for modified activities
                if (pes.modifiedActivityId.length > 0) {
                    // modifiedActivityId holds activity definition ids. Each activity instance of
                    // such a definition takes its label from the edit's definition struct, and
                    // each responsible's work item is relabelled and announced with a queued
                    // Modify notification.
                    for (int i = 0; i < pes.modifiedActivityId.length; i++) {

                        Enumeration actInstsEnum = txn.activities.elements();
                        while (actInstsEnum.hasMoreElements()) {
                            ActivityInstanceStruct ais = (ActivityInstanceStruct) actInstsEnum.nextElement();
                            if (pes.modifiedActivityId[i] != ais.activityDefinitionId){
                                continue;
                            }
                            // this a modified activity, and the activityInstance struct
                            // now has wrong label information
                            if (pes.procDefStruct != null) {
                                for (int act = 0; act < pes.procDefStruct.activityDefinitions.length; act++) {
                                    if (pes.procDefStruct.activityDefinitions[act].activityDefinitionId == ais.activityDefinitionId) {
                                        ais.activityLabel = pes.procDefStruct.activityDefinitions[act].label;
                                        break;
                                    }
                                }
                            }
                            if ((responsibles = dbConnection.getActivityResponsibles(ais.activityInstanceId)) == null) {
                                throw new ServerOperationFailed(10514, "Activities Responsible");
                            }
                            WorkItemStruct wis = null;
                            for (int j = 0; j < responsibles.length; j++) {

                                wis = dbConnection.getWorkItem(ais.activityInstanceId, responsibles[j]);
                                wis.label = ais.activityLabel;
                                dbConnection.updateWorkItem(wis);

                                /** Alert Web BE that this workItem has been modified */
                                ni = new NotificationInfo();
                                nd = new WINotificationData();
                                nd.eventType = NotificationTypeEnum.Modify.value();
                                nd.eventClass = NotificationClassEnum.WorkItem.value();
                                nd.activityInstanceId = ais.activityInstanceId;
                                nd.processInstanceId = ais.processInstanceId;
                                nd.activityLabel = ais.activityLabel;
                                nd.processInstanceLabel = txn.procInstStruct.label;
                                nd.processInstanceTitle = txn.procInstStruct.title;
                                nd.workItemId = wis.workItemId;
                                nd.timeStamp = wis.createdTime;
                                nd.responsible = responsibles[j];
                                nd.priority = txn.procInstStruct.priority;
                                ni.data = nd;
                                ni.serializedData = new byte[0];
                                try {
                                    ni.serializedData = WINotificationData.convertToByteArray(nd);
                                } catch (IOException io) {
                                    throw new ServerOperationFailed(10068, io);
                                }
                                notificationsToSend.append(ni);
                            }
                        }
                    }
                }

                // Definition change state 1 commits the edited definition, and state 2 creates a
                // new definition and moves this instance onto it; any other value leaves the
                // definition alone.
                switch (pes.ProcDefModificationState) {
                    case 1:
                        procDef.commit(pes.procDefStruct, clientContext);
                        break;
                    case 2:
                        dbConnection.createProcessDefinition(pes.procDefStruct);
                        // Since a new process was created, all "timedEvents" for running process will have old ids.
						// need to look up these Ids in pes.timerIdMap and fix the timerDefinitionId in the timedEvent
                        // and its corresponding timerInstance
                        Enumeration timerInstances = this.svcs.te.getAllTimedEvents();
                        TimedEvent te = null;
                        TimerInstanceStruct tis = null;
                        Long newIdLongObject = null;
                        if (timerInstances != null) {
                        	while (timerInstances.hasMoreElements()) {
                        		te = (TimedEvent) timerInstances.nextElement();
                        		// Only this instance's live timers that are not queued for
                        		// deletion are remapped. The new definition id is stored both in
                        		// the database and in the timed event.
                        		if (te.processInstanceId == procInstId) {

                        			// ensure that deleted timerInstances are not getting touched

                        			Enumeration enumeration = deletedTimerInstanceQueue.elements();
                        			boolean found = false;
                        			while (enumeration.hasMoreElements()) {
                        				if (te.timerInstanceId == (((TimedEvent) enumeration.nextElement()).timerInstanceId)) {
                        					found = true;
                        					break;
                        				}
                        			}
                        			if (found) {
                        				continue;
                        			}

                        			tis = dbConnection.getTimerInstance(te.timerInstanceId);
                        			if (te.producerType != WFElement.METATYPE_PROCESS) {
                        				// Activity timers follow timerIdMap until it has no
                        				// further entry: with 10 -> 20 and 20 -> 30, old id 10
                        				// ends at 30. Process timers take a single step. A missing
                        				// first mapping gives 10432.
                        				newIdLongObject = (Long) pes.timerIdMap.get(new Long(tis.timerDefinitionId));
                        				if (newIdLongObject == null) {
                        					throw new ServerOperationFailed(10432, "Could not find new id for activity timer  oldId = " + tis.timerDefinitionId);
                        				}

                        				// chase the new timer and if necessary alter newId

                        				Long tmpIdLong = newIdLongObject;
                        				while (tmpIdLong != null) {
                        					tmpIdLong = (Long) pes.timerIdMap.get(newIdLongObject);
                        					if (tmpIdLong != null) {
                        						newIdLongObject = tmpIdLong;
                        					}
                        				}

                        				tis.timerDefinitionId = newIdLongObject.longValue();
                        			} else {
                        				newIdLongObject = (Long) pes.timerIdMap.get(new Long(tis.timerDefinitionId));
                        				if (newIdLongObject == null) {
                        					throw new ServerOperationFailed(10432, "Could not find new id for process timer  oldId = " + tis.timerDefinitionId);
                        				}
                        				tis.timerDefinitionId = newIdLongObject.longValue();
                        			}
                        			dbConnection.updateTimerInstance(tis);
                        			te.timerDefinitionId = tis.timerDefinitionId;
                        		}
                        	}
                        }
                        // DataSet of the new PD is created
                        DataSetValues dsv = new DataSetValues(pes.procDefStruct.processDefinitionId, "ProcessDefinition");
                        if (pes.procDefStruct.dataset != null) {
                            // This is where the Process Definition is instantiated with default values
                            // of the parameters that were defined
                            NameValueSet nvs = new NameValueSet();
                            for (int i = 0; i < pes.procDefStruct.dataset.elements.length; i++) {
                                nvs.add(pes.procDefStruct.dataset.elements[i].name, pes.procDefStruct.dataset.elements[i].value, pes.procDefStruct.dataset.elements[i].type);
                            }
                            dsv.nvset  = nvs;
                            pes.procDefStruct.dataset.definitionId = pes.procDefStruct.processDefinitionId;
                        }
                        String xmlDataSetVal = DataSetValues.convertToXML(dsv);
                        dbConnection.createDataSetDefinitionValues(pes.procDefStruct.processDefinitionId, xmlDataSetVal);

                        txn.procInstStruct.processDefinitionId = pes.procInstStruct.processDefinitionId;
                        break;
                }

                // chk if any activity was changed to active/completed, and take action
                if (pes.actDeactState != null && pes.actDeactState.length > 0) {
                    for (int i = 0; i < pes.actDeactState.length; i++) {
                        TWFEvent evt = new TWFEvent();
                        evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
                        evt.eventCode = pes.actDeactState[i].state;
                        evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                        evt.timeStamp = System.currentTimeMillis();
                        evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
                        evt.isHandled = 0;
                        evt.producerType = WFElement.METATYPE_PROCESS;
                        evt.producerId = procInstId;
                        evt.consumerType = WFElement.METATYPE_ACTIVITY;
                        evt.consumerId = pes.actDeactState[i].actInstId;
                        evt.processInstanceId = procInstId;
                        evt.eventType = pes.actDeactState[i].eventType;

                        evt.updateDBObj();
                        newEditEventsQueue.append(evt);
                    }
                }

                if (newEditEventsQueue.size() > 0) {
                    // handle these edit activation/deactivation events now
                    ProcessType procType = null;
                    if ((procType = svcs.fe.getProcessTypeObject(pes.procDefStruct.processTypeId)) == null) {
                        throw new ServerOperationFailed(10011, "Could not get process Type object");
                    }
                    procType.handleEditEvents(procInstId, newEditEventsQueue, txn, dbConnection);
                }

                TimedEvent tEvt  = null;
                // Queued timers are removed through svcs.te, and their timer instances are marked
                // with isHandled 2 in the database.
                while (deletedTimerInstanceQueue.size() != 0) {
                    tEvt = (TimedEvent) deletedTimerInstanceQueue.remove();
                    svcs.te.removeEvent(tEvt);
                    dbConnection.updatePFisHandled(DbObjectTypeEnum.TimerInstance, tEvt.timerInstanceId, 2);
                }

                if (deletedHistoryEventIds.size() > 0) {

                    // mark all history events in this ProcessEventBucket
                    // which are delete marked.

                    ProcessEventBucket peb = null;
                    // Queued history ids need the event bucket (10435). Each queued event is taken
                    // from the front once; kept events go back to the end in their original order,
                    // and removed ones are marked with isHandled 2.
                    if ((peb = (ProcessEventBucket) svcs.fe.bucketTable.get(
                        new Long(procInstId)))
                        == null) {
                        throw new ServerOperationFailed(10435, "Event bucket not found for process instance");
                    }
                    Enumeration enumeration = null;
                    boolean found = false;

                    int qSize = peb.evtQueue.size();
                    TWFEvent event = null;

                    for (int i = 0; i < qSize; i++) {

                        event = (TWFEvent) peb.evtQueue.remove();

                        enumeration = deletedHistoryEventIds.elements();
                        found = false;
                        while (enumeration.hasMoreElements()) {
                            if (event.historyId == ((Long) enumeration.nextElement()).longValue()) {
                                found = true;
                            }
                        }
                        if (!found) {
                            peb.evtQueue.append(event);
                        }
                        else {
                            dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, 2);
                        }
                    }
                }

                if (deletedHistoryEventIds != null && deletedHistoryEventIds.size() > 0) {
                    // read all events from DB and check whether their id is in the delete queue
                    HistoryStruct[] history = dbConnection.getProcessHistory(procInstId);
                    if (history != null && history.length > 0) {
                        Enumeration enumeration = deletedHistoryEventIds.elements();
                        if (enumeration != null && enumeration.hasMoreElements()) {
                            for (int i = 0; i < history.length; i++) {
                                enumeration = deletedHistoryEventIds.elements();
                                while (enumeration.hasMoreElements()) {
                                    if (history[i].historyId == ((Long) enumeration.nextElement()).longValue()) {
                                        dbConnection.updatePFisHandled(DbObjectTypeEnum.History, history[i].historyId, 2);
                                    }
                                }
                            }
                        }
                    }
                }

 
                
				// save an event in the history to say that the edit
				// was successfully committed.

				TWFEvent evt = new TWFEvent();
				evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
                evt.eventType = "__CommitEdit";
				evt.eventCode = WFElement.DEFAULT_EVENT_CODE;
				evt.eventData = WFElement.DEFAULT_BINARY_DATA;
				evt.timeStamp = new Date().getTime();
				evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
				evt.isHandled = 4;
				evt.producerType = WFElement.METATYPE_PROCESS;
				evt.producerId = procInstId;
				evt.consumerType = WFElement.METATYPE_PROCESS;
				evt.consumerId = procInstId;
				evt.processInstanceId = procInstId;     

				evt.updateDBObj();

				// A failed __CommitEdit history write is only logged, and the commit goes ahead.
				try {
					dbConnection.createHistory(evt.getDBObj());
				} catch (DbOperationFailed dbExp) {
					dLog.prn(0, "Failed to Update yhe History for: " + evt.consumerType);
				}

                // Database changes are committed before the VM events are posted and before the
                // definition reference is refreshed.
                dbConnection.commitTransaction();
                
               
                
                
                //For sending adDefs to Analytics-Server after the successfully commit changes to DB.
                if(SystemEnvironment.vAnalyticsServerName!=null && !SystemEnvironment.vAnalyticsServerName.equalsIgnoreCase("")){
                	// fetch only Completed Activity to Log.
                	if(procDef.getAllDetails().state == ProcessDefinitionStatesEnum.Published.value() ){
	                	// Posts one VM event per remembered activity definition, then one without
	                	// an activity definition.
	                	for(int i=0;i<adDefs.size();i++){
	                		afterEditVMEvents(procDef,adDefs.elementAt(i),clientContext);
	                	}
	                	afterEditVMEvents(procDef,null,clientContext);
                	}
                }
                
                // After a new definition was created, procDef is reloaded with the new id so that
                // later calls use it.
                if (pes.ProcDefModificationState == 2) {
                    procDef = (TWFProcessDefinition) svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessDefinitionElement, pes.procDefStruct.processDefinitionId, null);
                }

                ac.commitEdit(clientContext);

            }

        } catch (Exception e) {

            // Only the catch block sets commitFailed. The finally block then cancels the edit with
            // its definition, rolls back, releases the connection and unlocks.
            commitFailed = true;
            ServerOperationFailed sof = new ServerOperationFailed(10038, e);
            dLog.prn(0, "commit: " + sof);
            if (e instanceof ServerOperationFailed) {
                throw(ServerOperationFailed)e;
            } else {
                throw sof;
            }

        } finally {

        	StringBuffer errString = new StringBuffer();
        	try {
        		if (commitFailed) {
        	        cancel(clientContext, true);
        			if (dbConnection != null) {
        				dbConnection.rollbackTransaction();
        			}
        		}
        	} catch (Exception e) {
        		errString.append(e);
        	}

        	try {
        		if (dbConnection != null) {
        			ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
        			dbConnection = null;
        		}
        	} catch (Exception e) {
        		errString.append(e);
        	}

        	try {
            	if (commitFailed && !lockReleased) {
            		ac.unlockForEdit();
            		lockReleased = true;
            	}
        	} catch (Exception e) {
        		errString.append(e);
        	}

        	// Problems in the cleanup steps are collected and thrown as 10434, which replaces any
        	// exception from the try block.
        	if (errString.toString().length() > 0) {
        		dLog.prn(0, "commit: "+errString.toString());
        		throw new ServerOperationFailed(10434, errString.toString());
        	}
        }

        txn = null;
        // The notifications use the read transaction after the commit; having none gives 10005.
        if ((txn = (ProcessInstanceTxn) ac.getTxnForReadOp(clientContext)) == null) {
            ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "commit: " + sof);
            throw sof;
        }

        // The edit's queues are discarded; the next edit() creates new ones.
        newEditEventsQueue = null;
        deletedTimerInstanceQueue = null;

        modifiedActivities = null;
        deletedHistoryEventIds = null;

        // Now send notificaions to UE
        NotificationInfo ni = null;
        //Send all activity notifications during edit after updating DB .
        while (notificationsToSend.size() != 0) {
            ni = (NotificationInfo) notificationsToSend.remove();
            svcs.nm.push(ni);
        }

        // Notification: NotificationTypeEnum.Modify Class SequenceID
        NotificationInfo sni = new NotificationInfo();
        SQNotificationData snd = new SQNotificationData();
        snd.eventType = NotificationTypeEnum.Modify.value();
        snd.eventClass = NotificationClassEnum.SequenceId.value();
        snd.procInstId = procInstId;
        snd.sequenceId = txn.procInstStruct.sequenceId;
        snd.objectType = NotificationClassEnum.ProcessInstance.value();
        sni.data = snd;
        sni.serializedData = new byte[0];
        try {
            sni.serializedData = SQNotificationData.convertToByteArray(snd);
        } catch (IOException ioExp) {
            ServerOperationFailed exp = new ServerOperationFailed(10068, ioExp);
            dLog.prn(0, "commit: " + exp);
            throw exp;
        }
        svcs.nm.push(sni);


        // Notification: NotificationTypeEnum.Modify Class ProcessInstance
        ni = new NotificationInfo();
        PINotificationData nd = new PINotificationData();
        nd.eventType = NotificationTypeEnum.Modify.value();
        nd.eventClass = NotificationClassEnum.ProcessInstance.value();
        nd.procInstId = procInstId;
        nd.procInstLabel = txn.procInstStruct.label;
        nd.procInstOwner = txn.commaSeparatedOwners;
        nd.procInstState = txn.procInstStruct.state;
        nd.procInstInitiator = txn.procInstStruct.initiator;
        nd.priority = txn.procInstStruct.priority;
        ni.data = nd;
        ni.serializedData = new byte[0];
        try {
            ni.serializedData = PINotificationData.convertToByteArray(nd);
        } catch (IOException io) {
            ServerOperationFailed sof = new ServerOperationFailed(10068, io);
            dLog.prn(0, "commit: " + sof);
            throw sof;
        }

        svcs.nm.push(ni);

        return txn.procInstStruct;
    }


    /**
     * Cancels this client's edit, optionally together with the definition edit, and pushes an
     * Unlock notification built from the read transaction. A missing write transaction for the
     * context gives 10006. The method makes no unlockForEdit call itself; commit's failure path
     * unlocks after calling it.
     */
    @Override
    public void cancel (final String clientContext, boolean cancelProcessDefEdit) throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("cancel(clientContext)");
        //If the process instance isn't locked for edit by this client
        if (ac.getTxnForWriteOp(clientContext) == null) {
            final ServerOperationFailed sof = new ServerOperationFailed(10006);
            dLog.prn(0, "cancel: " + sof);
            throw sof;
        }

        //Also cancel the process definition edit if requested
        if (cancelProcessDefEdit) {
            procDef.cancel (clientContext);
        }

        ac.cancelEdit (clientContext);

        //A read transaction is needed for the notification data
        ProcessInstanceTxn txn = null;
        if ((txn = (ProcessInstanceTxn) ac.getTxnForReadOp (clientContext)) == null) {
            final ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "cancel: " + sof);
            throw sof;
        }

        //notification
        final NotificationInfo ni = new NotificationInfo();
        final PINotificationData nd = new PINotificationData();
        nd.eventType    = NotificationTypeEnum.Unlock.value();
        nd.eventClass    = NotificationClassEnum.ProcessInstance.value();

        //copy the data into the data structure
        nd.procInstId     = procInstId;
        nd.procInstLabel         = txn.procInstStruct.label;
        nd.procInstOwner         = txn.commaSeparatedOwners;
        nd.procInstState         = txn.procInstStruct.state;
        nd.procInstInitiator      = txn.procInstStruct.initiator;
        nd.priority                 = txn.procInstStruct.priority;

        ni.data = nd;
        ni.serializedData=new byte[0];
        try {
            ni.serializedData = PINotificationData.convertToByteArray(nd);
        } catch (IOException io) {
            final ServerOperationFailed sof = new ServerOperationFailed(10068, io);
            dLog.prn(0, "cancel: " + sof);
            throw sof;
        }
        svcs.nm.push (ni);
    }

    /**
     * Record the work time on the activity directly, as a start work and a suspend work history event
     * spanning the given duration.
     * @param activityInstanceId The ID of the activity instance for the activity to be handled.
     * @param clientContext The client context.
     * @param duration The duration for which the work was performed.
     * @throws RemoteException
     * @throws ServerOperationFailed
     */
    public void recordWorkTime(long activityInstanceId, String clientContext, long duration) throws RemoteException, ServerOperationFailed {
        // Both events are written straight to history and are never handed to the process type, so
        // the instance state does not change.
        if (DebugLog.TRACE_INF) dLog.prn("recordWorkTime(activityInstanceId = " + activityInstanceId + " duration" + duration + ")");
        ProcessDefinitionTxn procDefTxn = null;
        DbConnection dbConnection = null;
        WorkItemStruct wis = null;

        try {
            // Example: a duration of 1800000 ms gives a start event half an hour before now and a
            // suspend event now, for the caller's work item on this activity.
            procDefTxn = (ProcessDefinitionTxn)procDef.getTxnForReadOp(clientContext);
            // ignore activities with no duration, and process definitions with a read
            // transaction that are not in state 1.
            if (duration>0 && (procDefTxn == null || procDefTxn.procDefStruct.state == ProcessDefinitionStatesEnum.Published.value())) {
                //Get a database connection for this operation.
                dbConnection = dbAdapter.getConnection();
                //read the work item of the current user
                wis = dbConnection.getWorkItem(activityInstanceId, svcs.au.getClientLoginNameFromContext(clientContext));
                
                // read the activity instance struct
                ActivityInstanceStruct ais = null;
                ais = getActivityInstance(activityInstanceId);
                
                // read the activity definition struct
                ActivityDefinitionStruct actDef = null;
                actDef = procDef.getActivityDefinition(ais.activityDefinitionId);
                
                // create work item start event
                TWFEvent evt = new TWFEvent();
                evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
                evt.eventType = "__StartWork:" + wis.workItemId;
                evt.eventCode = HistoryEventCodeEnum.StartWork.value();
                evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                // The start event is backdated by the duration; both rows carry isHandled 6.
                evt.timeStamp = new Date().getTime()-duration;
                evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
                evt.isHandled    = 6;
                evt.producerType = WFElement.METATYPE_PROCESS;
                evt.producerId   = procInstId;
                evt.consumerType = WFElement.METATYPE_ACTIVITY;
                evt.consumerId   = wis.activityInstanceId;
                evt.processInstanceId = procInstId;
                evt.updateDBObj();

                dbConnection.createHistory(evt.getDBObj());

                // create work item suspend event
                TWFEvent evt1 = new TWFEvent();
                evt1.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
                evt1.eventType = "__SuspendWork:" + wis.workItemId;
                evt1.eventCode = HistoryEventCodeEnum.StopWork.value();
                evt1.eventData = WFElement.DEFAULT_BINARY_DATA;
                evt1.timeStamp = new Date().getTime();
                evt1.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
                evt1.isHandled    = 6;
                evt1.producerType = WFElement.METATYPE_PROCESS;
                evt1.producerId   = procInstId;
                evt1.consumerType = WFElement.METATYPE_ACTIVITY;
                evt1.consumerId   = wis.activityInstanceId;
                evt1.processInstanceId = procInstId;
                evt1.updateDBObj();
                dbConnection.createHistory(evt1.getDBObj());
                // When an analytics server name is set, VM events for both rows are built with
                // process type 0 and posted only if createVMEvent returns one.
                if (SystemEnvironment.vAnalyticsServerName != null) {
                    // get the process type object
                    ProcessType procType = svcs.fe.getProcessTypeObject(0L);
                    // get the user defined attributes
                    AVLElement [] udas = procType.getExposedFields(this, procDef);
					long pdId = procDef.getTWFElementId();
                    // create the VM event for the start event
                    VMEvent cvEvent = procType.createVMEvent(evt, udas, pdId, actDef);
                    // post event only if not null
                    if (cvEvent != null) {
                        svcs.fe.postVMEvent(cvEvent);
                    }
                    // create the VM event for the suspend event
                    cvEvent = procType.createVMEvent(evt1, udas, pdId, actDef);
                    // post event only if not null
                    if (cvEvent != null) {
                        svcs.fe.postVMEvent(cvEvent);
                    }
                }
            }
        } catch(Exception e) {
            // Failures become 21002 unless already a ServerOperationFailed; release problems are
            // only logged.
            final ServerOperationFailed sof2 = new ServerOperationFailed(21002, e);
            dLog.prn(0, "recordWorkTime: " + sof2);
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw sof2;
        } finally {
            if (dbConnection != null) {
                try {
                    ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
                    dbConnection = null;
                } catch (final Exception db) {
                    final ServerOperationFailed sof = new ServerOperationFailed(10434, db);
                    dLog.prn(0, "recordWorkTime: " + sof);
                }
            }
        }
    }

    /**
     * Distributes an EventSet: enactment and VM events through svcs.fe, timed events through
     * svcs.te, then notifications through svcs.nm, each list in its stored order. Null input
     * returns null; otherwise the same set is returned. Callers run it in finally blocks after
     * unlocking.
     */
    private EventSet post (EventSet enactmentResult) throws ServerOperationFailed, RemoteException {
        if (enactmentResult == null) return null;
        //Post it to all those that should accept this event
        final Vector enctmentEvents = enactmentResult.getEnactmentEvents();
        final Vector vmEvents       = enactmentResult.getVmEvents();
        final Vector ntfxEvents   = enactmentResult.getNotificationEvents();
        final Vector timedeEvents   = enactmentResult.getTimedEvents();

        //enactment events
        if (enctmentEvents.size() > 0) {
            for (int i = 0; i < enctmentEvents.size(); i++) {
                final TWFEvent evt = (TWFEvent) enctmentEvents.elementAt(i);
                svcs.fe.postEvent (evt);
            }
        }

        if (vmEvents.size() > 0) {
            for (int i = 0; i < vmEvents.size(); i++) {
                final VMEvent evt = (VMEvent) vmEvents.elementAt(i);
                svcs.fe.postVMEvent (evt);
            }
        }
        if (timedeEvents.size() > 0) {
            for (int i = 0; i < timedeEvents.size(); i++) {
                final TimedEvent evt = (TimedEvent) timedeEvents.elementAt(i);
                svcs.te.postEvent (evt);
            }
        }
        if (ntfxEvents.size() > 0) {
            for (int i = 0; i < ntfxEvents.size(); i++) {
                final NotificationInfo notifyEvt = (NotificationInfo) ntfxEvents.elementAt(i);
                svcs.nm.push (notifyEvt);
            }
            return enactmentResult;
        } else {
            return enactmentResult;
        }
    }

    /**
     * Posts only a VM event, with no history row, and only for a published definition. The event
     * code is 2 with an activity definition and 6 without; the event carries isHandled 6 and this
     * instance as producer.
     */
    private void afterEditVMEvents (TWFProcessDefinition procDef, ActivityDefinitionStruct actDef, String clientContext) throws ServerOperationFailed, RemoteException {
        //Post a VM event when the process definition is in state 1
        if (procDef.getAllDetails().state == ProcessDefinitionStatesEnum.Published.value()) {
        	long pdId = procDef.getTWFElementId();
            //create the event
            TWFEvent evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
            if (actDef != null)
                evt.eventCode = 2;
            else
                evt.eventCode = 6;
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = new Date().getTime();
            evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
            evt.isHandled    = 6;
            evt.producerId   = procInstId;
            evt.processInstanceId = procInstId;
            // get the process type object
            ProcessType procType = svcs.fe.getProcessTypeObject(0L);

            // get the user defined attributes
            AVLElement [] udas = procType.getExposedFields(this, procDef);

            // create the VM event
            VMEvent cvEvent = procType.createVMEvent(evt, udas, pdId, actDef);

            // post event only if not null
            if (cvEvent != null) {
                svcs.fe.postVMEvent(cvEvent);
            }
        }
    }


    /**
     * Marks a failed event in history. The message goes into the _ProcessException data item when
     * the instance defines one, the event data becomes the serialized text ERR: plus the message,
     * and isHandled becomes 3. Every exception here is logged and swallowed, so the caller's
     * original failure is the one thrown.
     */
    private void markEventWithError (TWFEvent event, String message, DbConnection dbConn) {
        try {
            ProcessInstanceTxn procInstTxn = (ProcessInstanceTxn) getTxnForEnactment();

            //Store the message in the process exception data item, if it exists
            if (procInstTxn.dataItemValues.get("_ProcessException") != null) {
                procInstTxn.dataItemValues.modify("_ProcessException", message, 1);
                procInstTxn.dataSetModified = true;
                // The data item is persisted at once on the caller's connection through
                // updateForEnactment.
                procInstTxn.updateForEnactment(dbConn);
            }
            String errorMessage = "ERR:" + message;
            event.eventData = this.convertObjectToByteArray(errorMessage);
            event.isHandled    = 3;
            dbConn.updateHistory(event.getDBObj());
            // get the process type object
            svcs.fe.getProcessTypeObject(0L);
        } catch (Exception e) {
            dLog.prn (e);
        }
    }

    /**
     * Java-serializes the object into bytes. Closing the ObjectOutputStream flushes it into the
     * buffer, and closing a ByteArrayOutputStream has no effect, so toByteArray afterwards holds
     * the whole stream.
     */
    private byte[] convertObjectToByteArray(Object obj) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(obj);
        baos.close();
        oos.close();
        return baos.toByteArray();
    }

    /**
     * Full definition struct as returned by the definition.
     */
    public ProcessDefinitionStruct getProcessDefinitionDetails() throws RemoteException, ServerOperationFailed {
        return (procDef.getAllDetails());
    }


	/**
	 * Sends only when svcs.gna has an email adapter; otherwise the call does nothing. Failures
	 * become 19613 unless already a ServerOperationFailed.
	 */
	@Override
    public void sendEmail(EmailMessage emailMsgStruct) throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("sendEmail() ");

        try {
        	if (svcs.gna.emailAdapter!=null)
        		svcs.gna.emailAdapter.sendEmail(emailMsgStruct);

        } catch (final Exception e) {
            final ServerOperationFailed sof = new ServerOperationFailed(19613, e);
            dLog.prn(0, "sendEmail: " + sof.getMessage());
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw sof;
        }
    }

	/**
	 * When the definition has an owner role, only the given users who are members of it are kept,
	 * in the given order; without a role the list is used as is. setOwners then needs the edit
	 * lock, and an empty intersection stores no owners.
	 */
	@Override
    public void setProcessOwners(String[] users) throws RemoteException, ServerOperationFailed {
        try {
                ProcessDefinitionStruct procDefStruct = getProcessDefinitionDetails();
                String[] resultUsersList = null;
              
                if( procDefStruct.processOwnerRole!=null && !(procDefStruct.processOwnerRole.trim().length()==0)){
						String [] usersFromRole = getMembers(procDefStruct.processOwnerRole);
						resultUsersList = getRoleNRoleScriptIntersection(usersFromRole,users);
					}
                else
			     	 resultUsersList = users;
                   
                setOwners(resultUsersList);

        } catch (final Exception e) {
            final ServerOperationFailed sof = new ServerOperationFailed(10601, e);
            dLog.prn(0, "setProcessOwners: " + sof.getMessage());
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw sof;
        }
    }
     
    
    
	/**
	 * When the activity definition has a role, the given names are intersected with the activity's
	 * current assignees; otherwise they are used as is. An empty result falls back to the process
	 * owners. Example: current [ann, bob, cy] and given [BOB, dan] give [BOB].
	 */
	@Override
    public void setActivityInterSctionAssignees(long activityId, String[] assignees) throws RemoteException,ServerOperationFailed {
       if (DebugLog.TRACE_INF) dLog.prn("setActivityInterSctionAssignees( activityId = "+activityId+", assignees = "+assignees+")");
        try {
			String[] roleList = null;
            String[] intersectionList = null;
			ActivityInstanceStruct actInst = getActivityInstance(activityId);
			// procDef is reassigned from getProcessDefinition, which returns the same field or
			// fails with 10410.
			this.procDef = getProcessDefinition();
            ActivityDefinitionStruct actDef = this.procDef.getActivityDefinition(actInst.activityDefinitionId);

			if(actDef.role != null && !(actDef.role.trim().length()==0)) {
				roleList = getActivityAssignees(activityId);
				intersectionList = getRoleNRoleScriptIntersection(roleList,assignees);
			}
			else
				intersectionList = assignees;
			
			if(intersectionList.length==0) {
				if (DebugLog.TRACE_INF) dLog.prn("Role and Role script intersection is empty, assigning the activity to owners");
				intersectionList=getOwners();
			}
          setActivityAssignees(activityId,intersectionList);
        } catch (final Exception e) {
            final ServerOperationFailed sof = new ServerOperationFailed(10604, e);
            dLog.prn(0, "setActivityAssignees: " + sof.getMessage());
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw sof;
        }
    }
    
	/**
	 * Needs the edit state (10199) and a write transaction (10006); only the struct's label
	 * changes.
	 */
	@Override
    public void setProcessName(String name) throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("setProcessName( name )");

        //If the process instance hasn't been marked for edit
        if (ac.unLockedForEdit()) {
            throw new ServerOperationFailed(10199, "setProcessName");
        }
        ProcessInstanceTxn procInstTxn;
        if ((procInstTxn = (ProcessInstanceTxn) ac.getTxnForWriteOp()) == null) {
            throw new ServerOperationFailed(10006);
        }
        procInstTxn.procInstStruct.label = name;
    }
    
	/**
	 * Same rules as setProcessName, changing the title.
	 */
	@Override
    public void setProcessTitle(String title) throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("setProcessTitle( title )");

        //If the process instance hasn't been marked for edit
        if (ac.unLockedForEdit()) {
            throw new ServerOperationFailed(10199, "setProcessTitle");
        }
        ProcessInstanceTxn procInstTxn;
        if ((procInstTxn = (ProcessInstanceTxn) ac.getTxnForWriteOp()) == null) {
            throw new ServerOperationFailed(10006);
        }
        procInstTxn.procInstStruct.title = title;
    }
	/**
	 * Same rules as setProcessName, changing the description.
	 */
	@Override
    public void setProcessDescription(String description) throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("setProcessDescription( description )");

        //If the process instance hasn't been marked for edit
        if (ac.unLockedForEdit()) {
            throw new ServerOperationFailed(10199, "setProcessDescription");
        }
        ProcessInstanceTxn procInstTxn;
        if ((procInstTxn = (ProcessInstanceTxn) ac.getTxnForWriteOp()) == null) {
            throw new ServerOperationFailed(10006);
        }
        procInstTxn.procInstStruct.description = description;
    }
	/**
	 * Same rules as setProcessName, changing the struct's priority; unlike modifyValues, work
	 * items are not updated.
	 */
	@Override
    public void setProcessPriority(int priority) throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("setProcessPriority( priority )");

        //If the process instance hasn't been marked for edit
        if (ac.unLockedForEdit()) {
            throw new ServerOperationFailed(10199, "setProcessPriority");
        }
        ProcessInstanceTxn procInstTxn;
        if ((procInstTxn = (ProcessInstanceTxn) ac.getTxnForWriteOp()) == null) {
            throw new ServerOperationFailed(10006);
        }
        procInstTxn.procInstStruct.priority = priority;
    }

	/**
	 * Returns an empty string instead of failing when there is no read transaction; the 10005
	 * failure is built only for the log. The title and description getters below behave the same
	 * way.
	 */
	@Override
    public String getProcessName() {
        if (DebugLog.TRACE_INF) dLog.prn("getProcessName()");
        ProcessInstanceTxn txn = null;
        if ((txn = (ProcessInstanceTxn) ac.getTxnForReadOp()) == null) {
            final ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "getProcessName: " + sof);
            return ("");
        }
        return (txn.procInstStruct.label);
    }
	@Override
    public String getProcessTitle() {
        if (DebugLog.TRACE_INF) dLog.prn("getProcessTitle()");
        ProcessInstanceTxn txn = null;
        if ((txn = (ProcessInstanceTxn) ac.getTxnForReadOp()) == null) {
            final ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "getProcessTitle: " + sof);
            return ("");
        }
        return (txn.procInstStruct.title);
    }
	@Override
    public String getProcessDescription() {
        if (DebugLog.TRACE_INF) dLog.prn("getProcessDescription()");
        ProcessInstanceTxn txn = null;
        if ((txn = (ProcessInstanceTxn) ac.getTxnForReadOp()) == null) {
            final ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "getProcessDescription: " + sof);
            return ("");
        }
        return (txn.procInstStruct.description);
    }


    /**
     ** Returns the priority of this process instance, or -1 if no transaction is available.
     */
    public int getProcessPriority() {

        if(DebugLog.TRACE_INF){dLog.prn("getProcessPriority()");};
        ProcessInstanceTxn txn = null;

        // The failure object is built only for the log, and -1 is returned in its place.
        if((txn = (ProcessInstanceTxn)ac.getTxnForReadOp()) == null)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "getProcessPriority: " + sof);
            return -1;
        } // if
        return txn.procInstStruct.priority;
    } // getProcessPriority()


    /**
     ** Returns the unique identifier for this process instance's definition object,
     ** or -1 if no transaction is available.
     */
    public long getProcessDefinitionId() {

        if(DebugLog.TRACE_INF){dLog.prn("getProcessDefinitionId()");};
        ProcessInstanceTxn txn = null;

        // Same pattern: no read transaction gives -1 rather than an exception.
        if((txn = (ProcessInstanceTxn)ac.getTxnForReadOp()) == null)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "getProcessDefinitionId: " + sof);
            return -1;
        } // if
        return txn.procInstStruct.processDefinitionId;
    } // getProcessDefinitionId()


    /**
     ** Returns the name of the agent who initiated the process.
     */
    public String getProcessInitiator() {

        if(DebugLog.TRACE_INF){dLog.prn("getProcessInitiator()");};
        ProcessInstanceTxn txn = null;

        if((txn = (ProcessInstanceTxn)ac.getTxnForReadOp()) == null)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "getProcessInitiator: " + sof);
            return "";
        } // if
        return txn.procInstStruct.initiator;
    } // getProcessInitiator()


    // Helper method: returns the entries of roleScriptList that also appear (ignoring case) in roleList.
    private String[] getRoleNRoleScriptIntersection(String[] roleList,String[] roleScriptList) throws ServerOperationFailed {

        if(DebugLog.TRACE_INF){dLog.prn("getRoleNRoleScriptIntersection()");};

        Vector foundList = new Vector();
        // Order and spelling come from roleScriptList, and a name listed twice there is kept
        // twice. Example: roles [ann, bob] and script [BOB, cy, bob] give [BOB, bob].
        for(int i=0;i<roleScriptList.length;i++) {
            for(int j=0; j<roleList.length; j++) {
                if(roleScriptList[i].equalsIgnoreCase(roleList[j])) {
                    foundList.addElement(roleScriptList[i]);
                    break;
                } // if
            } // for(int j=0; j<roleList.length; j++)
        } // for(int i=0;i<roleScriptList.length;i++)

        // Process foundList
        int numFound = foundList.size();
        String[] intersectionList = new String[numFound];
        for(int i=0;i<numFound;i++) {
            intersectionList[i] = new String((String)foundList.elementAt(i));
        } // for(int i=0;i<numFound;i++)

        // Return result
        return intersectionList;
    } // getRoleNRoleScriptIntersection(String[] roleList,String[] roleScriptList) throws ServerOperationFailed {


    // Converts a formatted date-time or a millisecond value to milliseconds as text;
    // a null value yields the current time.
    private String getTimeForDateType(String value) throws ServerOperationFailed{
        Date d = null;
        if(value != null){

            try{
                // The medium date-time format of the default locale is tried first. On a parse
                // failure the text is read as milliseconds, so 5000 stays 5000, and anything else
                // gives 18097.
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM,Locale.getDefault());
                d = df.parse(value);
            }catch(ParseException e){
                try{
                    long l = Long.parseLong(value);
                    d = new Date(l);
                }catch(Exception e1){
                    throw new ServerOperationFailed(18097, " value = "+value+e1);
                }
            }
        }

        if(d != null){
            return String.valueOf(d.getTime());
        }else{
            return String.valueOf(System.currentTimeMillis());
        }
    }
}
