package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedEntry;

/**
 *	This class is used for the internal cache of strings.  This is used to
 *	support the API that returns a upper case converted string.
 *
 */

public class CaseCacheItem implements MostRecentlyUsedEntry
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: CaseCacheItem.java,v 1.7 2006/05/22 14:15:32 devuser2 Exp $");

	String mName;
	String mAlt;

	private long mLastUse;
	private char mType;

	public final static char UPPERCASE = 'U';
	public final static char LOWERCASE = 'L';

	/**
	 * Contructor.  The passed in type will determine which cache to drop the item.
	 * @param aType - UPPERCASE or LOWERCASE
	 * @param aName - key that holds the unchanged string
	 * @param aAlt - key that holds the case altered string
	 */
	public CaseCacheItem( char aType, String aName, String aAlt )
	{
		mName = aName;
		// When the altered string equals the original, the original reference is kept, so mName
		// and mAlt then point to the same object.
		mAlt = ( aName.equals( aAlt ) ) ? aName : aAlt;
		mType = aType;
	}

	/**
	 *	Drop the name from the cache.
	 */
	public boolean dropEntry()
	{
		// Any type other than UPPERCASE, not only LOWERCASE, drops the entry from the lower case
		// pool.
		if( mType == UPPERCASE )
		return UpperCasePool.remove( mName );
		else
		return LowerCasePool.remove( mName );
	}

	/**
	 *	The last time an inquiry was done on this key.
	 */
	public long getAccessedTime()
	{
		// This read is not synchronized, unlike touch(), and it is zero until the first touch().
		return mLastUse;
	}

	/**
	 * Set the current time.  This is used to cache the last time this object was retrieved.
	 */
	public synchronized void touch()
	{
		mLastUse = System.currentTimeMillis();
	}
}
