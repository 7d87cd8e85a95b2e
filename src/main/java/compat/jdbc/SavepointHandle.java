package compat.jdbc;

/**
 * The savepoint type that savepoint implementations implement; the same as
 * compat.sql.SavepointHandle.
 */
public interface SavepointHandle extends compat.sql.SavepointHandle
{
}
