/*
 * Each constant holds the scheme word, read through getValue, that goes before the credentials in
 * the Authorization header.
 */
package com.lanritec.fnx.stream.spi.loader;

/**
 * How requests for the stream provider's resources authenticate: the scheme put before the
 * credentials in the Authorization header.
 */
public enum AuthenticationType {
    BASIC("Basic"),
    BEARER("Bearer");

    private final String value;

    AuthenticationType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
