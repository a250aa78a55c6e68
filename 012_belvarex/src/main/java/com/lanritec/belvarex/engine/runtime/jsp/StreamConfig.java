package com.lanritec.belvarex.engine.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Implementation of <code>ServletConfig</code> for use by non-interactive
 * streams. No init parameter support provided. Read-only implementation.
 */
public class StreamConfig implements ServletConfig
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: StreamConfig.java,v 1.2 2006/04/26 21:10:58 jsmith Exp $");

	/**
	 * Get a human-readable servlet name.
	 * 
	 * @return Human-readable servlet name.
	 */
	public String getServletName()
	{
		// Fixed name; one shared instance serves every non-interactive stream.
		return "BelvaRex Non-Interactive Stream Generation Servlet";
	}

	public ServletContext getServletContext()
	{
		return StreamContext.NONINTERACTIVE;
	}

	/**
	 * Servlet init parameters are not supported for <code>NonInteractive</code>
	 * streams.
	 * 
	 * @return null
	 */
	public String getInitParameter(String aName)
	{
		return null;
	}

	public Enumeration getInitParameterNames()
	{
		return HashMapEnumeration.EMPTY_ENUMERATION;
	}

	/**
	 * Private so NONINTERACTIVE stays the only instance.
	 */
	private StreamConfig()
	{
		super();
	}

	/**
	 * Must be initialized after any other statics it needs; it has none.
	 */
	public static final StreamConfig NONINTERACTIVE = new StreamConfig();
}
