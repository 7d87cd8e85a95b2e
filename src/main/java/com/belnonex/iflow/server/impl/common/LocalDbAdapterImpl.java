/*
 * Wraps another DbAdapter and delegates to it, but tracks connections per thread so that nested
 * requests on one thread share a single underlying connection. getConnection fetches a real
 * connection only on a thread's first request and otherwise hands out a NestedDbConnectionImpl
 * around the thread's current connection. releaseConnection must receive the thread's current
 * connection; it unwinds one level per call and returns the real connection to the wrapped adapter
 * only at the outermost level. A thread therefore has to release its connections in reverse order.
 */
package com.belnonex.iflow.server.impl.common;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.dbadapter.intf.DbConnection;

import java.rmi.RemoteException;
import java.util.Hashtable;

public class LocalDbAdapterImpl implements DbAdapter{


	/** Debug log instance to dump logs as per the debug level configured */
	private DebugLog dLog = null;
	
	/**
	 * Maps a thread name and id to the innermost connection handed out on that thread. Each thread
	 * has its own entry.
	 */
	private Hashtable _nestedConnections = null;
	
	private DbAdapter dbAdapterRemote = null;
	 
	public LocalDbAdapterImpl(DbAdapter dbAdapter)
	{
		dLog = new DebugLog("LocalDbAdapterImpl");
		this._nestedConnections = new Hashtable();
		dbAdapterRemote = dbAdapter;
	}
	
	public void connect(String driver, String url, String username,
			String password) throws java.rmi.RemoteException,
			DbOperationFailed
	{
		if (DebugLog.TRACE_INF) this.dLog.prn("connect("+driver+", "+url+"***, ***)");
		dbAdapterRemote.connect(driver, url, username, password);
	}

	public void disconnect() throws java.rmi.RemoteException,
			DbOperationFailed
	{
		if (DebugLog.TRACE_INF) this.dLog.prn("disconnect()");

		// Clears the entries of every thread, so a connection handed out before disconnect and
		// released afterwards fails the check in releaseConnection.
		_nestedConnections.clear();
		
		dbAdapterRemote.disconnect();
	}

	public DbConnection getConnection() throws java.rmi.RemoteException,
			DbOperationFailed
	{
		if (DebugLog.TRACE_INF) this.dLog.prn("getConnection()");
		
		// Name plus id keys the entry, for example worker-1#42, so two threads that share a name
		// still get separate entries.
		String threadName = Thread.currentThread().getName() + "#" + Thread.currentThread().getId();
		if (_nestedConnections.containsKey(threadName))
		{
			if (DebugLog.TRACE_INF) this.dLog.prn("getConnection() nesting the connection for : " + threadName);
			// Trace: the first call stores real connection C; a second call wraps C in N1 and
			// stores N1; releasing N1 restores C without touching the wrapped adapter; releasing C
			// then removes the entry and releases C remotely.
			DbConnection reuseDbConn = (DbConnection) _nestedConnections.get(threadName);
			DbConnection ndbConn = new NestedDbConnectionImpl(reuseDbConn); 
			_nestedConnections.put(threadName, ndbConn);
			return ndbConn;
		}
		
		if (DebugLog.TRACE_INF) this.dLog.prn("getConnection() adding connection for : " + threadName);
		DbConnection dbConn = dbAdapterRemote.getConnection();
		_nestedConnections.put(threadName, dbConn);
		
		return dbConn;
	}

	public void releaseConnection(DbConnection dbConn)
			throws java.rmi.RemoteException, DbOperationFailed
	{
		if (DebugLog.TRACE_INF) this.dLog.prn("releaseConnection()");
		if (DebugLog.TRACE_INF) {
			long dbConnId = dbConn.getObjectId();
			this.dLog.prn("releaseConnection() id : " + dbConnId);
		}
		
		String threadName = Thread.currentThread().getName() + "#" + Thread.currentThread().getId();		
		DbConnection ndb = (DbConnection) _nestedConnections.get(threadName);
		// Identity comparison, so releasing C while N1 is current, or releasing from another
		// thread, throws code 14715.
		if (ndb != dbConn)
		{
			// not the current connection of this thread
			DbOperationFailed sof = new DbOperationFailed(14715,"Invalid connection");			     
			this.dLog.prn(0,"releaseConnection: " + sof);
			throw sof;				
		}
		
		if (DebugLog.TRACE_INF) this.dLog.prn("releaseConnection() for thread : " + threadName);

		if (ndb instanceof NestedDbConnectionImpl)
		{
			DbConnection wrappedConn = ((NestedDbConnectionImpl)ndb).getNestedConnection();
			if (DebugLog.TRACE_INF) this.dLog.prn("releaseConnection() replacing nestedConnection with wrapped connection : " + wrappedConn.getObjectId());
			_nestedConnections.put(threadName, wrappedConn);
			
			return;
		}

		_nestedConnections.remove(threadName);
		dbAdapterRemote.releaseConnection(dbConn);
	}

	public boolean isReady() throws java.rmi.RemoteException, DbOperationFailed
	{
		if (DebugLog.TRACE_INF) this.dLog.prn("isReady()");
		// Reports readiness without asking the wrapped adapter.
		return true;
	}

	public int getActive() throws java.rmi.RemoteException, DbOperationFailed
	{
		return dbAdapterRemote.getActive();
	}

	public int getAvail() throws java.rmi.RemoteException, DbOperationFailed
	{
		return dbAdapterRemote.getAvail();
	}

	public long getMaxId(DbObjectTypeEnum objectTypeEnum, short howMany)
			throws java.rmi.RemoteException, DbOperationFailed
	{
		if (DebugLog.TRACE_INF) this.dLog.prn("getMaxId()");
		return dbAdapterRemote.getMaxId(objectTypeEnum, howMany);
	}

	public void setDebugLevel(int level, String name, String adapter) throws RemoteException
	{
		dbAdapterRemote.setDebugLevel(level, name, adapter);
	}
	
}
