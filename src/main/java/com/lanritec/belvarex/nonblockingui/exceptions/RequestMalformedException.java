/*
 * Unchecked non-blocking exception that carries the malformed-request error code when it is built
 * with a message.
 */
package com.lanritec.belvarex.nonblockingui.exceptions;

import com.lanritec.belvarex.priv.ModuleVersion;

public class RequestMalformedException extends NonBlockingException {
	private static final String VERSION = ModuleVersion.register("$Id: RequestMalformedException.java 69724 2013-09-24 19:19:02Z JaneDoe $");
	private static final long serialVersionUID = 1L;
	
	/**
	 * The no-argument form leaves the error code null.
	 */
	public RequestMalformedException(){
	}
	
	public RequestMalformedException(String message){
		super(REQUEST_MALFORMED,message);
	}
	
}
