/*
 * Starts the database adapter on the thread that runs this Runnable. run() builds a
 * SystemEnvironment from the single constructor string, stores it and a new ErrorMessage in the
 * adapter's static Env fields, then creates and runs the adapter through DbAdapterFactory. A
 * startup summary is logged only after DbAdapterFactory.run() returns. Any IOException or other
 * Exception is logged and handed to ErrorMessage.errorExit instead.
 */
package com.belnonex.iflow.apps.dashboard;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.dbadapter.DbAdapterFactory;
import com.belnonex.iflow.dbadapter.Env;

import java.io.IOException;
import java.util.Date;

class DbAdapterRun implements Runnable
{
    /**
     * One-element holder; the constructor fills slot 0 and run() reads only that slot.
     */
    String[] args = new String[1];

    DbAdapterRun(String s)
    {
        args[0] = s;
    }

    public void run()
    {
        DebugLog dLog = new DebugLog("DbAdapterRun");
        try
        {
            Env.sysEnv = new SystemEnvironment(args[0]);
            Env.errorMessage = new ErrorMessage();

            // Output level and log file are set here only when the adapter debug flag is on;
            // otherwise they are left as they are.
            if (SystemEnvironment.vDBAdapterDebug)
            {
                DebugLog.setOutputLevel(SystemEnvironment.vDebugLevel);
                dLog.setOutput(SystemEnvironment.vTWFServerLogFile, SystemEnvironment.vTWFServerLogFileRecycle);
                dLog.prn(1, " ");
                dLog.prn(1, 10140, "DBAdapter");
            }


            DbAdapterFactory.createDbAdapter();
            DbAdapterFactory.run();
                //0 = DBAdapter
                //1 = vTWFDBAdapterName
                //2 = vVersion
                //3 = vBuild
                //4 = vTWFTransportType
                //5 = date
            DbOperationFailed sof = new DbOperationFailed(10151);
            // The exception object is never thrown; it only formats the summary logged at level
            // -1. Indexing transportTypes by the configured type means an out-of-range value
            // throws, and the catch (Exception) handler below deals with it.
            sof.setParam(0, "DBAdapter");
            sof.setParam(1, SystemEnvironment.vTWFDBAdapterName);
            sof.setParam(2, SystemEnvironment.vVersion);
            sof.setParam(3, SystemEnvironment.vBuild);
            sof.setParam(4, SystemEnvironment.transportTypes[SystemEnvironment.vTWFTransportType]);
            sof.setParam(5, new Date().toString());
            dLog.prn(-1, sof.getMessage());
        }

        catch (IOException io)
        {
            dLog.prn(0, 10163, SystemEnvironment.vDBAdapterLogFile);
            ErrorMessage.errorExit(10161, io);
        }

        catch (Exception e)
        {
            dLog.prn(0, 10162, SystemEnvironment.vTWFDBAdapterName);
            ErrorMessage.errorExit(10161, e);
        }
    }
}
