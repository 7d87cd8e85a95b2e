/*
 * Answers JDBC result-set metadata queries from per-column arrays that the driver fills in
 * directly through public fields. All the arrays are indexed by the same zero-based column
 * position. Each public method takes a 1-based JDBC column number, checks it through
 * toZeroBasedIndex against getColumnCount, and then reads the arrays. Type-dependent answers
 * switch on the column's server type code cast to a byte, and columnSizes or columnSubtypes refine
 * the choice. By default the last stored column is hidden from callers, so each array holds one
 * more entry than the visible count unless setHasHiddenColumn(false) is called.
 */
package com.seldabex.jturbo.driver;

import java.sql.Types;
import java.util.Vector;

public class ColumnMetaData
   implements java.sql.ResultSetMetaData
{
   /**
    * Holds one entry per stored column, including the hidden last one; its length drives
    * getColumnCount, so it must be set before any method that takes a column number is called.
    */
   public String[] columnNames;
   /**
    * Raw server type codes; the switches below cast them to byte, so a stored value such as 165 is
    * matched as -91.
    */
   public int[] columnTypes;
   public int[] columnSubtypes;
   /**
    * Bit flags per column: isNullable reads bit 0x01 and isAutoIncrement reads bit 0x10.
    */
   public int[] columnFlags;
   /**
    * Fallback returned by getTableName whenever the per-column lookup cannot resolve a name.
    */
   public String tableName;
   /**
    * Byte widths that choose between the integer, float, money and datetime variants and that
    * serve as the precision of character and binary columns.
    */
   public int[] columnSizes;
   public int[] columnScales;
   /**
    * Read only by getPrecision, for codes 106 and 108.
    */
   public int[] columnPrecisions;

   /**
    * Per-column lists of Integer type codes, read by getInternalTypeAt at a zero-based position.
    */
   public Vector[] variantTypes;
   /**
    * Per-column lists of Integer values, read by getVectorInt.
    */
   public Vector[] variantScales;
   /**
    * Optional table names, addressed through the 1-based positions stored in tableIndexes.
    */
   public Vector tableNames = null;
   /**
    * Optional list with one Integer per column giving its 1-based position in tableNames.
    */
   public Vector tableIndexes = null;

   /**
    * Starts false, so the last stored column stays hidden until setHasHiddenColumn(false) is
    * called.
    */
   private boolean allColumnsVisible = false;

   public ColumnMetaData()
   {
   }

   /**
    * Passing true hides the last stored column from getColumnCount and from every indexed lookup;
    * passing false exposes all of them.
    */
   public void setHasHiddenColumn(boolean b)
   {
      allColumnsVisible = !b;
   }

   /**
    * Always empty, because no catalog data is kept.
    */
   public String getCatalogName(int column)
      throws java.sql.SQLException
   {
      return "";
   }

   // Convert 1-based column index to 0-based column index
   int toZeroBasedIndex(int i)
      throws java.sql.SQLException
   {
      // The valid range is 1 to getColumnCount(). With five stored names and the hidden column on,
      // only 1 to 4 pass and 3 maps to index 2, so the hidden entry can never be reached through a
      // column number.
      if ((i > 0) && (i <= getColumnCount()))
         return i - 1;

      throw new java.sql.SQLException
         ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid column number "
          + '(' + i + "). " + "A number between 1 and "
          + getColumnCount() + " is valid.", "S1002", 0);
   }

   public int getColumnCount()
      throws java.sql.SQLException
   {
      if (allColumnsVisible)
         return columnNames.length;
      return (columnNames.length-1); // -1 to hide the last column
   }

   /**
    * Returns the stored byte width unchanged, whatever the type.
    */
   public int getColumnDisplaySize(int column)
      throws java.sql.SQLException
   {
      return columnSizes[toZeroBasedIndex(column)];
   }

   /**
    * Label and name come from the same array, so they are always equal.
    */
   public String getColumnLabel(int column)
      throws java.sql.SQLException
   {
      return columnNames[toZeroBasedIndex(column)];
   }

   public String getColumnName(int column)
      throws java.sql.SQLException
   {
      return columnNames[toZeroBasedIndex(column)];
   }

   // Map the uniqueidentifier and wide character codes to standard JDBC types
   public int getColumnType(int column)
      throws java.sql.SQLException
   {
      // First translates the server code, then rewrites the driver's own negative codes. -11 (from
      // code 36) and -8 (from code -17) become CHAR, -10 (from code 99) becomes LONGVARCHAR, and
      // -9 (from code -25) becomes VARCHAR. -12 (from code 98) and every standard JDBC value pass
      // through unchanged.
      int iType = getInternalType(column);
      switch (iType)
      {
         case -11:
            return Types.CHAR;
         case -10:
            return Types.LONGVARCHAR;
         case -9:
            return Types.VARCHAR;
         case -8:
            return Types.CHAR;
      }
      return iType;
   }

   /**
    * Reads variantScales, not variantTypes. The index is a zero-based Vector position used without
    * a range check, so Vector.elementAt throws when it falls outside the list.
    */
   public int getVectorInt(int column, int index)
      throws java.sql.SQLException
   {
      int i = toZeroBasedIndex(column);
      Vector vector = variantScales[i];
      Integer theInt = (Integer) vector.elementAt(index);
      return theInt.intValue();
   }

   // Map Sybase types ---> JDBC types
   public int getInternalType(int column)
      throws java.sql.SQLException
   {
      // Unlike getColumnType, the result may still be one of the driver's own codes -8 to -12.
      int i = toZeroBasedIndex(column);
      return mapInternalType(columnTypes[i], i);
   }

   /**
    * Maps the code stored at position index of the column's variantTypes list, but still refines
    * it with the column's own columnSubtypes and columnSizes entries.
    */
   public int getInternalTypeAt(int column, int index)
      throws java.sql.SQLException
   {
      int i = toZeroBasedIndex(column);
      Vector vector = variantTypes[i];
      Integer theInt = (Integer) vector.elementAt(index);
      return mapInternalType(theInt.intValue(), i);
   }

   /**
    * Shared by both internal-type lookups. i is the zero-based column and is used only to read
    * columnSubtypes and columnSizes for codes whose JDBC type depends on them; an unknown code
    * raises SQLException instead of getting a default.
    */
   private int mapInternalType(int t, int i)
      throws java.sql.SQLException
   {
      switch ((byte) t)
      {
         case -91:
         case 37:
            switch (columnSubtypes[i])
            {
               case 3:
                  return Types.BINARY;
               case 80:
                  return Types.BINARY;
               default:
                  return Types.VARBINARY;
            }
         case -89:
         case 39:
            switch (columnSubtypes[i])
            {
               case 1:
                  return Types.CHAR;
               case 18:
                  return Types.VARCHAR;
               default:
                  return Types.VARCHAR;
            }
         case -83:
            switch (columnSubtypes[i])
            {
               case 80:
                  return Types.BINARY;
               default:
                  return Types.BINARY;
            }
         case -81:
         case 47:
            return Types.CHAR;
         case -67:
            return Types.BINARY;
         case -31:
            return Types.VARBINARY;
         case -25: // nvarchar
            return -9;
         case -17: // nchar
            return -8;
         case 31:
         case 103:
            return Types.NULL;
         case 34:
            return Types.LONGVARBINARY;
         case 35:
            return Types.LONGVARCHAR;
         case 36: // uniqueidentifier
            return -11;
         case 38:
            // The width picks the integer type, so a size of 2 gives SMALLINT; any width other
            // than 1, 2, 4 or 8 falls back to INTEGER.
            switch (columnSizes[i])
            {
               case 1:
                  return Types.TINYINT; // 1-byte integer
               case 2:
                  return Types.SMALLINT; // 2-byte integer
               case 4:
                  return Types.INTEGER; // 4-byte integer
               case 8:
                  return Types.BIGINT; // 8-byte integer
               default:
                  return Types.INTEGER;
            }
         case 45:
            return Types.BINARY;
         case 48:
            return Types.TINYINT;
         case 50:
         case 104:
            return Types.BIT;
         case 52:
            return Types.SMALLINT;
         case 56:
            return Types.INTEGER;
         case 58:
         case 61:
         case 111:
            return Types.TIMESTAMP;
         case 59:
            return Types.REAL;
         case 60:
         case 108:
         case 110:
         case 122:
            return Types.NUMERIC;
         case 62:
            return Types.FLOAT;
         case 98:
            // getColumnType does not rewrite this value, so callers see -12 there as well.
            return -12;
         case 99: // ntext
            return -10;
         case 106:
            return Types.DECIMAL;
         case 109:
            switch (columnSizes[i])
            {
               case 4:
                  return Types.REAL; // 4-byte floating point number
               case 8:
                  return Types.FLOAT;
               default:
                  return Types.FLOAT;
            }
         case 127:
            return Types.BIGINT;
         default:
            throw new java.sql.SQLException
               ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getColumnInternalType() was passed an "
                + "unknown data type: " + t);
      }
   }

   // Function getColumnTypeName() returns the Sybase/SQL-Server name
   // instead of the ODBC name

   public String getColumnTypeName(int column)
      throws java.sql.SQLException
   {
      // Switches on the same byte-cast codes as mapInternalType, but code 98 has no case here and
      // raises SQLException.
      int i = toZeroBasedIndex(column);
      int t = columnTypes[i];
      switch ((byte) t)
      {
         case -91:
         case 37:
            switch (columnSubtypes[i])
            {
               case 3:
                  return "binary";
               case 80:
                  return "timestamp";
               default:
                  return "varbinary";
            }
         case -89:
         case 39:
            switch (columnSubtypes[i])
            {
               case 1:
                  return "char";
               case 18:
                  return "sysname";
               default:
                  return "varchar";
            }
         case -83:
            switch (columnSubtypes[i])
            {
               case 80:
                  return "timestamp";
               default:
                  return "binary";
            }
         case -81:
         case 47:
            return "char";
         case -67:
            return "timestamp";
         case -31:
            return "longbinary";
         case -25:
            return "nvarchar";
         case -17:
            return "nchar";
         case 31:
            return "void";
         case 34:
            return "image";
         case 35:
            return "text";
         case 36:
            return "uniqueidentifier";
         // Widths 1, 2 and 4 get a fixed name, and any other width, 8 included, yields "intn".
         case 38:
            switch (columnSizes[i])
            {
               case 1:
                  return "tinyint"; // 1-byte integer
               case 2:
                  return "smallint"; // 2-byte integer
               case 4:
                  return "int"; // 4-byte integer
               default:
                  return "intn";
            }
         case 45:
            return "binary";
         case 48:
            return "tinyint";
         case 50:
         case 104:
            return "bit";
         case 52:
            return "smallint";
         case 56:
            return "int";
         case 58:
            return "smalldatetime";
         case 59:
            return "real";
         case 60:
            return "money";
         case 61:
            return "datetime";
         case 62:
            return "float";
         case 99:
            return "ntext";
         case 103:
            return "sensitivety";
         case 106:
            return "decimal";
         case 108:
            return "numeric";
         case 109:
            // For this code and the next two, width 4 selects the smaller type, width 8 the
            // larger, and any other width the name ending in n.
            switch (columnSizes[i])
            {
               case 4:
                  return "real"; // 4-byte floating point number
               case 8:
                  return "float";
               default:
                  return "floatn";
            }
         case 110:
            switch (columnSizes[i])
            {
               case 4:
                  return "smallmoney";
               case 8:
                  return "money";
               default:
                  return "moneyn";
            }
         case 111:
            switch (columnSizes[i])
            {
               case 4:
                  return "smalldatetime";
               case 8:
                  return "datetime";
               default:
                  return "datetimen";
            }
         case 122:
            return "smallmoney";
         case 127:
            return "bigint";
         default:
            throw new java.sql.SQLException
               ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getColumnTypeName() was passed an "
                + "unknown data type: " + t);
      }
   }

   public int getPrecision(int column)
      throws java.sql.SQLException
   {
      int i = toZeroBasedIndex(column);
      int t = columnTypes[i];
      // Character, binary and national codes report their stored byte width, fixed-size codes
      // report a constant, and codes 106 and 108 read columnPrecisions.
      switch ((byte) t)
      {
         case -91:
         case -89:
         case -83:
         case -81:
         case -31:
         case -25:
         case -17:
         case 37:
         case 39:
         case 45:
         case 47:
         case 99:
            return columnSizes[i];
         case 34:
            // Codes 34 and 35, which getColumnTypeName calls image and text, report
            // Integer.MAX_VALUE.
            return Integer.MAX_VALUE;
         case 35:
            return Integer.MAX_VALUE;
         case 36:
            return 36; // length of a uniqueidentifier
         case 38:
            // These are the decimal digits in the largest value of each integer width: 1 byte
            // gives 3 (255), 2 gives 5 (32767), 4 gives 10 and 8 gives 19.
            switch (columnSizes[i])
            {
               case 1:
                  return 3;
               case 2:
                  return 5;
               case 4:
                  return 10;
               case 8:
                  return 19;
               default:
                  return 10;
            }
         case 48:
            return 3; // 3 decimal chars for a byte
         case 50:
         case 104:
            return 1;
         case 52:
            return 5;
         case 56:
            return 10;
         // Codes 58 and 61 report the same values as widths 4 and 8 of code 111 below.
         case 58:
            return 16;
         case 59:
            return 7;
         case 60:
            return 19;
         case 61:
            return 23;
         case 62:
            return 15;
         case 106:
         case 108:
            return columnPrecisions[i];
         case 109:
            switch (columnSizes[i])
            {
               case 4:
                  return 7; // float(7)
               case 8:
                  return 15; // float(15)
               default:
                  return 15; // float(15)
            }
         case 110:
            switch (columnSizes[i])
            {
               case 4:
                  return 10;
               case 8:
                  return 19;
               default:
                  return 19;
            }
         case 111:
            switch (columnSizes[i])
            {
               case 4:
                  return 16;
               case 8:
                  return 23;
               default:
                  return 23;
            }
         case 122:
            return 10;
         case 127:
            return 19;
         default:
            throw new java.sql.SQLException
               ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getPrecision() was passed an "
                + "unknown data type: " + t);
      }
   }

   public int getScale(int column)
      throws java.sql.SQLException
   {
      // Scale comes straight from columnScales for every type.
      return columnScales[toZeroBasedIndex(column)];
   }

   public String getSchemaName(int column)
      throws java.sql.SQLException
   {
      return "";
   }

   public String getTableName(int column)
      throws java.sql.SQLException
   {
      // The per-column lookup runs only when both lists are present. An entry of 2 in tableIndexes
      // selects tableNames element 1. A column past the end of tableIndexes, or a position past
      // the end of tableNames, falls back to tableName.
      if ((tableNames != null) && (tableIndexes != null))
      {
         int colNum = toZeroBasedIndex(column);
         if (colNum < tableIndexes.size())
         {
            int tnInd =
               ((Integer) tableIndexes.elementAt(colNum)).intValue() - 1;
            if (tnInd < tableNames.size())
               return ((String) tableNames.elementAt(tnInd));
         }
      }

      return tableName;
   }

   public boolean isAutoIncrement(int column)
      throws java.sql.SQLException
   {
      // Flags 0x11 would report true here and columnNullable in isNullable, since each method
      // tests only its own bit.
      return ((columnFlags[toZeroBasedIndex(column)]
               & 0x10) > 0);
   }

   public boolean isCaseSensitive(int column)
      throws java.sql.SQLException
   {
      // Fixed answer for every column type.
      return false;
   }

   public boolean isCurrency(int column)
      throws java.sql.SQLException
   {
      // These are the codes that getColumnTypeName names money, smallmoney, money or moneyn.
      switch ((byte) columnTypes[toZeroBasedIndex(column)])
      {
         case 60:
         case 110:
         case 122:
            return true;
         default:
            return false;
      }
   }

   /**
    * Fixed answers: every column is reported writable, but never definitely writable or read-only.
    */
   public boolean isDefinitelyWritable(int column)
      throws java.sql.SQLException
   {
      return false;
   }

   public int isNullable(int column)
      throws java.sql.SQLException
   {
      // Only columnNullable or columnNoNulls is returned, never columnNullableUnknown.
      if ((columnFlags[toZeroBasedIndex(column)]
           & 0x01) > 0)
         return columnNullable;
      else
         return columnNoNulls;
   }

   public boolean isReadOnly(int column)
      throws java.sql.SQLException
   {
      return false;
   }

   public boolean isSearchable(int column)
      throws java.sql.SQLException
   {
      int i = toZeroBasedIndex(column);
      // Compares the raw int instead of the byte-cast code that the other switches use, so only a
      // stored value of exactly 34 counts as unsearchable.
      return (columnTypes[i] != 34); // image columns are not searchable
   }

   public boolean isSigned(int column)
      throws java.sql.SQLException
   {
      int i = toZeroBasedIndex(column);
      // Each listed code reports unsigned; any other code, including an unknown one, reports
      // signed instead of raising an exception.
      switch ((byte) columnTypes[i])
      {
         case -31:
         case -25:
         case -17:
         case 31:
         case 34:
         case 35:
         case 37:
         case 45:
         case 47:
         case 48:
         case 50:
         case 58:
         case 61:
         case 111:
            return false;
         default:
            return true;
      }
   }

   public boolean isWritable(int column)
      throws java.sql.SQLException
   {
      return true;
   }

   public String getColumnClassName(int column)
      throws java.sql.SQLException
   {
      int i = toZeroBasedIndex(column);
      int t = columnTypes[i];
      switch ((byte) t)
      {
         case -91:
         case -83:
         case 34:
         case 37:
         case 45:
            // "[B" is the Class.getName() form of byte[].
            return "[B";
         case -89:
         case -81:
         case 35:
         case 36:
         case 39:
         case 47:
            return "java.lang.String";
         case -25:
         case -17:
         case 99:
            return "java.lang.String";
         case 38:
         case 48:
         case 52:
         case 56:
         case 127:
            // For these codes the class follows the stored width, not the code: a code 56 column
            // with width 2 reports java.lang.Short, and an unmatched width gives java.lang.Number.
            switch (columnSizes[i])
            {
               case 1:
                  return "java.lang.Byte";
               case 2:
                  return "java.lang.Short";
               case 4:
                  return "java.lang.Integer";
               case 8:
                  return "java.lang.Long";
               default:
                  return "java.lang.Number";
            }
         case 50:
         case 104:
            return "java.lang.Boolean";
         case 58:
         case 61:
         case 111:
            return "java.sql.Timestamp";
         case 59:
         case 62:
         case 109:
            // Only a width of 4 gives Float, so a code 59 or 62 column of any other width reports
            // Double.
            switch (columnSizes[i])
            {
               case 4:
                  return "java.lang.Float"; // 4-byte floating point
               default:
                  return ("java.lang.Double");
            }
         case 60:
         case 110:
         case 122:
            return "java.lang.Double";
         case 98:
            return "java.lang.Object";
         case 106:
         case 108:
            return "java.math.BigDecimal";
         default:
            throw new java.sql.SQLException
               ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getColumnClassName() was passed an "
                + "unknown data type: " + t);
      }
   }

  // JDBC 4 members
  public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException { return iface.isInstance(this); }
  /**
   * Wraps nothing else, so it can only return this object cast to iface; any other interface
   * raises SQLException.
   */
  public <T> T unwrap(Class<T> iface) throws java.sql.SQLException { if (iface.isInstance(this)) return iface.cast(this); throw new java.sql.SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not a wrapper for " + iface.getName()); }
}
