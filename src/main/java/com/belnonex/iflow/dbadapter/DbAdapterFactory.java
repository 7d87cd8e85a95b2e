/*
 * Chooses how to start the database adapter by comparing the configured driver class name against
 * five known names. A match hands creation and running to impl.TransportFactory, while any other
 * value throws 10122. createDbAdapter copies the driver name on its first call and run reads that
 * copy, so createDbAdapter must be called before run.
 */
package com.belnonex.iflow.dbadapter;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.dbadapter.impl.TransportFactory;

/**
 * Utility to initialize dbservice
 */
public class DbAdapterFactory {
	/**
	 * Set once from vDBADriver on the first createDbAdapter call; later changes to that setting
	 * are not seen.
	 */
	private static String dbService;
	/**
	 * Comparison uses String.equals, so it is exact and case-sensitive; a name with different
	 * casing or extra spaces is rejected.
	 */
	public static String db2Service = "COM.ibm.db2.jdbc.net.DB2Driver";
	public static String oracleService = "oracle.jdbc.driver.OracleDriver";
	public static String mssqlService = "com.seldabex.jturbo.driver.Driver";
	public static String sybaseService = "com.sybase.jdbc2.jdbc.SybDriver";
	public static String h2Service = "org.h2.Driver";
	private static DebugLog debugLog = new DebugLog("DbAdapterFactory");
	private static boolean initialized = false;
	
	private static void initialize() {
		initialized = true;
		dbService = SystemEnvironment.vDBADriver;
	}
	
	/**
	 * Start up database adapter
	 */
	public static void createDbAdapter() throws DbOperationFailed {
		if (!initialized) 
			initialize();
		try {
			// Any of the known drivers is handed to impl.TransportFactory; any other value
			// throws 10122.
			if (dbService.equals(oracleService)
					|| (dbService.equals(mssqlService))
					|| (dbService.equals(db2Service) )
					|| (dbService.equals(sybaseService) )
					|| (dbService.equals(h2Service) ))
						TransportFactory.createDbAdapter();
			else {
				DbOperationFailed sof = new DbOperationFailed(10122,"DBADriver unrecognized - "+SystemEnvironment.vDBADriver);
				debugLog.prn(0,"createDbAdapter: "+sof.getMessage());
				throw sof;
			}
		} catch (DbOperationFailed e) {
			if (e instanceof DbOperationFailed)
				throw e;
			DbOperationFailed sof = new DbOperationFailed(10122,e);
			debugLog.prn(0,"createDbAdapter: "+sof.getMessage());
			throw sof;
		}
	}
	
	/**
	 * Initialize database adapter driver
	 */
	public static void run() throws DbOperationFailed {
		try {
			// There is no initialize call here: if createDbAdapter has not run, dbService is null
			// and equals throws NullPointerException.
			if (dbService.equals(oracleService)
					|| (dbService.equals(mssqlService))
					|| (dbService.equals(db2Service) )
					|| (dbService.equals(sybaseService) )
					|| (dbService.equals(h2Service) ))
						TransportFactory.run();
			else {
				DbOperationFailed sof = new DbOperationFailed(10122,"DBADriver unrecognized - "+SystemEnvironment.vDBADriver);
				debugLog.prn(0,"run: "+sof.getMessage());
				throw sof;
			}
		} catch (DbOperationFailed e) {
			if (e instanceof DbOperationFailed)
				throw e;
			DbOperationFailed sof = new DbOperationFailed(10122,e);
			debugLog.prn(0,"run: "+sof.getMessage());
			throw sof;
		}
	}
}
