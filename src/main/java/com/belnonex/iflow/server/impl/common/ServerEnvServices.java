/*
 * Holds the server-wide services, adapters and engines that the rest of the server reaches through
 * public fields. The constructor stores the database, framework, e-mail and SMS adapters and the
 * system environment and creates the ErrorMessage. Other fields such as nm are assigned from
 * outside, and the definition updates need nm before they can push notifications. testLogin checks
 * the configured server credentials against the framework. The update methods write process
 * definitions, trigger definitions and process instances through a connection the caller supplies
 * and keep sequence ids in step.
 */
package com.belnonex.iflow.server.impl.common;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.ddframework.intf.DdFramework;
import com.belnonex.iflow.diradapter.intf.DirSession;
import com.belnonex.iflow.filelistener.FileListener;
import com.belnonex.iflow.notificationadapters.emailadapter.intf.EmailAdapter;
import com.belnonex.iflow.notificationadapters.smsadapter.intf.SmsAdapter;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.impl.actionagent.AgentManager;
import com.belnonex.iflow.server.impl.globalnotification.GNAgent;
import com.belnonex.iflow.server.impl.memorymgmt.LifeCycleController;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationEngine;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.server.impl.serverimpl.Authenticator;
import com.belnonex.iflow.server.impl.serverimpl.ObjectIDFactory;
import com.belnonex.iflow.server.impl.serverimpl.TriggerHandler;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimerEngine;
import com.belnonex.iflow.server.impl.wfengine.FlowEngine;
import com.belnonex.iflow.server.intf.NotificationAgent;
import com.belnonex.iflow.server.intf.Server;
import com.belnonex.iflow.server.intf.TWFScriptExtension;

import java.io.Serializable;
import java.util.Hashtable;

/* ************************************************************
 * Instance of this class is common to all threads.
 * ************************************************************/
public final class ServerEnvServices
    implements Serializable
{
    public TWFScriptExtension     scriptExtension;
    public ErrorMessage           em;
    public LifeCycleController    lc;
    public Authenticator          au;
    public FlowEngine             fe;
    public TimerEngine            te;
    public NotificationEngine     ne;
    public GNAgent                gna;
    public ObjectIDFactory        dbObjectIDFactory;
    public NotificationAgent      nm;
    public SystemEnvironment      sysEnv;
    public DirSession 			  dirSession;
	/**
	 * Static, so all instances share one adapter and each constructor call replaces it for every
	 * one of them.
	 */
	public static DbAdapter       dbAdapter;
    public DdFramework            ddFramework;
    public EmailAdapter           smtpEmailAdapter;
	public SmsAdapter             smsAdapter;
	public Server				  iflowServer;    
    /**
     * Client id from the last successful testLogin; a value of zero is treated as a failed login.
     */
    public long                   ddFrameworkClientId;
    public AgentManager           agentMngr;
    public TriggerHandler         trgrHandler;
    
    public FileListener fileListener;
    
    private DebugLog              debugLog          = new DebugLog(
                                                              "ServerEnvServices");                       //$NON-NLS-1$

    public ServerEnvServices(
        DbAdapter dbAdapter,
        DdFramework ddFramework,
        EmailAdapter smtpEmailAdapter,
        SmsAdapter smsAdapter,
        SystemEnvironment sysEnv)
    {
        ServerEnvServices.dbAdapter = dbAdapter;
        this.ddFramework = ddFramework;
        this.smtpEmailAdapter = smtpEmailAdapter;
        this.smsAdapter = smsAdapter;
        this.sysEnv = sysEnv;

        em = new ErrorMessage();
    }

    /**
     * Logs in with the server user name and password from SystemEnvironment to prove the
     * credentials work, and keeps the returned client id.
     */
    public void testLogin()
        throws ServerOperationFailed
    {
        // check if the TWFServerPassword is set.
        if (SystemEnvironment.vTWFServerPassword.length() < 1)
        {
            ServerOperationFailed sof = new ServerOperationFailed(
                                            10121);
            throw sof;
        }

        // Using the user name and password provided for the server -
        // test run a login. if login fails - an exception is thrown.
        try
        {
            ddFrameworkClientId = ddFramework.login(
                                      SystemEnvironment.vTWFServerUserName,
                                      SystemEnvironment.vTWFServerPassword);

            // The catch below also takes this 10125 error, since it is an Exception, and rethrows
            // it wrapped under 10121, so callers see 10121 for both kinds of failure.
            if (ddFrameworkClientId == 0)
            {
                debugLog.prn(0,
                             "Server login with TWFServerUserName/TWFServerPassword=" //$NON-NLS-1$
                             + SystemEnvironment.vTWFServerUserName + "/"             //$NON-NLS-1$
                             + "***" + " failed.");    //$NON-NLS-1$   //$NON-NLS-2$

                ServerOperationFailed sof = new ServerOperationFailed(
                                                10125,
                                                "See the DDFrameWorkAdapter log for more details."); //$NON-NLS-1$
                throw sof;
            }
        }
        catch (Exception ex)
        {
            ServerOperationFailed sof = new ServerOperationFailed(
                                            10121, ex);
            debugLog.prn(0, sof);
            throw sof;
        }
    }
    
    public void setServerRef(Server iflowServer)   {
    	this.iflowServer = iflowServer;
    }
    
    public ObjectIDFactory getObjectIDFactory() {
    	return this.dbObjectIDFactory;
    }

    /**
     * Returns the same struct it was given, now carrying the raised sequence id.
     */
    public ProcessDefinitionStruct updateProcessDefinition(
        ProcessDefinitionStruct pds,
        DbConnection dbConnection)
        throws ServerOperationFailed
    {
        try
        {
            dbConnection.updateProcessDefinition(pds);

            // The id is raised after the database write, so the struct passed to the write still
            // holds 7 while the notification and the returned struct carry 8.
            pds.sequenceId++;

            NotificationInfo ni = new NotificationInfo();

            SQNotificationData nd = new SQNotificationData();
            nd.eventType = NotificationTypeEnum.Modify.value();
            nd.eventClass = NotificationClassEnum.SequenceId.value();
            nd.procDefId = pds.processDefinitionId;
            nd.sequenceId = pds.sequenceId;
            nd.objectType = NotificationClassEnum.ProcessDefinition.value();
            ni.data = nd;
            ni.serializedData = new byte[0];
            ni.serializedData = SQNotificationData.convertToByteArray(nd);
            // nm must be set before this is called; a null nm ends in the catch as code 10007, the
            // same as a failed write.
            nm.push(ni);
        }
        catch (Exception ex)
        {
            ServerOperationFailed sof = new ServerOperationFailed(
                                            10007, ex);
            debugLog.prn(0, "updateProcessDefinition: " + sof.getMessage()); //$NON-NLS-1$
            throw sof;
        }

        return pds;
    }

    /**
     * Follows the write-then-notify pattern of updateProcessDefinition, but leaves the trigger's
     * sequence id unchanged and returns nothing.
     */
    public void updateTriggerState(
        TriggerDefinitionStruct tds,
        DbConnection dbConnection)
        throws ServerOperationFailed
    {
        try
        {
            dbConnection.updateTriggerDefinition(tds);

            NotificationInfo ni = new NotificationInfo();

            SQNotificationData nd = new SQNotificationData();
            nd.eventType = NotificationTypeEnum.Modify.value();
            nd.eventClass = NotificationClassEnum.SequenceId.value();
            nd.procDefId = tds.processDefinitionId;
            // A trigger change is announced against its process definition with Integer.MAX_VALUE,
            // 2147483647, in place of a real sequence id.
            nd.sequenceId = Integer.MAX_VALUE;
            nd.objectType = NotificationClassEnum.ProcessDefinition.value();
            ni.data = nd;
            ni.serializedData = new byte[0];
            ni.serializedData = SQNotificationData.convertToByteArray(nd);
            nm.push(ni);
        }
        catch (Exception ex)
        {
            ServerOperationFailed sof = new ServerOperationFailed(
                                        10007, ex);
            debugLog.prn(0, "updateProcessDefinition: " + sof.getMessage()); //$NON-NLS-1$
            throw sof;
        }
    }

    public ProcessInstanceStruct updateProcessInstance(
        ProcessInstanceStruct pis,
        DbConnection dbConnection,
        boolean onlyStateChange,
        DbObjectTypeEnum objectType,
        long id,
        int value)
        throws ServerOperationFailed
    {	
    	// Passes a null consumer type and a null modified-id table to the full overload.
    	return updateProcessInstance(pis, dbConnection, onlyStateChange, objectType, id, value, null, null);
    }
    
    public ProcessInstanceStruct updateProcessInstance(
        ProcessInstanceStruct pis,
        DbConnection dbConnection,
        boolean onlyStateChange,
        DbObjectTypeEnum objectType,
        long id,
        int value,
    	DbObjectTypeEnum consumerType,
    	Hashtable modifiedIdTable)
        throws ServerOperationFailed
    {
        try
        {
            // Incremented before the write, so if the write fails the caller's struct keeps the
            // raised id while 10007 is thrown.
            pis.sequenceId++;

            // A state-only change writes just objectType, id and value through updatePFState and
            // leaves the rest of pis unwritten; otherwise those three arguments are ignored and
            // the whole instance is written with consumerType and modifiedIdTable.
            if (onlyStateChange)
            {
                dbConnection.updatePFState(objectType, id, value);
            }
            else
            {
                dbConnection.updateProcessInstance(pis, consumerType, modifiedIdTable);
            }
        }
        catch (Exception ex)
        {
            ServerOperationFailed sof = new ServerOperationFailed(
                                        10007, ex);
            debugLog.prn(0, "updateProcessInstance: " + sof.getMessage()); //$NON-NLS-1$
            throw sof;
        }

        // Unlike the definition and trigger updates, an instance update pushes no notification.
        return pis;
    }
}
