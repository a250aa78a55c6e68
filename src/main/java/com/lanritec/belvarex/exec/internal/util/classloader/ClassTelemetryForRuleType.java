/*
 * Keeps load statistics for one rule type: current values rise on incrementStats and fall on
 * decrementStats, while cumulative values only rise.
 */
package com.lanritec.belvarex.exec.internal.util.classloader;

import com.lanritec.belvarex.exec.external.util.RuleTypeConstants;
import com.lanritec.belvarex.priv.ModuleVersion;

class ClassTelemetryForRuleType {
  private static final String VERSION = ModuleVersion.register("$Id$");

  private final RuleTypeConstants ruleType;
  private int currentCount;
  private int currentSize;
  private int cumulativeCount;
  private int cumulativeSize;

  ClassTelemetryForRuleType(RuleTypeConstants type) {
    this.ruleType = type;
  }

  /**
   * Example: loading 100 then 40 bytes and unloading the 100 leaves current 1/40 and cumulative
   * 2/140.
   */
  public void incrementStats(long fileSize) {
    currentCount++;
    currentSize += fileSize;
    cumulativeCount++;
    cumulativeSize += fileSize;
  }


  /**
   * Cumulative totals are deliberately untouched so they keep counting every load ever seen.
   */
  public void decrementStats(long fileSize) {
    currentCount--;
    currentSize -= fileSize;
  }

  public int getCurrentCount() {
    return currentCount;
  }

  public int getCurrentSize() {
    return currentSize;
  }

  public int getCumulativeCount() {
    return cumulativeCount;
  }

  public int getCumulativeSize() {
    return cumulativeSize;
  }
}
