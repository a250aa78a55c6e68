package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pools HashStringMap instances, up to 128, through one private AbstractObjectFactory; clearObject
 * empties a map with clear, and getMisses exposes the base factory's mMisses counter.
 */
public class HashStringMapFactory extends AbstractObjectFactory {
	public static final String COPYRIGHT = "Copyright (c) 2012 Example Vendor";
	public static final String VERSION = ModuleVersion.register("$Id: HashStringMapFactory.java 0 2019-10-10 14:59:45Z - $");

	private static final LogHelper oLog = new LogHelper(HashStringMapFactory.class);
	
	private static final int POOL_SIZE = 128;

	private static final HashStringMapFactory gFactory = new HashStringMapFactory();

	private HashStringMapFactory() {
		super("HashStringMap", POOL_SIZE, oLog);
	}

	public static StringMap acquire() {
		// The pooled object is cast to HashStringMap and handed out as a StringMap.
		return (HashStringMap) gFactory.acquireObject();
	}

	public static void release(StringMap aHsm) {
		gFactory.releaseObject(aHsm);
	}
	
	public static long getMisses() {
		return gFactory.mMisses;
	}
 
	/**
	 * Counts every map newProduct creates, across all threads; nothing here resets it.
	 */
	public static volatile AtomicInteger COUNT = new AtomicInteger(0);	
	@Override protected Object newProduct() {
		COUNT.incrementAndGet();

		return new HashStringMap();
    }

	@Override protected void clearObject(Object aHsm) {
    	((StringMap) aHsm).clear();
    }
}
