/*
 * Default key management service for the system store. encrypt and decrypt hand the buffer's
 * backing array and the metadata to InternalCryptography and wrap the bytes it returns. Any
 * failure is logged and rethrown as a PRRuntimeException, so callers get either a result or an
 * exception, never null.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.nio.ByteBuffer;

/**
 * Defines default implementation of KeyManagementService for Pega Encrypt.
 * 
 */
public class DefaultSystemKeyManagementService implements KeyManagementService {
	private static final LogHelper oLog = new LogHelper(DefaultSystemKeyManagementService.class);
	private static final String VERSION = ModuleVersion.register("$Id: DefaultSystemKeyManagementService.java 199677 2018-29-03 15:19:59Z bjones $");

	@Override
	public KMSConstants.KMSType getKMSType() {
		return KMSConstants.KMSType.SYSTEM_DEFAULT;
	}

	@Override
	public ByteBuffer encrypt(ByteBuffer plainText, KMSKeyMetadata kmsKeyMetaData) {
		byte[] cdk = null;
		try {
			// array() exposes the whole backing array, so the buffer must be array-backed and hold
			// exactly the key; a ByteBuffer.wrap of the key bytes, as getencryptKey passes, meets
			// that.
			cdk = InternalCryptography.getInstance().encryptCDKWithGivenAlgorithmAndCMK(kmsKeyMetaData, plainText.array());
		} catch (Exception e) {
			oLog.error("Failed in encrypting data key:", e);
			throw new PRRuntimeException(e);
		}
		return ByteBuffer.wrap(cdk);
	}

	@Override
	public ByteBuffer decrypt(ByteBuffer encryptedText, KMSKeyMetadata kmsKeyMetaData){
		byte[] cdk = null;
		try {
			cdk = InternalCryptography.getInstance().decryptSystemCDKWithCMK(kmsKeyMetaData, encryptedText.array());
		} catch (Exception e) {
			oLog.error("Failed in decrypting data key:", e);
			throw new PRRuntimeException(e);
		}
		return ByteBuffer.wrap(cdk);
	}
}
