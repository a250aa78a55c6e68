/*
 * Declares one accessor that reports a credential's type as a string.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

/**
 * This interface declares one method that returns the
 * type of credentials
 * 
 */
public interface KMSCredential {
	String getCredentialType();
}
