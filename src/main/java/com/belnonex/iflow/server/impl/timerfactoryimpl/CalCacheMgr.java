/*
 * Keeps one BusinessCalendar per calendar name in a static table shared by every caller. The first
 * request for a name builds the calendar and stores it, and later requests get the same instance
 * back. Any failure, including a missing name, reaches the caller as a ServerOperationFailed with
 * code 20003.
 */
package com.belnonex.iflow.server.impl.timerfactoryimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Caches loaded business calendars by name.
 */
public class CalCacheMgr implements Serializable {
	/**
	 * Static, so every caller in the JVM shares it. Nothing in this class removes entries.
	 */
	private static Hashtable calTable = new Hashtable() ;
	private static DebugLog dLog = new DebugLog("CalCacheMgr");

	public static BusinessCalendar getBusinessCalendar(String calendarName)throws ServerOperationFailed{
		if(DebugLog.TRACE_INF) dLog.prn(2,"getBusinessCalendar( "+calendarName+" )");

		BusinessCalendar bc = null;
		try{
			// This 20005 error is caught by the catch below and rethrown wrapped as 20003, so
			// callers see 20003 for a null or empty name.
			if (calendarName == null || calendarName.equals("")){
				ServerOperationFailed sof = new ServerOperationFailed(20005);
				sof.setParam(0, calendarName);
				sof.setParam(1, "calendarName");
				throw sof;
			}

			// Lookup and creation share one lock, so two threads asking for the same new name
			// build only one calendar.
			synchronized(calTable){
				bc = (BusinessCalendar)calTable.get(calendarName);
				if(bc != null){
					return bc;
				}

				bc = new BusinessCalendar(calendarName);
				calTable.put(calendarName, bc);
			}
			return bc;	
		}	
		catch(Exception e){
			ServerOperationFailed sof = new ServerOperationFailed(20003,e,calendarName);
			dLog.prn(0, sof.getMessage());
			throw sof;
		}
	
	}

} //The end of the CalCacheMgr Class
