/*
 * Prepares and publishes the DMS adapter. Each comma-separated DMSRoot entry is trimmed and
 * created as a folder, and then a new DmsAdapterImpl is bound through AdapterBinding. Any failure
 * is logged and rethrown as DmsOperationFailed with code 10124.
 */
package com.belnonex.iflow.dmsadapter.impl;

import com.belnonex.iflow.common.AdapterBinding;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DmsOperationFailed;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Starts the DMS adapter: makes the DMSRoot folders and publishes the adapter under
 * DMSAdapterName on the DD adapter host.
 */
public class TransportFactory {
    private static DebugLog dLog = new DebugLog("TransportFactory");

    public static void createDmsAdapter() throws DmsOperationFailed {
        try {
            dLog.prn(-1, 10141, SystemEnvironment.vRMIPort + "");
            StringTokenizer st = new StringTokenizer(SystemEnvironment.vDMSRoot, ",");
            while (st.hasMoreTokens())
                new File(st.nextToken().trim()).mkdirs();
            AdapterBinding.bind(SystemEnvironment.vTWFDDAdapterHost, SystemEnvironment.vDMSAdapterName, new DmsAdapterImpl());
        } catch (Exception e) {
            DmsOperationFailed dof = new DmsOperationFailed(10124, e);
            dLog.prn(0, "createDmsAdapter: " + dof.getMessage());
            throw dof;
        }
    }

    public static void run() {
    }
}
