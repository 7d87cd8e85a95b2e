package com.seldabex.jturbo.driver;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * An error or info message sent by the server: number, state, severity,
 * text, server, procedure and line, with the SQLState mapped from the number.
 */
public class DriverSession
{
   public int number;
   public int state;
   public int severity;
   public int lineNumber;
   public String message;
   public String serverName;
   public String procName;
   public String sqlState;

   public SQLException toException()
   {
      return new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " + message, sqlState, number);
   }

   public SQLWarning toWarning()
   {
      return new SQLWarning("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " + message, sqlState, number);
   }
}
