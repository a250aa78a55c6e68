/*
 * Holds the keys and use statistics an assembly cache entry had when it was pruned, as plain
 * settable fields. toString renders all of them on one line for display.
 */
package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.generation.external.cache.HistoricalEntry;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

/**
 * The record of an entry pruned from the assembly cache, kept in the cache's ring of recently
 * pruned entries for the management screens.
 */
public class HistoricalEntryImpl implements HistoricalEntry
{
  static final String VERSION = ModuleVersion.register("$Id: HistoricalEntryImpl.java $");

  private String mIdentifier;
  /**
   * The set is kept as passed in, not copied. Later changes the caller makes to it show through
   * the getter and toString.
   */
  private Set<String> mPersonalKey;
  private String mGlobalKey;
  private String mSharedKey;
  private int mUseCount;
  private long mLastUse;
  private long mPruneTime;

  @Override
  public String toString()
  {
    // Fields print in this fixed order. Unset strings print as null and unset numbers as 0.
    return "Identifier=" + mIdentifier + ", GlobalKey=" + mGlobalKey + ", SharedKey=" + mSharedKey
      + ", PersonalKey=" + mPersonalKey + ", UseCount=" + mUseCount + ", LastUse=" + mLastUse
      + ", PruneTime=" + mPruneTime;
  }

  public void setIdentifier(String identifier) { mIdentifier = identifier; }

  public String getIdentifier() { return mIdentifier; }

  public void setPersonalKey(Set<String> personalKey) { mPersonalKey = personalKey; }

  public Set<String> getPersonalKey() { return mPersonalKey; }

  public void setGlobalKey(String globalKey) { mGlobalKey = globalKey; }

  public String getGlobalKey() { return mGlobalKey; }

  public void setUseCount(int useCount) { mUseCount = useCount; }

  public int getUseCount() { return mUseCount; }

  public void setLastUse(long lastUse) { mLastUse = lastUse; }

  public long getLastUse() { return mLastUse; }

  public void setPruneTime(long pruneTime) { mPruneTime = pruneTime; }

  public long getPruneTime() { return mPruneTime; }

  public String getSharedKey() { return mSharedKey; }

  public void setSharedKey(String sharedKey) { mSharedKey = sharedKey; }
}
