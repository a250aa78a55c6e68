/*
 * Tracks one class's cache use: the keys registered for it, separate hit and miss counters for
 * plain and RR lookups, and the times it was created and last accessed. The counters are atomic
 * and the key set is backed by a ConcurrentHashMap, so several threads can record hits, misses and
 * keys at once. The two timestamps are volatile, so readers see the latest write.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ClassXref
{
	private static final String VERSION = ModuleVersion.register("$Id: ClassXref.java 85565 2014-03-28 17:27:13Z DevUserC $");
	private static final LogHelper oLog = new LogHelper(ClassXref.class);
	
	String mClassName = null;

	Set mKeySet = null;

	AtomicLong mCacheMiss = new AtomicLong();
	AtomicLong mCacheHit = new AtomicLong();
	AtomicLong mRRCacheMiss = new AtomicLong();
	AtomicLong mRRCacheHit = new AtomicLong();
	AtomicLong mRuleAliases = new AtomicLong();
	AtomicLong mRuleIdentities = new AtomicLong();
	volatile long mAdded;
	volatile long mAccessed;
	
	private ClassXref()
	{
	}
	
	/**
	 * Starts the hit count at 1, treating creation as the first hit for the given key.
	 */
	public ClassXref(ClassDefinition aClass, String aKey)
	{
		this(aClass);
		mCacheHit.set(1);
		mAccessed = System.currentTimeMillis();
		addKey(aKey);
	}
	
	/**
	 * Adding a key that is already present leaves the set unchanged, so each key appears only
	 * once.
	 */
	private void addKey(String aKey) {
		if(!mKeySet.contains(aKey)) {
			mKeySet.add(aKey);
		}
	}

	public ClassXref(ClassDefinition aClass)
	{
		mKeySet = Collections.newSetFromMap(new ConcurrentHashMap<>());
		mClassName = aClass.getName();
		mAdded = System.currentTimeMillis();
	}

	public final void registerAndHit(String aKey)
	{
		mCacheHit.incrementAndGet();
		mAccessed = System.currentTimeMillis();
		addKey(aKey);
	}
	
	public final void deregister(String aKey)
	{
		mKeySet.remove(aKey);
	}
	
	public final void hit(boolean aRR)
	{
		if (aRR)
		{
			mRRCacheHit.incrementAndGet();
		} 
		else
		{
			mCacheHit.incrementAndGet();
		}
		mAccessed = System.currentTimeMillis();
	}
	
	public final void miss(boolean aRR)
	{
		if ( aRR )
		{
			mRRCacheMiss.incrementAndGet();
		} 
		else
		{
			mCacheMiss.incrementAndGet();
		}
		mAccessed = System.currentTimeMillis();
	}
	

	public final String[] getKeys()
	{
		// Takes a snapshot of the current keys and sorts it, so {b, a} gives [a, b]. Later changes
		// to the set do not affect the returned array.
		String[] sortedKeys = (String[]) mKeySet.toArray(new String[0]);
		Arrays.sort(sortedKeys);
		return sortedKeys;
	}
	
	public final Date getAdded()
	{
		return new Date(mAdded);
	}
	
	public final Date getAccessed()
	{
		return new Date(mAccessed);
	}
	

	/**
	 * Counts only the non-RR hits; RR hits go to a separate counter.
	 */
	public final long getHits()
	{
		return mCacheHit.get();
	}
	
	public final long getMisses()
	{
		return mCacheMiss.get();
	}
	
	public final long getAliases()
	{
		return mRuleAliases.get();
	}	

	public final long getIdentities()
	{
		return mRuleIdentities.get();
	}

}
