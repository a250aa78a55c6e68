/*
 * Unchecked exception that the store throws when it cannot obtain its distributed map; callers
 * need not declare it.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception class for remote data store related exception.
 *
 */
public class DelayedQueueItemStoreException extends RuntimeException{

	private static final String	VERSION	= ModuleVersion.register("$Id$");
	private static final long	serialVersionUID	= 1L;

	public DelayedQueueItemStoreException(final String message) {
		super(message);
	}

}
