/*
 * Holds a map from expression keys to lists of strings as an entry in a sequenced cache. touch
 * stamps the current time, the cache reads it back through getAccessedTime, and dropEntry allows
 * eviction.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

import java.util.List;
import java.util.Map;

public class ExpressionMetadataCollection implements SequencedEntry
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private Map<String, List<String>> metaData;
  /**
   * Volatile, so a touch on one thread is seen by a reader on another; it stays 0 until the first
   * touch.
   */
  private volatile long mLastUse;
  
  public ExpressionMetadataCollection(Map<String, List<String>> metaData) {
    // Keeps the caller's map as given, with no copy, so later changes to that map show through.
    this.metaData = metaData;
  }
  
  public Map<String, List<String>> getMetadata(){
    return metaData;
  }

  @Override
  public void touch()
  {
    mLastUse = System.currentTimeMillis();
  }

  @Override
  public long getAccessedTime()
  {
    return mLastUse;
  }

  // Entries of this kind may always be dropped.
  @Override
  public boolean dropEntry()
  {
    return true;
  }
}
