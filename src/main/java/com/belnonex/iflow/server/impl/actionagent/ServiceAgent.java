package com.belnonex.iflow.server.impl.actionagent;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.impl.actionagent.config.Service;
import com.belnonex.iflow.server.impl.actionagent.ftpservice.AgentFTPService;
import com.belnonex.iflow.server.impl.actionagent.tavizservice.AgentTavizService;
import com.belnonex.iflow.server.intf.ActionAgentIntf;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

/**
 * The agent class of the FTP and Taviz services: reads the service configuration file named as
 * the agent's ConfigFile and runs the service its type names. A service that fails (its status
 * UDA then says "Failed") answers FAILED, so the work item is retried.
 */
public class ServiceAgent implements ActionAgentIntf, AgentServiceConstants {

	private DebugLog dLog = new DebugLog("ServiceAgent");

	public String invokeService(IflowEnactmentContextIntf iec, String configFileName) throws Exception {
		if (DebugLog.TRACE_INF) dLog.prn("invokeService(" + configFileName + ")");
		Service service = new Service(configFileName);
		try {
			if (FTP.equalsIgnoreCase(service.getType())) {
				return new AgentFTPService(iec, service).invokeService();
			}
			if (TAVIZ.equalsIgnoreCase(service.getType())) {
				return new AgentTavizService(iec, service).invokeService();
			}
		} catch (ServerOperationFailed sof) {
			dLog.prn(1, "ServiceAgent: " + sof.getMessage());
			return FAILED;
		}
		throw new Exception("Unknown service type '" + service.getType() + "' in " + configFileName);
	}
}
