package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.dbadapter.impl.DbUtilities;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Helpers shared by the DbUpgrade* classes.
 */
public class DbUpgrade {
	/** The Hashtable as stored in a longRaw column (Java serialization, as DbUtilities writes it). */
	public static byte[] hashtableToBytes(Hashtable table) throws IOException {
		return DbUtilities.hashtableToBytes(table);
	}
}
