/*
 * Bearer token credentials: the token and the choice between header and query parameter are both
 * fixed at construction.
 */
package com.lanritec.platform.integrationcore.config;

/**
 * OAuth bearer authentication: an access token, sent in the Authorization header or as a query
 * parameter.
 */
public class OAuthConfiguration extends AuthConfiguration {

    public static final String SCHEME = "OAuth";

    private final String accessToken;
    private final boolean sendAsQueryParameter;

    public OAuthConfiguration(String accessToken, boolean sendAsQueryParameter) {
        super(SCHEME);
        this.accessToken = accessToken;
        this.sendAsQueryParameter = sendAsQueryParameter;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean sendAsQueryParameter() {
        return sendAsQueryParameter;
    }

    /**
     * The text names only the query-parameter choice; the token is left out.
     */
    @Override
    public String toString() {
        return "OAuthConfiguration{asQueryParameter=" + sendAsQueryParameter + '}';
    }
}
