/*
 * Gathers class loading telemetry for names starting with com.belvarex.generated., both overall
 * and per rule type. incrementStats and decrementStats update the totals, the per-rule-type
 * counters and a per-class access record; updateLastAccessData only touches records already
 * present. Getters return the counters, and getClassAccessData hands out a copy of the record map.
 */
package com.lanritec.belvarex.exec.internal.util.classloader;

import com.lanritec.belvarex.exec.external.util.ClassAccessData;
import com.lanritec.belvarex.exec.external.util.PegaClassLoaderTelemetryProvider;
import com.lanritec.belvarex.exec.external.util.RuleTypeConstants;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.ticker.Ticker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks only assembled classes, meaning names that start with com.belvarex.generated. Other
 * class names are ignored by the increment and decrement methods.
 */
class PegaClassLoaderTelemetryImpl implements PegaClassLoaderTelemetryProvider {
  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final String ASSEMBLED_CLASS_PREFIX = "com.belvarex.generated.";
  private Ticker ticker;
  private int cumulativeCount;
  private long cumulativeSize;
  private int currentCount;
  private long currentSize;  
  private int outerClassesCount;
  /**
   * Filled in the constructor with one entry per RuleTypeConstants value, keyed by rule-type name,
   * so lookups for any constant find an entry.
   */
  private Map<String, ClassTelemetryForRuleType> classTelemetryRuleTypeMap = new HashMap<>();
  /**
   * Concurrent map so access records can be read and updated while classes are recorded.
   */
  private Map<String, ClassAccessDataImpl> classAccessData = new ConcurrentHashMap<>();

    
  public PegaClassLoaderTelemetryImpl(Ticker ticker) {    
    this.ticker = ticker;
    for (RuleTypeConstants ruleType : RuleTypeConstants.values()) {
      classTelemetryRuleTypeMap.put(ruleType.getRuleTypeName(), new ClassTelemetryForRuleType(ruleType));
    }
  }  
  
  public void incrementStats(String className, long fileSize) {    
    if (isAssembledClassName(className)) {
      RuleTypeConstants ruleType = RuleTypeConstants.getRuleType(className);
      ClassTelemetryForRuleType classTelemetryForRuleType = classTelemetryRuleTypeMap.get(ruleType.getRuleTypeName());
      classTelemetryForRuleType.incrementStats(fileSize);      
      currentCount++;
      cumulativeCount++;
      currentSize += fileSize;
      cumulativeSize += fileSize;
      // put replaces any earlier record and returns it; only a first load of a name without '$'
      // raises the outer count. Example: "com.belvarex.generated.Foo" counts once,
      // "com.belvarex.generated.Foo$1" never does, and reloading Foo raises current totals but not
      // the outer count.
      ClassAccessData accessData = classAccessData.put(className, new ClassAccessDataImpl(ticker.read(), fileSize));
      if (accessData == null && isOuterClass(className)) {
        outerClassesCount++;
      }
    } 
  }

  private static boolean isOuterClass(String className) {
    return !className.contains("$");
  }

  /**
   * Names never recorded, or already removed, are ignored rather than given a new record.
   */
  void updateLastAccessData(String className) {
    if (classAccessData.containsKey(className)) {
      classAccessData.get(className).updateLastAccessData(ticker.read());
    }
  }

  public void decrementStats(String className, long fileSize) {
    if (isAssembledClassName(className)) {
      // Dropping the record means later access updates for this name are ignored until it is
      // loaded again.
      classAccessData.remove(className);
      RuleTypeConstants ruleType = RuleTypeConstants.getRuleType(className);
      ClassTelemetryForRuleType classTelemetryForRuleType = classTelemetryRuleTypeMap.get(ruleType.getRuleTypeName());
      classTelemetryForRuleType.decrementStats(fileSize);
      currentCount--;
      currentSize -= fileSize;
      // Inner class names, which contain '$', never changed this count, so only outer ones lower
      // it.
      if (isOuterClass(className)) {
        outerClassesCount--;
      }
    }
  }  

  private static boolean isAssembledClassName(String className) {
    return className.startsWith(ASSEMBLED_CLASS_PREFIX);
  }

  @Override
  public int getClassLoaderCount() {
    // The value reported here is the count of outer generated classes, not of loader objects.
    return outerClassesCount;
  }

  @Override
  public int getCumulativeCount() {
    return cumulativeCount;
  }

  @Override
  public long getCumulativeSize() {
    return cumulativeSize;
  }

  @Override
  public int getCurrentCount() {
    return currentCount;
  }

  @Override
  public long getCurrentSize() {
    return currentSize;
  }  

  @Override
  public int getCumulativeCountForRuleType(RuleTypeConstants ruleType) {
    return getClassTelemetryForRuleType(ruleType).getCumulativeCount();
  }
  
  @Override
  public long getCumulativeSizeForRuleType(RuleTypeConstants ruleType) {
    return getClassTelemetryForRuleType(ruleType).getCumulativeSize();
  }
  
  @Override
  public int getCurrentCountForRuleType(RuleTypeConstants ruleType) {
    return getClassTelemetryForRuleType(ruleType).getCurrentCount();
  }
    
  @Override
  public long getCurrentSizeForRuleType(RuleTypeConstants ruleType) {
    return getClassTelemetryForRuleType(ruleType).getCurrentSize();
  }

  private ClassTelemetryForRuleType getClassTelemetryForRuleType(RuleTypeConstants ruleType) {
    return classTelemetryRuleTypeMap.get(ruleType.getRuleTypeName());
  }
  
  @Override
  public Map<String, ClassAccessData> getClassAccessData() {
    // Returns a copy of the map, so later loads and unloads do not show in it; the record objects
    // themselves are shared.
    return new HashMap<String, ClassAccessData>(classAccessData);
  }  
}
