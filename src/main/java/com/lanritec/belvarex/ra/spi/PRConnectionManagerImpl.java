/*
 * Gives clients connection handles when no outside connection manager is present. Every call asks
 * the factory for a brand new managed connection and hands back that connection's handle, so no
 * connection is ever pooled, shared or reused across calls.
 */
package com.lanritec.belvarex.ra.spi;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Connection manager used when no application server supplies one (PRConnectionFactoryImpl falls
 * back to it): every request creates a new managed connection and returns a handle to it, without
 * pooling.
 */
public class PRConnectionManagerImpl implements ConnectionManager, Serializable {

    private static final long serialVersionUID = 1L;

    static Logger oLog = Logger.getLogger("com.lanritec.belvarex.ra.spi");

    public PRConnectionManagerImpl() {
    }

    public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cxRequestInfo) throws ResourceException {
        oLog.log(Level.FINE, "Allocating connection without an application server connection manager");
        // No Subject is passed, so only cxRequestInfo carries the user details. A
        // ResourceException from the factory passes straight to the caller.
        ManagedConnection mc = mcf.createManagedConnection(null, cxRequestInfo);
        return mc.getConnection(null, cxRequestInfo);
    }
}
