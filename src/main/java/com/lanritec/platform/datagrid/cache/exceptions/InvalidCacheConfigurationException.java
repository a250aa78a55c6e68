/*
 * Unchecked exception, so callers need not declare it. CacheConfigurationBuilder throws it when
 * the key type or value type is null.
 */
package com.lanritec.platform.datagrid.cache.exceptions;

import com.lanritec.belvarex.priv.ModuleVersion;

public class InvalidCacheConfigurationException extends RuntimeException {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final long serialVersionUID = 1L;

	public InvalidCacheConfigurationException(String msg) {
		super(msg);
	}

	public InvalidCacheConfigurationException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
}
