/*
 * Contract for a key management backend: it reports its KMS type and encrypts or decrypts a buffer
 * using the given key metadata.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.nio.ByteBuffer;

public interface KeyManagementService
{
    KMSConstants.KMSType getKMSType();

    ByteBuffer encrypt(ByteBuffer data, KMSKeyMetadata keyMetadata);

    ByteBuffer decrypt(ByteBuffer data, KMSKeyMetadata keyMetadata);

}
