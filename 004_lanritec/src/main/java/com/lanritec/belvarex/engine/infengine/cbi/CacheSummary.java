package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Represents metadata on a single cached instance of a set of classes.<br/>
 * 
 * 
 */
public class CacheSummary {

	/** Copyright message. */
	public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";

	/** The version information for the class. */
	public static final String VERSION = ModuleVersion.register(
			"$Id: CacheSummary.java,v 1.1 2007/03/08 15:56:45 devuser Exp $");

	private final String mCacheKey;
	private final String mRuleSetList;
	/**
	 * This count is taken as given and is not checked against any class list.
	 */
	private final int mClassesContained;

	/**
	 * Constructor. Represents details on what potentially exists in the cache.
	 * 
	 * @param aCacheKey
	 *            the key for the cache.
	 * @param aRuleSetList
	 *            the ruleset list for the cached information.
	 * @param aClassesContained
	 *            the number of classes contained within the cache.
	 */
	public CacheSummary(String aCacheKey, String aRuleSetList,
			int aClassesContained) {
		mCacheKey = aCacheKey;
		mRuleSetList = aRuleSetList;
		// All fields are final, so a summary is fixed once it is built.
		mClassesContained = aClassesContained;
	}

	/**
	 * @return the key for the cache
	 */
	public String getCacheKey() {
		return (mCacheKey);
	}

	/**
	 * @return the ruleset list for the cached information
	 */
	public String getRuleSetList() {
		return (mRuleSetList);
	}

	/**
	 * @return the number of classes represented within the cache
	 */
	public int getClassesContainedCount() {
		return (mClassesContained);
	}
}
