package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.nio.ByteBuffer;

/**
 * Implements management for the System encryption keys with the Platform key from a custom keystore.
 *
 */
public class CustomSystemKeyManagementService implements KeyManagementService {
    private static final LogHelper oLog = new LogHelper(CustomSystemKeyManagementService.class);
    public static final String VERSION = ModuleVersion.register("$Id: CustomSystemKeyManagementService.java 0 2019-10-10 14:58:59Z - $");

    public CustomSystemKeyManagementService() {

    }

    @Override
    public KMSConstants.KMSType getKMSType() {
        return KMSConstants.KMSType.SYSTEM_CUSTOM;
    }

    /**
     * @param plainText        - data key in plain text
     * @param kmsKeyMetaData - metadata to encrypt the data keys
     * @return - encrypted data key
     */
    @Override
    public ByteBuffer encrypt(ByteBuffer plainText, KMSKeyMetadata kmsKeyMetaData) {
        byte[] cdk = null;
        try {
            // Any failure is rethrown as a PRRuntimeException holding only the message text, so
            // the caller gets an exception and never a null buffer.
            cdk = InternalCryptography.getInstance().encryptCDKWithGivenAlgorithmAndCMK(kmsKeyMetaData, plainText.array());
        } catch (Exception e) {
            oLog.error("Failed in encrypting data key:" + e.getMessage());
            throw new PRRuntimeException(e.getMessage());
        }
        return ByteBuffer.wrap(cdk);
    }

    /**
     * Decrypts the encrypted data key.
     *
     * @param encryptedText    - encrypted data key
     * @param kmsKeyMetaData - metadata to decrypt the data keys
     * @return - decrypted data key in plain text
     */
    @Override
    public ByteBuffer decrypt(ByteBuffer encryptedText, KMSKeyMetadata kmsKeyMetaData) {
        byte[] cdk = null;
        try {
            // The whole backing array of the buffer is passed, so the buffer must wrap exactly the
            // encrypted key, as a ByteBuffer.wrap of the stored bytes does.
            cdk = InternalCryptography.getInstance().decryptSystemCDKWithCMK(kmsKeyMetaData, encryptedText.array());
        } catch (Exception e) {
            oLog.error("Failed in decrypting data key:" + e.getMessage());
            throw new PRRuntimeException(e.getMessage());
        }
        return ByteBuffer.wrap(cdk);
    }

}
