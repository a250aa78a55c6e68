/*
 * Shared placeholder metadata: one instance is created when the class loads and reports the EMPTY
 * type. Every other accessor throws a PRRuntimeException.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

/**
 * Class representing case when no cipher information is present in either clipboard or in DB
 *
 */
public class EmptyCipherMetadata implements KMSKeyMetadata {
	private static final String VERSION = ModuleVersion.register("$Id: EmptyCipherMetadata.java 199677 2018-17-10 18:07:59Z cwhite $");
	private static EmptyCipherMetadata instance = new EmptyCipherMetadata();

	private EmptyCipherMetadata() {
		super();
	}
	
	/**
	 * Returns the same object on each call, so callers can compare it by identity.
	 */
	public static EmptyCipherMetadata getInstance() {
		return instance;
	}
	
	
	@Override
	public String getKeyMetadataType() {
		return KMSConstants.KMSType.EMPTY.toString();
	}

	@Override
	public KMSCredential getKMSCredentials() {
		throw new PRRuntimeException("Unsupported method");
	}

	/**
	 * Unlike the default and custom metadata, this has no rotation interval, so callers must check
	 * the type before asking for one.
	 */
	@Override
	public int getKeyRotationInterval() {
		throw new PRRuntimeException("Unsupported method");
	}

	@Override
	public String getAlgorithm() {
		throw new PRRuntimeException("Unsupported method");
	}

	@Override
	public String getKeyStoreName() {
		throw new PRRuntimeException("Unsupported method");
	}

	

}
