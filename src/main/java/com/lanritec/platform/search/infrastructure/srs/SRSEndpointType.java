package com.lanritec.platform.search.infrastructure.srs;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.http.entity.ContentType;

/**
 * Enum type for SRS endpoints.
 */
public enum SRSEndpointType {

    /**
     * All four types currently send JSON with API version v1; each map is immutable, so the shared
     * headers cannot be changed by callers.
     */
    MODEL("/model",
        ImmutableMap.of("Content-Type", ContentType.APPLICATION_JSON.toString(), "X-API-Version", "v1")),
    INDEX("/index",
        ImmutableMap.of("Content-Type", ContentType.APPLICATION_JSON.toString(), "X-API-Version", "v1")),
    ALL_DATA("/all-data",
        ImmutableMap.of("Content-Type", ContentType.APPLICATION_JSON.toString(), "X-API-Version", "v1")),
    QUERY("/query",
        ImmutableMap.of("Content-Type", ContentType.APPLICATION_JSON.toString(), "X-API-Version", "v1"));

    private final String path;
    private final Map<String, String> httpHeaders;

    /**
     * Converts a path to an enum type for SRS endpoints.
     *
     * @param path given path that we want to convert to enum type
     * @return enum type
     */
    public static SRSEndpointType fromPath(String path) {
        // Matching is exact and case-sensitive. "/query/" or "/Query" throws, and a null path
        // throws NullPointerException from the switch.
        switch (path) {
            case "/model":
                return MODEL;

            case "/index":
                return INDEX;

            case "/all-data":
                return ALL_DATA;

            case "/query":
                return QUERY;

            default:
                throw new IllegalArgumentException("Cannot convert the path '" + path + "' to SRS endpoint type.");
        }
    }

    /**
     * Constructor.
     *
     * @param path path of the endpoint, such as /index
     * @param httpHeaders map of HTTP headers that should be sent to the endpoint
     */
    SRSEndpointType(String path, Map<String, String> httpHeaders) {
        this.path = path;
        this.httpHeaders = httpHeaders;
    }

    /** @return the path of the endpoint, such as /index */
    public String getPath() {
        return path;
    }

    /** @return The path of endpoint that will fetch the endpoint's schema, for example /model/schema. */
    public String getSchemaPath() {
        // For example, INDEX gives "/index/schema". This is not accepted by fromPath.
        return path + "/schema";
    }

    /** @return map of HTTP headers that should be sent to the associated endpoint */
    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }

}
