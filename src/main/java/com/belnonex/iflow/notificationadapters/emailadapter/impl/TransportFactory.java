/*
 * Creates one EmailAdapterImpl, binds it under the given name on SMTPAdapterHost through
 * AdapterBinding, then starts its dispatcher thread; run does nothing.
 */
package com.belnonex.iflow.notificationadapters.emailadapter.impl;

import com.belnonex.iflow.common.AdapterBinding;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.EmailOperationFailed;

/**
 * Builds the e-mail adapter, publishes it under its name on SMTPAdapterHost and starts its
 * dispatcher.
 */
public class TransportFactory {
	private static DebugLog dLog = new DebugLog("TransportFactory");

	/**
	 * Every failure reaches the caller as EmailOperationFailed with code 10127.
	 */
	public static void createEmailAdapter(String name, String iniFile) throws EmailOperationFailed {
		try {
			dLog.prn(-1, 10141, SystemEnvironment.vRMIPort + "");
			// A null or empty name fails before anything is bound or started.
			if (name == null || name.equals(""))
				throw new EmailOperationFailed(10127, "SMTPAdapterName not specified");
			EmailAdapterImpl adapter = new EmailAdapterImpl();
			// Binding comes before the dispatcher starts, so a failed bind leaves no dispatcher
			// thread running.
			AdapterBinding.bind(SystemEnvironment.vSMTPAdapterHost, name, adapter);
			adapter.startEmailDispatcher();
		} catch (EmailOperationFailed e) {
			dLog.prn(0, "createEmailAdapter: " + e.getMessage());
			throw e;
		} catch (Exception e) {
			EmailOperationFailed eof = new EmailOperationFailed(10127, e);
			dLog.prn(0, "createEmailAdapter: " + eof.getMessage());
			throw eof;
		}
	}

	/**
	 * Returns at once; the adapter keeps working on the dispatcher thread.
	 */
	public static void run() {
	}
}
