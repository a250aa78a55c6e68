/*
 * Runtime exception for data node failures. The varargs constructors build the message with
 * String.format before delegating, so ("Missing %s", "x") gives the message "Missing x".
 */
package com.lanritec.dsm.dnode.api;

import com.lanritec.belvarex.priv.ModuleVersion;

public class DNodeException extends RuntimeException {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final long serialVersionUID = 8037474932468932808L;

	public DNodeException(String msg) {
		super(msg);
	}

	public DNodeException(Throwable cause) {
		super(cause);
	}

	public DNodeException(String message, Throwable cause) {
		super(message, cause);
	}

	public DNodeException(String msgFormat, Object... msgParams) {
		this(String.format(msgFormat, msgParams));
	}

	public DNodeException(Throwable cause, String msgFormat, Object... msgParams) {
		this(String.format(msgFormat, msgParams), cause);
	}
}
