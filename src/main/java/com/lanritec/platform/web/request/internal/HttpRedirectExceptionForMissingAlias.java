package com.lanritec.platform.web.request.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown to redirect to a URL with an application alias.
 * 
 */
public class HttpRedirectExceptionForMissingAlias extends Exception {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Serialization is fixed so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 5901064815887039571L;
	
	private final String mUrlToRedirect;

	public String getUrlToRedirect() {
		return mUrlToRedirect;
	}

	/**
	 * @param aUrlToRedirect - URL to redirect
	 */
	public HttpRedirectExceptionForMissingAlias(String aUrlToRedirect) {
		mUrlToRedirect = aUrlToRedirect;
	}

}
