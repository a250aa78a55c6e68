/*
 * Groups the keystore format and alias-entry enums in a holder class that is never instantiated.
 */
package com.lanritec.platform.securitycore.jwt;

/**
 * The kinds of key stores the key store cache reads, and the kinds of entry a key store alias
 * names.
 */
public final class KeyStoreConstants {

    /**
     * Private so that only the nested enums are used.
     */
    private KeyStoreConstants() {
    }

    /**
     * The format of a key store: a Java key store, a PKCS#12 file, a JSON web key set, or the keys
     * of a Microsoft Exchange connection.
     */
    public enum KeyStoreTypeEnum {
        JKS,
        PKCS12,
        JWK,
        MicrosoftExchangeKeys
    }

    /**
     * What an alias of a key store holds: a private key with its certificate chain, a trusted
     * certificate, or a secret key.
     */
    public enum KeyStoreEntryType {
        PRIVATE_KEY,
        TRUSTED_CERTIFICATE,
        SECRET_KEY
    }
}
