package com.lanritec.belvarex.generation.external.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Checks that cached entries still agree with their rules.
 */
public interface CorrectnessChecker
{
  static final String VERSION = ModuleVersion.register("$Id: CorrectnessChecker.java 28688 2012-06-04 11:54:08Z QuinnHarper $");

  /**
   * EXPERIMENTAL
   *
   * Examines all entries in the cache and verifies their correctness.
   */
  public void verifyCorrectnessOfAssemblyCache(PRThread tls);
}
