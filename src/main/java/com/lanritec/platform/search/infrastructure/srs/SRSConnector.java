package com.lanritec.platform.search.infrastructure.srs;

import com.lanritec.platform.search.infrastructure.ConnectorContext;

import java.util.Optional;

/** API for communication with the SRS service. */
public interface SRSConnector {

    /**
     * Sends request to an SRS endpoint.
     *
     * @param endpointDetails contains HTTP method, URL, API token and timeout details
     * @param jsonPayload data that we'll send to SRS in a JSON format
     * @param responseType class type to which the response data will be deserialized
     * @param context connector context, may be {@code null}
     * @param <T> generic parameter for the deserialized result
     * @return response from SRS with all of its details
     */
    <T> SRSResponse<T> sendRequest(SRSEndpointDetails endpointDetails,
        String jsonPayload,
        Class<T> responseType,
        ConnectorContext context);

    /**
     * Shortcut method that fetches endpoint details and sends the request to an SRS endpoint.
     *
     * @param endpointType endpoint's type that we will send the request to
     * @param jsonPayload data that we'll send to SRS in a JSON format
     * @param responseType class type to which the response data will be deserialized
     * @param <T> generic parameter for the deserialized result
     * @return response from SRS with all of its details
     */
    default <T> SRSResponse<T> sendRequest(SRSEndpointType endpointType,
        String jsonPayload,
        Class<T> responseType) {
        // Passes a null context, which the full overload documents as allowed.
        return sendRequest(fetchEndpointDetails(endpointType), jsonPayload, responseType, null);
    }

    /** Fetches endpoint details so the client can do his own work with them. */
    SRSEndpointDetails fetchEndpointDetails(SRSEndpointType endpointType);

    /** Class that contains a HTTP response payload and status as a response to an SRS request. */
    class SRSResponse<T> {
        /**
         * HTTP status of the SRS reply. It is kept even when the body could not be deserialized.
         */
        private final int statusCode;
        private final T queryResponse;
        private final String rawResponse;

        /**
         * queryResponse may be null when parsing failed or was skipped; rawResponse keeps the
         * original body for diagnostics.
         */
        public SRSResponse(int statusCode, T queryResponse, String rawResponse) {
            this.statusCode = statusCode;
            this.queryResponse = queryResponse;
            this.rawResponse = rawResponse;
        }

        /**
         * Use this when only the raw body is available; getQueryResponse then returns an empty
         * Optional.
         */
        public SRSResponse(int statusCode, String rawResponse) {
            this(statusCode, null, rawResponse);
        }

        public int getStatusCode() {
            return statusCode;
        }

        public Optional<T> getQueryResponse() {
            return Optional.ofNullable(queryResponse);
        }

        public String getRawResponse() {
            return rawResponse;
        }

        /**
         * Leaves out rawResponse so logs stay short; read getRawResponse when the body is needed.
         */
        @Override
        public String toString() {
            return "SRSResponse{" +
                "statusCode=" + statusCode +
                ", queryResponse=" + queryResponse +
                '}';
        }
    }
}
