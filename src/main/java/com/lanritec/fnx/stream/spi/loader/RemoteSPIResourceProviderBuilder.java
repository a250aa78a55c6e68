/*
 * Collects the target URL, extra headers and optional authentication, then build passes the
 * builder itself to the RemoteSPIResourceProvider constructor. That constructor can read the
 * fields only through the static _access$ methods below. build neither resets nor copies the
 * builder's state.
 */
package com.lanritec.fnx.stream.spi.loader;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Builds a {@link RemoteSPIResourceProvider} for the service at a URL, with the headers and the
 * authentication its requests carry.
 */
public class RemoteSPIResourceProviderBuilder {

    private final URL url;
    /**
     * The LinkedHashMap keeps headers in the order they were added. Adding the same name again
     * replaces the value but keeps the original position.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private AuthenticationType authenticationType;
    private Supplier<String> authSupplier;

    /**
     * Package-private: only code in the loader package creates builders.
     */
    RemoteSPIResourceProviderBuilder(URL url) {
        this.url = url;
    }

    public RemoteSPIResourceProviderBuilder withHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /**
     * Requests authenticate with the scheme and the credentials the supplier gives at each request.
     */
    public RemoteSPIResourceProviderBuilder withAuthentication(AuthenticationType type, Supplier<String> credentials) {
        // Both stay null unless this is called. Calling it again replaces both.
        this.authenticationType = type;
        this.authSupplier = credentials;
        return this;
    }

    public RemoteSPIResourceProvider build() {
        return new RemoteSPIResourceProvider(this);
    }

    /**
     * These accessors return the builder's own objects. The headers map is returned as it is, not
     * copied.
     */
    static Map<String, String> _access$000(RemoteSPIResourceProviderBuilder builder) {
        return builder.headers;
    }

    static AuthenticationType _access$100(RemoteSPIResourceProviderBuilder builder) {
        return builder.authenticationType;
    }

    static Supplier<String> _access$200(RemoteSPIResourceProviderBuilder builder) {
        return builder.authSupplier;
    }

    static URL _access$300(RemoteSPIResourceProviderBuilder builder) {
        return builder.url;
    }
}
