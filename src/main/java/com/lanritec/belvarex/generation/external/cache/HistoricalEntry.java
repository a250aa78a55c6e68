/*
 * Declares the record kept for a pruned cache entry, returned in arrays by getRecentPrunedEntries,
 * as paired getters and setters for identifier, personal key set, global and shared keys, use
 * count, last-use time and prune time.
 */
package com.lanritec.belvarex.generation.external.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

public interface HistoricalEntry
{
  static final String VERSION = ModuleVersion.register("$Id: HistoricalEntry.java 28689 2012-06-04 11:55:38Z JordanMiller $");

  @Override
  public String toString();

  public void setIdentifier(String identifier);

  public String getIdentifier();

  public void setPersonalKey(Set<String> personalKey);

  public Set<String> getPersonalKey();

  public void setGlobalKey(String globalKey);

  public String getGlobalKey();

  public void setUseCount(int useCount);

  public int getUseCount();

  /**
   * Both times are held as long values.
   */
  public void setLastUse(long lastUse);

  public long getLastUse();

  public void setPruneTime(long pruneTime);

  public long getPruneTime();

  public String getSharedKey();

  public void setSharedKey(String sharedKey);

}
