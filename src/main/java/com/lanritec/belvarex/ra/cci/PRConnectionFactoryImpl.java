/*
 * Hands out client connections by delegating allocation to a ConnectionManager together with the
 * ManagedConnectionFactory given at construction. Both getConnection variants go through a private
 * createConnection, which calls allocateConnection and casts the result to PRConnectionImpl. When
 * a ConnectionSpec is given, its user name and password are wrapped in a PRConnectionRequestInfo
 * first. The factory also keeps a JNDI Reference and a log writer for the container, builds new
 * adapter metadata on every request, and creates its record factory once, on first use.
 */
package com.lanritec.belvarex.ra.cci;

import com.lanritec.belvarex.internal.etier.interfaces.PRRAConnectionFactory;
import com.lanritec.belvarex.ra.spi.PRConnectionManagerImpl;
import com.lanritec.belvarex.ra.spi.PRConnectionRequestInfo;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Class that implements the BelvaRex Connection Factory. Connections are obtained from the connection manager.
 */
public class PRConnectionFactoryImpl implements ConnectionFactory, PRRAConnectionFactory, Serializable, Referenceable {

    private static final String VERSION = "$Id: PRConnectionFactoryImpl.java 0 2024-03-15 20:42:05Z - $";

    private static final long serialVersionUID = 1L;

    static Logger oLog = Logger.getLogger("com.lanritec.belvarex.ra.cci");

    private ManagedConnectionFactory mcf; // passed to the connection manager to allocate connections
    private ConnectionManager cm;

    private Reference reference;
    /**
     * Marked transient, so the log writer is not serialized with the factory and is null after
     * deserialization.
     */
    private transient PrintWriter out;

    /*
     * Holds the instance of the record factory.
     *
     */
    private RecordFactory recordFactory = null;

    public PRConnectionFactoryImpl () {
        super();
    }

    /**
     * If the container passes no ConnectionManager (cm is null), a PRConnectionManagerImpl is
     * created so that connections can still be allocated.
     */
    public PRConnectionFactoryImpl (ManagedConnectionFactory mcf, ConnectionManager cm) {

        oLog.log(Level.FINE, "Creating Connection Factory instance");
        this.mcf = mcf;
        if (cm == null) {
            this.cm = new PRConnectionManagerImpl();
        } else {
            this.cm = cm;
        }

    }

    private PRConnectionImpl createConnection () throws ResourceException {

        PRConnectionImpl con = null;
        // A null ConnectionRequestInfo requests a connection without per-request credentials. The
        // manager must return a PRConnectionImpl, or the cast throws ClassCastException.
        con = (PRConnectionImpl) cm.allocateConnection(mcf, null);
        return con;

    }

    private PRConnectionImpl createConnection (ConnectionSpec properties) throws ResourceException {

        PRConnectionImpl con = null;

        // The spec must be a PRConnectionSpecImpl, or the cast throws ClassCastException. Its user
        // name and password are copied into the request info passed to allocateConnection.
        PRConnectionRequestInfo info = new PRConnectionRequestInfo(((PRConnectionSpecImpl) properties).getUserName(), ((PRConnectionSpecImpl) properties).getPassword());

        con = (PRConnectionImpl) cm.allocateConnection(mcf, info);
        return con;

    }

    public void setLogWriter (PrintWriter out) throws ResourceException {
        this.out = out;
    }

    public PrintWriter getLogWriter () throws ResourceException {
        return out;
    }

    public void setReference (Reference reference) {
        this.reference = reference;
    }

    public Reference getReference () {
        return reference;
    }

    public Connection getConnection () throws ResourceException {

        PRConnectionImpl con = null;

        oLog.log(Level.FINE, "Client requested a connection. Get it from Connection Manager");
        con = createConnection();
        oLog.log(Level.FINE, "Returning Connection to Client");
        return con;

    }

    public Connection getConnection (ConnectionSpec properties) throws ResourceException {

        oLog.log(Level.FINE, "Client requested a connection with a spec. Get it from Connection Manager");
        Connection cn = createConnection(properties);
        oLog.log(Level.FINE, "Returning Connection to Client");
        return cn;

    }

    public ResourceAdapterMetaData getMetaData () throws ResourceException {
        // A new object is built on each call, but its values are fixed, so all instances are
        // interchangeable.
        return new PRAdapterMetadata();
    }

    public RecordFactory getRecordFactory () throws ResourceException {

        // Created on the first call and reused after that. PRRecordFactoryImpl keeps no state, so
        // one instance serves every caller.
        if (recordFactory == null)
            recordFactory = new PRRecordFactoryImpl();

        return recordFactory;
    }
}
