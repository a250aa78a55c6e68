package com.lanritec.platform.search.infrastructure.pegabi;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.ws.rs.core.Response;

/** Exception used to indicate that an error happened processing the response from PegaBI. */
public class PegaBIResponseException extends RuntimeException {
    // register version with Pega
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The HTTP status of the response that failed processing, kept so callers can branch on it.
     */
    private final int httpStatus;

    public PegaBIResponseException(int httpStatus, String message) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public PegaBIResponseException(int httpStatus, String message, Throwable cause) {
        super(message, cause);
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    /**
     * Check if the response may indicate an authentication problem.
     *
     * @return {@code true} if the HTTP response code might be related to authentication problems.
     */
    public boolean isAuthenticationProblem() {
        // Only 403 counts here; 401 and every other status return false.
        return httpStatus == Response.Status.FORBIDDEN.getStatusCode();
    }
}
