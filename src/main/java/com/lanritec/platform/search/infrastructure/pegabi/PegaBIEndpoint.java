package com.lanritec.platform.search.infrastructure.pegabi;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

import org.apache.http.HttpHost;

/** Immutable representation of Pega BI endpoint. */
public class PegaBIEndpoint {
	
    // register version with Pega
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Host specification with hostname, port and type of protocol. */
    private final HttpHost httpHost;

    /** Indexing API URI. */
    private final String path;

    /** "Method" and given credentials e.g. {@code "Bearer <token>"}. */
    private final String authorizationMethodAndToken;

    /**
     * Package-private so endpoints are only built through PegaBIConnectionSettings. Every field is
     * non-null and fixed after construction.
     */
    PegaBIEndpoint(HttpHost httpHost, String path, String authorizationMethodAndToken) {
        this.httpHost = Objects.requireNonNull(httpHost);
        this.path = Objects.requireNonNull(path);
        this.authorizationMethodAndToken = Objects.requireNonNull(authorizationMethodAndToken);
    }

    public HttpHost getHttpHost() {
        return httpHost;
    }

    /**
     * Returns the path with placeholders already replaced, not the raw configured template.
     */
    public String getIndexingURI() {
        return path;
    }

    /**
     * Returns the full Authorization header value, scheme included, ready to send unchanged.
     */
    public String getAuthorizationMethodAndToken() {
        return authorizationMethodAndToken;
    }
}
