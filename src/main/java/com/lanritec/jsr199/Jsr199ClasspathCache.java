/*
 * Keeps a process-wide registry of caches, keyed by name, for package listings, class names and,
 * optionally, class bytes. registerCache builds an entry and replaces any earlier one under the
 * same name. getCache returns the entry or null. The binary content map and the hit counter exist
 * only when Jsr199Bridge.useBinaryCacheFor approves the name, so both may be null. cleanup empties
 * every entry's maps before clearing the registry, and all three static methods synchronize on the
 * class.
 */
package com.lanritec.jsr199;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("rawtypes")
public class Jsr199ClasspathCache
{
	private static final String VERSION= ModuleVersion.register("$Id: Jsr199ClasspathCache.java 159801 2015-10-22 16:24:24Z jdoe $");
	private static final LogHelper oLog= new LogHelper(Jsr199ClasspathCache.class);

	private Jsr199ClasspathCache(String aName, Hashtable<String, ArrayList<String>> aPackages, Set<String> aClasses)
	{
		mPackagesCache= aPackages;
		mClassnameCache= aClasses;
		boolean useBinaryCache= Jsr199Bridge.useBinaryCacheFor(aName);
		mBinaryContentCache= useBinaryCache ? new Hashtable<>() : null;
		mCacheHits= useBinaryCache ? new AtomicInteger() : null;
	}

	/**
	 * Raw map from name to cache; reads and writes go through the static synchronized methods in
	 * addition to Hashtable's own locking.
	 */
	private static final Map gCacheDirectory= new Hashtable(256);
	
	/**
	 * These are the very maps handed to registerCache, so callers fill and read them directly, and
	 * cleanup also empties any reference a caller still holds.
	 */
	public final Hashtable<String, ArrayList<String>> mPackagesCache;
	public final Set<String>        mClassnameCache;
	public final Hashtable<String,byte[]> mBinaryContentCache;
	public final AtomicInteger      mCacheHits;
   
	
    public static synchronized Jsr199ClasspathCache getCache(String aName)
    {
    	Jsr199ClasspathCache instance= (Jsr199ClasspathCache)gCacheDirectory.get(aName);
    	return instance;
    }

    public static synchronized Jsr199ClasspathCache registerCache(String aName, Hashtable<String, ArrayList<String>> aPackages, Set<String> aClasses)
    {
    	Jsr199ClasspathCache cache= new Jsr199ClasspathCache(aName, aPackages, aClasses);
    	gCacheDirectory.put(aName, cache);
    	return cache;
    }
    
    public static synchronized void cleanup()
    {
    	Iterator itr= gCacheDirectory.values().iterator();
    	while(itr.hasNext())
    	{
    		Jsr199ClasspathCache entry= (Jsr199ClasspathCache)itr.next();
    		if (entry.mPackagesCache != null)
    		{
    			entry.mPackagesCache.clear();
    		}
    		if (entry.mClassnameCache != null)
    		{
    			entry.mClassnameCache.clear();
    		}
    		if (entry.mBinaryContentCache != null)
    		{
    			entry.mBinaryContentCache.clear();
    		}
    	}
    	gCacheDirectory.clear();
    }
    

	
	/**
	 * Reports 0 when binary caching was not enabled for this name; getCacheEntryCount does the
	 * same.
	 */
	public int getCacheHits()
	{
		return mCacheHits == null ? 0: mCacheHits.get();
	}
	
	public int getCacheEntryCount()
	{
		return mBinaryContentCache == null ? 0 : mBinaryContentCache.size();
	}
	
	/**
	 * Rough memory estimate per entry: a 10-character key holding 500 bytes adds 10*2 + 500 + 32 =
	 * 552.
	 */
	public int getCacheEstimatedSize()
	{
		int estimatedSize= 0;
		if (mBinaryContentCache != null)
		{
			Iterator iter= mBinaryContentCache.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry= (Map.Entry)iter.next();
				estimatedSize+= ((String)entry.getKey()).length() * 2; // 2 bytes per Java string character
				estimatedSize+= ((byte[])entry.getValue()).length;
				estimatedSize+= 32; // estimate 32 bytes per map entry
			}
		}
		return estimatedSize;
	}

}
