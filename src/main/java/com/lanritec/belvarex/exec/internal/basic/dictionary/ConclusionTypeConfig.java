/*
 * Sizing and pruning limits for one conclusion type cache: minimum and maximum entry counts, the
 * prune age (logged as milliseconds by ConclusionTypeConfigImpl), a high-water mark, and a
 * read-only cache strategy. Every value except the strategy can be changed after construction.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCacheStrategy;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface ConclusionTypeConfig
{
  static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
  static final String VERSION = ModuleVersion.register("$Id: ConclusionTypeConfig.java 0 2019-10-10 14:58:59Z - $");
  
  public int getmAbsoluteMinSize();
  
  public void setmAbsoluteMinSize(int aAbsoluteMinSize);
  
  public long getmPruneAtAge();
  
  public void setmPruneAtAge(long aPruneAtAge);
  
  public int getmAbsoluteMaxSize();
  
  public void setmAbsoluteMaxSize(int aAbsoluteMaxSize);
  
  public int getHighWaterMark();
  
  public void setHighWaterMark(int aHighWaterMark);
  
  public ConclusionCacheStrategy getStrategy();
}
