/*
 * Transforms cookie values, either as an Optional or as a plain string through the unsafe variant,
 * and signals a needed redirect by throwing an exception that carries the target URL.
 */
package com.lanritec.platform.web.request;

import com.lanritec.platform.web.request.internal.HttpRedirectExceptionForMissingAlias;

import java.util.Map;
import java.util.Optional;

public interface RequestProcessor {

	String VERSION = "$Id$";

	Optional<String> transformCookie(String cookieName, String cookieValue);

	String transformCookieUnsafe(String cookieName, String cookieValue);

	void performRedirectIfInvalidURL(Map<String,Object> requestMap, Map<String, Object> urlInfo) throws HttpRedirectExceptionForMissingAlias;

}
