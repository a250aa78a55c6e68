/*
 * An unchecked PRRuntimeException subtype for report resolution errors. Its constructors simply
 * forward a message, a cause, or both to the superclass.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

@SuppressWarnings("serial")
public class UserResolveReportException extends PRRuntimeException {

	static final long serialVersionUID = 1605070119251920000L;
	
	private static final String VERSION = ModuleVersion.register("$Id: UserResolveReportException.java 190898 2016-05-04 13:17:47Z JordanLee $");

	public UserResolveReportException(String msg){
		super(msg);
	}

	public UserResolveReportException(Throwable t) {
		super(t);
	}

	/**
	 * Supplies the fixed text "UserResolveReportException" as the middle argument, with the
	 * caller's string passed last.
	 */
	public UserResolveReportException(int i, String string) {
		super(i, "UserResolveReportException", string);
	}


	public UserResolveReportException(String exception, Throwable t) {
		super(exception, t);
	}

}
