package com.lanritec.platform.datagrid.cache.exceptions;

/**
 * A distributed cache could not be created, found or used.
 */
public class CacheException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CacheException(String message) {
		super(message);
	}

	public CacheException(String message, Throwable cause) {
		super(message, cause);
	}
}
