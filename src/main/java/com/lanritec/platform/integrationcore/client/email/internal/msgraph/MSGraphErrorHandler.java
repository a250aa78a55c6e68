/*
 * Maps a GraphServiceException to the email client's exceptions. throwError always throws, so
 * callers can end a catch block with it. The message joins the HTTP status and reason and, when
 * Graph sent an error body, its code and message, for example "429 : Too Many Requests code: C
 * message: M".
 */
package com.lanritec.platform.integrationcore.client.email.internal.msgraph;

import com.microsoft.graph.http.GraphError;
import com.microsoft.graph.http.GraphServiceException;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.EmailClientThrottleException;
import com.lanritec.platform.integrationengine.client.email.EmailClientThrottlingInfo;

/**
 * Turns a failed Graph call into the email client's exceptions: a throttled call (HTTP 429) into
 * an {@link EmailClientThrottleException} stamped with the time it was throttled, any other into
 * an {@link EmailClientException} carrying the Graph error code.
 */
final class MSGraphErrorHandler {

    /** HTTP 429 Too Many Requests, Graph's throttling answer. */
    private static final int TOO_MANY_REQUESTS = 429;

    private MSGraphErrorHandler() {
    }

    static void throwError(GraphServiceException ex) throws EmailClientException {
        GraphError error = ex.getServiceError();
        // Without an error body the code is null and is passed on as null.
        String code = error == null ? null : error.code;
        String message = ex.getResponseCode() + " : " + ex.getResponseMessage()
                + (error == null ? "" : " code: " + error.code + " message: " + error.message);
        // Only status 429 yields the throttle exception; every other status, 503 included, yields
        // a plain EmailClientException.
        if (ex.getResponseCode() == TOO_MANY_REQUESTS) {
            EmailClientThrottlingInfo throttlingInfo = new EmailClientThrottlingInfo();
            // The throttling time is the moment of handling, taken from the system clock in
            // milliseconds.
            throttlingInfo.setThrollingTime(System.currentTimeMillis());
            throw new EmailClientThrottleException(message, code, throttlingInfo, ex);
        }
        throw new EmailClientException(message, code, ex);
    }
}
