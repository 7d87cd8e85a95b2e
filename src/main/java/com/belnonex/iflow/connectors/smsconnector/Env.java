package com.belnonex.iflow.connectors.smsconnector;

import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;

/**
 * This class contains the environment variables for the SMSConnector.
 */
public class Env {
    // System Environment parameters
    public static SystemEnvironment sysEnv = null;
    /**
     * Both fields stay null until SmsConnectorBootstrap.main assigns them at startup.
     */
    public static ErrorMessage errorMessage = null;
}
