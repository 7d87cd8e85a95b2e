/*
 * String names shared by the action-agent code: a Done status and an empty failure value, service
 * and data-type names, attribute names, names of agent service status and result values, and the
 * marker and separator used around UDA references.
 */
package com.belnonex.iflow.server.impl.actionagent;

public interface AgentServiceConstants {

	public static final String DONE = "Done"; 
	/**
	 * An agent whose invoke returns this empty string reaches the empty-choice branch of
	 * AgentManager.processWorkItem, which schedules a retry timer.
	 */
	public static final String FAILED = "";
	public static final String FTP = "FTP";
	public static final String STRING_TYPE = "String";
	public static final String TAVIZ = "TAVIZ";
	public static final String AGENT_SERVICE_STATUS_UDA = "AgentServiceStatus";
	public static final String AGENT_SERVICE_RESULT_UDA = "AgentServiceResult";
	public static final String TAVIZ_USE_FILE = "UseFile";
	public static final String TAVIZ_USE_DATASTORE = "UseDataSource";
	public static final String NAME_ATTRIBUTE = "name";
	public static final String TYPE_ATTRIBUTE = "type";
	public static final String BOOLEAN = "Boolean";
	public static final String STRING = "String";
	public static final String INTEGER = "Integer";
	public static final String FLOAT = "Float";
	public static final String LONG = "Long";
	public static final String UDA = "UDA";
	public static final String UDAS = "UDAS";
 	public static final String UDA_MARKER = "%%";
 	public static final String UDA_SEPARATOR = ";";
	public static final String LOAD_SERVICE = "LoadService";
	public static final String EXCHANGE_SERVICE = "ExchangeService";
	
}
