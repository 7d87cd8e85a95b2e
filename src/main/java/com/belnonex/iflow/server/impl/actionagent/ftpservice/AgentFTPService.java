package com.belnonex.iflow.server.impl.actionagent.ftpservice;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.impl.actionagent.AbstractAgentService;
import com.belnonex.iflow.server.impl.actionagent.config.Service;
import com.belnonex.iflow.server.impl.actionagent.config.ServiceConstants;
import com.belnonex.iflow.server.impl.actionagent.config.ServiceSpecification;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The FTP Service Adapter. This can be used to send files over FTP to a
 * specified host address, port, username, password with an 
 * optional directory, and file name.
 * 
 */
public class AgentFTPService extends AbstractAgentService implements ServiceConstants {

	/**
	 * Status and result UDA names; the constructor falls back to AgentServiceStatus and
	 * AgentServiceResult when the service leaves them blank.
	 */
	private Service service;
	private IflowEnactmentContextIntf iec;
	private ServiceSpecification specification;
	private String statusUDA;
	private String resultUDA;
	private String serviceStatus = null;
	private Map serviceSpec = null;
	private DebugLog dLog;
	//FTP information
	private String ftpHost;
	private String ftpPort;
	private String ftpUser;
	private String ftpPassword;
	private String ftpType;		//ASCII or Binary
	private String ftpAppend;	
	private String ftpDirectory;
	private String ftpFileNames;		//semi-colon delimited
	private String documents;	//semi-colon delimited
	private FTPService ftpService = null;
	
	/**
	 * Constructor. The required parameter is a flow enactment context instance and
	 * the service instance. The service instance provides the status and result
	 * UDA names and the service specification.
	 * 
	 * @param iec
	 * @param service
	 * @throws ServerOperationFailed
	 */
	public AgentFTPService(IflowEnactmentContextIntf iec, Service service) throws ServerOperationFailed {
		dLog = new DebugLog("AgentFTPService");
		if(DebugLog.TRACE_INF) dLog.prn("AgentFTPService(flowEnactmentContextIntf iec, Service service)");
		try {
			this.service = service;
			this.iec = iec;
			statusUDA = this.service.getStatusUDA();
			resultUDA = this.service.getResultUDA();
			//Get the FTP parameter information from the specification
			specification = service.getSpecification();
			serviceSpec = getXMLMap(specification.getSpecXML());
			
			if(statusUDA==null || statusUDA.trim().equals("")) statusUDA = "AgentServiceStatus";
			if(resultUDA==null || resultUDA.trim().equals("")) resultUDA = "AgentServiceResult";
		} catch(Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(20009, e.getMessage());
			dLog.prn(1, "AgentFTPService: " + sof.getMessage());
			updateUDA(this.iec,statusUDA,"String","Failed");
			updateUDA(this.iec,resultUDA,"String",e.getMessage());
			throw sof;
		}
	}

	/**
	 * Reads the FTP settings from the specification, builds the list of local files and sends
	 * them. It writes "Done" and an empty result on success. On any failure it writes "Failed" and
	 * the exception message to the UDAs, then rethrows as ServerOperationFailed.
	 */
	public String invokeService() throws ServerOperationFailed {
		try {
			String ftpParameters = "";
			String paths = "";		//temporary
			
			//Get the needed parameters from the service specification
			ftpHost = (String)serviceSpec.get("FTPHost");
			ftpPort = (String)serviceSpec.get("FTPPort");
			ftpUser = (String)serviceSpec.get("FTPUser");
			ftpPassword = (String)serviceSpec.get("FTPPassword");
			ftpType = (String)serviceSpec.get("FTPType");
			ftpAppend = (String)serviceSpec.get("FTPAppend");
			ftpDirectory = (String)serviceSpec.get("FTPDirectory");
			ftpFileNames = (String)serviceSpec.get("FTPFileNames");
			documents = (String)serviceSpec.get("Documents");
			//Set defaults for parameters
			if(ftpType==null) {
				ftpType = "BINARY";
			} else {
				ftpType = ftpType.trim();
			}
			if(ftpAppend==null) {
				ftpAppend = "FALSE";
			} else {
				ftpAppend = ftpAppend.trim();	//safety
			}
			ftpHost = trim(ftpHost);			//pretty important ;-)
			ftpPort = trim(ftpPort);			//probably important also
			ftpUser = trim(ftpUser);			
			ftpPassword = trim(ftpPassword);
			ftpDirectory = trim(ftpDirectory);
			ftpFileNames = trim(ftpFileNames);
			documents = trim(documents);
			
			//Do UDA value replacement to get the "real" values now for ftpDirectory
			ftpDirectory = filterByUDA(iec, ftpDirectory);
			ftpFileNames = filterByUDA(iec, ftpFileNames);
			documents = filterByUDA(iec, documents);   //documents field
			//Set the attachments
			if(documents!=null && !documents.trim().equals("")) {
				//Get the document list
				StringTokenizer st = new StringTokenizer(documents,";");
				while(st.hasMoreTokens()) {
					String docName = st.nextToken();
					String docPath = getAttachmentByName(iec, docName);
					// Each path gets a leading ";", e.g. "a;b" gives ";/p/a;/p/b", stripped below
					// to "/p/a;/p/b".
					paths = paths + ";" + docPath;
				}
			} else {
				String[] attachmentNames = getAllAttachmentNames(iec);
				if (attachmentNames!=null && attachmentNames.length > 0 ){
					for (int i = 0; i < attachmentNames.length; i++) {
						paths = paths + ";" + getAttachmentByName(iec, attachmentNames[i]);
					}
				}
			}
			// When no path was added, documents keeps its filtered value.
			if(paths.length() > 1) {
				//trim the leading delimiter
				documents = paths.substring(1);
			}
			//construct ftpParameters for Debug/Trace
			ftpParameters = "host=" + ftpHost + " ";
			ftpParameters = ftpParameters + "port=" + ftpPort + " ";
			ftpParameters = ftpParameters + "user=" + ftpUser;
			// The password is masked so it never reaches the trace log.
			ftpParameters = ftpParameters + "password=" + "****" + " ";
			ftpParameters = ftpParameters + "type=" + ftpType + " ";
			ftpParameters = ftpParameters + "append=" + ftpAppend;
			ftpParameters = ftpParameters + "directory=" + ftpDirectory + " ";
			ftpParameters = ftpParameters + "fileNames=" + ftpFileNames + " ";
			ftpParameters = ftpParameters + "documents=" + documents;
			if(DebugLog.TRACE_INF) dLog.prn("AgentFTPService:invokeService()->" + ftpParameters);
			
			
			
			//Start the file transmission
			sendFile(documents);
			updateUDA(iec,statusUDA,"String","Done");
			updateUDA(iec,resultUDA,"String","");
			return("Done");
		} catch(Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(20010, e.getMessage());
			dLog.prn(1, "AgentFTPService: " + sof.getMessage());
			updateUDA(iec,statusUDA,"String","Failed");
			updateUDA(iec,resultUDA,"String",e.getMessage());
			throw sof;
		}
	}
	/**
	 * The method that actually does the work of transmission - call this method from invokeService method.
	 * 
	 * @param documents
	 * @throws Exception
	 */
	public void sendFile(String documents) throws Exception {
		//The append parameter
		boolean append = false;
		// Accepts "true" or "false" in any case. The check runs before connecting, so a bad value
		// fails without opening a session.
		if(ftpAppend.toUpperCase().equals("TRUE")) {
			append = true;
		} else {
			if(ftpAppend.toUpperCase().equals("FALSE")) {
				append = false;
			} else {
				throw new Exception("The FTPAppend parameter value (" + ftpAppend + ") was invalid.");
			}
		}
		//Now send the file to the server
		if(ftpPort!=null && !ftpPort.trim().equals("")) {
			// A non-numeric port throws NumberFormatException here.
			ftpService = new FTPService(ftpHost,(new Integer(ftpPort.trim())).intValue());
		} else {
			ftpService = new FTPService(ftpHost);
		}	
		try {
		ftpService.login(ftpUser,ftpPassword);
		//Set the type
		if(ftpType.trim().toUpperCase().equals("ASCII")) {
			ftpService.setType(FTPTransferType.ASCII);
		} else {
			if(ftpType.trim().toUpperCase().equals("BINARY")) {
				ftpService.setType(FTPTransferType.BINARY);
			} else {
				throw new Exception("The FTPType parameter value (" + ftpType + ") was invalid.");
			}
		}
		//Change to the proper directory
		ftpService.chdir(ftpDirectory);
		//Get ready to send some files!
		//1st - count the tokens
		int tc = 0;
		StringTokenizer remoteNameTokens = null;
		StringTokenizer documentTokens = null;
		// StringTokenizer drops empty tokens, so "x;;y" has two names, not three; only an entry of
		// spaces leaves a blank slot.
		if(ftpFileNames!=null && !ftpFileNames.trim().equals("")) {
			remoteNameTokens = new StringTokenizer(ftpFileNames,";");
			tc = remoteNameTokens.countTokens();
		}
		//2nd - process the names
		documentTokens = new StringTokenizer(documents,";");
		int i = 0;
		while(documentTokens.hasMoreTokens()) {
			String document = documentTokens.nextToken();
			String remoteFileName;
			// The i-th remote name pairs with the i-th document; missing or blank names fall back
			// to the local base name. Example: FTPFileNames "x.txt" and documents
			// "/a/1.dat;/a/2.dat" give x.txt and 2.dat.
			if(i < tc) {
				remoteFileName = remoteNameTokens.nextToken();
				if(remoteFileName!=null && !remoteFileName.trim().equals("")) {
					remoteFileName = remoteFileName.trim();
				} else {
					remoteFileName = (new File(document)).getName();
				}
			} else {
				remoteFileName = (new File(document)).getName();
			}
			
            // Try passive mode first, fall back to active mode
            try {
                ftpService.setConnectMode(FTPConnectMode.PASV);
                ftpService.put(document, remoteFileName, append);
            } catch (Exception e) {
                ftpService.setConnectMode(FTPConnectMode.ACTIVE);
                ftpService.put(document, remoteFileName, append);
            }
			
			i++;
		}	
		ftpService.quit();
		} catch (Exception e) {
			try {
				ftpService.quit();
			} catch (Exception ignored) {
			}
			throw e;
		}
	}
}
