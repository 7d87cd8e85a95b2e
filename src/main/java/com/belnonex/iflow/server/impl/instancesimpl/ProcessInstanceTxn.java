/*
 * Holds the in-memory state of one workflow process instance while it is being enacted, and writes
 * that state back through a DbAdapter. One constructor loads the instance by id and another
 * inserts a caller-built instance; both index activities and arrows by instance id and decode the
 * UTF-8 XML attachments and data set into NameValueSet and ProcessInstancePD objects. Callers edit
 * those fields, set dataSetModified or processStructureModified, and then call commitTransaction.
 * That call either rewrites every activity and arrow row or updates only the data set, and it
 * refreshes the UDA values named by the "__usedWithLists" data item in the same transaction. The
 * dbConnection field is shared by all the methods and is set back to null after each release.
 */
package com.belnonex.iflow.server.impl.instancesimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.impl.common.IdNameValueSet;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.metamodel.instancedata.ProcessInstancePD;
import com.belnonex.iflow.server.impl.serverimpl.TWFTransaction;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Utilities required to remember transaction while process enactment is going on
 */
public class ProcessInstanceTxn extends TWFTransaction implements Serializable {

	/**
	 * Chooses the data-set-only path in updateProcessInstance, which is taken only when
	 * processStructureModified is false.
	 */
	public boolean 					dataSetModified;
	/**
	 * When true, updateProcessInstance deletes and recreates every activity and arrow row inside
	 * one database transaction.
	 */
	public boolean					processStructureModified;
	public boolean					updateDataSet = false;
	/**
	 * Maps a Long activityInstanceId to its ActivityInstanceStruct; on a structural update
	 * procInstStruct.activities is rebuilt from this table.
	 */
	public Hashtable				activities;
	public ProcessInstancePD		PIPD;
	public IdNameValueSet			activityAttachments;	//activity Id versus activity attachments(NameValueSet)
	public ProcessInstanceStruct	procInstStruct;
	private ServerEnvServices		svcs;
	/**
	 * Decoded from procInstStruct.dataSet.value and encoded back into it on every write; it also
	 * supplies the "__usedWithLists" list of UDAs.
	 */
	public NameValueSet				dataItemValues;
	public DebugLog					dLog;
	/**
	 * Maps a Long arrowInstanceId to its ArrowInstanceStruct, mirroring the activities table.
	 */
	public Hashtable 				arrows;
	public DbAdapter				dbAdapter;
	public Hashtable				assignees;
	public boolean					reqStateChange = false;
	public Vector					changesToActivities;
	public Vector					changesToArrows;
	public String					commaSeparatedOwners;

	/**
	 * Constructor. Loads the process instance from the database.
	 * @param dbAdapter
	 * @param procInstId
	 * @param svcs 						ServerEnvServices
	 * @throws ServerOperationFailed 	
	 */
	public ProcessInstanceTxn(DbAdapter dbAdapter, long procInstId, ServerEnvServices svcs) throws ServerOperationFailed {

		// Loads the instance row, builds the id-keyed tables, then decodes the process
		// attachments, each activity's attachments and the data set, in that order; any failure is
		// thrown as ServerOperationFailed.
		this.dbAdapter = dbAdapter;
		this.svcs = svcs;

		dLog = new DebugLog("ProcessInstanceTxn");

		if(DebugLog.TRACE_INF) {
			dLog.prn("Did not find procInst in cache");
		}

		// The connection is released as soon as the read finishes, so it is not held while the XML
		// is decoded.
		try {
			dbConnection = dbAdapter.getConnection();
			procInstStruct = dbConnection.getProcessInstance(procInstId);
			dbAdapter.releaseConnection(dbConnection);
			dbConnection = null;
		}catch (Exception e) {
			// A failure during release is only logged, so the error thrown is the one from the
			// read.
			try {
			if(dbConnection != null)
				dbAdapter.releaseConnection(dbConnection);
			dbConnection = null;
			} catch(Exception ex) {
				dLog.prn(0, "ProcessInstanceTxn: " +  ex);
			}
			ServerOperationFailed sof = new ServerOperationFailed(10434, e);
			dLog.prn(0, "ProcessInstanceTxn: " +  sof);
			throw sof;
		}

		activities = new Hashtable();
		arrows = new Hashtable();

		// A repeated activityInstanceId overwrites the earlier table entry, so the table can hold
		// fewer entries than the array; for example, ids {5,5,7} give two entries.
		for (int i=0; i<procInstStruct.activities.length; i++) {
			activities.put(new Long(procInstStruct.activities[i].activityInstanceId), procInstStruct.activities[i]);
		}

		for (int i=0; i<procInstStruct.arrows.length; i++) {
			arrows.put(new Long(procInstStruct.arrows[i].arrowInstanceId), procInstStruct.arrows[i]);
		}
		
		commaSeparatedOwners = procInstStruct.owners;

		//get the attachments for the process.
		try {
			// An empty attachment array yields a fresh ProcessInstancePD instead of being parsed;
			// otherwise the bytes are read as UTF-8 XML.
			if(procInstStruct.attachments.length > 0) {
				PIPD = (ProcessInstancePD) ProcessInstancePD.convertFromXML(new String(procInstStruct.attachments, "UTF-8"));
			}
			else {
				PIPD = new ProcessInstancePD();
			}
		}catch (Exception ex) {
			ServerOperationFailed sof = new ServerOperationFailed(10070, ex);
			dLog.prn(0, "ProcessInstanceTxn: " +  sof);
			throw sof;
		}

		//get the attachments for all the activities.
		activityAttachments = new IdNameValueSet();
		// Every loaded activity gets an entry, empty when it has no attachment bytes, so
		// updateProcessInstance can look up a set for each activity.
		for (int i=0; i<procInstStruct.activities.length; i++) {
			NameValueSet nvset = null;
			try {
				if(procInstStruct.activities[i].attachments.length > 0) {
					nvset  = (NameValueSet) NameValueSet.convertFromXML(new String(procInstStruct.activities[i].attachments, "UTF-8"));
				}
				else {
					nvset  = new NameValueSet();
				}

				activityAttachments.addNameValueSet(procInstStruct.activities[i].activityInstanceId, nvset);
			}catch (Exception ex) {
				ServerOperationFailed sof = new ServerOperationFailed(10070, ex);
				dLog.prn(0, "ProcessInstanceTxn: " +  sof);
				throw sof;
			}
		}

		//create the data item value list
		try {
			// Unlike the attachments, the data set bytes are parsed with no empty-array check; any
			// parse failure is thrown with its own error code.
			dataItemValues = (NameValueSet)NameValueSet.convertFromXML(new String(procInstStruct.dataSet.value, "UTF-8"));
		}
		catch (Exception ex) {
			ServerOperationFailed sof = new ServerOperationFailed(10436, ex);
			dLog.prn(0, "ProcessInstanceTxn: " +  sof);
			throw sof;
		}
	}
	
	/**
	 * Constructor. Creates the process instance in the database.
	 * @param dbAdapter
	 * @param procInstStruct
	 * @param svcs 						ServerEnvServices
	 * @param dataItemValues			Actual data
	 * @param pipd						ProcessInstancePD					
	 * @throws ServerOperationFailed 	
	 */
	public ProcessInstanceTxn (DbAdapter dbAdapter, ProcessInstanceStruct procInstStruct,
							   ServerEnvServices svcs, NameValueSet dataItemValues, ProcessInstancePD pipd) throws ServerOperationFailed {

		// Inserts the given struct first, then builds the same tables as the loading constructor;
		// PIPD comes from the caller rather than from procInstStruct.attachments.
		this.dbAdapter = dbAdapter;
		this.procInstStruct = procInstStruct;
		this.svcs = svcs;

		dLog = new DebugLog("ProcessInstanceTxn");

		if(DebugLog.TRACE_INF) {
			dLog.prn("ProcessInstanceTxn(DBAdapter, ProcessInstanceStruct)");
		}

		try {
			dbConnection = dbAdapter.getConnection();
			dbConnection.createProcessInstance(procInstStruct);
			dbAdapter.releaseConnection(dbConnection);
			dbConnection = null;
		}catch (Exception e) {
			try {
			if(dbConnection != null)
				dbAdapter.releaseConnection(dbConnection);
			dbConnection = null;
			} catch(Exception ex) {
				dLog.prn(0, "ProcessInstanceTxn: " +  ex);
			}
			ServerOperationFailed sof = new ServerOperationFailed(10434, e);
			dLog.prn(0, "ProcessInstanceTxn: " +  sof);
			throw sof;
		}

		activities = new Hashtable();
		arrows = new Hashtable();

		for (int i=0; i<procInstStruct.activities.length; i++) {
			activities.put(new Long(procInstStruct.activities[i].activityInstanceId), procInstStruct.activities[i]);
		}

		for (int i=0; i<procInstStruct.arrows.length; i++) {
			arrows.put(new Long(procInstStruct.arrows[i].arrowInstanceId), procInstStruct.arrows[i]);
		}

		commaSeparatedOwners = procInstStruct.owners;
		PIPD = pipd;

		//get the attachments for all the activities.
		activityAttachments = new IdNameValueSet();
		for (int i=0; i<procInstStruct.activities.length; i++) {
			NameValueSet nvset = null;
			try {
				if(procInstStruct.activities[i].attachments.length > 0) {
					nvset  = (NameValueSet) NameValueSet.convertFromXML(new String(procInstStruct.activities[i].attachments, "UTF-8"));
				}
				else {
					nvset  = new NameValueSet();
				}

				activityAttachments.addNameValueSet(procInstStruct.activities[i].activityInstanceId, nvset);
			}catch (Exception ex) {
				ServerOperationFailed sof = new ServerOperationFailed(10070, ex);
				dLog.prn(0, "ProcessInstanceTxn: " +  sof);
				throw sof;
			}
		}

		// This must be set before createUdaValues runs, because that method reads
		// "__usedWithLists" from dataItemValues.
		this.dataItemValues = dataItemValues;
		/* Create the embedded UDA list (field '__usedWithLists'). */
		try {
			// UDA rows are created on a second connection, taken after the first one has been
			// released.
			dbConnection = dbAdapter.getConnection();
			createUdaValues(dbConnection);
			dbAdapter.releaseConnection(dbConnection);
			dbConnection = null;
		} catch (Exception e) {
			try {
				if (dbConnection != null) {
					dbAdapter.releaseConnection(dbConnection);
				}
				dbConnection = null;
			} catch(Exception ex) {
				dLog.prn(0, "ProcessInstanceTxn: " +  ex);
			}
			ServerOperationFailed sof = new ServerOperationFailed(10434, e);
			dLog.prn(0, "ProcessInstanceTxn: " +  sof);
			throw sof;
		}
	}

	/**
	 * A bare instance for cloneTransaction, which assigns every other field itself; until then
	 * PIPD, the tables and procInstStruct are null.
	 */
	public ProcessInstanceTxn(ServerEnvServices svcs) {

		dLog = new DebugLog("ProcessInstanceTxn");
		this.svcs = svcs;
	}

	public synchronized void updateProcessInstance() throws ServerOperationFailed {
		//updating the ProcessInstanceStruct with ArrowInstances, ActivityInstances
		//and the data item value list

		boolean calledBeginTxn = false;
		try
		{
			// The data set is encoded before the modification flags are checked, so procInstStruct
			// holds the current values even when nothing is written.
			procInstStruct.dataSet.value = NameValueSet.convertToXML(dataItemValues).getBytes("UTF-8");

			if(processStructureModified) {
				dbConnection = dbAdapter.getConnection();
				dbConnection.beginTransaction();
				calledBeginTxn = true;

				//delete the existing activities from the DB
				for(int i=0; i<procInstStruct.activities.length; i++) {
					dbConnection.deleteActivityInstance(procInstStruct.activities[i].activityInstanceId);
				}
				//copy the list of activities from the hashtable
				ActivityInstanceStruct[] newActivities = new ActivityInstanceStruct[activities.size()];
				int k = 0;
				for (Enumeration list = activities.elements(); list.hasMoreElements(); ) {
					ActivityInstanceStruct ais = (ActivityInstanceStruct)list.nextElement();
					// Each activity's attachment set is serialized into its struct just before the
					// row is recreated, so edits to activityAttachments are saved here.
					NameValueSet nvset = activityAttachments.getNameValueSet(ais.activityInstanceId);
					try {
						ais.attachments = NameValueSet.convertToXML(nvset).getBytes("UTF-8");
					}catch (Exception ex) {
						ServerOperationFailed sof = new ServerOperationFailed(10068, ex);
						dLog.prn(0, "updateProcessInstance: " +  sof);
						throw sof;
					}
					dbConnection.createActivityInstance(ais);
					newActivities[k++] = ais;
				}
				// Replacing the array makes the next structural update delete exactly the rows
				// created now.
				procInstStruct.activities = newActivities;

				//delete the existing arrows from the DB
				for(int i=0; i<procInstStruct.arrows.length; i++) {
					dbConnection.deleteArrowInstance(procInstStruct.arrows[i].arrowInstanceId);
				}
				//copy the list of arrows from the hashtable
				ArrowInstanceStruct[] newArrows = new ArrowInstanceStruct[arrows.size()];
				k = 0;
				for (Enumeration list = arrows.elements(); list.hasMoreElements(); ) {
					ArrowInstanceStruct arwis = (ArrowInstanceStruct)list.nextElement();
					dbConnection.createArrowInstance(arwis);
					newArrows[k++] = arwis;
				}
				procInstStruct.arrows = newArrows;

				//convert the process Attachment Info Object to byte array.
				procInstStruct.attachments = ProcessInstancePD.convertToXML(PIPD).getBytes("UTF-8");

				// The struct returned by the services call replaces procInstStruct. The UDA update
				// and the commit follow on the same connection, so all of them commit or roll back
				// together.
				procInstStruct = svcs.updateProcessInstance(procInstStruct, dbConnection, false, null, -1L, -1);
				updateUdaValues(dbConnection);
				dbConnection.commitTransaction();
				// Clearing the flag after the commit stops the finally block from rolling back
				// committed work.
				calledBeginTxn = false;
			}
			else if(dataSetModified) {
				// Only the process row, the data set and the UDAs are written here; activity and
				// arrow rows are left untouched.
				dbConnection = dbAdapter.getConnection();
				dbConnection.beginTransaction();
				calledBeginTxn = true;
				updateForEnactment(dbConnection);
				dbConnection.commitTransaction();
				calledBeginTxn = false;
			}
			else {

				//No state changes happened, so just return
				if(DebugLog.TRACE_INF) {
					dLog.prn("Both ProcessDataSet and ProcessStructure are not modified, not doing anything");
				}
			}
		}
		catch (Exception e) {
			// A ServerOperationFailed from an inner step is rethrown unchanged, which keeps its
			// specific error code; any other exception is wrapped.
			if(e instanceof ServerOperationFailed) {
				throw (ServerOperationFailed)e;
			}

			ServerOperationFailed sof = new ServerOperationFailed(10071, e);
			dLog.prn(0, "updateProcessInstance: " +  sof);
			throw sof;
		}
		finally {
			// Rolls back only when a transaction was begun but not committed, then releases the
			// connection in every case. An exception thrown here replaces any exception that is
			// already propagating.
			try {
				if(calledBeginTxn) {
					dbConnection.rollbackTransaction();
				}
				dbAdapter.releaseConnection(dbConnection);
				dbConnection = null;
			} catch (Exception e) {
				ServerOperationFailed sof = new ServerOperationFailed(10434, e);
				dLog.prn(0, "updateProcessInstance: " +  sof);
				throw sof;
			}
		}
	}

	public void updateForEnactment(DbConnection dbConnection) throws ServerOperationFailed {
		// Passes null for both the consumer type and the modified-id table.
		updateForEnactment(dbConnection, null, null);
	}

	/**
	 * Update DB after process enactment or activity state change.
	 * parameter dbConnection - DbConnection
	 */
	public void updateForEnactment(DbConnection dbConnection, DbObjectTypeEnum consumerType, Hashtable modifiedIdTable) throws ServerOperationFailed {
		// Encodes PIPD and the data items, writes the data set row, and then hands the struct to
		// the services layer, keeping the struct it returns. It neither begins nor commits a
		// transaction, so the caller owns the transaction boundaries.
		try {
			procInstStruct.attachments = ProcessInstancePD.convertToXML(PIPD).getBytes("UTF-8");
			procInstStruct.dataSet.value = NameValueSet.convertToXML(dataItemValues).getBytes("UTF-8");
			dbConnection.updateProcessDataSet(procInstStruct.dataSet);
			procInstStruct = svcs.updateProcessInstance(procInstStruct, dbConnection, false, null, -1L, -1, consumerType, modifiedIdTable);
		} catch (Exception ex) {
			if (ex instanceof ServerOperationFailed) {
				throw (ServerOperationFailed)ex;
			}
			ServerOperationFailed sof = new ServerOperationFailed(10071, ex);
			dLog.prn(0, "updateForEnactment: " +  sof);
			throw sof;
		}
		// Runs outside the try block, so its ServerOperationFailed propagates as-is.
		updateUdaValues(dbConnection);
	}

	/* Decondense the embedded UDA field '__usedWithLists' into a list of UDAs. */
	private NameValueStruct[] getUdasUsedWithLists() {
		// The field's value is a comma-separated list of data item names, and each name is
		// resolved in dataItemValues. Empty tokens are skipped by StringTokenizer, names that
		// resolve to nothing are dropped, and the order is kept. For example, "a,,b,c" with no
		// item c yields [a, b]. Names are not trimmed, so "a, b" looks up " b".
		NameValueStruct udaCSL = dataItemValues.get("__usedWithLists");
		if (udaCSL == null) {
			// When the field is absent the array is empty, and both UDA writers return without
			// touching the database.
			return new NameValueStruct[0];
		}
		StringTokenizer st = new StringTokenizer(udaCSL.ve.value, ",");
		Vector udaVector = new Vector();
		String udaName = null;
		NameValueStruct uda = null;
		while (st.hasMoreElements()) {
			udaName = st.nextToken();
			uda = dataItemValues.get(udaName);
			if (uda != null) {
				udaVector.add(uda);
			}
		}
		int size = udaVector.size();
		NameValueStruct[] udaArray = new NameValueStruct[size];
		for (int i=0; i<size; i++) {
			udaArray[i] = (NameValueStruct)udaVector.elementAt(i);
		}
		return udaArray;
	}

	/**
	 * Inserts the listed UDA values for this instance id. An empty list is a no-op, and a failure
	 * is wrapped in its own error code.
	 */
	private void createUdaValues(DbConnection dbConnection) throws ServerOperationFailed {
		NameValueStruct[] udaArray = getUdasUsedWithLists();
		if (udaArray.length == 0) {
			return;
		}
		try {
			dbConnection.createUdaValues(procInstStruct.processInstanceId, udaArray);
		} catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(10044, e);
			dLog.prn(0, "createUdaValues: " +  sof);
			throw sof;
		}
	}

	/**
	 * Same as createUdaValues but updates existing values, using a separate error code.
	 */
	private void updateUdaValues(DbConnection dbConnection) throws ServerOperationFailed {
		NameValueStruct[] udaArray = getUdasUsedWithLists();
		if (udaArray.length == 0) {
			return;
		}
		try {
			dbConnection.updateUdaValues(procInstStruct.processInstanceId, udaArray);
		} catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(10050, e);
			dLog.prn(0, "updateUdaValues: " +  sof);
			throw sof;
		}
	}

	//create the process instance with its activities and arrows in the DB
	public synchronized void addProcessInstance() throws ServerOperationFailed{

		// The arrays are rebuilt from the tables in Hashtable enumeration order, which need not
		// match the order of insertion.
		int count = activities.size();
		procInstStruct.activities = new ActivityInstanceStruct[count];
		Enumeration list = activities.elements();

		int index = 0;

		while(list.hasMoreElements()) {

			procInstStruct.activities[index++] = (ActivityInstanceStruct)list.nextElement();
		}

		count = arrows.size();
		procInstStruct.arrows = new ArrowInstanceStruct[count];
		list = arrows.elements();

		index = 0;

		while(list.hasMoreElements()) {

			procInstStruct.arrows[index++] = (ArrowInstanceStruct)list.nextElement();
		}

		try {
			// The insert runs on its own connection without beginTransaction, and the connection
			// is released immediately afterwards.
			dbConnection = dbAdapter.getConnection();
			dbConnection.createProcessInstance(procInstStruct);
			dbAdapter.releaseConnection(dbConnection);
			dbConnection = null;
		}catch (Exception e) {
			try {
			if(dbConnection != null)
				dbAdapter.releaseConnection(dbConnection);
			}
			catch (Exception ex) {
				dLog.prn(0, "addProcessInstance: " +  ex);
			}
			ServerOperationFailed sof = new ServerOperationFailed(10033, e);
			dLog.prn(0, "addProcessInstance: " +  sof);
			throw sof;
		}
	}

	public void startTransaction() throws ServerOperationFailed {
		// Always throws, so this transaction cannot be started explicitly; the constructors
		// already connect it to the database.
		throw new ServerOperationFailed(10066, "startTransaction");
	}

	public void commitTransaction() throws ServerOperationFailed {
		// What gets written depends on the two modification flags; with neither set, only the
		// in-memory data set bytes are refreshed.
		updateProcessInstance();
	}

	/**
	 * Does nothing, so in-memory edits stay on this object and nothing is written or rolled back.
	 */
	public void cancelTransaction() throws ServerOperationFailed {
	}

	public synchronized TWFTransaction cloneTransaction() throws ServerOperationFailed {

		// Builds a second transaction over the same instance. The attachment sets, processInfo and
		// activityAttachments end up as the same objects as this one's, because the fresh objects
		// created first are immediately overwritten.
		ProcessInstanceTxn txn = new ProcessInstanceTxn(svcs);

		txn.PIPD = new ProcessInstancePD();
		txn.PIPD.attachments = new NameValueSet();
		txn.PIPD.attachments = this.PIPD.attachments;
		txn.PIPD.processInfo = new Hashtable();
		txn.PIPD.processInfo = this.PIPD.processInfo;
		txn.activityAttachments = new IdNameValueSet();
		txn.activityAttachments = this.activityAttachments;
		txn.commaSeparatedOwners = this.commaSeparatedOwners;
		txn.activities = new Hashtable();
		txn.arrows = new Hashtable();

		// Scalar fields are copied, while the attachment and data set byte arrays are the same
		// array objects as in this struct.
		ProcessInstanceStruct pis = new ProcessInstanceStruct();
		pis.processInstanceId = procInstStruct.processInstanceId;
		pis.processDefinitionId = procInstStruct.processDefinitionId;
		pis.sequenceId = procInstStruct.sequenceId;
		pis.parentId = procInstStruct.parentId;
		pis.state = procInstStruct.state;
		pis.initiator = procInstStruct.initiator;
		pis.priority = procInstStruct.priority;
		pis.label = procInstStruct.label;
		pis.createdTime = procInstStruct.createdTime;
		pis.closedTime = procInstStruct.closedTime;
		pis.attachments = procInstStruct.attachments;
		pis.title = procInstStruct.title;
		pis.description = procInstStruct.description;
		pis.owners = procInstStruct.owners;
		pis.parentProcessURI = procInstStruct.parentProcessURI;
		pis.activities = new ActivityInstanceStruct[procInstStruct.activities.length];
		pis.arrows = new ArrowInstanceStruct[procInstStruct.arrows.length];

		pis.dataSet = new DataSetInstanceStruct();
		pis.dataSet.instanceId = pis.processInstanceId;
		pis.dataSet.value = procInstStruct.dataSet.value;

		pis.customFields = new NameValueStruct[procInstStruct.customFields.length];
		// The customFields copy is a new array that holds the same element objects.
		System.arraycopy(procInstStruct.customFields, 0, pis.customFields, 0, procInstStruct.customFields.length);
		// The clone starts with no timers, both on the process and on each activity.
		pis.timers = new TimerInstanceStruct[0];

		// Each activity gets a new struct. The clone's table is filled from
		// procInstStruct.activities, not from this.activities, so activities added to the table
		// since the last load or write are not included here.
		for(int i=0; i<procInstStruct.activities.length; i++) {

			pis.activities[i] = new ActivityInstanceStruct();
			long aid = procInstStruct.activities[i].activityInstanceId;
			pis.activities[i].activityInstanceId = aid;
			pis.activities[i].activityLabel = procInstStruct.activities[i].activityLabel;
			pis.activities[i].state = procInstStruct.activities[i].state;
			pis.activities[i].processInstanceId = procInstStruct.activities[i].processInstanceId;
			pis.activities[i].activityDefinitionId = procInstStruct.activities[i].activityDefinitionId;
			pis.activities[i].subProcessInstanceId = procInstStruct.activities[i].subProcessInstanceId;
			pis.activities[i].subProcessInstanceURI = procInstStruct.activities[i].subProcessInstanceURI;
			pis.activities[i].privateData = procInstStruct.activities[i].privateData;
			pis.activities[i].attachments = procInstStruct.activities[i].attachments;
			pis.activities[i].customFields = procInstStruct.activities[i].customFields;
			pis.activities[i].typeId = procInstStruct.activities[i].typeId;
			// Overwrites the value copied two lines earlier, so every cloned activity carries the
			// process id of the clone.
			pis.activities[i].processInstanceId = pis.processInstanceId;
			//Set the due date as available in the procInstStruct
			pis.activities[i].dueDateExpirationTime = procInstStruct.activities[i].dueDateExpirationTime;
			// An activity without a data set keeps a null dataSet in the clone.
			if(procInstStruct.activities[i].dataSet != null) {

				pis.activities[i].dataSet = new DataSetInstanceStruct();
				pis.activities[i].dataSet.instanceId = pis.activities[i].activityInstanceId;
				pis.activities[i].dataSet.value = procInstStruct.activities[i].dataSet.value;
			}
			pis.activities[i].timers = new TimerInstanceStruct[0];
			txn.activities.put(new Long(pis.activities[i].activityInstanceId), pis.activities[i]);
		}

		for(int j=0; j<procInstStruct.arrows.length; j++) {

			pis.arrows[j] = new ArrowInstanceStruct();
			pis.arrows[j].arrowInstanceId = procInstStruct.arrows[j].arrowInstanceId;
			pis.arrows[j].processInstanceId = procInstStruct.arrows[j].processInstanceId;
			pis.arrows[j].arrowDefinitionId = procInstStruct.arrows[j].arrowDefinitionId;
			pis.arrows[j].state = procInstStruct.arrows[j].state;
			pis.arrows[j].srcActivityInstanceId = procInstStruct.arrows[j].srcActivityInstanceId;
			pis.arrows[j].targetActivityInstanceId = procInstStruct.arrows[j].targetActivityInstanceId;
			pis.arrows[j].label = procInstStruct.arrows[j].label;

			// Arrows are keyed by arrowInstanceId like those in the source table; their structs
			// are new objects, just as the activities are.
			txn.arrows.put(new Long(pis.arrows[j].arrowInstanceId), pis.arrows[j]);
		}

		txn.procInstStruct = pis;

		try {
			// The data items come from getCloneObject rather than being shared by reference,
			// unlike the attachment sets above.
			txn.dataItemValues = (NameValueSet)dataItemValues.getCloneObject();
		}
		catch(Exception ce) {
			ServerOperationFailed sof = new ServerOperationFailed(10062, ce);
			dLog.prn(0, "cloneTransaction: " +  sof);
			throw sof;
		}

		txn.dLog = new DebugLog("ProcessInstanceTxn");
		// The clone uses the same DbAdapter; it received svcs through its constructor.
		txn.dbAdapter = this.dbAdapter;
		
		// Reached only when procInstStruct held no activities. The clone then gets copies of
		// this transaction's activity and arrow hashtables.
		if(txn.activities.size() == 0) {
			dLog.prn(1, "cloneTransaction: Rebuilding activities and arrows " + txn.activities.size() + " " + this.activities.size());
			//copy the list of activities from the hashtable
			txn.activities = new Hashtable(this.activities);
			// Here the new tables hold the same struct objects as this transaction, so edits to an
			// activity show in both. The arrows are replaced as well, even when the array had
			// arrows, because the check looks only at activities.
			ActivityInstanceStruct[] newActivities = new ActivityInstanceStruct[activities.size()];
			int k = 0;
			for (Enumeration list = activities.elements(); list.hasMoreElements(); ) {
				ActivityInstanceStruct ais = (ActivityInstanceStruct)list.nextElement();
				newActivities[k++] = ais;
			}
			pis.activities = newActivities;

			//copy the list of arrows from the hashtable
			txn.arrows = new Hashtable(this.arrows);
			ArrowInstanceStruct[] newArrows = new ArrowInstanceStruct[arrows.size()];
			k = 0;
			for (Enumeration list = arrows.elements(); list.hasMoreElements(); ) {
				ArrowInstanceStruct arwis = (ArrowInstanceStruct)list.nextElement();
				newArrows[k++] = arwis;
			}
			pis.arrows = newArrows;		
		}
		return txn;
	}
}
