/*
 * Answers connection-level metadata for a client. Product name and version are fixed strings,
 * while the user name is read from the managed connection given at construction.
 */
package com.lanritec.belvarex.ra.cci;

import com.lanritec.belvarex.ra.spi.PRManagedConnectionImpl;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;

/**
 * Class used to obtain Metadata information for a BelvaRex connection
 */

public class PRConnectionMetaDataImpl implements ConnectionMetaData {

    private static final String VERSION = "$Id: PRConnectionMetaDataImpl.java 0 2024-03-15 20:42:05Z - $";

    private PRManagedConnectionImpl mc;

    public PRConnectionMetaDataImpl (PRManagedConnectionImpl mc) {
        this.mc = mc;
    }

    public String getEISProductName () throws ResourceException {
        String productName = "PRPC Connector";
        return productName;
    }

    public String getEISProductVersion () throws ResourceException {
        String productVersion = "1.0";
        return productVersion;
    }

    public String getUserName () throws ResourceException {
        // Throws ResourceException once the managed connection is destroyed instead of reading the
        // user name from it.
        if (mc.isDestroyed()) {
            throw new ResourceException("Connection has been destroyed");
        }
        return mc.getUserName();
    }
}
