/*
 * Refuses requests from another system that do not name themselves in the "remotesystemid" header,
 * and passes the rest to the engine. The engine step is WebStandardImpl.forwardToEngine, so such
 * requests get the same engine checks, request map and response writing as the main servlet.
 */
package com.lanritec.belvarex.web.impl;

import com.lanritec.belvarex.internal.bootstrap.interfaces.IWebStandard;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebTierConstants;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the requests that another system sends to the web tier, those that carry the header
 * "remotesystemid" (WebStandardBoot sends them here instead of to WebStandardImpl). The request is
 * handed to the engine class of the servlet like any other, once the remote system has named
 * itself; a request whose header is empty is refused.
 */
public class RemoteGatewayImpl extends WebStandardImpl
{
	private static final String VERSION = ModuleVersion.register("$Id: RemoteGatewayImpl.java $");

	private static final LogHelper oLog = new LogHelper(RemoteGatewayImpl.class);

	static final String REMOTE_SYSTEM_HEADER = "remotesystemid";

	public void doPost(IWebStandard aServlet, HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws ServletException, IOException
	{
		String remoteSystem = aRequest.getHeader(REMOTE_SYSTEM_HEADER);
		// A header of only spaces, such as "  ", trims to length 0 and counts as missing. The
		// request is answered with 400 and never reaches the engine.
		if (remoteSystem == null || remoteSystem.trim().length() == 0)
		{
			WebTierConstants.oLogHTTP400.info("Remote request without a remote system id: " + aRequest.getRequestURI());
			aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing remote system id");
			return;
		}
		// The guard keeps the message string from being built when debug logging is off.
		if (oLog.isDebugEnabled())
			oLog.debug("Request of remote system " + remoteSystem + " to " + aRequest.getRequestURI());
		forwardToEngine(aServlet, aRequest, aResponse);
	}
}
