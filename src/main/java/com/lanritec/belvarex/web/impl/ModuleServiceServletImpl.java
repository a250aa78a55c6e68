/*
 * doPostInner looks up the delegate named MODULE_SERVICE_DELEGATE in the WebEnvironment and
 * answers 503 when there is none. Otherwise the delegate's doPost writes the response. The
 * delegate is handed to removeDelegate in finally on every path, including when doPost throws, and
 * with null when none was found.
 */
package com.lanritec.belvarex.web.impl;

import com.lanritec.belvarex.internal.bootstrap.interfaces.IWebStandard;
import com.lanritec.belvarex.internal.etier.interfaces.ModuleServiceBI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet of the module service: each request is handed, with the servlet context, to the
 * web environment's "ModuleService" delegate (a ModuleServiceBI bean or POJO), which answers it
 * itself. Without a delegate the service is unavailable (503).
 */
public class ModuleServiceServletImpl extends WebStandardImpl
{
	private static final String VERSION = ModuleVersion.register("$Id: ModuleServiceServletImpl.java $");

	private static final LogHelper oLog = new LogHelper(ModuleServiceServletImpl.class);

	static final String MODULE_SERVICE_DELEGATE = "ModuleService";

	public void doPostInner(IWebStandard aServlet, HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws ServletException, IOException
	{
		WebEnvironment wenv = WebEnvironment.getInstance();
		ModuleServiceBI moduleService = null;
		try
		{
			// The cast throws ClassCastException when the delegate under this name is not a
			// ModuleServiceBI; finally still runs.
			moduleService = (ModuleServiceBI) wenv.getDelegate(MODULE_SERVICE_DELEGATE);
			if (moduleService == null)
			{
				oLog.error("Unable to locate implementation of the module service");
				// sendError commits the response, so nothing else writes to it after the return.
				aResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Module service not available");
				return;
			}
			moduleService.doPost(aServlet.getWebServletContext(), aRequest, aResponse);
		}
		finally
		{
			wenv.removeDelegate(moduleService);
		}
	}
}
