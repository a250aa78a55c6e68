/*
 * Every request handled by doPostInner is answered with a redirect. redirectTarget builds the
 * target from the context path, the configured servlet path, and the request's path info and query
 * string. The URL passes through encodeRedirectURL so a session ID can be added when cookies are
 * off.
 */
package com.lanritec.belvarex.web.impl;

import com.lanritec.belvarex.internal.bootstrap.interfaces.IWebStandard;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet that sends the browser on to the main servlet: a request to it is answered with a
 * redirect to the same path info and query under the servlet that the init parameter
 * "RedirectServlet" names (/PRServlet when none is named) of the same web application.
 */
public class AutoRedirectImpl extends WebStandardImpl
{
	private static final String VERSION = ModuleVersion.register("$Id: AutoRedirectImpl.java $");

	static final String REDIRECT_SERVLET_PARAM = "RedirectServlet";

	static final String DEFAULT_REDIRECT_SERVLET = "/PRServlet";

	public void doPostInner(IWebStandard aServlet, HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws ServletException, IOException
	{
		aResponse.sendRedirect(aResponse.encodeRedirectURL(redirectTarget(aServlet.getServletInitParameters(), aRequest)));
	}

	static String redirectTarget(Map aParams, HttpServletRequest aRequest)
	{
		// A missing map, a missing key or an empty value all fall back to the default; a value
		// that is not a String throws ClassCastException.
		String servlet = aParams == null ? null : (String) aParams.get(REDIRECT_SERVLET_PARAM);
		if (servlet == null || servlet.length() == 0)
			servlet = DEFAULT_REDIRECT_SERVLET;
		// Context /app, no parameter, path info /a/b and query x=1 give /app/PRServlet/a/b?x=1.
		StringBuilder sb = new StringBuilder(aRequest.getContextPath()).append(servlet);
		if (aRequest.getPathInfo() != null)
			sb.append(aRequest.getPathInfo());
		if (aRequest.getQueryString() != null)
			sb.append('?').append(aRequest.getQueryString());
		return sb.toString();
	}
}
