/*
 * Hands out increasing long IDs from one shared AtomicLong seeded with the class initialization
 * time in milliseconds, so concurrent callers in one JVM get distinct values.
 */
package com.lanritec.belvarex.web.impl;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.atomic.AtomicLong;

public class UniqueIDGenerator {
	public static final String VERSION = ModuleVersion.register("$Id$");

	private static AtomicLong uID = new AtomicLong(System.currentTimeMillis());

	public static long getUniqueID() {
		return uID.incrementAndGet();
	}

}
