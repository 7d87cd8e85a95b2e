/*
 * Starts the database adapter from the configuration file path given as the first argument. It
 * follows the same opening steps as the SMS connector bootstrap: a startup log beside that file,
 * then the configuration load, the configured log file and an operating-system check. It then
 * rejects an empty database password, creates the adapter and runs its driver through
 * DbAdapterFactory, and logs startup message 10151. Any exception in the second try block ends in
 * ErrorMessage.errorExit.
 */
package com.belnonex.iflow.dbadapter;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * DbAdapterBootstrap provides the iFlow DbAdapter bootstrap program
 */
public class DbAdapterBootstrap {
	/**
	 * iFlow DbAdapter bootstrap
	 */
	public static void main(String args[]) {
		DebugLog dLog = new DebugLog("DbAdapterBootstrap");
		if (args.length < 1) {
			System.out.println("Required startup parameter pointing to 'twf.ini' missing.");
			ErrorMessage.shutdown();
		}
		String tmpLogName = null;
		try {
			// Produces DBAdapter.log in the configuration file's directory, e.g.
			// /opt/iflow/conf/twf.ini gives /opt/iflow/conf/DBAdapter.log.
			File tmpLogFile = new File(new File(new File(args[0]).getCanonicalPath()).getParent(), "DBAdapter.log");
			tmpLogName = tmpLogFile.getCanonicalPath();
			dLog.setOutput(tmpLogName, false);  // bootstrap DbAdapter startup log
		} catch (IOException io) {
			try {
				dLog.prn(0,10158,tmpLogName,io);
				dLog.setOutput("DBAdapter.log", false);  // bootstrap DbAdapter startup log
			} catch (IOException ioe) {
				ErrorMessage.errorExit(10158,"DBAdapter.log",ioe);
			}
		}
		try {
			//Open iFlow environment configuration
			com.belnonex.iflow.dbadapter.Env.sysEnv = new SystemEnvironment(args[0]);
			Env.errorMessage = new ErrorMessage();
			DebugLog.LOGActive = SystemEnvironment.vDBAdapterDebug;
			DebugLog.setOutputLevel(SystemEnvironment.vDebugLevel);
			dLog.setOutput(SystemEnvironment.vDBAdapterLogFile, SystemEnvironment.vTWFServerLogFileRecycle);
			
			//Setup DbAdapter environment
			dLog.prn(-1," ");
			dLog.prn(-1,10140,SystemEnvironment.vTWFDBAdapterName);
			String osName = System.getProperty("os.name");
			// Unlike the SMS connector, an unsupported os.name here reaches the generic catch and
			// calls errorExit with 10161.
			if (!osName.equals("Windows NT") && !osName.equals("AIX") &&!osName.equals("Linux") && !osName.equals("Solaris") 
					&& !osName.equals("HP-UX") && !osName.equals("SunOS") 
					&& !osName.equals("Windows 2000") && !osName.equals("Windows XP") && !osName.equals("Windows 2003")) {
				throw new DbOperationFailed(10122,osName+" operating environment not supported");
			}
			// An empty password throws 10122, which also leaves through the generic catch.
			if (SystemEnvironment.vDBALoginPassword.length() < 1) {
				throw new DbOperationFailed(10122,"null password");
			}
			
			//Startup DB Adapter
			DbAdapterFactory.createDbAdapter();
			//Startup DB Adapter driver
			DbAdapterFactory.run();
			// Only formats message 10151; the object is never thrown.
			DbOperationFailed sof = new DbOperationFailed(10151);
			sof.setParam(0,"DBAdapter");
			sof.setParam(1,SystemEnvironment.vTWFDBAdapterName);
			sof.setParam(2,SystemEnvironment.vVersion);
			sof.setParam(3,SystemEnvironment.vBuild);
			sof.setParam(4,SystemEnvironment.transportTypes[SystemEnvironment.vTWFTransportType]);
			sof.setParam(5,new Date().toString());
			dLog.prn(-1,sof.getMessage());
		} catch (FileNotFoundException e) {
			ErrorMessage.errorExit(10164,e);
		} catch (IOException io) {
			dLog.prn(0,10163,SystemEnvironment.vDBAdapterLogFile);
			ErrorMessage.errorExit(10161,io);
		} catch (Exception e) {
			dLog.prn(0,10162,SystemEnvironment.vTWFDBAdapterName);
			ErrorMessage.errorExit(10161,e);
		}
	}
}
