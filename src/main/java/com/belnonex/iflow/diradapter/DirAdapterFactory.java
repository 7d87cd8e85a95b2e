/*
 * Brings up the directory adapter at start-up: a trial anonymous connection to the directory, then
 * a fresh DirSessionImpl bound through AdapterBinding, with every failure on the way logged and
 * rethrown as DirOperationFailed.
 */
package com.belnonex.iflow.diradapter;

import com.belnonex.iflow.common.AdapterBinding;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DirOperationFailed;
import com.belnonex.iflow.diradapter.impl.DirSessionImpl;

/**
 * Starts the directory adapter: checks that the directory answers, then publishes the directory
 * session under DIRAdapterName on the DD adapter host.
 */
public class DirAdapterFactory {
    private static DebugLog dLog = new DebugLog("DirAdapterFactory");

    public static void createDirAdapter() throws DirOperationFailed {
        try {
            dLog.prn(-1, 10141, SystemEnvironment.vRMIPort + "");
            dLog.prn(-1, "Directory: " + SystemEnvironment.vDIRAdapterURL);
            // The context is closed at once because opening it only proves the URL answers, so an
            // unreachable directory fails here and nothing gets bound.
            DirSessionImpl.open(null, null).close();
            AdapterBinding.bind(SystemEnvironment.vTWFDDAdapterHost, SystemEnvironment.vDIRAdapterName, new DirSessionImpl());
        } catch (Exception e) {
            DirOperationFailed dof = new DirOperationFailed(10123, e);
            dLog.prn(0, "createDirAdapter: " + dof.getMessage());
            throw dof;
        }
    }

    public static void run() {
    }
}
