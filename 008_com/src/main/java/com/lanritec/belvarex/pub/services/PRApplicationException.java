/*
 * A checked exception carrying only a detail message, so callers must catch or declare it.
 */
package com.lanritec.belvarex.pub.services;

public class PRApplicationException extends Exception {
	
	private static final String VERSION = "$Id: PRApplicationException.java 91647 2014-06-02 13:07:03Z devuser3 $";

	/**
	 * Serial version UID
	 */
	static final long serialVersionUID = 1605070119251920000L;

	public PRApplicationException(String message) {
		super(message);
	}

}
