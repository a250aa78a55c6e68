/*
 * Carries the settings for a custom key store: the store name, the data page and access group it
 * came from, and the master key object taken from that data page. It reports the SYSTEM_CUSTOM
 * type, which DefaultSystemKMSMetadataManager.getReencryptText checks before casting to reach the
 * master key. The algorithm and the rotation interval are fixed, and asking for credentials
 * throws.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.CustomMasterKey;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

/**
 * CustomKeyMetadata aggregates required metadata for generating data key.
 * 
 *
 */
public class CustomKeyMetadata implements KMSKeyMetadata {
	private CustomMasterKey masterKeyFromDataPage = null;
	private String algorithm = null;
	private String keyStoreName = null;
	private String dataPage = null;
	private String accessGroup;

	

	public String getAccessGroup() {
		return accessGroup;
	}

	private static final String VERSION = ModuleVersion.register("$Id: CustomKeyMetadata.java 199677 2018-29-03 15:19:59Z jdoe $");

	

	public String getDataPage() {
		return dataPage;
	}

	public void setDataPage(String dataPage) {
		this.dataPage = dataPage;
	}

	public CustomKeyMetadata() {
	}

	public CustomMasterKey getMasterKeyFromDataPage() {
		return masterKeyFromDataPage;
	}

	public void setMasterKeyFromDataPage(CustomMasterKey masterKeyFromDataPage) {
		this.masterKeyFromDataPage = masterKeyFromDataPage;
	}

	@Override
	public String getKeyMetadataType() {
		return KMSConstants.KMSType.SYSTEM_CUSTOM.toString();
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
		return "AES";
	}
	

	public void setAlgorithm(String algorithm) {
		// Always AES, whatever is requested
		this.algorithm = "AES";
	}

	/**
	 * The key store name is filled only here, so getKeyStoreName returns null until this has been
	 * called.
	 */
	public void populateKeyStoreName(String securityKey) {
		keyStoreName = securityKey;

	}

	@Override
	public String getKeyStoreName() {
		return keyStoreName;
	}

	public void setAccessGroup(String accessGroup) {
		this.accessGroup = accessGroup;
	}
	
	@Override
	public String toString() {

		// The fields are joined with no separators, so store "ks", data page "D" and no access
		// group give "keyStoreName ->ksdataPage ->DaccessGroup ->null".
		return "keyStoreName ->" + keyStoreName + "dataPage ->" + dataPage + "accessGroup ->" + accessGroup;
	}
}
