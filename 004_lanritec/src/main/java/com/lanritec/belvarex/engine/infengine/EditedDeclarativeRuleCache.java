package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.InstanceName;
import com.lanritec.belvarex.engine.generator.FUACache;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SimplePoolWithPruning;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to store edited declarative rules in stream form.
 *
 * As an invalidation mechanism, this cache registers the dependent rules
 * of each edited declarative rule.  When a change is noted on one of
 * those dependencies, the edited declarative rules that depend on it
 * are removed from the cache.
 *
 */
public class EditedDeclarativeRuleCache extends SimplePoolWithPruning {
  public static final String COPYRIGHT = 
    "Copyright (c) 2007  Example Corp.";
  public static final String VERSION = ModuleVersion.register(
           "$Id: EditedDeclarativeRuleCache.java,v 1.2 2007/04/19 18:25:04 devone Exp $");

  private static final LogHelper oLog = new LogHelper(EditedDeclarativeRuleCache.class);

  /**
   * Only one of us.
   */
  private static final EditedDeclarativeRuleCache gCache = new EditedDeclarativeRuleCache();

  /**
   * Map of dependent rules to edited instances.
   */
  private final HashMap mDependencyMap = new HashMap();

  public EditedDeclarativeRuleCache() {
    // The numeric limits are passed to the pruning pool; their meaning is defined there.
    super(400, 10, "EditedDeclarativeRule", oLog);
  }
  /**
   * Retrieves a copy of the declarative rule for the provided instance key.
   *
   * @param aInsKey the instance key of the desired edited declarative rule
   * @return null if the instance is not in the cache, or an acquired clipboard
   *      page copy if it is
   */
  static synchronized ClipboardPage get(String aInsKey) {
    ClipboardPage result=null;
    final EditedDeclarativeRule entry = (EditedDeclarativeRule)gCache.getObject(aInsKey);
    if (entry != null) {
      result = entry.getInstance();
    }
    if (oLog.isDebugEnabled()) oLog.debug("getting rule " + aInsKey + " from edit decl. rule cache: " + 
      (result == null ? "not found" : "found"));
    return result;
  }

  /**
   * Purges the cache and returns the number of entries cleared.
   */
  public static synchronized int clear() { 
    // Count is taken before clearing so the return value reports what was dropped.
    int numCleared = gCache.mPool.size();
    if (oLog.isInfoEnabled()) oLog.info("clearing " + numCleared + " entries from edited declarative rule cache");
    gCache.clearAll();
    // The dependency map must be cleared too, or later noteChange calls would look for keys that
    // are no longer pooled.
    gCache.mDependencyMap.clear();
    return numCleared;
  }
  /**
   * Writes a report of the cache - instance keys, stream sizes and
   * dependency lists.
   */
  public static synchronized void fullReport(PrintWriter aWriter) {
    aWriter.print("Instance Key,Stream Size,Dependency List");
    aWriter.println();
    final Iterator iter = gCache.mPool.entrySet().iterator();
    while (iter.hasNext()) {
      final Map.Entry entry = (Map.Entry) iter.next();
      final EditedDeclarativeRule edr = (EditedDeclarativeRule) entry.getValue();
      aWriter.print(edr.getInsKey());
      aWriter.print(',');
      aWriter.print(edr.getStreamSize());
      aWriter.print(',');
      aWriter.print(edr.getDependantRules());
      aWriter.println();
    }
    
  }
  /**
   * Registers an instance in the cache.
   *
   * @param aEditedDeclarativeRule an edited declarative rule to put in the cache
   */
  static synchronized void put(ClipboardPage aEditedDeclarativeRule) {
    final EditedDeclarativeRule entry = new EditedDeclarativeRule(aEditedDeclarativeRule);
    String entryKey = entry.getInsKey();
    // An existing entry is removed first so its old dependencies are unregistered before the new
    // ones are added.
    if (gCache.getObject(entryKey) != null) {
      remove(entryKey);
      if (oLog.isInfoEnabled()) oLog.info("replacing rule " + entryKey + " in edit decl. rule cache");
    }
    else {
      if (oLog.isInfoEnabled()) oLog.info("putting rule " + entryKey + " into edit decl. rule cache");
    }
    for (final Iterator depIter = entry.getDependantRules().iterator();
         depIter.hasNext();) {
      final String depKey = (String)depIter.next();
      Set depSet = (Set)gCache.mDependencyMap.get(depKey);
      if (depSet == null) {
        depSet = new HashSet();
        gCache.mDependencyMap.put(depKey, depSet);
      }
      // Dependencies are registered before the entry is pooled; both happen under the class lock
      // so no reader sees only one.
      depSet.add(entryKey);
    }
    gCache.putObject(entryKey, entry);
  }
  /**
   * Notes a change on the desired instance. All edited declarative rules
   * which have it as a dependency will be removed from this cache
   * by this operation.
   * 
   * @param aClass the applies to class of the changed instance
   * @param aInsKey the name of the changed instance
   */
  public static synchronized void noteChange(ClassDefinition aClass, String aInsKey) {
    // Converts the instance key to a class:family key so it matches the keys registered at put
    // time.
    noteChange(FUACache.getFamilyKeyFromInsKey(aClass, aInsKey));
  }
  /**
   * Notes a change on the desired instance. All edited declarative rules
   * which have it as a dependency will be removed from this cache
   * by this operation.
   * 
   * @param aKeys the clipboard entry of keys of the changed instance
   */
  public static synchronized void noteChange(StringMap aKeys) {
    final String objClass = aKeys.getString("pxObjClass");
    final ClassDefinitionImpl thisClass = ClassDefinitionImpl.getClass(objClass);
    final String familyName = InstanceName.getFamilyName(thisClass, aKeys);
    noteChange(StringUtils.concat(0, objClass, ":", familyName));
  }
  /**
   * Notes a change on the desired family. All edited declarative rules
   * which have it as a dependency will be removed from this cache
   * by this operation.
   * 
   * @param aDependencyKey the class:family key of the changed instance
   */
  private static synchronized void noteChange(String aDependencyKey) {
    int numRemoved=0;
    // The whole set is removed from the map first; remove then finds no set for this key and skips
    // it.
    final Set depSet = (Set)gCache.mDependencyMap.remove(aDependencyKey);
    if (depSet != null) {
      for (final Iterator depIter = depSet.iterator();
           depIter.hasNext();) {
        // Counts only entries still present, since entries may have been pruned from the pool
        // already.
        if (remove((String)depIter.next())) {
          ++ numRemoved;
        }
      }
    }
    // A no-op change is logged only in debug mode to keep the info log quiet.
    if (numRemoved == 0) {
      if (oLog.isDebugEnabled()) oLog.info("noteChange on key " + aDependencyKey + " removed " + numRemoved + " rules from edit decl. rule cache");
    }
    else {
      if (oLog.isInfoEnabled()) oLog.info("noteChange on key " + aDependencyKey + " removed " + numRemoved + " rules from edit decl. rule cache");
    }
  }
  /**
   * Removes an entry from the cache.
   *
   * @param aInsKey the key to the edited instance to delete
   * @return true if the entry was found and dropped
   */
  static synchronized boolean remove(String aInsKey) {
    final EditedDeclarativeRule entry = (EditedDeclarativeRule)gCache.getObject(aInsKey);
    if (entry == null)
      return false;
    // Uses the entry's own key for the dependency sets, as registered in put.
    final String entryKey = entry.getInsKey();
    for (final Iterator depIter = entry.getDependantRules().iterator();
         depIter.hasNext();) {
      final String depKey = (String)depIter.next();
      final Set depSet = (Set)gCache.mDependencyMap.get(depKey);
      if (depSet != null) {
        depSet.remove(entryKey);
        // If they're all gone, remove the dependency from the map
        if (depSet.size() == 0) {
          gCache.mDependencyMap.remove(depKey);
        }
      }
    }
    // Pool removal comes after dependency cleanup so the entry's dependency set is still readable.
    gCache.pruneObject(aInsKey);
    return true;
  }

}
