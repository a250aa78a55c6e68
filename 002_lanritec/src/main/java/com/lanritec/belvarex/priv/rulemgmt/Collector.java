package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Builds up the contents of an export. Callers add content by key, by key pattern within a class,
 * by class, product page, rule set, application, page or spec page. Boolean setters switch what
 * else is swept in, such as work classes, associated data, rule history and data tables. The
 * result is read back through getInventory and getExportMetadata, and getErrorCount reports the
 * problems counted. Each add method returns a boolean, and excludeClasses narrows the class
 * selection.
 */
public interface Collector
{
  public static final String VERSION = ModuleVersion.register("$Id: Collector.java 0 2019-10-10 14:59:48Z - $");

  public abstract Inventory getInventory();

  public abstract IExportMetadata getExportMetadata();
  
  /**
   * Unlike addKey, this selects keys with a pattern within one class rather than by exact key.
   */
  public abstract boolean addMatchingKeys(String className, String keyPattern);

  public abstract boolean addKey(String key);

  /**
   * Takes a raw Set, so the compiler does not check the element type of the keys.
   */
  public abstract boolean addKey(Set keys);

  public abstract boolean addClass(String className, boolean includeInstances);

  public abstract boolean addClass(SortedSet<String> classes, boolean includeInstances);

  public abstract boolean addProduct(ClipboardPage product);

  public abstract boolean addRuleSet(String ruleSetName);

  public abstract boolean addRuleSet(SortedSet<String> ruleSetKeys);

  /**
   * These two overloads differ in how versions are given: one version string for every key, or a
   * separate set of versionless spec keys.
   */
  public abstract boolean addRuleSet(SortedSet<String> ruleSetKeys, String version, boolean excludeLockEnabledRules);

  public abstract boolean addRuleSet(SortedSet<String> ruleSetKeys, SortedSet<String> versionlessSpecKeys, boolean excludeLockEnabledRules);

  /**
   * Selects versions by a reference date and time plus an explicit raw TreeSet of versions.
   */
  public abstract boolean addRuleSet(String ruleSetKey, String ruleReferenceDate, String ruleReferenceTime, TreeSet versions, boolean excludeLockEnabledRules);

  public abstract boolean addRuleSet(String ruleSetKey, String baseRuleSetVersion, String overrideRuleSetVersions, String version, boolean excludeLockEnabledRules);

  public abstract boolean addRuleSet(String ruleSetName, String baseRuleSetVersion, String overrideRuleSetVersions);

  public abstract boolean addApplication(String key, String label, boolean includeRules, boolean includeCode);

  public abstract boolean addApplication(String key, String label, boolean includeRules, boolean includeCode, boolean includeSchema);

  public abstract Set getLinks(String handle);

  public abstract Set getUseCaseLinks(String handle);

  /**
   * Takes the same three arguments as the three-string addRuleSet overload and returns a String
   * instead of adding anything.
   */
  public abstract String hashRuleSet(String ruleSetName, String baseRuleSetVersion, String overrideRuleSetVersions);

  public abstract void setForceDescendingSearch(boolean value);

  public abstract void setIncludeWorkRelatedClasses(boolean value);

  public abstract void setIncludeAssociatedData(boolean value);

  /**
   * All excluded classes arrive in one String, not a collection.
   */
  void excludeClasses(String classesToExclude);

  public abstract int getErrorCount();
  
  public abstract boolean addPages(ClipboardPage aPage);
  
  public abstract boolean addPage(StringMap aSpec);
  
  public abstract void setIncludeRuleHistory(boolean value);

  /**
   * Adds a spec page.
   * @param page
   */
  public abstract void addSpecPage(ClipboardPage page);
  
  void setIncludeDataTables(boolean value);

  void setCollectDataForInstancesBelowMinFilter(boolean value);

  void setIncludeVersionsOutsideRange(boolean value);
  
}
