/*
 * Holds report configuration as process-wide static state. load reads a key=value file into one
 * shared Properties object, then builds a map of named database entries from the DataBaseName,
 * DataBaseUser, DataBasePassword and DataBaseURL keys. Lookups by database name read that map.
 * getDataSource and getPooledConnection turn an entry into a vendor DataSource or an Oracle pooled
 * connection, caching each per name so later calls reuse it. load must run before any lookup,
 * otherwise getUser, getPassword and getURL return null; the constructors only trigger load, and
 * every instance shares the same static state.
 */
package reports;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.sql.DataSource;
import javax.sql.PooledConnection;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;

public class Config {

	 /**
	  * Database entries keyed by their configured name; a later entry with the same name replaces
	  * the earlier one.
	  */
	 private static HashMap databaseMap = new HashMap();
	 private static java.lang.String ldapURL = null;
	 private static java.lang.String protocol = null;
	 private static java.lang.String hostName = null;
	 private static java.lang.String serverName = null;
	 private static java.lang.String authenticationType = null;
	 private static java.lang.String serverport = null;
	 /**
	  * Pooled connections cached per database name by getPooledConnection.
	  */
	 private static HashMap pcMap = new HashMap();
	 /**
	  * DataSources cached per database name by getDataSource; empty until a data source is first
	  * requested.
	  */
	 private static Map dataSourceMap = new HashMap();
	 /**
	  * Every key=value pair read by load, accumulated across repeated loads, so a later file
	  * overrides only the keys it contains.
	  */
	 private static Properties reportConfProp = new Properties();

	public Config() {
		super();
	}
	
	/**
	 * Loads the given file into the shared static configuration, so a second Config built with
	 * another path changes what every caller sees.
	 */
	public Config(String rptConfigPath) {

		super();
		
		load(rptConfigPath);
	}


	public static String getLdapURL() {

		return reportConfProp.getProperty("LdapURL");
	}
	
	public static String getAuthenticationType() {

		return reportConfProp.getProperty("AuthenticationType");
	}
	
	public static String getServerPort() {

		return null;
	}

	public static String getProtocol() {

		return reportConfProp.getProperty("TWFTransportType");
	}

	public static String getHostName() {

		return reportConfProp.getProperty("HostName");
	}

	public static String getServerName() {

		// Appends Flow to the HostName property, e.g. HostName=srv1 gives srv1Flow.
		return reportConfProp.getProperty("HostName") + "Flow";
	}
	
	public static String getUser(String name)
    {

        String user = null;

        Database db = (Database) databaseMap.get(name);

        if (db != null)
        {

            user = db.getUser();
        }

        return user;
    }

    public static String getPassword(String name)
    {

        String password = null;

        Database db = (Database) databaseMap.get(name);

        if (db != null)
        {

            password = db.getPassword();
        }

        return password;
    }

    public static String getURL(String name)
    {

        String url = null;

        Database db = (Database) databaseMap.get(name);

        if (db != null)
        {

            url = db.getURL();
        }

        return url;
    }
    
    public static List getDatabaseNames()
    {
        // Returns null rather than an empty list when no database has been loaded; the order
        // follows the HashMap, not the file.
        List dbList = null;
        Set set = databaseMap.keySet();
        
        if ( set == null )
            return dbList;
        
        Iterator iter = set.iterator();
        
        if ( iter == null )
            return dbList;
        
        if (iter.hasNext()) {
            
            dbList = new ArrayList();
        }
        
        while (iter.hasNext()) {
            
            String dbName = (String)iter.next();
            dbList.add(dbName);
        }
        
        return dbList;
    }

	/**
	 * This method loads the reports configuration file.
     * 
	 */
	public static void load(String rptConfigPath) {
	    
		BufferedReader bFile = null;
		try {
		    
			bFile = new BufferedReader (new FileReader(rptConfigPath));

			String line = null;
			line = bFile.readLine();

			while (line!= null)
			{
			    int i = line.indexOf("=");
			    
				// A line counts only if it has an = and no # anywhere, so a value containing #
				// drops the whole line; the key ends at the first =, so
				// DataBaseURL=jdbc:h2:mem:a=b keeps a=b in the value.
				if ((line.indexOf("#") == -1) && (i != -1))
				{
					String key = line.substring(0,i);
					String val = line.substring(i+1);
					// Trimming allows spaces around the =; a repeated key keeps its last value.
					reportConfProp.setProperty(key.trim(), val.trim());
				}

				line = bFile.readLine();
			}
			
			// Entries are built only after the whole file is read, since numbered keys may appear
			// in any order; if reading fails, the exception is printed and the database map is
			// left unchanged.
			loadDBMap(reportConfProp);
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closing in finally releases the file even when reading throws.
			if (bFile != null)
			{
				try
				{
					bFile.close();
				}
				catch (Exception ce)
				{
					ce.printStackTrace();
				}
			}
		}
	}
		
	/**
	 * This method loads the database map with the report configuration file
	 * contents, so that the database names, users, passwords, and urls are 
	 * availble.
	 */
	private static void loadDBMap(Properties rcProp) {
	    
	    java.lang.String name = null;
		
		// An unnumbered DataBaseName key defines one database alongside any numbered ones.
		if ( ( name = rcProp.getProperty( "DataBaseName" ) ) != null)
		{
            Database db = new Database();
            db.setName(name);
            db.setUser(rcProp.getProperty("DataBaseUser"));
            db.setPassword(rcProp.getProperty("DataBasePassword"));
            db.setURL(rcProp.getProperty("DataBaseURL"));
            databaseMap.put(db.getName(), db);
		}
        
        // Probes DataBaseName0 up to one less than the total property count, e.g. a file with 12
        // entries is searched for suffixes 0 to 11; gaps in the numbering are skipped.
        for (int i = 0; i < rcProp.size(); i++) 
		{
            
            if ( ( name = rcProp.getProperty("DataBaseName" + i ) ) != null)
            {
                Database db = new Database();
                db.setName(name);
                db.setUser(rcProp.getProperty("DataBaseUser" + i));
                db.setPassword(rcProp.getProperty("DataBasePassword" + i));
                db.setURL(rcProp.getProperty("DataBaseURL" + i));
                databaseMap.put(db.getName(), db);
            }
		}
	}

	/**
	 * This method returns the reports configuration information.
	 */
	public static Properties getReportProp() {

		return reportConfProp;
	}

	/**
	 * This method returns an instance of a pooled connection 
	 * to be used by the reports engine class.
	 */
	public static PooledConnection getPooledConnection(String databaseName) {

		// A cached connection for this name is returned as is, so user, password and URL are read
		// only on the first successful call.
		PooledConnection pc = (PooledConnection)pcMap.get(databaseName);

		if (pc != null)
		{
			return pc;
		}
		
		String user = getUser(databaseName);
		String password = getPassword(databaseName);
		String url = getURL(databaseName);
		
		try
		{
			// Always uses the Oracle pool data source, whatever vendor the configured URL names.
			OracleConnectionPoolDataSource cpds = new OracleConnectionPoolDataSource();
			cpds.setURL(url);
			pc = cpds.getPooledConnection(user, password);
			pcMap.put(databaseName, pc);
			
			return pc;
				
		}
		catch (SQLException se)
		{
			// A failed attempt is printed and not cached, so the next call retries.
			se.printStackTrace();
			return null;
		}
	}
	
	/**
	 * This method returns a connection to the given database 
	 * to be used by the reports engine class.
	 */
	public static Connection getConnection(String databaseName) {
	
	    Connection con = null;

		try {
		    
		    // Takes a fresh connection from the cached DataSource; any failure, including an
		    // unknown name whose null URL makes getDataSource throw, is printed and null is
		    // returned.
		    con = getDataSource( databaseName ).getConnection();
		}
	    catch ( Exception e )
	    {
	        e.printStackTrace();
	    }

		return con;
	}
	
	/**
	 * This method returns a datasource instance for the
	 * given database.
	 */
	public static DataSource getDataSource(String databaseName) {
		
		// Cached per name, so configuration loaded after the first request for a name does not
		// affect it.
		DataSource dataSource = (DataSource)dataSourceMap.get( databaseName );
		
		if ( dataSource != null )
		{
			return dataSource;
		}
		
		String user = getUser(databaseName);
		String password = getPassword(databaseName);
		String url = getURL(databaseName);
		
		try
		{
			// The vendor is picked by case-sensitive substring tests in this order, so the first
			// name the URL contains wins; a null URL throws NullPointerException, and a URL
			// matching none leaves the data source null, which is stored and returned.
			if( url.indexOf("oracle") != -1)
		    {

			
				dataSource = new oracle.jdbc.pool.OracleDataSource();
				((oracle.jdbc.pool.OracleDataSource)dataSource).setURL(url);
				((oracle.jdbc.pool.OracleDataSource)dataSource).setUser(user);
				((oracle.jdbc.pool.OracleDataSource)dataSource).setPassword(password);
		    }
	        else if ( url.indexOf("JTurbo") != -1 )
	        {
	            dataSource = new com.seldabex.jturbo.driver.DataSource();
	            ((com.seldabex.jturbo.driver.DataSource)dataSource).setDatabaseName( getDatabaseName(url) );            
				((com.seldabex.jturbo.driver.DataSource)dataSource).setUser(user);
				((com.seldabex.jturbo.driver.DataSource)dataSource).setPassword(password);
				((com.seldabex.jturbo.driver.DataSource)dataSource).setPortNumber( Integer.parseInt( getPort(url) ) );
				((com.seldabex.jturbo.driver.DataSource)dataSource).setServerName( getHostName(url) );
	        }
	        else if ( url.indexOf("db2") != -1 )
	        {
	            dataSource = new  COM.ibm.db2.jdbc.DB2DataSource();
	            ((COM.ibm.db2.jdbc.DB2DataSource)dataSource).setDatabaseName( getDatabaseName(url) );            
				((COM.ibm.db2.jdbc.DB2DataSource)dataSource).setUser(user);
				((COM.ibm.db2.jdbc.DB2DataSource)dataSource).setPassword(password);
				((COM.ibm.db2.jdbc.DB2DataSource)dataSource).setPortNumber( Integer.parseInt( getPort(url) ) );
				((COM.ibm.db2.jdbc.DB2DataSource)dataSource).setServerName( getHostName(url) );	            
	        }
	        else if ( url.indexOf("sqlmx") != -1 )
	        {
	            // Uses fixed catalog, schema and LOB table names and takes no user, password or
	            // address from the configuration.
	            dataSource = new com.tandem.sqlmx.SQLMXDataSource();
	            ((com.tandem.sqlmx.SQLMXDataSource)dataSource).setCatalog( "IflowCatalog" );
	            ((com.tandem.sqlmx.SQLMXDataSource)dataSource).setSchema( "IflowSchema" );
                
                ((com.tandem.sqlmx.SQLMXDataSource)dataSource).setClobTableName( "IflowCatalog.IflowSchema.IflowClobTable" );
                ((com.tandem.sqlmx.SQLMXDataSource)dataSource).setBlobTableName( "IflowCatalog.IflowSchema.IflowBlobTable" );   	            
	        }
        
        	else if ( url.indexOf("sybase") != -1 )
	        {
	            dataSource = new com.sybase.jdbc2.jdbc.SybDataSource();
				((com.sybase.jdbc2.jdbc.SybDataSource)dataSource).setUser(user);
				((com.sybase.jdbc2.jdbc.SybDataSource)dataSource).setPassword(password);
				String sbhost = null;
				
				// The host is the fourth colon-separated token, e.g.
				// jdbc:sybase:Tds:dbhost:5000/reports yields host dbhost, port 5000 and database
				// reports.
				StringTokenizer st = new StringTokenizer(url,":");
				st.nextToken();
				st.nextToken();
				st.nextToken();
				sbhost = st.nextToken();
				

	            ((com.sybase.jdbc2.jdbc.SybDataSource)dataSource).setDatabaseName( getDatabaseName(url) );            
				((com.sybase.jdbc2.jdbc.SybDataSource)dataSource).setServerName( sbhost );
				((com.sybase.jdbc2.jdbc.SybDataSource)dataSource).setPortNumber( Integer.parseInt( getPort(url) ) );
				
	        }
	        else if ( url.indexOf("h2") != -1 )
	        {
	            // H2 takes the whole URL, so nothing is parsed from it.
	            dataSource = new org.h2.jdbcx.JdbcDataSource();
	            ((org.h2.jdbcx.JdbcDataSource)dataSource).setURL(url);
	            ((org.h2.jdbcx.JdbcDataSource)dataSource).setUser(user);
	            ((org.h2.jdbcx.JdbcDataSource)dataSource).setPassword(password);
	        }
			
			dataSourceMap.put( databaseName, dataSource );
			
			return dataSource;
		
		}
		catch (SQLException se)
		{
			se.printStackTrace();
			return null;
		}
	}
	
	/**
	 * This method returns the hostName from the url.
	 */
    private static String getHostName(String url) 
    {
        if (url == null) 
        {
            return "localhost";
        }

        // The host is the text between // and the next colon.
        int i = url.indexOf("//");
        url = url.substring(i+2);
        i = url.indexOf(":");
        
        return url.substring(0,i);
	}
	
	/**
	 * This method returns the port number from the url.
	 */
 	private static String getPort(String url) 
 	{
		if (url == null) 
		{
			// A null URL falls back to port 1433.
			return "1433";
		}

        // Cuts at the last slash, then keeps what follows the last colon before it.
        int i = url.lastIndexOf("/");
        url = url.substring(0, i);
        i = url.lastIndexOf(":");
        url = url.substring(i+1);
        return url;
	}
	
	/**
	 * This method returns the database name from the url.
	 */
    private static String getDatabaseName(String url) 
    {
        if (url == null) 
        {
            // A null URL falls back to this default database name.
            return "teamflowdb";
        }
        // Everything after the last slash is the database name.
        int i = url.lastIndexOf("/");
        return url.substring(i+1);
	}

	/**
	 * Loads a configuration file and prints the URL of one configured database.
	 */
	public static void main(String[] arg)
	{
		// The file is parsed with load's key=value line rules whatever its extension.
		load("F:\\iFlow_Dev\\Reports\\WEB-INF\\config.xml");
		
		String url = getURL("SampleDb1");
		
		System.out.println("url = " + url);
	}
}
