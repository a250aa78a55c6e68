package com.lanritec.platform.search.infrastructure.srs;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * Exception thrown by the SRS connector, optionally carrying the details of the endpoint that was called.
 */
public class SRSConnectorException extends RuntimeException {
    // register version with Pega
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Details of the endpoint caused the exception. */
    private final SRSEndpointDetails details;

    /**
     * Without endpoint details, getMessage returns the plain message.
     */
    public SRSConnectorException(String message) {
        super(message);
        details = null;
    }

    public SRSConnectorException(String message, Throwable cause) {
        super(message, cause);
        details = null;
    }

    /**
     * This constructor requires details; a null value throws here rather than being silently
     * dropped.
     */
    public SRSConnectorException(SRSEndpointDetails details, String message, Throwable cause) {
        super(message, cause);
        this.details = Objects.requireNonNull(details);
    }

    /** @return Details of the endpoint caused the exception. */
    public SRSEndpointDetails getDetails() {
        return details;
    }

    /** @return The original message with details of the endpoint, if provided. */
    @Override
    public String getMessage() {
        if (null == details) {
            return super.getMessage();
        }
        return super.getMessage() + " [" + details.getType() + " request: " +
            details.getHttpMethod() + " " + details.getEndpointUrl() + "; timeout: " + details.getTimeout().toMillis() + " ms]";
    }
}
