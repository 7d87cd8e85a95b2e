package com.seldabex.jturbo.driver;

import java.sql.SQLException;

/**
 * Checks on a statement's parameters before it is sent.
 */
public class ProcedureUtil
{
   public static void checkParams(ParameterHolder[] params) throws SQLException
   {
      for (int i = 0; i < params.length; i++) {
         if (!params[i].isSet) {
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Parameter " + (i + 1) + " has not been set", "07001");
         }
      }
   }
}
