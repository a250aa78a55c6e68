package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class contains all static information for an MBean. Together with a number
 * of other classes, the MBean will get the static information from this class.
 */
public class ETierStaticContentManagement extends MBeanHelper {
	private static final LogHelper oLog = new LogHelper(ETierStaticContentManagement.class);
	private static final String VERSION = ModuleVersion.register("$Id: ETierStaticContentManagement.java 1503 2009-12-11 10:55:36Z charlie $");

	/**
	 * The major version is "2" here, while the other helpers in this package report "1".
	 */
	private static final String MBEANMAJORVERSION = "2";
	private static final String MBEANMINORVERSION = "0";

	private static final String MBEANNAME = "ETierStaticContentManagement";
	private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.ETierStaticContentManagementAPI";

	/**
	 * This field is static, so one setCategory call affects every instance.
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
	 * Operation Definitions for MBean ETierStaticContentManagement
	 */

	public String StaticContentDBStatistics() {
		return invokeOperation(CLASSNAME, "getStatistics", null, null);
	}

	/**
	 * This calls "deleteCache", lowercase, although the method name is capitalized. The string
	 * must match the target method's exact case.
	 */
	public String DeleteCache() {
		return invokeOperation(CLASSNAME, "deleteCache", null, null);
	}

	/**
	 * This calls a separate target operation from DeleteCache, "deleteCacheNoServiceExport". The
	 * two are not interchangeable.
	 */
	public String deleteCacheNoServiceExport() {
		return invokeOperation(CLASSNAME, "deleteCacheNoServiceExport", null, null);
	}

	public String DeleteLLC() {
		return invokeOperation(CLASSNAME, "deleteLLC", null, null);
	}

	public String GenerateReport()
	{
		return invokeOperation(CLASSNAME, "generateReport", null, null);
	}
} // of ETierStaticContentManagement
