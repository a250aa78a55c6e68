package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class contains all static information for an MBean. Together with a number
 * of other classes, the MBean will get the static information from this class.
 */
public class ETierThreadManagement extends MBeanHelper
{
	private static final LogHelper oLog = new LogHelper(ETierThreadManagement.class);
	private static final String VERSION = ModuleVersion.register("$Id: ETierThreadManagement.java 596 2009-10-05 15:57:42Z bravo $");

	private static final String MBEANMAJORVERSION = "1";
	private static final String MBEANMINORVERSION = "0";

	private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.ETierThreadManagementAPI";
	private static final String MBEANNAME = "ETierThreadManagement";

	/**
	 * This field is static, so the category is shared by all instances.
	 */
	private static String Category = "Advanced";

	/*
	 * This method should be overridden to return the category, if the default is
	 * not ok. Remove this metod otherwise
	 */
	public String getCategory()
	{
		return Category;
	}

	/**
	 * This replaces the category for every ETierThreadManagement instance.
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
	 * Operation Definitions for MBean ETierThreadManagement
	 */

	public String ThreadStatus()
	{
		// This takes no arguments, so null is passed for both the types list and the values list.
		return invokeOperation(CLASSNAME, "ThreadStatus", null, null);
	}

	/**
	 * The dump is returned as whatever String the target operation produces. Nothing is formatted
	 * here.
	 */
	public String ETierThreadDump()
	{
		return invokeOperation(CLASSNAME, "ETierThreadDump", null, null);
	}

} // of ETierThreadManagement
