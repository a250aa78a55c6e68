/*
 * Declares the operations of a cache that holds one type of conclusion: lookup and creation by
 * applies-to class, adding entries with an optional hand-off for saving, and clearing from memory,
 * from the database or entirely. It also covers invalidation by rule dependency, statistics and
 * reporting, and controls for when outstanding conclusions are written. Only the contract appears
 * here; how memory and database copies stay in step depends on the implementing class. Its sizing
 * and pruning limits are exposed through getConfig as a ConclusionTypeConfig.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.runtime.PREngineCache;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.PrintWriter;
import java.util.Map;

public interface ConclusionTypeCache<T extends Conclusion>
{
  static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
  static final String VERSION = ModuleVersion.register("$Id: ConclusionTypeCache.java 0 2019-10-10 14:58:59Z - $");
  
  /**
   * The only lookup that takes a conclusion name as well as an applies-to class; the other lookups
   * are keyed by applies-to class alone.
   */
  public T get(String aConclusionName, String aAppliesToClass);
  
  public int getTypeId();
  
  public String getTypeName();
  
  public String getVersion();
  
  /**
   * The boolean tells the implementation whether the new conclusion should also be passed on for
   * saving, not just cached.
   */
  public void add(T aNewConclusion, boolean aSpinOffToSave);
  
  public T getOrCreate(String aAppliesToClass);
  
  public T peek(String aAppliesToClass);
  
  public T getForDebug(String aAppliesToClass);
  
  public Conclusion removeFromMemory(PREngineCache aTopLevelEngineCache);
  
  public void drain();
  
  /**
   * Clearing comes in three scopes, memory for one class, the whole cache, and database rows for
   * one class, each returning an int result.
   */
  public int clearFromMemory(String aAppliesToClass);
  
  public int clear();
  
  public int clearFromDataBase(String aAppliesToClass);
  
  public int size();
  
  public int size(String aAppliesToClass);
  
  public void dump(PrintWriter aOut);
  
  public void conclusionUsageReport(StringBuilder aBuilder);
  
  public ConclusionTypeConfig getConfig();
  
  public long estimateSize();
  
  public boolean checkIfDependentRule(String aKeyToInvalidate);
  
  public Conclusion getOrCreate(String aAppliesToClass, Map aDependencyMap);
  
  public int dumpFromDataBase(PrintWriter aOut);
  
  public void deleteConclusion(String si, String className, String type);
  
  public void invalidate(StringMap sm, boolean updateDB, String ruleDependencyKey[]);
  
  public int listConclusions(ClipboardPage bypageName);
  
  public int listConclusions(ClipboardPage bypageName, String cacheID);
  
  /**
   * The counters from here to getCumulativeConclusionsCount are statistics readers and change no
   * cache contents.
   */
  public int getNumConclusionsCreated();
  
  public int getCacheHitCount();
  
  public int getCacheMissCount();
  
  public int getCumulativeConclusionsCount();
  
  public void saveAllOutstandingConclusions();
  
  public boolean spinOffConclusionSaves(IPRThread aThread);
  
  public int clearALLConclusionsFromDB();
  
  public void clearDBSaveCandidatesCount();
  
  public void pruneEntries();
  
  public void saveConclusion(PREngineCache tlec);
  
  public double getToBeSavedToDBCount();
  
  public long getDependencyConclusionSize();
  
  /**
   * This setter and setMinimumWriteAge tune when pending conclusions are written out.
   * saveConclusionsNow and saveAllOutstandingConclusions request writes directly.
   */
  public void setEnableConclusionWriteThrottling(boolean aControlWriteThrottling);
  
  public void invalidateByKey(StringMap aDependencyMap, String aKey, boolean aForcedInvalidate, Map aParams);
  
  public void flushRuleApplicationConclusionByToken(String appliesTo, boolean keepThese, IPRThread thread);
  
  public boolean isPreLoad();
  
  public void setMinimumWriteAge(long aMinimumWriteAge);
  
  public void saveConclusionsNow();
  
}
