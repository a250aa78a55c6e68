package com.lanritec.belvarex.ra.spi;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * Metadata implementation. This class is responsible for maintaining the metadata pertaining to the application
 * corresponding to the particular connection.
 */
public class PRManagedConnectionMetaDataImpl implements ManagedConnectionMetaData {
    private final static String VERSION = "$Id: PRManagedConnectionMetaDataImpl.java 0 2024-03-15 20:42:06Z - $";

    /**
     * This is the resource adapter managed connection for which metadata will be supported.
     */
    private PRManagedConnectionImpl mc;

    /**
     * The logger.
     */
    static Logger logger = Logger.getLogger("com.lanritec.belvarex.ra.spi");

    /**
     * Constructor. Takes in the resource adapter managed connection with which the metadata is associated
     * 
     * @param managedconnection
     *            the managed connection with which the metadata is associated
     */
    public PRManagedConnectionMetaDataImpl(PRManagedConnectionImpl managedconnection) {
        logger.log(Level.FINE, "Creating an instance of ConnectionMetaData class");
        mc = managedconnection;
    }

    /**
     * Get the product name.
     * 
     * @exception ResourceException
     *                if something goes wrong in getting metadata
     */
    public String getEISProductName() throws ResourceException {
        // Always returns null, so callers must handle a missing product name.
        String productName = null;

        return productName;
    }

    /**
     * Get the product version.
     * 
     * @exception ResourceException
     *                if something goes wrong in getting metadata
     */
    public String getEISProductVersion() throws ResourceException {
        // Always returns null, so callers must handle a missing product version.
        String productVersion = null;

        return productVersion;
    }

    /**
     * Get the maximum connections.
     * 
     * @return int the maximum connections supported by this connection metadata
     * @exception ResourceException
     *                if something goes wrong in getting metadata
     */
    public int getMaxConnections() throws ResourceException {
        // Under the connector contract a value of 0 means no fixed limit or an unknown limit, not
        // that no connections are allowed.
        int maxConnections = 0;

        return maxConnections;
    }

    /**
     * Get the user name associated with this metadata
     * 
     * @return String the user name associated with the metadata
     * @exception ResourceException
     *                if something goes wrong in getting metadata
     */
    public String getUserName() throws ResourceException {
        // Once the managed connection reports it has been destroyed, its user name is no longer
        // served; callers get the connector's IllegalStateException rather than a value.
        if (mc.isDestroyed()) {
            throw new javax.resource.spi.IllegalStateException("Connection has been destroyed");
        }
        // The user name is read from the managed connection on each call rather than stored here,
        // so it always tracks the connection's current value.
        return mc.getUserName();
    }

}
