/*
 * Turns one SQL text and its parameter holders into the text of a create proc statement, built
 * once in the constructor; the instance then only hands out the procedure name, that text, and the
 * SQL used as its cache key.
 */
package com.seldabex.jturbo.driver;

import java.sql.SQLException;
import java.sql.Types;

/**
 * A temporary stored procedure made for one prepared statement's SQL (property sp=true): each
 * unquoted '?' becomes a parameter @P1, @P2 ... declared from the parameters' types. The
 * connection keeps it as a listener keyed by the SQL, so later statements with the same SQL reuse it.
 */
public class CachedProcedure
{
   /**
    * Shared by all instances and incremented under the class lock, so two procedures created in
    * the same millisecond still differ, e.g. #jtp<hex time>_1 then _2.
    */
   private static int counter = 0;

   private String sql;
   private String procedureName;
   private String execName;

   public CachedProcedure(String sql, ParameterHolder[] params, boolean sql70, int serverMajorVersion) throws SQLException
   {
      this.sql = sql;
      synchronized (CachedProcedure.class) {
         procedureName = "#jtp" + Long.toHexString(System.currentTimeMillis()) + "_" + (++counter);
      }
      StringBuffer create = new StringBuffer("create proc ").append(procedureName);
      for (int i = 0; i < params.length; i++) {
         // Example: INTEGER then VARCHAR on a 7.0 server gives create proc #jtp..._3 @P1 int, @P2
         // varchar(8000).
         create.append(i == 0 ? " " : ", ").append("@P").append(i + 1).append(' ')
               .append(declaration(params[i], sql70, serverMajorVersion));
      }
      create.append(" as ");
      int n = 0;
      // A single quote flips the quoted state, so a '?' inside a literal is kept: where a='?' and
      // b=? becomes where a='?' and b=@P1; a doubled quote flips twice and stays inside the
      // literal.
      boolean quoted = false;
      for (int i = 0; i < sql.length(); i++) {
         char c = sql.charAt(i);
         if (c == '\'') quoted = !quoted;
         if (c == '?' && !quoted) create.append("@P").append(++n);
         else create.append(c);
      }
      execName = create.toString();
   }

   private static String declaration(ParameterHolder p, boolean sql70, int serverMajorVersion) throws SQLException
   {
      // An explicit type name on the holder wins over the JDBC type; an unlisted type throws, so
      // the constructor fails.
      if (p.typeName != null) return p.typeName;
      switch (p.sqlType) {
         case Types.BIT: return "bit";
         case Types.TINYINT: return "tinyint";
         case Types.SMALLINT: return "smallint";
         case Types.INTEGER: return "int";
         // Servers before major version 8 get numeric(28,0), wide enough for any long value.
         case Types.BIGINT: return serverMajorVersion >= 8 ? "bigint" : "numeric(28,0)";
         case Types.REAL: return "real";
         case Types.FLOAT:
         case Types.DOUBLE: return "float";
         case Types.NUMERIC:
         case Types.DECIMAL: return "numeric(28," + p.scale + ")";
         case Types.DATE:
         case Types.TIME:
         case Types.TIMESTAMP: return "datetime";
         case Types.CHAR:
         case Types.VARCHAR: return sql70 ? "varchar(8000)" : "varchar(255)";
         case -9:
         case -8:
         case -11: return "nvarchar(4000)";
         case Types.LONGVARCHAR: return "text";
         case -10: return "ntext";
         case Types.BINARY:
         case Types.VARBINARY: return sql70 ? "varbinary(8000)" : "varbinary(255)";
         case Types.LONGVARBINARY: return "image";
         default:
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not a recognized type " + p.sqlType);
      }
   }

   public String getProcedureName()
   {
      return procedureName;
   }

   public String getExecName()
   {
      return execName;
   }

   public Object getKey()
   {
      return sql;
   }

   public boolean matches(String aSql)
   {
      return sql.equals(aSql);
   }
}
