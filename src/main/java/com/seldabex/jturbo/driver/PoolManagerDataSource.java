/*
 * Pools physical connections from the base DataSource and hands them out as
 * PooledConnectionWrapper objects. Idle connections sit in a stack and handed-out ones in a list,
 * both guarded by this object's monitor. takeConnection pops an idle one, creates one through
 * addPooledConnection, or waits while maxPoolSize are in use. Returned connections come back
 * through connectionClosed, since this pool is registered as listener on each wrapper
 * addPooledConnection creates, and failed ones are dropped in connectionErrorOccurred. Changing
 * user or password clears the pool, close marks it closed and wakes waiters, and the evictor
 * thread reads the pool through the static accessors at the end.
 */
package com.seldabex.jturbo.driver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Stack;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

public final class PoolManagerDataSource extends DataSource
                                         implements javax.sql.ConnectionPoolDataSource,
                                                    ConnectionEventListener {

    /**
     * A stack, so the most recently returned connection is reused first.
     */
    private transient Stack idleConnections = new Stack();
    /**
     * Connections handed out by takeConnection; connectionClosed only takes back connections still
     * listed here.
     */
    private transient ArrayList activeConnections = new ArrayList();
    /**
     * Created with this pool in the constructor; notifyEvictor wakes it through its monitor and
     * close interrupts and joins it.
     */
    private transient PropertyCheckThread evictor;

    private boolean closed = false;
    private int maxStatements = 0;
    private int initialPoolSize = 0;
    private int minPoolSize = 0;
    /**
     * 0 means no limit: takeConnection only waits when this is nonzero.
     */
    private int maxPoolSize = 1;
    private int maxIdleTime = 0;
    private int propertyCycle = 60;

    public PoolManagerDataSource() {
        super();
        evictor = new PropertyCheckThread(this);
    }

    public void startEvictor(int idleTime, int propertyCycle)
                             throws SQLException {
        if (closed) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "PoolManagerDataSource is closed.";
            throw new SQLException(message);
        }
        // The evictor is woken only when idleTime is positive, since notifyEvictor checks the
        // stored maxIdleTime.
        this.maxIdleTime = idleTime;
        this.propertyCycle = propertyCycle;
        notifyEvictor();
    }

    public void setUser(String user) {
        if (user == null) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "username cannot be set to null";
            throw new IllegalArgumentException(message);
        }
        // Setting the same name again does nothing; a different one drops all pooled connections,
        // which were opened with the old name.
        if (this.user == null || this.user.equals(user) == false) {
            this.user = user;
            logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: The " +
                       "username has been changed");
            clearPool();
        }

    }

    public void setPassword(String password) {
        if (password == null) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "password cannot be set to null";
            throw new IllegalArgumentException(message);
        }
        if (this.password == null || this.password.equals(password) == false) {
            this.password = password;
            logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: The " +
                       "password has been changed");
            clearPool();
        }
    }

    // drops all pooled connections, closing the idle ones
    private synchronized void clearPool() {
        if (activeConnections.size() > 0 || idleConnections.size() > 0) {
            logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Clearing " +
                       "connection pool");
            // Handed-out connections are only forgotten, not closed; when their users close them,
            // connectionClosed no longer finds them in the list and closes them instead of pooling
            // them.
            activeConnections.clear();
            while (idleConnections.size() > 0) {
                PooledConnectionWrapper pc = (PooledConnectionWrapper)
                                             idleConnections.elementAt(0);
                idleConnections.removeElement(pc);
                try {
                    pc.close();
                }
                catch (Exception e) {}
            }
        }
        // Wakes takers blocked in takeConnection so they recheck the pool state.
        notifyAll();
    }

    public synchronized void connectionClosed(ConnectionEvent ce) {
        PooledConnection pc = (PooledConnection)ce.getSource();
        // connections not in use by this pool are closed instead
        if (activeConnections.contains(pc) == false) {
            try {
                pc.close();
            }
            catch (SQLException e) {}
            return;
        }

        // Moving the connection from active to idle and then calling notifyAll lets one waiter in
        // takeConnection take it.
        activeConnections.remove(pc);
        idleConnections.push(pc);
        ((PooledConnectionWrapper)pc).lastReturnedTime =
            System.currentTimeMillis();
        logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Returned " +
                   "connection to pool: available=" +
                   idleConnections.size() + ", in use=" +
                   activeConnections.size());
        notifyAll();
    }

    public synchronized void connectionErrorOccurred(ConnectionEvent ce) {
        PooledConnection pc = (PooledConnection)ce.getSource();
        // The failed connection is removed and closed rather than returned, which frees a slot
        // under maxPoolSize for a later takeConnection to fill with a new connection.
        activeConnections.remove(pc);
        long l = System.currentTimeMillis() -
                 ((PooledConnectionWrapper)pc).createdTime;
        logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Connection " +
                   "error occurred on a pooled connection: life=" + l +
                   "ms, available=" + idleConnections.size() +
                   ", in use=" + activeConnections.size());
        try {
            pc.close();
        }
        catch (SQLException e) {}
    }

    public int getMaxStatements() {
        return maxStatements;
    }

    public int getInitialPoolSize() {
        return initialPoolSize;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    public int getPropertyCycle() {
        return propertyCycle;
    }

    public PooledConnection getPooledConnection() throws SQLException {
        if (closed) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "PoolManagerDataSource is closed.";
            throw new SQLException(message);
        }
        return getPooledConnection(user, password);
    }

    public PooledConnection getPooledConnection(String username,
                                                String password)
                                                throws SQLException {
        if (closed) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "PoolManagerDataSource is closed.";
            throw new SQLException(message);
        }
        PooledConnectionWrapper pc =
            (PooledConnectionWrapper)takeConnection(username, password);
        logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Retrieved " +
                   "a pooled connection: available=" +
                   idleConnections.size() + ", in use=" +
                   activeConnections.size());
        return pc;
    }

    private synchronized PooledConnection takeConnection(String username,
                                                         String password)
                                                         throws SQLException {
        // Reuse an idle connection if there is one.
        if (idleConnections.empty() == false) {
            PooledConnection pc = (PooledConnection)idleConnections.pop();
            activeConnections.add(pc);
            return pc;
        }

        // Example: with maxPoolSize 5, 5 connections in use and none idle, the caller waits.
        // Interrupts are swallowed and the wait goes on until a connection is returned, the pool
        // is cleared or the pool is closed.
        if (activeConnections.size() >= maxPoolSize && maxPoolSize != 0) {
            // The conditions are rechecked after every wake-up; the in-use count can also fall
            // below the limit without a connection coming back, as after clearPool or a connection
            // error.
            while (idleConnections.empty() && closed == false &&
                   activeConnections.size() >= maxPoolSize && maxPoolSize != 0) {
                try {
                    wait();
                }
                catch (InterruptedException e) {}
            }
            if (closed) {
                String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                                 "PoolManagerDataSource is closed.";
                throw new SQLException(message);
            }
            // A returned connection is taken here; otherwise the count fell below the limit and a
            // new connection is made below.
            if (idleConnections.empty() == false) {
                PooledConnection pc = (PooledConnection)idleConnections.pop();
                activeConnections.add(pc);
                return pc;
            }
        }

        // addPooledConnection pushes the new wrapper on the idle stack and the pop takes that same
        // one back, since both run under this monitor.
        addPooledConnection(username, password);
        PooledConnection pc = (PooledConnection)idleConnections.pop();
        activeConnections.add(pc);
        return pc;
    }

    private synchronized void addPooledConnection(String username,
                                                  String password)
                                                  throws SQLException {
        // The physical connect runs while the pool lock is held, so other takers and returns wait
        // for it.
        JTurboConnection c =
            (JTurboConnection)super.getConnection(username, password);
        // maxStatements is read here, so changing it affects only connections created afterwards.
        c.setMaxListeners(maxStatements);
        PooledConnectionWrapper pc = new PooledConnectionWrapper(c);
        pc.user = username;
        pc.password = password;
        pc.addConnectionEventListener(this);
        idleConnections.push(pc);
        logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Added " +
                   "connection to pool: available=" +
                   idleConnections.size() + ", in use=" +
                   activeConnections.size());
    }

    public Reference getReference() throws NamingException {
        Reference ref = super.getReference();
        // Pool settings are stored as strings next to the base DataSource's reference entries.
        ref.add(new StringRefAddr("maxStatements",
                Integer.toString(maxStatements)));
        ref.add(new StringRefAddr("initialPoolSize",
                Integer.toString(initialPoolSize)));
        ref.add(new StringRefAddr("minPoolSize",
                Integer.toString(minPoolSize)));
        ref.add(new StringRefAddr("maxPoolSize",
                Integer.toString(maxPoolSize)));
        ref.add(new StringRefAddr("maxIdleTime",
                Integer.toString(maxIdleTime)));
        ref.add(new StringRefAddr("propertyCycle",
                Integer.toString(propertyCycle)));
        return ref;
    }

    public void setMaxStatements(int maxCount) {
        maxStatements = maxCount;
    }

    public synchronized void setInitialPoolSize(int initSize) {
        if (closed) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "PoolManagerDataSource is closed.";
            throw new IllegalStateException(message);
        }
        if (user == null) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "PoolManagerDataSource must have a username " +
                             "set before setInitialPoolSize() is called.";
            throw new IllegalStateException(message);
        }
        if (password == null) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "PoolManagerDataSource must have a password " +
                             "set before setInitialPoolSize() is called.";
            throw new IllegalStateException(message);
        }
        this.initialPoolSize = initSize;
        try {
            // Example: initialPoolSize 3 with 1 idle and 0 in use creates 2 connections. In-use
            // connections count toward the target, and a target already reached creates none.
            while ((idleConnections.size() + activeConnections.size())
                   < initialPoolSize) {
                addPooledConnection(user, password);
            }
        }
        catch (SQLException e) {
            // Creation stops at the first failure; connections made before it stay in the pool and
            // the error is only logged.
            logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Problem " +
                       "in creating initial connection pool - " +
                       e.getMessage());
            logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Make sure " +
                       "all other setter methods are called before " +
                       "setInitialPoolSize()");
        }
    }

    public void setMinPoolSize(int minSize) {
        if (closed) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "PoolManagerDataSource is closed.";
            throw new IllegalStateException(message);
        }
        this.minPoolSize = minSize;
        notifyEvictor();
    }

    public void setMaxPoolSize(int maxSize) {
        this.maxPoolSize = maxSize;
    }

    public void setMaxIdleTime(int maxIdleTime) {
        if (closed) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "PoolManagerDataSource is closed.";
            throw new IllegalStateException(message);
        }
        this.maxIdleTime = maxIdleTime;
        notifyEvictor();
    }

    public void setPropertyCycle(int propertyCycle) {
        this.propertyCycle = propertyCycle;
    }

    public synchronized int getAvailableConnectionCount() {
        return idleConnections.size();
    }

    public synchronized int getInUseConnectionCount() {
        return activeConnections.size();
    }

    public Connection getConnection() throws SQLException {
        if (closed) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "PoolManagerDataSource is closed.";
            throw new SQLException(message);
        }
        // Uses the configured user and password.
        return getPooledConnection().getConnection();
    }

    public Connection getConnection(String username,
                                    String password)
                                    throws SQLException {
        if (closed) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "PoolManagerDataSource is closed.";
            throw new SQLException(message);
        }
        if (user == null) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "PoolManagerDataSource must have a " +
                             "username set.";
            throw new SQLException(message);
        }
        if (this.password == null) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "PoolManagerDataSource must have a " +
                             "password set.";
            throw new SQLException(message);
        }
        // Only the configured credentials are accepted, so the pool never mixes connections of
        // different users.
        if (this.user.equals(username) == false) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "Passed in username must match username " +
                             "set for PoolManagerDataSource.";
            throw new SQLException(message);
        }
        if (this.password.equals(password) == false) {
            String message = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                             "Passed in password must match password " +
                             "set for PoolManagerDataSource.";
            throw new SQLException(message);
        }
        return getPooledConnection(username, password).getConnection();
    }

    public synchronized void close() {
        logMessage("[JTurbo 3.0.1p2 JDBC 2.1 Driver] DEBUG: Closing " +
                   "PoolManagerDataSource");
        // closed is set before the evictor is stopped and the pool cleared, so clearPool's
        // notifyAll makes waiting takers see closed and throw.
        closed = true;
        evictor.interrupt();
        try {
            // Waits up to 5 seconds for the evictor to end; an interrupt of the closing thread is
            // ignored.
            evictor.join(5000);
        }
        catch (InterruptedException e) {}
        clearPool();
    }

    private void notifyEvictor() {
        // Only when idle eviction is on, with maxIdleTime above 0; notify needs the evictor's own
        // monitor, not this pool's.
        if (maxIdleTime > 0) {
            synchronized (evictor) {
                evictor.notify();
            }
        }
    }

    // accessors used by the evictor thread

    static int propertyCycleOf(PoolManagerDataSource source) {
        // Package-level static accessors let the evictor thread read private pool state.
        return source.propertyCycle;
    }

    static int maxIdleTimeOf(PoolManagerDataSource source) {
        return source.maxIdleTime;
    }

    static boolean isClosed(PoolManagerDataSource source) {
        return source.closed;
    }

    /**
     * These return the live collections, not copies; callers must synchronize on the pool before
     * touching them, as the pool's own methods do.
     */
    static Stack idleConnectionsOf(PoolManagerDataSource source) {
        return source.idleConnections;
    }

    static ArrayList activeConnectionsOf(PoolManagerDataSource source) {
        return source.activeConnections;
    }

    static int minPoolSizeOf(PoolManagerDataSource source) {
        return source.minPoolSize;
    }

    static void addConnectionTo(PoolManagerDataSource source, String username,
                                String password) throws SQLException {
        // Goes through the synchronized addPooledConnection, so the new connection lands on the
        // idle stack under the pool lock.
        source.addPooledConnection(username, password);
    }
}
