package com.lanritec.belvarex.ra.cci;

import com.lanritec.belvarex.ra.spi.PRManagedConnectionImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.Record;
import javax.resource.cci.ResultSetInfo;
import javax.resource.spi.ManagedConnection;

/**
 * The connection instance that is returned to the client when a getConnection call is made by the client.
 */
public class PRConnectionImpl implements Connection {

    private static final String VERSION = "$Id: PRConnectionImpl.java 0 2024-03-15 20:42:05Z - $";

    static Logger oLog = Logger.getLogger("com.lanritec.belvarex.ra.cci");

    /**
     * Every operation except close and invalidate calls checkIfValid first and fails once this is
     * null.
     */
    private PRManagedConnectionImpl mMC; // the managed connection backing this connection; null once invalid

    /**
     * Instantiate an instance of the PRConnectionImpl. Log the creation of the connection. Note that the parameter
     * passed is downcast to the PRManagedConnectionImpl type.
     */
    public PRConnectionImpl (ManagedConnection mc) {
        mMC = (PRManagedConnectionImpl) mc;
        oLog.log(Level.FINE, "Creating connection instance");

    }

    public PRManagedConnectionImpl getManagedConnection () {
        if (oLog.isLoggable(java.util.logging.Level.FINE))
            oLog.log(Level.FINE, "Obtained managed connection mc=" + mMC);
        return mMC;
    }

    /**
     * Transactions are not supported; always throws.
     */
    public LocalTransaction getLocalTransaction () throws ResourceException {

        throw new ResourceException("Transactions are not supported");

    }

    /**
     * return the ConnectionMetaData object for this connection
     */
    public ConnectionMetaData getMetaData () throws ResourceException {

        // The metadata holds the current managed connection, so it does not follow a later
        // associateConnection.
        return new PRConnectionMetaDataImpl(mMC);

    }

    /**
     * Implement the call method of the PRConnection object.
     *
     * @param ispec - this identifies the service to be called
     * @param in - the input parameters which vary by service
     * @param out - the output parameters which vary by service
     * @throws ResourceException
     * @return true if the call succeeded
     */
    public boolean call (InteractionSpec ispec, Record in, Record out) throws ResourceException {

        checkIfValid();
        mMC.call(ispec, in, out);
        // Always returns true; failures surface only as a ResourceException.
        return true;

    }

    public Record call (InteractionSpec ispec, Record in) throws ResourceException {

        checkIfValid();
        return mMC.call(ispec, in);
    }

    /**
     * Close a connection. This method can be called by the client when he has completed his work with the connection.
     * The connection is marked invalid. During the close process, it removes the link between the closed Connection
     * instance and the shared ManagedConnection instance.
     */
    public void close () throws ResourceException {

        if (oLog.isLoggable(java.util.logging.Level.FINE))
            oLog.log(Level.FINE, "Closing managed connection mc=" + mMC);
        // Closing a second time is a no-op, because the first close has already cleared the
        // managed connection.
        if (mMC == null)
            return;
        // Unlinks this handle from the shared managed connection before dropping the reference, so
        // the managed connection no longer tracks it.
        mMC.removeConnection(this);

        mMC = null;

    }

    /**
     * Associate the connection with a new managed connection, detaching it from the current one.
     */
    public void associateConnection (PRManagedConnectionImpl newMc) throws ResourceException {

        checkIfValid();
        mMC.removeConnection(this);
        newMc.addConnection(this);
        mMC = newMc;

    }

    /**
     * Check if the connection is still valid. If no longer valid, throw an exception.
     */
    void checkIfValid () throws ResourceException {

        if (mMC == null)
            throw new ResourceException("PR Adapter Connection is invalid");

    }

    /**
     * Mark the connection as invalid.
     */
    public void invalidate () {

        if (oLog.isLoggable(java.util.logging.Level.FINE))
            oLog.log(Level.FINE, "Invalidating managed connection mc=" + mMC);
        mMC = null;

    }

    /**
     * Create the Interaction instance with which the execute method can be called. The Interaction instance is passed
     * the connection that created it.
     */
    public Interaction createInteraction () throws ResourceException {

        return new PRInteractionImpl(this);

    }

    /**
     * Not supported; always returns null.
     */
    public ResultSetInfo getResultSetInfo () throws ResourceException {

        return null;
    }
}
