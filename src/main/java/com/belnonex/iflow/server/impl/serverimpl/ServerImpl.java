/*
 * Builds the server's services into the shared ServerEnvServices and answers the three kinds of
 * login. The constructor assigns the fields one by one, and later parts read those set before
 * them, so the order of the assignments is a dependency order. Failures of optional parts (the JMS
 * publisher and listener, action agents, script-extension binding) are logged, and startup
 * continues without them. A directory adapter that never appears aborts construction with 10125.
 * All three logins delegate to the authenticator with a different agent kind, and adminLogin first
 * checks the admin role in the directory.
 */
package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.diradapter.intf.DirSession;
import com.belnonex.iflow.filelistener.FileListener;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.belnonex.iflow.server.impl.actionagent.AgentManager;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.globalnotification.GNAgent;
import com.belnonex.iflow.server.impl.jsextension.JSProcessInstanceObject;
import com.belnonex.iflow.server.impl.jsextension.JSProcessInstantiatorObject;
import com.belnonex.iflow.server.impl.jsextension.JSProcessLocatorObject;
import com.belnonex.iflow.server.impl.memorymgmt.LifeCycleController;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.notificationimpl.JmsCommandListener;
import com.belnonex.iflow.server.impl.notificationimpl.JmsPublisher;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationEngine;
import com.belnonex.iflow.server.impl.timerfactoryimpl.EnactmentTimerTask;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimerEngine;
import com.belnonex.iflow.server.impl.wfengine.FlowEngine;
import com.belnonex.iflow.server.intf.AdminUserAgent;
import com.belnonex.iflow.server.intf.ConnectorUserAgent;
import com.belnonex.iflow.server.intf.Server;
import com.belnonex.iflow.server.intf.UserAgent;

import java.io.File;
import java.rmi.Naming;
import java.rmi.server.UnicastRemoteObject;

/**
 * The workflow server. Its constructor creates the parts ServerEnvServices holds, joins them
 * and starts their threads, in this order: id factory, authenticator, directory session, life
 * cycle controller, timer engine (thread first, as posts interrupt it), flow engine,
 * notification engine and agent (JMS publisher when JmsFactory is set, and the JMS command
 * listener when JmsCommandTopic is set too), global notification
 * agent, action agents, trigger handler, script extension (bound as TWFScriptExtension) and file listener, then the event dispatchers, the
 * event that reloads unhandled history and timers, the memory monitor and the enactment
 * sweeper. TransportFactory.run() then starts the analytics threads.
 */
public class ServerImpl implements Server
{
    private transient ServerEnvServices svcs;
    private String name;
    /** The JMS command interface, started with the JMS publisher when JmsCommandTopic is set. */
    private transient JmsCommandListener jmsCommands;
    private DebugLog dLog = new DebugLog("ServerImpl");

    public ServerImpl(SystemEnvironment sysEnv, ServerEnvServices svcs, String name) throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("ServerImpl(" + name + ")");
        this.svcs = svcs;
        this.name = name;
        // The static ServerEnvServices.dbAdapter has to be set before this constructor runs, since
        // the id factory draws its ids from it.
        svcs.dbObjectIDFactory = new ObjectIDFactory(ServerEnvServices.dbAdapter);
        svcs.au = new Authenticator(svcs);
        // This call can block, retrying the RMI lookup every 10 seconds until the wait limit is
        // reached.
        svcs.dirSession = resolveDirSession();
        svcs.lc = new LifeCycleController(svcs);
        // The trigger script objects (pi, piLocator, piObj) and their EE twins reach the server statically.
        JSProcessInstanceObject.svcs = svcs;
        JSProcessLocatorObject.svcs = svcs;
        JSProcessInstantiatorObject.svcs = svcs;
        // The EE-side ServerEnvServices gets the same authenticator and life cycle controller
        // instances as this server.
        com.belnonex.iflow.commonee.ServerEnvServices.au = svcs.au;
        com.belnonex.iflow.commonee.ServerEnvServices.lc = svcs.lc;
        svcs.te = new TimerEngine(svcs);
        svcs.te.startTimerThread();
        svcs.fe = new FlowEngine(svcs);

        svcs.ne = new NotificationEngine(svcs);
        svcs.nm = TransportFactory.createNotificationAgent(svcs.ne);
        // When proactive notification is off, the engine and agent are still created, but the
        // engine is never started.
        if (SystemEnvironment.vTWFServerProactiveNotification) {
            if (SystemEnvironment.vJmsFactory != null && SystemEnvironment.vJmsFactory.length() > 0) {
                try {
                    // If the publisher fails, jmsPublisher stays unset and the engine starts
                    // without it. The command listener is still attempted afterwards.
                    svcs.ne.jmsPublisher = new JmsPublisher();
                } catch (ServerOperationFailed sof) {
                    dLog.prn(1, "JMS publisher not started: " + sof.getMessage());
                }
                if (SystemEnvironment.vJmsCommandTopic != null && SystemEnvironment.vJmsCommandTopic.length() > 0) {
                    try {
                        // If this throws, jmsCommands stays null.
                        jmsCommands = new JmsCommandListener(svcs);
                    } catch (ServerOperationFailed sof) {
                        dLog.prn(1, "JMS command listener not started: " + sof.getMessage());
                    }
                }
            }
            svcs.ne.start();
        }

        svcs.gna = new GNAgent(svcs);
        svcs.gna.startGNDispatcherThreads();
        try {
            svcs.agentMngr = new AgentManager(svcs);
            // If the AgentManager constructor throws, svcs.agentMngr stays null, which
            // getClientLoginNameFromContext checks for. If only startWIListener throws, the
            // manager is set but its listener is not running.
            svcs.agentMngr.startWIListener();
        } catch (Exception e) {
            dLog.prn(1, "Action agents not started: " + e);
        }

        svcs.trgrHandler = new TriggerHandler(svcs);
        svcs.scriptExtension = new TWFScriptExtensionImpl(svcs);
        try {
            // The extension is exported on vRMIExPort. rebind then replaces any earlier binding of
            // the same name in the registry on localhost at vRMIPort.
            UnicastRemoteObject.exportObject(svcs.scriptExtension, SystemEnvironment.vRMIExPort);
            Naming.rebind("rmi://localhost:" + SystemEnvironment.vRMIPort + "/" + TWFScriptExtensionImpl.NAME, svcs.scriptExtension);
        } catch (Exception e) {
            dLog.prn(1, "Script extension not bound: " + e);
        }
        svcs.fileListener = new FileListener();
        File fileListenerConfig = new File(SystemEnvironment.vTWFServerRoot, "FileListener.xml");
        // Without FileListener.xml in vTWFServerRoot, the listener object exists but never listens
        // to any file.
        if (fileListenerConfig.exists())
            svcs.fileListener.listenToFiles(fileListenerConfig.getPath(), svcs.trgrHandler);

        svcs.fe.start();
        TWFEvent loadAll = new TWFEvent();
        loadAll.historyId = -1;
        loadAll.eventType = "_LoadAllUnHandleEvents";
        loadAll.processInstanceId = -1;
        // The reload event is posted only after the flow engine has started.
        svcs.fe.postEvent(loadAll);

        svcs.lc.startMemoryMonitor();
        new EnactmentTimerTask(svcs).startTimer();
    }

    /** The directory adapter, looked up as the other adapters are, under vDIRAdapterName. */
    private DirSession resolveDirSession() throws ServerOperationFailed
    {
        String url = "rmi://" + SystemEnvironment.vTWFDDAdapterHost + ":" + SystemEnvironment.vRMIPort + "/"
                + SystemEnvironment.vDIRAdapterName;
        // Each failed lookup sleeps 10 seconds and adds 10000 to waited. Once waited reaches
        // vMaxWaitSecForAdapters, the next failure throws 10125 with the URL.
        int waited = 0;
        while (true) {
            try {
                return (DirSession) Naming.lookup(url);
            } catch (Exception e) {
                if (waited >= SystemEnvironment.vMaxWaitSecForAdapters) {
                    ServerOperationFailed sof = new ServerOperationFailed(10125, url);
                    dLog.prn(0, "resolveDirSession: " + sof);
                    throw sof;
                }
                // The 10137 warning is printed once, on the failure that follows the second sleep.
                if (waited == 20000)
                    dLog.prn(1, 10137, SystemEnvironment.vDIRAdapterName);
                // An interrupt cuts the sleep short, but it still counts as a full 10000 step.
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ie) {
                }
                waited += 10000;
            }
        }
    }

    public UserAgent login(String userName, String password) throws ServerOperationFailed
    {
        return svcs.au.login(userName, password, Authenticator.USER);
    }

    /** Logs a member of vTWFAdminRole in; anyone else is refused with 10125. */
    public AdminUserAgent adminLogin(String userName, String password) throws ServerOperationFailed
    {
        String[] admins;
        try {
            // The role's members are fetched from the directory on every admin login. A directory
            // failure is reported as 10125.
            admins = svcs.dirSession.getUserList(SystemEnvironment.vTWFAdminRole);
        } catch (Exception e) {
            throw new ServerOperationFailed(10125, e);
        }
        boolean isAdmin = false;
        // Names are compared ignoring case, and a null list means nobody qualifies.
        for (int i = 0; admins != null && i < admins.length; i++)
            isAdmin |= admins[i].equalsIgnoreCase(userName);
        if (!isAdmin) {
            ServerOperationFailed sof = new ServerOperationFailed(10125, userName + " is not in " + SystemEnvironment.vTWFAdminRole);
            dLog.prn(0, "adminLogin: " + sof);
            throw sof;
        }
        // The role check comes before the authenticator sees the password. A non-member is
        // therefore refused without any login attempt against the DD framework.
        return (AdminUserAgent) svcs.au.login(userName, password, Authenticator.ADMIN);
    }

    public ConnectorUserAgent connectorLogin(String userName, String password) throws ServerOperationFailed
    {
        // Connectors, like plain users, pass through no role check.
        return (ConnectorUserAgent) svcs.au.login(userName, password, Authenticator.CONNECTOR);
    }
}
