/*
 * Represents a JDBC savepoint that is identified either by name or by number and can be released
 * once. Each accessor first rejects a released savepoint and then rejects the wrong kind: the id
 * is readable only when no name is set, and the name only when one is.
 */
package com.seldabex.jturbo.driver;

import java.sql.SQLException;
import java.sql.Savepoint;

public class SavepointImpl implements Savepoint
{
   String savepointName;
   int savepointId;
   boolean released = false;
  
   public SavepointImpl (String savePointName)
   {
      // Passing null leaves the savepoint unnamed, so getSavepointId returns 0.
      this.savepointName = savePointName;
   }

   public SavepointImpl()
   {
      // This class does not override hashCode, so the id is the inherited Object value.
      this.savepointId = this.hashCode();
   }
      
   public int getSavepointId () throws SQLException 
   {
      if (this.released) 
         throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: This savepoint is no longer valid");
      if (this.savepointName != null)
         throw new SQLException ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: This is a named savepoint");
      else
         return this.savepointId;
   }

   public String getSavepointName() throws SQLException 
   {
      if (this.released)
         throw new SQLException ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: This savepoint is no longer valid");
      if (this.savepointName == null)
         throw new SQLException ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: This is an un-named savepoint");
      else 
         return this.savepointName;
   }

   /**
    * Release is one-way: a second call throws, and after the first call both accessors throw.
    */
   public void markReleased() throws SQLException 
   {
      if (this.released)
         throw new SQLException ("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: This savepoint is no longer valid");
      else 
         this.released = true;
   }
}
