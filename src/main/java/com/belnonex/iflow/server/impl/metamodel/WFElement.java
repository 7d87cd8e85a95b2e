/*
 * Defines the contract for metamodel objects that take a workflow event and a database connection
 * and return an EventSet from handleEvent. It also holds constants shared by those objects and
 * their callers: the metamodel type enums, -1 sentinels for missing ids, persisted field names,
 * empty defaults, and the event-type strings. Most event types start with a double underscore.
 * Some names share a value, so a string comparison cannot tell those names apart.
 */
package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;

import java.rmi.RemoteException;

public interface WFElement
{
	//types of metamodel objects
	public static final DbObjectTypeEnum METATYPE_ACTIVITY = DbObjectTypeEnum.ActivityType;
	public static final DbObjectTypeEnum METATYPE_ARROW = DbObjectTypeEnum.ArrowType;
	public static final DbObjectTypeEnum METATYPE_PROCESS = DbObjectTypeEnum.ProcessType;
	public static final DbObjectTypeEnum METATYPE_TIMERTYPE = DbObjectTypeEnum.TimerType;
	
	/**
	 * -1 marks the absence of a process instance.
	 */
	public static final long INVALID_PROCESS_INSTANCE_ID = -1;
	
    public static final String ACTIVITY_INSTANCE_ID_FIELD_NAME = "activityInstanceId";
            
    /**
     * Activity and process state use the same field name, "state", as PROCESS_STATE_FIELD_NAME
     * shows.
     */
    public static final String ACTIVITY_STATE_FIELD_NAME = "state";
    public static final String HISTORY_ID_FIELD_NAME = "historyId";
    public static final String HISTORY_STATE_FIELD_NAME = "isHandled";
	/**
	 * A zero-length array can't be modified, so one instance can be shared by every user.
	 */
	public static final byte[] DEFAULT_BINARY_DATA = new byte[0];

    public static final String PROCESS_INSTANCE_ID_FIELD_NAME = "processInstanceId";
    public static final String PROCESS_STATE_FIELD_NAME = "state";
    
	/**
	 * -1 stands for "no parent process".
	 */
	public static final long DEFAULT_PARENT_PROCESS_ID = -1;
	public static final int DEFAULT_EVENT_CODE = 0;
	/**
	 * Like DEFAULT_BINARY_DATA, this is a shared zero-length array with no elements to change.
	 */
	public static final NameValueStruct[] DEFAULT_CUSTOM_FIELDS = new NameValueStruct[0];
	
	// Responsible for process events
	public static final String PROCESS_EVENT_RESPONSIBLE = "__process";

	/**
	 * Has the same value as ACTIVATE_EVENT, so the default event type is an activation.
	 */
	public static final String DEFAULT_EVENT_TYPE = "__Activate";
	public static final String ACTIVATE_EVENT = "__Activate";
	public static final String DEACTIVATE_EVENT = "__Deactivate";
	public static final String PROCESS_START_EVENT_TYPE = "__Start";
	public static final String PROCESS_CLOSE_EVENT_TYPE = "__Close";
	public static final String COMMIT_EVENT = "__CommitEdit";	
	public static final String SUBPROCESS_EVENT = "__SubProcessEvent";
	public static final String ACTIVATE_EVENT_FROM_EDIT = "__EditActivate";
	public static final String DEACTIVATE_EVENT_FROM_EDIT = "__EditDeActivate";
	public static final String RESET_EVENT_FROM_EDIT = "__EditReset";

	//for suspend,resume
	public static final String PROCESS_SUSPEND_EVENT_TYPE = "__Suspend";
	/**
	 * These process suspend and resume values are the same strings as SUSPEND_EVENT_TYPE and
	 * RESUME_EVENT_TYPE below.
	 */
	public static final String PROCESS_RESUME_EVENT_TYPE = "__Resume";
	
	//for subprocess,complete,abort
	public static final String SUBPROCESS_COMPLETE_EVENT_TYPE = "__Complete";
	public static final String SUBPROCESS_ABORT_EVENT_TYPE = "__SubProcessAbort";
	/**
	 * "__Abort" and "__SubProcessAbort" are separate values, so a sub-process abort can be told
	 * apart from a process abort.
	 */
	public static final String PROCESS_ABORT_EVENT_TYPE = "__Abort";
	public static final String PROCESS_TERMINATE_EVENT_TYPE = "__Terminate";

	public static final String ACCEPT_EVENT_TYPE = "__Accept";
	public static final String START_WORK_EVENT_TYPE = "__StartWork";
	public static final String STOP_WORK_EVENT_TYPE = "__SuspendWork";
	
	public static final String DECLINE_EVENT_TYPE = "__Decline";
	public static final String REASSIGN_EVENT_TYPE = "__Reassign";
	
	public static final String TIMER_EVENT_TYPE = "__TimerEvent";
	
	public static final String SUSPEND_EVENT_TYPE = "__Suspend";
	public static final String RESUME_EVENT_TYPE = "__Resume";
	
	public static final String READ_EVENT_TYPE = "__Read";
	/**
	 * Uses a single leading underscore, unlike the other event strings in this interface.
	 */
	public static final String LOAD_ALL_UNHANDLE_EVENTS = "_LoadAllUnHandleEvents";
	public static final String PROCESS_ARCHIVE_EVENT_TYPE = "__Archive"; // archive process
	
	/**
	 * Event type for a sub process completed in another collaborating server.
	 */
	public static final String SUBPROCESS_COMPLETE_IN_COLLABORATION_SERVER_EVENT_TYPE = "__CompleteInTheOtherServer";
	
	public static final String PROCESS_CREATED = "__ProcessCreated";

	/**
	 * -1 marks a missing arrow or activity id, the same sentinel used for process instances.
	 */
	public static final long DEFAULT_ARROW_ID = -1;
	public static final long DEFAULT_ACTIVITY_ID = -1;
    /**
     * Handles one event for this metamodel object using the given connection and returns the
     * resulting EventSet; failures surface as ServerOperationFailed or RemoteException.
     */
    public EventSet handleEvent(TWFEvent event, DbConnection dbConnection) throws ServerOperationFailed, RemoteException;

    /**
     * Return the metamodel type of the object.
     * @return The metamodel type of the object.
     */
    public abstract int getMetaType();

    /**
     * A separate int classifier from getMetaType.
     */
    public abstract int getType();    
}
