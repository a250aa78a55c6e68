/*
 * Checked exception declared by cache creation and destruction in DistributedCacheController. It
 * has message, message-with-cause and no-argument constructors, and the no-argument one leaves the
 * message null.
 */
package com.lanritec.platform.datagrid.cache.exceptions;

import com.lanritec.belvarex.priv.ModuleVersion;

public class CacheOperationNotSupportedException extends Exception {

	private static final long serialVersionUID = 1L;
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public CacheOperationNotSupportedException(String message) {
		super(message);
	}

	public CacheOperationNotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}

	public CacheOperationNotSupportedException() {
	}
}
