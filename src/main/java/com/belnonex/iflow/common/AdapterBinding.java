package com.belnonex.iflow.common;

import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * Publishes an adapter object of the DD framework, directory, DMS and e-mail adapter processes:
 * exports it on RMIExPort and binds it in the RMI registry on RMIPort under its name and under
 * "<name>Version=<Version>,Build=<Build>", the name the server's version check looks up.
 */
public class AdapterBinding {

    /** The registry this process started, if any; held so it stays exported. */
    private static Registry registry;

    public static synchronized void bind(String adapterHost, String adapterName, Remote adapter) throws Exception {
        UnicastRemoteObject.exportObject(adapter, SystemEnvironment.vRMIExPort);
        if (registry == null) {
            try {
                // Start rmiregistry unless one already runs on this port
                registry = LocateRegistry.createRegistry(SystemEnvironment.vRMIPort);
            } catch (RemoteException re) {
                if (DebugLog.TRACE_INF)
                    new DebugLog("AdapterBinding").prn("bind: " + re);
            }
        }
        String rmiName = "rmi://" + adapterHost + ":" + SystemEnvironment.vRMIPort + "/" + adapterName;
        Naming.rebind(rmiName, adapter);
        Naming.rebind(rmiName + "Version=" + SystemEnvironment.vVersion + ",Build=" + SystemEnvironment.vBuild, adapter);
    }
}
