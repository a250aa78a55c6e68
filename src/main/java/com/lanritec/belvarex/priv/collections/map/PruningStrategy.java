package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Represents a pruning strategy for a MapContainerWithPruning
 */
public interface PruningStrategy {
    
    /**
     * Version String
     */
    static final public String VERSION = ModuleVersion.register("$Id: PruningStrategy.java 38386 2012-11-03 13:47:54Z janedoe $"); //$NON-NLS-1$
    
    /**
     * Tells whether the entry is stale.
     * @return True if stale.
     */
    boolean isEntryStale();
    
    /**
     * Perform any cleanup work.
     * @return True if performed any clean up.
     */
    boolean cleanUp();
    
    /**
     * @return time to live for this entry
     */
    long timeToLive();
    
}
