package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Factory of execution links local to a thread.
 * 
 */

public interface ThreadLocalExecutionLinkFactory
{
  /**
   * Counts are per thread until updateGlobalCountsForThread adds them to the static totals;
   * getReport describes the management actions carried out.
   */
  static final String VERSION = ModuleVersion.register( "$Id: ThreadLocalExecutionLinkFactory.java 28680 2012-06-04 11:39:03Z DevTwo $" );

/**
 * Updates the static counts with the counts of each link instantiated
 */
  void updateGlobalCountsForThread();	
  
/**
 * Returns a report of the management actions carried out
 */
  String getReport();
}
