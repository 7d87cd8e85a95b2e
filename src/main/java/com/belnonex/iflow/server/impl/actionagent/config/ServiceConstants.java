package com.belnonex.iflow.server.impl.actionagent.config;

/**
 * Tag and attribute names of a service configuration file, the ConfigFile of an agent whose
 * class is ServiceAgent:
 * <pre>
 * &lt;Service type="FTP|TAVIZ"&gt;
 *   &lt;StatusUDA&gt;..&lt;/StatusUDA&gt; &lt;ResultUDA&gt;..&lt;/ResultUDA&gt;
 *   &lt;Specification&gt;&lt;Key&gt;value&lt;/Key&gt;...&lt;/Specification&gt;
 * &lt;/Service&gt;
 * </pre>
 */
public interface ServiceConstants {

	public static final String SERVICE_TAG = "Service";
	public static final String SERVICE_TYPE_ATTRIBUTE = "type";
	public static final String STATUS_UDA_TAG = "StatusUDA";
	public static final String RESULT_UDA_TAG = "ResultUDA";
	public static final String SPECIFICATION_TAG = "Specification";
}
