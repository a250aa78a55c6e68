/*
 * Pairs a key pair with its key id; both are fixed at construction and cannot be changed
 * afterwards.
 */
package com.lanritec.platform.securitycore.jwt;

import java.security.KeyPair;

/**
 * A key pair with the key id under which its public key is published.
 */
public class KeyPairMetaData {

    private final KeyPair keypair;
    private final String kid;

    public KeyPairMetaData(KeyPair keypair, String kid) {
        this.keypair = keypair;
        this.kid = kid;
    }

    public KeyPair getKeypair() {
        return keypair;
    }

    public String getKid() {
        return kid;
    }
}
