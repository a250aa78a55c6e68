/*
 * Base class for cached network structures, identified by the set of instance keys that subclasses
 * add through addInstanceKey. getKey digests the concrete class name plus the key set's string
 * form and keeps that digest for later calls. equals and hashCode look only at the key set, so
 * entries of different subclasses with the same keys compare equal even though their digests
 * differ. Each entry also records a last-access time and the names of the classes that reference
 * it.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.util.PRCryptoUtils;

import java.util.HashSet;
import java.util.Set;

/**
* NetworkCacheEntry is an abstract super-class for chaining-network
* optimization structures, keyed by a digest of their instance keys.
*/

public abstract class NetworkCacheEntry {
	public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: NetworkCacheEntry.java,v 1.8 2006/11/06 17:50:07 rroe Exp $");

	private String mEncodedKey = null;
	protected final Set mInstanceKeys = new HashSet();

	private long mLastAccess;
	private final Set mReferencingClasses = new HashSet();

	protected final void addInstanceKey(String aKey) {
		// Null keys are rejected, so the key set and its string form never contain null.
		if (aKey == null) {
			throw new PRRuntimeError("null key");
		}
		mInstanceKeys.add(aKey);

	}

	final String getKey() {
		if (mEncodedKey == null) {
			// Computed on the first call only; instance keys added after this point are not
			// reflected in the cached digest.
			mEncodedKey = PRCryptoUtils.digestString(getClass().getName() + mInstanceKeys.toString());
		}
		return mEncodedKey;
	}

	public String toString() {
		return mInstanceKeys.toString();
	}

	public boolean equals(Object aCompareTo) {
		if (aCompareTo instanceof NetworkCacheEntry) {
			final NetworkCacheEntry nce = (NetworkCacheEntry) aCompareTo;
			return mInstanceKeys.equals(nce.mInstanceKeys);
		}
		return false;
	}

	public int hashCode() {
		return mInstanceKeys.hashCode();
	}

	final void updateLastAccess() {
		mLastAccess = System.currentTimeMillis();
	}

	final long getLastAccess() {
		return mLastAccess;
	}

	final void addReference(String aClassName) {
		mReferencingClasses.add(aClassName);
	}

	final Set getReferences() {
		// Returns a copy, so callers can iterate it while references are added or removed.
		return new HashSet(mReferencingClasses);
	}

	final void removeReference(String aClassName) {
		mReferencingClasses.remove(aClassName);
	}

}
