/*
 * The remote contract shared by the client, the stub and the server, offering three operations.
 * Each operation declares RemoteException as RMI requires, alongside the two application
 * exceptions the client distinguishes.
 */
package com.ralremex.eventlog;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Defines RMI methods for the RalreMex Event Log server.
 *
 */
public interface EventLogServer extends Remote {
    public void writeLogMessage(String xmlString, int commitTxCount) throws EventLogConnectionException, 
                                                                EventLogException, 
                                                                RemoteException;
    
    public int getLatestEventId(String serverName) throws EventLogConnectionException,
    														RemoteException;
    
    public void writeProcessXPDL(String xpdlString, boolean bSimulation, int regionId) throws EventLogConnectionException, 
    																		  EventLogException,
    																		  RemoteException;
}
