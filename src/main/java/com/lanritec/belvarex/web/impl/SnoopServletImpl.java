/*
 * Renders one HTML diagnostic page per request. doPost writes, in order, the request line, headers
 * and parameters, the init parameters the servlet holds, the web tier environment and the class
 * loaders, each as a titled table. init reads the servlet's init parameters into a map the caller
 * keeps. Every table goes through table, which escapes keys and values through escape before
 * writing them.
 */
package com.lanritec.belvarex.web.impl;

import com.lanritec.belvarex.internal.bootstrap.interfaces.IWebStandard;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.SnoopUtils;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The snoop servlet: a page showing the request as the web tier received it (its line, headers and
 * parameters), the servlet's init parameters, the environment the web tier discovered and the class
 * loaders it runs in. SnoopServletBoot calls it statically.
 */
public class SnoopServletImpl
{
	private static final String VERSION = ModuleVersion.register("$Id: SnoopServletImpl.java $");

	/**
	 * Each parameter name is looked up once, and a servlet with no init parameters yields an empty
	 * map rather than null.
	 */
	public static Map init(HttpServlet aServlet)
	{
		HashMap params = new HashMap();
		Enumeration names = aServlet.getInitParameterNames();
		while (names.hasMoreElements())
		{
			String name = (String) names.nextElement();
			params.put(name, aServlet.getInitParameter(name));
		}
		return params;
	}

	/**
	 * Everything is written through the response's writer. The writer is flushed once at the end,
	 * after the closing tags.
	 */
	public static void doPost(IWebStandard aServlet, HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws ServletException, IOException
	{
		aResponse.setContentType("text/html;charset=UTF-8");
		// Both no-cache headers are set so the page is fetched fresh on each visit and not served
		// from a cache.
		aResponse.setHeader("Pragma", "no-cache");
		aResponse.setHeader("Cache-Control", "no-cache");
		PrintWriter out = aResponse.getWriter();
		out.println("<html><head><title>Snoop</title></head><body>");

		// A TreeMap keeps the rows sorted by key, so each table lists its entries alphabetically
		// no matter what order the container gives.
		Map request = new TreeMap();
		request.put("method", aRequest.getMethod());
		request.put("requestURI", aRequest.getRequestURI());
		request.put("servletPath", aRequest.getServletPath());
		request.put("pathInfo", aRequest.getPathInfo());
		request.put("queryString", aRequest.getQueryString());
		request.put("remoteAddr", aRequest.getRemoteAddr());
		// Host and port are joined into one cell; a server "srv" on port 8080 shows "srv:8080".
		request.put("serverName", aRequest.getServerName() + ":" + aRequest.getServerPort());
		table(out, "Request", request);

		Map headers = new TreeMap();
		for (Enumeration e = aRequest.getHeaderNames(); e.hasMoreElements();)
		{
			String name = (String) e.nextElement();
			headers.put(name, aRequest.getHeader(name));
		}
		table(out, "Request headers", headers);

		Map params = new TreeMap();
		for (Enumeration e = aRequest.getParameterNames(); e.hasMoreElements();)
		{
			String name = (String) e.nextElement();
			// getParameter gives only the first value of a parameter sent several times, so only
			// that value is shown.
			params.put(name, aRequest.getParameter(name));
		}
		table(out, "Request parameters", params);

		Map initParams = aServlet.getServletInitParameters();
		// The held map is copied into a TreeMap so its rows come out sorted. A null map is passed
		// on as null, and table writes "(none)" for it.
		table(out, "Servlet init parameters", initParams == null ? null : new TreeMap(initParams));

		Map env = SnoopUtils.gatherEnvironment(WebEnvironment.getInstance());
		// Only the "attributes" entry of the gathered environment becomes a table. The default
		// engine bean name is written on its own line after it.
		table(out, "Web tier environment", (Map) env.get("attributes"));
		out.println("<p>Default Engine bean name: " + escape(env.get("default Engine bean name")) + "</p>");

		Map loaders = new TreeMap();
		SnoopUtils.gatherClassloaders(loaders, SnoopServletImpl.class);
		table(out, "Class loaders", loaders);

		out.println("</body></html>");
		out.flush();
	}

	/**
	 * Writes an escaped heading, then either "(none)" for a null or empty map or one two-cell row
	 * per entry, in the map's own iteration order.
	 */
	private static void table(PrintWriter aOut, String aTitle, Map aEntries)
	{
		aOut.println("<h2>" + escape(aTitle) + "</h2>");
		if (aEntries == null || aEntries.isEmpty())
		{
			aOut.println("<p>(none)</p>");
			return;
		}
		aOut.println("<table border=\"1\">");
		for (Iterator it = aEntries.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			aOut.println("<tr><td>" + escape(e.getKey()) + "</td><td>" + escape(e.getValue()) + "</td></tr>");
		}
		aOut.println("</table>");
	}

	private static String escape(Object aValue)
	{
		// A null value becomes an empty cell instead of the text "null". Anything else is turned
		// into a string and then passed through the cross-scripting filter.
		return aValue == null ? "" : StringUtils.crossScriptingFilter(String.valueOf(aValue));
	}
}
