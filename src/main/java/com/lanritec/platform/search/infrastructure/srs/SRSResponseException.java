/*
 * A connector exception subtype whose constructors only delegate, so message building and endpoint
 * details come entirely from the parent.
 */
package com.lanritec.platform.search.infrastructure.srs;

import com.lanritec.belvarex.priv.ModuleVersion;

/** Exception signalling that a query returned errors. */
public class SRSResponseException extends SRSConnectorException {
    // register version with Pega
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * With no endpoint details, getMessage returns this message unchanged.
     */
    public SRSResponseException(String message) {
        super(message);
    }

    public SRSResponseException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Details must be non-null; the parent then appends type, method, URL and timeout to
     * getMessage.
     */
    public SRSResponseException(SRSEndpointDetails details, String message, Throwable cause) {
        super(details, message, cause);
    }
}
