package com.lanritec.platform.search.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Unchecked, so callers of generateIndexName need not declare it; thrown when prefix, delimiter
 * and name exceed 255 bytes.
 */
public class InvalidIndexNameException extends PRRuntimeException  {
	
	private static final String VERSION = ModuleVersion.register ("$Id:$");

	static final long serialVersionUID = 1605070119251920000L;

	/**
	 * Exception thrown when the qualified index name is invalid
	 * @param message
	 */
	public InvalidIndexNameException(String message) {
		super(message);
	}


}
