/*
 * Contract for building ruleset lists and application stacks from application and access-group
 * definitions. Lookups start from names plus a PulseKeyInfo and ApplicationSettings, from a single
 * definition page, or from an already flattened list of pages. getFlattenedApplicationStack
 * returns a List<ClipboardPage> of the type the list-based getRuleSetListForApplication overload
 * accepts. DefineTimeWrapper builders serve edit-time validation. Ancestor lookups return the
 * nested IBelvaRexRuleApplicationInfo.
 */
package com.lanritec.belvarex.session.external.authorization.context;

import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;
import java.util.Set;

public abstract interface IContextUtils
{
  public static final String VERSION = ModuleVersion.register("$Id: IContextUtils.java 157237 2015-10-06 18:49:32Z DevCharlie $");
  
  /**
   * Name-based lookup. iKeyInfo and iMainAppStackDef are the mutable holders from this package, so
   * an implementation can read or fill their public fields.
   */
  public abstract RulesetList getRuleSetListForApplication(PRThread iCurrentThread, String iAppName, String iAccessGroup, PulseKeyInfo iKeyInfo, ApplicationSettings iMainAppStackDef) throws InvalidConfigurationException;
  
  /**
   * Adds three switches to the name-based form: whether temporary compilation entries are
   * included, whether the list depends on context, and whether it is for a concurrency check.
   */
  public abstract RulesetList getRuleSetListForApplication(PRThread iCurrentThread, String iAppName, String iAccessGroup, PulseKeyInfo iKeyInfo, ApplicationSettings iMainAppStackDef, boolean pIncludeTempCompilationEntries, boolean bIsContextDependent, boolean bIsForConcurrencyCheck) throws InvalidConfigurationException;  
  
  public abstract RulesetList getRuleSetListForApplication(PRThread iCurrentThread, ClipboardPage iAppStackDef) throws InvalidConfigurationException;  
  
  public abstract RulesetList getRuleSetListForApplication(PRThread iCurrentThread, ClipboardPage iAppStackDef, boolean pIncludeTempCompilationEntries) throws InvalidConfigurationException;
  
  /**
   * The only getRuleSetListForApplication overload without a checked exception. It takes pages
   * that may already be flattened, as bIsFlattened signals, for example the result of
   * getFlattenedApplicationStack.
   */
  public abstract RulesetList getRuleSetListForApplication(PRThread iCurrentThread, List<ClipboardPage> iAppStackDef, ApplicationSettings iMainAppStackDef, boolean pIncludeTempCompilationEntries, boolean bIsFlattened, boolean bIsContextDependent);
	
  /**
   * Returns an AppInfo rather than a RulesetList, and can also fail with DatabaseException.
   */
  public abstract AppInfo getAppStackForApplication(PRThread iCurrentThread, ClipboardPage iAppDef, PulseKeyInfo iKeyInfo, ApplicationSettings iMainAppStackDef) throws DatabaseException, InvalidConfigurationException;
  
  public abstract DefineTimeWrapper getTempDefineTimeAppStackForApplication(PRThread iCurrentThread, ClipboardPage iAppDef) throws DatabaseException, InvalidConfigurationException;
  
  public abstract RulesetList getRuleSetListForAccessGroup(PRThread iCurrentThread, ClipboardPage iAccessGroupDef) throws BadRulesetException, InvalidConfigurationException;
    
  /**
   * Looks up by application name and version, with optional temporary ruleset specifications and
   * user specializations. It returns the nested info type and declares no checked exception.
   */
  public abstract IBelvaRexRuleApplicationInfo	getRuleSetListForFirstAncestorApplication(PRThread iCurrentThread, String iAppName, String iVersion, boolean pIncludeTempRuleSetSpecifications, UserSpecializations pUserSpecializations);
  
  /**
   * The only method here that takes an IPRThread instead of a PRThread.
   */
  public abstract Set<String> getAllSpecializedRuleSetsForApplicationRuleSetList(IPRThread pCurrentThread, Set<String> pRuleList);
  
  /**
   * Compares two string lists of rule names and reports the outcome as a boolean.
   */
  public abstract boolean doesRuleSetListHasFirstAncestorApplicationRuleSets(List<String> pUserSpecializedAncestorRuleSets,List<String> pRuleList);
  
  public abstract DefineTimeWrapper buildDefineTimeWrapper(String appName, String accessGroup, List<RuleSetSpecification> ruleSets, PRThread executionThread) throws DatabaseException, InvalidConfigurationException;
  
  /**
   * The overload below adds pForStudio; both take a welcome page and the target thread pTo.
   */
  public abstract DefineTimeWrapper buildDefineTimeWrapperForEditTimeValidationOfApp(ClipboardPage welcome, PRThread pTo) throws DatabaseException,
  InvalidConfigurationException;
  
  public abstract DefineTimeWrapper buildDefineTimeWrapperForEditTimeValidationOfApp(ClipboardPage welcome, PRThread pTo, boolean pForStudio) throws DatabaseException,
  InvalidConfigurationException;
  
  /**
   * Resolves the stack either from application and access names or from an application definition
   * page.
   */
  public abstract List<ClipboardPage> getFlattenedApplicationStack(String application, String access, PRThread thread) throws DatabaseException, InvalidConfigurationException;
  
  public abstract List<ClipboardPage> getFlattenedApplicationStack(ClipboardPage applicationDefinition, PRThread thread) throws DatabaseException, InvalidConfigurationException;

  public static abstract interface IBelvaRexRuleApplicationInfo
  {
    /**
     * Read-only view of an ancestor application's version, rulesets and a hash string over those
     * rulesets.
     */
    public abstract String getRuleApplicationVersion(); 
    
    /**
     * Returns a raw List, so element types are not checked at compile time.
     */
    public abstract List getRuleApplicationRuleSets(); 
    
    // like getRuleApplicationRuleSets(), but the entries include their versions
    public abstract List getRuleApplicationRuleSetsAndVersion();
    
    public abstract String getRuleApplicationRuleSetsHash();
     
  }


}
