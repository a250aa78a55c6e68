/*
 * Holds the key settings of a JWT profile for one use, which is fixed when the bean is built. The
 * other settings are filled in through setters in any order. The key id is resolved only when it
 * is read: an id that was set explicitly wins over the one the key store gives the alias.
 */
package com.lanritec.platform.securitycore.jwt;

import com.nimbusds.jose.jwk.KeyUse;

import java.security.PublicKey;

/**
 * The key settings of a JWT profile for one use (signing or encryption): the key store and the
 * alias of the key in it, the key's public key, the key id published with it, and whether the
 * key id is left out of the published key.
 */
public class JWTConfigBean {

    /** What the key is used for. */
    public final KeyUse use;

    /**
     * Store asked for the key id when none is set; null turns that fallback off.
     */
    private JWTKeystoreData keystoreData;
    private String alias;
    /**
     * Null means the key id comes from the key store.
     */
    private String keyID;
    private PublicKey publicKey;
    private boolean suppressKID;

    public JWTConfigBean(KeyUse use) {
        this.use = use;
    }

    public JWTKeystoreData getKeystoreData() {
        return keystoreData;
    }

    public void setKeystoreData(JWTKeystoreData keystoreData) {
        this.keystoreData = keystoreData;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * @return the key id published with the key: the configured one, else the key store's
     */
    public String getKeyID() {
        // The fallback needs both the store and the alias, and otherwise gives null. Setting the
        // key id back to null turns the fallback on again.
        if (keyID == null && keystoreData != null && alias != null) {
            return keystoreData.getKID(alias);
        }
        return keyID;
    }

    public void setKeyID(String keyID) {
        this.keyID = keyID;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public boolean getSuppressKID() {
        return suppressKID;
    }

    public void setSuppressKID(boolean suppressKID) {
        this.suppressKID = suppressKID;
    }
}
