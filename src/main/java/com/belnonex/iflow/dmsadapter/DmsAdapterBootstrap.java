/*
 * Runs the DMS adapter as a process of its own. It loads the settings file named by the first
 * argument into Env, sends the debug log to the DMS adapter's file, then creates and binds the
 * adapter through TransportFactory and logs a start-up line. Each kind of failure goes to
 * ErrorMessage.errorExit with its own code.
 */
package com.belnonex.iflow.dmsadapter;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DmsOperationFailed;
import com.belnonex.iflow.dmsadapter.impl.TransportFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * Starts the DMSAdapter as a process of its own: bootstrap <twf.ini>.
 */
public class DmsAdapterBootstrap {
	public static void main(String args[]) {
		DebugLog dLog = new DebugLog("DmsAdapterBootstrap");
		if (args.length < 1) {
			System.out.println("Required startup parameter pointing to 'twf.ini' missing.");
			ErrorMessage.shutdown();
		}
		try {
			Env.sysEnv = new SystemEnvironment(args[0]);
			Env.errorMessage = new ErrorMessage();
			DebugLog.setOutputLevel(SystemEnvironment.vDebugLevel);
			dLog.setOutput(SystemEnvironment.vDMSAdapterDebugFile, SystemEnvironment.vTWFServerLogFileRecycle);
			dLog.prn(-1, " ");
			dLog.prn(-1, 10140, SystemEnvironment.vDMSAdapterName);

			TransportFactory.createDmsAdapter();
			TransportFactory.run();
			// This exception is only used to format message 10151 from its six parameters; it is
			// logged and never thrown.
			DmsOperationFailed sof = new DmsOperationFailed(10151);
			sof.setParam(0, "DMSAdapter");
			sof.setParam(1, SystemEnvironment.vDMSAdapterName);
			sof.setParam(2, SystemEnvironment.vVersion);
			sof.setParam(3, SystemEnvironment.vBuild);
			sof.setParam(4, SystemEnvironment.transportTypes[SystemEnvironment.vTWFTransportType]);
			sof.setParam(5, new Date().toString());
			dLog.prn(-1, sof.getMessage());
		} catch (FileNotFoundException e) {
			ErrorMessage.errorExit(10164, e);
		} catch (IOException io) {
			dLog.prn(0, 10163, SystemEnvironment.vDMSAdapterDebugFile);
			ErrorMessage.errorExit(10161, io);
		} catch (Exception e) {
			dLog.prn(0, 10162, SystemEnvironment.vDMSAdapterName);
			ErrorMessage.errorExit(10161, e);
		}
	}
}
