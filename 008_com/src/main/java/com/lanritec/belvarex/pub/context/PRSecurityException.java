package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;

/**
 * Runtime error raised for security violations
 * 
 * 
 */

public class PRSecurityException extends PRRuntimeError {
	@SuppressWarnings("hiding")
	private static final String VERSION = ModuleVersion.register("$Id: PRSecurityException.java 180721 2016-03-09 08:50:11Z CaseyLund $");
    static final long serialVersionUID = 1605070119251920000L;
    /**
     * Defaults to false, so the message is not marked for display unless
     * setDisplayErrorMessage(true) is called.
     */
    private boolean shouldDisplayErrorMessage;

    public PRSecurityException() {
        super();
    }

    public PRSecurityException(String aMessage) {
        super(aMessage);
    }

    public PRSecurityException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

	/**
	 * Setting a flag to display appropriate error message to the end user
	 * @param flag
	 */
	public void setDisplayErrorMessage(boolean flag) {
		shouldDisplayErrorMessage = flag;
	}

	/**
	 * Checking the flag to display the error message
	 * @return whether the error message should be displayed
	 */
	public boolean isDisplayErrorMessage() {
		return shouldDisplayErrorMessage;
	}
}
