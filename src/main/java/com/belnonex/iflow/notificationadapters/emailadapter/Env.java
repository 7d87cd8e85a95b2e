package com.belnonex.iflow.notificationadapters.emailadapter;

import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;

/**
 * Holds the common environment for starting an adapter.
 */
public class Env {
    public static SystemEnvironment sysEnv = null;
    public static ErrorMessage errorMessage = null;
}
