/*
 * Wraps one process definition and its data-set values for editing, loading or creating it through
 * a connection from the adapter and writing changes back. Each constructor fills procDefStruct and
 * then indexes its activity and arrow definitions into the activities and arrows tables by ID.
 * Callers edit those tables, and updateProcessDefinition (also reached through commitTransaction)
 * or addProcessDefinition copies their contents back into the struct's arrays before writing.
 * Multi-step writes get a connection, begin a transaction and set needRollback, then commit, clear
 * the flag and release; on any exception they roll back only if the flag is still set, release,
 * and rethrow as ServerOperationFailed. A non-null oldName at update time triggers version
 * bookkeeping under the new label.
 */
package com.belnonex.iflow.server.impl.definitionsimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.server.impl.common.DataSetValues;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.serverimpl.TWFTransaction;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * dbAdapter and dbConnection are assigned here but not declared, so they come from TWFTransaction;
 * the connection is held only for the length of each database step and is nulled after release.
 */
public class ProcessDefinitionTxn extends TWFTransaction implements Serializable
{
  /**
   * True only between beginTransaction and commitTransaction, so a failure in getConnection or
   * after the commit never triggers a rollback.
   */
  private boolean                  needRollback = false;
  private DebugLog                 dLog;
  public  DataSetValues            dataSetValues;
  /**
   * ActivityDefinitionStruct values keyed by Long activityDefinitionId; when writing, this table,
   * not procDefStruct.activityDefinitions, decides what gets created, and two definitions with the
   * same ID collapse to the last one put.
   */
  public  Hashtable                activities;
  public  ProcessDefinitionStruct  procDefStruct;
  /**
   * ArrowDefinitionStruct values keyed by Long arrowDefinitionId, used the same way as activities
   * when writing.
   */
  public  Hashtable                arrows;
  /**
   * Label before a rename; when it is non-null and differs from procDefStruct.label at update
   * time, version records are adjusted for the new label, and it is cleared after a successful
   * update.
   */
  public  String                   oldName;
  public  ServerEnvServices        svcs;

  /**
   * Loads an existing definition and its stored data-set values inside one transaction, filling in
   * each data-set element's value either from the stored XML or from per-type defaults.
   */
  public ProcessDefinitionTxn(DbAdapter dbAdapter, long procDefId, ServerEnvServices svcs) throws ServerOperationFailed
  {
    this.svcs = svcs;
    this.dbAdapter = dbAdapter;
    dLog = new DebugLog("ProcessDefinitionTxn");

    String xmlStr = null;
    DataSetValues dsv = null;
    try
    {
      dbConnection = dbAdapter.getConnection();
      dbConnection.beginTransaction();
      needRollback = true;
      //load the process definition and its data set values...
      procDefStruct = dbConnection.getProcessDefinition(procDefId);

      xmlStr = dbConnection.getDataSetDefinitionValues(procDefId);
      if (xmlStr.equals(""))
      {//no dataset values...first time...set the dataset definition values to default
        dsv = new DataSetValues(procDefId, "ProcessDefinition");
        for (int i = 0; i < procDefStruct.dataset.elements.length; i++)
        {
          // Defaults by type code: 0 gives "false", 1 gives "", 2 and 4 give "0", 3 gives "0.0", 8
          // gives the BigDecimal string "0", and 9 gives the current time in milliseconds as a
          // decimal string; any other code leaves the value null.
          int type = procDefStruct.dataset.elements[i].type;
          String value = null;
          switch (type)
          {
            case 0:
              value = (new Boolean(false)).toString();
              break;
            case 1:
              value = new String("");
              break;
            case 2:
              value = (new Integer(0)).toString();
              break;
            case 3:
              value = (new Float(0.0F)).toString();
              break;
            case 4:
              value = (new Long(0L)).toString();
              break;
            case 8:
              value = (new BigDecimal(0.0)).toString();
              break;
            case 9:
              value = String.valueOf(System.currentTimeMillis());
              break;
            default:
              break;
          }
          procDefStruct.dataset.elements[i].value = value;
        }
      }
      else
      {//dataset values exist in db...build NVSet from that...and set the values in def
        // Each process-level element takes its value from the stored set by element name, so the
        // stored XML must hold an entry for every element name in the definition.
        dsv = (DataSetValues)DataSetValues.convertFromXML(xmlStr);
        for (int i = 0; i < procDefStruct.dataset.elements.length; i++)
          procDefStruct.dataset.elements[i].value = dsv.nvset.get(procDefStruct.dataset.elements[i].name).ve.value;
      }

      // The transaction only read data, but it is still committed and the flag cleared before
      // release so the catch block below does not roll it back.
      dbConnection.commitTransaction();
      needRollback = false;
      dbAdapter.releaseConnection(dbConnection);
      dbConnection = null;
    }
    catch (Exception e)
    {
      try
      {
        if (dbConnection != null) 
        {
          if (needRollback == true)
            dbConnection.rollbackTransaction();
          dbAdapter.releaseConnection(dbConnection);
        }
        needRollback = false;
        dbConnection = null;
      }
      catch (Exception e1)
      {
        dLog.prn(0, "ProcessDefinitionTxn: " + e1);
      }
      
      // The error code is chosen by a substring match on the exception text: anything whose text
      // contains "java.net.SocketException" gets 10430, all else 10400, and the definition ID is
      // attached as parameter 0.
      int errorMessage = 10400;
      if (e.toString().indexOf("java.net.SocketException") != -1)
        errorMessage = 10430;
      ServerOperationFailed sof = new ServerOperationFailed(errorMessage, e);
      sof.setParam(0, procDefId);
      dLog.prn(0, "ProcessDefinitionTxn: " + sof);
      throw sof;
    }
    // Indexing runs after the connection has been released, so failures from here on throw without
    // any rollback.
    activities = new Hashtable();
    arrows = new Hashtable();
    
    dataSetValues = dsv;
    
    for(int i=0; i<procDefStruct.activityDefinitions.length; i++){
        if(procDefStruct.activityDefinitions[i].dataset.elements.length>0){
            try{
                // Activity values live in dsv.activityValues keyed by Long activity ID, then by
                // element name; a missing set or name surfaces here as an exception and is
                // rethrown with code 10015.
                NameValueSet nvSet = (NameValueSet)dsv.activityValues.get(new Long(procDefStruct.activityDefinitions[i].activityDefinitionId));
                for(int x=0; x<procDefStruct.activityDefinitions[i].dataset.elements.length; x++){
                    procDefStruct.activityDefinitions[i].dataset.elements[x].value = nvSet.get(procDefStruct.activityDefinitions[i].dataset.elements[x].name).ve.value;
                }
            }
            catch (Exception e)
            {
                ServerOperationFailed sof = new ServerOperationFailed(10015, e);
                dLog.prn(0, "ProcessDefinitionTxn: " + sof);
                throw sof;
            }            
        }
        // Activities with an empty data set skip the value copy but are still indexed.
        activities.put(new Long(procDefStruct.activityDefinitions[i].activityDefinitionId), procDefStruct.activityDefinitions[i]);
    }
    for(int i=0; i<procDefStruct.arrowDefinitions.length; i++){
        arrows.put(new Long(procDefStruct.arrowDefinitions[i].arrowDefinitionId), procDefStruct.arrowDefinitions[i]); 
    }
    
    
  }

  /**
   * Creates a new definition without data-set values; no transaction is begun, so on failure the
   * connection is only released, with nothing to roll back.
   */
  public ProcessDefinitionTxn(DbAdapter dbAdapter, ProcessDefinitionStruct procDefStruct, ServerEnvServices svcs) throws ServerOperationFailed
  {
    this.svcs = svcs;
    this.dbAdapter = dbAdapter;
    this.procDefStruct = procDefStruct;
    dLog = new DebugLog("ProcessDefinitionTxn");
    if ( DebugLog.TRACE_INF ) dLog.prn("ProcessDefinitionTxn(DbAdapter, ProcessDefinitionStruct)");
    try{
      dbConnection = dbAdapter.getConnection();
      dbConnection.createProcessDefinition(procDefStruct);
      dbAdapter.releaseConnection(dbConnection);
      dbConnection = null;
    }
    catch (Exception e){
      try{
        if (dbConnection != null)
          dbAdapter.releaseConnection(dbConnection);
        dbConnection = null;
      }
      catch (Exception e1){
        dLog.prn(0, "ProcessDefinitionTxn: " + e1);
      }
      ServerOperationFailed sof = new ServerOperationFailed(10400, e);
      dLog.prn(0, "ProcessDefinitionTxn: " + sof);
      throw sof;
    }
    activities = new Hashtable();
    arrows = new Hashtable();
    for(int i=0; i<procDefStruct.activityDefinitions.length; i++){
      activities.put(new Long(procDefStruct.activityDefinitions[i].activityDefinitionId), procDefStruct.activityDefinitions[i]); 
    }
    for(int i=0; i<procDefStruct.arrowDefinitions.length; i++){
      arrows.put(new Long(procDefStruct.arrowDefinitions[i].arrowDefinitionId), procDefStruct.arrowDefinitions[i]); 
    }    
  }
  
  /**
   * Creates a new definition together with its data-set values in one transaction, so either both
   * rows are written or neither is.
   */
  public ProcessDefinitionTxn(DbAdapter dbAdapter, ProcessDefinitionStruct procDefStruct, DataSetValues dataSetVal, ServerEnvServices svcs) throws ServerOperationFailed
  {
    this.svcs = svcs;
    this.dbAdapter = dbAdapter;
    this.procDefStruct = procDefStruct;
    dataSetValues = dataSetVal;
    dLog = new DebugLog("ProcessDefinitionTxn");
    if ( DebugLog.TRACE_INF ) dLog.prn("ProcessDefinitionTxn(DbAdapter, ProcDefStruct, DataSetValues)");
    String xmlDataSetVal = null;
    try{
      // The values are converted to XML before a connection is taken, so a conversion failure
      // leaves needRollback false and nothing to release.
      xmlDataSetVal = DataSetValues.convertToXML(dataSetVal);
      dbConnection = dbAdapter.getConnection();
      dbConnection.beginTransaction();
      needRollback = true;
      dbConnection.createProcessDefinition(procDefStruct);
      dbConnection.createDataSetDefinitionValues(procDefStruct.processDefinitionId, xmlDataSetVal);
      dbConnection.commitTransaction();
      needRollback = false;
      dbAdapter.releaseConnection(dbConnection);
      dbConnection = null;
    }
    catch (Exception e){
      try{
        if (dbConnection != null)
        {
          if (needRollback == true)
            dbConnection.rollbackTransaction();
          dbAdapter.releaseConnection(dbConnection);
        }
        needRollback = false;
        dbConnection = null;
      }
      catch (Exception e1){
        dLog.prn(0, "ProcessDefinitionTxn: " + e1);
      }
      
      int errorMessage = 10400;
      if (e.toString().indexOf("java.net.SocketException") != -1)
        errorMessage = 10430;
      ServerOperationFailed sof = new ServerOperationFailed(errorMessage, e);
      dLog.prn(0, "ProcessDefinitionTxn: " + sof);
      throw sof;
    }
    activities = new Hashtable();
    arrows = new Hashtable();
    for(int i=0; i<procDefStruct.activityDefinitions.length; i++){
      activities.put(new Long(procDefStruct.activityDefinitions[i].activityDefinitionId), procDefStruct.activityDefinitions[i]); 
    }
    for(int i=0; i<procDefStruct.arrowDefinitions.length; i++){
      arrows.put(new Long(procDefStruct.arrowDefinitions[i].arrowDefinitionId), procDefStruct.arrowDefinitions[i]); 
    }    
  }  

  public void updateProcessDefinition() throws ServerOperationFailed
  {
    if ( DebugLog.TRACE_INF ) dLog.prn("updateProcessDefinition()");
    // Cleared first so the catch block never releases a connection left over from an earlier call.
    dbConnection = null;

    try{
      dbConnection = dbAdapter.getConnection();
      dbConnection.beginTransaction();
      needRollback = true;

      // Delete existing process trigger definitions
      dbConnection.deleteTriggerDefinitions(8,procDefStruct.processDefinitionId);
      // Recreate the triggers
      for ( int t = 0; t < procDefStruct.triggerDefinitions.length; t++ )
      {
        dbConnection.createTriggerDefinition(procDefStruct.triggerDefinitions[t]);
      }
      // Delete TimerDefinitions
      dbConnection.deleteAllProcessTimerDefinitions(procDefStruct.processDefinitionId);
      // Recreate the TimerDefs
      for ( int len = 0; len < procDefStruct.timerDefinitions.length; len++ )
      {
        dbConnection.createProcessTimerDefinition(procDefStruct.timerDefinitions[len]);
      }
   
      // Delete existing Activity Definitions
      for(int i=0; i<procDefStruct.activityDefinitions.length; i++){  // iterate thru existing array...
        long actId = procDefStruct.activityDefinitions[i].activityDefinitionId;
        dbConnection.deleteTriggerDefinitions(8,actId);
        dbConnection.deleteAllActivityTimerDefinitions(actId);
        dbConnection.deleteActivityDefinition(actId);
      } // end of for for Activity Definitions 
      

      //all have been deleted from db...
      // Recreate the Activity Definitions
      procDefStruct.activityDefinitions = new ActivityDefinitionStruct[activities.size()];
      Enumeration list = activities.elements();
      int index = 0;
      while (list.hasMoreElements()){
        ActivityDefinitionStruct ads2 = (ActivityDefinitionStruct)list.nextElement();
        dbConnection.createActivityDefinition(ads2);
        procDefStruct.activityDefinitions[index++] = ads2;
      }
      
      // Delete existing Arrow Definitions
      for(int i=0; i<procDefStruct.arrowDefinitions.length; i++){ // iterate thru existing array...
        dbConnection.deleteArrowDefinition(procDefStruct.arrowDefinitions[i].arrowDefinitionId);
      } // end of for for Arrow Definitions delete

     // Recreate the Arrow Definitions
      procDefStruct.arrowDefinitions = new ArrowDefinitionStruct[arrows.size()];
      list = arrows.elements();
      index = 0;
      while (list.hasMoreElements()){
        ArrowDefinitionStruct ars2 = (ArrowDefinitionStruct)list.nextElement();
        dbConnection.createArrowDefinition(ars2);
        procDefStruct.arrowDefinitions[index++] = ars2;
      }
       
      // Delete and Recreate the Dataset Defs
      dbConnection.deleteProcessDataSetDefinition(procDefStruct.processDefinitionId);
      dbConnection.createProcessDataSetDefinition(procDefStruct.dataset);
      String xmlString = DataSetValues.convertToXML(dataSetValues);
      dbConnection.updateDataSetDefinitionValues(procDefStruct.processDefinitionId, xmlString);
      
      // The three child arrays are set aside and replaced with empty arrays for the
      // svcs.updateProcessDefinition call below, then put back on the struct that call returns.
      TriggerDefinitionStruct[] tempTrgDefs = procDefStruct.triggerDefinitions;
      procDefStruct.triggerDefinitions = new TriggerDefinitionStruct[0];
      ActivityDefinitionStruct[] tempActDefs = procDefStruct.activityDefinitions;
      procDefStruct.activityDefinitions = new ActivityDefinitionStruct[0];
      ArrowDefinitionStruct[] tempArwDefs = procDefStruct.arrowDefinitions;
      procDefStruct.arrowDefinitions = new ArrowDefinitionStruct[0];
      
      //check the name has changed if yes... change in procdefver
      if(oldName!=null && !oldName.equals(procDefStruct.label)){
          String newName = procDefStruct.label;
          dbConnection.updateProcDefVerForDelete(procDefStruct.processDefinitionId);
          ProcessDefinitionVersionStruct pdVer = null;
          try{
            // A DbOperationFailed from the lookup is taken to mean no version record exists yet
            // for the new label, and leaves pdVer null.
            pdVer = dbConnection.getProcessDefinitionVersionStruct(newName);
          }
          catch(DbOperationFailed df){
              if (DebugLog.TRACE_INF) {
                  dLog.prn("No procDefVersion found for : " + newName);
              }
          }
          if(pdVer!=null){
              // The definition becomes the next major version under the new label; for example
              // latestMajorVersion 3 gives majorVersion 4, and with latestProcessDefinitionId 40
              // and this ID 52 the latest ID becomes 52.
              procDefStruct.majorVersion = pdVer.latestMajorVersion + 1;
              if(procDefStruct.processDefinitionId > pdVer.latestProcessDefinitionId)
                  pdVer.latestProcessDefinitionId = procDefStruct.processDefinitionId;
              pdVer.latestMajorVersion = procDefStruct.majorVersion;
              dbConnection.updateProcessDefinitionVersion(pdVer, newName);
          }
          else{
              // No record for the new label yet, so one is created and this definition starts as
              // major version 1 with an empty parent version.
              pdVer = new ProcessDefinitionVersionStruct(newName, -1L, 1, 0, procDefStruct.processDefinitionId);
              dbConnection.createProcessDefinitionVersion(pdVer, newName);
              procDefStruct.majorVersion = 1;
              procDefStruct.parentVersion = "";
          }
      }
      
      // The struct returned by the service replaces procDefStruct, and the saved child arrays are
      // restored onto that returned object.
      procDefStruct = svcs.updateProcessDefinition(procDefStruct, dbConnection);
      
      procDefStruct.triggerDefinitions = tempTrgDefs;
      procDefStruct.activityDefinitions = tempActDefs;
      procDefStruct.arrowDefinitions = tempArwDefs;
      
      dbConnection.commitTransaction();
      needRollback = false;
      dbAdapter.releaseConnection(dbConnection);
      dbConnection = null;
      // Cleared only after a successful commit, so a failed update keeps oldName and retries the
      // version bookkeeping on the next attempt.
      oldName = null;
    }
    catch (Exception e){
      try{
        if (dbConnection != null)
        {
          if (needRollback == true)
            dbConnection.rollbackTransaction();
          dbAdapter.releaseConnection(dbConnection);
        }
        needRollback = false;
        dbConnection = null;
      }
      catch (Exception e1){
        dLog.prn(0, "updateProcessDefinition: " + e1);
      }
      // Update failures default to 10536 rather than the 10400 used by the constructors; the
      // socket check is the same.
      int errorMessage = 10536;
      if (e.toString().indexOf("java.net.SocketException") != -1)
        errorMessage = 10430;
      ServerOperationFailed sof = new ServerOperationFailed(errorMessage, e);
      dLog.prn(0, "updateProcessDefinition: " + sof);
      throw sof;
    }
  }
  
  /**
   * Copies the activities and arrows tables into the struct's arrays and creates the definition in
   * a single call with no explicit transaction, so no rollback is attempted on failure.
   */
  public void addProcessDefinition() throws ServerOperationFailed{
    if ( DebugLog.TRACE_INF ) dLog.prn("addProcessDefinition()");
    // Add the activity definitions to procDefStruct
    int count = activities.size();
    procDefStruct.activityDefinitions = new ActivityDefinitionStruct[count];
    Enumeration list = activities.elements();
    int index = 0;
    while (list.hasMoreElements()){
      procDefStruct.activityDefinitions[index++] = (ActivityDefinitionStruct)list.nextElement();
    }
    //add the arrow definitions to procDefStruct
    count = arrows.size();
    procDefStruct.arrowDefinitions = new ArrowDefinitionStruct[count];
    list = arrows.elements();
    index = 0;
    while (list.hasMoreElements()){
      procDefStruct.arrowDefinitions[index++] = (ArrowDefinitionStruct)list.nextElement();
    }
    try{
      dbConnection = dbAdapter.getConnection();      
      dbConnection.createProcessDefinition(procDefStruct);
      dbAdapter.releaseConnection(dbConnection);
      dbConnection = null;
    }
    catch (Exception e){
      try{
        if (dbConnection != null)
          dbAdapter.releaseConnection(dbConnection);
        dbConnection = null;
      }
      catch (Exception e1){
        dLog.prn("addProcessDefinition: " + e);
      }
      ServerOperationFailed sof = new ServerOperationFailed(10400, e);
      dLog.prn(0, "addProcessDefinition: " + sof);
      throw sof;
    }
  }

  /**
   * Only logs at level 1; it neither opens a connection nor begins a transaction.
   */
  public void startTransaction() throws ServerOperationFailed
  {
    dLog.prn(1, "startTransaction(): Function not Implemented");
  }

  /**
   * Committing means running the full delete-and-recreate update.
   */
  public void commitTransaction() throws ServerOperationFailed
  {
    updateProcessDefinition();
  }

  /**
   * Only logs at level 1; edits already made to the tables and struct stay in memory.
   */
  public void cancelTransaction() throws ServerOperationFailed
  {
    dLog.prn(1, "cancelTransaction(): Function not Implemented");
  }

  /**
   * Builds a new transaction whose struct, activities and arrows are the results of cloneStruct,
   * with its tables keyed to those results rather than to this transaction's objects.
   */
  public TWFTransaction cloneTransaction() throws ServerOperationFailed
  {
    if ( DebugLog.TRACE_INF ) dLog.prn("cloneTransaction()");
    ProcessDefinitionTxn txn = null;
    try{
      txn = new ProcessDefinitionTxn(svcs);
      txn.activities = new Hashtable();
      txn.arrows = new Hashtable();
      // dataSetValues is assigned by reference, so both transactions read and write the same
      // values object.
      txn.dataSetValues = dataSetValues;
      ProcessDefinitionStruct pds = procDefStruct.cloneStruct();
      
      pds.activityDefinitions = new ActivityDefinitionStruct[activities.size()];
      Enumeration list = activities.elements();
      int idx = 0;
      while (list.hasMoreElements()){
        ActivityDefinitionStruct ads = (ActivityDefinitionStruct)list.nextElement();
        pds.activityDefinitions[idx] = ads.cloneStruct();
        txn.activities.put(new Long(pds.activityDefinitions[idx].activityDefinitionId), pds.activityDefinitions[idx]);
        idx++;
      }
      pds.arrowDefinitions = new ArrowDefinitionStruct[arrows.size()];
      list = arrows.elements();
      idx = 0;
      while (list.hasMoreElements()){
        ArrowDefinitionStruct arr = (ArrowDefinitionStruct)list.nextElement();
        pds.arrowDefinitions[idx] = arr.cloneStruct();
        txn.arrows.put(new Long(pds.arrowDefinitions[idx].arrowDefinitionId), pds.arrowDefinitions[idx]);
        idx++;
      }
      txn.procDefStruct = pds;
      // The clone gets the adapter but no connection, and its needRollback starts false.
      txn.dbAdapter = dbAdapter;
      txn.oldName = oldName;
    }
    catch (Exception e){
      ServerOperationFailed sof = new ServerOperationFailed(10400, e);
      dLog.prn(0, "cloneTransaction: " + sof);
      throw sof;
    }
    return txn;
  }

  /**
   * Sets only svcs and the logger; dbAdapter, procDefStruct and both tables stay null until a
   * caller such as cloneTransaction fills them, so update and add must not be called before that.
   */
  public ProcessDefinitionTxn(ServerEnvServices svcs) 
  {
    this.svcs = svcs;
    dLog = new DebugLog("ProcessDefinitionTxn");
    if ( DebugLog.TRACE_INF ) dLog.prn("ProcessDefinitionTxn()");
  }     
  
}
