/*
 * Unchecked exception that DatabaseLock throws when the database lock manager fails to lock or
 * unlock.
 */
package com.lanritec.belvarex.deploy.internal.lock;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class DatabaseLockException extends PRRuntimeException {

	private static final long serialVersionUID = 1L;
	
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public DatabaseLockException() {
		super();
	}

	public DatabaseLockException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying DatabaseException as the cause.
	 */
	public DatabaseLockException(String message, Exception e) {
		super(message, e);
	}
}
