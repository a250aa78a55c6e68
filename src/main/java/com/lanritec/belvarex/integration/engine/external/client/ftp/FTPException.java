/*
 * Abstract RuntimeException base whose constructors forward a message and optional cause; being
 * unchecked, throwers need not declare it.
 */
package com.lanritec.belvarex.integration.engine.external.client.ftp;

public abstract class FTPException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FTPException(String aMessage) {
		super(aMessage);
	}
	
	public FTPException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
