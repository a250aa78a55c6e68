package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Factory of execution chains local to a thread.
 * 
 */

public interface ThreadLocalExecutionChainFactory
{
  /**
   * These factories keep their counts per thread, and this call folds the current thread's counts
   * into the static totals.
   */
  static final String VERSION = ModuleVersion.register( "$Id: ThreadLocalExecutionChainFactory.java 28680 2012-06-04 11:39:03Z DevTwo $" );

/**
 * Updates the static counts with the counts of each chain instantiated
 */
  void updateGlobalCountsForThread();	
  
}
