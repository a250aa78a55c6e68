/*
 * Wraps and unwraps data keys with a customer master key held in Azure Key Vault, and checks that
 * a configuration can do so. Each operation casts the generic metadata to KeyVaultMetadata and its
 * credential to KeyVaultCredential. It builds a KeyVaultClient authenticated through
 * KeyVaultCredentialsImpl, maps the configured algorithm name, and calls Key Vault's encrypt or
 * decrypt with the master key ID. The overloads that take a client let isValidConfiguration run a
 * full round trip on one client, then read that client's credential flags. Encrypt and decrypt
 * failures are logged and returned as null.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.azure;

import com.microsoft.azure.keyvault.KeyVaultClient;
import com.microsoft.azure.keyvault.authentication.KeyVaultCredentials;
import com.microsoft.azure.keyvault.models.KeyOperationResult;
import com.microsoft.azure.keyvault.webkey.JsonWebKeyEncryptionAlgorithm;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSKeyMetadata;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KeyManagementService;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.nio.ByteBuffer;

public class KeyVaultManagementService implements KeyManagementService
{
    public static final String COPYRIGHT = "Copyright (c) 2019  Example Software Inc.";
    
    private static final LogHelper oLog = new LogHelper(KeyVaultManagementService.class);

    public static final String VERSION = ModuleVersion.register("$Id: KeyVaultManagementService.java 0 2019-10-10 14:58:59Z - $");

    @Override
    public KMSConstants.KMSType getKMSType()
    {
        return KMSConstants.KMSType.AZURE;
    }

    @Override
    public ByteBuffer encrypt(ByteBuffer plainTextKey, KMSKeyMetadata kmsKeyMetadata)
    {
        // Metadata of another KMS type makes this cast throw ClassCastException before any request
        // is made.
        KeyVaultMetadata metadata = (KeyVaultMetadata)kmsKeyMetadata;
        KeyVaultClient keyVaultClient = getKeyVaultClient(kmsKeyMetadata);
        JsonWebKeyEncryptionAlgorithm algorithm = getAlgorithm(metadata.getJsonWebKeyEncryptionAlgoritm());
        KeyOperationResult encryptionResult = null;
        ByteBuffer result = null;
        try
        {
            // array() sends the whole backing array, ignoring position and limit; a buffer without
            // an accessible array throws here, and the catch turns that into a null result.
            encryptionResult = keyVaultClient.encrypt(metadata.getMasterKeyID(), algorithm, plainTextKey.array());
            result = ByteBuffer.wrap(encryptionResult.result());
        }
        catch (Exception ex)
        {
            oLog.error("Failed to perform encryption ", ex);
        }
        // Null means the call failed; callers have to check for it.
        return result;
    }

    /**
     * Same as the other encrypt, but uses the caller's client so the credentials object inside it
     * can be inspected afterwards.
     */
    public ByteBuffer encrypt(ByteBuffer plainTextKey, KeyVaultClient keyVaultClient, KMSKeyMetadata kmsKeyMetadata)
    {
        KeyVaultMetadata metadata = (KeyVaultMetadata)kmsKeyMetadata;
        JsonWebKeyEncryptionAlgorithm algorithm = getAlgorithm(metadata.getJsonWebKeyEncryptionAlgoritm());
        KeyOperationResult encryptionResult = null;
        ByteBuffer result = null;
        try
        {
            encryptionResult = keyVaultClient.encrypt(metadata.getMasterKeyID(), algorithm, plainTextKey.array());
            result = ByteBuffer.wrap(encryptionResult.result());
        }
        catch (Exception ex)
        {
            oLog.error("Failed to perform encryption ", ex);
        }
        return result;
    }

    @Override
    public ByteBuffer decrypt(ByteBuffer byteBuffer, KMSKeyMetadata kmsKeyMetadata)
    {
        KeyVaultMetadata metadata = (KeyVaultMetadata)kmsKeyMetadata;
        KeyVaultClient keyVaultClient = getKeyVaultClient(kmsKeyMetadata);
        JsonWebKeyEncryptionAlgorithm algorithm = getAlgorithm(metadata.getJsonWebKeyEncryptionAlgoritm());
        KeyOperationResult deryptionResult = null;
        ByteBuffer result = null;
        try
        {
            // Expects the bytes produced by encrypt with the same master key and algorithm; the
            // same array() rule applies.
            deryptionResult = keyVaultClient.decrypt(metadata.getMasterKeyID(), algorithm, byteBuffer.array());
            result = ByteBuffer.wrap(deryptionResult.result());
        }
        catch (Exception ex)
        {
            oLog.error("Failed to perform decryption ", ex);
        }
        return result;
    }

    /**
     * Client-taking form of decrypt, used with encrypt's matching overload so one client serves
     * the whole round trip.
     */
    public ByteBuffer decrypt(ByteBuffer byteBuffer, KeyVaultClient keyVaultClient, KMSKeyMetadata kmsKeyMetadata)
    {
        KeyVaultMetadata metadata = (KeyVaultMetadata)kmsKeyMetadata;
        JsonWebKeyEncryptionAlgorithm algorithm = getAlgorithm(metadata.getJsonWebKeyEncryptionAlgoritm());
        KeyOperationResult deryptionResult = null;
        ByteBuffer result = null;
        try
        {
            deryptionResult = keyVaultClient.decrypt(metadata.getMasterKeyID(), algorithm, byteBuffer.array());
            result = ByteBuffer.wrap(deryptionResult.result());
        }
        catch (Exception ex)
        {
            oLog.error("Failed to perform decryption ", ex);
        }
        return result;
    }

    /**
     * Builds a new client with its own KeyVaultCredentialsImpl on every call, so failure flags
     * never carry over between calls. If construction throws, the error is logged and null is
     * returned.
     */
    public KeyVaultClient getKeyVaultClient(KMSKeyMetadata kmsKeyMetadata)
    {
        final String clientID = ((KeyVaultCredential)kmsKeyMetadata.getKMSCredentials()).getClientID();
        final String clientKey = ((KeyVaultCredential)kmsKeyMetadata.getKMSCredentials()).getClientKey();
        KeyVaultClient client = null;
        try
        {
            KeyVaultCredentials credentials = new KeyVaultCredentialsImpl(clientID, clientKey);
            client = new KeyVaultClient(credentials);
        }
        catch (Exception ex)
        {
            oLog.error(ex);
        }

        return client;
    }

    /*
     * This validation method is done in two steps. First step is to check the
     * credentials is valid or invalid. Second step is to check customer master
     * key ID is valid or invalid
     */
    public boolean isValidConfiguration(KMSKeyMetadata kmsKeyMetadata)
    {
        KeyVaultClient client = getKeyVaultClient(kmsKeyMetadata);
        boolean isValidKeyID = false;
        try
        {
            // Round trip of a fixed 13-byte UTF-8 marker: encrypt, decrypt, compare. Success shows
            // that the credentials and the master key ID both work.
            ByteBuffer plainText = ByteBuffer.wrap("AzureKeyVault".getBytes("UTF-8"));
            ByteBuffer encValue = encrypt(plainText, client, kmsKeyMetadata);
            if (null != encValue)
            {
                ByteBuffer decValue = decrypt(encValue, client, kmsKeyMetadata);
                // ByteBuffer.equals compares remaining bytes; plainText is still at position 0
                // because array() does not move it, and a null decValue simply gives false.
                if (plainText.equals(decValue))
                {
                    isValidKeyID = true;
                }
            }
        }
        catch (Exception ex)
        {
            oLog.error(ex);
        }

        // Retrieves the credentials object created in getKeyVaultClient, so the flags set during
        // the round trip can be read.
        KeyVaultCredentialsImpl keyVaultCredentialsImpl = (KeyVaultCredentialsImpl)client.getAzureClient().restClient()
                .credentials();

        // Credential checks come before the key check, so a bad ID or secret is reported as such
        // rather than as a bad master key ID, even though either one makes the round trip fail.
        if (!keyVaultCredentialsImpl.isValidClientID())
        {
            throw new PRRuntimeException("Provide valid Client ID", keyVaultCredentialsImpl.getException());
        }

        if (!keyVaultCredentialsImpl.isValidClientSecret())
        {
            throw new PRRuntimeException("Provide valid Client key", keyVaultCredentialsImpl.getException());
        }

        if (!isValidKeyID)
        {
            throw new PRRuntimeException("Provide valid Customer master key ID");
        }
        return true;
    }

    /**
     * Maps the configured name to Key Vault's enum. Any unmatched name falls back to RSA1_5; for
     * example, "RSA-OAEP-512" yields RSA1_5. A null name throws NullPointerException from the
     * string switch.
     */
    private JsonWebKeyEncryptionAlgorithm getAlgorithm(String algorithm)
    {
        JsonWebKeyEncryptionAlgorithm result = JsonWebKeyEncryptionAlgorithm.RSA1_5;
        switch (algorithm)
        {
            case "RSA1_5":
                result = JsonWebKeyEncryptionAlgorithm.RSA1_5;
                break;
            case "RSA-OAEP":
                result = JsonWebKeyEncryptionAlgorithm.RSA_OAEP;
                break;
            case "RSA-OAEP-256":
                result = JsonWebKeyEncryptionAlgorithm.RSA_OAEP_256;
                break;

        }
        return result;

    }

}
