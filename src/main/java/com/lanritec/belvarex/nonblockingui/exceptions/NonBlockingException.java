/*
 * Base unchecked exception for the non-blocking UI module. It carries an optional string error
 * code next to the message, and the G-prefixed constants are the codes that
 * InvalidServiceException and RequestMalformedException pass in.
 */
package com.lanritec.belvarex.nonblockingui.exceptions;

import com.lanritec.belvarex.priv.ModuleVersion;

public class NonBlockingException extends RuntimeException 
{	
	private static final String VERSION = ModuleVersion.register("$Id: NonBlockingException.java 69724 2013-09-24 19:19:02Z JaneDoe $");
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null unless the two-argument constructor or setErrorCode sets it; the no-argument and
	 * Throwable constructors leave it null.
	 */
	private String mErrorCode = null;

	
	// error codes for non-blocking module
	public final static String PACKAGE_MALFORMED = "G01";
	public final static String REQUEST_MALFORMED = "G02";
	public final static String SERVER_EXCEPTION = "G03";
	public final static String SERVICE_FAILURE = "G04";
	public final static String INVALID_SERVICE = "G05";
	
	
	public NonBlockingException(){
		
	}
	
	public NonBlockingException(Throwable ex)
	{
		// Throwable's constructor uses the cause's toString as this exception's message.
		super(ex);
	}

	public NonBlockingException(String errorCode, String errorMessage)
	{
		super(errorMessage);
		mErrorCode = errorCode;
	}	
	
	/**
	 * @return the errorCode
	 */
	public String getErrorCode() {
		return mErrorCode;
	}

	/**
	 * @param errorCode2 the errorCode to set
	 */
	public void setErrorCode(String errorCode2) {
		this.mErrorCode = errorCode2;
	}

	

}
