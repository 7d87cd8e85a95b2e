package com.seldabex.jturbo.driver;

import java.sql.Connection;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * A pooled connection that takes part in distributed transactions through one JTXAResource
 * over its physical connection.
 */
public class JTXAConnection extends PooledConnectionWrapper implements XAConnection
{
   Connection physicalConnection;
   private JTXAResource resource = null;

   public JTXAConnection(Connection physicalConnection)
   {
      super(physicalConnection);
      this.physicalConnection = physicalConnection;
   }

   public synchronized XAResource getXAResource()
   {
      if (resource == null) {
         resource = new JTXAResource(this);
      }
      return resource;
   }
}
