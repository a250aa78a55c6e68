/*
 * Class loader telemetry: the loader count, and cumulative and current class counts and sizes,
 * overall and per RuleTypeConstants value. It also gives a String-keyed map of ClassAccessData.
 * Counts are ints and sizes are longs.
 */
package com.lanritec.belvarex.exec.external.util;

import java.util.Map;

public abstract interface PegaClassLoaderTelemetryProvider
{
  public abstract int getClassLoaderCount();
  
  public abstract int getCumulativeCount();
  
  public abstract long getCumulativeSize();
  
  public abstract int getCurrentCount();
  
  public abstract long getCurrentSize();
  
  public abstract int getCumulativeCountForRuleType(RuleTypeConstants aRuleType);
  
  public abstract long getCumulativeSizeForRuleType(RuleTypeConstants aRuleType);
  
  public abstract int getCurrentCountForRuleType(RuleTypeConstants aRuleType);
  
  public abstract long getCurrentSizeForRuleType(RuleTypeConstants aRuleType);
  
  public abstract Map<String, ClassAccessData> getClassAccessData();
}
