package com.belnonex.iflow.dbadapter;

import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;

/**
 * This class contains the environment variables for the DbAdapter.
 */
public class Env {
    // System Environment parameters
    public static SystemEnvironment sysEnv = null;
    /**
     * Both fields are static and null until something assigns them.
     */
    public static ErrorMessage errorMessage = null;
}
