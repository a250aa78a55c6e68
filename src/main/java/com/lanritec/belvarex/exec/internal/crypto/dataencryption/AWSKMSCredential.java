/*
 * Holds the two AWS KMS login values as plain strings behind getters and setters. It reports the
 * AWS KMS type, so the credential can be paired with key metadata of the same type. Both values
 * stay null until set and are handed out exactly as stored.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

/**
 * AWS KMS login data: the access key ID and secret access key with which the KMS client signs its
 * requests. The key store metadata manager fills it with the decrypted stored values.
 */
public class AWSKMSCredential implements KMSCredential {

    public static final String VERSION =
            ModuleVersion.register("$Id: AWSKMSCredential.java 0 2019-10-10 14:58:59Z - $");

    private String accessKeyId;

    private String secretKey;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public String getCredentialType() {
        // Same AWS type as AWSKMSKeyMetadata and AWSKeyManagementService report.
        return KMSConstants.KMSType.AWS.toString();
    }
}
