/*
 * A contract for summing up a garbage collection log. Given the log file, the JVM's start time and
 * a window, an implementation returns a raw Map of statistics, and failures come back as
 * PRException.
 */
package com.lanritec.belvarex.exec.external.util.gc;

import java.util.Map;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Reads a garbage collection log of the node's JVM and sums up its collections over a span of
 * time.
 */
public interface IGCLogAnalyzer
{
  public static final String VERSION = ModuleVersion.register("$Id: IGCLogAnalyzer.java $");

  /**
   * The statistics of the collections in the log between the start and stop times; the JVM's
   * start and the two times are wall-clock times in the form MMMddyyyyHHmm.
   */
  public Map getGCStats(String aLogFile, String aJVMStartTime, String aStartTime, String aStopTime) throws PRException;
}
