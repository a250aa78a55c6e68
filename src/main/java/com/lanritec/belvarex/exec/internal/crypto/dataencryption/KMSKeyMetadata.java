/*
 * Describes one KMS key: its type, credentials, rotation interval, algorithm and keystore name.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

public interface KMSKeyMetadata {
	String getKeyMetadataType();
	KMSCredential getKMSCredentials();
	int getKeyRotationInterval();
	String getAlgorithm();
	String getKeyStoreName();

}
