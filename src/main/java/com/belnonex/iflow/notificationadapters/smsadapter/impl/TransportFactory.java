/*
 * Creates an SMS adapter, exports it for RMI calls on the configured export port, binds it under a
 * plain name and a versioned name, then starts its dispatcher and sets its ready flag. If the
 * adapter host differs from the server host, a registry is created on this machine and the names
 * use the adapter host. If that creation fails, the server host is kept. Any exception is logged
 * and rethrown as SmsOperationFailed with code 10128.
 */
package com.belnonex.iflow.notificationadapters.smsadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.SmsOperationFailed;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

public class TransportFactory {
    // Object collection
    private static Hashtable smsAdapterIds = new Hashtable();

    // DebugLog instance
    private static DebugLog dLog = new DebugLog("TransportFactory");


    static public void createSmsAdapter(String pPropFile, String pDefaultHost)
            throws SmsOperationFailed {

        try {
            // create local server
            //
            SmsAdapterImpl rServObj = new SmsAdapterImpl(pPropFile, pDefaultHost);
            //checking whether object created
            if (rServObj == null || SystemEnvironment.vSMSAdapterName.equals("")) {

                // An empty adapter name stops creation before anything is exported; this exception
                // is caught by the outer handler and wrapped again with the same code.
                SmsOperationFailed sof = new SmsOperationFailed(10128, "Not specified or creation failed");
                dLog.prn(0, "createSmsAdapter: " + sof.toString());
                throw sof;
            }

            // export the adapter for remote calls
            UnicastRemoteObject.exportObject(rServObj, SystemEnvironment.vRMIExPort);
            // Check if SMSAdapterHost is the same as TWFServerHost
          
            String ipAddress = SystemEnvironment.vTWFServerHostName;

            if (!SystemEnvironment.vSMSAdapterHost.equals(ipAddress)) {

                try {

                    LocateRegistry.createRegistry(SystemEnvironment.vRMIPort);

                    ipAddress = SystemEnvironment.vSMSAdapterHost;
                } catch (RemoteException _ex) {
                    // registry could not be created; keep the server host
                    if (dLog.TRACE_INF) {
                        dLog.prn("createSMSAdapter: " + _ex);
                    }
                }
            }

            String rmiName = "rmi://" + ipAddress + ":" + SystemEnvironment.vRMIPort + "/" +
                           SystemEnvironment.vSMSAdapterName;
            // The version text is appended straight after the adapter name: name Sms, version 2
            // and build 7 give .../SmsVersion=2,Build=7.
            String rmiNameVersion = rmiName + "Version=" + SystemEnvironment.vVersion + ",Build=" + SystemEnvironment.vBuild;

            boolean rebind = false;

            // Retries with no pause or limit until both names are bound. Naming.rebind replaces an
            // existing binding, so redoing the first name on a later pass does not fail.
            do {

                try {

                    Naming.rebind(rmiName, rServObj);
                    Naming.rebind(rmiNameVersion, rServObj);
                    rebind = true;

                } catch (RemoteException _ex) {

                    if (dLog.TRACE_INF) {
                        dLog.prn("createSmsAdapter: " + _ex);
                    }
                    // repeat until success
                    rebind = false;
                }

            }
            while (!rebind);

            //Object succeeded
            rServObj.startSmsDispatcher();
            // Set last, after both names are bound and the dispatcher has started.
            rServObj.SMTPAdapterReady = true;


        }
        catch (Exception _e) {
            dLog.prn(0, "createSmsAdapter: " + _e.toString());
            throw new SmsOperationFailed(10128, _e);
        }
    }

    public static void run() {
    }
}
