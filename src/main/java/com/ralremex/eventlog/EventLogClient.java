/*
 * A synchronized RMI client for the remote event log server that keeps a host, a port and a cached
 * EventLogServer proxy across calls. Overloads that take a host and port overwrite those fields
 * and drop the cached proxy, then delegate to the shorter versions. On first use, the shorter
 * versions build "//host:port/EventLogServer", look it up with Naming.lookup and forward the call
 * to the proxy. The file variants first read the whole file into a string. A RemoteException
 * clears the proxy so the next call repeats the lookup, and every other failure surfaces as
 * EventLogException or EventLogConnectionException.
 */
package com.ralremex.eventlog;

import java.io.File;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;

public class EventLogClient {

	/**
	 * Must be non-empty by the time a lookup is needed, otherwise the call fails with "Unknown
	 * Event Log host".
	 */
	private String hostname_;
	/**
	 * When null or empty at lookup time, this field is overwritten with "2099", so the default
	 * stays for later calls.
	 */
	private String port_;
	/**
	 * The cached remote proxy; null means the next call performs a fresh Naming.lookup.
	 */
	private EventLogServer els_ = null;
	
	/**
	 * Constructor
	 */
	public EventLogClient() {}

	/**
	 * Constructor specifying the Event Log host name and RMI port.
	 */
	public EventLogClient(String hostname, String rmiPort) {
		// No connection is made here; the first remote call performs the lookup.
		hostname_ = hostname;
		port_ = rmiPort;
	}

	/**
	 * Write a log message to the Event Log.
	 */
	public synchronized void writeLogMessage(String hostname, String port, String xmlString, int commitTxCount) 
			throws com.ralremex.eventlog.EventLogConnectionException, 
					com.ralremex.eventlog.EventLogException {
		hostname_ = hostname;
		port_ = port;
		// Clearing the proxy forces a lookup against the new host and port; without it, calls
		// would keep going to the previously cached server.
		els_ = null;
		
		writeLogMessage(xmlString, commitTxCount);
	}
	
	/**
	 * Write a log message to the Event Log.
	 */
	public synchronized void writeLogMessage(String xmlString, int commitTxCount) 
			throws com.ralremex.eventlog.EventLogConnectionException, 
					com.ralremex.eventlog.EventLogException {
		// System.setSecurityManager is process-wide, so the first call installs the RMI security
		// manager for the whole JVM, not just for this client.
		if (System.getSecurityManager() == null) {
			System.setSecurityManager(new RMISecurityManager());
		}

		try {
			if (els_ == null) {
				if (hostname_ == null || hostname_.length() < 1) {
					throw new com.ralremex.eventlog.EventLogException("Unknown Event Log host");
				}
				if (port_ == null || port_.length() < 1) {
					// Example: host "logsrv" with port "" gives the name
					// "//logsrv:2099/EventLogServer".
					port_ = "2099";
				}
				String name = "//" + hostname_ + ":" + port_ + "/EventLogServer";
				// A NotBoundException from the lookup is not caught separately; it reaches the
				// generic catch and becomes EventLogException.
				els_ = (EventLogServer)Naming.lookup(name);
			}
			// EventLogException and EventLogConnectionException raised by the server pass through
			// the stub and are rethrown unchanged by the next two catches, and the cached proxy is
			// kept for later calls.
			els_.writeLogMessage(xmlString, commitTxCount);
		} catch (com.ralremex.eventlog.EventLogException e) {
			System.err.println("Event Log exception: " + e.getMessage());
			throw e;
		} catch (EventLogConnectionException elce) {
			throw elce;
		} catch (RemoteException re) {
			// Dropping the proxy means the next call looks the name up again, so a server that was
			// re-bound is picked up.
			els_ = null;
			throw new EventLogConnectionException(re.getMessage());
		} catch (MalformedURLException mue) {
			System.err.println("Event Log exception: " + mue.getMessage());
			throw new com.ralremex.eventlog.EventLogException(mue.getMessage());
		} catch (Exception e) {
			// Any other failure, such as NotBoundException or a runtime exception, is reported as
			// EventLogException carrying the same message.
			System.err.println("Event Log exception: " + e.getMessage());
			throw new com.ralremex.eventlog.EventLogException(e.getMessage());
		} 
	}

	public synchronized void writeLogFile(String eventLogFile, int commitTxCount) throws EventLogConnectionException, EventLogException {
		// The file is read before any connection attempt, so file problems surface as
		// EventLogException even when the server is unreachable.
		writeLogMessage(readFile(eventLogFile), commitTxCount);
	}
	
	public synchronized void writeLogFile(String hostname, String port, String eventLogFile, int commitTxCount) throws com.ralremex.eventlog.EventLogConnectionException, 
			com.ralremex.eventlog.EventLogException {
		writeLogMessage(hostname, port, readFile(eventLogFile), commitTxCount);
	}
	
	/**
	 * Write an XPDL string to the Event Server.
	 */
	public synchronized void writeProcessXPDL(String hostname, String port, String xpdlString, boolean bSimulation, int nRegionId) 
			throws com.ralremex.eventlog.EventLogConnectionException, 
					com.ralremex.eventlog.EventLogException {
		hostname_ = hostname;
		port_ = port;
		// Same reset as the log-message overload: the new host and port take effect through a
		// fresh lookup.
		els_ = null;
		
		writeProcessXPDL(xpdlString, bSimulation, nRegionId);
	}
	
	/**
	 * Write an XPDL string to the Event Server.
	 */
	public synchronized void writeProcessXPDL(String xpdlString, boolean bSimulation, int nRegionId) 
			throws  com.ralremex.eventlog.EventLogConnectionException, 
					com.ralremex.eventlog.EventLogException {
		if (System.getSecurityManager() == null) {
			System.setSecurityManager(new RMISecurityManager());
		}

		try {
			if (els_ == null) {
				if (hostname_ == null || hostname_.length() < 1) {
					throw new com.ralremex.eventlog.EventLogException("Unknown Event Log host");
				}
				if (port_ == null || port_.length() < 1) {
					port_ = "2099";
				}
				String name = "//" + hostname_ + ":" + port_ + "/EventLogServer";
				els_ = (EventLogServer)Naming.lookup(name);
			}
			// Apart from this remote call and the "XPDL Import exception" prefix on stderr, this
			// path matches writeLogMessage.
			els_.writeProcessXPDL(xpdlString, bSimulation, nRegionId);
		} catch (com.ralremex.eventlog.EventLogException e) {
			System.err.println("XPDL Import exception: " + e.getMessage());
			throw e;
		} catch (EventLogConnectionException elce) {
			throw elce;
		} catch (RemoteException re) {
			els_ = null;
			throw new EventLogConnectionException(re.getMessage());
		} catch (MalformedURLException mue) {
			System.err.println("XPDL Import exception: " + mue.getMessage());
			throw new com.ralremex.eventlog.EventLogException(mue.getMessage());
		} catch (Exception e) {
			System.err.println("XPDL Import exception: " + e.getMessage());
			throw new com.ralremex.eventlog.EventLogException(e.getMessage());
		} 
	}
	
	/**
	 * Write an XPDL file to the Event Server.
	 */
	public synchronized void writeXPDLFile(String xpdlFile, boolean bSimulation, int nRegionId) throws EventLogConnectionException, EventLogException {
		writeProcessXPDL(readFile(xpdlFile), bSimulation, nRegionId);
	}
	
	/**
	 * Write an XPDL file to the Event Server.
	 */
	public synchronized void writeXPDLFile(String hostname, String port, String xpdlFile, boolean bSimulation, int nRegionId) 
			throws com.ralremex.eventlog.EventLogConnectionException, 
			com.ralremex.eventlog.EventLogException {
		writeProcessXPDL(hostname, port, readFile(xpdlFile), bSimulation, nRegionId);
	}
	
	/**
	 * Set the Event Log host name and RMI port and create Event Server connection.
	 */
	public synchronized void setEventLogServer(String hostname, String port) 
			throws com.ralremex.eventlog.EventLogConnectionException, 
					com.ralremex.eventlog.EventLogException {
		// The host is validated before any field changes, so a rejected call leaves the previous
		// host and port in place.
		if (hostname == null || hostname.length() < 1) {
			throw new com.ralremex.eventlog.EventLogException("Event Log exception: hostname must not be null or empty.");
		}
		try {
			hostname_ = hostname;
			if (port == null || port.length() < 1) {
				port_ = "2099";
			} else {
				port_ = port;
			}

			String name = "//" + hostname_ + ":" + port_ + "/EventLogServer";
			// Unlike the write methods, this looks up the proxy eagerly and installs no security
			// manager.
			els_ = (EventLogServer)Naming.lookup(name);
		} catch (MalformedURLException mue) {
			System.err.println("Event Log exception: " + mue.getMessage());
			throw new com.ralremex.eventlog.EventLogException(mue.getMessage());
		} catch (Exception e) {
			System.err.println("Event Log exception: " + e.getMessage());
			// Every failure other than a malformed name, including RemoteException and
			// NotBoundException, is reported here as a connection failure.
			throw new com.ralremex.eventlog.EventLogConnectionException(e.getMessage());
		} 
	}

	/**
	 * Reads the whole file one char at a time through FileReader, using the platform default
	 * charset. Every failure, including the EventLogException thrown just below, is replaced by a
	 * single "File is not readable" exception.
	 */
	private String readFile(String filename) throws EventLogException {
		if (filename == null || filename.length() == 0) {
			throw new EventLogException("A file name must be specified.");
		}
		StringBuffer sb = new StringBuffer(1000);
		int c;
		try {
			File f = new File(filename);
			if (!f.canRead()) {
				throw new EventLogException("File is not readable");
			} else {
				FileReader fr = new FileReader(f);
				try {
					while ((c=fr.read()) != -1) {
						sb.append((char)c);
					}
				} finally {
					// The reader is closed even when a read fails partway through.
					fr.close();
				}
			}
		} catch (Exception e) {
			throw new EventLogException("File is not readable");
		}
		return sb.toString();
	}

	/**
	 * Unlike the write methods, every exception here, even a missing host or a server-side
	 * EventLogConnectionException, clears the proxy and becomes EventLogConnectionException.
	 */
	public synchronized int getLatestEventId(String serverName) throws EventLogConnectionException {
		if (System.getSecurityManager() == null) {
			System.setSecurityManager(new RMISecurityManager());
		}

		try {
			if (els_ == null) {
				if (hostname_ == null || hostname_.length() < 1) {
					throw new com.ralremex.eventlog.EventLogException("Unknown Event Log host");
				}
				if (port_ == null || port_.length() < 1) {
					port_ = "2099";
				}
				String name = "//" + hostname_ + ":" + port_ + "/EventLogServer";
				els_ = (EventLogServer)Naming.lookup(name);
			}
			return els_.getLatestEventId(serverName);
		} catch (Exception e) {
			els_ = null;
			throw new EventLogConnectionException(e.getMessage());
		} 
	}

	public synchronized int getLatestEventId(String hostname, String port, String serverName) throws EventLogConnectionException {
		hostname_ = hostname;
		port_ = port;
		// Resetting the proxy makes the query go to the newly given host and port.
		els_ = null;
		
		return getLatestEventId(serverName);
	}
	
	
	/**
	 * Provide testing functionality.
	 */
	public static void main(String[] args) {
		try {
			// These values come from -D system properties. If the server property is absent, the
			// first call fails with "Unknown Event Log host", and main swallows both exception
			// types.
			String server = System.getProperty("EventLogServer");
			String port = System.getProperty("EventLogPort");
			String file = System.getProperty("EventLogFile");

			String xmlString = "<XPDLogEvents>" +  
			 		"<XPDLogEvent ProcessId=\"1\" BlockId=\"-2\" " + 
				     		"ActivityId=\"0\" " + 
				     		"Timestamp=\"10/18/02 03:43:45 PM\" " + 
				     		"SequenceId=\"0\" " + 
				     		"EventType=\"PARENTCREATE\" " + 
				     		"System=\"RalreMex\" " + 
				     		"WorkflowInstanceId=\"3001\" " + 
				     		"ParentInstanceId=\"\" " + 
				     		"ProcessInstanceId=\"3001\">" + 
				     		"<Participants>" + 
				        		"<Participant ParticipantId=\"Unknown\"/>" + 
				     		"</Participants>" + 
				     		"<DataFields/>" + 
				"</XPDLogEvent></XPDLogEvents>";

			EventLogClient elc = new EventLogClient(server, port);
			// A commit count of 0 is forwarded unchanged to the server as its batch size.
			elc.writeLogMessage(xmlString, 0);
			// Sends the file named by the EventLogFile property as a process definition, with the
			// simulation flag set and region 1.
			elc.writeXPDLFile(file, true, 1);
		} catch (EventLogException ele) {
		} catch (EventLogConnectionException elce) {
		}
	}
}
