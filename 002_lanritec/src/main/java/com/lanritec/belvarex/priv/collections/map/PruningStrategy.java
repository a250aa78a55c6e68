/*
 * Contract for a pruning policy: judge whether an entry is stale, clean up, and give a
 * time-to-live.
 */
package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface PruningStrategy
{
  public static final String VERSION = ModuleVersion.register("$Id: PruningStrategy.java 0 2019-10-10 14:59:41Z - $");

  boolean isEntryStale();

  boolean cleanUp();

  long timeToLive();
}
