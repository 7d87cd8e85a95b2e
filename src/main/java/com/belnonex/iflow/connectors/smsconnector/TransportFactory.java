package com.belnonex.iflow.connectors.smsconnector;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.SmsOperationFailed;
import com.belnonex.iflow.diradapter.intf.DirSession;
import com.belnonex.iflow.server.intf.Server;

import java.rmi.Naming;

/**
 * Utility to initialize communication transport model
 */
public class TransportFactory {
	private static DebugLog debugLog = new DebugLog("TransportFactory");

	/**
	 * Initialize communication transport model.
	 * Required RMI for now
	 * @throws SmsOperationFailed
	 */
	
	public static void init() throws SmsOperationFailed {
		//Currently RMI is required
	}
	
	/**
	 * Resolve iFlow server host (port)
	 * @param server name
	 * @return iflowServer 
	 * @throws SmsOperationFailed
	 */
	
	public static Server resolveServer(String server) throws SmsOperationFailed {
		if (DebugLog.TRACE_INF) debugLog.prn("resolveServer("+server+")");
		String resolveServerName = "rmi://"+SystemEnvironment.vTWFServerHostName+":"+
				SystemEnvironment.vRMIPort+"/"+SystemEnvironment.vTWFServerName;
		String resolveError = null;
		// waitSecs counts milliseconds: up to 300000 ms with a 10 s sleep between tries, about 30
		// attempts. Integer.MAX_VALUE marks success.
		int waitSecs = 0;
		Server iflowServer = null;
		while (waitSecs < 300000) {
			try {
				iflowServer = (Server)Naming.lookup(resolveServerName);
				waitSecs = Integer.MAX_VALUE;
			} catch (Exception e) {
				if (DebugLog.TRACE_INF) debugLog.prn("resolve Server host for SMSConnector: "+e);
				if (waitSecs < Integer.MAX_VALUE) {
					try {
						Thread.sleep(10000L);
						waitSecs += 10000;
					} catch (InterruptedException ie) {
						// An interrupted sleep does not add to waitSecs.
						if (DebugLog.TRACE_INF) debugLog.prn("resolve Server host for SMSConnector: "+ie);
					}
				}
				// Warns once, after the second failed lookup.
				if (waitSecs == 20000)
					debugLog.prn(1,10137,SystemEnvironment.vTWFServerName);
				continue;
			}
			break;
		}
		if (waitSecs != Integer.MAX_VALUE) {
			SmsOperationFailed sof = new SmsOperationFailed(10121,"Unable to resolve server");
			debugLog.prn(0,"resolveServer: "+sof.getMessage());
			throw sof;
		}
		return iflowServer;
	}

	/**
	 * Resolve the directory adapter; the server needs it too, so it is bound once the server is resolved
	 * @return the directory session
	 * @throws Exception
	 */
	
	public static DirSession resolveDirSession() throws Exception {
		return (DirSession)Naming.lookup("rmi://"+SystemEnvironment.vTWFDDAdapterHost+":"+
				SystemEnvironment.vRMIPort+"/"+SystemEnvironment.vDIRAdapterName);
	}
}
