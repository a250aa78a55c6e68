package com.lanritec.platform.search.infrastructure.srs;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.time.Duration;
import java.util.Objects;

/** Exception that is thrown by the SRS connector in case of an HTTP request timeout. */
public class SRSConnectorTimeoutException extends SRSConnectorException {
    // register version with Pega
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Timeout for the HTTP request. */
    private final Duration timeout;

    /**
     * The timeout is required even when no endpoint details are available.
     */
    public SRSConnectorTimeoutException(Duration timeout, String message) {
        super(message);
        this.timeout = Objects.requireNonNull(timeout);
    }

    public SRSConnectorTimeoutException(Duration timeout, String message, Throwable cause) {
        super(message, cause);
        this.timeout = Objects.requireNonNull(timeout);
    }

    /**
     * The timeout comes from the details, so getTimeout matches the value shown in getMessage.
     */
    public SRSConnectorTimeoutException(SRSEndpointDetails details, String message, Throwable cause) {
        super(details, message, cause);
        this.timeout = details.getTimeout();
    }

    /** @return Timeout for the HTTP request. */
    public Duration getTimeout() {
        return timeout;
    }
}
