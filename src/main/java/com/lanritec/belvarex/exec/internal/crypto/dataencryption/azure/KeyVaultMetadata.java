/*
 * Holds the Azure Key Vault settings for one key: master key ID, algorithm name, credential,
 * rotation interval and key store name. Setters fill it in and KeyVaultManagementService reads it.
 * Its metadata type is the string form of the AZURE KMS type, and it offers no generic algorithm.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.azure;

import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSCredential;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSKeyMetadata;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

public class KeyVaultMetadata implements KMSKeyMetadata
{

    public static final String COPYRIGHT = "Copyright (c) 2019  Example Software Inc.";
    
    public static final String VERSION = ModuleVersion.register("$Id: KeyVaultMetadata.java 0 2019-10-10 14:58:59Z - $");

    private String masterKeyID;

    /**
     * Stored and returned exactly as given; nothing here checks its unit or range.
     */
    private int keyRotationInterval;

    /**
     * KeyVaultManagementService casts this to KeyVaultCredential, so it must be of that type for
     * that service.
     */
    private KMSCredential kmsCredentials;

    /**
     * Expected to be "RSA1_5", "RSA-OAEP" or "RSA-OAEP-256"; any other non-null value becomes
     * RSA1_5 in the service, and null fails there.
     */
    private String jsonWebKeyEncryptionAlgoritm;

    private String keyStoreName;

    @Override
    public String getKeyMetadataType()
    {
        return KMSConstants.KMSType.AZURE.toString();
    }

    @Override
    public KMSCredential getKMSCredentials()
    {
        return kmsCredentials;
    }

    public void setKmsCredentials(KMSCredential kmsCredentials)
    {
        this.kmsCredentials = kmsCredentials;
    }

    @Override
    public int getKeyRotationInterval()
    {
        return keyRotationInterval;
    }

    public void setKeyRotationInterval(int keyRotationInterval)
    {
        this.keyRotationInterval = keyRotationInterval;
    }

    /**
     * Always throws; the Azure algorithm is read through getJsonWebKeyEncryptionAlgoritm instead.
     */
    @Override
    public String getAlgorithm()
    {
        throw new PRRuntimeException("Unsupported method");
    }

    public String getMasterKeyID()
    {
        return masterKeyID;
    }

    public void setMasterKeyID(String masterKeyID)
    {
        this.masterKeyID = masterKeyID;
    }

    public String getJsonWebKeyEncryptionAlgoritm()
    {
        return jsonWebKeyEncryptionAlgoritm;
    }

    public void setJsonWebKeyEncryptionAlgoritm(String jsonWebKeyEncryptionAlgoritm)
    {
        this.jsonWebKeyEncryptionAlgoritm = jsonWebKeyEncryptionAlgoritm;
    }

    public void setKeyStoreName(String keyStoreName) {
        this.keyStoreName = keyStoreName;
    }

    @Override
    public String getKeyStoreName() {
        return keyStoreName;
    }
    
}
