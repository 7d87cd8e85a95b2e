/*
 * Starts the main server on the thread that runs this Runnable. run() builds a SystemEnvironment
 * and stores it in a shared static field. It stops early if a trial key file exists and has
 * expired, or if the configured error-message file is missing, and it only logs .ini problems. It
 * then calls TransportFactory in the order initialize, createServer, run, passing the same
 * environment to the first two. A startup summary including the OS name is logged once run()
 * returns, and failures go to ErrorMessage.errorExit.
 */
package com.belnonex.iflow.apps.dashboard;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.belnonex.iflow.utilities.WebKeyCheck;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

class ServerRun implements Runnable
{
    String[] args = new String[1];
    /**
     * Public and static, so other classes can read the environment built by the most recent run();
     * each call replaces it.
     */
    public static SystemEnvironment sysEnv;

    ServerRun(String s)
    {
        args[0] = s;
    }

    public void run()
    {
        DebugLog dLog = new DebugLog("ServerRun");
        try
        {
            sysEnv = new SystemEnvironment(args[0]);

            dLog.prn(1, " ");
            dLog.prn(1, 10140, "Server");

            // --- Stop if the trial key has expired.
            WebKeyCheck webKey = new WebKeyCheck(args[0]);
            // Expiry is checked only when a key file was found; with webKeyFile null, startup
            // continues without the check.
            if (webKey.webKeyFile != null && webKey.isKeyExpired())
            {
                throw new ServerOperationFailed(10121, "Downloadable 30-day trial for i-Flow has expired, please contact i-Flow Support.");
            }

            // Problems reported by verifyIniFile or flagged during environment setup are logged
            // but do not stop startup.
            if (sysEnv.verifyIniFile() || SystemEnvironment.initErrors)
            {
                dLog.prn(0, 10160);
            }

            // Read up front so it can fill parameter 0 of the summary message.
            String osName = System.getProperty("os.name");

            File errMsg = new File(SystemEnvironment.vErrorMessageFile);
            if (!errMsg.exists())
            {
                throw new ServerOperationFailed(10121, "ErrorMessageFile=" + SystemEnvironment.vErrorMessageFile + " not found.");
            }

            TransportFactory.initialize(sysEnv);

            TransportFactory.createServer(sysEnv);
            TransportFactory.run();

                //0 = osName
                //1 = vTWFServerName
                //2 = vVersion
                //3 = vBuild
                //4 = vTWFTransportType
                //5 = date
            ServerOperationFailed sof = new ServerOperationFailed(10150);
            // The exception object only formats the summary logged at level -1 and is never
            // thrown.
            sof.setParam(0, osName);
            sof.setParam(1, SystemEnvironment.vTWFServerName);
            sof.setParam(2, SystemEnvironment.vVersion);
            sof.setParam(3, SystemEnvironment.vBuild);
            sof.setParam(4, SystemEnvironment.transportTypes[SystemEnvironment.vTWFTransportType]);
            sof.setParam(5, new Date().toString());
            dLog.prn(-1, sof.getMessage());
        }

        catch (FileNotFoundException e)
        {
            // This handler must precede the IOException one because FileNotFoundException is a
            // subclass of IOException. It goes straight to errorExit with 10164, without the log
            // line the IOException handler writes.
            ErrorMessage.errorExit(10164, e);
        }

        catch (IOException io)
        {
            dLog.prn(0, 10163, SystemEnvironment.vTWFServerLogFile);
            ErrorMessage.errorExit(10161, io);
        }

        catch (Exception e)
        {
            // Every other exception, including the 10121 failures thrown above, names the server
            // and goes to errorExit with 10161.
            dLog.prn(0, 10162, SystemEnvironment.vTWFServerName);
            ErrorMessage.errorExit(10161, e);
        }
    }
}
