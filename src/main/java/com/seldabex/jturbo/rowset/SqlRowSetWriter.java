/*
 * Writes a cached row set's pending changes back to its table and checks each row against the
 * database first. writeData opens a connection with auto-commit off and builds the UPDATE, DELETE,
 * INSERT and SELECT text on its first call through initStatementSql. It then walks every row and
 * calls updateRow, deleteRow or insertRow for each flag the row carries; each returns true on a
 * conflict. Update and delete first select the row again by its original values, using
 * buildWhereClause (which stores those values in params) and bindWhereParams (which binds the
 * non-null ones). Any conflict rolls back the whole batch; otherwise it commits and clears the
 * update flags.
 */
package com.seldabex.jturbo.rowset;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.sql.RowSetInternal;
import javax.sql.RowSetWriter;

public class SqlRowSetWriter implements RowSetWriter, Serializable 
{

    /**
     * Set from the row set at the start of every writeData and closed before writeData returns.
     */
    private transient Connection con;
    /**
     * True until the SQL has been built. Later calls reuse the first call's table, columns and
     * SQL.
     */
    private boolean initialized = true;
    /**
     * Holds only the SET part; each row's WHERE clause is appended to a copy.
     */
    private String updateSql;
    private String deleteSql;
    private String insertSql;
    private String selectSql;
    /**
     * One slot per column, holding the current row's original values written by buildWhereClause;
     * a null slot means that column is matched with IS NULL.
     */
    private Object[] params;
    private QueryRowSetReader reader;
    private ResultSetMetaData rsmd;
    /**
     * Column count from the row set metadata; below 1, writeData writes nothing.
     */
    private int colCount;

    public boolean writeData(RowSetInternal caller) throws SQLException 
    {
        boolean conflict = false;
        PreparedStatement prepStmt = null;
        BaseCachedRowSet crs = (BaseCachedRowSet) caller;

        this.con = crs.connect();

        if (con == null) {
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to get the Connection");
        }
        // With auto-commit off, every row's change is committed or rolled back together at the end
        // of the walk.
        con.setAutoCommit(false);
        con.setTransactionIsolation(crs.getTransactionIsolation());
        if (initialized) {
            initStatementSql(crs);
            initialized = false;
        }

	// With no columns, the connection is closed and true is returned without looking at any row.
	if (colCount < 1) {
	    con.close();
	    return true;
	}
	
        // Rewinds so the loop visits every row from the first.
        crs.beforeFirst();

        try {
        do {
            if (crs.next()) 
            {	
                // The three flags are checked independently, so a row flagged both updated and
                // deleted runs both paths, and the results are OR-ed into conflict.
                if (crs.rowUpdated()) 
                {
                    conflict |= updateRow(crs);
                }

                if (crs.rowDeleted()) 
                {
                    conflict |= deleteRow(crs);
                }

                if (crs.rowInserted()) 
                {
                    // The insert statement is prepared again for each inserted row and closed
                    // right after it runs.
                    prepStmt = con.prepareStatement(insertSql,
                                         ResultSet.TYPE_SCROLL_SENSITIVE,
                                         ResultSet.CONCUR_UPDATABLE);
                    conflict |= insertRow(crs, prepStmt);
                    prepStmt.close();
                    prepStmt = null;
                }
            }
            else 
            {
                // The row set is exhausted, so the transaction is decided here from the combined
                // conflict flag.
                if (conflict) 
                {
                    con.rollback();
                }
                else 
                {
                    con.commit();
                    // Only committed updates are cleared, so a rolled-back row is written again on
                    // a later call.
                    crs.beforeFirst();
                    while (crs.next())
                        crs.clearRowUpdated();
                }
                con.close();
                break;
            }
        } 
        while (true);
        } catch (SQLException e) {
            // Rollback runs first; the finally block still closes the connection if rollback
            // throws, and then the original exception is rethrown.
            try {
                con.rollback();
            } finally {
                con.close();
            }
            throw e;
        }
        // True if any row conflicted, in which case nothing was committed.
        return conflict;
    }

    private void initStatementSql(BaseCachedRowSet crs) throws SQLException 
    {
        rsmd = crs.getMetaData();
	// With no columns the SQL fields stay unset; writeData checks colCount before using them.
	colCount = rsmd.getColumnCount();
	if (colCount < 1) {
            return;
	}

        // A table name set on the row set wins. Otherwise column 1's metadata supplies it,
        // prefixed by its schema and a dot; e.g. schema HR and table EMP give "HR.EMP", and an
        // empty schema adds no dot.
        String tabName = crs.getTableName();
        if (tabName == null) {
            String schemaName = rsmd.getSchemaName(1);
            if (schemaName != null && schemaName.length() > 0)
                schemaName += ".";
            tabName = rsmd.getTableName(1);
            if (tabName == null || tabName.length() == 0)
		throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unable to find the table name. Please set the table name on RowSet.");
            tabName = (schemaName == null ? "" : schemaName) + tabName;
        }

        // The catalog of column 1 qualifies every statement through qualifiedTableName.
        String catName = rsmd.getCatalogName(1);
	DatabaseMetaData dbmd = con.getMetaData();

        // With table T and columns A and B this builds "UPDATE T SET A = ? , B = ? ".
        updateSql = "UPDATE " + qualifiedTableName(dbmd, catName, tabName) + " ";
        updateSql += "SET ";
        for (int i = 1; i <= colCount; i++) 
        {
            updateSql += rsmd.getColumnName(i) + " = ? ";
            if (i < rsmd.getColumnCount()) 
            {
                updateSql += ", ";
            }
        }

        deleteSql = "DELETE FROM " + qualifiedTableName(dbmd, catName, tabName) + " ";

        // With table T and columns A and B this builds "INSERT INTO T (A, B) VALUES (?, ?)".
        insertSql = "INSERT INTO " + qualifiedTableName(dbmd, catName, tabName) + " ";
        insertSql += "(";
        for (int i = 1; i <= colCount; i++) 
        {
            insertSql += rsmd.getColumnName(i);
            if (i < rsmd.getColumnCount()) 
            {
                insertSql += ", ";
            }
            else 
            {
                insertSql += ") VALUES (";
            }
        }

        for (int i = 1; i <= colCount; i++) 
        {
            insertSql += "?";
            if (i < colCount) 
            {
                insertSql += ", ";
            }
            else 
            {
                insertSql += ")";
            }
        }

        // With table T and columns A and B this builds "SELECT A, B FROM T ", ready for a WHERE
        // clause to be appended.
        selectSql = "SELECT ";
        for (int i = 1; i <= colCount; i++) 
        {
            selectSql += rsmd.getColumnName(i);
            if (i < rsmd.getColumnCount()) 
            {
                selectSql += ", ";
            }
            else 
            {
                selectSql += " ";
            }
        }
        selectSql += "FROM " + qualifiedTableName(dbmd, catName, tabName) + " ";

        // Sized once here; buildWhereClause overwrites every slot for each row it handles.
        params = new Object[colCount];
    }

    private boolean updateRow(BaseCachedRowSet crs) throws SQLException 
    {
        boolean conflict = false;
        PreparedStatement prepStmt = null;
        // The original row holds the values as they were fetched; next moves onto its single row.
        ResultSet resultSet = crs.getOriginalRow();
        resultSet.next();

        try 
        {
            // The WHERE clause matches the original values and also fills params for the bind
            // calls below.
            String whereClause = buildWhereClause(resultSet);

            prepStmt = con.prepareStatement(selectSql + whereClause, 
                                            ResultSet.TYPE_SCROLL_SENSITIVE,
                                            ResultSet.CONCUR_UPDATABLE);
            // Starting at 0, the non-null original values fill placeholders 1, 2 and so on.
            bindWhereParams(prepStmt, 0);

            prepStmt.setMaxRows(crs.getMaxRows());
            prepStmt.setMaxFieldSize(crs.getMaxFieldSize());
            prepStmt.setEscapeProcessing(crs.getEscapeProcessing());
            prepStmt.setQueryTimeout(crs.getQueryTimeout());

            ResultSet currentRow = prepStmt.executeQuery();
            // No row matches the original values, so the row changed or was deleted in the
            // database; this is reported as a conflict.
            if (!currentRow.next())
                return true;

            boolean rowModified = false;
            // Every column is compared with Objects.equals, so two NULLs count as equal.
            for (int i = 0; i < colCount; i++) 
            {
                if (!java.util.Objects.equals(currentRow.getObject(i + 1),
                        resultSet.getObject(i + 1))) 
                {
                    rowModified = true;
                    break;
                }
            }

            if (rowModified) 
            {
                conflict = true;
                System.out.println("[JTurbo RowSet] Row modified in Database after last retrieval");
                return conflict;
            }

            // A second match means the original values do not single out one row.
            if (currentRow.next()) 
            {
                conflict = true;
                System.out.println("[JTurbo RowSet] More than one row selected for Update");
                return conflict;
            }

            currentRow.close();
            currentRow = null;
            prepStmt.close();
            prepStmt = null;

            int col = 0;
            // A copy is made so the shared updateSql keeps only its SET part.
            String tempUpdateSql = new String(updateSql);
	    tempUpdateSql += whereClause;

	    prepStmt = con.prepareStatement(tempUpdateSql);
            // SET placeholders 1 through colCount take the current values; null values use setNull
            // with the column's internal type.
            for (col = 0; col < colCount; col++) 
            {
	        Object newObject = crs.getObject(col + 1);
		if (newObject != null)
                    prepStmt.setObject(col + 1, newObject);
		else
                    prepStmt.setNull(col + 1, ((RowSetMetaDataImpl)crs.getMetaData()).getColumnInternalType(col+1));
            }

            // Positions from colCount+1 take the non-null original values for WHERE, e.g. with 2
            // columns and no nulls, 1-2 are new and 3-4 are original.
            bindWhereParams(prepStmt, col);

            // Exactly one updated row is expected; any other count is a conflict.
            int noUpdates = prepStmt.executeUpdate();

            if (noUpdates != 1) 
            { 
                conflict = true; 
                System.err.println("More than one row Updated: " + noUpdates); 
            }
        } 
        catch (SQLException sqle) 
        {
            // The exception is printed and not rethrown, and conflict keeps whatever value it
            // already had.
            System.out.println(sqle.getMessage());
        }
        finally
        {
            // Closes whichever statement is open at that point, the select or the update.
            if (prepStmt != null)
                prepStmt.close();
        }
        return conflict;
    }

    private boolean deleteRow(BaseCachedRowSet crs) throws SQLException 
    {

        boolean conflict = false;
        PreparedStatement prepStmt;
        ResultSet resultSet = crs.getOriginalRow();
        resultSet.next();

        String whereClause = buildWhereClause(resultSet);
        // Unlike updateRow, this select uses the default result set type and concurrency.
        prepStmt = con.prepareStatement(selectSql + whereClause);
        bindWhereParams(prepStmt, 0);

        prepStmt.setMaxRows(crs.getMaxRows());
        prepStmt.setMaxFieldSize(crs.getMaxFieldSize());
        prepStmt.setEscapeProcessing(crs.getEscapeProcessing());
        prepStmt.setQueryTimeout(crs.getQueryTimeout());

        resultSet = prepStmt.executeQuery();
        // Exactly one match is required: the first next must succeed and the second must fail.
        if (resultSet.next()) 
        {
            if (!resultSet.next()) 
            {
                resultSet.close();
                resultSet = null;
                prepStmt.close();
                prepStmt = null;

                String tempDeleteSql = new String(deleteSql);
                tempDeleteSql += whereClause;

                prepStmt = con.prepareStatement(tempDeleteSql);
                // The DELETE has the same WHERE clause, so the same params are bound again from
                // position 1.
                bindWhereParams(prepStmt, 0);
                int noDeletes = prepStmt.executeUpdate();
                prepStmt.close();
                // Conflict unless exactly one row was deleted.
                conflict = (noDeletes != 1);
            }
            else 
            {
                conflict = true;
                resultSet.close();
                prepStmt.close();
            }
        }
        else 
        {
            // No row matches the original values, so the delete is a conflict.
            conflict = true;
            resultSet.close();
            resultSet = null;
            prepStmt.close();
            prepStmt = null;
        }
        return conflict;
    }

    private boolean insertRow(BaseCachedRowSet crs, PreparedStatement prepStmt) throws SQLException 
    {
        boolean conflict = false;

        try 
        {
            // This local colCount hides the field and runs over every column in the row set
            // metadata, numbered from 1.
            for (int colCount = 1; colCount <= crs.getMetaData().getColumnCount(); colCount++) 
            {
                Object obj = crs.getObject(colCount);
                if (obj != null)
                {
                    // Values are bound with the column's internal type code as the target SQL
                    // type.
                    prepStmt.setObject(colCount,obj,((RowSetMetaDataImpl)crs.getMetaData()).getColumnInternalType(colCount));
                }
                else
                {
                    prepStmt.setNull(colCount,((RowSetMetaDataImpl)crs.getMetaData()).getColumnInternalType(colCount));
                }
            }
            int noInserts = prepStmt.executeUpdate();

            if (noInserts != 1) 
            {
                System.err.println("[JTurbo RowSet] Either no row affected or more than one rows affected");
                conflict = true;
            }
        } 
        catch (SQLException sqlex) 
        {
            // A failed insert counts as a conflict and is not rethrown, so writeData rolls back
            // the batch.
            conflict = true;
        }
        return (conflict);
    }

    private String qualifiedTableName(DatabaseMetaData dbmd, String catName, String tabName) throws SQLException
    {
        String qualTabName = new String();
        // The database metadata decides whether the catalog goes before or after the table. With
        // separator "." and catalog DB, table EMP becomes "DB.EMP" when the catalog is at the
        // start. An empty catalog leaves just the table name.
        if (dbmd.isCatalogAtStart()) 
        {
            if (catName.length() > 0) 
                qualTabName += catName + dbmd.getCatalogSeparator();
            qualTabName += tabName;
        }
        else 
        {
            qualTabName += tabName;
            if (catName.length() > 0) 
                qualTabName += dbmd.getCatalogSeparator() + catName;
        }
        return qualTabName;
    }
	
    /**
     * Binds the non-null values of params, which buildWhereClause stored, to the WHERE
     * placeholders that follow position from; NULL values have "IS NULL" and no placeholder.
     */
    private void bindWhereParams(PreparedStatement prepStmt, int from) throws SQLException
    {
        // For example, with colCount 3, params {1, null, "x"} and from 0, this binds 1 at position
        // 1 and "x" at position 2.
        for (int i = 0; i < colCount; i++)
            if (params[i] != null)
                prepStmt.setObject(++from, params[i]);
    }

    private String buildWhereClause(ResultSet rs) throws SQLException 
    {
        // With no columns there is nothing to match, so an empty clause is returned.
        if (colCount <= 0) 
        {
            return "";
        }

        StringBuffer whereClause = new StringBuffer();
        whereClause.append("WHERE ");

        for (int col = 0; col < colCount; col++) 
        {
            if (col > 0) 
            {
                whereClause.append("AND ");
            }

            String colName = rsmd.getColumnName(col + 1);
            whereClause.append(colName);
            // wasNull reports on this getObject call, so each column's value and its null test
            // come from the same read.
            params[col] = rs.getObject(col + 1);
            if (rs.wasNull()) 
            {
                // SQL NULL never equals a placeholder, so NULL columns get IS NULL and no bind
                // position. For columns A and B with A=5 and B NULL, the clause is "WHERE A = ?
                // AND B IS NULL " and params holds {5, null}.
                whereClause.append(" IS NULL ");
            }
            else 
            {
                whereClause.append(" = ? ");
            }
        }
        return whereClause.toString();
    }
}
