/*
 * Returns a token string taken from a system property and fails when the property is missing.
 */
package com.lanritec.platform.securitycore.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.securitycore.JWTAccessException;

/**
 * Hands out the token given in the system property HARD_CODED_JWT_FOR_TESTING, read at each call;
 * JWTFetcherProvider chooses it when that property is set and no gateway is configured.
 */
class HardCodedJWTFetcher implements JWTFetcher {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final String TOKEN_PROPERTY = "HARD_CODED_JWT_FOR_TESTING";

    @Override
    public String getJWTString() throws JWTAccessException {
        // Read on every call, so setting or clearing the property takes effect at once.
        String token = System.getProperty(TOKEN_PROPERTY);
        // An empty value counts as no token, the same as an unset property.
        if (token == null || token.isEmpty()) {
            throw new JWTAccessException("System property " + TOKEN_PROPERTY + " holds no token");
        }
        return token;
    }
}
