/*
 * A URLStreamHandler that has the provider open every connection through getResourceURLConnection,
 * so resources fetched through the provider's class loader carry the same headers and
 * authentication.
 */
package com.lanritec.fnx.stream.spi.loader;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens the connections of the provider's class loader the way the provider opens its own: with
 * its headers and authentication.
 */
class RemoteSPIResourceProviderClosure extends URLStreamHandler {

    private final RemoteSPIResourceProvider provider;

    RemoteSPIResourceProviderClosure(RemoteSPIResourceProvider provider) {
        this.provider = provider;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // The URL is rebuilt from its text without a handler, so it gets the protocol's default
        // handler. Opening it later therefore does not come back to this handler.
        return provider.getResourceURLConnection(new URL(url.toExternalForm()));
    }
}
