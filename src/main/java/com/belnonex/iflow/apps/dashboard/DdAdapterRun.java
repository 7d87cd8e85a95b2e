/*
 * Starts the DD framework on the thread that runs this Runnable. run() builds a SystemEnvironment
 * from the constructor string and stores it and a new ErrorMessage in the framework's static Env
 * fields. It then checks that the configured error-message file exists and only after that creates
 * and runs the framework through DdFrameworkFactory. A summary message is logged once run()
 * returns. Failures are logged and passed to ErrorMessage.errorExit.
 */
package com.belnonex.iflow.apps.dashboard;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DdfOperationFailed;
import com.belnonex.iflow.ddframework.DdFrameworkFactory;
import com.belnonex.iflow.ddframework.Env;

import java.io.File;
import java.io.IOException;
import java.util.Date;

class DdAdapterRun implements Runnable
{
    /**
     * One-element holder for the constructor string, later passed to SystemEnvironment.
     */
    String[] args = new String[1];

    DdAdapterRun(String s)
    {
        args[0] = s;
    }

    public void run()
    {
        DebugLog dLog = new DebugLog("DdAdapterRun");
        try
        {
            Env.sysEnv = new SystemEnvironment(args[0]);
            Env.errorMessage = new ErrorMessage();

            dLog.prn(1, " ");
            dLog.prn(1, 10140, "DDFAdapter");

            // The check comes before the framework is created, so a missing file throws
            // DdfOperationFailed with code 10125 and neither factory call is reached. One of the
            // catch handlers below then handles it.
            File errMsg = new File(SystemEnvironment.vDDAdapterErrorMessageFilePath);
            if (errMsg.exists() == false)
            {
                throw new DdfOperationFailed(10125, "DDAdapterErrorMessageFilePath=" + SystemEnvironment.vDDAdapterErrorMessageFilePath + " could not be found.");
            }

            DdFrameworkFactory.createDdFramework();
            DdFrameworkFactory.run();

                //0 = DDFAdapter
                //1 = vTWFDDAdapterName
                //2 = vVersion
                //3 = vBuild
                //4 = vTWFTransportType
                //5 = date
            DdfOperationFailed sof = new DdfOperationFailed(10151);
            // The exception object is used only to format the message logged at level -1 and is
            // never thrown.
            sof.setParam(0, "DDFAdapter");
            sof.setParam(1, SystemEnvironment.vTWFDDAdapterName);
            sof.setParam(2, SystemEnvironment.vVersion);
            sof.setParam(3, SystemEnvironment.vBuild);
            sof.setParam(4, SystemEnvironment.transportTypes[SystemEnvironment.vTWFTransportType]);
            sof.setParam(5, new Date().toString());
            dLog.prn(-1, sof.getMessage());
        }

        catch (IOException io)
        {
            // IOExceptions are reported against the DD adapter debug file, and all other
            // exceptions against the adapter name. Both then go to errorExit with 10161.
            dLog.prn(0, 10163, SystemEnvironment.vDDAdapterDebugFile);
            ErrorMessage.errorExit(10161, io);
        }

        catch (Exception e)
        {
            dLog.prn(0, 10162, SystemEnvironment.vTWFDDAdapterName);
            ErrorMessage.errorExit(10161, e);
        }
    }
}
