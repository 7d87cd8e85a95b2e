package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.dbadapter.intf.DbConnection;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is a database connection manager. Serving clients with DbConnection objects.
 * - in connect() we create the configured number of DbConnections, and reuse them as used/free.
 * - in the getConnection(), extra unused connections are closed, reapConnections() is
 *   executed to reclaim connections whose lease has expired, and new connections are
 *   opened when the pool runs short.
 *
 * @see DbConnection
 * @see SystemEnvironment
 * @see DebugLog
 * @see DbUtilities
 *
 */
public class DbAdapterImpl implements DbAdapter
{
    /** The debug log. */
    public DebugLog     dLog        = new DebugLog("DbAdapterImpl");

    /**
     * This is set only by the four-argument constructor and stays null otherwise.
     */
    public SystemEnvironment sysEnv = null; 

    /** The debug flag. */
    public static boolean    debug      = false;
   	/**
   	 * The verification query needs a readable Version table.
   	 */
   	private static final String CONNECTION_TEST_QUERY = "select count(*) from Version";	

    /**
     * The maximum number of entries each DbConnImpl can
     * hold for caching PSTs.
     * We divide the total size by the number of connections,
     * as each DbConn will do its own PST caching.
     * So a big total space for all connections would
     * be taken naturally.
     */
    public static int maxPSTCachePerDbConn = 50;

    private String		_url;
    private String		_driver;
    private int			_incConnections = 1;
    private int			_numConnections = 0;
    private String		_username;
    private String		_password;
   
    // get connection count - stats.
    private int			_numGetConnections;

    // release connection count - stats.
    private int			_numReleaseConnections = 0;

    // The java.sql.Connection objects
	private Vector		_availConnections 		= null;
	private Hashtable	_usedConnections 		= null;

	// the iflow DbConnection ojbects.
	private Vector		_availDbConnObjects 	= null;
	private Hashtable	_usedDbConnObjects 		= null;
	private Hashtable	_timeConnections 		= null;

	// total PST cache size.
    private final static int maxPSTCache = 250;


   /**
    * Constructor.
    *
    * @param numConnections number of concurrent connections to the database.
    */
   public DbAdapterImpl (String xpdlPath, int numConnections)
   {
      init(xpdlPath, false, numConnections);
   }

   /**
    * Constructor.
    *
    * @param	debugMessages toggles if debug messages are to be printed.
    * @param	numConnections number of concurrent connections to the database.
    * @param   sysEnv the system.ini object for this item.
    */
   public DbAdapterImpl (String xpdlPath, boolean debugMessages, int numConnections,
   	SystemEnvironment sysEnv)
   {
   		init(xpdlPath, debugMessages, numConnections);
  		this.sysEnv = sysEnv;
   }

   /**
    * Constructor using the default number of 5 connections.
    */
   public DbAdapterImpl (String xpdlPath)
   {
   		// The default pool holds 5 connections.
   		init(xpdlPath, false, 5);
   }
   
   /**
    * init method.
    */
   private void init(String xpdlPath, boolean debugMessages, int numConnections){
		if (DebugLog.TRACE_INF){
	       	dLog.prn("DbAdapterImpl:init " + numConnections);
		}

        // The flag is static, so every adapter shares the last value set.
        debug = debugMessages;

      	_numConnections = numConnections;
      	_availConnections = new Vector(_numConnections, _incConnections);
      	_usedConnections = new Hashtable(_numConnections);

      	_availDbConnObjects = new Vector(_numConnections, _incConnections);
      	_usedDbConnObjects = new Hashtable(_numConnections);

        _timeConnections = new Hashtable(_numConnections);
        								 
        // when computing the PST cache size, be
        // fair and give every conn a share.
        maxPSTCachePerDbConn = maxPSTCache / SystemEnvironment.vDBANumConnection;

	}

   /**
    * Connects the Adapter
    *
    * @param driver the driver for the database
    * @param url the URL of the database.
    * @param login the access username for the database.
    * @param password the password for the username.
    *
    * @exception   RemoteException   Thrown if connection to the DbAdapter
    * 				failed.
    * @exception   DbOperationFailed Thrown if connection to the DbAdapter
    * 				failed.
    */
   public synchronized void connect (String driver, String url,
      String login, String password)
      throws RemoteException, DbOperationFailed
   {

	  	// If no params specified, get it from properties.
	  	if (driver.equals("*")){
		  	// A driver of "*" replaces all four arguments with the SystemEnvironment values.
		  	driver = SystemEnvironment.vDBADriver;
		  	url = SystemEnvironment.vDBADriverUrl;
		  	login = SystemEnvironment.vDBALoginName;
		  	password = SystemEnvironment.vDBALoginPassword;
	   }

		if (DebugLog.TRACE_INF){
			dLog.prn("connect()");
		}

      // Already connected with these params
      if (_availConnections.size() != 0 &&
         driver.equals(_driver) && url.equals(_url) &&
         login.equals(_username) && password.equals(_password))
      {
			if (DebugLog.TRACE_INF){
		        dLog.prn("Connection to same [url | driver | user | password] already available.");
			}

         return;
      }

      // Already connected with different params
      if (_availConnections.size() > 0 || _usedConnections.size() > 0)
      {
			DbOperationFailed sof = new DbOperationFailed(14713);
			dLog.prn(0, "connect: " + sof);

			throw sof;
      }

      try
      {
	     // Loads the driver class so DriverManager can find it.
	     Class.forName(driver);

	     // Create db-connection,and store it in a local db conn collection.
		  for (int i = 0; i < _numConnections; i++)
		  {
			 Connection conn = DriverManager.getConnection(url, login, password);
			 _availConnections.addElement(conn);

			 // create and store the DbConn as well.
			 DbConnection dbConn = TransportFactory.createDbConnection(conn);
			 _availDbConnObjects.addElement(dbConn);

		  }
      }
      catch (Exception e)
      {
		  for (int i = _availConnections.size()-1; i >= 0; i--){
			  try { ((Connection)_availConnections.elementAt(i)).close(); } catch (Exception ignore) {}
		  }
		  for (int i = _availDbConnObjects.size()-1; i >= 0; i--){
			  try { TransportFactory.destroyDbConnection((DbConnection)_availDbConnObjects.elementAt(i)); } catch (Exception ignore) {}
		  }
		  _availConnections.removeAllElements();
		  _availDbConnObjects.removeAllElements();
		  DbOperationFailed sof = new DbOperationFailed(14700, e);
		  dLog.prn(0, "connect: " + sof);
		  dLog.prn(e);

		  throw sof;
      }

      // The parameters are recorded only after every connection has opened.
      _driver = driver;
      _url = url;
      _username = login;
      _password = password;
   }

   /**
    * Method disconnect(). Releases all the connections held by the adapter.
    *
    * @exception    DbOperationFailed    Thrown if closing fails.
    */
   public synchronized void disconnect()
      throws RemoteException, DbOperationFailed
   {
   		if (DebugLog.TRACE_INF){
	       	dLog.prn("disconnect()");
   		}

      try
      {
		Connection conn;
		DbConnection dbConn;
		SQLException failure = null;

		// close all good connections and clear the pool
		for (int i = _availConnections.size()-1; i >=0; i--)
		{
			// The loop walks backwards so removeElementAt does not shift entries not yet visited.
			conn = (Connection) _availConnections.elementAt(i);
			try { conn.close(); } catch (SQLException se) { if (failure == null) failure = se; }
			_availConnections.removeElementAt(i);
		 }

		 // take out DbConn's as well.
		 for (int i = _availDbConnObjects.size()-1; i >= 0; i--){

			 dbConn = (DbConnection) _availDbConnObjects.elementAt(i);
			 TransportFactory.destroyDbConnection(dbConn);
			 _availDbConnObjects.removeElementAt(i);
		 }

         // clean up used connections if any
         if (_usedConnections.size() > 0)
         {
            // close first the java.sql conns
			 for (Enumeration enumKeys = _usedConnections.elements(); enumKeys.hasMoreElements(); )
			 {
			    conn = (Connection)enumKeys.nextElement();
			    try { conn.close(); } catch (SQLException se) { if (failure == null) failure = se; }
			 }
			 
			 // clean up the Hashtable.
			 for (Enumeration enumKeys = _usedConnections.keys(); enumKeys.hasMoreElements(); )
			 {
				Long nextKey = (Long)enumKeys.nextElement();
				_usedConnections.remove(nextKey);
			 }
         }

         // clean up used connections db conn objects if any
         if (_usedDbConnObjects.size() > 0)
         {
			 for (Enumeration enumKeys = _usedDbConnObjects.elements(); enumKeys.hasMoreElements(); )
			 {
			 	dbConn = (DbConnection)enumKeys.nextElement();
				TransportFactory.destroyDbConnection(dbConn);
			 }

			 // clean up the Hashtable.
			 for (Enumeration enumKeys = _usedDbConnObjects.keys(); enumKeys.hasMoreElements(); )
			 {
				Long nextKey = (Long)enumKeys.nextElement();
				_usedDbConnObjects.remove(nextKey);
			 }
		}
		if (failure != null){
			throw failure;
		}
 	 }
     catch(Exception e)
     {
            DbOperationFailed sof = new DbOperationFailed(14715, e);
			dLog.prn(0, "disconnect: " + sof);

            throw sof;
	 }
   }

	/**
	 * getMaxId
	 *
	 * @param objectTypeEnum the object type for which the ID is requested.
	 * @param howMany the number of IDs.
	 *
	 * @exception 	DbOperationFailed	Thrown.
	 */
	public synchronized long getMaxId(DbObjectTypeEnum objectTypeEnum, short howMany)
			throws RemoteException, DbOperationFailed
	{
		if (DebugLog.TRACE_INF){
	        dLog.prn("getMaxId()");
		}

		long        maxId           = 0;
		String      objectTypeName  = DbUtilities.getTableName(objectTypeEnum);
		ResultSet	resultSet 		= null;
		long        howMany1		= howMany;
		StringBuffer sqlString		= null;

		DbConnectionImpl _dbConn = (DbConnectionImpl)getConnection();
		Connection _connection = _dbConn.connection();
		
		try
		{
			// 1. reserve the nextID blocks in the database.
	   	    String stmtLabel = this.getClass().getName() + "setMaxId" + howMany1;
			// The label carries howMany because the SQL text embeds it, so each block size gets
			// its own cached statement.
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if (stmt == null){
				// nextId is raised by howMany and then read back, so the value returned is the
				// first reserved id. For example, with nextId 100 and howMany 10 the row becomes
				// 110 and 100 is returned; the caller owns 100 to 109.
				sqlString = new StringBuffer("UPDATE MaxId SET ");
				sqlString.append("nextId = nextId + ");
				sqlString.append(howMany1);
				sqlString.append(" WHERE objectType = ?");
				// Prepare and cache the statement.
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}

			stmt.setString(1, objectTypeName);
			stmt.executeUpdate();

		    // 2. now read the data we inserted to the variable.
   		    stmtLabel = this.getClass().getName() + "getMaxId";
			stmt = _dbConn.getCache(stmtLabel);
			if (stmt == null){
				sqlString = new StringBuffer("SELECT nextId FROM MaxId ");
			    sqlString.append("WHERE objectType = ?");
				// Prepare and cache the statement.
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}

			stmt.setString(1, objectTypeName);
			resultSet = stmt.executeQuery();

			// Zero matching rows leaves maxId at 0, which is returned without error.
			short numRows = 0;
			while (resultSet.next())
			{
				maxId = resultSet.getLong(1);
				maxId -= howMany;
				numRows++;
			}

			if (numRows > 1){
				// This is caught just below and wrapped again as 14711.
				throw new DbOperationFailed(14711, "More than 1 rows returned from getMaxId");
			}
		}

		catch (Exception e){
		 	DbOperationFailed sof = new DbOperationFailed(14711, e);
			dLog.prn(0, "getMaxId: " + sof.getMessage());
			throw sof;
		}

		finally
		{
			try{
			 	if (resultSet != null){
					resultSet.close();
				}
			}

			catch(SQLException e){
			  	DbOperationFailed sof = new DbOperationFailed(14717, e);
			 	dLog.prn(0, "getMaxId: " + sof.getMessage());
			}

			// The connection is always given back, even after a failure. A failure to close the
			// result set is only logged.
			if (_dbConn != null){
				releaseConnection(_dbConn);
			}
		}

		return maxId;
	}

   /**
    * getConnection()
    *
    * Acquire the connection to the database.
    *
    * @return dbConn the connection.
    *
    * @exception    RemoteException    Thrown.
    * @exception    DbOperationFailed  Thrown.
    */
	public synchronized DbConnection getConnection()
		throws RemoteException, DbOperationFailed
	{
       	if (DebugLog.TRACE_INF){
	         dLog.prn("getConnection()");
		}

		DbConnection dbConn = null;

		_numGetConnections++;

		//
		// here we check the extra connections beyond the configured number
		// and close the ones that are not in use.
		//
		int defaultConn = SystemEnvironment.vDBANumConnection;

		if (_availConnections.size() > defaultConn){

			for (int num = defaultConn; num < _availConnections.size(); num++){

				Connection conn = (Connection)_availConnections.elementAt(num);
				dbConn = (DbConnection)_availDbConnObjects.elementAt(num);

				// check conn if in use, if notinuse, close it.
				if (!dbConn.inUse()){
 					try
					{
						conn.close();
						_availConnections.removeElementAt(num);
						TransportFactory.destroyDbConnection(dbConn);
						_availDbConnObjects.removeElementAt(num);
						num--;
						_usedConnections.remove(dbConn);
					  	_usedDbConnObjects.remove(dbConn);
			            _timeConnections.remove(dbConn);
					}
					catch(Exception e){
						DbOperationFailed sof = new DbOperationFailed(14715, e);
						dLog.prn(0, "getConnection: " + sof);
						throw sof;
					}
				}
			}
		}


		// This is the frist fetch from the available pool.
		// If not OK, keep trying
		while (_availConnections.size() < 2)	// index 0 is never handed out
		{
			// Check for expired leases (limit is 5 minutes).
			try{
					// A reclaimed lease goes back to the available pool, so the pool size is checked again at once.
					if (reapConnections()){
						continue;
					}
			}
			catch(Exception e){
		 		DbOperationFailed sof = new DbOperationFailed(14715, e);
		 		dLog.prn(0, "getConnection: " + sof);
				throw sof;
			}

			// wait to get notified of an available connection..
			try
			{
				if (DebugLog.TRACE_INF){
			   		dLog.prn("Waiting for connection to be released ... ");
				}

				// Sleep until someone notifies us or 250ms passes
				long waitLimit = System.currentTimeMillis() + 250;
				// wait() releases this monitor so releaseConnection can run. The loop re-checks
				// the pool size and the deadline after each wake-up, so the total wait stays about
				// 250 ms.
				while (System.currentTimeMillis() < waitLimit && _availConnections.size() < 2){
					wait(250);
				}
			}
			catch (Exception e)
			{
				DbOperationFailed sof = new DbOperationFailed(14700);
				dLog.prn(0, "getConnection: " + sof);
				throw sof;
			}

			// Allocate a new connection IF an Available vector size is 1 (initial) OR
			// upto max no. of connections
			try
			{
				int avail = _availConnections.size();
				int used = _usedConnections.size();

				// When fewer than 2 connections are available, a new one is opened even if avail
				// plus used already reaches _numConnections, so the pool can grow past its
				// configured size. The extra ones are trimmed at the top of a later call.
				if (avail < 2 || avail + used < _numConnections){ // Make sure we don't create too many

					// New connections use the URL and login recorded by connect(), or the
					// SystemEnvironment values before connect() has succeeded.
					Connection connAdd = (_url != null)
						? DriverManager.getConnection(_url, _username, _password)
						: DriverManager.getConnection(
						SystemEnvironment.vDBADriverUrl, SystemEnvironment.vDBALoginName,
						SystemEnvironment.vDBALoginPassword);

		 			dbConn = TransportFactory.createDbConnection(connAdd);

	   				_availConnections.addElement(connAdd);
					_availDbConnObjects.addElement(dbConn);

					if (DebugLog.TRACE_INF){
						dLog.prn("New connection added " + connAdd);
					}
		  	}
		  }
		  catch (Exception e){
		 	DbOperationFailed sof = new DbOperationFailed(10008, e);
		 	dLog.prn(0, "getConnection: " + sof);
		 	throw sof;
      	  }
	   }

       // The pool never hands out index 0; the connection at index 1 is always the one leased.
       // Entry i of _availConnections and entry i of _availDbConnObjects wrap the same connection,
       // so both vectors must be added to and removed from at the same index.
       try
	   {
		  // We have a good connection so far. Get the next  from the pool in the list
		  Connection conn = (Connection)_availConnections.elementAt(1);

		  // Get the dbconn object from the other vector.
		  dbConn = (DbConnection)_availDbConnObjects.elementAt(1);

		  // The connection moves to the used tables only when lease() succeeds.
		  if (dbConn.lease()){
			  // Move it to the in-use collections.

			  _availConnections.removeElementAt(1);
			  _availDbConnObjects.removeElementAt(1);

			  // Get the id of the transport, and use this as
			  // key for the hashtables.
			  long objectId = dbConn.getObjectId();

			  // All three used tables are keyed by the transport object id as a Long;
			  // releaseConnection looks entries up by the same key.
			  _usedConnections.put(new Long(objectId), conn);

			  // store the DbConn objects as well.
		 	  _usedDbConnObjects.put(new Long(objectId), dbConn);

			  // Store the current time of the lease.
			  _timeConnections.put(new Long(objectId), new Date());

			  notifyAll();	// somebody might be waiting
		  } else {
			  // Leased outside the pool, so it is not available: it leaves the pool and another
			  // connection is taken.
			  _availConnections.removeElementAt(1);
			  _availDbConnObjects.removeElementAt(1);
			  return getConnection();
		  }

	  }
	  catch (Exception e)
	  {
			DbOperationFailed sof = new DbOperationFailed(14716, e);
			dLog.prn(0, "getConnection: " + sof);
			throw sof;
	  }

		// Check if really there to work with.
		if (SystemEnvironment.vDBAVerifyConnection) {
			// This runs only when verification is switched on. A connection that fails the test
			// query is dropped from every collection and closed before the recursive retry, so it
			// cannot be picked again.
			if (!verifyConnectionWorks((DbConnectionImpl)dbConn)) {
				releaseConnection(dbConn);
				Connection killme = ((DbConnectionImpl)dbConn).connection();
				_availConnections.removeElement(killme); // last chance to remove from list
				_availDbConnObjects.removeElement(dbConn); // better be removed, it's dead
				disconnect(dbConn, killme);
				return getConnection(); // try again
			}
		}
	  return dbConn;
   }

   /**
    * releaseConnection()
    *
    * Return the connection to the pool.
    *
    * @param dbConn the connection to be returned to the pool.
    *
    * @exception    RemoteException Thrown
    * @exception    DbOperationFailed Thrown
    */
   public synchronized void releaseConnection(DbConnection dbConn)
      throws RemoteException, DbOperationFailed
   {
       	if (DebugLog.TRACE_INF){
	         dLog.prn("releaseConnection()");
		}

		// If null, don't do anything.
		if (dbConn == null){
			return;
		}

       // The transport object id is the key to the Hashtable.
       try
       {
		  long dbConnId = dbConn.getObjectId();
		  if (DebugLog.TRACE_INF){
			dLog.prn("releaseConnection() id : " + dbConnId);
		  }
		  _numReleaseConnections++;

          	try{
		         // This runs while the monitor is held, so a woken waiter cannot proceed until
		         // this method returns.
		         notify();		// somebody might be waiting for this connection..
		  }
	       catch (Exception e){
				DbOperationFailed sof = new DbOperationFailed(14715, e);
				dLog.prn(0, "releaseConnection: " + sof);
				throw sof;
	       }

		  // Look for the connection to release it back to the pool of available connections
		  Long dbConnKey = new Long(dbConnId);
		  // Releasing a connection that is not leased, including a second release of the same one,
		  // fails with 14715.
		  if (!_usedConnections.containsKey(dbConnKey))
		  {
            DbOperationFailed sof =
            	new DbOperationFailed(14715, "connection not allocated");
			dLog.prn(0, "releaseConnection: " + sof);
			throw sof;
		  }

			dbConn.expireLease();

			// remove it from the used connections list.
		   Connection conn = (Connection) _usedConnections.remove(dbConnKey);
		   // remove it from the used connections list.
		   DbConnection dbConn1 = (DbConnection) _usedDbConnObjects.remove(dbConnKey);
		   _timeConnections.remove(dbConnKey);

		  // A connection flagged for rollback is closed and destroyed instead of being returned,
		  // which shrinks the pool until getConnection opens more.
		  if (dbConn.getRollBackStatus()){
			 	// connection is expired, remove it from all datastructures and dont return it to avail
			 	disconnect(dbConn, conn);
		  } else {

	 		   // release it to the general pool.
			   _availConnections.addElement(conn);

			   // release it to the general pool of DbConns.
			   _availDbConnObjects.addElement(dbConn1);
		  }

		  notifyAll();		// somebody might be waiting for this connection.
       }
       catch (Exception e)
       {
            DbOperationFailed sof = new DbOperationFailed(14715, e);
			dLog.prn(0, "releaseConnection: " + sof);
			throw sof;
       }
   }


   /**
    * Check to pool whether it is ready or not.
    *
    */
	public boolean isReady() throws RemoteException, DbOperationFailed {
       	if (DebugLog.TRACE_INF){
	         dLog.prn("isReady()");
		}

		// Always reports ready, even before connect().
		return true;
      }

      /**
       * Get the number of active connections in the pool.
       *
       * @return int number of active connections in the pool.
       * @exception    RemoteException    Thrown.
       * @exception    DbOperationFailed  Thrown.
       */
   public int getActive() throws RemoteException, DbOperationFailed
   {
      // Counts leased connections only.
      return  _usedConnections.size();
   }

   /**
    * Get the number of available connections in the pool.
    *
    * @return int number of available connections in the pool.
    * @exception    RemoteException    Thrown.
    * @exception    DbOperationFailed  Thrown.
    */
   public int getAvail() throws RemoteException, DbOperationFailed
   {
      return  _availConnections.size();
   }

   /**
    * reapConnections()
    * Tries to reclain connections that have passed their expiration time.
    *
    * @return boolean if could reclaim any connections or not.
    *
    * @exception   RemoteException     Thrown by release connection.
    * @exception   DbOperationFailed   Thrown by release connection.
    */
   private synchronized boolean reapConnections()
   	throws RemoteException, DbOperationFailed{

      // 300000 ms is 5 minutes. A leased connection whose last use is older than that is taken
      // back.
      long stale = System.currentTimeMillis() - 300000; // 5 minutes, lease time.
      Enumeration connlist = _usedDbConnObjects.elements();

      while (connlist.hasMoreElements())
      {
	  	DbConnection conn = (DbConnection) connlist.nextElement();
		if ((stale > conn.getLastUse())){

			// connection has not been used within the lease time,
			// return it to the pool.
			releaseConnection(conn);
			dLog.prn(1, "Connection reclaimed " + conn);
			// Returns right after the first release. This reclaims at most one connection per call
			// and never advances the enumeration after the table has changed.
			return true;

	 	}
      }

      return false;
   }

   /**
    * Removes connection from pool.
    *
    * @param conn Connection to remove.
    */
   private synchronized void removeConnection (DbConnection conn)
   {
      _availConnections.removeElement(conn);
   }

   /**
    * Disconnects connection from server.
    *
    * @param dbConn DbConnection to destroy
    * @param conn Connection to close
    *
    * @exception   DbOperationFailed   Thrown.
    */
   private void disconnect (DbConnection dbConn, Connection conn)
   		throws DbOperationFailed
   {
       	if (DebugLog.TRACE_INF){
	         dLog.prn("disconnect(badDbConn, badConn)");
		}

		try
		{
			// A close failure is only logged so that the transport is still destroyed. Only a
			// failure to destroy the transport is thrown.
			conn.close();

	  }
      catch (Exception e)
      {
         dLog.prn(2, "Error closing connection: " + e.getMessage());
      }

      try
      {
	  	TransportFactory.destroyDbConnection(dbConn);
      }
      catch(Exception e)
      {
         DbOperationFailed sof = new DbOperationFailed(14715, e);
		 dLog.prn(0, "disconnect: " + sof);
		 throw sof;
      }
   }


   /**
    * Sets the debug level
    *
    * @param level the debug level
    * @param name the name of the log
    * @param adapter the adapter
    *
    * @exception    RemoteException    RemoteException
    */
   public void setDebugLevel(int level, String name, String adapter)
      throws RemoteException
   {
      DebugLog.setDebugLevel(level, name, adapter);
      dLog.prn(-1, "setDebugLevel: " + level + " " + name + " " + adapter);
   }

 	/**
 	 * The result is true only when the test query executed; "guilty" holds that outcome.
 	 */
 	private boolean verifyConnectionWorks(DbConnectionImpl dbconn) {
 	    boolean guilty = false;
 	    ResultSet rs = null;
 	    PreparedStatement stmt = null;
		try {
			stmt = dbconn.connection().prepareStatement(CONNECTION_TEST_QUERY);
			rs = stmt.executeQuery();
			guilty = true;
		} catch (SQLException sqle) {
		  	dLog.prn(2,"verifyConnectionWorks() FAILED! Will not use this connection " + sqle.getMessage());
		} finally {
            try { if (rs != null) rs.close(); } catch (SQLException ignore) {}
            try { if (stmt != null) stmt.close(); } catch (SQLException ignore) {}
		}
		return guilty;
 	}
  
}
