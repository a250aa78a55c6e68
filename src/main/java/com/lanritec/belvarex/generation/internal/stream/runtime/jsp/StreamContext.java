package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.BuildInfo;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * This class implements the ServletContext interface for use in non-interactive servlet streams.
 **/
@SuppressWarnings("unused")
public class StreamContext implements ServletContext
{
    private static final String VERSION = ModuleVersion.register("$Id: StreamContext.java 147922 2015-08-10 15:44:15Z AlexMorgan $");
  
    /**
     * A shared singleton, so attributes set on it by one caller are seen by every other caller.
     */
    public static final StreamContext
      NONINTERACTIVE = new StreamContext();
   
    private static final LogHelper
      oLog = new LogHelper(StreamContext.class);

    private static final String
      oSystemInfo;
   
    // Attributes held by this servlet context.
    private final HashMap
      mAttributes = new HashMap();
   
    static
    {
        // Runs once at class load, so the server info string is fixed for the life of the JVM even
        // if system properties change later.
        StringBuilder
          sbInfoBuilder = StringBuilderFactory.acquire();
       
        sbInfoBuilder.append("BelvaRex/");
        // Integer.parseInt fails here if the build's major version is not a plain integer, and
        // that failure aborts class initialization.
        sbInfoBuilder.append(Integer.parseInt(BuildInfo.getMajorVersion()));
        sbInfoBuilder.append('.');
        sbInfoBuilder.append(Integer.parseInt(BuildInfo.getMinorVersion()));
        sbInfoBuilder.append(" (JRE ");
        sbInfoBuilder.append(System.getProperty("java.vm.version"));
        sbInfoBuilder.append("; ");
        sbInfoBuilder.append(System.getProperty("os.name"));
        sbInfoBuilder.append(" ");
        sbInfoBuilder.append(System.getProperty("os.arch"));
        sbInfoBuilder.append(")");
       
        // The builder came from the factory and goes back through exchangeForString, so
        // sbInfoBuilder must not be used after this call.
        oSystemInfo = StringBuilderFactory.exchangeForString(sbInfoBuilder);
    }
   
   /**
    * Private constructor for the singleton.
    **/
    private StreamContext()
    {
        super();
       
        // Only the standard tempdir attribute is seeded. Building the singleton therefore needs
        // the engine settings to be available when this class is first loaded.
        mAttributes.put("javax.servlet.context.tempdir", new File(PREngineProvider.getExec().getSettings().getTempPath()));
    }

    /**
     *
     * No other contexts are available in a non-interactive stream, so null is returned.
     *
     */
    public ServletContext getContext(String aURIPath)
    {
        return null;
    }

    /**
     *
     * Reports servlet API version 2.3; this returns the major part.
     *
     */
    @Override
    public int getMajorVersion()
    {
        return 2;
    }

    /**
     *
     * Reports servlet API version 2.3; this returns the minor part.
     *
     */
    @Override
    public int getMinorVersion()
    {
        return 3;
    }

    /**
     *
     * We have no reasonable or easy way to return a mime type for an extension, so we return null.
     *
     */
    @Override
    public String getMimeType(String aFile)
    {
        return null;
    }

    /**
     *
     * No resource paths are available, so null is returned.
     *
     */
    @Override
    public Set getResourcePaths(String aPath)
    {
        return null;
    }

    /**
     *
     * For a non-interactive stream, we should probably be OK to return null.
     *
     */
    @Override
    public URL getResource(String aPath) throws MalformedURLException
    {
        return null;
    }

    /**
     *
     * For a non-interactive stream, we should probably be OK to return null.
     *
     */
    @Override
    public InputStream getResourceAsStream(String aPath)
    {
        return null;
    }

    /**
     *
     * RequestDispatchers in a non-interactive context simply cannot do anything.
     *
     */
    @Override
    public RequestDispatcher getRequestDispatcher(String aPath)
    {
        // Unlike getNamedDispatcher, this never returns null. Callers always get the shared
        // non-interactive dispatcher.
        return StreamRequestDispatcher.NONINTERACTIVE;
    }

    /**
     *
     * RequestDispatchers in a non-interactive context simply cannot do anything.
     *
     */
    public RequestDispatcher getNamedDispatcher(String aName)
    {
        return null;
    }

    /**
     *
     * @deprecated Named servlets in a non-interactive context simply cannot do
     *             anything.
     *
     */
    public Servlet getServlet(String aName) throws ServletException
    {
        return null;
    }

    /**
     *
     * @deprecated Enumeration of servlets in a non-interactive context simply
     *             cannot do anything.
     *
     */
    public Enumeration getServlets()
    {
        // Callers get a shared empty enumeration rather than null, so they can iterate without a
        // null check.
        return HashMapEnumeration.EMPTY_ENUMERATION;
    }

    /**
     *
     * @deprecated Enumeration of servlets in a non-interactive context simply
     *             cannot do anything.
     *
     */
    public Enumeration getServletNames()
    {
        return HashMapEnumeration.EMPTY_ENUMERATION;
    }

    /**
     *
     * Servlet functions for logging. Messages are logged at info level.
     *
     */
    public void log(String aMessage)
    {
        oLog.info(aMessage);
    }

    /**
     *
     * Servlet functions for logging. Messages are logged at info level.
     *
     */
    public void log(Exception aException, String aMessage)
    {
        oLog.info(aMessage, aException);
    }

    /**
     *
     * Servlet functions for logging. Messages are logged at info level.
     *
     */
    public void log(String aMessage, Throwable aThrowable)
    {
        oLog.info(aMessage, aThrowable);
    }

    /**
     *
     * There is no real physical server (nor serverlet) on which to execute, and it's unclear what a "virtual path"
     * would even mean, so we will always return null indicating we just don't know.
     *
     */
    @Override
    public String getRealPath(String aPath)
    {
        return null;
    }

    /**
     *
     * Since this is most logically provided by a servlet, we simply return the name of the product and revision.
     *
     */
    @Override
    public String getServerInfo()
    {
        return oSystemInfo;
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
     * Returns the named context attribute.
     *
     */
    @Override
    public Object getAttribute(String aName)
    {
        synchronized (mAttributes)
        {
            return mAttributes.get(aName);
        }
    }

    /**
     *
     * Returns an enumeration of the context attribute names.
     *
     */
    @Override
    public Enumeration getAttributeNames()
    {
        // Built over a copy, so setting or removing attributes meanwhile does not disturb it.
        synchronized (mAttributes)
        {
            return new HashMapEnumeration(new HashMap(mAttributes));
        }
    }

    /**
     *
     * Stores a context attribute.
     *
     */
    @Override
    public void setAttribute(String aName, Object aValue)
    {
        // A null name or value is passed straight to the HashMap, which accepts both. This differs
        // from servlet containers, which treat a null value as a remove.
        synchronized (mAttributes)
        {
            mAttributes.put(aName, aValue);
        }
    }

    /**
     *
     * Removes a context attribute.
     *
     */
    @Override
    public void removeAttribute(String aName)
    {
        synchronized (mAttributes)
        {
            mAttributes.remove(aName);
        }
    }

    /**
     *
     * Always returns the product name.
     *
     */
    @Override
    public String getServletContextName()
    {
        return "BelvaRex";
    }

    /**
     * @return null to indicate no servlet
     */
    public String getContextPath()
    {
        return null;
    }

    // *****************************************************
    // Servlet 3 and 4 context methods: this context hosts no web application, so nothing may be
    // registered on it and it has no HTTP sessions of its own.
    // *****************************************************

    public int getEffectiveMajorVersion()
    {
        return getMajorVersion();
    }

    public int getEffectiveMinorVersion()
    {
        return getMinorVersion();
    }

    /**
     * There are no init parameters, and none can be set.
     */
    public boolean setInitParameter(String aName, String aValue)
    {
        throw new UnsupportedOperationException("No init parameters can be set on the context " + getServletContextName());
    }

    public javax.servlet.ServletRegistration.Dynamic addServlet(String aName, String aClassName)
    {
        throw new UnsupportedOperationException("No servlets can be added to the context " + getServletContextName());
    }

    public javax.servlet.ServletRegistration.Dynamic addServlet(String aName, Servlet aServlet)
    {
        throw new UnsupportedOperationException("No servlets can be added to the context " + getServletContextName());
    }

    public javax.servlet.ServletRegistration.Dynamic addServlet(String aName, Class<? extends Servlet> aClass)
    {
        throw new UnsupportedOperationException("No servlets can be added to the context " + getServletContextName());
    }

    public javax.servlet.ServletRegistration.Dynamic addJspFile(String aName, String aJspFile)
    {
        throw new UnsupportedOperationException("No servlets can be added to the context " + getServletContextName());
    }

    public <T extends Servlet> T createServlet(Class<T> aClass) throws ServletException
    {
        throw new UnsupportedOperationException("No servlets can be added to the context " + getServletContextName());
    }

    public javax.servlet.ServletRegistration getServletRegistration(String aName)
    {
        return null;
    }

    public java.util.Map<String, ? extends javax.servlet.ServletRegistration> getServletRegistrations()
    {
        return java.util.Collections.emptyMap();
    }

    public javax.servlet.FilterRegistration.Dynamic addFilter(String aName, String aClassName)
    {
        throw new UnsupportedOperationException("No filters can be added to the context " + getServletContextName());
    }

    public javax.servlet.FilterRegistration.Dynamic addFilter(String aName, javax.servlet.Filter aFilter)
    {
        throw new UnsupportedOperationException("No filters can be added to the context " + getServletContextName());
    }

    public javax.servlet.FilterRegistration.Dynamic addFilter(String aName, Class<? extends javax.servlet.Filter> aClass)
    {
        throw new UnsupportedOperationException("No filters can be added to the context " + getServletContextName());
    }

    public <T extends javax.servlet.Filter> T createFilter(Class<T> aClass) throws ServletException
    {
        throw new UnsupportedOperationException("No filters can be added to the context " + getServletContextName());
    }

    public javax.servlet.FilterRegistration getFilterRegistration(String aName)
    {
        return null;
    }

    public java.util.Map<String, ? extends javax.servlet.FilterRegistration> getFilterRegistrations()
    {
        return java.util.Collections.emptyMap();
    }

    public javax.servlet.SessionCookieConfig getSessionCookieConfig()
    {
        throw new UnsupportedOperationException("The context " + getServletContextName() + " has no session cookies");
    }

    public void setSessionTrackingModes(Set<javax.servlet.SessionTrackingMode> aModes)
    {
        throw new UnsupportedOperationException("The context " + getServletContextName() + " tracks no sessions");
    }

    public Set<javax.servlet.SessionTrackingMode> getDefaultSessionTrackingModes()
    {
        return java.util.Collections.emptySet();
    }

    public Set<javax.servlet.SessionTrackingMode> getEffectiveSessionTrackingModes()
    {
        return java.util.Collections.emptySet();
    }

    public void addListener(String aClassName)
    {
        throw new UnsupportedOperationException("No listeners can be added to the context " + getServletContextName());
    }

    public <T extends java.util.EventListener> void addListener(T aListener)
    {
        throw new UnsupportedOperationException("No listeners can be added to the context " + getServletContextName());
    }

    public void addListener(Class<? extends java.util.EventListener> aClass)
    {
        throw new UnsupportedOperationException("No listeners can be added to the context " + getServletContextName());
    }

    public <T extends java.util.EventListener> T createListener(Class<T> aClass) throws ServletException
    {
        throw new UnsupportedOperationException("No listeners can be added to the context " + getServletContextName());
    }

    public javax.servlet.descriptor.JspConfigDescriptor getJspConfigDescriptor()
    {
        return null;
    }

    public ClassLoader getClassLoader()
    {
        return getClass().getClassLoader();
    }

    public void declareRoles(String... aRoleNames)
    {
        throw new UnsupportedOperationException("No roles can be declared on the context " + getServletContextName());
    }

    public String getVirtualServerName()
    {
        return getServerInfo();
    }

    public int getSessionTimeout()
    {
        return 0;
    }

    public void setSessionTimeout(int aMinutes)
    {
        throw new UnsupportedOperationException("The context " + getServletContextName() + " has no sessions");
    }

    /**
     * Requests and responses of this context are UTF-8 and are not set otherwise.
     */
    public String getRequestCharacterEncoding()
    {
        return "UTF-8";
    }

    public void setRequestCharacterEncoding(String aEncoding)
    {
        throw new UnsupportedOperationException("The context " + getServletContextName() + " uses UTF-8 only");
    }

    public String getResponseCharacterEncoding()
    {
        return "UTF-8";
    }

    public void setResponseCharacterEncoding(String aEncoding)
    {
        throw new UnsupportedOperationException("The context " + getServletContextName() + " uses UTF-8 only");
    }
}
