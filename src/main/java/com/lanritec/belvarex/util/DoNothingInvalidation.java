/*
 * Implements the session invalidation method as a no-op, so selecting this implementation leaves
 * both the session and the response untouched.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.SessionInvalidationMethod;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Session invalidation method that is a dummy, and does nothing.
 */
public class DoNothingInvalidation implements SessionInvalidationMethod
{
	@SuppressWarnings("unused")
	private static final String	VERSION	=	ModuleVersion.register(
	"$Id: DoNothingInvalidation.java 69724 2013-09-24 19:19:02Z asmith $");

	/**
	 * Neither the request nor the response is read or changed.
	 */
	@Override
	public void invalidateSession(HttpServletRequest request, HttpServletResponse response)
	{
		// Nothing intentional
	}
}
