/*
 * Implements the remote login of the DD framework adapter: it checks the user name and password
 * with DirSessionImpl.authenticate and, when they pass, returns the next client id from a counter
 * kept in this instance.
 */
package com.belnonex.iflow.ddframework.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DdfOperationFailed;
import com.belnonex.iflow.ddframework.intf.DdFramework;
import com.belnonex.iflow.diradapter.impl.DirSessionImpl;

/**
 * Logs users in against the directory and hands out client ids.
 */
public class DdFrameworkImpl implements DdFramework {
    private static DebugLog dLog = new DebugLog("DdFrameworkImpl");
    private long lastClientId = 0;

    public long login(String userName, String password) throws DdfOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("login(" + userName + ")");
        try {
            if (!DirSessionImpl.authenticate(userName, password)) {
                dLog.prn(1, "login: refused for " + userName);
                // 0 can mean refusal because the counter starts at 0 and is incremented before it
                // is returned, so the ids handed out start at 1.
                return 0;
            }
        } catch (Exception e) {
            DdfOperationFailed dof = new DdfOperationFailed(10125, e);
            dLog.prn(0, "login: " + dof.getMessage());
            throw dof;
        }
        // Locking on this instance makes the increment atomic; for example, two logins that arrive
        // when lastClientId is 4 get 5 and 6.
        synchronized (this) {
            return ++lastClientId;
        }
    }
}
