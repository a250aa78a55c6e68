/*
 * Subtype of PegaFTPClient.FTPException that adds no state; both constructors hand the message,
 * and the cause if given, upward.
 */
package com.lanritec.belvarex.integration.engine.external.client.ftp;

public class FTPConnectionException extends PegaFTPClient.FTPException {

	private static final long serialVersionUID = 1L;
	

	public FTPConnectionException(String aMessage) {
		super(aMessage);
	}

	public FTPConnectionException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}

}
