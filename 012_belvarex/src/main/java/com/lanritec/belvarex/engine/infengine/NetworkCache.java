/*
 * Keeps one static map, shared by every caller, from each NetworkCacheEntry's digest key to the
 * entry itself. addEntry files an entry under getKey(), so a later entry with an equal key
 * replaces the earlier one. getEntry stamps the last-access time on a hit, while containsKey
 * leaves it untouched.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Repository for NetworkCacheEntry objects
 * <p>
 */
public class NetworkCache
{
	public static final java.lang.String COPYRIGHT = "Copyright (c) 2006  Example Software Inc.";
	public static final java.lang.String VERSION = ModuleVersion.register( "$Id: NetworkCache.java,v 1.4 2006/04/26 21:10:14 jdoe Exp $" );
	private static final LogHelper oLog = new LogHelper(NetworkCache.networkCacheClass == null ? (NetworkCache.networkCacheClass = loadClass("com.lanritec.belvarex.engine.infengine.NetworkCache")) : NetworkCache.networkCacheClass);

	/**
	 * Synchronized so each single put, get or remove is atomic; a containsKey followed by getEntry
	 * is two calls and is not atomic as a pair.
	 */
	private static final Map mEntryCache = Collections.synchronizedMap( new HashMap() );

	static void addEntry( NetworkCacheEntry aEntry )
	{
		String key = aEntry.getKey();
		mEntryCache.put( key, aEntry );
	}

	static boolean clearEntry( String aKey )
	{
		// True only if an entry was stored under aKey before the call.
		return (mEntryCache.remove(aKey) != null);
	}

	static NetworkCacheEntry getEntry( String aKey )
	{
		NetworkCacheEntry nce = (NetworkCacheEntry)mEntryCache.get( aKey );

		if ( nce != null )
		{
			nce.updateLastAccess();
		}

		return nce;
	}

	static boolean containsKey( String aKey )
	{
		return mEntryCache.containsKey( aKey );
	}

	static void clear()
	{
		mEntryCache.clear();
	}

	static Class networkCacheClass;
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
