/*
 * Runs the DD framework adapter as a process of its own. main loads the settings file named by its
 * first argument into a SystemEnvironment held in Env, sets up error messages and logging, then
 * binds the adapter through DdFrameworkFactory and logs message 10151 filled with the adapter
 * name, version, build, transport and current time. Setup failures end the process through
 * ErrorMessage.errorExit, with an exit code chosen by the kind of exception.
 */
package com.belnonex.iflow.ddframework;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DdfOperationFailed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * Starts the DDFAdapter as a process of its own: bootstrap <twf.ini>.
 */
public class DdFrameworkBootstrap {
	public static void main(String args[]) {
		DebugLog dLog = new DebugLog("DdFrameworkBootstrap");
		if (args.length < 1) {
			System.out.println("Required startup parameter pointing to 'twf.ini' missing.");
			ErrorMessage.shutdown();
		}
		try {
			// The SystemEnvironment is created before anything below reads its static settings
			// such as the debug level, the log file and the adapter name.
			Env.sysEnv = new SystemEnvironment(args[0]);
			Env.errorMessage = new ErrorMessage();
			DebugLog.setOutputLevel(SystemEnvironment.vDebugLevel);
			dLog.setOutput(SystemEnvironment.vDDAdapterDebugFile, SystemEnvironment.vTWFServerLogFileRecycle);
			dLog.prn(-1, " ");
			dLog.prn(-1, 10140, SystemEnvironment.vDDAdapterName);

			DdFrameworkFactory.createDdFramework();
			DdFrameworkFactory.run();
			DdfOperationFailed sof = new DdfOperationFailed(10151);
			sof.setParam(0, "DDFAdapter");
			sof.setParam(1, SystemEnvironment.vDDAdapterName);
			sof.setParam(2, SystemEnvironment.vVersion);
			sof.setParam(3, SystemEnvironment.vBuild);
			// transportTypes is indexed by the configured transport type, so that setting has to
			// lie within the array's bounds.
			sof.setParam(4, SystemEnvironment.transportTypes[SystemEnvironment.vTWFTransportType]);
			sof.setParam(5, new Date().toString());
			dLog.prn(-1, sof.getMessage());
		} catch (FileNotFoundException e) {
			ErrorMessage.errorExit(10164, e);
		} catch (IOException io) {
			dLog.prn(0, 10163, SystemEnvironment.vDDAdapterDebugFile);
			ErrorMessage.errorExit(10161, io);
		} catch (Exception e) {
			dLog.prn(0, 10162, SystemEnvironment.vDDAdapterName);
			ErrorMessage.errorExit(10161, e);
		}
	}
}
