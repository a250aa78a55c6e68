/*
 * Holds conclusions in a concurrent map keyed by name, with no size limit. peek reads an entry
 * without creating one. clear empties the map, and drain does nothing here. getKeyMap hands
 * package code the live map.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class UnboundedConclusionCache<T extends Conclusion> extends
		ConclusionMemoryCacheCommon<T> {

	public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor Ltd.";

	public static final String VERSION = ModuleVersion
			.register("$Id: UnboundedConclusionCache.java 0 2019-10-10 14:58:59Z - $");

	/**
	 * ConcurrentHashMap rejects null keys, so peek(null) throws NullPointerException.
	 */
	private ConcurrentMap<String, T> mMap = new ConcurrentHashMap();

	public void clear() {
		this.mMap.clear();
	}

	public void drain() {
	}

	public T peek(String aName) {
		return this.mMap.get(aName);
	}

	/**
	 * Returns the map itself, so changes made through it change the cache.
	 */
	Map<String, T> getKeyMap() {
		return mMap;
	}

}
