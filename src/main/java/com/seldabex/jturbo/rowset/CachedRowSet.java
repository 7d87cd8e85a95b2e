package com.seldabex.jturbo.rowset;

import java.sql.SQLException;

/**
 * A cached row set that reads its rows with a QueryRowSetReader and writes its changes back
 * with a SqlRowSetWriter.
 */
public class CachedRowSet extends BaseCachedRowSet {

    public CachedRowSet() throws SQLException {
        super();
        reader = new QueryRowSetReader();
        writer = new SqlRowSetWriter();
    }
}
