/*
 * doPostInner calls findProblem and turns its answer into the response: status 200 with "healthy"
 * when it returns null, otherwise 503 with "unhealthy: " and the problem. findProblem checks the
 * enterprise tier, then the session's node, then the service registry's health check. It stops at
 * the first failure, so only one problem is ever reported.
 */
package com.lanritec.belvarex.web.impl;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.bootstrap.interfaces.IWebStandard;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The health check of the node for the cluster: 200 "healthy" when the web tier reached a usable
 * engine, its node is usable and the service registry of the cluster answers, 503 with what is
 * wrong otherwise.
 */
public class ClusterServiceHealthCheckServletImpl extends WebStandardImpl
{
	private static final String VERSION = ModuleVersion.register("$Id: ClusterServiceHealthCheckServletImpl.java $");

	private static final LogHelper oLog = new LogHelper(ClusterServiceHealthCheckServletImpl.class);

	public void doPostInner(IWebStandard aServlet, HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws ServletException, IOException
	{
		String problem = findProblem();
		aResponse.setContentType("text/plain;charset=UTF-8");
		// no-cache keeps clients and proxies from reusing an earlier answer, so each probe sees
		// the node's current state.
		aResponse.setHeader("Cache-Control", "no-cache");
		aResponse.setStatus(problem == null ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		PrintWriter out = aResponse.getWriter();
		out.println(problem == null ? "healthy" : "unhealthy: " + problem);
		out.flush();
	}

	/**
	 * @return null when the node is healthy, else what is wrong with it
	 */
	static String findProblem()
	{
		// Checked first, so the engine and node are not reached when the tier is not usable.
		if (!isEtierUsable())
			return "enterprise tier not usable";
		try
		{
			IPRNode node = (IPRNode) PREngineProvider.getSession().getNodeContainer();
			if (node == null || !node.isUsable())
				return "node not usable";
			if (!PRModulesProvider.get().getServiceRegistry().getHealthCheck().isHealthy())
				return "service registry not healthy";
		}
		// the engine's classes failing to initialize (the node never started) is an answer too
		catch (RuntimeException | ExceptionInInitializerError | NoClassDefFoundError e)
		{
			oLog.error("Health check failed", e);
			// The exception's toString, its class name and message, becomes the response text; a
			// null session, for instance, gives java.lang.NullPointerException.
			return e.toString();
		}
		return null;
	}
}
