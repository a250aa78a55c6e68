/*
 * Exposes garbage-collector and log-usage operations as MBean methods. Each operation method
 * forwards to the inherited invokeOperation, passing the CLASSNAME string, an operation name and
 * two lists: the parameter types and the argument values. Operations without arguments pass null
 * for both lists, while the others add one String.class entry per argument, in the same order as
 * the values. The name, version and category getters describe the MBean itself.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * This class contains all static information for an MBean. Together with a number
 * of other classes, the MBean will get the static information from this class.
 */
public class GarbageCollectorAndLogUsage extends MBeanHelper
{
	private static final LogHelper oLog = new LogHelper(GarbageCollectorAndLogUsage.class);
	/**
	 * The register call runs once, when the class is initialised, and VERSION keeps whatever it
	 * returns.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: GarbageCollectorAndLogUsage.java 596 2009-10-05 15:57:42Z bravo $");

	private static final String MBEANMAJORVERSION = "2";
	private static final String MBEANMINORVERSION = "0";

	/**
	 * Every invokeOperation call in this class passes this name together with an operation name
	 * string.
	 */
	private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.GarbageCollectorAndLogUsageAPI";
	private static final String MBEANNAME = "GarbageCollectorAndLogUsage";

	/**
	 * Category is static and not final, so all instances share it: setCategory on one instance
	 * changes what getCategory returns on every other.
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

	public void setCategory(String aCategory)
	{
		// Any value, null included, is stored as given with no check.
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
	 * Operation Definitions for MBean GarbageCollectorAndLogUsage
	 */

	public String getStartupInfo()
	{
		return invokeOperation(CLASSNAME, "getStartupInfo", null, null);
	}

	/**
	 * The types and obs lists are filled in step, so the Nth type describes the Nth value. Adding
	 * or reordering a parameter means changing both lists together.
	 */
	public String GarbageCollectorView(String aLogFile, String aJVMStartTime, String aStartTime, String aStopTime)
	{
		ArrayList<Class<?>> types = new ArrayList<Class<?>>();
		types.add(String.class);
		types.add(String.class);
		types.add(String.class);
		types.add(String.class);
		ArrayList<Object> obs = new ArrayList<Object>();
		obs.add(aLogFile);
		obs.add(aJVMStartTime);
		obs.add(aStartTime);
		obs.add(aStopTime);
		return invokeOperation(CLASSNAME, "GarbageCollectorView", types, obs);
	}

	/**
	 * Sends the same four arguments in the same order as GarbageCollectorView; only the operation
	 * name differs.
	 */
	public String GarbageCollectorReport(String aLogFile, String aJVMStartTime, String aStartTime, String aStopTime)
	{
		ArrayList<Class<?>> types = new ArrayList<Class<?>>();
		types.add(String.class);
		types.add(String.class);
		types.add(String.class);
		types.add(String.class);
		ArrayList<Object> obs = new ArrayList<Object>();
		obs.add(aLogFile);
		obs.add(aJVMStartTime);
		obs.add(aStartTime);
		obs.add(aStopTime);
		return invokeOperation(CLASSNAME, "GarbageCollectorReport", types, obs);
	}

	public String Collect()
	{
		return invokeOperation(CLASSNAME, "Collect", null, null);
	}

	/**
	 * The three values go in the order node ID, start date, stop date.
	 */
	public String LogUsageByDayForNodeID(String aNodeID, String aStartDate, String aStopDate)
	{
		ArrayList<Class<?>> types = new ArrayList<Class<?>>();
		types.add(String.class);
		types.add(String.class);
		types.add(String.class);
		ArrayList<Object> obs = new ArrayList<Object>();
		obs.add(aNodeID);
		obs.add(aStartDate);
		obs.add(aStopDate);
		return invokeOperation(CLASSNAME, "LogUsageByDayForNodeID", types, obs);
	}

	public String LogUsageView(String aNodename, String aStartTime, String aStopTime)
	{
		ArrayList<Class<?>> types = new ArrayList<Class<?>>();
		types.add(String.class);
		types.add(String.class);
		types.add(String.class);
		ArrayList<Object> obs = new ArrayList<Object>();
		obs.add(aNodename);
		obs.add(aStartTime);
		obs.add(aStopTime);
		return invokeOperation(CLASSNAME, "LogUsageView", types, obs);
	}

	/**
	 * LogUsageView and LogUsageReport build identical lists and differ only in the operation name.
	 */
	public String LogUsageReport(String aNodename, String aStartTime, String aStopTime)
	{
		ArrayList<Class<?>> types = new ArrayList<Class<?>>();
		types.add(String.class);
		types.add(String.class);
		types.add(String.class);
		ArrayList<Object> obs = new ArrayList<Object>();
		obs.add(aNodename);
		obs.add(aStartTime);
		obs.add(aStopTime);
		return invokeOperation(CLASSNAME, "LogUsageReport", types, obs);
	}

	/**
	 * Here the node name is the second value, between log file and JVM start time. In the garbage
	 * collector operations, JVM start time comes directly after the log file.
	 */
	public String ComparisonView(String aLogFile, String aNodename, String aJVMStartTime, String aStartTime, String aStopTime)
	{
		ArrayList<Class<?>> types = new ArrayList<Class<?>>();
		types.add(String.class);
		types.add(String.class);
		types.add(String.class);
		types.add(String.class);
		types.add(String.class);
		ArrayList<Object> obs = new ArrayList<Object>();
		obs.add(aLogFile);
		obs.add(aNodename);
		obs.add(aJVMStartTime);
		obs.add(aStartTime);
		obs.add(aStopTime);
		return invokeOperation(CLASSNAME, "ComparisonView", types, obs);
	}

	public String ComparisonReport(String aLogFile, String aNodename, String aJVMStartTime, String aStartTime, String aStopTime)
	{
		ArrayList<Class<?>> types = new ArrayList<Class<?>>();
		types.add(String.class);
		types.add(String.class);
		types.add(String.class);
		types.add(String.class);
		types.add(String.class);
		ArrayList<Object> obs = new ArrayList<Object>();
		obs.add(aLogFile);
		obs.add(aNodename);
		obs.add(aJVMStartTime);
		obs.add(aStartTime);
		obs.add(aStopTime);
		// The String from invokeOperation is returned to the caller unchanged.
		return invokeOperation(CLASSNAME, "ComparisonReport", types, obs);
	}
}
