package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCacheStrategy;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Sizing, pruning and strategy settings that govern one conclusion type's cache.
 */
public interface ConclusionTypeConfig {

	String VERSION = ModuleVersion.register("$Id: ConclusionTypeConfig.java 102007 2014-08-22 05:43:35Z ajones $");

	// minimum number of conclusions to keep in cache
	public int getmAbsoluteMinSize();
	public void setmAbsoluteMinSize(int aMin);

	// how long a conclusion from the cache is kept before it is considered for pruning
	public long getmPruneAtAge();
	public void setmPruneAtAge(long aPruneAge);

	// maximum number of conclusions to keep in cache
	public int getmAbsoluteMaxSize();
	public void setmAbsoluteMaxSize(int aMax);
	
	/**
	 * The high-water mark starts at zero and is set only through its setter.
	 */
	public int getHighWaterMark();
	public void setHighWaterMark(int highWaterMark);
    
    public ConclusionCacheStrategy getStrategy();
    
}
