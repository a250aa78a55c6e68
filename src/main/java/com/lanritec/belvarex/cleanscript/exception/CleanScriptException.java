/*
 * Checked exception shared by the CleanScript program; its three constructors take a wrapped
 * exception, a message with a cause, or a message alone, and pass each straight to Exception.
 */
package com.lanritec.belvarex.cleanscript.exception;

/*
 * Common Exception class for CleanScript Program
 */
public class CleanScriptException extends Exception {
	public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
	public static final String VERSION = "$Id: CleanScriptException.java 197706 2016-06-14 09:55:22Z jsmith $";

	private static final long serialVersionUID = -7221042765330064019L;

	public CleanScriptException(Exception ce) {
		super(ce);
	}

	public CleanScriptException(String message, Exception ce) {
		super(message, ce);
	}

	public CleanScriptException(String message) {
		super(message);
	}

}
