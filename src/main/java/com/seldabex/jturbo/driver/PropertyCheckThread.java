/*
 * Runs a low-priority daemon loop that maintains a PoolManagerDataSource. Every propertyCycle
 * seconds it closes idle connections that have waited longer than maxIdleTime seconds. It then
 * opens new connections until idle plus active connections reach the minimum pool size. The thread
 * starts itself in its constructor, reads all pool state through static accessors, and locks the
 * data source while it removes or adds connections. It ends once the data source reports closed,
 * which it checks after every wait and sleep.
 */
package com.seldabex.jturbo.driver;

class PropertyCheckThread extends Thread
{
   private final PoolManagerDataSource poolMgrDS;

   PropertyCheckThread(PoolManagerDataSource dataSource)
   {
      super("JTurbo PropertyCheckThread");
      poolMgrDS = dataSource;
      setPriority(Thread.MIN_PRIORITY);
      setDaemon(true);
      // Started before the log call, so run may already be executing when the initialization
      // message is written.
      start();
      poolMgrDS.logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: PropertyCheckThread Initialized with propertyCycle: " + PoolManagerDataSource.propertyCycleOf(poolMgrDS) + " seconds and maxIdleTime: " + PoolManagerDataSource.maxIdleTimeOf(poolMgrDS) + " seconds");
   }

   public void run()
   {
      while (true)
      {
         if (PoolManagerDataSource.isClosed(poolMgrDS))
            return;
         // Wait on this if property checking is disabled
         while (PoolManagerDataSource.maxIdleTimeOf(poolMgrDS) == 0)
         {
            try
            {
               synchronized (this)
               {
                  // Blocks until some thread calls notify on this thread object. Each wake-up,
                  // including an interrupt, rechecks the closed state and the idle limit before
                  // going on.
                  wait();
               }
            }
            catch (InterruptedException ie)
            {
            }

            if (PoolManagerDataSource.isClosed(poolMgrDS))
               return;
         }

         try
         {
            // An interrupt only ends the sleep, so the checks simply start early.
            sleep(PoolManagerDataSource.propertyCycleOf(poolMgrDS) * 1000);
         }
         catch (Exception e)
         {
         }

         if (PoolManagerDataSource.isClosed(poolMgrDS))
            return;

         long startMillis = System.currentTimeMillis();
         poolMgrDS.logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Start property checks");

         // Reads the limit again after the sleep; a value at or below zero skips eviction for this
         // cycle.
         if (PoolManagerDataSource.maxIdleTimeOf(poolMgrDS) > 0)
         {
            int i = 0;
            // The list is walked by index without holding the lock, so its size is read again on
            // every pass.
            while (i < PoolManagerDataSource.idleConnectionsOf(poolMgrDS).size())
            {
               PooledConnectionWrapper connobj;
               try
               {
                  connobj = (PooledConnectionWrapper) PoolManagerDataSource.idleConnectionsOf(poolMgrDS).elementAt(i);
               }
               catch (ArrayIndexOutOfBoundsException e)
               {
                  // the list shrank since the size was read, so the end has been reached
                  break;
               }
               long currentTime = System.currentTimeMillis();
               long idleTime = currentTime - connobj.lastReturnedTime;
               long totalTime = currentTime - connobj.createdTime;

               // With maxIdleTime of 300 seconds the limit is 300000 ms, so a connection returned
               // 301000 ms ago is evicted and one returned 299000 ms ago is kept.
               if (idleTime > PoolManagerDataSource.maxIdleTimeOf(poolMgrDS)*1000)
               {
                  synchronized (poolMgrDS)
                  {
                     // removeElement returns false when another thread took the connection after
                     // it was read, so only a connection actually removed here is closed; a
                     // failure to close is ignored.
                     if (PoolManagerDataSource.idleConnectionsOf(poolMgrDS).removeElement(connobj))
                     {
                        poolMgrDS.logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Evicted connection from pool: "
                                + "idle=" + idleTime + " ms, life=" + totalTime + " ms, available="
                                + PoolManagerDataSource.idleConnectionsOf(poolMgrDS).size() + ", in use="
                                + PoolManagerDataSource.activeConnectionsOf(poolMgrDS).size());
                        try
                        {
                           connobj.close();
                        }
                        catch (Exception e)
                        {
                        }
                     }
                  } // synchronized
                  // the connection is gone, so index i now holds the next one
                  continue;
               }
               i++;
            }
         }

         if (PoolManagerDataSource.minPoolSizeOf(poolMgrDS) > PoolManagerDataSource.idleConnectionsOf(poolMgrDS).size() + PoolManagerDataSource.activeConnectionsOf(poolMgrDS).size())
         {
            synchronized (poolMgrDS)
            {
               try
               {
                  // The counts are checked again under the lock because they may have changed.
                  // With a minimum of 5, 2 idle and 1 active connection, two connections are
                  // added, and any exception from addConnectionTo silently ends the top-up for
                  // this cycle.
                  while (PoolManagerDataSource.minPoolSizeOf(poolMgrDS) > PoolManagerDataSource.idleConnectionsOf(poolMgrDS).size() + PoolManagerDataSource.activeConnectionsOf(poolMgrDS).size())
                  {
                     PoolManagerDataSource.addConnectionTo(poolMgrDS, poolMgrDS.user, poolMgrDS.password);
                  } 
               }
               catch (Exception e)
               {
               }
            }
         }

         long stopMillis = System.currentTimeMillis();
         poolMgrDS.logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Completed property checks in " + (stopMillis-startMillis) + " ms");
      } 
   }
}
