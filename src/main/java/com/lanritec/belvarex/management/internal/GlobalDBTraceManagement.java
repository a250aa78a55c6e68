package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * This class contains all static information for an MBean. Together with a number
 * of other classes, the MBean will get the static information from this class.
 */
public class GlobalDBTraceManagement extends MBeanHelper
{
	private static final LogHelper oLog = new LogHelper(GlobalDBTraceManagement.class);
	private static final String VERSION = ModuleVersion.register("$Id: GlobalDBTraceManagement.java 10316 2011-04-25 11:31:54Z delta $");

	private static final String MBEANMAJORVERSION = "1";
	private static final String MBEANMINORVERSION = "0";

	private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.GlobalDBTraceManagementAPI";
	private static final String MBEANNAME = "GlobalDBTraceManagement";

	/**
	 * This field is static, so the category is shared by every instance.
	 */
	private static String Category = "Logging and Tracing";

	/*
	 * This method should be overridden to return the category, if the default is
	 * not ok. Remove this metod otherwise
	 */
	public String getCategory()
	{
		return Category;
	}

	/**
	 * This changes the category for every GlobalDBTraceManagement instance.
	 */
	public void setCategory(String aCategory)
	{
		Category = aCategory;
	}

	/*
	 * Do not change this method.
	 */
	public String getName()
	{
		return MBEANNAME;
	}

	public String getMajorVersion()
	{
		return MBEANMAJORVERSION;
	}

	public String getMinorVersion()
	{
		return MBEANMINORVERSION;
	}

	/*
	 * Operation Definitions for MBean GlobalDBTraceManagement
	 */

	public String ShowGlobalDBTraceStatus()
	{
		return invokeOperation(CLASSNAME, "ShowGlobalDBTraceStatus", null, null);
	}

	/**
	 * Both flags are passed as Strings, in the order trace events, then dump stack trace. The
	 * result of invokeOperation is discarded, so callers get no status back.
	 */
	public void EnableGlobalDBTrace(String traceEvents, String dumpStackTrace)
	{
		ArrayList<Class<?>> types = new ArrayList<Class<?>>();
		types.add(String.class);
		types.add(String.class);
		ArrayList<Object> obs = new ArrayList<Object>();
		obs.add(traceEvents);
		obs.add(dumpStackTrace);
		invokeOperation(CLASSNAME, "EnableGlobalDBTrace", types, obs);
	}

	/**
	 * The returned String is discarded. Use ShowGlobalDBTraceStatus to confirm the new state.
	 */
	public void DisableGlobalDBTrace()
	{
		invokeOperation(CLASSNAME, "DisableGlobalDBTrace", null, null);
	}

} // of GlobalDBTraceManagement
