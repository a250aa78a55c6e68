package com.lanritec.platform.search.infrastructure.srs;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;

/**
 * Holds info about a SRS endpoint.
 */
public class SRSEndpointDetails {
    // register version with Pega
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Type of the endpoint. */
    private final SRSEndpointType type;

    /** Endpoint's URL. */
    private final String endpointUrl;

    /** The HTTP method of this endpoint. */
    private final String httpMethod;

    /** API token, will be used for an Authorization header. */
    private final String apiToken;

    /** Duration of the timeout. */
    private final Duration timeout;

    /**
     * A simple Java Bean that holds information about an endpoint.
     *
     * @param type Endpoint type (model, index, all-data or query).
     * @param endpointUrl The endpoint URL.
     * @param httpMethod Name of the method, such as POST or GET.
     * @param apiToken API token
     * @param timeout Duration of the timeout
     */
    public SRSEndpointDetails(SRSEndpointType type,
        String endpointUrl,
        String httpMethod,
        String apiToken,
        Duration timeout) {
        // All fields are mandatory, so getMessage and toString in the exception classes can rely
        // on them being non-null.
        this.type = Objects.requireNonNull(type);
        this.endpointUrl = Objects.requireNonNull(endpointUrl);
        this.httpMethod = Objects.requireNonNull(httpMethod);
        this.apiToken = Objects.requireNonNull(apiToken);
        this.timeout = Objects.requireNonNull(timeout);
    }

    /** @return Endpoint type (model, index, all-data or query). */
    public SRSEndpointType getType() {
        return type;
    }

    /** @return The endpoint URL. */
    public String getEndpointUrl() {
        return endpointUrl;
    }

    /** @return Name of the method, such as POST or GET. */
    public String getHttpMethod() {
        return httpMethod;
    }

    /** @return API token. */
    public String getApiToken() {
        return apiToken;
    }

    /** @return Duration of the timeout. */
    public Duration getTimeout() {
        return timeout;
    }

    /** @return Map with HTTP headers specific for this endpoint. */
    public Map<String, String> getHttpHeaders() {
        // The headers depend only on the endpoint type, so every endpoint of one type sends the
        // same headers.
        return type.getHttpHeaders();
    }

    @Override
    public String toString() {
        // Leaves out the API token so logging this object does not reveal it.
        return "SRS endpoint URL: " + httpMethod + " " + endpointUrl;
    }

    /**
     * Equality ignores apiToken and timeout. Two details for the same type, URL and method are
     * equal even if their tokens or timeouts differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SRSEndpointDetails that = (SRSEndpointDetails) o;
        return Objects.equals(type, that.type) &&
            Objects.equals(endpointUrl, that.endpointUrl) &&
            Objects.equals(httpMethod, that.httpMethod);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping hash-based collections consistent.
        return Objects.hash(type, endpointUrl, httpMethod);
    }

}
