/*
 * Extends the signing key settings with the name of the signature algorithm; the key use is fixed
 * to signature by the constructor.
 */
package com.lanritec.platform.securitycore.jwt;

import com.nimbusds.jose.jwk.KeyUse;

/**
 * Key settings for signing: the signature algorithm (e.g. RS256) with the signing key.
 */
public class JWTSignatureBean extends JWTConfigBean {

    /**
     * Kept as text, exactly as it was set; this class does not check it.
     */
    private String algorithm;

    public JWTSignatureBean() {
        super(KeyUse.SIGNATURE);
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }
}
