package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface implements functions that apply to all various specialized cache implemantations used inside the engine's process.
 */
public interface PREngineCache
{
	public static final String VERSION = ModuleVersion.register("$Id: PREngineCache.java 28678 2012-06-04 11:27:29Z TaylorQuinn $");
	public static final String CACHE_TYPE_FUA = "FUACache";
	public static final String CACHE_TYPE_CONCLUSION = "ConclusionCache";
	public static final String CACHE_TYPE_COMPILEDCLASS = "CompiledClassCache";
	
	/**
	 * Pruning starts at ten times this count: 1000 × 10 = 10000 entries.
	 */
	public int MAX_ENTRIES_SAVED_BY_CHILDREQUESTOR = 1000;
	/**
	 * Pulse every 120000 ms, two minutes.
	 */
	public long PULSE_INTERVAL_MILLIS = 120000;
	/**
	 * Write age floor is one pulse plus 30 s: 120000 + 30000 = 150000 ms.
	 */
	public long MINIMUM_WRITE_AGE = PULSE_INTERVAL_MILLIS + 30000; 
	public int PRUNE_THRESHOLD = MAX_ENTRIES_SAVED_BY_CHILDREQUESTOR * 10;
	/**
	 * Pruning multiplier 0.90; applied to the 10000 threshold it gives 9000.
	 */
	public double PRUNING_MULTIPLIER = 0.90;
	
	public long getCreationTime();
}
