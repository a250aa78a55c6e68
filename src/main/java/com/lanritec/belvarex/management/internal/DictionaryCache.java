package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * This class contains all static information for an MBean. Together with a number
 * of other classes, the MBean will get the static information from this class.
 */
public class DictionaryCache extends MBeanHelper
{
	private static final LogHelper oLog = new LogHelper(DictionaryCache.class);
	/**
	 * ModuleVersion.register runs once, when the class is first initialized. The returned string
	 * is kept so the registration happens as part of that initialization.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: DictionaryCache.java 1316 2009-11-25 21:22:19Z alpha $");

	private static final String MBEANMAJORVERSION = "1";
	private static final String MBEANMINORVERSION = "0";

	private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.DictionaryCacheAPI";
	private static final String MBEANNAME = "DictionaryCache";

	/**
	 * This field is static, so every instance of this class shares one category.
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
	 * Because Category is static, this changes the category reported by every DictionaryCache
	 * instance, not just this one.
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
	 * Operation Definitions for MBean DictionaryCache
	 */

	public String PropertyDefinitionCacheReport()
	{
		return invokeOperation(CLASSNAME, "PropertyDefinitionCacheReport", null, null);
	}

	public String ClearPropertyDefinitionCache()
	{
		// Clearing is done by the API; the returned XML carries the count of entries cleared.
		return invokeOperation(CLASSNAME, "ClearPropertyDefinitionCache", null, null);
	}

	public String ConclusionCacheInMemoryReport()
	{
		// Each operation passes CLASSNAME and an operation name as a string, so that name must
		// match the target method exactly. A rename on either side is not caught at compile time.
		return invokeOperation(CLASSNAME, "ConclusionCacheInMemoryReport", null, null);
	}

	public String ClearConclusionCacheInMemory()
	{
		return invokeOperation(CLASSNAME, "ClearConclusionCacheInMemory", null, null);
	}

	public String ConclusionCacheInDatabaseReport()
	{
		return invokeOperation(CLASSNAME, "ConclusionCacheInDatabaseReport", null, null);
	}

	public String ClearConclusionCacheInDatabase()
	{
		return invokeOperation(CLASSNAME, "ClearConclusionCacheInDatabase", null, null);
	}

	/**
	 * The sample flag is passed as a String, not a boolean. Whatever text the caller supplies is
	 * forwarded unchanged.
	 */
	public String ValidateConclusionCache(String aSampleOnly)
	{
		// The types list and the values list must have the same length and the same order. Entry i
		// of types describes entry i of obs.
		ArrayList<Class<?>> types = new ArrayList<Class<?>>();
		types.add(String.class);
		ArrayList<Object> obs = new ArrayList<Object>();
		obs.add(aSampleOnly);
		return invokeOperation(CLASSNAME, "ValidateConclusionCache", types, obs);
	}

	public String Summary()
	{
		return invokeOperation(CLASSNAME, "Summary", null, null);
	}

} // of DictionaryCache
