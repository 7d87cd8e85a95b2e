/*
 * Queues workflow notification events and sets up their delivery by e-mail or SMS. The constructor
 * loads an optional e-mail customizer class named in the configuration. It takes the e-mail and
 * SMS adapters from the shared services and registers this agent for work-item events when either
 * channel can be used. startGNDispatcherThreads is a separate step after construction. It starts
 * the configured number of GNDispatcher threads, each given the same services and customizer.
 */
package com.belnonex.iflow.server.impl.globalnotification;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.notificationadapters.emailadapter.intf.EmailAdapter;
import com.belnonex.iflow.notificationadapters.smsadapter.intf.SmsAdapter;
import com.belnonex.iflow.server.customize.intf.GNEmailCustomizerInterface;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationAgentImpl;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.intf.NotificationAgent;

import java.io.Serializable;

public class GNAgent extends NotificationAgentImpl implements NotificationAgent, Serializable {
    private DebugLog dLog = null;
    //The actual queue which contains the events logged by the workflow server
    public Queue notificationQueue;

    //The user profile manager for the GN agent
    public UserProfileMgr upm;

    /**
     * Transient, so these references are not serialized and are null in a deserialized copy until
     * set again.
     */
    public transient ServerEnvServices svcs;
    public transient EmailAdapter emailAdapter;
    public transient SmsAdapter smsAdapter;
    private GNEmailCustomizerInterface gnEmailCustObj;
    
    private long memorySummaryNest = 0;

    /** Appends the event to the notification queue */
    public void push(NotificationInfo evt) {
        if (DebugLog.TRACE_INF)
            dLog.prn("push()");
        notificationQueue.append(evt);
    }

    public GNAgent(ServerEnvServices xSvcs) throws ServerOperationFailed {
        super();
        dLog = new DebugLog("GNAgent");
        if (DebugLog.TRACE_INF)
            dLog.prn("GNAgent()");
        svcs = xSvcs;
        notificationQueue = new Queue();
        upm = new UserProfileMgr(svcs);

        // Load the e-mail customizer class if one is configured
        Class gnEmailCustClass = null;
        // A null or empty setting means no customizer, and gnEmailCustObj stays null for the
        // dispatchers.
        if (SystemEnvironment.vTWFServerGNEmailCustomizerClass != null && !SystemEnvironment.vTWFServerGNEmailCustomizerClass.equals("")) {
            String classFileName = SystemEnvironment.vTWFServerGNEmailCustomizerClass;
            // The configured name may use path separators. Backslash is assumed, and '/' is used
            // only when one appears after the first character. For example, "com/acme/Cust"
            // becomes "com.acme.Cust".
            String delimiter = "\\";
            if (classFileName.indexOf("/") > 0)
                delimiter = "/";
            classFileName = classFileName.replace(delimiter.charAt(0), '.');
            try {
                gnEmailCustClass = Class.forName(classFileName);
                // The class needs an accessible no-argument constructor and must implement
                // GNEmailCustomizerInterface. Any failure here is rethrown as
                // ServerOperationFailed 10127, so the agent is never built.
                gnEmailCustObj = (GNEmailCustomizerInterface) gnEmailCustClass.newInstance();
            } catch (Exception e) {
                ServerOperationFailed sof = new ServerOperationFailed(10127, e);
                dLog.prn(0, "GNAgent: " + sof.getMessage());
                throw sof;
            }

        } else {
            gnEmailCustObj = null;
        }
        //Initialise the SMTPEmailAdapter
        this.emailAdapter = svcs.smtpEmailAdapter;
        //Initialise the SMSAdapter
        smsAdapter = svcs.smsAdapter;
        try {
            if (smsAdapter != null || emailAdapter != null) {
                // Because && binds tighter than ||, this registers when the SMS adapter is ready
                // or when any e-mail adapter exists. isReady is never checked for e-mail.
                if (smsAdapter != null && smsAdapter.isReady() || emailAdapter != null ) {
                    svcs.nm.registerEventClass(this, NotificationClassEnum.WorkItem);
                }
            }
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10127, e);
            dLog.prn(0, "GNAgent: " + sof.getMessage());
            throw sof;
        }
    }

    /** Initialize the email dispatch threads. */
    public void startGNDispatcherThreads() {
        Thread dispatcherThread;
        try {
            // Three outcomes: with no adapters, nothing is started. With a usable adapter, threads
            // are started. With only an SMS adapter that is not ready, the else branch logs and
            // starts nothing.
            if (emailAdapter == null && smsAdapter == null ) {
                dLog.prn(1, "SMTPAdapter/SMSAdapter not initialized, e-mail requests will be ignored. Refer to SMTPAdapter.log/SMSAdapter.log for details.");
            } else if (emailAdapter != null || smsAdapter != null && smsAdapter.isReady()){
                // A configured count of zero or less starts no threads and logs nothing.
                for (int i = 0; i < SystemEnvironment.vTWFServerGlobalNotificationDispatcherThreads; i++) {
                    if (DebugLog.TRACE_INF)
                        dLog.prn("Creating Global Notification Dispatcher Thread #" + i);
                    dispatcherThread = new Thread(new GNDispatcher(svcs, gnEmailCustObj));
                    dispatcherThread.start();
                }
            }else
                dLog.prn(1, "SMTPAdapter/SMSAdapter not initialized, e-mail requests will be ignored. Refer to SMTPAdapter.log/SMSAdapter.log for details.");
        } catch (Exception e) {
            // Failures are only logged, and any threads already started keep running.
            dLog.prn(1, "SMTPAdapter/SMSAdapter initialization exception, e-mail requests will be ignored. Refer to SMTPAdapter.log/SMSAdapter.log for details. " + e);
        }
    }
}
