package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *  This MBean is a report runner
 */
public class Reports extends MBeanHelper
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: Reports.java,v 1.8 2007/04/19 18:25:04 devuser Exp $");

	private static final String MBEANMAJORVERSION = "2";
	private static final String MBEANMINORVERSION = "0";
	/**
	 * Every operation here is forwarded by name to this class's static methods, so method names
	 * below must match ReportsAPI exactly.
	 */
	private static final String CLASSNAME = "com.lanritec.belvarex.management.ReportsAPI";
	private static final String MBEANNAME = "Reports";
	/**
	 * Category is static, so setting it on any instance changes the value every instance returns.
	 */
	private static String Category = "Advanced";

	public String getCategory()
	{
		return Category;
	}

	public void setCategory(String aCategory)
	{
		// Assigning through "this" still writes the shared static field.
		this.Category = aCategory;
	}

	public String getName()
	{
		return MBEANNAME;
	}

	/**
	 * Returns the major version of the MBean
	 *
	 * @return version
	 */
	public String getMajorVersion()
	{
		return MBEANMAJORVERSION;
	}

	/**
	 * Returns the minor version of the MBean
	 *
	 * @return version
	 */
	public String getMinorVersion()
	{
		return MBEANMINORVERSION;
	}

	/**
	 * DatabaseClassReport
	 *
	 * this method invokes the DatabaseClassReport report method
	 *
	 * @return    the XML output string
	 */
	public String DatabaseClassReport()
	{
		// Both trailing arguments are null because the target report methods take no parameters.
		return invokeOperation(CLASSNAME, "DatabaseClassReport", null, null);
	}

	/**
	 * DatabaseNameReport
	 *
	 * this method invokes the DatabaseNameReport report method
	 *
	 * @return    the XML output string
	 */
	public String DatabaseNameReport()
	{
		return invokeOperation(CLASSNAME, "DatabaseNameReport", null, null);
	}

	/**
	 * DatabaseTableReport
	 *
	 * this method invokes the DatabaseTableReport report method
	 *
	 * @return    the XML output string
	 */
	public String DatabaseTableReport()
	{
		return invokeOperation(CLASSNAME, "DatabaseTableReport", null, null);
	}

	/**
	 * LockReport
	 *
	 * this method invokes the LockReport report method
	 *
	 * @return    the XML output string
	 */
	public String LockReport()
	{
		return invokeOperation(CLASSNAME, "LockReport", null, null);
	}

	/**
	 * DeclarativeReport
	 *
	 * this method invokes the DeclarativeReport report method
	 *
	 * @return    the XML output string
	 */
	public String DeclarativeReport()
	{
		return invokeOperation(CLASSNAME, "DeclarativeReport", null, null);
	}

	/**
	 * LocalizationCacheReport
	 *
	 * this method invokes the LocalizationCacheReport report method
	 *
	 * @return    the XML output string
	 */
	public String LocalizationCacheReport()
	{
		return invokeOperation(CLASSNAME, "LocalizationCacheReport", null, null);
	}

	/**
	 * FactoryReports
	 *
	 * this method invokes the FactoryReports report method
	 *
	 * @return    the XML output string
	 */
	public String FactoryReports()
	{
		return invokeOperation(CLASSNAME, "FactoryReports", null, null);
	}

	/**
	 * RulesetVersionReport
	 *
	 * this method retrieves a list of ruleset versions
	 *
	 * @return    the XML output string
	 */
	public String RulesetVersionReport()
	{
		return invokeOperation(CLASSNAME, "RulesetVersionReport", null, null);
	}
}
