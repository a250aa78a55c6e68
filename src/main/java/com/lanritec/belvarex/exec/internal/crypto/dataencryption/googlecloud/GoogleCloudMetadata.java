/*
 * Holds the settings for a key of the GCP management type: a master key ID, a key store name, a
 * rotation interval and a GoogleCloudCredential. Callers fill it through setters and read it back
 * through the KMSKeyMetadata getters. getAlgorithm is the one interface method with no value and
 * always throws. Equality compares the plain fields plus the credentials' getCredentials values.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.googlecloud;

import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSCredential;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSKeyMetadata;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.util.Objects;

public class GoogleCloudMetadata implements KMSKeyMetadata {

    /* ================================ Module Version ================================= */
    public static final String COPYRIGHT =
            "Copyright (c) 2019  Example Corp.";
    public static final String VERSION =
            ModuleVersion.register("$Id: GoogleCloudMetadata.java 0 2019-10-10 14:58:59Z - $");

    /**
     * equals dereferences this field and keyStoreName directly, so both must be set on the
     * instance that equals is called on.
     */
    private String masterKeyID;
    private int keyRotationInterval;
    private String keyStoreName;

    private GoogleCloudCredential credentials;

    @Override
    public String getKeyMetadataType() {
        return KMSConstants.KMSType.GCP.toString();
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
        // This always throws, so callers holding this metadata type must not ask it for an
        // algorithm.
        throw new PRRuntimeException("Unsupported method");

    }

    @Override
    public KMSCredential getKMSCredentials() {
        return credentials;
    }

    @Override
    public String getKeyStoreName() {
        return keyStoreName;
    }

    public void setKeyStoreName(String keyStoreName) {
        this.keyStoreName = keyStoreName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        GoogleCloudMetadata metadata = (GoogleCloudMetadata) o;
        // Two instances with the same ID, store and interval still differ unless both hold
        // credentials whose getCredentials values are equal. A missing credential on either side
        // makes the result false, even against an otherwise identical copy.
        return (keyRotationInterval == metadata.keyRotationInterval && masterKeyID.equals(metadata.masterKeyID) &&
                keyStoreName.equals(metadata.keyStoreName) && credentials != null && metadata.credentials != null &&
                credentials.getCredentials().equals(metadata.credentials.getCredentials()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(masterKeyID, keyRotationInterval, keyStoreName, credentials);
    }

    public String getMasterKeyID() {
        return masterKeyID;
    }

    public void setMasterKeyID(String masterKeyID) {
        this.masterKeyID = masterKeyID;
    }

    /**
     * The credential is stored as given and handed out by getKMSCredentials typed as the general
     * KMSCredential.
     */
    public void setCredentials(GoogleCloudCredential credentials) {
        this.credentials = credentials;
    }
}
