package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class contains all static information for an MBean. Together with a number
 * of other classes, the MBean will get the static information from this class.
 */
public class IndexManagement extends MBeanHelper
{
	private static final LogHelper oLog = new LogHelper(IndexManagement.class);
	private static final String VERSION = ModuleVersion.register("$Id: IndexManagement.java 596 2009-10-05 15:57:42Z bravo $");

	private static final String MBEANMAJORVERSION = "1";
	private static final String MBEANMINORVERSION = "0";

	private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.IndexManagementAPI";
	private static final String MBEANNAME = "IndexManagement";

	/**
	 * This field is static, so the category is shared by all instances.
	 */
	private static String Category = "Administration";

	/*
	 * This method should be overridden to return the category, if the default is
	 * not ok. Remove this metod otherwise
	 */
	public String getCategory()
	{
		return Category;
	}

	/**
	 * This changes the category for every IndexManagement instance.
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
	 * Operation Definitions for MBean IndexManagement
	 */

	public String BuildBelvaRexIndex()
	{
		return invokeOperation(CLASSNAME, "BuildBelvaRexIndex", null, null);
	}

	public String BuildWorkIndex()
	{
		return invokeOperation(CLASSNAME, "BuildWorkIndex", null, null);
	}

	public String BuildDataIndex()
	{
		return invokeOperation(CLASSNAME, "BuildDataIndex", null, null);
	}

	public String OptimizeBelvaRexIndex()
	{
		return invokeOperation(CLASSNAME, "OptimizeBelvaRexIndex", null, null);
	}

	public String indexingProgress()
	{
		return invokeOperation(CLASSNAME, "indexingProgress", null, null);
	}

	/**
	 * Each Build operation has a separate "Remote" variant with its own target name. The two are
	 * distinct operations, not aliases.
	 */
	public String BuildBelvaRexIndexRemote()
	{
		return invokeOperation(CLASSNAME, "BuildBelvaRexIndexRemote", null, null);
	}

	public String BuildWorkIndexRemote()
	{
		return invokeOperation(CLASSNAME, "BuildWorkIndexRemote", null, null);
	}

	public String BuildDataIndexRemote()
	{
		return invokeOperation(CLASSNAME, "BuildDataIndexRemote", null, null);
	}

	public String IndexerNodeName()
	{
		// Every operation here takes no arguments and passes null for both lists. The result is
		// returned unchanged as a String.
		return invokeOperation(CLASSNAME, "IndexerNodeName", null, null);
	}

} // of IndexManagement
