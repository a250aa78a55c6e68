package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Interface to add information for exporting. 
 */
public interface Collector
{
  /**
   * The boolean add methods return whether anything matched, and nothing is thrown, so callers
   * should check the result or getErrorCount.
   */
  static final String VERSION = ModuleVersion.register("$Id: Collector.java 185062 2016-04-01 08:49:49Z DevDelta $");
  /**
  * Add an application to the collector
  * @return Returns true if the application was added, else false
  */
  public boolean addApplication(String handleType, String searchData, boolean acceptWildcards, boolean bApplyLock);
  /**
   * Unlike the four-argument overload, this one takes a name and a ruleset version, and
   * pLinksDirection chooses which direction application links are followed.
   */
  public boolean addApplication(String sName, String sRSVersion, boolean acceptWildcards, boolean bApplyLock, boolean pLinksDirection);
  /**
  * Add all data from the specified class
  * @param strClass The class to look for
  * @param descendingSearch Whether to search descendents from the class
  * @return Returns true if rule exists, else false
  */
  public boolean addClass(String strClass, boolean descendingSearch);
  /**
  * Add all data from the specified classes
  * @param vecClassNames The vector of classes
  * @param descendants Whether to include descendants from the class
  * @return Returns true if rule exists, else false
  */
  public boolean addClass(SortedSet<String> vecClassNames, boolean descendants);
  /**
  * Add a single instance key to the collector
  * @param key The key to add
  * @return Returns true if rule exists, else false
  */
  public boolean addKey(String key);
  /**
  * Add a collection of keys to the collector
  * @param keys The keys to add
  * @return Returns true if rule exists, else false
  */
  public boolean addKey(Set keys);
  /**
   * Add a collection of handle names to the collector along with all versions
   * @param strRuleClass Class of rules to be added.
   * @param strNamePattern Rule name pattern
   * @return Returns true if all matched rules were added, else false
   */
  public boolean addMatchingKeys(String strRuleClass, String strNamePattern);
  /**
  * Add data from a data page
  * @param stringMapPage The data page object to add data from
  * @return Returns true if rule exists, else false
  */
  public boolean addPage(StringMap stringMapPage);
  /**
  * Add data from a clipboard page
  * @param pclipPages The clipboard page object to add data from
  * @return Returns true if rule exists, else false
  */
  public boolean addPages(ClipboardPage pclipPages);
  /**
   * Add data from a Product data page
   * @param oProductToExport The Product data page object to add data from
   * @return Returns true if rule exists, else false
   */
   public boolean addProduct(ClipboardPage oProductToExport);
   /**
   * Add a ruleset to export. Includes all enabled rules.
   * @param strRuleSetName The name of the ruleset
   * @return True if ruleset exists, else false
   */
  public boolean addRuleSet(String strRuleSetName);
  /**
   * Add a ruleset to export. Includes all enabled rules.
   * @param strRuleSetName The name of the ruleset
   * @param strMajor The major version of the ruleset
   * @param strMinor The minor version of the ruleset
   * @return True if ruleset exists, else false
   */
  public boolean addRuleSet(String strRuleSetName, String strMajor, String strMinor);
  /**
  * Add a collection of ruleset names to the collector along with all versions
  * @param vecRuleSets A vector of names (String type) of rulesets to add
  * @return Returns true if rule exists, else false
  */
  public boolean addRuleSet(SortedSet<String> vecRuleSets);
  /**
   * Add the versions of a rulesest within the provided rule versions. Optionally forces applied to Work- classes
   * @param sRuleSet Name of the ruleset
   * @param oStartVersion The minimum rule version or blank if none
   * @param oEndVersion The maximum rule version or blank if none
   * @param sUser Name of user ruleset is locked to. Blank if n/a
   * @param bForce If true does not skip importing rules applied to Work- classes
   * @return Returns true if ruleset exists, else false
   */
  public boolean addRuleSet(String sRuleSet, String oStartVersion, String oEndVersion, String sUser, boolean bForce); 
  /**
   * Add the versions of a rulesest within the provided rule versions
   * @param sRuleSet Name of the ruleset
   * @param oStartVersion The minimum rule version or blank if none
   * @param oEndVersion The maximum rule version or blank if none
   * @param oClasses List of classes to compare rules to
   * @param bForce If true does not skip importing rules applied to Work- classes
   * @return Returns true if ruleset exists, else false
   */  
  public boolean addRuleSet(String sRuleSet, String oStartVersion, String oEndVersion, TreeSet oClasses, boolean bForce);
  /**
  * Add a collection of rulesets
  * @param vecRuleSets A vector of names (String type) of rulesets to add
  * @param sUser Name of user ruleset is locked to. Blank if n/a
  * @param bForce If true does not skip importing rules applied to Work- classes
  * @return Returns true if rule exists, else false
  */
  public boolean addRuleSet(SortedSet<String> vecRuleSets, String sUser, boolean bForce);
  /**
  * Add a collection of rulesets
  * @param vecRuleSets A vector of names (String type) of rulesets to add
  * @param sLocalRSVersion Getting rulesets which start with this local ruleset version
  * @param bForce If true does not skip importing rules applied to Work- classes
  * @return Returns true if rule exists, else false
  */
  public boolean addRuleSet(SortedSet<String> vecRuleSets, SortedSet<String> sLocalRSVersion, boolean bForce);
  /**
  * Add a component spec page to the collector
  * @param poSpecPage A ComponentSpec page
  */
  public void addSpecPage(ClipboardPage poSpecPage);
  /**
   * A stringified list of classes to exclude
   * @param sExclude The list
   */
  public void excludeClasses(String sExclude);
  /**
   * Get the inventory of the exporter
   * @return An inventory object
   */
  public Inventory getInventory();
  /**
   * @return a metadata object that contains info that isn't related to code
   */
  public IExportMetadata getExportMetadata();
  /**
   * Helper routine to grab rule or rule version links
   * @param strKey Source to find links on
   * @return A set of links and versions
   */
  public Set getLinks(String strKey);
  /**
   * Traverses only Use Case links from source to destination. I.e for a rule X instance of property and that property has display as Y,
   * then the link X->Y is collected by this method
   * @param strKey The source rule
   * @return The set of links
   */
  public Set getUseCaseLinks(String strKey);
  /**
   * Get hash code of the ruleset
   * @param strRuleSetName The name of the ruleset
   * @param strMajor The major version of the ruleset
   * @param strMinor The minor version of the ruleset
   */
  public String hashRuleSet(String strRuleSetName, String strMajor, String strMinor);
  /**
  * Sets whether to search descendants of a class
  * @param forceDescendingSearch Whether to search descendants of a class
  */
  public void setForceDescendingSearch(boolean forceDescendingSearch);
  /**
  * Sets whether to include work related classes
  * @param includeWorkRelatedClasses Whether to include work related classes
  */
  public void setIncludeWorkRelatedClasses(boolean includeWorkRelatedClasses);
  /**
  * Sets whether to include associated data
  * @param includeAssociatedData Whether to include associated data
  */
  public void setIncludeAssociatedData(boolean includeAssociatedData);
  /**
  * Sets whether to include versions outside of the specified range (default is 
  * false for include versions outside of the specified range value)
  * @param includeVersionsOutsideRange Whether to include versions outside of 
  * the specified range
  */
  public void setIncludeVersionsOutsideRange(boolean includeVersionsOutsideRange);
  /**
   * Get the error count
   */  
  public int getErrorCount();
  /**
  * Sets whether to export rule history
  * @param includeRuleHistory Whether to export rule history
  */
  public void setIncludeRuleHistory(boolean includeRuleHistory);
  
  /**
  * Sets whether to export Data "DeclarativePages and Data Tables"
  * @param includeDataTables Whether to export data tables
  */
  public void setIncludeDataTables(boolean includeDataTables);
}
