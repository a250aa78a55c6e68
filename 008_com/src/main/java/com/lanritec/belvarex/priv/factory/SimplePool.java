package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This is a simple mapping collection class for implementing a pool of named
 * Objects by a particular type. 
 */
public abstract class SimplePool
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Acme Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: SimplePool.java,v 1.9 2006/04/26 21:06:17 devtwo Exp $");
	
	/**
	 * Static fields shared by all instances.
	 */
	private static final LogHelper oLog = new LogHelper(SimplePool.class);
	
	/**
	 * Instance fields for class instance management of object pools
	 */
	protected HashMap mPool;
	protected int mMaxSize;
	protected String mTypeName;
	protected long mReuseCount;
	protected long mNotFoundCount;
	protected boolean mInShutdown;

	/**
	 * Since multiple factories may be created for the same type, we sometimes
	 * want to report on all instances of a particular type of factory.  To do
	 * this we cache all the specific factory instances and the reporting method
	 * traverses through these returning the instance report for each factory.
	 */
	private static final Set gRegisteredInstances = new HashSet(5);
	
	/**
	 * Registers the shutdown handler for all pools when the class is loaded.
	 */
	static
	{
		// Runs at class load, so the static shutdown handler is registered before any pool exists.
		pzInitializeSelf();
	}
	
	/**
	 * Registers shutdownAllFactories as a shutdown handler.
	 */
	public static final void pzInitializeSelf()
	{
		final Method shutdownMethod = ShutdownHandlerRegistry.getHandlerMethod(SimplePool.class,
																			   "shutdownAllFactories");
		ShutdownHandlerRegistry.register(shutdownMethod, null, "pzInitializeSelf");
	}
	
	public static final void shutdownAllFactories()
	{
		synchronized (gRegisteredInstances)
		{
			// This only forgets the registered pools for reporting purposes. Each pool's own
			// shutdown is registered separately in its constructor.
			gRegisteredInstances.clear();
		}
	}

	/**
	 * Not supported; subclasses must supply a size and type.
	 */
	private SimplePool()
	{
	}
	
	/**
	 * Minimal constructor for singleton class.
	 * @param aMaxSize	Maximum size of the pool.
	 * @param aType		Type name of pooled objects.
	 */
	protected SimplePool(int aMaxSize, String aType)
	{
		mMaxSize = aMaxSize;
		mTypeName = aType;
		mPool = new HashMap(aMaxSize);
		mReuseCount = 0;
		mNotFoundCount = 0;
		mInShutdown = false;
		
		/**
		 *  Add the factory instances to the cache of all factory instances:
		 */
		synchronized (gRegisteredInstances)
		{
			// Every pool stays registered, and so reachable, until shutdownAllFactories clears the
			// set.
			gRegisteredInstances.add(this);
		}
		/**
		 * Register this pool's shutdown method.
		 */
		final Method shutdownMethod = ShutdownHandlerRegistry.getHandlerMethod(getClass(), "shutdown");
		// getClass() resolves to the concrete subclass, so the handler is looked up on it.
		ShutdownHandlerRegistry.register(shutdownMethod, this);
	}
	
	/**
	 * Returns an object, if available, that matches the key for the pool.
	 * @param aKey	Key for the object to find.
	 * @return		Object to use or null, if a new one needs to be created.
	 */
	protected Object getObject(Object aKey)
	{
		Object result = null;
		synchronized (mPool)
		{
			result = mPool.get(aKey);
			if (result == null)
				mNotFoundCount++;
			else
				mReuseCount++;
		}
		return result;
	}
	
	/**
	 * Places an object in the pool by a particular key unless the pool is
	 * shutting down.
	 * @param aKey		Key for the object being pooled.
	 * @param aObject	Object to place in the pool, or drop on floor.
	 */
	protected void putObject(Object aKey, Object aObject)
	{
		synchronized (mPool)
		{
			// After shutdown starts, puts are silently dropped, so a later getObject keeps
			// missing.
			if (!mInShutdown)
				mPool.put(aKey, aObject);
		}
	}

	/**
	 * Service method for pool manager to drop this pool and
	 * ensure it is (or shortly will be) unused.
	 */
	public void shutdown()
	{
		// The flag is set before clearing, so no new put can refill the pool after the clear.
		mInShutdown = true;
		if (mPool != null)
		{
			synchronized (mPool)
			{
				mPool.clear();
			}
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
		report.append("  Capacity   Current  Requests    Reused  NotFound\n ");
		
		synchronized (mPool)
		{
			AbstractContainerFactory.format(report, mMaxSize, 10, "-");
			AbstractContainerFactory.format(report, mPool.size(), 10, "-");
			// The request count is derived, since every lookup counts as either a reuse or a miss.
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
				SimplePool sf = (SimplePool)itr.next();
				report.append(sf.report());
			}
		}
		
		/* Append the reports of the pruning pools. */
		report.append(SimplePoolWithPruning.getReport());
		
		return StringBufferFactory.exchangeForString(report);
	}
}
