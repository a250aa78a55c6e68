/*
 * Base for cached objects whose identity is a set of instance key strings. Subclasses add keys
 * with addInstanceKey, and getKey digests the concrete class name plus the set's text into the key
 * that NetworkCache files the entry under. The entry also records when NetworkCache.getEntry last
 * returned it and which class names hold a reference to it. All keys need to be added before
 * getKey is first called, because the digest is computed once and kept.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.util.PRCryptoUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * A network cache entry represents a unique object or piece of data that is held in a cache.
 * <p>
 */
public abstract class NetworkCacheEntry
{
	public static final java.lang.String COPYRIGHT = "Copyright (c) 2005 Example Software Inc.";
	public static final java.lang.String VERSION = ModuleVersion.register( "$Id: NetworkCacheEntry.java,v 1.7 2006/04/26 21:10:14 jdoe Exp $" );
	private static final LogHelper oLog = new LogHelper(NetworkCacheEntry.networkCacheEntryClass == null ? (NetworkCacheEntry.networkCacheEntryClass = loadClass("com.lanritec.belvarex.engine.infengine.NetworkCacheEntry")) : NetworkCacheEntry.networkCacheEntryClass);

	private String mEncodedKey = null;
	protected final Set mInstanceKeys = new HashSet();
	private long mLastAccess;
	private final Set mReferencingClasses = new HashSet();

	protected final void addInstanceKey( String aKey )
	{
		if ( aKey == null )
		{
			throw new PRRuntimeError( "null key" );
		}

		mInstanceKeys.add( aKey );

		return;
	}

	final String getKey()
	{
		// Computed on the first call only; keys added afterwards change toString and equals but
		// not this stored digest.
		if ( mEncodedKey == null )
		{
			// Prefixing the class name means two subclasses with the same instance keys are
			// digested from different strings.
			mEncodedKey = PRCryptoUtils.digestString( getClass().getName() + mInstanceKeys.toString() );
		}

		return mEncodedKey;
	}

	public String toString()
	{
		return mInstanceKeys.toString();
	}

	/**
	 * Compares only the instance key sets, so entries of different subclasses with equal keys
	 * count as equal even though their getKey values differ.
	 */
	public boolean equals( Object aEntry )
	{
		if ( !(aEntry instanceof NetworkCacheEntry) )
		{
			return false;
		}

		NetworkCacheEntry nce = (NetworkCacheEntry)aEntry;

		return mInstanceKeys.equals( nce.mInstanceKeys );
	}

	final void updateLastAccess()
	{
		mLastAccess = System.currentTimeMillis();
	}

	final long getLastAccess()
	{	
		return mLastAccess;
	}

	final void addReference( String aClassName )
	{
		mReferencingClasses.add( aClassName );
		return;
	}

	final Set getReferences()
	{
		// Returns a copy, so callers can iterate or change it without touching the entry's own
		// set.
		return new HashSet( mReferencingClasses );
	}

	final void removeReference( String aClassName )
	{
		mReferencingClasses.remove( aClassName );
		return;
	}

	static Class networkCacheEntryClass;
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
