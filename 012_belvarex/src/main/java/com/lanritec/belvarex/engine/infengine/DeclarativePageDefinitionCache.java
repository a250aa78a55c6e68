package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.authorization.context.GlobalContextCache;
import com.lanritec.belvarex.priv.IRegisteredInstance;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is a cache of DeclarativePageDefinition instances. It assumes that
 * the rule definitions are immutable.
 * 
 */
public class DeclarativePageDefinitionCache implements IRegisteredInstance
{
	public static final String COPYRIGHT = "Copyright (c) 2006 Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageDefinitionCache.java,v 1.3 2006/04/26 21:10:14 devuser Exp $");

	static DeclarativePageDefinitionCache gCache = new DeclarativePageDefinitionCache();
	
	/**
	 * Sentinel cached for keys with no matching rule, so repeated misses skip the database;
	 * callers never receive it.
	 */
	static DeclarativePageDefinition gRDPNotFound = new DeclarativePageDefinition();

	private HashMap mCachedInstances = new HashMap();

	private HashMap mInstancesByApplication = new HashMap();

	static DeclarativePageDefinition getDefinition(String aApplicationName, String aApplicationVersion, String aPageName)
	{
		if (aApplicationName == null || aApplicationName.length() == 0 || aApplicationVersion == null
				|| aApplicationVersion.length() == 0 || aPageName == null || aPageName.length() == 0)
			throw new InvalidParameterException("aApplicationName, aApplicationVersion, and aPageName", 
					"DeclarativePageDefinitionCache", "getDefinition()", "cannot be null or empty");

		DeclarativePageDefinition def = gRDPNotFound;
		String appName = aApplicationName;
		String appVersion = aApplicationVersion;
		// crawl up application chain until we find a page definition that matches (or not)
		while (def == gRDPNotFound)
		{
			StringBuffer buff = StringBufferFactory.acquire(256);
			// construct cache entry key
			buff.append(appName).append(appVersion).append(aPageName);
			String cacheEntryKey = StringBufferFactory.exchangeForString(buff);
			cacheEntryKey = StringUtils.toUpperCase(null, cacheEntryKey);
			// Lookup and load are not one atomic step; two threads missing the same key may both
			// load it, and the later put wins.
			synchronized (gCache)
			{
				def = (DeclarativePageDefinition) gCache.mCachedInstances.get(cacheEntryKey);
			}
			if (def == null)
			{
				def = gCache.loadAndCacheDefinition(cacheEntryKey, appName, appVersion, aPageName);
			}
			// On a miss, the search moves on to the application this one depends on, until a
			// definition is found or the chain ends.
			if (def != gRDPNotFound) break;


			// find the application we depend on
			buff = StringBufferFactory.acquire(256);
			buff.append(appName).append(' ').append(appVersion);
			String dependsOnAppAndVersion = GlobalContextCache.getAppDependedOn(StringBufferFactory.exchangeForString(buff));

			if (dependsOnAppAndVersion == null) break;
			// decompose the application string
			int seperator = dependsOnAppAndVersion.indexOf(' ');
			appName = dependsOnAppAndVersion.substring(0, seperator);
			appVersion = dependsOnAppAndVersion.substring(seperator + 1);

		}
			
		return (def == gRDPNotFound) ? null : def;
	}

	public static DeclarativePageDefinition getDefinition(int aScope, String aApplicationName,
			String aApplicationVersion, String aPageName)
	{
		if (aScope != DeclarativePageDefinition.SCOPE_APPLICATION && aScope != DeclarativePageDefinition.SCOPE_REQUESTOR
				&& aScope != DeclarativePageDefinition.SCOPE_THREAD)
			throw new InvalidParameterException("aScope", "DeclarativePageDefinitionCache", "getDefinition()",
					"unknown scope " + aScope);

		DeclarativePageDefinition def = getDefinition(aApplicationName, aApplicationVersion, aPageName);

		// A definition whose scope differs from the requested one is reported as not found rather
		// than as an error.
		if ((def != null) && (def.getScope() != aScope))
			def = null;
		return def;
	}
	
	/**
	 * @param aCacheEntryKey The key we will use to identify cached rule instances
	 * @param aApplicationName name of the application for the RDP rule
	 * @param aApplicationVersion version of the application for the RDP rule
	 * @param aPageName name of the page defined by the rule instance
	 * @return the rule RDP rule defined by aApplicationName, aApplicationVersion
	 *         and aPageName; will be gRDPNotFound if there is no RDP rule
	 */
	private DeclarativePageDefinition loadAndCacheDefinition(String aCacheEntryKey, String aApplicationName,
			String aApplicationVersion, String aPageName)
	{
		HashStringMap keys = new HashStringMap();
		keys.putString("pxObjClass", "Rule-Declare-Pages");
		keys.putString("pyApplicationName", aApplicationName);
		keys.putString("pyApplicationVersion", aApplicationVersion);
		keys.putString("pyPageName", aPageName);
		ClipboardPage instance = null;
		PRThread thread = ThreadContainer.get();
		try
		{
			// Without a thread context the database is not queried and the key is cached as not
			// found.
			if (thread != null) instance = thread.getDatabase().open(keys, false);
		}
		catch (DatabaseException ex)
		{
			throw new PRRuntimeException("caught DatabaseException while trying to open Rule-Declare-Pages "
					+ aApplicationName + "!" + aApplicationVersion + "!" + aPageName + ": " + ex.getMessage());
		}
		DeclarativePageDefinition def = null;
		if (instance == null)
			def = gRDPNotFound;
		else
			def = DeclarativePageDefinitionFactory.acquire(instance);
		// cache the declarative page definition
		synchronized (this)
		{
			mCachedInstances.put(aCacheEntryKey, def);
			// For the sentinel, the application key and page name are null, so it is filed under a
			// null key in both maps.
			HashMap appMap = (HashMap)mInstancesByApplication.get(def.getApplicationKey());
			// cache the page definition in the application hashtable
			if (appMap == null) 
			{
				appMap = new HashMap();
				mInstancesByApplication.put(def.getApplicationKey(), appMap);
			}
			appMap.put(def.getPageName(), def);
		}
		return def;
	}

	/**
	 * Currently does nothing; cached definitions are not updated on change.
	 * 
	 * @param aInstance the changed instance
	 */
	public static void noteChange(ClipboardPage aInstance) 
	{
	}

	// Singleton methods
	
	public static void pzInitializeSelf()
	{
		gCache = new DeclarativePageDefinitionCache();
		gRDPNotFound = new DeclarativePageDefinition();
	}
	
	public DeclarativePageDefinitionCache()
	{
		ShutdownHandlerRegistry.registerSingleton(this);
	}
	
	public void pzRemoveSelf()
	{
		mCachedInstances = null;
		mInstancesByApplication = null;
		gCache = null;
		gRDPNotFound = null;
	}

	public synchronized void pzShutdown()
	{
		// Only mCachedInstances is emptied; mInstancesByApplication still holds the released
		// definitions.
		for(Iterator iter = mCachedInstances.values().iterator(); iter.hasNext();)
		{
			DeclarativePageDefinitionFactory.release((DeclarativePageDefinition)iter.next());
		}
		mCachedInstances.clear();
	}

}
