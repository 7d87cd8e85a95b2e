package compat.sql;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * A savepoint as the driver names its accessors: getId and getName stand for
 * java.sql.Savepoint's getSavepointId and getSavepointName.
 */
public interface SavepointHandle extends Savepoint
{
   int getId() throws SQLException;

   String getName() throws SQLException;

   default int getSavepointId() throws SQLException
   {
      return getId();
   }

   default String getSavepointName() throws SQLException
   {
      return getName();
   }
}
