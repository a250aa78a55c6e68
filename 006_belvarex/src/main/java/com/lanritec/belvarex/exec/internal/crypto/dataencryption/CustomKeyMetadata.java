/*
 * A mutable metadata holder that implements KMSKeyMetadata for keys of the SYSTEM_CUSTOM type.
 * Setters fill the data page, master key, keystore name and access group, while the algorithm and
 * rotation interval are fixed values. Credentials are not supported, so callers must not ask this
 * type for them. The keystore name is set only through populateKeyStoreName.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.CustomMasterKey;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

public class CustomKeyMetadata implements KMSKeyMetadata {

	private CustomMasterKey masterKeyFromDataPage=null;
	private String algorithm = null;
	private String keyStoreName = null;
	private String dataPage = null;
	private String accessGroup;
	
	public String getAccessGroup() {
		return accessGroup;
	}

	public static final String VERSION = ModuleVersion.register("$Id: CustomKeyMetadata.java 0 2019-10-10 14:58:59Z - $");

	public CustomKeyMetadata() {		
	}
	
	public String getDataPage() {
		return dataPage;
	}

	public void setDataPage(String aDataPage) {
		this.dataPage = aDataPage;
	}
	
	public CustomMasterKey getMasterKeyFromDataPage() {
		return masterKeyFromDataPage;
	}

	public void setMasterKeyFromDataPage(CustomMasterKey masterKeyFromDataPage) {
		this.masterKeyFromDataPage = masterKeyFromDataPage;
	}
	@Override
	public String getKeyMetadataType() {

		// The type string is what a factory keyed on getKeyMetadataType uses to pick the key
		// management service for this metadata.
		return KMSConstants.KMSType.SYSTEM_CUSTOM.toString();
	}

	@Override
	public KMSCredential getKMSCredentials() {
		
		// Any caller that asks this type for credentials gets a runtime exception instead of a
		// null.
		throw new PRRuntimeException("Unsupported method");
	}

	@Override
	public int getKeyRotationInterval() {
		// Fixed rotation interval, not configurable for this key type
		return 90;
	}

	@Override
	public String getAlgorithm() {
		
		// Returns the literal, not the field, so the value is AES whatever was passed to
		// setAlgorithm.
		return "AES";
	}
	
	public void setAlgorithm(String algorithm) {
		// The argument is ignored, so the stored field can only ever be AES.
		this.algorithm = "AES";
	}
	public void populateKeyStoreName(String keyStoreName) {
		
		this.keyStoreName = keyStoreName;		
	}
	
	@Override
	public String getKeyStoreName() {
		return keyStoreName;
	}

	public void setAccessGroup(String accessGroup) {
		this.accessGroup = accessGroup;		
	}
	
	@Override
	public String toString()	{
		// The values are joined without separators, so adjacent fields run together in log output.
		return "keyStoreName ->" +keyStoreName+ "dataPage ->" +dataPage+"accessGroup ->" +accessGroup ;
	}

}
