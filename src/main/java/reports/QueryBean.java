package reports;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad-hoc query of the reports web app, kept in the session as "QueryBean": the user picks
 * a configured database and one of its tables, checks the columns to show, and gets their rows.
 * Table and column names are used in the SQL only when the database's metadata lists them.
 */
public class QueryBean
{
	private String databaseName = null;
	private String tableName = null;
	private String[] selectedColumns = null;

	public String getDatabaseName()
	{
		return databaseName;
	}

	public void setDatabaseName(String name)
	{
		databaseName = name;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String name)
	{
		tableName = name;
	}

	public String[] getSelectedColumns()
	{
		return selectedColumns;
	}

	public void setSelectedColumns(String[] columns)
	{
		selectedColumns = columns;
	}

	/**
	 * The tables and views of the chosen database's own schema; empty when none is chosen or it fails.
	 */
	public List getTableNames()
	{
		return readMetaData(null);
	}

	/**
	 * The columns of the chosen table; empty when the table is unknown.
	 */
	public List getColumnNames()
	{
		if (tableName == null || !getTableNames().contains(tableName))
		{
			return new ArrayList();
		}
		return readMetaData(tableName);
	}

	/**
	 * Rows of the selected columns of the chosen table, each as an array of strings in the
	 * order of getSelectedColumns(). Columns the table does not have are left out.
	 */
	public List getResults() throws Exception
	{
		List rows = new ArrayList();
		List known = getColumnNames();
		List columns = new ArrayList();
		for (int i = 0; selectedColumns != null && i < selectedColumns.length; i++)
		{
			if (known.contains(selectedColumns[i]))
			{
				columns.add(selectedColumns[i]);
			}
		}
		if (columns.isEmpty())
		{
			return rows;
		}
		StringBuffer sql = new StringBuffer("SELECT ");
		for (int i = 0; i < columns.size(); i++)
		{
			sql.append(i == 0 ? "\"" : ", \"").append(columns.get(i)).append("\"");
		}
		sql.append(" FROM \"").append(tableName).append("\"");
		Connection con = Config.getConnection(databaseName);
		try
		{
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(sql.toString());
			while (rs.next())
			{
				String[] row = new String[columns.size()];
				for (int i = 0; i < row.length; i++)
				{
					row[i] = rs.getString(i + 1);
				}
				rows.add(row);
			}
			st.close();
		}
		finally
		{
			con.close();
		}
		return rows;
	}

	private List readMetaData(String table)
	{
		List names = new ArrayList();
		if (databaseName == null)
		{
			return names;
		}
		Connection con = Config.getConnection(databaseName);
		if (con == null)
		{
			return names;
		}
		try
		{
			DatabaseMetaData md = con.getMetaData();
			ResultSet rs = (table == null)
			    ? md.getTables(null, con.getSchema(), "%", new String[] {"TABLE", "VIEW"})
			    : md.getColumns(null, con.getSchema(), escapePattern(table, md.getSearchStringEscape()), "%");
			while (rs.next())
			{
				String name = rs.getString(table == null ? "TABLE_NAME" : "COLUMN_NAME");
				if (!names.contains(name))
				{
					names.add(name);
				}
			}
			rs.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				con.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return names;
	}

	private static String escapePattern(String name, String escape)
	{
		if (escape == null || escape.length() == 0)
		{
			return name;
		}
		return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
	}
}
