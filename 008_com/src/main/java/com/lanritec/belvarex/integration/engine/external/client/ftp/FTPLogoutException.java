/*
 * Another PegaFTPClient.FTPException subtype with no fields beyond serialVersionUID; each
 * constructor just delegates to super.
 */
package com.lanritec.belvarex.integration.engine.external.client.ftp;

public class FTPLogoutException extends PegaFTPClient.FTPException {

	private static final long serialVersionUID = 1L;

	public FTPLogoutException(String aMessage) {
		super(aMessage);
	}

	public FTPLogoutException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}

}
