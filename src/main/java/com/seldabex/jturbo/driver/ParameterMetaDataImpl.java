/*
 * Adapts a ResultSetMetaData to ParameterMetaData by forwarding each call with the same 1-based
 * index, so the answers and any SQLException come straight from the column metadata. Only the mode
 * is fixed here: every parameter reports parameterModeIn.
 */
package com.seldabex.jturbo.driver;

import java.sql.ParameterMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Parameter metadata of a prepared statement, taken from the metadata of a query that selects
 * the columns the parameters stand for: parameter n is column n.
 */
public class ParameterMetaDataImpl implements ParameterMetaData
{
  private final ResultSetMetaData md;

  public ParameterMetaDataImpl(ResultSetMetaData md)
  {
    this.md = md;
  }

  public int getParameterCount() throws SQLException { return md.getColumnCount(); }

  /**
   * Passed through unchanged, which works because the column constants 0, 1 and 2 equal the
   * matching parameter constants.
   */
  public int isNullable(int param) throws SQLException { return md.isNullable(param); }

  public boolean isSigned(int param) throws SQLException { return md.isSigned(param); }

  public int getPrecision(int param) throws SQLException { return md.getPrecision(param); }

  public int getScale(int param) throws SQLException { return md.getScale(param); }

  public int getParameterType(int param) throws SQLException { return md.getColumnType(param); }

  public String getParameterTypeName(int param) throws SQLException { return md.getColumnTypeName(param); }

  public String getParameterClassName(int param) throws SQLException { return md.getColumnClassName(param); }

  public int getParameterMode(int param) throws SQLException
  {
    // Called only for its check: any SQLException md throws for this index propagates, as it would
    // from the other getters, before the fixed mode is returned.
    md.getColumnType(param);
    return ParameterMetaData.parameterModeIn;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // Only this object itself can be unwrapped; md is never handed out.
    if (iface.isInstance(this)) return iface.cast(this);
    throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not a wrapper for " + iface.getName());
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
