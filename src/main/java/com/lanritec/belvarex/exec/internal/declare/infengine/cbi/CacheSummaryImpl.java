/*
 * An immutable value object behind the CacheSummary interface: the constructor stores a cache key,
 * a rule set list, a class count and a tenant name, and each getter returns its field unchanged.
 * No value is checked, parsed or looked up, so nulls and any count pass straight through.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheSummary;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Represents metadata on a single cached instance of a set of classes.<br/>
 * 
 * 
 */
public class CacheSummaryImpl implements CacheSummary {

	/** Copyright message. */
	public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";

	/** The version information for the class. */
	public static final String VERSION = ModuleVersion.register(
			"$Id: CacheSummary.java,v 1.1 2007/03/08 15:56:45 devuser Exp $");

	private final String mCacheKey;
	/**
	 * Kept as one string exactly as given; nothing here splits it into separate rule sets.
	 */
	private final String mRuleSetList;
	/**
	 * This count is taken as given and is not checked against any class list.
	 */
	private final int mClassesContained;

	/**
	 * Stored as passed, with no check for null or blank.
	 */
	private final String mTenantName;

	/**
	 * Constructor. Represents details on what potentially exists in the cache.
	 * 
	 * @param aCacheKey
	 *            the key for the cache.
	 * @param aRuleSetList
	 *            the ruleset list for the cached information.
	 * @param aClassesContained
	 *            the number of classes contained within the cache.
	 * @param aTenantName
	 *            the tenant whose cache it is.
	 */
	public CacheSummaryImpl(String aCacheKey, String aRuleSetList,
			int aClassesContained, String aTenantName) {
		mCacheKey = aCacheKey;
		mRuleSetList = aRuleSetList;
		// All fields are final, so a summary is fixed once it is built.
		mClassesContained = aClassesContained;
		mTenantName = aTenantName;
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
		// Returns the stored count as is, so a zero or negative value given to the constructor
		// comes back unchanged.
		return (mClassesContained);
	}

	/**
	 * @return the tenant whose cache it is
	 */
	public String getTenantName() {
		return (mTenantName);
	}
}
