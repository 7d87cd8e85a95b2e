/*
 * Starts the SMTP notification adapter on the thread that runs this Runnable. run() loads a
 * SystemEnvironment from the constructor string into the adapter's static Env fields and requires
 * the configured error-message file to exist. It then sanity-checks the server e-mail address and
 * the SMTP settings, logging problems without stopping. After that it creates and runs the adapter
 * through the e-mail TransportFactory. An EmailOperationFailed is only logged, while other
 * failures go to ErrorMessage.errorExit.
 */
package com.belnonex.iflow.apps.dashboard;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.EmailOperationFailed;
import com.belnonex.iflow.notificationadapters.emailadapter.Env;
import com.belnonex.iflow.notificationadapters.emailadapter.impl.TransportFactory;

import java.io.File;
import java.io.IOException;
import java.util.Date;

class EmailAdapterRun implements Runnable
{
    /**
     * One-element holder for the constructor string; it is passed both to SystemEnvironment and to
     * createEmailAdapter.
     */
    String[] args = new String[1];

    EmailAdapterRun(String s)
    {
        args[0] = s;
    }

    public void run()
    {
        DebugLog dLog = new DebugLog("EmailAdapterRun");
        try
        {
            Env.sysEnv = new SystemEnvironment(args[0]);
            Env.errorMessage = new ErrorMessage();

            dLog.prn(1, " ");
            dLog.prn(1, 10140, "SMTPAdapter");

            // A missing file throws EmailOperationFailed with code 10127, which skips adapter
            // creation and lands in the EmailOperationFailed handler below.
            File errMsg = new File(SystemEnvironment.vSMTPAdapterErrorMessageFilePath);
            if (!errMsg.exists())
            {
                throw new EmailOperationFailed(10127, "SMTPAdapterErrorMessageFilePath=" + SystemEnvironment.vSMTPAdapterErrorMessageFilePath + " could not be found.");
            }

            // --- Startup checks to ensure .ini parameters are reasonable
            boolean validAddr = false;
            // The address passes only if its first '@' has at least one character on each side.
            // For example, "a@b" has atLoc 1 < 2 and passes, while "@b" (atLoc 0), "a@" (atLoc 1,
            // not < 1) and a value with no '@' (atLoc -1) fail.
            if (SystemEnvironment.vTWFServerEmailAddress != null)
            {
                int atLoc = SystemEnvironment.vTWFServerEmailAddress.indexOf("@");
                if (atLoc > 0 && atLoc < (SystemEnvironment.vTWFServerEmailAddress.length() - 1))
                {
                    validAddr = true;
                }
            }

            // A bad address is only logged; startup continues.
            if (!validAddr)
            {
                dLog.prn(0, 10165, "TWFServerEmailAddress=" + SystemEnvironment.vTWFServerEmailAddress);
            }

            // The four settings are checked only for being empty, and the warning lines are
            // written only when the SMTP debug flag is set. Otherwise empty values pass through
            // silently.
            if ((SystemEnvironment.vSMTPAdapterHost.equals("")         ||
                 SystemEnvironment.vSMTPAdapterName.equals("")         ||
                 SystemEnvironment.vSMTPServerHost.equals("")          ||
                 SystemEnvironment.vSMTPServerPort.equals(""))         && SystemEnvironment.vSMTPAdapterDebug)
            {
                dLog.prn(0, "One or more of the following SMTPAdapter parameters is incomplete or incorrect:");
                dLog.prn(0, " -> SMTPAdapterHost=" + SystemEnvironment.vSMTPAdapterHost);
                dLog.prn(0, " -> SMTPAdapterName=" + SystemEnvironment.vSMTPAdapterName);
                dLog.prn(0, " -> SMTPServerHost=" + SystemEnvironment.vSMTPServerHost);
                dLog.prn(0, " -> SMTPServerPort=" + SystemEnvironment.vSMTPServerPort);
                dLog.prn(0, 10167, SystemEnvironment.vSMTPAdapterName);
            }

            dLog.prn(-1, "SMTPAdapter Server Host is " + SystemEnvironment.vSMTPServerHost);

            // The adapter is created with the configured adapter name and the same startup string
            // given to SystemEnvironment.
            TransportFactory.createEmailAdapter(SystemEnvironment.vSMTPAdapterName, args[0]);
            TransportFactory.run();
                //0 = SMTPAdapter
                //1 = vSMTPAdapterName
                //2 = vVersion
                //3 = vBuild
                //4 = vTWFTransportType
                //5 = date
            EmailOperationFailed sof = new EmailOperationFailed(10151);
            // The exception object only formats the summary logged at level -1 and is never
            // thrown.
            sof.setParam(0, "SMTPAdapter");
            sof.setParam(1, SystemEnvironment.vSMTPAdapterName);
            sof.setParam(2, SystemEnvironment.vVersion);
            sof.setParam(3, SystemEnvironment.vBuild);
            sof.setParam(4, SystemEnvironment.transportTypes[SystemEnvironment.vTWFTransportType]);
            sof.setParam(5, new Date().toString());
            dLog.prn(-1, sof.getMessage());
        }

        catch (IOException io)
        {
            dLog.prn(0, 10163, SystemEnvironment.vSMTPAdapterDebugFile);
            ErrorMessage.errorExit(10161, io);
        }

        catch (EmailOperationFailed e)
        {
            // This handler can follow the IOException handler only because EmailOperationFailed is
            // not an IOException, so every such failure reaches here. That includes the missing
            // message file. It is logged with the adapter name, and run() returns without calling
            // errorExit.
            dLog.prn(0, 10162, e);
            dLog.prn(0, 10167, SystemEnvironment.vSMTPAdapterName);
        }

        catch (Exception e)
        {
            // Any other exception names the adapter and goes to errorExit with 10161.
            dLog.prn(0, 10162, SystemEnvironment.vSMTPAdapterName);
            ErrorMessage.errorExit(10161, e);
        }
    }
}
