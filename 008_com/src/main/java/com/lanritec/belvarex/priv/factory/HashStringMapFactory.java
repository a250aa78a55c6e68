/*
 * Keeps one shared pool of HashStringMap objects behind static acquire and release calls. The pool
 * is sized by the constant 128 passed to AbstractObjectFactory. The base class makes fresh maps
 * through newProduct and empties them through clearObject. getMisses reads the base class's miss
 * counter.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * HashStringMapFactory is just the familiar recycling factory pattern
 * but applied to a cleaning StringMap
 *
 */
public class HashStringMapFactory
	extends AbstractObjectFactory
{

	/**
	 * class identity
	 */
	private static final String VERSION = ModuleVersion.register("$Id: HashStringMapFactory.java 44717 2013-01-28 08:24:26Z dgreen $");
	private static final LogHelper oLog = new LogHelper(HashStringMapFactory.class);

	/** 
	 * pool size of this factory
	*/
	private static final int POOL_SIZE = 128;

	/**
	 * Built eagerly in the static initializer, so the pool exists before the first acquire.
	 */
	private static final HashStringMapFactory gFactory = new HashStringMapFactory();

	private HashStringMapFactory()
	{
		super("HashStringMap", POOL_SIZE, oLog);
	}

	public static StringMap acquire()
	{
        return (HashStringMap)gFactory.acquireObject();
	}

	public static void release(StringMap aHsm)
	{
		gFactory.releaseObject(aHsm);
	}

	public static long getMisses()
	{
		return gFactory.mMisses;
	}
	
	/**
	 * Counts maps built by newProduct, not calls to acquire, so reused maps leave it unchanged.
	 */
	public static volatile AtomicInteger COUNT = new AtomicInteger(0);

	@Override
	protected Object newProduct()
	{
		// count the maps created by this factory
		HashStringMapFactory.COUNT.incrementAndGet();

		return new HashStringMap();
	}
	
	@Override
	protected void clearObject(Object aHsm)
	{
		((StringMap)aHsm).clear();
	}

}
