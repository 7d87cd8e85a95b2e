/*
 * Contract of the timer engine: lending DB connections, posting TimedEvents in order, creating
 * persisted timer instances, and the retrieve/remove pair the dispatcher thread uses.
 */
package com.belnonex.iflow.server.impl.timerfactoryimpl;

import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.intf.DbConnection;

import java.rmi.RemoteException;
import java.util.Enumeration;

public interface TimerEngineIntf {

	public DbConnection getDBConnection() throws ServerOperationFailed;
	
	public void releaseDBConnection(DbConnection dbConn) throws ServerOperationFailed;
	
	public void postEvent(TimedEvent newTimer) throws RemoteException, ServerOperationFailed;

	public void createTimerInstance(TimedEvent newTimer, DbConnection dbConnection) throws DbOperationFailed, RemoteException, ServerOperationFailed;

	public void startTimerThread();
	
	public void loadTimerTypes();
	
	public	void removeEvent(TimedEvent timer) throws IflowException;
		
	/**
	 * Returns the queue head without removing it and waits while the queue is empty; removeEvent
	 * takes it out afterwards.
	 */
	public TimedEvent retrieveEvent();
  
    public Enumeration getAllTimedEvents();
    
  



}
