package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * This class contains all static information for an MBean. Together with a number
 * of other classes, the MBean will get the static information from this class.
 */
public class ETierRuntimeEnvironment extends MBeanHelper
{
	private static final LogHelper oLog = new LogHelper(ETierRuntimeEnvironment.class);
	private static final String VERSION = ModuleVersion.register("$Id: ETierRuntimeEnvironment.java 596 2009-10-05 15:57:42Z bravo $");

	private static final String MBEANMAJORVERSION = "1";
	private static final String MBEANMINORVERSION = "0";

	private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.ETierRuntimeEnvironmentAPI";
	private static final String MBEANNAME = "ETierRuntimeEnvironment";

	/**
	 * This field is static and shared. Calling setCategory on any instance changes the value for
	 * all instances.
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
	 * This changes the category for every ETierRuntimeEnvironment instance, because Category is
	 * static.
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
	 * Operation Definitions for MBean ETierRuntimeEnvironment
	 */

	public String RuntimeEnvironmentInfo()
	{
		return invokeOperation(CLASSNAME, "RuntimeEnvironmentInfo", null, null);
	}

	/**
	 * The class name is forwarded as a String. No lookup or validation happens here, so any text,
	 * including null, is passed through unchanged.
	 */
	public String LookupJavaClass(String aClass)
	{
		// The single String entry in types pairs with the single aClass entry in obs. The two
		// lists must stay aligned if parameters are added.
		ArrayList<Class<?>> types = new ArrayList<Class<?>>();
		types.add(String.class);
		ArrayList<Object> obs = new ArrayList<Object>();
		obs.add(aClass);
		return invokeOperation(CLASSNAME, "LookupJavaClass", types, obs);
	}

  public String JAXPImplementationClassesInfo()
  {
    return invokeOperation(CLASSNAME, "JAXPImplementationClassesInfo", null, null);
  }

} // of ETierRuntimeEnvironment
