/*
 * Builds the whole document in a StringBuffer before touching the response. A fixed XML header and
 * root element wrap what CommonRuntimeEnvironment.getRuntimeEnvironment appends. Only then are the
 * content type and header set and the text written.
 */
package com.lanritec.belvarex.web.impl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.CommonRuntimeEnvironment;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The diagnostic data servlet: answers with the runtime environment of the node as XML (its tiers,
 * class loaders, JVM, system properties, security manager and tier attributes), as
 * CommonRuntimeEnvironment writes it. DiagnosticDataBoot calls it statically.
 */
public class DiagnosticDataImpl
{
	private static final String VERSION = ModuleVersion.register("$Id: DiagnosticDataImpl.java $");

	public static void doGet(ServletContext aContext, HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws ServletException, IOException
	{
		// 32 KB is only the starting capacity; the buffer grows past it as needed.
		StringBuffer sb = new StringBuffer(32 * 1024);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DiagnosticData>\n");
		CommonRuntimeEnvironment.getRuntimeEnvironment(sb);
		sb.append("</DiagnosticData>\n");

		// Set before getWriter, so the UTF-8 charset also sets the writer's encoding, matching the
		// XML declaration.
		aResponse.setContentType("text/xml;charset=UTF-8");
		aResponse.setHeader("Cache-Control", "no-cache");
		PrintWriter out = aResponse.getWriter();
		out.print(sb);
		out.flush();
	}
}
