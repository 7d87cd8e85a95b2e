/*
 * Starts the workflow server over Java RMI and creates, exports and unexports every remote object
 * it hands to clients. The call order is initialize, then createServer, then run: initialize
 * checks the transport and opens or reuses the RMI registry. createServer then looks up the
 * database, DD framework, e-mail and SMS adapters, builds the shared ServerEnvServices, rewrites
 * RMI ports in client HTML pages, and binds the server object. All factory methods share the
 * static svcs, so they need createServer to have run first. Each created object is exported on
 * vRMIExPort, and any failure is wrapped in ServerOperationFailed with its own code.
 */
package com.belnonex.iflow.server.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.ddframework.intf.DdFramework;
import com.belnonex.iflow.notificationadapters.emailadapter.intf.EmailAdapter;
import com.belnonex.iflow.notificationadapters.smsadapter.intf.SmsAdapter;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.impl.common.LocalDbAdapterImpl;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.definitionsimpl.TWFProcessDefinitionImpl;
import com.belnonex.iflow.server.impl.instancesimpl.TWFProcessInstanceImpl;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationAgentImpl;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationEngine;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationPullSupplierImpl;
import com.belnonex.iflow.server.impl.notificationimpl.PDNotificationData;
import com.belnonex.iflow.server.impl.serverimpl.AdminUserAgentImpl;
import com.belnonex.iflow.server.impl.serverimpl.ConnectorUserAgentImpl;
import com.belnonex.iflow.server.impl.serverimpl.ServerImpl;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.impl.serverimpl.TWFElementIteratorImpl;
import com.belnonex.iflow.server.impl.serverimpl.UserAgentImpl;
import com.belnonex.iflow.server.intf.AdminUserAgent;
import com.belnonex.iflow.server.intf.ConnectorUserAgent;
import com.belnonex.iflow.server.intf.NotificationAgent;
import com.belnonex.iflow.server.intf.NotificationPullSupplier;
import com.belnonex.iflow.server.intf.NotificationPushObserver;
import com.belnonex.iflow.server.intf.Server;
import com.belnonex.iflow.server.intf.TWFElementIterator;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import com.belnonex.iflow.server.intf.UserAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.StringTokenizer;

public class TransportFactory {

  /**
   * Shared logger for every static method here; level 0 marks errors, level 1 warnings, and the
   * plain prn form prints only when DebugLog.TRACE_INF is set.
   */
  public static DebugLog dLog = new DebugLog("TransportFactory");

  /**
   * Guards initialize against a second call; it is set before any check runs, so even a failed
   * call blocks any later one.
   */
  private static boolean initialized = false;
  /**
   * Set only after the server object is exported and bound under both registry names; it stays
   * null until createServer succeeds.
   */
  private static com.belnonex.iflow.server.intf.Server iflowServer;
  /**
   * Environment services built in createServer and passed into every agent, iterator, definition
   * and instance created here; the factory methods read it without a null check.
   */
  private static ServerEnvServices svcs;
  /**
   * Wrapped in LocalDbAdapterImpl once the remote adapter is found and its version binding is
   * confirmed, so getDbAdapter returns the wrapper, not the raw RMI stub.
   */
  private static DbAdapter dbAdapter;
  private static DdFramework ddFramework;
  private static EmailAdapter smtpEmailAdapter;
  private static SmsAdapter smtpSmsAdapter;
  private static SystemEnvironment sysEnv;
  /**
   * Built in initialize as "Version=<vVersion>,Build=<vBuild>". It is appended to RMI names to
   * bind and look up version-specific entries, so server and adapters only pair when both strings
   * match.
   */
  private static String serverVersion = null;
  /**
   * Next id for an element iterator; read and incremented only inside the class lock in
   * createElementIterator.
   */
  private static long twfElementIteratorId = 0;

  /**
   * Must be the first call. It checks that the configured transport is RMI and makes sure an RMI
   * registry answers on vRMIPort, either by creating one or by finding one already running.
   */
  public static void initialize(SystemEnvironment systemEnvironment) throws ServerOperationFailed {
    if (initialized) {
      throw new ServerOperationFailed(-1, "Server TransportFactory startup failed");
    }
    initialized = true;
    sysEnv = systemEnvironment;
    serverVersion = (new StringBuffer()).append("Version=").append(SystemEnvironment.vVersion).append(",Build=").append(SystemEnvironment.vBuild).toString();

    int transportRmi = 1;
    // The transport type must equal transportRmi (1); any other value fails with code 10121 before
    // the registry is touched.
    int transportType = (new Integer(SystemEnvironment.vTWFTransportType)).intValue();
    if (transportType != transportRmi) {
      ServerOperationFailed sof = new ServerOperationFailed(10121, "TransportType not RMI");
      dLog.prn(0, (new StringBuffer()).append("initialize: ").append(sof).toString());
      throw sof;
    }

     /*
     * Open the RMI registry port. Try to create a registry at the RMI port. If we cannot, check if that is
     * because a registry is already running there.
     */

    try {
      // Create the RMI registry
      dLog.prn(-1, 10141, (new StringBuffer()).append("").append(SystemEnvironment.vRMIPort).toString());
      // Binds a new registry in this JVM. It throws if the port is already taken, for example by a
      // registry another process started.
      LocateRegistry.createRegistry (SystemEnvironment.vRMIPort);
    }
    catch (Exception e) {
    	// With a fixed export port set, any failure to create the registry is fatal. With
    	// vRMIExPort at 0, the code goes on to check whether an existing registry can be reused.
    	if (SystemEnvironment.vRMIExPort != 0) {
      ServerOperationFailed sof = new ServerOperationFailed(10130, e);
      dLog.prn(0, (new StringBuffer()).append("initialize: ").append(sof).toString());
      throw sof;
      }
      if (DebugLog.TRACE_INF) {
        dLog.prn((new StringBuffer()).append("initialize: ").append(e).toString());
      }
      try {
        // Listing succeeds only if a registry is already serving on vRMIPort, in which case
        // startup goes on with that registry. If listing fails too, the original creation error is
        // reported as 10130.
        Naming.list((new StringBuffer()).append("rmi://localhost:").append(SystemEnvironment.vRMIPort).toString());
      }
      catch (Exception ex) {
        ServerOperationFailed sof = new ServerOperationFailed(10130, e);
        dLog.prn(0, (new StringBuffer()).append("initialize: ").append(sof).toString());
        throw sof;
      }
    }
  }

  /**
   * Builds the running server in a fixed order. It resolves the adapters first, because
   * ServerEnvServices takes them, then patches client HTML, then exports and binds the server, and
   * finally gives the server reference back to svcs. Any adapter lookup failure aborts the whole
   * call.
   */
  public static void createServer(SystemEnvironment sysEnv) throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn((new StringBuffer()).append("createServer()").toString());
    }

    // The database adapter is resolved first; both it and the DD framework adapter are required
    // and throw when no name is configured. The e-mail and SMS adapters are skipped when their
    // names are empty.
    resolveDbAdapter();
    resolveDdFramework();
    resolveEmailAdapter();
    resolveSmsAdapter();

    // Create server environment services.
    svcs = new ServerEnvServices(dbAdapter, ddFramework, smtpEmailAdapter, smtpSmsAdapter, sysEnv);
    //Testing login.
    svcs.testLogin();

    // The web directory is the part of a DMS root in front of "FormsRepository".
    String webDir = null;
    // vDMSRoot may hold several comma-separated roots; the first whose "FormsRepository" starts
    // after position 0 decides the web directory. For example "/srv/web/FormsRepository" gives
    // "/srv/web/".
    if (SystemEnvironment.vDMSRoot != null) {
      StringTokenizer tok = new StringTokenizer(SystemEnvironment.vDMSRoot, ",");
      while (tok.hasMoreTokens()) {
        String root = tok.nextToken();
        int offset = root.indexOf("FormsRepository");
        // An offset of 0 is skipped on purpose by the > 0 test, since it would give an empty web
        // directory.
        if (offset > 0) {
          webDir = root.substring(0, offset);
          break;
        }
      }
    }
    // Update the RMI port in the client html files of the web directory.
    if ((webDir != null) && (new File(webDir)).exists()) {
      try {
        File webDirFile = new File(webDir);
        String[] webFiles = webDirFile.list();
        for (int i = 0; i < webFiles.length; i++) {
          if (webFiles[i].endsWith(".html")) {
            // The path is made by plain concatenation, so webDir must end with a separator. The
            // substring taken before "FormsRepository" normally keeps the trailing one.
            File htmlFile = new File((new StringBuffer()).append(webDir).append(webFiles[i]).toString());
            FileInputStream htmlInput = new FileInputStream(htmlFile);
            // The buffer is sized from the file length, and the whole file is read in one call
            // before being decoded as UTF-8.
            byte htmlData[] = new byte[(int)htmlFile.length()];
            htmlInput.read(htmlData);
            htmlInput.close();
            String htmlString = new String(htmlData, "UTF-8");
            String serverName = SystemEnvironment.vTWFServerHostName;
            String rmiOldPort = (new StringBuffer()).append("rmi://").append(serverName).append(":").toString();
            String rmiNewPort = (new StringBuffer()).append("rmi://").append(serverName).append(":").append(SystemEnvironment.vRMIPort).toString();
            int firstPort = htmlString.indexOf(rmiOldPort);
            if (firstPort > 0 && htmlString.indexOf((new StringBuffer()).append(rmiNewPort).append(">").toString()) < 0) {
              StringTokenizer stk = new StringTokenizer(htmlString.substring(firstPort), " >");
              rmiOldPort = stk.nextToken();
              int last = 0;
              int next = 0;
              // Replaces every later occurrence of the old URL, moving last past each match. The >
              // 0 test means a match at index 0 is never replaced.
              while ((next = htmlString.indexOf(rmiOldPort, last)) > 0) {
                htmlString = (new StringBuffer()).append(htmlString.substring(0, next)).append(rmiNewPort).append(htmlString.substring(next + rmiOldPort.length())).toString();
                last = next + rmiOldPort.length();
              }
              // The file is read and written back as UTF-8.
              htmlData = htmlString.getBytes("UTF-8");
              // Writes the changed page back in place; any IO error while reading or writing an
              // HTML file stops createServer with 10121.
              FileOutputStream htmlOutput = new FileOutputStream(htmlFile);
              htmlOutput.write(htmlData);
              htmlOutput.close();
            }
          }
        } // end for each html file
      }
      catch (IOException io) {
        ServerOperationFailed sof = new ServerOperationFailed(10121, "Cannot update client html files.");
        dLog.prn(0, (new StringBuffer()).append("createServer: ").append(sof).toString());
        throw sof;
      }
    } else {
      // Logged as a warning only; a missing web directory does not stop the server from starting.
      dLog.prn(1, 10152);
    }
    try {
      ServerImpl iflowServerImpl = new ServerImpl(sysEnv, svcs, SystemEnvironment.vTWFServerName);
      if (iflowServerImpl == null) {
        ServerOperationFailed sof = new ServerOperationFailed(10121, "Server creation failed.");
        dLog.prn(0, (new StringBuffer()).append("createServer: ").append(sof).toString());
        throw sof;
      } else {
        // Makes the server reachable by remote clients on the export port before it is bound by
        // name.
        java.rmi.server.UnicastRemoteObject.exportObject(iflowServerImpl, SystemEnvironment.vRMIExPort);
      }

      String serverRmiName = (new StringBuffer()).append("rmi://localhost:").append(SystemEnvironment.vRMIPort).append("/")
      .append(SystemEnvironment.vTWFServerName).toString();
      // Binds the server twice: under its plain name, and under the name with serverVersion
      // appended. This lets a peer look up the versioned name to confirm it runs the same version
      // and build.
      Naming.rebind(serverRmiName, iflowServerImpl);
      Naming.rebind((new StringBuffer()).append("rmi://localhost:").append(SystemEnvironment.vRMIPort).append("/")
      .append(SystemEnvironment.vTWFServerName).append(serverVersion).toString(), iflowServerImpl);
      // Published to the static field only after both bindings succeed, so getServer never returns
      // a server that is not bound.
      iflowServer = iflowServerImpl;
    }
    catch (Exception e) {
      dLog.prnEx(e, "createServer");
      // An already wrapped ServerOperationFailed is thrown again as it is, to keep its code; other
      // exceptions become 10121.
      if (e instanceof ServerOperationFailed) {
        throw (ServerOperationFailed)e;
      }
      ServerOperationFailed sof = new ServerOperationFailed(10121, e);
      dLog.prn(0, (new StringBuffer()).append("createServer: ").append(sof).toString());
      throw sof;
    }
    // Done last, once the server exists, because svcs was built before the server could be
    // created.
    svcs.setServerRef(iflowServer);
  }

  /**
   * Creates a per-login user agent tied to clientId and the shared svcs, and exports it so the
   * remote client can call it. Export failures are reported as 10112.
   */
  public static UserAgent createUserAgent(String name, String password, long clientId) throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn((new StringBuffer()).append("createUserAgent()").toString());
    }
    UserAgent userAgent = null;
    UserAgentImpl userAgentImpl = new UserAgentImpl(name, password, svcs, clientId);
    if (userAgentImpl == null) {
      ServerOperationFailed sof = new ServerOperationFailed(10112, "Cannot create userAgent.");
      dLog.prn(0, (new StringBuffer()).append("createUserAgent: ").append(sof).toString());
      throw sof;
    }

    try {
      // With vRMIExPort at 0, RMI picks an anonymous port; a non-zero value makes all exported
      // objects share that fixed port.
      java.rmi.server.UnicastRemoteObject.exportObject(userAgentImpl, SystemEnvironment.vRMIExPort);
      userAgent = userAgentImpl;
    }
    catch (Exception e) {
      ServerOperationFailed sof = new ServerOperationFailed(10112, e);
      dLog.prn(0, (new StringBuffer()).append("createUserAgent: ").append(sof).toString());
      throw sof;
    }
    return userAgent;
  }

  /**
   * Same flow as createUserAgent, but for connector sessions; it uses the same error code 10112 as
   * the other agent factories.
   */
  public static ConnectorUserAgent createConnectorUserAgent(String name, String password, long clientId) throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn((new StringBuffer()).append("createConnectorUserAgent()").toString());
    }
    ConnectorUserAgent connectorUA = null;
    ConnectorUserAgentImpl connectorUAImpl = new ConnectorUserAgentImpl(name, password, svcs, clientId);
    if (connectorUAImpl == null) {
      ServerOperationFailed sof = new ServerOperationFailed(10112, "ConnectorUserAgent creation failed.");
      dLog.prn(0, (new StringBuffer()).append("createConnectorUserAgent: ").append(sof).toString());
      throw sof;
    }
    else
    try {
      java.rmi.server.UnicastRemoteObject.exportObject(connectorUAImpl, SystemEnvironment.vRMIExPort);
     connectorUA = connectorUAImpl;
    }
    catch (Exception e) {
      ServerOperationFailed sof = new ServerOperationFailed(10112, e);
      dLog.prn(0, (new StringBuffer()).append("createConnectorUserAgent: ").append(sof).toString());
      throw sof;
    }
    return connectorUA;
  }

  /**
   * Same flow as createUserAgent, but builds the administrative agent; the credentials are handed
   * to its constructor unchanged.
   */
  public static AdminUserAgent createAdminUserAgent(String name, String password, long clientId) throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn((new StringBuffer()).append("createAdminUserAgent()").toString());
    }
    AdminUserAgent adminUserAgent = null;
    AdminUserAgentImpl adminUserAgentImpl = new AdminUserAgentImpl(name, password, svcs, clientId);
    if (adminUserAgentImpl == null) {
      ServerOperationFailed sof = new ServerOperationFailed(10112, "AdminUserAgent creation failed.");
      dLog.prn(0, (new StringBuffer()).append("createAdminUserAgent: ").append(sof).toString());
      throw sof;
    }
    else
    try {
      java.rmi.server.UnicastRemoteObject.exportObject(adminUserAgentImpl, SystemEnvironment.vRMIExPort);
      adminUserAgent = adminUserAgentImpl;
    }
    catch (Exception e) {
      ServerOperationFailed sof = new ServerOperationFailed(10112, e);
      dLog.prn(0, (new StringBuffer()).append("createAdminUserAgent: ").append(sof).toString());
      throw sof;
    }
    return adminUserAgent;
  }

  /**
   * Builds a query iterator from the object type, criteria, projected fields, ordering and filter.
   * It then gives the iterator a unique id and exports it, reporting failures as 10543.
   */
  public static TWFElementIterator createElementIterator(String objects, CriteriaStruct[] selectConditions,
          String[] projectionFieldNames, OrderByStruct[] orderByFieldNames, TWFFilter filter) throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn((new StringBuffer()).append("createElementIterator()").toString());
    }
    TWFElementIterator elementIterator = null;
    TWFElementIteratorImpl iteratorImpl = null;
      iteratorImpl =
            new TWFElementIteratorImpl(objects, selectConditions,
                    projectionFieldNames, orderByFieldNames, svcs, filter);
    if (iteratorImpl == null) {
      ServerOperationFailed sof = new ServerOperationFailed(10543, "ElementIterator creation failed");
      dLog.prn(0, (new StringBuffer()).append("createElementIterator: ").append(sof).toString());
      throw sof;
    }
    else {
      try {
        // The id is assigned under the class lock so that concurrent callers never get the same
        // value. The counter is read, then incremented: the first iterator gets 0, the next 1.
        synchronized (TransportFactory.class) {
          iteratorImpl.setObjectId(twfElementIteratorId++);
        }
        java.rmi.server.UnicastRemoteObject.exportObject(iteratorImpl, SystemEnvironment.vRMIExPort);
        elementIterator = iteratorImpl;
      }
      catch (Exception e) {
        ServerOperationFailed sof = new ServerOperationFailed(10543, e);
        dLog.prn(0, (new StringBuffer()).append("createElementIterator: ").append(sof).toString());
        throw sof;
      }
    }
    return elementIterator;
  }

  /**
   * Creates a new process instance from a definition, attribute values, attachments and a data
   * set, exports it, and then registers it in svcs.lc under the user agent found from
   * clientContext.
   */
  public static TWFProcessInstance createProcessInstance(ProcessDefinitionStruct procDefStruct,
          ProcessInstanceAVLElement[] procInstAVLList, NameValueStruct[] attachments, NameValueStruct[] dataSetAVL, String clientContext)
          throws ServerOperationFailed, RemoteException {
    if (DebugLog.TRACE_INF) {
      dLog.prn((new StringBuffer()).append("createProcessInstance()").toString());
    }
    TWFProcessInstance procInst = null;
    TWFElement procInstTwfElem = null;
    long procInstId = 0;
    TWFProcessInstanceImpl procInstImpl = new TWFProcessInstanceImpl(svcs, procDefStruct, procInstAVLList, attachments, dataSetAVL, clientContext);
    if (procInstImpl == null) {
      ServerOperationFailed sof = new ServerOperationFailed(10401, "Process Instance creation failed.");
      dLog.prn(0, (new StringBuffer()).append("createProcessInstance: ").append(sof).toString());
      throw sof;
    }
    else {
      try {
        // Exported before registration, so the stored element is already remotely callable; a
        // registration failure leaves it exported.
        java.rmi.server.UnicastRemoteObject.exportObject(procInstImpl, SystemEnvironment.vRMIExPort);
        procInst = procInstImpl;
        procInstTwfElem = procInstImpl;
        procInstId = procInstTwfElem.getTWFElementId();
      }
      catch (Exception e) {
        ServerOperationFailed sof = new ServerOperationFailed(10401, e);
        dLog.prn(0, (new StringBuffer()).append("createProcessInstance: ").append(sof).toString());
        throw sof;
      }
    }
    try {
      // Records the new instance against the calling user's agent; a ServerOperationFailed from
      // the lookup or the put is wrapped as 10401.
      svcs.lc.putTWFElement(procInstTwfElem, svcs.au.getUserAgentFromContext(clientContext));
    }
    catch (ServerOperationFailed of) {
      ServerOperationFailed sof = new ServerOperationFailed(10401, of);
      dLog.prn(0,
              (new StringBuffer()).append("createProcessInstance: ").append(sof).toString());
      throw sof;
    }
    return procInst;
  }

  /**
   * Either creates a new definition from procDefStruct with the given state and owner, or, when
   * the struct is null, loads an existing one by procDefId. It then exports it, registers it in
   * svcs.lc, and only in the create case pushes a creation notification.
   */
  public static TWFProcessDefinition createProcessDefinition(ProcessDefinitionStruct procDefStruct,
          int procDefState, String clientContext, long procDefId, String owner) throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn((new StringBuffer()).append("createProcessDefinition()").toString());
    }
    TWFProcessDefinition procDef = null;
    TWFElement procDefTwfElem = null;
    TWFProcessDefinitionImpl procDefImpl = null;
    if (procDefStruct != null) {
      procDefImpl = new TWFProcessDefinitionImpl(svcs, procDefStruct, procDefState, owner);
    }
    else if (procDefId >= 0) {
      procDefImpl = new TWFProcessDefinitionImpl(svcs, procDefId);
    }
    if (procDefImpl == null) {
      ServerOperationFailed sof = new ServerOperationFailed(10400, "Process Definition creation failed.");
      dLog.prn(0, (new StringBuffer()).append("createProcessDefinition: ").append(sof).toString());
      throw sof;
    }
    else {
      try {
        java.rmi.server.UnicastRemoteObject.exportObject(procDefImpl, SystemEnvironment.vRMIExPort);
        procDef = procDefImpl;
        procDefTwfElem = procDefImpl;
      }
      catch (Exception e) {
        ServerOperationFailed sof = new ServerOperationFailed(10400, e);
        dLog.prn(0, (new StringBuffer()).append("createProcessDefinition: ").append(sof).toString());
        throw sof;
      }
    }
    try {
      svcs.lc.putTWFElement(procDefTwfElem, svcs.au.getUserAgentFromContext(clientContext));
      // Created from a struct => send creation notification
      if (procDefStruct != null) {
        // The notification is filled from the stored details read back through getAllDetails, not
        // from the caller's struct, so it carries the id and state the definition actually got.
        ProcessDefinitionStruct pds = procDef.getAllDetails();
        com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo ni = new NotificationInfo();
        PDNotificationData nd = new PDNotificationData();
        nd.eventType = NotificationTypeEnum.Create.value();
        nd.eventClass = NotificationClassEnum.ProcessDefinition.value();
        nd.procDefId = pds.processDefinitionId;
        nd.procDefLabel = pds.label;
        nd.procDefOwner = pds.owner;
        nd.procDefState = pds.state;
        nd.procDefMajorVersion = pds.majorVersion;
        nd.procDefMinorVersion = pds.minorVersion;
        ni.data = nd;
        ni.serializedData = new byte[0];
        // The notification holds both the object and its serialized bytes, for consumers that need
        // one or the other.
        ni.serializedData = PDNotificationData.convertToByteArray(nd);
        svcs.nm.push(ni);
      }
    }
    catch (Exception of) { // exception for duplicate
      // Any error whose text contains "exists" is treated as a duplicate registration and ignored,
      // and the definition is still returned. If the put fails that way, no creation notification
      // is sent. All other errors, including notification failures, become 10400.
      if(of.toString().indexOf("exists") < 0) {
        ServerOperationFailed sof = new ServerOperationFailed(10400, of);
        dLog.prn(0, (new StringBuffer()).append("createProcessDefinition: ").append(sof).toString());
        throw sof;
      }
    }
    return procDef;
  }

  /**
   * Wraps the given notification engine in an agent and exports it; failures are reported as
   * 10526.
   */
  public static NotificationAgent createNotificationAgent(com.belnonex.iflow.server.impl.notificationimpl.NotificationEngine ne) throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn((new StringBuffer()).append("createNotificationAgent()").toString());
    }
    NotificationAgent ntfxAgent = null;
    NotificationAgentImpl ntfxAgentImpl = new NotificationAgentImpl(ne);
    if (ntfxAgentImpl == null) {
      ServerOperationFailed sof = new ServerOperationFailed(10526, "Notification agent creation failed.");
      dLog.prn(0, (new StringBuffer()).append("createNotificationAgent: ").append(sof).toString());
      throw sof;
    }
    else {
      try {
        java.rmi.server.UnicastRemoteObject.exportObject(ntfxAgentImpl, SystemEnvironment.vRMIExPort);
        ntfxAgent = ntfxAgentImpl;
      }
      catch (Exception e) {
        ServerOperationFailed sof = new ServerOperationFailed(10526, e);
        dLog.prn(0, (new StringBuffer()).append("createNotificationAgent: ").append(sof).toString());
        throw sof;
      }
    }
    return ntfxAgent;
  }

  /**
   * Creates a pull supplier over the shared svcs and exports it; it uses the same code 10526 as
   * the notification agent.
   */
  public static NotificationPullSupplier createNotificationPullSupplier() throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn((new StringBuffer()).append("createNotificationPullSupplier()").toString());
    }
    NotificationPullSupplier ntfxPullS = null;
    NotificationPullSupplierImpl ntfxPullSImpl = new NotificationPullSupplierImpl(svcs);
    if (ntfxPullSImpl == null) {
      ServerOperationFailed sof = new ServerOperationFailed(10526, "Notification agent creation failed.");
      dLog.prn(0, (new StringBuffer()).append("createNotificationPullSupplier: ").append(sof).toString());
      throw sof;
    }
    else {
      try {
        java.rmi.server.UnicastRemoteObject.exportObject(ntfxPullSImpl, SystemEnvironment.vRMIExPort);
        ntfxPullS = ntfxPullSImpl;
      }
      catch (Exception e) {
        ServerOperationFailed sof = new ServerOperationFailed(10526, e);
        dLog.prn(0, (new StringBuffer()).append("createNotificationPullSupplier: ").append(sof).toString());
        throw sof;
      }
    }
    return ntfxPullS;
  }

  /**
   * Loads an existing definition by id and exports it. Each call exports a new remote object,
   * which is not registered in svcs.lc and sends no notification.
   */
  public static TWFProcessDefinition getProcessDefinition(long procDefId) throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn((new StringBuffer()).append("getProcessDefinition()").toString());
    }
    TWFProcessDefinition procDef = null;
    TWFProcessDefinitionImpl procDefImpl = new TWFProcessDefinitionImpl(svcs, procDefId);
    if (procDefImpl == null) {
      ServerOperationFailed sof =
              new ServerOperationFailed(10400, "Process Definition retrieval failed.");
      dLog.prn(0,
              (new StringBuffer()).append("getProcessDefinition: ").append(sof).toString());
      throw sof;
    }
    else {
      try {
        java.rmi.server.UnicastRemoteObject.exportObject(procDefImpl, SystemEnvironment.vRMIExPort);
        procDef = procDefImpl;
      }
      catch (Exception e) {
        ServerOperationFailed sof = new ServerOperationFailed(10400, e);
        dLog.prn(0,
                (new StringBuffer()).append("getProcessDefinition: ").append(sof).toString());
        throw sof;
      }
    }
    return procDef;
  }

  /**
   * Loads an existing instance by id and exports a new remote object for it. Unlike
   * createProcessInstance, it does not register the object in svcs.lc.
   */
  public static TWFProcessInstance getProcessInstance(long procInstId) throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn((new StringBuffer()).append("getProcessInstance()").toString());
    }
    TWFProcessInstance procInst = null;
    TWFProcessInstanceImpl procInstImpl = new TWFProcessInstanceImpl(svcs, procInstId);
    if (procInstImpl == null) {
      ServerOperationFailed sof =
              new ServerOperationFailed(10401, "Process Instance retrieval failed.");
      dLog.prn(0,
              (new StringBuffer()).append("getProcessInstance: ").append(sof).toString());
      throw sof;
    }
    else {
      try {
        java.rmi.server.UnicastRemoteObject.exportObject(procInstImpl, SystemEnvironment.vRMIExPort);
        procInst = procInstImpl;
      }
      catch (Exception e) {
        ServerOperationFailed sof = new ServerOperationFailed(10401, e);
        dLog.prn(0,
                (new StringBuffer()).append("getProcessInstance: ").append(sof).toString());
          throw sof;
      }
    }
    return procInst;
  }

  /**
   * Forcibly unexports the agent, so calls in progress are cut off. A failure such as an object
   * that was never exported is only logged as a warning.
   */
  public static void destroyNotificationAgent(NotificationAgent uanm) {
    try {
      java.rmi.server.UnicastRemoteObject.unexportObject(uanm, true);
      uanm = null;
    }
    catch (Exception e) {
      dLog.prn(1, "Failed to Destroy NotificationAgent Session.");
    }
  }

  /**
   * Forcibly unexports a user agent; errors are logged at warning level and never thrown.
   */
  public static void destroyUserAgent(UserAgent userAgent) {
    try {
      java.rmi.server.UnicastRemoteObject.unexportObject(userAgent, true);
      userAgent = null;
    }
    catch (Exception e) {
      dLog.prn(1, "Failed to Destroy UserAgent.");
    }
  }

  /**
   * Forcibly unexports an iterator. The id it took from twfElementIteratorId is not given back.
   */
  public static void destroyElementIterator(TWFElementIterator iter) {
    try {
      java.rmi.server.UnicastRemoteObject.unexportObject(iter, true);
      iter = null;
    }
    catch (Exception e) {
      dLog.prn(1, "Failed to Destroy TWFElementIterator.");
    }
  }

  /**
   * Forcibly unexports a process instance; this does not remove it from svcs.lc.
   */
  public static void destroyProcessInstance(TWFProcessInstance procInst) {
    try {
      java.rmi.server.UnicastRemoteObject.unexportObject(procInst, true);
      procInst = null;
    }
    catch (Exception e) {
      dLog.prn(1, "Failed to Destroy TWFProcessInstance.");
    }
  }

  /**
   * Forcibly unexports a push observer; failures are only logged.
   */
  public static void destroyNotificationPushObserver(NotificationPushObserver npoImpl) {
    try {
      java.rmi.server.UnicastRemoteObject.unexportObject(npoImpl, true);
      npoImpl = null;
    }
    catch (Exception e) {
      dLog.prn(1, "Failed to Destroy NotificationPushObserver.");
    }
  }

  /**
   * Looks up the DD framework adapter by RMI name, then checks for a binding under that name plus
   * serverVersion. A missing version binding goes through showMismatch, which always throws.
   */
  public static void resolveDdFramework() throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn((new StringBuffer()).append("resolveDdFramework()").toString());
    }

    // Look up the DDFramework adapter, retrying every 10 seconds until the configured maximum wait is reached.

    String ddAdapterRmiName = (new StringBuffer()).append("rmi://").append(SystemEnvironment.vTWFDDAdapterHost).append(":").append(SystemEnvironment.vRMIPort).append("/").append(SystemEnvironment.vDDAdapterName).toString();
    // The count grows by 10000 per failed lookup, and the loop goes on while it stays below
    // vMaxWaitSecForAdapters. Success sets it to Integer.MAX_VALUE, which the check after the loop
    // treats as found.
    int waitSecs = 0;
    DdFramework ddAdapterObject;
    ddFramework = null;
    // With no adapter name configured, the count stays at 0 and the check after the loop throws
    // 10125, so this adapter is required.
    if (!SystemEnvironment.vTWFDDAdapterName.equals("")) {
      while (waitSecs < SystemEnvironment.vMaxWaitSecForAdapters) {
        try {
          ddFramework = (DdFramework) Naming.lookup(ddAdapterRmiName);
          waitSecs = Integer.MAX_VALUE;
          break;
        }
        catch (Exception e) {
          // Wait a very short while in case the DDAdapter has only just been started.
          if (waitSecs < Integer.MAX_VALUE) {
            try {
              // If the sleep is interrupted, the count is not advanced, so that attempt does not
              // count toward the limit.
              Thread.sleep(10000L);
              waitSecs += 10000;
            }
            catch (InterruptedException ie) {
              if (DebugLog.TRACE_INF) {
                dLog.prn((new StringBuffer()).append("resolveDdFramework: ").append(ie).toString());
              }
            }
          }
          // A single warning is logged after the second failed attempt, when the count first
          // reaches 20000.
          if (waitSecs == 20000) {
            dLog.prn(1, 10137, SystemEnvironment.vTWFDDAdapterName);
          }
          // Logs an error each time the count reaches a multiple of 300000, that is every 30
          // failed attempts. It also logs when an interrupted first sleep leaves the count at 0.
          if ((waitSecs % (5*60*1000)) == 0) {
	          dLog.prn(0, 10137, (new StringBuffer()).append(SystemEnvironment.vTWFDDAdapterName).append(" MaxWaitSec=")
	               	    .append(SystemEnvironment.vMaxWaitSecForAdapters).append(" elapsedTime=")
	               	    .append(waitSecs/1000).append(" See the DdFrameWorkAdapter log for more details.").toString());	        	 
          }
        }
      } // while
    }

    if (waitSecs != Integer.MAX_VALUE) {
        ServerOperationFailed sof = new ServerOperationFailed(10125, "See the DdFrameWorkAdapter log for more details.");
        dLog.prn(0, (new StringBuffer()).append("resolveDdFramework: ").append(sof).toString());
        throw sof;
    }
    try {
      // The result is not kept; the lookup only confirms that the adapter bound itself under its
      // name plus this server's version string.
      ddAdapterObject = (DdFramework) java.rmi.Naming.lookup((new StringBuffer()).append(ddAdapterRmiName).append(serverVersion).toString());
    }
    catch (Exception e) {
      // message and throw
      showMismatch(ddAdapterRmiName, SystemEnvironment.vTWFDDAdapterName);
    }
  }

  /**
   * Same retry-and-version flow as resolveDdFramework, but for the database adapter. On success it
   * replaces the stored stub with a LocalDbAdapterImpl that wraps it.
   */
  private static void resolveDbAdapter() throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn((new StringBuffer()).append("resolveDbAdapter()").toString());
    }

    // Look up the database adapter, retrying every 10 seconds until the configured maximum wait is reached.

    int waitSecs = 0;
    dbAdapter = null;
    String dbAdapterRmiName = (new StringBuffer()).append("rmi://").append(SystemEnvironment.vTWFDBAdapterHost).append(":").append(SystemEnvironment.vRMIPort).append("/").append(SystemEnvironment.vTWFDBAdapterName).toString();
    // An empty adapter name skips the loop, so the check after it throws 10122.
    if (!SystemEnvironment.vTWFDBAdapterName.equals("")) {
      while (waitSecs < SystemEnvironment.vMaxWaitSecForAdapters) {
        try {
          dbAdapter = (DbAdapter) java.rmi.Naming.lookup(dbAdapterRmiName);
          waitSecs = Integer.MAX_VALUE;
          break;
        }
        catch (Exception e) {
          if (DebugLog.TRACE_INF) {
            dLog.prn((new StringBuffer()).append("resolveDbAdapter: ").append(e).toString());
          }
          // Wait a very short while in case the DBAdapter has only just been started.
          if (waitSecs < Integer.MAX_VALUE) {
            try {
              Thread.sleep(10000);
              waitSecs += 10000;
            }
            catch (InterruptedException ie) {
              if (DebugLog.TRACE_INF) {
                dLog.prn((new StringBuffer()).append("resolveDbAdapter: ").append(ie).toString());
              }
            }
          }
          // Unlike the other adapters, the one-time warning here fires after the third failed
          // attempt, at 30000.
          if (waitSecs == 30000) {
            dLog.prn(1, 10137, SystemEnvironment.vTWFDBAdapterName);
          }
          if ((waitSecs % (5*60*1000)) == 0) {
               	  dLog.prn(0, 10137, (new StringBuffer()).append(SystemEnvironment.vTWFDBAdapterName).append(" MaxWaitSec=")
               	    .append(SystemEnvironment.vMaxWaitSecForAdapters).append(" elapsedTime=")
               	    .append(waitSecs/1000).append(" See the DBAdapter log for more details.").toString());
               }
        }
      } // while
    }

    if (waitSecs != Integer.MAX_VALUE) {
      ServerOperationFailed sof = new ServerOperationFailed(10122, "See the DBAdapter log for more details.");
      dLog.prn(0, (new StringBuffer()).append("resolveDbAdapter: ").append(sof).toString());
      throw sof;
    }
    try {
      DbAdapter dbAdapterObject = (DbAdapter) java.rmi.Naming.lookup((new StringBuffer()).append(dbAdapterRmiName).append(serverVersion).toString());
    }
    catch (Exception e) {
      // message and throw
      showMismatch(dbAdapterRmiName, SystemEnvironment.vTWFDBAdapterName);
    }
    // The wrapping happens only after the version check passes, because showMismatch throws first
    // when it fails.
    dbAdapter = new LocalDbAdapterImpl(dbAdapter);
  }

  /**
   * Looks up the e-mail adapter only when a name is configured; otherwise smtpEmailAdapter keeps
   * its previous value, which is null unless set earlier. Timeout throws 10127 without logging,
   * and a missing version binding goes through showMismatch.
   */
  public static void resolveEmailAdapter() throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn((new StringBuffer()).append("resolveEmailAdapter()").toString());
    }

    // Look up the SMTP e-mail adapter if one is configured, retrying every 10 seconds until the
    // configured maximum wait is reached.

    if (!SystemEnvironment.vSMTPAdapterName.equals("")) {
      String emailAdapterRmiName = (new StringBuffer()).append("rmi://").append(SystemEnvironment.vSMTPAdapterHost).append(":").append(SystemEnvironment.vRMIPort).append("/").append(SystemEnvironment.vSMTPAdapterName).toString();
      smtpEmailAdapter = null;
      int waitSecs = 0;
      while (waitSecs < SystemEnvironment.vMaxWaitSecForAdapters) {
        try {
          smtpEmailAdapter = (EmailAdapter) java.rmi.Naming.lookup(emailAdapterRmiName);
          waitSecs = Integer.MAX_VALUE;
          break;
        }
        catch (Exception e) {
          if (DebugLog.TRACE_INF) {
            dLog.prn((new StringBuffer()).append("resolveEmailAdapter: ").append(e).toString());
          }
          if (waitSecs < Integer.MAX_VALUE) {
            try {
              Thread.sleep(10000);
              waitSecs += 10000;
            }
            catch (InterruptedException ie) {
              if (DebugLog.TRACE_INF) {
                dLog.prn((new StringBuffer()).append("resolveEmailAdapter: ").append(ie).toString());
              }
            }
          }
          if (waitSecs == 20000) {
            dLog.prn(1, 10137, SystemEnvironment.vSMTPAdapterName);
          }
          if ((waitSecs % (5*60*1000)) == 0) {
          	  dLog.prn(0, 10137, (new StringBuffer()).append(SystemEnvironment.vSMTPAdapterName).append(" MaxWaitSec=")
          	    .append(SystemEnvironment.vMaxWaitSecForAdapters).append(" elapsedTime=")
          	    .append(waitSecs/1000).append(" See the SMTPAdapter log for more details.").toString());
          }
        } // catch
      } // while
      if (waitSecs != Integer.MAX_VALUE) {
        throw new ServerOperationFailed(10127, "See the SMTPAdapter log for more details.");
      }
      try {
        EmailAdapter emailObject = (EmailAdapter) java.rmi.Naming.lookup((new StringBuffer()).append(emailAdapterRmiName).append(serverVersion).toString());
      }
      catch (Exception e) {
        // message and throw
        showMismatch(emailAdapterRmiName, SystemEnvironment.vSMTPAdapterName);
      }
    }
  }

  /**
   * Same flow as resolveEmailAdapter for the SMS adapter: skipped when no name is set, 10128 on
   * timeout, and showMismatch when the version binding is missing.
   */
  public static void resolveSmsAdapter() throws ServerOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn((new StringBuffer()).append("resolveSmsAdapter()").toString());
    }
    if (!SystemEnvironment.vSMSAdapterName.equals("")) {
      String smsAdapterRmiName = (new StringBuffer()).append("rmi://").append(SystemEnvironment.vSMSAdapterHost).append(":").append(SystemEnvironment.vRMIPort).append("/").append(SystemEnvironment.vSMSAdapterName).toString();
      smtpSmsAdapter = null;
      int waitSecs = 0;
      while (waitSecs < SystemEnvironment.vMaxWaitSecForAdapters) {
        try {
          smtpSmsAdapter = (SmsAdapter) java.rmi.Naming.lookup(smsAdapterRmiName);
          waitSecs = Integer.MAX_VALUE;
          break;
        }
        catch (Exception e) {
          if (DebugLog.TRACE_INF) {
            dLog.prn((new StringBuffer()).append("resolveSmsAdapter: ").append(e).toString());
          }
          if (waitSecs < Integer.MAX_VALUE) {
            try {
              Thread.sleep(10000);
              waitSecs += 10000;
            }
            catch (InterruptedException ie) {
              if (DebugLog.TRACE_INF) {
                dLog.prn((new StringBuffer()).append("resolveSmsAdapter: ").append(ie).toString());
              }
            }
          }
          if (waitSecs == 20000) {
            dLog.prn(1, 10137, SystemEnvironment.vSMSAdapterName);
          }
          if ((waitSecs % (5*60*1000)) == 0) {
          	  dLog.prn(0, 10137, (new StringBuffer()).append(SystemEnvironment.vSMSAdapterName).append(" MaxWaitSec=")
          	    .append(SystemEnvironment.vMaxWaitSecForAdapters).append(" elapsedTime=")
          	    .append(waitSecs/1000).append(" See the SMSAdapter log for more details.").toString());
          }
        } // catch
      }
      if (waitSecs != Integer.MAX_VALUE) {
        throw new ServerOperationFailed(10128, "See the SMSAdapter log for more details.");
      }
      try {
        SmsAdapter smsObject = (SmsAdapter) java.rmi.Naming.lookup((new StringBuffer()).append(smsAdapterRmiName).append(serverVersion).toString());
      }
      catch (Exception e) {
        // message and throw
        showMismatch(smsAdapterRmiName, SystemEnvironment.vSMSAdapterName);
      }
    }
  }

  /**
   * Reports which version an adapter actually registered. It lists the registry names, takes the
   * text after the adapter name from any entry that contains the name plus "Version", and logs
   * that next to this server's version. It always throws.
   */
  private static void showMismatch(String adapterRmiName, String adapterName) throws ServerOperationFailed {
	    if (DebugLog.TRACE_INF) {
	        dLog.prn((new StringBuffer()).append("showMismatch()").toString());
	    }

    String[] entryList = null;
    String actualVersion = "unknown";
    try {
      // A registry that cannot be listed fails with 10130 before any version comparison.
      entryList = java.rmi.Naming.list(adapterRmiName);
    }
    catch (Exception ex) {
      throw new ServerOperationFailed(10130, ex);
    }

    // Find the version the adapter registered under its name.
    for (int i = 0; i < entryList.length; i++) {
      // Adapters bind under name + "Version=...". For example, for adapter "DBA" an entry ending
      // "DBAVersion=5,Build=7" gives actualVersion "Version=5,Build=7". If several entries match,
      // the last one wins; if none match, the value stays "unknown".
      int adapter = entryList[i].indexOf((new StringBuffer()).append(adapterName).append("Version").toString());
      if (adapter > -1) {
        actualVersion = entryList[i].substring(adapter + adapterName.length());
      }
    }
    // The detailed 10138 error with found version, expected version and adapter name is only
    // logged; the caller receives a plain 10121.
    ServerOperationFailed sof = new ServerOperationFailed(10138);
    sof.setParam(0, actualVersion);
    sof.setParam(1, (new StringBuffer()).append("Version=").append(SystemEnvironment.vVersion).append(",Build=").append(SystemEnvironment.vBuild).toString());
    sof.setParam(2, adapterName);
    dLog.prn(0, (new StringBuffer()).append("showMismatch: ").append(sof).toString());
    throw new ServerOperationFailed(10121);
  }

  /**
   * Returns the LocalDbAdapterImpl wrapper after a successful createServer, and null before it.
   */
  public static DbAdapter getDbAdapter() {
    return dbAdapter;
  }

  /**
   * Returns the DD framework stub found by resolveDdFramework, or null if it has not run.
   */
  public static DdFramework getDdfAdapter() {
    return ddFramework;
  }

  /**
   * Returns null when no SMTP adapter name is configured or before adapters are resolved.
   */
  public static EmailAdapter getSmtpEamilAdapter() {
    return smtpEmailAdapter;
  }

  /**
   * Returns the bound server, or null until createServer has finished binding it.
   */
  public static Server getServer() {
    return iflowServer;
  }

  /**
   * Starts the background threads held by svcs.fe. It must follow createServer, since svcs is set
   * there.
   */
  public static void run() throws ServerOperationFailed {
    svcs.fe.startVMThreads();
  }

  public void destroyEventChannels(long clientId) {
  }
}
