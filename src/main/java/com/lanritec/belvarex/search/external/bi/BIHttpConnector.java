/*
 * Defines the contract for sending a JSON indexing request to the BI service and the immutable
 * answer it returns. A connector reports its id and whether it is active, sendIndexingRequest
 * makes the call, and BIHttpResponse carries the status and body back for the caller to test with
 * isSuccessful.
 */
package com.lanritec.belvarex.search.external.bi;

import java.io.IOException;

/**
 * A way to send indexing requests to the BI reporting service. Several connectors are bound; each
 * has an id (the settings may enforce one by it), and otherwise the first active one, in id order,
 * is used.
 */
public interface BIHttpConnector {

    String VERSION = "$Id:$";

    /**
     * @return the id by which the settings may enforce this connector
     */
    int id();

    /**
     * @return whether this connector can serve in the current environment
     */
    boolean isActive();

    /**
     * Sends the documents of a table of an application to the BI service.
     *
     * @param appId the application the data belongs to
     * @param teamId the team of the application in the BI service
     * @param jsonPayload the indexing request (table, action and documents) as JSON
     * @return the HTTP status and the text of the service's answer
     * @throws IOException when the service cannot be reached or read
     */
    BIHttpResponse sendIndexingRequest(String appId, String teamId, String jsonPayload) throws IOException;

    /**
     * The answer of the BI service to an indexing request.
     */
    final class BIHttpResponse {

        /**
         * Both fields are final and set only in the constructor, so a response never changes after
         * it is built.
         */
        private final int statusCode;

        private final String responseText;

        public BIHttpResponse(int statusCode, String responseText) {
            this.statusCode = statusCode;
            this.responseText = responseText;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getResponseText() {
            return responseText;
        }

        /**
         * @return whether the status is a 2xx success
         */
        public boolean isSuccessful() {
            // The lower bound is inclusive and the upper exclusive: 200 and 299 pass, while 199,
            // 300 and 404 fail.
            return statusCode >= 200 && statusCode < 300;
        }

        @Override
        public String toString() {
            // A null responseText prints as "null", e.g. "HTTP 500: null".
            return "HTTP " + statusCode + ": " + responseText;
        }
    }
}
