/*
 * Holds the fixed set of counter keys that may be used and answers membership queries. The
 * constructor builds the set once and wraps it so it cannot be modified.
 */
package com.lanritec.platform.datagrid.atomiccounter.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DistributedAtomicCounterValidator {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final Set<String> listOfSupportedAtomicCounterKeys;

	public DistributedAtomicCounterValidator() {
		this.listOfSupportedAtomicCounterKeys = Collections
				.unmodifiableSet(getListOfSupportedAtomicCounterKeys());
	}

	/**
	 * The match is exact and case-sensitive: "testkey" is rejected while "testKey" is accepted.
	 */
	public boolean isSupportedAtomicCounterKey(String key) {
		return listOfSupportedAtomicCounterKeys.contains(key);
	}

	Set<String> getListOfSupportedAtomicCounterKeys() {
		Set<String> atomicCounterKeys = new HashSet<String>();
		atomicCounterKeys.add("concurrentActiveRequestors");
		atomicCounterKeys.add("testKey");
		return atomicCounterKeys;
	}
}
