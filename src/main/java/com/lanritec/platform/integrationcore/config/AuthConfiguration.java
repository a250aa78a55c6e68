/*
 * Base of every connection credential: holds only the scheme name, fixed at construction, which
 * subclasses set from their SCHEME constant.
 */
package com.lanritec.platform.integrationcore.config;

/**
 * The credentials a connection presents, by authentication scheme. A request keeps at most one
 * configuration per scheme.
 */
public abstract class AuthConfiguration {

    private final String scheme;

    protected AuthConfiguration(String scheme) {
        this.scheme = scheme;
    }

    /**
     * @return the authentication scheme, e.g. "Basic", "NTLM", "OAuth" or "Proxy"
     */
    public String getScheme() {
        return scheme;
    }
}
