package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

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
 *
 * This class is the base class from which generated servlets derive, for use in non-interactive mode.
 *
 */
@SuppressWarnings("unused")
public class StreamServlet
  extends HttpServlet
{
    private static final String
      COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  
    private static final String
      VERSION = ModuleVersion.register("$Id: StreamServlet.java 596 2009-10-05 15:57:42Z devuser $");
   
    static final long
      serialVersionUID = 1605070119251920000L;
   
    private static final LogHelper
      oLog = new LogHelper(StreamServlet.class);
   
    /**
     * Built during class initialization. getInstance therefore always returns this same instance,
     * and its init methods are never run by a container.
     */
    private static final StreamServlet
      oNonInteractiveServlet = new StreamServlet();

    /**
     *
     * Returns the singleton member of this class. This is provided solely for compatibility with generated derivative
     * servlets.
     *
     */
    public static StreamServlet getInstance()
    {
        return oNonInteractiveServlet;
    }

    /**
     * Every request method throws rather than sending an error response. In this mode there is no
     * response channel to write a status to.
     */
    protected void doDelete(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
        throw new ServletException("Unimplemented operation: DELETE");
    }

    /**
     *
     * Sends an unimplemented error.
     *
     */
    @Override
    protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
        throw new ServletException("Unimplemented operation: GET");
    }

    /**
     *
     * Sends an unimplemented error.
     *
     */
    @Override
    protected void doHead(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
        throw new ServletException("Unimplemented operation: HEAD");
    }

    /**
     *
     * Sends an unimplemented error.
     *
     */
    @Override
    protected void doOptions(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
        throw new ServletException("Unimplemented operation: OPTIONS");
    }

    /**
     *
     * Sends an unimplemented error.
     *
     */
    @Override
    protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
        throw new ServletException("Unimplemented operation: POST");
    }

    /**
     *
     * Sends an unimplemented error.
     *
     */
    @Override
    protected void doPut(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
        throw new ServletException("Unimplemented operation: PUT");
    }

    /**
     *
     * Sends an unimplemented error.
     *
     */
    @Override
    protected void doTrace(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
        throw new ServletException("Unimplemented operation: TRACE");
    }

    @Override
    protected long getLastModified(HttpServletRequest aRequest)
    {
        // Returning -1 means the last-modified time is unknown, which the servlet API treats as
        // not cacheable.
        return -1L;
    }

    /**
     *
     * Service is never called in non-interactive mode, so it sends an unimplemented error.
     *
     */
    @Override
    protected void service(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
        // service is the entry point, so overriding it means no doX method is reached through
        // normal dispatch.
        throw new ServletException("Unimplemented method: service()");
    }

    /**
     *
     * Nothing to release beyond what the superclass does.
     *
     */
    @Override
    public void destroy()
    {
        super.destroy();
    }

    /**
     *
     * No init parameters are available, so we will simply return null.
     *
     */
    @Override
    public String getInitParameter(String aName)
    {
        return null;
    }

    /**
     *
     * No init parameters are available, so we will simply return an empty enumeration.
     *
     */
    @Override
    public Enumeration getInitParameterNames()
    {
        return HashMapEnumeration.EMPTY_ENUMERATION;
    }

    /**
     *
     * Return the servlet configuration object.
     *
     */
    @Override
    public ServletConfig getServletConfig()
    {
        // getInitParameter and getServletName are not delegated to the config object they would
        // normally come from; init parameters are answered directly here, and only getServletName
        // goes through this shared config.
        return StreamConfig.NONINTERACTIVE;
    }

    /**
     *
     * Return the servlet context object.
     *
     */
    @Override
    public ServletContext getServletContext()
    {
        return StreamContext.NONINTERACTIVE;
    }

    /**
     *
     * Return OUR servlet info.
     *
     */
    public String getServletInfo()
    {
        return "Copyright (c) 2003  Example Corp.";
    }

    /**
     *
     * Returns the servlet name from the servlet configuration.
     *
     */
    public String getServletName()
    {
        // The name comes from the shared non-interactive config, so every generated servlet
        // reports the same name.
        return getServletConfig().getServletName();
    }

    /**
     *
     * Nothing to initialize in non-interactive mode.
     *
     */
    public void init() throws ServletException
    {
    }

    /**
     *
     * All we need to do here is cheat and call the parameterless variant.
     *
     */
    public void init(ServletConfig aConfig) throws ServletException
    {
        // aConfig is ignored and not stored. getServletConfig always returns the fixed
        // non-interactive config instead.
        init();
    }

    /**
     *
     * Messages are logged at info level.
     *
     */
    public void log(String aMessage, Throwable aThrowable)
    {
        oLog.info(aMessage, aThrowable);
    }

    /**
     *
     * Messages are logged at info level.
     *
     */
    public void log(String aMessage)
    {
        oLog.info(aMessage);
    }
}
