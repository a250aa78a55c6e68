package com.lanritec.platform.securitycore.internal;

import com.lanritec.platform.securitycore.JWTAccessException;

/**
 * JWTFetcher is an interface allowing for multiple jwt token sources.
 * <p>
 * To offer a token from a new source simply create a class implementing this interface and update
 * JWTFetcherProvider
 */
public interface JWTFetcher {
    /**
     * Retrieves a valid JWT token
     *
     * @return A JWTToken in SignedJWT.parse serialized form
     */
    String getJWTString() throws JWTAccessException;

    /**
     * Whether JWT authentication is enabled by this JWTFetcher.
     * @return true, if JWT authentication is enabled; false otherwise
     */
    default boolean isJWTAuthEnabled() {
        // Implementations that can be disabled override this to return false.
        return true;
    }
}
