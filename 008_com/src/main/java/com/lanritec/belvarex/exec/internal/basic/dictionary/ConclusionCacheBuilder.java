/*
 * Collects settings for a conclusion cache through chained setters and turns them into a
 * ConclusionCacheImpl in build(). build() requires an aging controller and an explicitly set type
 * count, while write throttling defaults to off.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ConclusionCacheBuilder {

	private static final String VERSION = ModuleVersion.register("$Id: ConclusionCacheBuilder.java 102007 2014-08-22 05:43:35Z jdoe $");

	private ConclusionCacheImpl.AgingControllerAndListener agingController;
	boolean writeThrottling = false;
	int typeCount;
	/**
	 * Tracks whether setTypeCount was called, so that an explicit count of zero is accepted while
	 * a count that was never set is rejected by build().
	 */
	boolean didSetTypeCount = false;

	// Unused variable.
	private boolean isMT = false;

	/**
	 * Sets the aging controller.
	 */
	public ConclusionCacheBuilder setAgingController(ConclusionCacheImpl.AgingControllerAndListener agingController) {
		this.agingController = agingController;
		return this;
	}

	/** Instantiates a ThrottledAger. */
	public ConclusionCacheBuilder useDefaultAgingController() {
		return setAgingController(new ConclusionCacheImpl.ThrottledAger());
	}

	/**
	 * Sets whether to enable write throttling.
	 */
	public ConclusionCacheBuilder setWriteThrottling(boolean value) {
		this.writeThrottling = value;
		return this;
	}

	/**
	 * Sets the type count for the cache being built.
	 */
	public ConclusionCacheBuilder setTypeCount(int value) {
		this.didSetTypeCount = true;
		this.typeCount = value;
		return this;
	}

	/**
	 * Sets whether this cache will be used in a multitenant
	 * environment.
	 */
	public ConclusionCacheBuilder setMT(boolean aIsMT) {
		this.isMT = aIsMT;
		return this;
	}

	/**
	 * The checks run in order, so a missing aging controller is reported before a missing type
	 * count; each call creates a new cache from the current settings.
	 */
	public ConclusionCache build() {
		if (agingController == null)
			throw new IllegalArgumentException(
				"Must specify an aging controller, or specify that the default should be used.");

		if (!didSetTypeCount)
			throw new IllegalArgumentException(
				"Must specify type count (the number of unique implementations that will be registered with this cache.)");

		ConclusionCacheImpl cache = new ConclusionCacheImpl(agingController, writeThrottling, typeCount);

		return cache;
	}
}
