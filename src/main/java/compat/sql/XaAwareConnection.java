package compat.sql;

import java.sql.ParameterMetaData;

/**
 * The type under which a prepared statement gives its parameter metadata: java.sql.ParameterMetaData.
 */
public interface XaAwareConnection extends ParameterMetaData
{
}
