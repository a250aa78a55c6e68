package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a cache for a single ruleset list and the classes it contains.<br />
 *
 */
public class CacheDetail {

	/** Copyright message. */
	public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";

	/** The version information for the class. */
	public static final String VERSION = ModuleVersion.register(
			"$Id: CacheDetail.java,v 1.2 2007/04/25 12:10:58 devuser Exp $");

	private String mRuleSetList;
	private List mCacheClassEntries = new ArrayList();

	/**
	 * Constructor. Load list of classes in the cache.
	 * @param aRuleSetList the ruleset list for the details being cached.
	 * @param aEntries classes within the cache.
	 */
	public CacheDetail(String aRuleSetList, Iterator aEntries) {
		mRuleSetList = aRuleSetList;
		while (aEntries.hasNext()) {
			ICacheClassDetails iccdEntry = (ICacheClassDetails) aEntries.next();
			// Null entries from the iterator are skipped rather than stored.
			if (iccdEntry != null)
				mCacheClassEntries.add(new CacheDetailEntry(iccdEntry));
		}
		// Entries are ordered by class name only.
		Collections.sort(mCacheClassEntries);
	}

	/**
	 * Get the ruleset list.
	 * @return the ruleset list.
	 */
	public String getRuleSetList() {
		return (mRuleSetList);
	}

	/**
	 * Get the entry list.
	 * @return the list of entries in the cache.
	 */
	public List getEntryList() {
		return (mCacheClassEntries);
	}

	/**
	 * Represents information about the references contained within a single
	 * class.
	 */
	public static class CacheDetailEntry implements Comparable {

		private final String mClassName;
		private final int mRuleCount;
		private final int mPropertyCount;
		private final int mRequiredRuleCount;

		/**
		 * Constructor. Build the details for the cache entry.
		 * @param aClass the class contained within the cache.
		 */
		public CacheDetailEntry(ICacheClassDetails aClass) {
			mClassName = aClass.getClassName();
			mRuleCount = aClass.getRuleCount();
			mPropertyCount = aClass.getPropertyCount();
			mRequiredRuleCount = aClass.getRequiredRulesCount();
		}

		/** @return the class name */
		public String getClassName() {
			return (mClassName);
		}

		/** @return number of rules interesting to the class */
		public int getRuleCount() {
			return (mRuleCount);
		}

		/** @return number of properties with rules interesting to the class */
		public int getPropertyCount() {
			return (mPropertyCount);
		}

		/** @return number of other rules interesting to the class */
		public int getRequiredRuleCount() {
			return (mRequiredRuleCount);
		}

		/**
		 * Compare this object to the passed in param.
		 * @param aConsider the object to consider for comparison
		 * @return the order of this object relative to the order of the passed
		 *         in parameter.
		 */
		public int compareTo(Object aConsider) {
			if (aConsider instanceof CacheDetailEntry) {
				return (mClassName
						.compareTo(((CacheDetailEntry) aConsider).getClassName()));
			} else {
				return (-1);
			}
		}

		/**
		 * Check to see if two objects are equal.
		 * @param aConsider the object to compare for equality
		 * @return <code>true</code> if the two objects are equal.
		 */
		public boolean equals(Object aConsider) {
			if (aConsider == null)
				return (false);
			if (aConsider instanceof CacheDetailEntry) {
				CacheDetailEntry cdeConsider = (CacheDetailEntry) aConsider;
				// Equality also compares the three counts, while compareTo and hashCode use the
				// class name alone. Two entries for the same class with different counts therefore
				// sort as equal but are not equal.
				return (cdeConsider.mClassName.equals(mClassName)
						&& cdeConsider.mPropertyCount == mPropertyCount
						&& cdeConsider.mRequiredRuleCount == mRequiredRuleCount && cdeConsider.mRuleCount == mRuleCount);
			}
			return (false);
		}

		/**
		 * Get a hashcode for this object
		 * @return a hashcode for this object based on its class name.
		 */
		public int hashCode() {
			return (mClassName.hashCode());
		}

	}
}
