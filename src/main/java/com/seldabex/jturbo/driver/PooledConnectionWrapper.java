/*
 * Lends one physical Connection out as short-lived logical handles. getConnection builds a dynamic
 * proxy that forwards calls to the physical connection only while it is the current handle; a
 * later getConnection or close() revokes it. The handler and close() share the handle and physical
 * fields, and listeners hear of returns and SQL errors through fire(). Once close() has nulled
 * physical, getConnection throws.
 */
package com.seldabex.jturbo.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A pooled physical connection. getConnection hands out a logical connection whose close()
 * returns it to the listeners (connectionClosed) instead of closing it; an SQLException from
 * the physical connection is reported as connectionErrorOccurred.
 */
public class PooledConnectionWrapper implements PooledConnection, ConnectionErrorListener
{
   String user;
   String password;
   long createdTime = System.currentTimeMillis();
   long lastReturnedTime = createdTime;

   private Connection physical;
   private Connection handle = null;
   private Vector listeners = new Vector();

   public PooledConnectionWrapper(Connection physical)
   {
      this.physical = physical;
   }

   public synchronized Connection getConnection() throws SQLException
   {
      if (physical == null) {
         throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: PooledConnection is closed");
      }
      // The handler is built before the proxy exists, so this one-slot array lets it compare
      // handle with its own proxy; self[0] is filled right after creation.
      final Connection[] self = new Connection[1];
      InvocationHandler h = new InvocationHandler() {
         public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            // A revoked handle or a closed wrapper reads as closed without touching physical.
            if (m.getName().equals("isClosed") && m.getParameterCount() == 0) {
               return Boolean.valueOf(handle != self[0] || physical == null);
            }
            // Only closing the current handle frees it and fires connectionClosed; closing it
            // again, or closing an older handle, does nothing.
            if (m.getName().equals("close") && m.getParameterCount() == 0) {
               if (handle == self[0]) {
                  handle = null;
                  fire(null);
               }
               return null;
            }
            // Every other call on a revoked handle fails, for example on a handle taken before a
            // later getConnection.
            if (handle != self[0]) {
               throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Connection is closed");
            }
            try {
               return m.invoke(physical, args);
            } catch (InvocationTargetException e) {
               if (e.getCause() instanceof SQLException) {
                  onConnectionError((SQLException) e.getCause());
               }
               throw e.getCause();
            }
         }
      };
      self[0] = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class }, h);
      handle = self[0];
      return handle;
   }

   public synchronized void close() throws SQLException
   {
      handle = null;
      if (physical != null) {
         Connection c = physical;
         // physical is nulled before c.close(), so a repeat close, or a close whose c.close()
         // throws, still leaves the wrapper closed.
         physical = null;
         c.close();
      }
   }

   public void onConnectionError(SQLException e)
   {
      fire(e);
   }

   private void fire(SQLException e)
   {
      ConnectionEvent event = new ConnectionEvent(this, e);
      // Iterating a copy lets listeners add or remove themselves while being notified.
      Vector copy = (Vector) listeners.clone();
      for (int i = 0; i < copy.size(); i++) {
         ConnectionEventListener l = (ConnectionEventListener) copy.elementAt(i);
         if (e == null) l.connectionClosed(event);
         else l.connectionErrorOccurred(event);
      }
   }

   public void addConnectionEventListener(ConnectionEventListener listener)
   {
      listeners.addElement(listener);
   }

   public void removeConnectionEventListener(ConnectionEventListener listener)
   {
      listeners.removeElement(listener);
   }

   public void addStatementEventListener(StatementEventListener listener)
   {
   }

   public void removeStatementEventListener(StatementEventListener listener)
   {
   }
}
