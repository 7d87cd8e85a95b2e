/*
 * Starts the directory adapter on the thread that runs this Runnable. run() builds a
 * SystemEnvironment from the constructor string, stores it in the adapter's static Env.sysEnv, and
 * logs startup. It then creates and runs the adapter through DirAdapterFactory. A formatted
 * summary is logged once run() returns, and failures are logged and passed to
 * ErrorMessage.errorExit.
 */
package com.belnonex.iflow.apps.dashboard;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DirOperationFailed;
import com.belnonex.iflow.diradapter.DirAdapterFactory;
import com.belnonex.iflow.diradapter.Env;

import java.io.IOException;
import java.util.Date;

class DirAdapterRun implements Runnable
{
    /**
     * One-element holder; the constructor fills slot 0 and run() reads only that slot.
     */
    String[] args = new String[1];

    DirAdapterRun(String s)
    {
        args[0] = s;
    }

    public void run()
    {
        DebugLog dLog = new DebugLog("DirAdapterRun");
        try
        {
            Env.sysEnv = new SystemEnvironment(args[0]);
            new ErrorMessage();

            dLog.prn(1, " ");
            dLog.prn(1, 10140, "DIRAdapter");

            // Creation precedes run(), and the summary below is skipped if either call throws.
            DirAdapterFactory.createDirAdapter();
            DirAdapterFactory.run();

                //0 = DIRAdapter
                //1 = vDIRAdapterName
                //2 = vVersion
                //3 = vBuild
                //4 = vTWFTransportType
                //5 = date
            DirOperationFailed sof = new DirOperationFailed(10151);
            // The exception object is never thrown; it only supplies the formatted text logged at
            // level -1.
            sof.setParam(0, "DIRAdapter");
            sof.setParam(1, SystemEnvironment.vDIRAdapterName);
            sof.setParam(2, SystemEnvironment.vVersion);
            sof.setParam(3, SystemEnvironment.vBuild);
            sof.setParam(4, SystemEnvironment.transportTypes[SystemEnvironment.vTWFTransportType]);
            sof.setParam(5, new Date().toString());
            dLog.prn(-1, sof.getMessage());
        }

        catch (IOException io)
        {
            // IOExceptions are reported against the directory adapter debug file, while other
            // exceptions name the adapter. Both end in errorExit with 10161.
            dLog.prn(0, 10163, SystemEnvironment.vDIRAdapterDebugFile);
            ErrorMessage.errorExit(10161, io);
        }

        catch (Exception e)
        {
            dLog.prn(0, 10162, SystemEnvironment.vDIRAdapterName);
            ErrorMessage.errorExit(10161, e);
        }
    }
}
