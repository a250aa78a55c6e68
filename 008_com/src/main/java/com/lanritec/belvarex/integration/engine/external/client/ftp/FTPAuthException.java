/*
 * Subtype of PegaFTPClient.FTPException whose constructors only forward a message and, optionally,
 * a cause to the parent.
 */
package com.lanritec.belvarex.integration.engine.external.client.ftp;

public class FTPAuthException extends PegaFTPClient.FTPException {

	private static final long serialVersionUID = 1L;

	public FTPAuthException(String aMessage) {
		super(aMessage);
	}

	public FTPAuthException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
	
	

}
