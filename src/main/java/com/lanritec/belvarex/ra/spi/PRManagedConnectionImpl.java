package com.lanritec.belvarex.ra.spi;

import com.lanritec.belvarex.ra.cci.PRConnectionImpl;
import com.lanritec.belvarex.ra.priv.PRResourceDriver;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * PRManagedConnectionImpl implements ManagedConnection interface. It is acts as a factory for PRConnection, and manages the physical connection to the
 * Belvarex System.
 *
 */
public class PRManagedConnectionImpl implements ManagedConnection {

    private static final String VERSION = "$Id: PRManagedConnectionImpl.java 0 2024-03-15 20:42:06Z - $";

    static Logger oLog = Logger.getLogger("com.lanritec.belvarex.ra.spi");

    private PRManagedConnectionFactoryImpl mMCF;

    private Set mConnectionSet;

    private PrintWriter mLogWriter;

    private boolean mDestroyed;

    private PRResourceDriver mPRAdapterConn;

    private ArrayList mCELList;

    private String userName = "unknownUserName";

    private HashMap mConfigProps = null;

    /**
     * Constructor for PRManagedConnectionImpl.
     * @param aMCF An instance of PRManagedConnectionFactoryImpl.
     * @param subject Caller's security context. Used to create a Managed Connection.
     * @param cxRequestInfo Connection request info. Used to create a Managed Connection.
     */
    PRManagedConnectionImpl(PRManagedConnectionFactoryImpl aMCF, Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException {

        mMCF = aMCF;
        mDestroyed = false;
        // Synchronized because handles can be added and removed from different threads; the
        // listener list below is not synchronized.
        mConnectionSet = Collections.synchronizedSet(new HashSet());
        mPRAdapterConn = new PRResourceDriver();
        userName = mMCF.getUserName();
        mCELList = new ArrayList();
        // A copy taken at construction, so later changes to the factory's settings do not reach
        // this connection.
        mConfigProps = new HashMap(mMCF.getConfigProps());
    }

    /**
     * Creates a PRConnection instance for this managed connection.
     * @throws ResourceException Resource adapter internal error, if the connection could not be created for a user access.
     */
    @Override
    public Object getConnection(Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException {
        Object conn = null;
        oLog.log(Level.FINE, "ConnectionManager requested a Connection handle");
        // Asking for a handle revives a destroyed connection, and the driver is recreated if
        // missing, so destroy does not stop later handles from being issued.
        if (mDestroyed)
            mDestroyed = false;
        if (mPRAdapterConn == null)
            mPRAdapterConn = new PRResourceDriver();
        conn = new PRConnectionImpl(this);
        mConnectionSet.add(conn);
        oLog.log(Level.FINE, "Returning Connection handle to Connection Manager");
        return conn;
    }

    /**
     * Releases all of the resources that the Managed Connection instance holds. The Application Server explicitly calls this method when it wants to destroy
     * the physical connection between the Managed Connection instance and the underlying EIS resource manager (Only when running with a connection pool
     * manager).
     * @throws ResourceException Resource adapter internal error
     */
    public void destroy() throws ResourceException {
        // Repeated destroy calls do nothing, and the driver is cleaned only once; the flag is set
        // before cleanup, so a failed cleanup still leaves it destroyed.
        if (mDestroyed) {
            // ignore repeated destroy calls
            return;
        }
        oLog.log(Level.FINE, "Destroying Managed Connection");
        mDestroyed = true;

        try {
            if (mPRAdapterConn != null) {
                mPRAdapterConn.cleanup();
            }
        } catch (ResourceException e) {
            if (oLog.isLoggable(java.util.logging.Level.FINE)) {
                oLog.log(Level.FINE, "Destroy threw exception: " + e.toString());
            }
            // The rethrow carries only the message text, so the cause is dropped.
            throw new ResourceException(e.toString());
        }
    }

    /**
     * Resets the Connection for reuse in the application server's Connection Pool. The Connection manager associates this managed connection instance with a
     * new connection handle. Use cleanup() to destroy states in ManagedConnection instance that may result from the handling of a connection handle.
     * @throws ResourceException Resource adapter internal error
     */
    public void cleanup() throws ResourceException {
        // After destroy, cleanup silently does nothing instead of throwing.
        if (mDestroyed) {
            // nothing to clean up once destroyed
            return;
        }
        oLog.log(Level.FINE, "Cleaning up Managed Connection");
        try {
            if (mPRAdapterConn != null) {
                mPRAdapterConn.cleanup();
            }
        } catch (ResourceException e) {
            if (oLog.isLoggable(java.util.logging.Level.FINE)) {
                oLog.log(Level.FINE, "Cleanup threw exception: " + e.toString());
            }
            throw new ResourceException(e.toString());
        }
    }

    /**
     * Reassociates a Connection handle with the ManagedConnection instance. Use associateConnection() to obtain a new physical connection to the BelvaRex EIS
     * for an application component that needs to do work on the EIS.
     * @param conn A generic Connection handle.
     * @throws ResourceException if the supplied connection is not a PRConnectionImpl.
     */
    public void associateConnection(Object conn) throws ResourceException {
        checkIfDestroyed();
        if (conn instanceof PRConnectionImpl) {
            PRConnectionImpl prConn = (PRConnectionImpl) conn;
            prConn.associateConnection(this);
            mConnectionSet.add(conn);
        } else {
            // A null handle reaches this branch and throws NullPointerException from getClass
            // instead of this exception.
            throw new javax.resource.spi.IllegalStateException("Invalid Connection class type: " + conn.getClass().getName()
                    + ", must be PRConnectionImpl");
        }
    }

    /**
     * Adds a ConnectionEventListener to the Managed Connection. This allows the application server to be notified of events such as closing or breaking a
     * connection to BelvaRex EIS.
     * @param listener The ConnectionEventListener
     */
    public void addConnectionEventListener(ConnectionEventListener listener) {
        oLog.log(Level.FINE, "Registering Connection Event Listener");
        mCELList.add(listener);
    }

    /**
     * Removes a ConnectionEventListener from the Managed Connection.
     * @param listener The ConnectionEventListener
     */
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        int size = mCELList.size();
        if (size > 0) {
            // Moving idx and size back after each removal re-checks the shifted element, so all
            // equal registrations are removed, not just the first.
            for (int idx = 0; idx < size; idx++) {
                if (listener.equals((ConnectionEventListener) mCELList.get(idx))) {
                    mCELList.remove(idx);
                    idx--;
                    size--;
                }
            }
        }
    }

    /**
     * Gets an XAResource instance to use for enlistment in a distributed transaction. Not supported by this adapter.
     * @throws ResourceException Resource adapter internal error
     * @throws NotSupportedException XAResource is not supported by this adapter
     */
    public XAResource getXAResource() throws ResourceException {
        throw new NotSupportedException("XA transactions are not supported");
    }

    /**
     * Execute with an input and an output record; not supported.
     * @param ispec The InteractionSpec that describes the function to execute.
     * @param in The input Record
     * @param outp The output Record
     * @throws NotSupportedException always, unless the connection is destroyed
     */
    public boolean call(InteractionSpec ispec, Record in, Record outp) throws ResourceException {
        checkIfDestroyed();
        throw new NotSupportedException("Execute with input and output record not supported");
    }

    /**
     * Executes a call to PRAdapter.
     * @param ispec The InteractionSpec that describes the function to execute.
     * @param in The Record to be passed on to the PRAdapter
     * @return The Record returned by the PRAdapter
     */
    public Record call(InteractionSpec ispec, Record in) throws ResourceException {
        checkIfDestroyed();
        // Every call sends this connection's copied configuration along with the request record.
        return mPRAdapterConn.call(ispec, in, mConfigProps);
    }

    /**
     * Gets a local transaction instance for this ManagedConnection. Local transactions in BelvaRex are not supported.
     * @throws NotSupportedException Transactions are not supported
     * @throws ResourceException Resource adapter internal error
     */
    public LocalTransaction getLocalTransaction() throws ResourceException {
        throw new NotSupportedException("Transactions are not supported");
    }

    /**
     * Gets the ManagedConnectionMetaData instance for this ManagedConnection. The Application Server uses this method to get ManagedConnectionMetaData
     * instance associated with the underlying BelvaRex EIS resource.
     * @throws ResourceException Resource adapter internal error
     */
    public ManagedConnectionMetaData getMetaData() throws ResourceException {
        checkIfDestroyed();
        return new PRManagedConnectionMetaDataImpl(this);
    }

    /**
     * Set the Log Writer for this ManagedConnection. The Log Writer should be used by the resource adapter to log all the error/trace messages and this
     * ManagedConnectionFactory instance is used as the context for the logging. User can set a specific log writer for each ManagedConnectionFactory
     * instance.
     * @throws ResourceException Resource adapter internal error
     */
    public void setLogWriter(PrintWriter out) throws ResourceException {
        mLogWriter = out;
    }

    /**
     * Get the Log Writer for this ManagedConnection.
     * @throws ResourceException Resource adapter internal error
     */
    public PrintWriter getLogWriter() throws ResourceException {
        return mLogWriter;
    }

    /**
     * Checks if this ManagedConnection is destroyed. If it is, it throws ResourceException else it does nothing.
     * @throws ResourceException Resource adapter internal error
     */
    private void checkIfDestroyed() throws ResourceException {
        if (mDestroyed) {
            // The second argument is the error code attached to the exception.
            throw new javax.resource.spi.IllegalStateException("Connection has been destroyed", "DESTROYED");
        }
    }

    /**
     * Invalidates all the Connections instances associated with this Managed Connection. This renders a ManagedConnection instance useless. Causes the
     * Connection to be discarded.
     */
    private void invalidateConnections() {
        // The cast assumes only PRConnectionImpl handles were added; a different Connection type
        // added via addConnection would cause ClassCastException here.
        for (Iterator it = mConnectionSet.iterator(); it.hasNext();) {
            PRConnectionImpl conn = (PRConnectionImpl) it.next();
            conn.invalidate();
        }
        mConnectionSet.clear();
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public PRManagedConnectionFactoryImpl getManagedConnectionFactory() {
        return mMCF;
    }

    /**
     * Always true, so matchManagedConnections treats any pooled instance of this class as a match.
     */
    boolean isTheSameConnection() throws ResourceException {
        return true;
    }

    public void addConnection(Connection aConn) {
        mConnectionSet.add(aConn);
    }

    public void removeConnection(Connection aConn) {
        oLog.log(Level.FINE, "ConnectionManager requested removal of the connection");
        // Every registered listener is told the handle closed, even if the handle was not in the
        // set.
        mConnectionSet.remove(aConn);
        int size = mCELList.size();
        if (size > 0) {
            for (int idx = 0; idx < size; idx++) {
                ConnectionEventListener cel = (ConnectionEventListener) mCELList.get(idx);
                // A new event is built for each listener, each with the closed handle attached.
                ConnectionEvent cevent = new ConnectionEvent(this, ConnectionEvent.CONNECTION_CLOSED);
                cevent.setConnectionHandle(aConn);
                cel.connectionClosed(cevent);
            }
        }
    }

    public String getUserName() {
        return userName;
    }
}
