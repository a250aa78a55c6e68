/*
 * Holds what VaultManagementService needs for one key: the encryption and decryption endpoint
 * URLs, an optional token, and the credentials used to log in when that token is blank. It also
 * carries the store name and rotation interval that the KMSKeyMetadata interface exposes. It is a
 * plain settings holder filled by setters; getAlgorithm always throws.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.hashicorp;

import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSCredential;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSKeyMetadata;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

public class VaultMetadata implements KMSKeyMetadata {

    /* ================================ Module Version ================================= */
    public static final String COPYRIGHT =
            "Copyright (c) 2019  Example Corp.";
    public static final String VERSION =
            ModuleVersion.register("$Id: VaultMetadata.java 0 2019-10-10 14:58:59Z - $");

    private String encryptionEndPoint;
    private String decryptionEndPoint;
    private int keyRotationInterval;
    /**
     * This is typed as the general KMSCredential, but VaultManagementService casts it to
     * VaultCredential, so only that type works with the service.
     */
    private KMSCredential kmsCredentials;
    private String keyStoreName;
    /**
     * When set and not blank, the token is sent as is on every encrypt and decrypt call and no
     * login happens; the service never writes a token back here.
     */
    private String token;

    @Override
    public String getKeyMetadataType() {
        return KMSConstants.KMSType.HASHICORP.toString();
    }

    @Override
    public KMSCredential getKMSCredentials() {
        return kmsCredentials;
    }

    public void setKmsCredentials(KMSCredential kmsCredentials) {
        this.kmsCredentials = kmsCredentials;
    }

    @Override
    public int getKeyRotationInterval() {
        return keyRotationInterval;
    }

    public void setKeyRotationInterval(int keyRotationInterval) {
        this.keyRotationInterval = keyRotationInterval;
    }

    @Override
    public String getAlgorithm() {
        throw new PRRuntimeException("Unsupported method");

    }

    @Override
    public String getKeyStoreName() {
        return keyStoreName;
    }

    public void setKeyStoreName(String keyStoreName) {
        this.keyStoreName = keyStoreName;
    }

    /**
     * This is the endpoint for the encryption request; its JSON reply must hold data.ciphertext.
     */
    public String getEncryptionEndPoint() {
        return encryptionEndPoint;
    }

    public void setEncryptionEndPoint(String encryptionEndPoint) {
        this.encryptionEndPoint = encryptionEndPoint;
    }

    /**
     * This is the endpoint for the decryption request; its JSON reply must hold data.plaintext as
     * Base64.
     */
    public String getDecryptionEndPoint() {
        return decryptionEndPoint;
    }

    public void setDecryptionEndPoint(String decryptionEndPoint) {
        this.decryptionEndPoint = decryptionEndPoint;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
