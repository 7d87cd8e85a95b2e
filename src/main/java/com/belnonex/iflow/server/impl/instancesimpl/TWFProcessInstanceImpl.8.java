package com.belnonex.iflow.server.impl.instancesimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerConstants;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.definitionsimpl.ProcessDefinitionTxn;
import com.belnonex.iflow.server.impl.metamodel.EventSet;
import com.belnonex.iflow.server.impl.metamodel.ProcessType;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.metamodel.WFElement;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PINotificationData;
import com.belnonex.iflow.server.impl.serverimpl.ObjectIDFactory;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;

/**
 * svcs is transient, so it is null after default deserialization; every other field is serialized
 * with the instance.
 */
public class TWFProcessInstanceImpl implements TWFProcessInstance, TWFElement, Serializable {

	private transient ServerEnvServices  svcs                 = null; 
	private TWFProcessDefinition         procDef              = null;
	private long                         procInstId           = 0;
	private DebugLog                     dLog                 = null;
	private String[]                     ownersArray;
	private ObjectIDFactory              dbObjectIDFactory    = null;
	private PIAccessController           ac                   = null;
	
	public void start() throws RemoteException, ServerOperationFailed{

		if ( DebugLog.TRACE_INF )
			dLog.prn( "start()" );

		// A server-side start: there is no client context, so no caller check applies.
		start( null, true );
	}

	private void abort( String clientContext, boolean isServerRequest) throws RemoteException, ServerOperationFailed{

		String loginName = null; 
		// Only client requests are checked. The caller must be a process owner or a member of the
		// admin role, compared without case. A null login name matches no one and is rejected.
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
		evt.eventCode		= 0;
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
		// The event fields are pushed into its DB object here so that getDBObj() below returns
		// these values. Producer and consumer are both this process instance.
		evt.updateDBObj();
		ac.lockForEdit( clientContext, "abort" );
		
		try{
			dbConnection = ServerEnvServices.dbAdapter.getConnection();
			
			// add history section
			dbConnection.createHistory( evt.getDBObj() );
			// The history row is written before beginTransaction, so the rollback in the catch
			// below covers only the event handling that follows, not this row.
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
			// A ServerOperationFailed is passed through with its own code. Any other exception is
			// wrapped as 10434.
			if ( e instanceof ServerOperationFailed ) {
				dLog.prnEx( e, "abort" );
				throw (ServerOperationFailed)e;
			}
			ServerOperationFailed sof = new ServerOperationFailed( 10434, e );
			dLog.prn( 0, "abort: "+sof );
			throw sof;
		}finally{
			cleanUpDBConnection( dbConnection, "abort" ); 
			// The lock is taken before the try, so if lockForEdit itself throws, none of this
			// cleanup runs. The isLockedForEdit check lets cleanup run without requiring a lock to
			// still be held.
			if ( ac.isLockedForEdit() ) {
				ac.unlockForEdit( clientContext );
			}
			// Runs on every exit, including failures before handleEvent returned, so post() may
			// receive a null result.
			post( enactmentResult );
		}
	}
	

	public void abort() throws RemoteException, ServerOperationFailed{
		
		if ( DebugLog.TRACE_INF )
			dLog.prn( "abort()" );
		
		// As a server request this skips the owner/admin check, and the event is recorded as
		// SERVER_OWNED.
		abort( null, true );
	}
	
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
		// An instance with no data items returns an empty array, not null.
		AVLElement [] data = new AVLElement[ nvs.length ];
		for ( int i=0;i<nvs.length;i++ ) {
			data[i] = new AVLElement();
			data[i].name = nvs[i].name;
			data[i].ve = nvs[i].ve;
		}
		return data;
	}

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
		// The result has one entry per requested name, in the same order. A null name list throws
		// NullPointerException.
		data = new NameValueStruct[ attributeNameList.length ];
		for( int listIndex = 0; listIndex < attributeNameList.length; listIndex++ ){
			data[ listIndex ] = new NameValueStruct( txn.dataItemValues.get( attributeNameList[ listIndex ] ) );
		}
		return data;
	}
	
	public NameValueStruct[] getProcessDataSetElements( String[] attributeNameList, String clientContext ) throws RemoteException, ServerOperationFailed {
		
		if ( DebugLog.TRACE_INF )
			dLog.prn( "getProcessDataSetElements()" );
		
		return getProcessDataSetElements( attributeNameList, clientContext, false );
	}

	public NameValueStruct[] getProcessDataSetElements( String[] attributeNameList ) throws RemoteException, ServerOperationFailed{

		if ( DebugLog.TRACE_INF )
			dLog.prn( "getProcessDataSetElements()" );
		
		return getProcessDataSetElements( attributeNameList, null, true );
	}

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
			
			// This is a two-pass filter: count first, then fill an array of exactly that size. For
			// source ids [5, 7, 5] and activityId 5, count is 2 and the result holds the first and
			// third arrows.
			int count=0;
			for( i=0; i<txn.procInstStruct.arrows.length; i++ )
				if( txn.procInstStruct.arrows[i].srcActivityInstanceId == activityId )
					count++;

			oblgs = new ArrowInstanceStruct[ count ];

			for ( i=0, j=0 ; i<txn.procInstStruct.arrows.length; i++ )
				if ( txn.procInstStruct.arrows[i].srcActivityInstanceId == activityId )
					oblgs[ j++ ] = txn.procInstStruct.arrows[ i ];
		}
		catch( Exception e ) {
			ServerOperationFailed sof = new ServerOperationFailed( 10018, e );
			dLog.prn( 0, "getObligations: "+sof );
			// The wrapped 10018 error is logged in every case, but a ServerOperationFailed is
			// rethrown unchanged.
			if ( e instanceof ServerOperationFailed )
				throw (ServerOperationFailed) e;
			else
				throw sof;
		}
		finally {
			// An exception thrown while releasing replaces whatever the try block returned or
			// threw.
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

		// Unlike getObligations, nothing is reloaded here, so an empty arrows array gives an empty
		// result.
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

	public synchronized ActivityInstanceStruct getActivityInstance( long activityInstId ) throws RemoteException, ServerOperationFailed{

		if ( DebugLog.TRACE_INF )
			dLog.prn( "getActivityInstance(activityInstId = "+activityInstId+" )" );

		ActivityInstanceStruct activityInst	= null;
		// The write transaction is preferred, so edits not yet committed are visible. The read
		// transaction is used only when there is no write transaction.
		ProcessInstanceTxn txn = (ProcessInstanceTxn)ac.getTxnForWriteOp();
		if ( txn == null ) {
			txn = (ProcessInstanceTxn)ac.getTxnForReadOp();
		}
		if ( txn == null ) {
			ServerOperationFailed sof = new ServerOperationFailed( 10006 );
			dLog.prn( 0, "getActivityInstance: "+sof );
			throw sof;
		}
		// An id with no matching activity in the transaction fails with 10015 rather than
		// returning null.
		if ( ( activityInst = (ActivityInstanceStruct)txn.activities.get( new Long( activityInstId ) ) ) == null ) {
			ServerOperationFailed sof = new ServerOperationFailed( 10015, "Could not get activityInstId - "+activityInstId+" Process instanceId - "+procInstId );
			dLog.prn( 0, "getActivityInstance: "+sof );
			throw sof;
		}
		return activityInst;

	}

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
		// An unknown arrow id fails with 10214 rather than returning null.
		if ( ( arrowInst = (ArrowInstanceStruct)txn.arrows.get( new Long( arrowInstId ) ) ) == null ) {
			ServerOperationFailed sof = new ServerOperationFailed( 10214, " ID: "+arrowInstId );
			dLog.prn( 0, "getArrowInstance: "+sof );
			throw sof;
		}
		return arrowInst;		
	}
	public String[] getOwners() throws RemoteException, ServerOperationFailed {
		if (DebugLog.TRACE_INF) {
			dLog.prn("getOwners()");
		}
		
		String[] owners = null;
		DbConnection dbConnection = null;
		
		try {
			// The owner list is cached in ownersArray. A null or empty result is not treated as
			// cached, so the next call queries the database again.
			if (ownersArray == null || ownersArray.length <=0 ) {
				ProcessInstanceTxn procInstTxn;
				if( ( procInstTxn = (ProcessInstanceTxn)ac.getTxnForReadOp() ) == null )
					throw new ServerOperationFailed( 10005 );

				long processInstanceId = procInstTxn.procInstStruct.processInstanceId;
							
				dbConnection = ServerEnvServices.dbAdapter.getConnection();
				owners =  dbConnection.getProcessOwners( processInstanceId );
				this.ownersArray = owners;
				// The connection is released and nulled here so the finally block does not release
				// it a second time.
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


	public void modifyValues( int field, String value ) throws RemoteException, ServerOperationFailed{
		if( DebugLog.TRACE_INF )
			dLog.prn( 2, "modifyValues(field, value" );
		boolean modifyPriority = false;
		try{
			// Changes require the caller to hold the edit lock.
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
					// A non-numeric value throws NumberFormatException, which is wrapped as 10071
					// with the struct unchanged. An unknown field code changes nothing, but the
					// notification is still pushed.
					procInstTxn.procInstStruct.priority	= Integer.parseInt( value );
					modifyPriority = true;
					break;
				default: break;
			}
			
			// The notification is built after the assignment above, so it carries the new label
			// and priority.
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

			// Work item priorities are updated only after the push succeeds. If push throws, they
			// keep their old priority.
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
}
