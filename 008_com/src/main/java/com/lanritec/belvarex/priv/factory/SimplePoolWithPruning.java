package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.MostRecentlyUsedMap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This is a simple mapping collection class for implementing a pool of named
 * Objects by a particular type. 
 */
public abstract class SimplePoolWithPruning
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Acme Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: SimplePoolWithPruning.java,v 1.7 2006/06/14 13:23:41 devthree Exp $");
	
	/**
	 * Instance fields for class instance management of object pools.
	 * The MRU has access to a pool size and a minimum prune-candidate age.
	 */
	protected MostRecentlyUsedMap mPool;
	protected String mTypeName;
	protected long mReuseCount;
	protected long mNotFoundCount;

	/**
	 * Since multiple factories may be created for the same type, we sometimes
	 * want to report on all instances of a particular type of factory.  To do
	 * this we cache all the specific factory instances and the reporting method
	 * traverses through these returning the instance report for each factory.
	 */
	private static final Set gRegisteredInstances = new HashSet(5);
	
	/**
	 * Not supported; subclasses must supply the pool settings.
	 */
	private SimplePoolWithPruning()
	{
	}
	
	/**
	 * Minimal constructor for singleton class.
	 * @param aMaxSize Maximum capacity of the pool.
	 * @param aMinPruningAge	Minimum age before instances become eligible for pruning.
	 * @param aType		Type name of pooled objects.
	 * @param aLoggingContext	Logging context for events recorded by the pool.
	 */
	protected SimplePoolWithPruning(int aMaxSize, int aMinPruningAge,
									String aType, LogHelper aLoggingContext)
	{
		mTypeName = aType;
		// Configuration for the map is keyed by the pool type under "collections/mru/".
		mPool = new MostRecentlyUsedMap("collections/mru/"+aType,
										aMaxSize, aMinPruningAge,
										aLoggingContext);
		mReuseCount = 0;
		mNotFoundCount = 0;
		
		/**
		 *  Add the factory instances to the cache of all factory instances:
		 */
		synchronized (gRegisteredInstances)
		{
			gRegisteredInstances.add(this);
		}
	}
	
	/**
	 * Returns an object, if available, that matches the key for the pool.
	 * 
	 * @param aKey Key for the object to find.
	 * @return		Object to use or null, if a new one needs to be created.
	 */
	protected MostRecentlyUsedEntry getObject(Object aKey)
	{
		MostRecentlyUsedEntry result = null;
		// The counters change only under the map's lock, which keeps them consistent with report.
		synchronized (mPool)
		{
			result = (MostRecentlyUsedEntry)mPool.get(aKey);
			if (result == null)
				mNotFoundCount++;
			else
				mReuseCount++;
		}
		return result;
	}
	
	/**
	 * Places an object in the pool by a particular key.
	 * @param aKey		Key for the object being pooled.
	 * @param aObject	Object to place in the pool.
	 */
	protected void putObject(Object aKey, MostRecentlyUsedEntry aObject)
	{
		synchronized (mPool)
		{
			mPool.put(aKey, aObject);
		}
	}

	/**
	 * Removes the entry for the given key from the pool.
	 * @param aKey Key for the object being pooled to prune.
	 * @return True if key was found.
	 */
	protected boolean pruneObject(Object aKey)
	{
		boolean rc;
		synchronized(mPool)
		{
			// A stored null value would count the same as an absent key.
			rc = (mPool.remove(aKey) != null);
		}
		return rc;
	}

	/**
	 * Clear all the instances in this pool.
	 */
	protected void clearAll()
	{
		synchronized(mPool)
		{
			// The counters reset together with the contents, so the report starts fresh.
			mPool.clear();
			mNotFoundCount = 0;
			mReuseCount = 0;
		}
	}
	
	/**
	 * Report just gathers the metrics for this particular pool, but
	 * does so thread-safely.
	 * @return	String representation of the instrumentation metrics report.
	 */
	protected String report()
	{
		StringBuffer report = StringBufferFactory.acquire(1024);
		
		report.append("\n\n");
		report.append(mTypeName);
		report.append("Pool Report\n\n");	
		report.append("  Limit      Current  Requests    Reused  NotFound\n ");
		
		synchronized (mPool)
		{
			// This column shows the map's starting capacity, not its current limit.
			AbstractContainerFactory.format(report, mPool.getStartingCapacity(), 10, "-");
			AbstractContainerFactory.format(report, mPool.size(), 10, "-");
			AbstractContainerFactory.format(report, mReuseCount + mNotFoundCount, 10, "-");
			AbstractContainerFactory.format(report, mReuseCount, 10, "-");
			AbstractContainerFactory.format(report, mNotFoundCount, 10, "-");
		}
		report.append("\n");
		
		return StringBufferFactory.exchangeForString(report);
	}
	
	/**
	 * Static method to report on all instances.
	 * @return	String representation of the instrumentation metrics report.
	 */
	public static String getReport()
	{
		StringBuffer report = StringBufferFactory.acquire(8192);

		/**
		 * Synchronize iteration over the registered pools.
		 */
		synchronized (gRegisteredInstances)
		{
			Iterator itr = gRegisteredInstances.iterator();
			while (itr.hasNext())
			{
				SimplePoolWithPruning sf = (SimplePoolWithPruning)itr.next();
				report.append(sf.report());
			}
		}
		return StringBufferFactory.exchangeForString(report);
	}
}
