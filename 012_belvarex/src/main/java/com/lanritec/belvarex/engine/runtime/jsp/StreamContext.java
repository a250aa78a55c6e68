package com.lanritec.belvarex.engine.runtime.jsp;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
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
 * Singleton implementation of <code>ServletContext</code> for non-interactive
 * streams.
 */
public class StreamContext implements ServletContext
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: StreamContext.java,v 1.3 2006/04/26 21:10:57 jsmith Exp $");

	/** This class does not allow multiple "contexts" (or context paths). */
	public ServletContext getContext(String aURIPath)
	{
		return null;
	}

	/** We only implement at the level of the 2.3 servlet API. */
	public int getMajorVersion()
	{
		return 2;
	}

	/** We only implement at the level of the 2.3 servlet API. */
	public int getMinorVersion()
	{
		return 3;
	}

	/** No understanding of MIME types is provided. */
	public String getMimeType(String aFile)
	{
		return null;
	}

	/**
	 * No static resources (HTML, JavaScript, CSS, etc.) supported by
	 * <code>NonInteractive</code> streams.
	 */
	public Set getResourcePaths(String aPath)
	{
		return null;
	}

	/**
	 * No static resources (HTML, JavaScript, CSS, etc.) supported by
	 * <code>NonInteractive</code> streams.
	 */
	public URL getResource(String aPath) throws MalformedURLException
	{
		return null;
	}

	/**
	 * No static resources (HTML, JavaScript, CSS, etc.) supported by
	 * <code>NonInteractive</code> streams.
	 */
	public InputStream getResourceAsStream(String aPath)
	{
		return null;
	}

	/** Returns the <code>NonInteractive</code> request dispatcher for any path. */
	public RequestDispatcher getRequestDispatcher(String aPath)
	{
		return StreamRequestDispatcher.NONINTERACTIVE;
	}

	/** NonInteractive streams don't have real stream/servlet names */
	public RequestDispatcher getNamedDispatcher(String aName)
	{
		return null;
	}

	public Servlet getServlet(String aName) throws ServletException
	{
		return null;
	}

	public Enumeration getServlets()
	{
		return HashMapEnumeration.EMPTY_ENUMERATION;
	}

	public Enumeration getServletNames()
	{
		return HashMapEnumeration.EMPTY_ENUMERATION;
	}

	public void log(String aMessage)
	{
		oLog.info(aMessage);
	}

	public void log(Exception aException, String aMessage)
	{
		oLog.info(aMessage, aException);
	}

	public void log(String aMessage, Throwable aThrowable)
	{
		oLog.info(aMessage, aThrowable);
	}

	public String getRealPath(String aPath)
	{
		return null;
	}

	public String getServerInfo()
	{
		return oSystemInfo;
	}

	public String getInitParameter(String aName)
	{
		// NonInteractive streams have no direct servlet configuration.
		return null;
	}

	public Enumeration getInitParameterNames()
	{
		return HashMapEnumeration.EMPTY_ENUMERATION;
	}

	public Object getAttribute(String aName)
	{
		synchronized (mAttributes)
		{
			return mAttributes.get(aName);
		}
	}

	public Enumeration getAttributeNames()
	{
		synchronized (mAttributes)
		{
			return new HashMapEnumeration(new HashMap(mAttributes));
		}
	}

	public void setAttribute(String aName, Object aValue)
	{
		synchronized (mAttributes)
		{
			mAttributes.put(aName, aValue);
		}
	}

	public void removeAttribute(String aName)
	{
		synchronized (mAttributes)
		{
			mAttributes.remove(aName);
		}
	}

	public String getServletContextName()
	{
		// NonInteractive streams have no direct servlet configuration - keep simple
		// and just use "BelvaRex" as context name
		return "BelvaRex";
	}

	/**
	 * Shared by every stream through the singleton; all access is synchronized on this map.
	 */
	private final HashMap mAttributes = new HashMap();

	private StreamContext()
	{
		super();

		// Exposes the configured temp path under the standard servlet attribute name for JSP code
		// that expects it.
		mAttributes.put("javax.servlet.context.tempdir", new File(Settings.getTempPath()));
	}

	/**
	 * All three log overloads write at info level, including those carrying an exception.
	 */
	private static final LogHelper oLog = new LogHelper(StreamContext.class);

	private static final String oSystemInfo;

	/**
	 * Runs once at class load; a non-numeric build version makes parseInt throw and the class fail
	 * to load.
	 */
	static
	{
		final StringBuffer sbInfoBuilder = StringBufferFactory.acquire();
		sbInfoBuilder.append("BelvaRex/");
		// Parsing normalizes the version, for example "05" is printed as 5.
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

		oSystemInfo = StringBufferFactory.exchangeForString(sbInfoBuilder);
	}

	/**
	 * Declared after oLog and oSystemInfo so the static block has run before the constructor uses
	 * them.
	 */
	public static final StreamContext NONINTERACTIVE = new StreamContext();
}
