/*
 * An unchecked exception the resolver throws when a sub-report rule cannot be opened or its
 * executed content carries messages. Each constructor forwards straight to PRRuntimeException.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

@SuppressWarnings("serial")
public class UnexpectedResolveReportException extends PRRuntimeException {

	static final long serialVersionUID = 1605070119251920000L;
	
	private static final String VERSION = ModuleVersion.register("$Id: UnexpectedResolveReportException.java 169634 2015-12-31 05:07:06Z JordanLee $");

	public UnexpectedResolveReportException(String msg){
		super(msg);
	}

	public UnexpectedResolveReportException(Throwable t) {
		super(t);
	}

	public UnexpectedResolveReportException(String string, Throwable t) {
		super (string, t);
	}

	/**
	 * Passes only the cause's message, with the given code and a null third argument; the
	 * Throwable itself is not handed to the superclass.
	 */
	public UnexpectedResolveReportException(int i, Throwable t) {
		super(i, t.getMessage(), null);
	}

}
