package com.lanritec.platform.securitycore.jwt;

/**
 * The key store a JWT profile takes its keys from, as far as the key ids go.
 */
public interface JWTKeystoreData {

    /**
     * @return the key id (kid) the key store gives the key of that alias
     */
    String getKID(String alias);
}
