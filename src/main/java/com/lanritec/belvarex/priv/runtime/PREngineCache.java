package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Shared limits and timings for the engine caches named by the CACHE_TYPE constants.
 */
public interface PREngineCache 
{
  /**
   * Registered with ModuleVersion when the interface is first loaded.
   */
  public static final String	 VERSION		    	=  	ModuleVersion.register(
  "$Id: PREngineCache.java 0 2019-10-10 14:59:49Z - $");
  
  public static final String CACHE_TYPE_FUA			= "FUACache";
  public static final String CACHE_TYPE_CONCLUSION 	= "ConclusionCache";
  public static final String CACHE_TYPE_COMPILEDCLASS = "CompiledClassCache";

  /**
   * Upper limit on entries that a child requestor saves.
   */
  public static final int MAX_ENTRIES_SAVED_BY_CHILDREQUESTOR = 1000;
  
  /** 
  * The thread pulse interval in millis. This number is smaller than MINIMUM_WRITE_AGE.
  */
  public static long PULSE_INTERVAL_MILLIS = 2 * 60000; // 2 minute
   /** 
  * The minimum time gap in millis between writing different entries of the same category.
  * i.e., dont write an entry of a certain loadmethod (for example) if we've written a similar
  * entry less than this time ago.
  */
  public static long MINIMUM_WRITE_AGE = PULSE_INTERVAL_MILLIS + 30000; // 2.5 minutes
  /** 
  * The Cache size below which no pruning is undertaken.
  */
  public static int PRUNE_THRESHOLD = 10000;
  /** 
  * The above threshold will be multiplied by this factor to determine the target
  * cache size every time pruning is required.
  */
  public static double PRUNING_MULTIPLIER = 0.9d;
	
  /**
  * @return the time when this cache entry was most recently asserted.
  */
  public long getCreationTime();
}
