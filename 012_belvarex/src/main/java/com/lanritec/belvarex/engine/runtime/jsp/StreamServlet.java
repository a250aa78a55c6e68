/*
 * Presents an HttpServlet for processing where no servlet container handles requests. Every
 * request handler, including service, throws ServletException instead of writing a response. The
 * configuration and context accessors return the fixed NONINTERACTIVE objects from StreamConfig
 * and StreamContext, and init parameters are always empty. One shared instance is built at class
 * load and returned by getInstance, and log output goes to the class LogHelper at info level.
 */
package com.lanritec.belvarex.engine.runtime.jsp;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Simulates a servlet for use by the Asynchronous and Non-interactive modes.
 * Since standard usage of the API accesses the javax.servlet.HttpServlet class,
 * most of the methods in this class throw ServletExceptions.
 */

public class StreamServlet extends HttpServlet
  {
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: StreamServlet.java,v 1.2 2006/04/26 21:10:58 devuser Exp $");
  static final long serialVersionUID = 1605070119251920000L;

  private static final LogHelper oLog = new LogHelper(StreamServlet.class);
  /**
   * Built once at class load, after oLog. getInstance hands out this object, but the public
   * constructor still lets other instances be made.
   */
  private static final StreamServlet oNonInteractiveServlet = new StreamServlet();

  //***** Public

  public static StreamServlet getInstance()
    {
    // Returns the same object on every call; nothing is created lazily, so no locking is needed.
    return oNonInteractiveServlet;
  }

  //***** Constructors **

  public StreamServlet()
    {
    super();
    }

  //***** HttpServlet methods

  protected void doDelete(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
    throw new ServletException("Unimplemented operation: DELETE");
    }

  /**
   * Each HTTP method handler throws instead of answering, so any request routed here fails with a
   * ServletException that names the method.
   */
  protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
    throw new ServletException("Unimplemented operation: GET");
    }

  protected void doHead(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
    throw new ServletException("Unimplemented operation: HEAD");
    }

  protected void doOptions(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
    throw new ServletException("Unimplemented operation: OPTIONS");
    }

  protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
    throw new ServletException("Unimplemented operation: POST");
    }

  protected void doPut(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
    throw new ServletException("Unimplemented operation: PUT");
    }

  protected void doTrace(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
    throw new ServletException("Unimplemented operation: TRACE");
    }

  /**
   * In HttpServlet, -1 means the last modification time is unknown.
   */
  protected long getLastModified(HttpServletRequest aRequest)
    {
    return -1;
    }

  protected void service(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
    // Because service is overridden, the base class never dispatches to doGet and the other
    // handlers; every request fails here first.
    throw new ServletException("Unimplemented method: service()");
    }

//***** GenericServlet interface methods

  public void destroy()
    {
    super.destroy();
    }

  public String getInitParameter(String aName)
    {
    // No init parameters exist, so every name maps to null, which matches the empty enumeration
    // below.
    return null;
    }

  public Enumeration getInitParameterNames()
    {
    return HashMapEnumeration.EMPTY_ENUMERATION;
    }

  public ServletConfig getServletConfig()
    {
    // Ignores any config passed to init(ServletConfig) and always returns the shared
    // non-interactive config.
    return StreamConfig.NONINTERACTIVE;
    }

  public ServletContext getServletContext()
    {
    return StreamContext.NONINTERACTIVE;
    }

  public String getServletInfo()
    {
    return COPYRIGHT;
    }

  public String getServletName()
    {
    // The name comes from the shared config, so every instance reports the same name.
    return getServletConfig().getServletName();
    }

  public void init()
    throws ServletException
    {
    }

  public void init(ServletConfig aConfig)
    throws ServletException
    {
    // Does not call super.init(aConfig), so GenericServlet never stores aConfig; getServletConfig
    // is overridden for that reason.
    init();
    }

  public void log(String aMessage, Throwable aThrowable)
    {
    // Logs at info level even when a throwable is passed.
    oLog.info(aMessage, aThrowable);
    }

  public void log(String aMessage)
    {
    oLog.info(aMessage);
    }

  }
