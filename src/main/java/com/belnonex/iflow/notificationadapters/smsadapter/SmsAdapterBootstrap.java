/*
 * Entry point of the SMS adapter. It places the startup log next to the twf.ini named by the first
 * argument, then loads that file into SystemEnvironment and an ErrorMessage into the static Env
 * fields. Next it switches logging to the configured debug file, checks the OS name and the SMS
 * settings, and starts the transport through TransportFactory. Every SystemEnvironment value is
 * read only after the SystemEnvironment constructor runs. Invalid addresses and missing host
 * values are only logged. An unsupported OS ends startup through the SmsOperationFailed handler.
 */
package com.belnonex.iflow.notificationadapters.smsadapter;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.SmsOperationFailed;
import com.belnonex.iflow.notificationadapters.smsadapter.impl.TransportFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * Starts the processing of the SMS Adapter.
 * 
 */

public class SmsAdapterBootstrap
{

    /**
     * Starts the SMSAdapter.
     * 
     * @param args  SMS Adapter startup parameter with the pointer to the
     * location of 'twf.ini'.
     */
    public static void main (String args[])
    {
        // ------------------------------------------------
        // Initialize needed objects
        // ------------------------------------------------
        DebugLog dLog = new DebugLog ("SmsAdapterBootStrap");

        // args[0] is used by every later step.
        if (args.length < 1)
        {
            System.out
                .println ("Required startup parameter pointing to 'twf.ini' missing.");
            ErrorMessage.shutdown ();
        }

        // -----------------------------------------------
        // Set default output path for
        // the 'DebugLog dLog' instance
        // to the SMS Adapter's log file path
        // next to the given 'twf.ini' file.
        // ------------------------------------------------
        String tmpLogName = null;
        try
        {
            // The log goes in the directory of the canonical ini path. For example, with a working
            // directory of /opt/app, the argument conf/twf.ini gives /opt/app/conf/SMSAdapter.log.
            File tmpLogFile =
                new File (new File (new File (args[0]).getCanonicalPath ()).getParent (),
                         "SMSAdapter.log");
            tmpLogName = tmpLogFile.getCanonicalPath ();
            // false starts the log file empty instead of appending.
            dLog.setOutput (tmpLogName, false); // Reset SMS Adapter log file
        }
        catch (IOException io)
        {
            try
            {
                // tmpLogName is still null if resolving the canonical path failed. The fallback is
                // SMSAdapter.log relative to the working directory.
                dLog.prn (0, 10158, tmpLogName, io);
                dLog.setOutput ("SMSAdapter.log", false); // Reset SMS Adapter log file
            }
            catch (IOException ioe)
            {
                ErrorMessage.errorExit (10158, "SMTPAdapter.log", ioe);
            }
        }

        try
        {
            // --------------------------------------------
            // Load twf.ini contents into memory
            // --------------------------------------------
            Env.sysEnv = new SystemEnvironment (args[0]);

            // --------------------------------------------
            // Load Error Messages from file into memory
            // --------------------------------------------
            Env.errorMessage = new ErrorMessage ();

            // This reads a static field that the SystemEnvironment constructor above has filled
            // from the ini.
            File errMsg = new File (SystemEnvironment.vSMSAdapterErrorMessageFilePath);
            if (errMsg.exists () == false)
            {
                ErrorMessage.errorExit (10128,
                                        "ErrorMessageFile="
                                            + SystemEnvironment.vSMSAdapterErrorMessageFilePath);
            }

            // --------------------------------------------
            // Get debug information for SMS Adapter
            // --------------------------------------------
            DebugLog.LOGActive = SystemEnvironment.vSMSAdapterDebug;
            DebugLog.setOutputLevel (SystemEnvironment.vDebugLevel);
            // From here on, output moves from the startup log to the configured debug file, using
            // the server's recycle setting.
            dLog.setOutput (SystemEnvironment.vSMSAdapterDebugFile,
                            SystemEnvironment.vTWFServerLogFileRecycle);

            // --------------------------------------------
            // Write Welcome Header to Log file
            // --------------------------------------------
            dLog.prn (-1, " ");
            dLog.prn (-1, 10140, SystemEnvironment.vSMSAdapterName);

            // --------------------------------------------
            // Check if supported operation environment
            // --------------------------------------------
            String osName = System.getProperty ("os.name");
            // Names must match exactly. Any other value, such as "Windows 10", throws
            // SmsOperationFailed, which the handler below logs without calling errorExit.
            if (!(osName.equals ("Windows NT") ||
                 osName.equals ("AIX") ||
                 osName.equals ("Linux") ||
                 osName.equals ("Solaris") || osName.equals ("HP-UX") ||
                 osName.equals ("SunOS") ||
                 osName.equals ("Windows 2000") ||
                 osName.equals ("Windows XP") ||
                 osName.equals ("Windows 2003")))
                throw new SmsOperationFailed (10128, osName
                    + " operating environment not supported");

            // --------------------------------------------
            // Make sure SMS Adapter inbound and outbound
            // e-mail server values are configured
            // --------------------------------------------

            boolean validAddr = false;

            if (SystemEnvironment.vSMSConnectorAddress != null)
            {
                int atLoc = SystemEnvironment.vSMSConnectorAddress.indexOf ("@");
                // The @ must be neither first nor last: "a@b" passes, while "@b", "a@" and null
                // fail. A failure is only logged, and startup continues.
                if (atLoc > 0 && atLoc < SystemEnvironment.vSMSConnectorAddress.length () - 1)
                    validAddr = true;
            }

            if (!validAddr)
                dLog.prn (0, // event type
                          10165, // event ID
                          "SMSConnectorEmailAddress=" + SystemEnvironment.vSMSConnectorAddress); // incorrect value

            // Empty values are only logged with error 10166; the adapter is still started below.
            if (SystemEnvironment.vSMSAdapterHost.equals ("")
                || SystemEnvironment.vSMSAdapterName.equals ("")
                || SystemEnvironment.vSMSSMTPServerHost.equals ("")
                || SystemEnvironment.vSMSSMTPServerPort.equals (""))
            {
                dLog.prn (0, 10166, "SMSAdapter"); // missing values
                dLog.prn (0, " -> SMSAdapterHost="
                    + SystemEnvironment.vSMSAdapterHost);
                dLog.prn (0, " -> SMSAdapterName="
                    + SystemEnvironment.vSMSAdapterName);
                dLog.prn (0, " -> SMSServerHost="
                    + SystemEnvironment.vSMSSMTPServerHost);
                dLog.prn (0, " -> SMSServerPort="
                    + SystemEnvironment.vSMSSMTPServerPort);
                dLog.prn (0, 10167, SystemEnvironment.vSMSAdapterName);

            }
            dLog.prn (-1, 10168, SystemEnvironment.vSMSSMTPServerHost);

            // --------------------------------------------
            // All good so far; start off Adapter
            // --------------------------------------------
            TransportFactory.createSmsAdapter(SystemEnvironment.vSMSAdapterName, args[0]);
            // The startup banner below is written only after run returns.
            TransportFactory.run();

            SmsOperationFailed sof = new SmsOperationFailed (10151);
            sof.setParam (0, "SMSAdapter");
            sof.setParam (1, SystemEnvironment.vSMSAdapterName);
            sof.setParam (2, SystemEnvironment.vVersion);
            sof.setParam (3, SystemEnvironment.vBuild);
            // The configured transport type is an index into transportTypes.
            sof.setParam (4, SystemEnvironment.transportTypes[SystemEnvironment.vTWFTransportType]);
            sof.setParam (5, new Date ().toString ());
            dLog.prn (-1, sof.getMessage ());

        }
        catch (FileNotFoundException e)
        {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass and would otherwise never be reached.
            ErrorMessage.errorExit (10164, e);
        }
        catch (IOException io)
        {
            dLog.prn (0, 10163, SystemEnvironment.vSMSAdapterDebugFile);
            ErrorMessage.errorExit (10161, io);
        }
        catch (SmsOperationFailed e)
        {
            // Unlike the other handlers, this one logs and lets main return without errorExit.
            dLog.prn (0, 10162, e);
            dLog.prn (0, 10167, SystemEnvironment.vSMSAdapterName);
        }
        catch (Exception e)
        {
            dLog.prn (0, 10162, SystemEnvironment.vSMSAdapterName);
            ErrorMessage.errorExit (10161, e);
        }
    }
}
