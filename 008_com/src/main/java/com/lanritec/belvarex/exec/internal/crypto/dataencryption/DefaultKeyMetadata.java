/*
 * Describes the default system key store to the key management code: a fixed AES algorithm, the
 * SYSTEM_DEFAULT type and a fixed rotation interval of 90, plus settable mode and padding flags.
 * Credentials and a key store name do not exist for this store, so asking for either throws a
 * PRRuntimeException.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

/**
 * DefaultKeyMetadata aggregates required metadata for generating data key.
 *
 */
public class DefaultKeyMetadata implements KMSKeyMetadata {

	private String defaultAlgorithm;
	private String mode;
	private boolean isPaddingNeeded;
	private static final String VERSION = ModuleVersion.register("$Id: DefaultKeyMetadata.java 199677 2018-29-03 15:19:59Z bjones $");

	public String getMode() {
		return mode;
	}	

	public void setMode(String mode) {
		this.mode = mode;
	}
	
	public boolean isPaddingNeeded() {
		return isPaddingNeeded;
	}

	public void setPadding(boolean padding) {
		this.isPaddingNeeded = padding;
	}

	@Override
	public String getKeyMetadataType() {
		return KMSConstants.KMSType.SYSTEM_DEFAULT.toString();
	}

	@Override
	public KMSCredential getKMSCredentials() {
		throw new PRRuntimeException("Unsupported method");
	}

	@Override
	public int getKeyRotationInterval() {
		return 90;
	}

	@Override
	public String getAlgorithm() {
		// The result does not come from the stored field, so nothing passed to setAlgorithm
		// changes what callers see here.
		return "AES";
	}
	

	public void setAlgorithm(String algorithm) {
		// Always AES, whatever is requested
		this.defaultAlgorithm = "AES";
	}

	@Override
	public String getKeyStoreName() {
		throw new PRRuntimeException("Unsupported method");
	}
	
	
}
