package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Callback run while an HTTP session is invalidated; the session's own request is no longer
 * available, so the request and response are passed in.
 */
public interface SessionInvalidationMethod {

	String 	VERSION = ModuleVersion.register("$Id: SessionInvalidationMethod.java 0 2019-10-10 14:59:52Z - $");
	
	/*
	 * Invoked as part of session invalidation.
	 * @param aRequest The HttpServletRequest at the same time the session is being invalidated. If you call getRequest() on the session
	 *   it will return null.
	 * @param aResponse The HttpServletRepsonse at the same time the session is being invalidated.
	 */
	public abstract void invalidateSession(HttpServletRequest aRequest, HttpServletResponse aResponse);
	
}
