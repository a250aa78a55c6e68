/*
 * Immutable result of a password comparison. It holds whether the two passwords matched, and a
 * newly encrypted password to store when an upgrade was produced.
 */
package com.lanritec.platform.securitycore.encryption.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.crypto.IPasswordResult;

/**
 * Result of a password comparison operation.
 * @see com.lanritec.platform.securitycore.encryption.Encryption#samePasswordAndUpgradeIfRequired(String, String, boolean)
 *  */
public final class PasswordResult implements IPasswordResult {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final boolean samePassowrd;
	/**
	 * Null unless an upgrade was requested and the stored type differed from the configured
	 * one-way type.
	 */
	private final String password;
	
	public PasswordResult(boolean aSamePassword, String aPassword) {
		samePassowrd = aSamePassword;
		password = aPassword;
	}

	@Override
	public boolean isSamePassword() {
		return samePassowrd;
	}

	@Override
	public String getPassword() {
		return password;
	}

}
