/*
 * Holds the Azure Key Vault client ID and client key as plain strings behind getters and setters.
 * It reports the AZURE KMS type, so it matches the metadata it is set on. KeyVaultMetadataManager
 * fills one from decrypted keystore values, both when building metadata for use and when checking
 * a keystore; unset values stay null.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.azure;

import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSCredential;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

/**
 * Azure Key Vault login data: the client (application) ID and client key with which
 * KeyVaultCredentialsImpl obtains an access token for the vault.
 */
public class KeyVaultCredential implements KMSCredential {

    public static final String VERSION =
            ModuleVersion.register("$Id: KeyVaultCredential.java 0 2019-10-10 14:58:59Z - $");

    private String clientID;

    private String clientKey;

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    @Override
    public String getCredentialType() {
        // Same AZURE type as KeyVaultMetadata.getKeyMetadataType, so metadata and credential pair.
        return KMSConstants.KMSType.AZURE.toString();
    }
}
