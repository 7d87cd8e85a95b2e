/*
 * Starts the DMS adapter on the thread that runs this Runnable. run() builds a SystemEnvironment
 * from the constructor string and stores it with a new ErrorMessage in the adapter's static Env
 * fields. It then creates and runs the adapter through the DMS TransportFactory. A summary is
 * logged after run() returns, and any IOException or other Exception is logged and passed to
 * ErrorMessage.errorExit.
 */
package com.belnonex.iflow.apps.dashboard;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DmsOperationFailed;
import com.belnonex.iflow.dmsadapter.Env;
import com.belnonex.iflow.dmsadapter.impl.TransportFactory;

import java.io.IOException;
import java.util.Date;

class DmsAdapterRun implements Runnable
{
    /**
     * One-element holder; the constructor fills slot 0 and run() reads only that slot.
     */
    String[] args = new String[1];

    DmsAdapterRun(String s)
    {
        args[0] = s;
    }

    public void run()
    {
        DebugLog dLog = new DebugLog("DmsAdapterRun");
        try
        {
            Env.sysEnv = new SystemEnvironment(args[0]);
            Env.errorMessage = new ErrorMessage();

            dLog.prn(1, " ");
            dLog.prn(1, 10140, "DMSAdapter");

            // The creation call comes before run(), and the summary below is logged only if both
            // return without throwing.
            TransportFactory.createDmsAdapter();
            TransportFactory.run();

                //0 = DMSAdapter
                //1 = vDMSAdapterName
                //2 = vVersion
                //3 = vBuild
                //4 = vTWFTransportType
                //5 = date
            DmsOperationFailed sof = new DmsOperationFailed(10151);
            // The exception object only formats the summary logged at level -1 and is never
            // thrown.
            sof.setParam(0, "DMSAdapter");
            sof.setParam(1, SystemEnvironment.vDMSAdapterName);
            sof.setParam(2, SystemEnvironment.vVersion);
            sof.setParam(3, SystemEnvironment.vBuild);
            sof.setParam(4, SystemEnvironment.transportTypes[SystemEnvironment.vTWFTransportType]);
            sof.setParam(5, new Date().toString());
            dLog.prn(-1, sof.getMessage());
        }

        catch (IOException io)
        {
            // IOExceptions name the DMS adapter debug file, and other exceptions name the adapter.
            // Both go to errorExit with 10161.
            dLog.prn(0, 10163, SystemEnvironment.vDMSAdapterDebugFile);
            ErrorMessage.errorExit(10161, io);
        }

        catch (Exception e)
        {
            dLog.prn(0, 10162, SystemEnvironment.vDMSAdapterName);
            ErrorMessage.errorExit(10161, e);
        }
    }
}
