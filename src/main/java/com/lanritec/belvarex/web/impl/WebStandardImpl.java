/*
 * Carries each request through three steps. forwardToEngine first checks the environment flag that
 * marks the enterprise tier usable. It then builds the request map with buildRequestMap, calls the
 * chosen engine class through the web environment, and hands the returned map to writeResponse.
 * writeResponse applies the map's entries in a fixed order: session requestor, forced error,
 * cookie, CORS and engine headers, error information, redirect, and finally status, content type
 * and body. corsHeaders serves both the OPTIONS path and ordinary requests that carry an Origin
 * header. Every failure ends in sendError with a status instead of an exception to the container.
 */
package com.lanritec.belvarex.web.impl;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.bootstrap.interfaces.IWebStandard;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.InvalidHttpRequestException;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.context.web.WebTierConstants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The main servlet of the web tier, reached through WebStandardBoot. Each request is turned into
 * the request map of the engine (HttpUtilities.extractRequest, with the servlet's init parameters,
 * its servlet version and container, the user principal and the requestor id the HTTP session
 * holds), handed to the engine class that the servlet's init parameter "PegaEtierClass" names
 * (HttpAPI when none is named) through the web environment's Engine delegate, and the result map
 * the engine answers with is written to the response: its status, headers, content type and bytes,
 * the Pega-RULES cookie with the requestor id, or the error the engine forces.
 * <p>
 * The boot creates a new instance for every call, so nothing is kept between calls: what init
 * returns, the boot holds and hands back through IWebStandard.getServletInitParameters.
 */
public class WebStandardImpl
{
	private static final String VERSION = ModuleVersion.register("$Id: WebStandardImpl.java $");

	private static final LogHelper oLog = new LogHelper(WebStandardImpl.class);

	/** Servlet init parameter naming the engine class that serves the servlet's requests. */
	public static final String ETIER_CLASS_PARAM = "PegaEtierClass";

	/** Engine class used when the servlet names none. */
	public static final String DEFAULT_ETIER_CLASS = "com.lanritec.belvarex.session.internal.engineinterface.service.HttpAPI";

	/** HTTP session attribute holding the id of the requestor the engine keeps for the session. */
	static final String SESSION_REQUESTOR_ATTRIBUTE = "com.lanritec.web.session.requestor_id";

	/** Cookie carrying the requestor id, read back by the engine (HttpAPI.identifyTargetRequestor). */
	static final String REQUESTOR_COOKIE = "Pega-RULES";

	/**
	 * Reads the servlet's init parameters.
	 * @return the init parameters, name to value
	 */
	public Map init(HttpServlet aServlet)
	{
		// The map is built fresh on each call and is empty when the servlet has no init
		// parameters.
		HashMap params = new HashMap();
		Enumeration names = aServlet.getInitParameterNames();
		while (names.hasMoreElements())
		{
			String name = (String) names.nextElement();
			params.put(name, aServlet.getInitParameter(name));
		}
		return params;
	}

	public void doPostInner(IWebStandard aServlet, HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws ServletException, IOException
	{
		// No work of its own: POST requests go straight to forwardToEngine.
		forwardToEngine(aServlet, aRequest, aResponse);
	}

	/**
	 * Answers a CORS preflight request with the headers the engine's CORS policies allow for the
	 * origin, method and headers it asks for. Without a matching policy no header is set, and the
	 * boot answers the OPTIONS request itself.
	 */
	public void doOptionsInner(IWebStandard aServlet, HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws ServletException, IOException
	{
		// When the tier is unusable it returns without setting any header, the same as when no
		// CORS policy matches.
		if (!isEtierUsable())
			return;
		Map headers = corsHeaders(aRequest, true);
		setHeaders(aResponse, headers);
	}

	/**
	 * Hands the request to the engine class of the servlet and writes its answer.
	 */
	protected void forwardToEngine(IWebStandard aServlet, HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws ServletException, IOException
	{
		// Checked before anything else, so an unusable tier answers 503 without a request map
		// being built.
		if (!isEtierUsable())
		{
			aResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "BelvaRex server not available");
			return;
		}

		Map params = aServlet.getServletInitParameters();
		Map requestMap;
		try
		{
			requestMap = buildRequestMap(aServlet, aRequest, aResponse);
		}
		catch (InvalidHttpRequestException e)
		{
			WebTierConstants.oLogHTTP400.info(e.getMessage());
			aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}

		String etierClass = params == null ? null : (String) params.get(ETIER_CLASS_PARAM);
		// An empty value counts as unset, the same as a missing parameter or a null map, and falls
		// back to the default engine class.
		if (etierClass == null || etierClass.length() == 0)
			etierClass = DEFAULT_ETIER_CLASS;

		Map resultMap;
		try
		{
			resultMap = (Map) WebEnvironment.getInstance().invokeEngine(etierClass, requestMap);
		}
		catch (Exception e)
		{
			WebTierConstants.oLogHTTP500.error("Engine failed to process request " + aRequest.getRequestURI(), e);
			// sendError on a response that is already committed throws IllegalStateException. So
			// once the engine has started writing, the failure is only logged.
			if (!aResponse.isCommitted())
				aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}
		writeResponse(aRequest, aResponse, resultMap);
	}

	/**
	 * The request map the engine reads: the request itself (HttpUtilities.extractRequest) and what
	 * the web tier adds to it.
	 */
	protected Map buildRequestMap(IWebStandard aServlet, HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws IOException
	{
		Map requestMap = HttpUtilities.extractRequest(aRequest, aResponse, false);

		Map params = aServlet.getServletInitParameters();
		// The init parameters are copied into a new map so the engine's changes never reach the
		// map the servlet holds. A null map becomes an empty one, so the key is always present.
		requestMap.put("com.lanritec.web.request.request_servlet_initparam", params == null ? new HashMap() : new HashMap(params));

		ServletContext ctx = aServlet.getWebServletContext();
		if (ctx != null)
			requestMap.put("com.lanritec.web.request.request_servlet_version", ctx.getMajorVersion() + "." + ctx.getMinorVersion());
		requestMap.put("com.lanritec.web.request.request_servlet_container",
					   WebEnvironment.getInstance().getEnvironmentString(WebEnvironment.WEB_SERVLET_CONTAINER));

		Principal principal = aRequest.getUserPrincipal();
		if (principal != null)
		{
			requestMap.put("com.lanritec.web.request.request_user_principal", principal.getName());
			requestMap.put("com.lanritec.web.request.request_user_principal_object", principal);
		}

		// getSession(false) never creates a session just to read it. The requestor entry is
		// present only when a session exists, and its value may be null.
		HttpSession session = aRequest.getSession(false);
		if (session != null)
			requestMap.put("com.lanritec.web.request.http_session_from_session", session.getAttribute(SESSION_REQUESTOR_ATTRIBUTE));

		return requestMap;
	}

	/**
	 * Writes the engine's result map to the response.
	 */
	protected void writeResponse(HttpServletRequest aRequest, HttpServletResponse aResponse, Map aResults)
		throws IOException
	{
		if (aResults == null)
		{
			aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No response from the engine");
			return;
		}

		// the HTTP session keeps (or forgets) the requestor the engine names
		Object sessionRequestor = aResults.get("com.lanritec.web.response.session_to_session");
		if (sessionRequestor != null)
		{
			if ("com.lanritec.web.response.session_to_session_clear".equals(sessionRequestor))
			{
				HttpSession session = aRequest.getSession(false);
				if (session != null)
					session.removeAttribute(SESSION_REQUESTOR_ATTRIBUTE);
			}
			else
				aRequest.getSession(true).setAttribute(SESSION_REQUESTOR_ATTRIBUTE, sessionRequestor);
		}

		Object forcedStatus = aResults.get("com.lanritec.web.response.force_error_http_status");
		// Only an Integer forces an error. A status given as a String or a Long is ignored, and
		// the response goes on normally.
		if (forcedStatus instanceof Integer)
		{
			String message = (String) aResults.get("com.lanritec.web.response.force_error_message");
			aResponse.sendError(((Integer) forcedStatus).intValue(), message);
			return;
		}

		// Only the String "true" turns the cookie on. A Boolean TRUE does not match.
		if ("true".equals(aResults.get("com.lanritec.web.response.maintain_session_and_cookie")))
		{
			String requestorId = (String) aResults.get("com.lanritec.web.response.requestor_id");
			if (requestorId != null)
			{
				Cookie cookie = new Cookie(REQUESTOR_COOKIE, requestorId);
				String path = (String) aResults.get("com.lanritec.web.response.cookie_path");
				// Without an explicit path the cookie covers the whole application: context "/app"
				// gives "/app/", and the root context "" gives "/".
				cookie.setPath(path == null || path.length() == 0 ? aRequest.getContextPath() + "/" : path);
				cookie.setHttpOnly(true);
				// The cookie is marked secure only when the request itself came over a secure
				// connection.
				cookie.setSecure(aRequest.isSecure());
				aResponse.addCookie(cookie);
			}
		}

		// The CORS headers are set before the engine's headers. setHeader replaces a value, so a
		// header the engine names overrides the one the policy gave.
		if (aRequest.getHeader("Origin") != null)
			setHeaders(aResponse, corsHeaders(aRequest, false));

		Map headers = (Map) aResults.get("com.lanritec.web.response.headers");
		String location = null;
		if (headers != null)
		{
			for (Iterator it = headers.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry e = (Map.Entry) it.next();
				if (e.getValue() == null)
					continue;
				// The Location header is matched without regard to case and remembered so a
				// redirect can be recognized below. Null values are skipped, which keeps them from
				// clearing a header.
				if ("Location".equalsIgnoreCase((String) e.getKey()))
					location = e.getValue().toString();
				aResponse.setHeader((String) e.getKey(), e.getValue().toString());
			}
		}

		Object status = aResults.get("com.lanritec.web.response.http_status");
		// A missing, non-Integer, zero or negative status becomes 200. For example -1 gives 200,
		// and 302 stays 302.
		int httpStatus = status instanceof Integer && ((Integer) status).intValue() > 0 ? ((Integer) status).intValue() : HttpServletResponse.SC_OK;

		Map errorInfo = (Map) aResults.get("com.lanritec.web.response.error_information");
		byte[] bytes = (byte[]) aResults.get("com.lanritec.web.response.result_bytes");
		String file = (String) aResults.get("com.lanritec.web.response.download_file");
		// A download file takes precedence over a return file when the engine names both.
		if (file == null)
			file = (String) aResults.get("com.lanritec.web.response.return_file");

		// Error information counts only when there is nothing to send. Any bytes or file win over
		// it and are sent instead.
		if (bytes == null && file == null && errorInfo != null)
		{
			String message = (String) errorInfo.get("com.lanritec.web.response.error_information.message");
			WebTierConstants.oLogHTTP500.info("Engine reported an error for " + aRequest.getRequestURI() + ": " + message);
			aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
			return;
		}

		// A redirect (a Location header with a 300 to 399 status) sends only the status and
		// headers. Content type and body are skipped.
		if (location != null && httpStatus >= 300 && httpStatus < 400)
		{
			aResponse.setStatus(httpStatus);
			return;
		}

		aResponse.setStatus(httpStatus);
		String contentType = (String) aResults.get("com.lanritec.web.response.content_type");
		if (contentType != null)
			aResponse.setContentType(contentType);

		if (file != null)
		{
			File f = new File(file);
			// Anything that is not a regular file, such as a directory or a missing path, answers
			// 404. The 200 status set above is replaced by sendError.
			if (!f.isFile())
			{
				WebTierConstants.oLogHTTP404.info("File to return not found: " + file);
				aResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
				return;
			}
			// A file's content replaces any result bytes the engine also gave.
			bytes = Files.readAllBytes(f.toPath());
		}

		if (bytes != null)
		{
			// The content length is set from the byte count before writing, so the body is not
			// sent chunked. An answer without bytes or file leaves the body empty.
			aResponse.setContentLength(bytes.length);
			OutputStream out = aResponse.getOutputStream();
			out.write(bytes);
			out.flush();
		}
	}

	/**
	 * The CORS response headers the engine's policies give for this request.
	 */
	protected Map corsHeaders(HttpServletRequest aRequest, boolean aPreflight)
	{
		Map requestInfo = new HashMap();
		// From what HttpUtilities.extractHeaders returns, only its "headers" entry is passed on.
		// It goes with the path info and method to the engine's CORS provider.
		requestInfo.put("headers", HttpUtilities.extractHeaders(aRequest).get("headers"));
		requestInfo.put("resourcePath", aRequest.getPathInfo());
		requestInfo.put("requestMethod", aRequest.getMethod());
		try
		{
			return aPreflight ? PREngineProvider.getExec().getCORSProvider().handlePreflightRequest(requestInfo)
							  : PREngineProvider.getExec().getCORSProvider().handleActualRequest(requestInfo);
		}
		catch (RuntimeException e)
		{
			oLog.error("Unable to evaluate the CORS policies for " + aRequest.getRequestURI(), e);
			// A failing policy check is logged and treated as no headers, which setHeaders
			// accepts. The request itself goes on.
			return null;
		}
	}

	private static void setHeaders(HttpServletResponse aResponse, Map aHeaders)
	{
		if (aHeaders == null)
			return;
		for (Iterator it = aHeaders.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			// Values are cast to String, so the policy maps are expected to hold string values
			// only.
			aResponse.setHeader((String) e.getKey(), (String) e.getValue());
		}
	}

	/**
	 * False when the listener found the enterprise tier unusable at startup.
	 */
	protected static boolean isEtierUsable()
	{
		// Only the exact string "false" marks the tier unusable. An unset value or any other value
		// counts as usable.
		return !"false".equals(WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.is_etier_usable"));
	}
}
