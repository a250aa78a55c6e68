/*
 * Caches a service-access JWT from the injected JWTFetcher together with its expiration time and
 * its "prefix" claim. Both getters lock on the instance and call populateTokenInfo when their
 * cached value is absent. The token getter also refetches once the token is within thirty minutes
 * of expiry. isJWTAuthEnabled passes straight through to the fetcher.
 */
package com.lanritec.platform.securitycore.internal;

import com.nimbusds.jwt.SignedJWT;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.securitycore.JWTAccess;
import com.lanritec.platform.securitycore.JWTAccessException;

import java.text.ParseException;
import java.util.Date;

import javax.inject.Inject;

public class JWTAccessImpl implements JWTAccess {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    static final String PREFIX_CLAIM = "prefix";
    /**
     * Thirty minutes in milliseconds (30 * 60 * 1000 = 1,800,000); a cached token is treated as
     * stale this long before its real expiry.
     */
    private static final long BUFFER_TIME = 30 * 60 * 1000L; //Prevent the JWT token from expiring mid-request

    private String currentToken = null;
    private String prefix = null;
    private long currentExpiration = 0;
    private final JWTFetcher fetcher;

    @Inject
    public JWTAccessImpl(JWTFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public String getTokenForServiceAccess() throws JWTAccessException {
        synchronized (this) {
            // Example: for a token expiring at time T, the first call after T minus 1,800,000 ms
            // fetches a new token instead of returning the cached one.
            if (currentToken == null || new Date().getTime() > currentExpiration - BUFFER_TIME) {
                populateTokenInfo();
            }
            return currentToken;
        }
    }

    @Override
    public boolean isJWTAuthEnabled() {
        return fetcher.isJWTAuthEnabled();
    }

    @Override
    public String getResourcesPrefix() throws JWTAccessException {
        synchronized (this) {
            if (prefix == null) {
                populateTokenInfo();
            }
            return prefix;
        }
    }

    private void populateTokenInfo() throws JWTAccessException {
        String token = fetcher.getJWTString();
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            // Expiration and token are stored before the prefix is checked. If the prefix claim is
            // absent, the exception leaves them cached but prefix still null, so the next
            // getResourcesPrefix call fetches again.
            this.currentExpiration = jwt.getJWTClaimsSet().getExpirationTime().getTime();
            this.currentToken = token;
            if (prefix == null) { //Prefix should never change so we never need to refresh it
                Object prefixClaim = jwt.getJWTClaimsSet().getClaim(PREFIX_CLAIM);
                if (prefixClaim == null) {
                    throw new JWTAccessException("JWT Token is missing a prefix claim and cannot be used");
                }
                this.prefix = prefixClaim.toString();
            }
        } catch (ParseException e) {
            throw new JWTAccessException("Failed to parse JWT", e);
        }
    }
}
