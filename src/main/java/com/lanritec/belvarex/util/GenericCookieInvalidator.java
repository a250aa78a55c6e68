/*
 * Expires one named cookie by adding empty copies of it with max age 0 on up to three paths, so a
 * browser that stored it under any of them drops it. The cookie name is fixed at construction and
 * used for every request.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.SessionInvalidationMethod;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Session invalidation method for the quiesce setting "configurable-cookie-invalidator": clears
 * the cookie named by session/ha/quiesce/cookieToInvalidate (a load balancer's affinity cookie,
 * say), on the context path with and without a trailing slash and on the root path, as
 * JSessionCookieInvalidation does for JSESSIONID.
 */
public class GenericCookieInvalidator implements SessionInvalidationMethod
{
	@SuppressWarnings("unused")
	private static final String	VERSION	=	ModuleVersion.register(
	"$Id: GenericCookieInvalidator.java $");

	private final String mCookieName;

	public GenericCookieInvalidator(String aCookieName)
	{
		mCookieName = aCookieName;
	}

	@Override
	public void invalidateSession(HttpServletRequest request, HttpServletResponse response)
	{
		// For context path /app this sends clearing cookies for /app, /app/ and /.
		String cookiePath = request.getContextPath();
		response.addCookie(createClearCookie(cookiePath));
		if (!cookiePath.endsWith("/"))
		{
			response.addCookie(createClearCookie(cookiePath + '/'));
		}
		if (!cookiePath.equals("/"))
		{
			response.addCookie(createClearCookie("/"));
		}
	}

	private Cookie createClearCookie(String cookiePath)
	{
		Cookie ckEntry = new Cookie(mCookieName, "");
		// Max age 0 tells the browser to delete the cookie at once; the deletion only matches a
		// stored cookie with the same name and path.
		ckEntry.setMaxAge(0);
		ckEntry.setPath(cookiePath);
		return ckEntry;
	}
}
