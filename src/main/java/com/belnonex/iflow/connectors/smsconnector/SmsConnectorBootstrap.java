/*
 * Starts the SMS connector from one argument, the path of the configuration file. It first points
 * the bootstrap log at SMSConnector.log beside that file. It then loads the configuration into Env
 * and the static SystemEnvironment fields, switches logging to the configured debug file, and
 * checks the operating system and connector settings. Finally it starts the receiver and attaches
 * the RMI server and directory session references to the connector.
 */
package com.belnonex.iflow.connectors.smsconnector;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.SmsOperationFailed;
import com.belnonex.iflow.server.intf.Server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * SmsConnectorBootstrap provides the iFlow SMS Connector bootstrap program
 */
public class SmsConnectorBootstrap {
	/**
	 * iFlow SMS Connector bootstrap
	 */
	public static void main(String args[]) {
		DebugLog dLog = new DebugLog("SmsConnectorBootStrap");
		if (args.length < 1) {
			System.out.println("Required startup parameter pointing to 'twf.ini' missing.");
			ErrorMessage.shutdown();
		}
		String tmpLogName = null;
		try {
			// Canonicalising first lets getParent work for a bare name: "twf.ini" run from
			// /opt/iflow gives /opt/iflow/SMSConnector.log.
			File tmpLogFile = new File(new File(new File(args[0]).getCanonicalPath()).getParent(), "SMSConnector.log");
			tmpLogName = tmpLogFile.getCanonicalPath();
			dLog.setOutput(tmpLogName, false);  // bootstrap SMSConnector startup log
		} catch (IOException io) {
			try {
				dLog.prn(0,10158,tmpLogName,io);
				// Falls back to a relative name in the working directory; if that also fails,
				// errorExit is called with 10158.
				dLog.setOutput("SMSConnector.log", false);  // bootstrap SMSConnector startup log
			} catch (IOException ioe) {
				ErrorMessage.errorExit(10158,"SMSConnector.log",ioe);
			}
		}
		try {
			//Open iFlow environment configuration
			Env.sysEnv = new SystemEnvironment(args[0]);
			Env.errorMessage = new ErrorMessage();
			File errMsg = new File(SystemEnvironment.vSMSAdapterErrorMessageFilePath);
			if (!errMsg.exists()) {
				ErrorMessage.errorExit(10129,
						"ErrorMessageFile="+SystemEnvironment.vSMSAdapterErrorMessageFilePath+" not found");
			}
			DebugLog.LOGActive = SystemEnvironment.vSMSConnectorDebug;
			DebugLog.setOutputLevel(SystemEnvironment.vDebugLevel);
			// From here log output goes to the configured debug file, with the recycle flag taken
			// from the server log setting.
			dLog.setOutput(SystemEnvironment.vSMSConnectorDebugFile, SystemEnvironment.vTWFServerLogFileRecycle);
			
			//Startup SMSConnector
			dLog.prn(-1," ");
			dLog.prn(-1,10140,SystemEnvironment.vSMSConnectorName);
			String osName = System.getProperty("os.name");
			// Matching is exact against os.name, so a name outside this list such as "Mac OS X"
			// throws; the SmsOperationFailed catch below only logs it, and main returns without
			// reaching the receiver startup.
			if (!osName.equals("Windows NT") && !osName.equals("AIX") &&!osName.equals("Linux") && !osName.equals("Solaris") 
					&& !osName.equals("HP-UX") && !osName.equals("SunOS") 
					&& !osName.equals("Windows 2000") && !osName.equals("Windows XP") && !osName.equals("Windows 2003")) {
				throw new SmsOperationFailed(10129,osName+" operating environment not supported");
			}
			boolean validAddr = false;
			if (SystemEnvironment.vSMSConnectorAddress != null) {
				int atLoc = SystemEnvironment.vSMSConnectorAddress.indexOf("@");
				// Needs at least one character on each side of '@': "a@b" passes (1 < 2), while
				// "@b" and "a@" fail. An invalid address is only logged and startup continues.
				if (atLoc > 0 && atLoc < SystemEnvironment.vSMSConnectorAddress.length()-1) validAddr = true;
			}
			if (!validAddr) 
				dLog.prn(0,10165,"SMSConnectorEmailAddress="+SystemEnvironment.vSMSConnectorAddress);
			// Empty values are reported with message 10167 but do not stop startup.
			if (SystemEnvironment.vSMSConnectorHost.equals("") ||
					SystemEnvironment.vSMSConnectorName.equals("") || 
					SystemEnvironment.vSMSAccessHost.equals("")) {
				dLog.prn(0,10166,"SMSConnector");
				dLog.prn(0," -> SMSConnectorHost="+SystemEnvironment.vSMSConnectorHost);
				dLog.prn(0," -> SMSConnectorName="+SystemEnvironment.vSMSConnectorName);
				dLog.prn(0," -> SMSPOPHost="+SystemEnvironment.vSMSAccessHost);
				dLog.prn(0,10167,SystemEnvironment.vSMSConnectorName);
			}
			dLog.prn(-1,10168,SystemEnvironment.vSMSConnectorHost);
			//Startup SMS receiver
			SmsConnector smsConnector = new SmsConnector();
			smsConnector.startSmsReceiver();
			TransportFactory.init();
			// Blocks while the RMI lookup is retried every 10 seconds, for up to 300000 ms, before
			// 10121 is thrown.
			Server server = TransportFactory.resolveServer(SystemEnvironment.vTWFServerName);
			smsConnector.dirSession = TransportFactory.resolveDirSession();
			smsConnector.setServerRef(server);
			// The exception object is never thrown; it only formats startup message 10151 from six
			// parameters.
			SmsOperationFailed sof = new SmsOperationFailed(10151);
			sof.setParam(0,"SMSConnector");
			sof.setParam(1,SystemEnvironment.vSMSConnectorName);
			sof.setParam(2,SystemEnvironment.vVersion);
			sof.setParam(3,SystemEnvironment.vBuild);
			sof.setParam(4,SystemEnvironment.transportTypes[SystemEnvironment.vTWFTransportType]);
			sof.setParam(5,new Date().toString());
			dLog.prn(-1,sof.getMessage());
		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before IOException, its superclass, or this
			// branch would not compile.
			ErrorMessage.errorExit(10164,e);
		} catch (IOException io) {
			dLog.prn(0,10163,SystemEnvironment.vSMSConnectorDebugFile);
			ErrorMessage.errorExit(10161,io);
		} catch (SmsOperationFailed e) {
			dLog.prn(0,10162,e);
			dLog.prn(0,10167,SystemEnvironment.vSMSConnectorName);
		} catch (Exception e) {
			dLog.prn(0,10162,SystemEnvironment.vSMSConnectorName);
			ErrorMessage.errorExit(10161,e);
		}
	}
}
