/*
 * The RMI server object, which forwards each remote call to a COM object through the JACOB bridge
 * and maps the integer status the COM method returns onto exceptions. Payloads longer than 63000
 * characters are written to a temporary file, and the file's canonical path goes to a file-loading
 * COM method instead of the string. Any exception raised while preparing or invoking the COM call
 * becomes EventLogConnectionException. main installs an RMI security manager, constructs a
 * ClassFileServer, and binds one instance under the local host name and the configured port.
 */
package com.ralremex.eventlog;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * This class accepts log messages in XML format and writes them to 
 * the Event Log Server.
 *
 */
public class EventLogServerImpl extends UnicastRemoteObject 
								implements EventLogServer {

	/**
	 * Status codes returned by the log-writing COM calls. vmWriteUnknownError (7) has no case in
	 * the switch and falls through to the default "Connection error.".
	 */
	private static final int vmWriteOK                       =  0;
	private static final int vmWriteXMLParseError            =  1;
	private static final int vmWriteXMLUnknownElement        =  2;
	private static final int vmWriteXMLAttributeMissing      =  3;
	private static final int vmWriteDBConnError              =  4;
	private static final int vmWriteDBError                  =  5;
	private static final int vmWriteMissingData              =  6;
	private static final int vmWriteUnknownError             =  7;
	private static final int vmWriteXPDLError				 =  8;
	
	/**
	 * Status codes returned by the two process-loading COM calls and mapped in writeProcessXPDL.
	 */
	private static final int vmLoadOK                        =  0;
	private static final int vmLoadError                     =  1;
	private static final int vmLoadXMLElementMissing         =  2;
	private static final int vmLoadXMLAttributeMissing       =  3;
	private static final int vmLoadDBError                   =  4;
	private static final int vmLoadXMLError                  =  5;
	private static final int vmLoadResError                  =  6;
	private static final int vmLoadNotReleased               =  7;
	
	/**
	 * Both COM objects are created as part of instance construction and are shared by every remote
	 * call on this server object.
	 */
	private ActiveXComponent m_ax = new ActiveXComponent("VMAE.DataCollection");
	private ActiveXComponent m_axLoadAdmin = new ActiveXComponent("VMAE.LoadAdmin");
	
	private String m_classDir;

	/**
	 * Constructor
	 */
	public EventLogServerImpl(String classdir)  
						throws RemoteException {
		m_classDir = classdir;
	}

	/**
	 * This method accepts a log message and writes it to the Event Log 
	 * Server.
	 *
	 * @param xmlString A log message XML string.
	 * @exception EventLogException
	 * @exception java.rmi.RemoteException
	 */
	public void writeLogMessage(String xmlString, int commitBatchSize) 
			throws com.ralremex.eventlog.EventLogConnectionException, 
					com.ralremex.eventlog.EventLogException, 
					RemoteException {
		Variant result = null;
		
		try {
			File tempFile = null;
			
		 	// Pass the data to Event Log Server; large messages go through a temporary file.
	      	if (xmlString.length() > 63000) {
	      		tempFile = File.createTempFile("eventlog", ".xml");
	      		try {
	      		FileWriter fw = new FileWriter(tempFile);
	      		try {
	      			// Written char by char through FileWriter, so the file uses the platform
	      			// default charset.
	      			for (int i=0, strlen=xmlString.length(); i<strlen; i++) {
	      				fw.write(xmlString.charAt(i));
	      			}
	      		} finally {
	      			fw.close();
	      		}
	      		
	      		String canPath = tempFile.getCanonicalPath(); 
	      		Variant xmlFileVar = new Variant(canPath);
	      		Variant[] vararr = { xmlFileVar, new Variant(commitBatchSize) };
	      		result = m_ax.invoke("LoadLogFile", vararr);
	      		} finally {

	      		// The temporary file is deleted as soon as invoke returns or throws, so
	      		// LoadLogFile has to be finished with it by then.
	      		tempFile.delete();
	      		
	      		}
	      	} else {
	      		Variant xmlVar = new Variant(xmlString);
	      		Variant[] vararr = { xmlVar, new Variant(commitBatchSize) };
	      		result = m_ax.invoke("WriteLogMessage", vararr);
	      	}
       } catch (Exception e) {
         	// Covers temporary-file creation, writing and COM invocation alike, so all of these
         	// reach the client as connection problems.
         	throw new EventLogConnectionException(e.getMessage());
      	}

		// Process the result.
		int errnum = result.getInt();
		
		// Example: a result of 1 throws "XML parse error.". Code 4 maps to
		// EventLogConnectionException, and 7 or any unlisted value hits the default, which is also
		// a connection exception.
		switch (errnum) {
		case vmWriteOK: {
			break;
		}
		case vmWriteXMLParseError: {
			throw new com.ralremex.eventlog.EventLogException("XML parse error.");
		}
		case vmWriteXMLUnknownElement: {
			throw new com.ralremex.eventlog.EventLogException("Unknown XML element.");
		}
		case vmWriteXMLAttributeMissing: {
			throw new com.ralremex.eventlog.EventLogException("Missing XML attribute.");
		}
		case vmWriteDBConnError :  {
			throw new com.ralremex.eventlog.EventLogConnectionException("Error connecting to database.");
		}
		case vmWriteDBError : {
			throw new com.ralremex.eventlog.EventLogException("Error accessing database.");
		}

		case vmWriteMissingData : {
			throw new com.ralremex.eventlog.EventLogException("There are still deferred events.");
		}
		case vmWriteXPDLError : {
			throw new com.ralremex.eventlog.EventLogException("Error loading process definition");
		}
		default : {
			throw new com.ralremex.eventlog.EventLogConnectionException("Connection error.");
		}
		}
	}

	public int getLatestEventId(String serverName) throws EventLogConnectionException,
			RemoteException {
		try {
			Variant serverNameVar = new Variant(serverName);
			Variant[] vararr = { serverNameVar, new Variant("i-Flow") };
			// InitDataCollection receives the server name plus a fixed second string argument, and
			// its integer result is taken as the latest event id.
			Variant result = m_ax.invoke("InitDataCollection", vararr);

			// A negative event id means the server could not be initialized.
			int eventId = result.getInt();
			if (eventId < 0) {
				throw new EventLogConnectionException("Error initializing Event Import Server");
			}

			return eventId;
		} catch (Exception e) {
			// The negative-id exception thrown above is caught here too and rewrapped with the
			// same message.
			throw new EventLogConnectionException(e.getMessage());
		}
	}
	
	/**
	 * This method accepts an XPDL process definition and loads it into the
	 * Event Log Server.
	 *
	 * @param xpdlString An XPDL XML string.
	 * @exception EventLogException
	 * @exception java.rmi.RemoteException
	 */
	public void writeProcessXPDL(String xpdlString, boolean bSimulation, int regionId) 
			throws com.ralremex.eventlog.EventLogConnectionException, 
					com.ralremex.eventlog.EventLogException, 
					RemoteException {
		Variant result = null;
		
		try {
			File tempFile = null;
			
			String sErrMsg = "";
	
			Variant varRegionId = new Variant(regionId);
			// The error-message Variant is passed as the fourth COM argument, but its value is not
			// read after the call.
			Variant varErrorMsg = new Variant(sErrMsg);
			Variant varsim = new Variant(bSimulation);

		 	// Pass the data to Event Log Server; large definitions go through a temporary file.
	      	if (xpdlString.length() > 63000) {
	      		tempFile = File.createTempFile("process", ".xml");
	      		try {
	      		FileWriter fw = new FileWriter(tempFile);
	      		try {
	      			for (int i=0, strlen=xpdlString.length(); i<strlen; i++) {
	      				fw.write(xpdlString.charAt(i));
	      			}
	      		} finally {
	      			fw.close();
	      		}
	      		
	      		String canPath = tempFile.getCanonicalPath(); 
	      		Variant xmlFileVar = new Variant(canPath);
	      		Variant[] vararr = { xmlFileVar, varsim, varRegionId, varErrorMsg };
	      		// The file path replaces the XPDL text as the first argument; the simulation flag,
	      		// region id and error-message Variant follow in the same order as the inline call.
	      		result = m_axLoadAdmin.invoke("LoadProcessFileRegion", vararr);
	      		} finally {

	      		tempFile.delete();

	      		}
	      	} else {
	      		Variant xmlVar = new Variant(xpdlString);
	      		Variant[] vararr = { xmlVar, varsim, varRegionId, varErrorMsg };
	      		result = m_axLoadAdmin.invoke("LoadProcessXMLRegion", vararr);
	      	}
       } catch (Exception e) {
         	throw new EventLogConnectionException(e.getMessage());
      	}

		// Process the result.
		int errnum = result.getInt();

		// Codes 1 through 7 throw EventLogException; 0 and any value not listed return normally.
		switch (errnum) {
		case vmLoadOK: 					break;
		case vmLoadError: 				throw new com.ralremex.eventlog.EventLogException("Undefined Failure.");
		case vmLoadXMLElementMissing: 	throw new com.ralremex.eventlog.EventLogException("An XML element is missing..");
		case vmLoadXMLAttributeMissing:	throw new com.ralremex.eventlog.EventLogException("An XML attribute is missing.");
		case vmLoadDBError: 			throw new com.ralremex.eventlog.EventLogException("A Database error occurred.");
		case vmLoadXMLError:			throw new com.ralremex.eventlog.EventLogException("Error reading XML.");
		case vmLoadResError:			throw new com.ralremex.eventlog.EventLogException("Error loading a resource.");
		case vmLoadNotReleased:			throw new com.ralremex.eventlog.EventLogException("Could not load a process which is not released.");
		}
	}
	
	/**
	 * Start the Event Log server using the class directory and RMI port
	 * from the command-line properties.
	 */
	public static void main(String[] args) {
		// Get configuration information.
		String classdir = System.getProperty("VISMON_HOME");
		// No default applies here, unlike the client's "2099", so the property has to match the
		// port clients use.
		String port = System.getProperty("VISMON_RMI_PORT");

		// Create and install a security manager
		if (System.getSecurityManager() == null) {
			System.setSecurityManager(new RMISecurityManager());
		}

		try {
			// Get host name
			String localhost = InetAddress.getLocalHost().getHostName();

			// Create registry entry name
			String name = "//" + localhost + ":" + port + "/EventLogServer";
			System.out.println(name);
			
			// Constructed with port 2001 and the class directory; no reference to the instance is
			// kept.
			new ClassFileServer(2001, classdir); 
			
			// Register entry with RMI
			EventLogServer els = new EventLogServerImpl(classdir);
			// rebind replaces any existing binding under this name, and it needs a registry
			// reachable at that host and port.
			Naming.rebind(name, els);

			System.out.println("EventLogServer bound");
		} catch (Exception e) {
			System.err.println("EventLogServer exception: " + e.getMessage());
			e.printStackTrace();
			// Any startup failure ends the process with exit status 1 after printing the stack
			// trace.
			System.exit(1);
		}
		
	}
}
