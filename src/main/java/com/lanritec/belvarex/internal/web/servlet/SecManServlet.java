/*
 * Writes an HTML page describing the JVM's security setup: the security manager, class loader and
 * policy classes, several security-related system properties, and the manager's own toString.
 * Every HTTP method lands in the overridden service, so the page is the same for GET, POST or any
 * other method.
 */
package com.lanritec.belvarex.internal.web.servlet;

import java.io.IOException;
import java.security.AccessControlException;
import java.security.Policy;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecManServlet extends HttpServlet
{
	private static final String VERSION = "$Id: SecManServlet.java 0 2024-03-15 20:51:47Z - $";

	private static final long serialVersionUID = 1L;

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{

		response.setContentType("text/html");
		// No-cache headers make each request show the current settings rather than a cached page.
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		ServletOutputStream out = response.getOutputStream();
      SecurityManager secman = System.getSecurityManager();
	   String secmanClass = ((secman == null) ? "(no security manager in use)" : secman.getClass().getName());

		out.println("<hr>");
		out.println("<br><pre>");

		// Lookups such as Policy.getPolicy can be refused under a security manager; lines printed
		// before the refusal stay in the output, and the exception message follows them.
		try
      {
		   out.println(             "SecurityManager is a " + secmanClass );
         out.println(             "ClassLoader     is a " + getClass().getClassLoader().getClass().getName() );
         out.println(             "Policy          is a " + Policy.getPolicy().getClass().getName() );
         out.println("<br>");

         out.println("System property file.separator            " + System.getProperty("file.separator"));
         out.println("System property java.home                 " + System.getProperty("java.home"));
         // An unset property concatenates as the text null, so an absent policy setting prints
         // null here.
         out.println("System property java.security.policy      " + System.getProperty("java.security.policy"));
         out.println("System property java.security.manager     " + System.getProperty("java.security.manager"));
         out.println("System property weblogic.security.manager " + System.getProperty("weblogic.security.manager"));
      }
      catch ( AccessControlException ace )
      {
         out.println("AccessControlException occured: " + ace.getMessage());
      }

		out.println("<br>");
		out.println("<hr>");
		out.println("<br>");

		if (secman != null)
		{
   		out.println(secman.toString());
		}

   	out.println("</pre><br><br>");
		out.println("<hr>");
	}
}
