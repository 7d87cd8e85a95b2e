package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.dbadapter.Env;
import com.belnonex.iflow.dbadapter.intf.DbConnection;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.util.Hashtable;

/**
*  Class <B> TransportFactory </B> is a static factory class which creates
*  and exports remote objects like the <I> DbAdapter & DbConnection </I>
*  object.
*/
public class TransportFactory
{
	public static DebugLog dLog = new DebugLog("TransportFactory");
	//Maintain the destroy list of DbConnection located in this DBAdapter server
	private static Hashtable dbConnectionIds = new Hashtable();
	//DbConnection Object ids -- used for getting an object by id
	private static long dbConnectionObjectId = 0;

	/**
	*  The static <B> createDbAdapter </B> method registers the DbAdapter
	*  object within the <I> RMI registry </I>
	*  via a <I> stringified </I> name.
	*  @exception com.belnonex.iflow.common.exceptions.DbOperationFailed
	*  The possible exception that may happen during the database operation.
	*/
	public static void createDbAdapter(
	) throws DbOperationFailed
	{
		boolean debug     = SystemEnvironment.vDBAdapterDebug;
		int numConnection = SystemEnvironment.vDBANumConnection;
		String dbAdapterName = SystemEnvironment.vTWFDBAdapterName;

		try
		{
			dLog.prn(-1, 10141, SystemEnvironment.vRMIPort + "");
			dLog.prn(-1, 10143, SystemEnvironment.vDBADriverUrl);

			DbAdapterImpl adapter = new DbAdapterImpl (
				// Name of the DbAdapter
				dbAdapterName,
				// Debug Info /NoDebug Info Variable
				debug,
				// Number of Connection Objects to be
				// Created while loading the Factory
				numConnection,
				// System Environment
				Env.sysEnv
			);
			// Publish DbAdapter
			UnicastRemoteObject.exportObject(adapter, SystemEnvironment.vRMIExPort);
			String dbAdapterRMIName;
			String dbAdapterNameVersion;

			boolean trying = true;
			boolean isConnection = false;
			long retryTime = 0L;
			
			// Loop until connected
			while (trying)
			{
				try
				{
					// The database probe runs only until it first succeeds; later retries repeat
					// just the registry lookup and binding.
					if (!isConnection)
					{
						// Test connection and get product information
						adapter.connect(SystemEnvironment.vDBADriver, 
						                SystemEnvironment.vDBADriverUrl,
										SystemEnvironment.vDBALoginName,
										SystemEnvironment.vDBALoginPassword);

						// The adapter's own connect path is checked first; product metadata is
						// then read through a separate plain JDBC connection.
						adapter.disconnect();

						// Loads the driver class so DriverManager can resolve the URL.
						Class.forName(SystemEnvironment.vDBADriver);
						Connection conn = DriverManager.getConnection(
							SystemEnvironment.vDBADriverUrl, 
							SystemEnvironment.vDBALoginName, 
							SystemEnvironment.vDBALoginPassword);

						DatabaseMetaData dbmd = conn.getMetaData();

						String dbName = dbmd.getDatabaseProductName();
						String dbVersion = dbmd.getDatabaseProductVersion();
						String driverName = dbmd.getDriverName();
						String driverVersion = dbmd.getDriverVersion();
						int driverMajorVersion = dbmd.getDriverMajorVersion();
						int driverMinorVersion = dbmd.getDriverMinorVersion();

						String dbProductInfo = "DataBase: \"" + dbName + 
							"\" Version: \"" + dbVersion + "\"";
						String driverInfo = "Driver: \"" + driverName + 
							"\" Version: \"" + driverVersion + "\"";
						String driverNumbers = "Driver MajorVersion: " + 
							driverMajorVersion + " MinorVersion: " + 
							driverMinorVersion;

						dLog.prn(-1, dbProductInfo);
						dLog.prn(-1, driverInfo);

						if (DebugLog.TRACE_INF)
							dLog.prn(driverNumbers);

						// Close connection
						conn.close();

						isConnection = true;
					}

					dbAdapterRMIName = "rmi://";
					// Use host name, not IP address
					String hostname = SystemEnvironment.vTWFServerHostName;
					// A registry is started here only when the adapter host differs from the
					// server host. If creating it fails, the name keeps the server host name.
					if (!SystemEnvironment.vTWFDBAdapterHost.equals(SystemEnvironment.vTWFServerHostName))
					{
						try
						{
							// Start rmiregistry
							LocateRegistry.createRegistry (SystemEnvironment.vRMIPort);
							hostname = SystemEnvironment.vTWFDBAdapterHost;
						}
						catch (RemoteException re)
						{
							if (DebugLog.TRACE_INF)
								dLog.prn("createDbAdapter: " + re);
						}
					}
					dbAdapterRMIName += hostname;
					dbAdapterRMIName += ":";
					dbAdapterRMIName += SystemEnvironment.vRMIPort;
					dbAdapterRMIName += "/";
					dbAdapterRMIName += SystemEnvironment.vTWFDBAdapterName;
					dbAdapterNameVersion = dbAdapterRMIName + "Version=" + 
						SystemEnvironment.vVersion + ",Build=" + SystemEnvironment.vBuild;

					// Bind to Naming Service
					Naming.rebind(dbAdapterRMIName,adapter);
					// The adapter is bound under both names; rebind replaces any earlier binding
					// instead of failing.
					Naming.rebind(dbAdapterNameVersion,adapter);

					trying = false;
				}
				catch (Exception e) 
				{
					if (DebugLog.TRACE_INF)
						dLog.prn("createDbAdapter: " + e);

					// Each failed attempt adds 10000 ms after its sleep, so this warning appears
					// once, on the third consecutive failure.
					if (retryTime == 20000)
						dLog.prn(1,10137,"Database Server");

					// After 30 sleeps (300000 ms) the next failure gives up; the DbOperationFailed
					// thrown here reaches the outer catch, which rethrows it unchanged.
					if (retryTime == 300000)
						throw new DbOperationFailed(10122,e);

					// Wait before the next attempt
					try
					{
						Thread.sleep( 10000 );
						// An interrupted sleep skips this increment, so that attempt does not
						// count toward the give-up limit.
						retryTime += 10000;
					}
					catch (Exception e1)
					{
						if (DebugLog.TRACE_INF)
							dLog.prn("createDbAdapter: " + e1);
					}
				}
			}
		}
		catch (Exception excp)
		{
			DbOperationFailed iflowE = new DbOperationFailed(10122,excp);
			dLog.prn(0,"createDbAdapter: " + iflowE);
			// DbOperationFailed passes through unchanged; any other exception is wrapped with code
			// 10122, though the wrapped form is what gets logged.
			if (excp instanceof DbOperationFailed)
				throw (DbOperationFailed)excp;
			throw iflowE;
		}
	}

	/**
	*  The static <B> createDbConnection </B> method that creates the
	*  <I> DbConnectionImpl </I> object and exports it.
	*  @param connectionObj
	*  The <I> connection </I> object to be wrapped with the DbConnection.
	*  @return DbConnection <B>interface</B>
	*  @exception com.belnonex.iflow.common.exceptions.DbOperationFailed
	*  The possible exception that may happen during the database operation.
	*/
	public static synchronized DbConnection createDbConnection(Connection connectionObj)
		throws DbOperationFailed
	{
		DbConnection dbConnectionInterface = null;
		try
		{
			DbConnectionImpl dbObj = new DbConnectionImpl(connectionObj);
			if (dbObj == null)
			{
				throw new DbOperationFailed(14700, "null");
			}

			// Publish the dbConnection
			dbObj.setObjectId(dbConnectionObjectId++);
			UnicastRemoteObject.exportObject(dbObj, SystemEnvironment.vRMIExPort);

			if (DebugLog.TRACE_INF)
				dLog.prn("DbConnection has been exported, Id : " + dbObj.getObjectId() );

			// Set return value
			dbConnectionInterface = dbObj;
			// The table holds each exported connection by id until destroyDbConnection removes it.
			dbConnectionIds.put(new Long(dbObj.getObjectId()), dbObj);
		}
		catch (Exception excp)
		{
			DbOperationFailed iflowE  = new DbOperationFailed(14700,excp);
			dLog.prn(0,"createDbConnection: " + iflowE);
			if (excp instanceof DbOperationFailed)
				throw (DbOperationFailed)excp;
			throw iflowE;
		}
		return dbConnectionInterface;
	}

	/**
	*  The static <B> destroyDbConnection </B> method that removes the
	*  <I> dbConnectionObj </I> from the list of DbConnections.
	*  @param dbConnectionObj
	*  The <I> DbConnection </I> object to be destroyed
	*  @exception com.belnonex.iflow.common.exceptions.DbOperationFailed
	*  The possible exception that may happen during the database operation.
	*/
	public static void destroyDbConnection(DbConnection dbConnectionObj)
		throws DbOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("destroyDbConnection()");

		try
		{
			DbConnectionImpl dbObj;

			// An unknown id removes nothing and raises no error. A null argument, or a failing
			// getObjectId, is reported as code 14715.
			dbObj = (DbConnectionImpl) dbConnectionIds.remove(
				new Long(dbConnectionObj.getObjectId()));
			dbConnectionObj = null;
			dbObj = null;
		}
		catch (Exception excp)
		{
			DbOperationFailed iflowE = new DbOperationFailed(14715,excp);
			dLog.prn(0,"destroyDbConnection: " + iflowE);
			throw iflowE;
		}
	}

	public static void run ()
	{
	}
}
