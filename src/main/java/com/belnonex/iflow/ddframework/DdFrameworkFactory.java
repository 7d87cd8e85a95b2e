package com.belnonex.iflow.ddframework;

import com.belnonex.iflow.common.AdapterBinding;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DdfOperationFailed;
import com.belnonex.iflow.ddframework.impl.DdFrameworkImpl;

/**
 * Starts the DD framework adapter: publishes it under DDAdapterName on the DD adapter host, the
 * name the server looks up.
 */
public class DdFrameworkFactory {
    private static DebugLog dLog = new DebugLog("DdFrameworkFactory");

    public static void createDdFramework() throws DdfOperationFailed {
        try {
            dLog.prn(-1, 10141, SystemEnvironment.vRMIPort + "");
            AdapterBinding.bind(SystemEnvironment.vTWFDDAdapterHost, SystemEnvironment.vDDAdapterName, new DdFrameworkImpl());
        } catch (Exception e) {
            DdfOperationFailed dof = new DdfOperationFailed(10125, e);
            dLog.prn(0, "createDdFramework: " + dof.getMessage());
            throw dof;
        }
    }

    public static void run() {
    }
}
