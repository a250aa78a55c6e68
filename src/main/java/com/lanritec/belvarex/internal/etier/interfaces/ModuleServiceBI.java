package com.lanritec.belvarex.internal.etier.interfaces;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This interface defines the business interface layer for the ModuleService.
 */
public interface ModuleServiceBI extends EngineBILocal
{
	/**
	 * This method is like the servlet's doPost method and handles an HTTP
	 * request and response.
	 * @param aContext the servlet context.
	 * @param aRequest the HTTP request.
	 * @param aResponse the HTTP response.
	 */
	public void doPost(ServletContext aContext, HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws IOException;
}
