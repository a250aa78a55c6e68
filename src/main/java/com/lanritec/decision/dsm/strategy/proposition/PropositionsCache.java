/*
 * Process-wide singleton registry of ApplicationPropositionCache objects keyed by top-level
 * decisioning class name, held in a concurrent map. Lookups create and register an
 * ApplicationPropositionCacheImpl on first use with putIfAbsent, so concurrent callers share one
 * instance per key. The default top-level class is the pxDecisioningClass of the Application page
 * found through the given PublicAPI. Explicit creation refuses a key that is already present, so
 * an entry must be deleted before it is replaced.
 */
package com.lanritec.decision.dsm.strategy.proposition;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PropositionsCache {

	public static final String COPYRIGHT = "Copyright (c) 2013  Example Software Inc.";

	public static final String VERSION = ModuleVersion.register(
			"$Id: PropositionsCache.java 0 2019-10-10 14:59:40Z - $");
	
	private static final LogHelper oLog = new LogHelper(PropositionsCache.class);
	
	private static final PropositionsCache INSTANCE = new PropositionsCache();
	
	/**
	 * ConcurrentHashMap rejects null keys, so a null class name reaching this map throws
	 * NullPointerException.
	 */
	private final ConcurrentMap<String, ApplicationPropositionCache> applicationCaches = new ConcurrentHashMap<>();
	
	private PropositionsCache() {
		
	}
	
	public static PropositionsCache getInstance() {
		return INSTANCE;
	}
	
	public ApplicationPropositionCache getApplicationCache(PublicAPI tools) {
		if (!PropositionNoCacheUtils.isPropositionCacheEnabled()) {
			return getApplicationCache(tools, getCurrentTopLevelClass(tools));
		} else {
			throw new UnsupportedOperationException("Cache is disabled");
		}
	}

	/**
	 * A null or empty topLevelClass falls back to the current application's class; the cache is
	 * returned as found or newly created, without a refresh.
	 */
	public ApplicationPropositionCache getApplicationCache(PublicAPI tools, String topLevelClass) {
		if (oLog.isDebugEnabled()) {
			oLog.debug(String.format(
					"Application cache requested for top level class %s", topLevelClass));
		}
		if (!PropositionNoCacheUtils.isPropositionCacheEnabled()) {
			return getOrCreateApplicationCache(tools, Strings.isNullOrEmpty(topLevelClass) ? getCurrentTopLevelClass(tools) : topLevelClass);
		} else {
			throw new UnsupportedOperationException("Cache is disabled");
		}
	}

	/**
	 * The cache is registered before refresh runs; if refresh fails, it is rethrown as
	 * IllegalArgumentException but the entry stays registered, so recreating the same key needs
	 * deleteApplicationCache first.
	 */
	public ApplicationPropositionCache createApplicationCache(PublicAPI tools, String topLevelClass, ApplicationPropositionCache cache) {
		ApplicationPropositionCache oldCache = this.applicationCaches.putIfAbsent(topLevelClass, cache);
		if (oldCache != null) {
			throw new IllegalArgumentException(String.format("Proposition cache entry for %s already exists. Make sure you delete it before creating a new one.", topLevelClass));
		}
		try {
			cache.refresh();
		} catch (Throwable t) {
			throw new IllegalArgumentException("Cannot create cache instance", t);
		}
		return cache;
	}
	
	/**
	 * Matches by identity rather than equals, so only the exact registered instance is removed;
	 * returns false if it is not registered or another thread removed the key first.
	 */
	public boolean deleteApplicationCache(ApplicationPropositionCache cache) {
		String topLevelClass = null;
		for (Map.Entry<String, ApplicationPropositionCache> entry : this.applicationCaches.entrySet()) {
			if (entry.getValue() == cache) {
				topLevelClass = entry.getKey();
				break;
			}
		}
		
		return ((topLevelClass == null) ? false : (this.applicationCaches.remove(topLevelClass) != null));
	}
	
	/**
	 * Unlike getApplicationCache, this skips the enabled check and does not default an empty class
	 * name; it creates the cache if missing and then refreshes it.
	 */
	public void refresh(PublicAPI tools, String topLevelClass) {
		ApplicationPropositionCache cache = getOrCreateApplicationCache(tools, topLevelClass);
		if (oLog.isDebugEnabled()) {
			oLog.debug(String.format(
					"About to referesh cache for %s", topLevelClass));
		}
		cache.refresh();
	}
	
	/**
	 * Gives an empty string when no Application page is found.
	 */
	public String getCurrentTopLevelClass(PublicAPI tools) {
		ClipboardPage applicationPage = tools.findPage(
				StringConstants.PAGE_APPLICATION);
		if (applicationPage != null) {
			return applicationPage.getString(
					StringConstants.PROPERTY_DECISIONING_CLASS);
		} else {
			return "";
		}
	}
		
	private ApplicationPropositionCache getOrCreateApplicationCache(PublicAPI tools, String topLevelClass) {
		// The get avoids building a new cache when one exists; on a race, putIfAbsent keeps the
		// first registered instance and this thread's new one is discarded.
		ApplicationPropositionCache cache = this.applicationCaches.get(topLevelClass);
		if (cache == null) {
			cache = new ApplicationPropositionCacheImpl(topLevelClass);
			ApplicationPropositionCache oldCache = this.applicationCaches.putIfAbsent(topLevelClass, cache);
			if (oldCache != null) {
				// another thread registered a cache first; use that one
				cache = oldCache;
			}
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug(String.format(
					"About to referesh cache for %s", topLevelClass));
		}
		
		return cache;
	}
	
}
