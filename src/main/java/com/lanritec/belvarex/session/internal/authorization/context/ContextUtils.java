/*
 * Builds ruleset lists and application stacks for authorization contexts from application and
 * access-group clipboard pages, and copies access-group settings onto thread and requestor pages.
 * An application name and version is flattened into an ordered stack of Rule-Application pages,
 * top application first and first ancestor last, and each ruleset entry is resolved through the
 * engine's specification cache. A type code from the static ruleset list chooses a standard, an
 * application or an app-centric build. The app-centric build splits rulesets per application,
 * merges branches, removes duplicates and chains the results into AppInfo objects from the
 * ancestor upward. Access-group lists place production rulesets ahead of the application rulesets
 * and write hashes of the result into caller-supplied context holders, while the class holds no
 * fields beyond loggers and constants.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.basic.ApplicationRulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetListBuilder;
import com.lanritec.belvarex.exec.external.basic.StandardRulesetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.internal.priv.authorization.ContextHash;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.factory.HashStringMapFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.DefineTimeAppInfo;
import com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.authorization.context.ApplicationSettings;
import com.lanritec.belvarex.session.external.authorization.context.IContextUtils;
import com.lanritec.belvarex.session.external.authorization.context.PulseKeyInfo;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.authorization.Authorization;
import com.lanritec.belvarex.session.internal.authorization.context.custom.CustomApplicationContext;
import com.lanritec.belvarex.session.internal.authorization.context.custom.SnapshotApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implements the context-utility interface as a singleton; callers reach the instance methods
 * through getInstance and call the static helpers directly.
 */
public class ContextUtils implements IContextUtils
{
  /**
   * Registered with ModuleVersion when the class initialises, so the identifier string is recorded
   * as a side effect of loading the class.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ContextUtils.java 188315 2016-04-19 11:19:13Z builduser $");

  private static final LogHelper oLog = new LogHelper(ContextUtils.class);
  /**
   * Separately named logger, so the first-ancestor ruleset lists can be traced at debug level
   * without turning on debug for the whole class.
   */
  private static final LogHelper oRuleSetLogger = new LogHelper("FirstAncestorRuleSetLogger");
  
  /**
   * Created eagerly during class initialisation; the private constructor keeps it the only
   * instance.
   */
  private static final ContextUtils gInstance = new ContextUtils();

  /**
   * Message fragments and property names kept as package-visible constants; the methods below
   * spell the same literals inline.
   */
  static final String errorMsgOfDatabaseException = "A database exception occured while flattening the application structure: ";
  static final String errorMsgOfBadRulesetException = "Bad RuleSet exception while creating custom context for ";
  static final String errorMsgComponentOfSharedRulesetSpec = "The Component or Shared RuleSet Specification \"";
  static final String errorMsgRulesetSpec = "The RuleSet Specification \"";
  static final String erorMsgAdded = "\" was not added";
  static final String pxAuthenticationTimeout = "pxAuthenticationTimeout";
  static final String pxCurrentWorkPool = "pxCurrentWorkPool";
  static final String pxDevelopRuleSet = "pxDevelopRuleSet";
  static final String pxDevelopVersion = "pxDevelopVersion";
  static final String pxHomeDirectory = "pxHomeDirectory";
  static final String pxPortal = "pxPortal";
  static final String pyCurrentWorkPool = "pyCurrentWorkPool";
  static final String pyHomeDirectory = "pyHomeDirectory";
  static final String pyIsParentIncluded = "pyIsParentIncluded";
  static final String pyUserWorkPools = "pyUserWorkPools";
  
  private ContextUtils()
  {
  }
  
/**
 * Returns the singleton instance of this class.
 */
public static final ContextUtils getInstance()
{
  return gInstance;
}

/**
 * Builds the dependency trail appended to a warning about a missing application, reading the pages
 * from last to first. For pages [A 1, B 2] it yields ", depended on by B 2, depended on by A 1";
 * an empty list gives an empty string, so the warning ends at the missing key.
 */
private static final String getChainTraceString(List<ClipboardPage> aAppPages)
{
  if (aAppPages.isEmpty())
  {
    return "";
  }
  StringBuilder sb = StringBuilderFactory.acquire(1024);
  sb.append(", depended on by ");
  for (int i = aAppPages.size() - 1 ; i >= 0 ; i--)
  {
    ClipboardPage appPage = aAppPages.get(i);
    sb.append(appPage.getString("pyProductName")).append(" ").append(appPage.getString("pyProductVersion"));
    // The separator goes only between names, so nothing trails the last page processed (index 0).
    if (i - 1 >= 0)
    {
      sb.append(", depended on by ");
    }
  }
  return StringBuilderFactory.exchangeForString(sb);
}

/**
 * Returns a RuleSetList corresponding to an application.
 */
@Override
public RulesetList getRuleSetListForApplication(PRThread aThread, String aAppName, String aAppVersion, PulseKeyInfo aKeys, ApplicationSettings aSettings) throws InvalidConfigurationException
{
  // Default path: dependencies are followed, parent-following is off and production rulesets are
  // left out.
  return getRuleSetListForApplication(aThread, aAppName, aAppVersion, aKeys, aSettings, true, false, false);
}

@Override
public RulesetList getRuleSetListForApplication(PRThread aThread, ClipboardPage aApplicationPage) throws InvalidConfigurationException
{
	return getRuleSetListForApplication(aThread, aApplicationPage, false);
}

/**
 * Flattens a Rule-Application page as given, for edit-time validation, and builds its list with no
 * settings. Pages of any other class give null, and a database failure while flattening is logged
 * and also gives null, so callers must handle a null list.
 */
@Override
public RulesetList getRuleSetListForApplication(PRThread aThread, ClipboardPage aApplicationPage, boolean ignoreNonExistentApps) throws InvalidConfigurationException
{
  if (aApplicationPage == null)
  {
  	return null;
  }
  if (aApplicationPage.getString("pxObjClass").equalsIgnoreCase("Rule-Application"))
  {
  	RuleApplicationFlattener appFlattener = null;
  	RulesetList list = null;
    try
    {
      // The caller's flag is passed to the database reader that the flattener uses to load the
      // dependencies.
      appFlattener = RuleApplicationFlattener.getFlattenerForEditTimeAppValidation(aApplicationPage, aThread, new RuleApplicationFlattener.DbAppReader(ignoreNonExistentApps));
	    // No settings are passed, so no work-prefix map is built; the dependency and parent flags
	    // are fixed to true and false.
	    list = getRuleSetListForApplication(aThread, appFlattener.getStack(aThread), null, true, false, false);
    }
    catch (DatabaseException dbe)
    {
      oLog.error("A database exception occured while flattening the application structure: " + dbe);
    }

	  return list;
  }
  return null;
}

/**
 * Flattens the named application version and builds the list from its stack. A null or blank name
 * returns null before any lookup; database errors are logged and give null, while
 * InvalidConfigurationException reaches the caller.
 */
@Override
public RulesetList getRuleSetListForApplication(PRThread aThread, String aAppName, String aAppVersion, PulseKeyInfo aKeys, ApplicationSettings aSettings, boolean aFollowDependencies, boolean aFollowByParent, boolean aIncludeProdRulesets) throws InvalidConfigurationException
{
  if (aAppName == null || "".equals(aAppName.trim()))
  {
    return null;
  }
  RuleApplicationFlattener appFlattener = null;
  RulesetList list = null;
  try
  {
	appFlattener = RuleApplicationFlattener.get(aAppName, aAppVersion, aThread);
    list = getRuleSetListForApplication(aThread, appFlattener.getStack(aThread), aSettings, aFollowDependencies, aFollowByParent, aIncludeProdRulesets);
    
  }
  catch (DatabaseException dbe)
  {
    oLog.error("A database exception occured while flattening the application structure: " + dbe);
  }
  
  return list;
}

/**
 * Builds the ruleset list for an already flattened stack, whose index 0 is the top application and
 * whose last index is the first ancestor. The ancestor's last ruleset entry selects the list type,
 * and when settings are given the work-ID prefix map is rebuilt from every application before the
 * type-specific builder runs.
 */
@Override
public RulesetList getRuleSetListForApplication(PRThread aThread, List<ClipboardPage> applications, ApplicationSettings aSettings, boolean aFollowDependencies, boolean aFollowByParent, boolean aIncludeProdRulesets)
{
  RuleSetSpecification rssBase = null;
  if (applications.size() >= 1)
  {
    ClipboardPage baseAppPage = applications.get(applications.size() - 1);
    ClipboardProperty propBaseAppRS = baseAppPage.getProperty("pyRuleSetList");
    // Property values are 1-based, so getStringValue(size) reads the last entry; with three
    // entries it reads entry 3. A list with a single entry leaves rssBase null.
    if (propBaseAppRS.size() > 1)
    {
      String sName = propBaseAppRS.getStringValue(propBaseAppRS.size());
      try
      {
        // A bad spec is only warned about; rssBase stays null and the type lookup below receives
        // null.
        rssBase = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sName);
      }
      catch (BadRulesetException e)
      {
        oLog.warn("Failed to get specification for " + sName + " for application " + baseAppPage.getString("pyProductName") + " " + baseAppPage.getString("pyProductVersion"));
      }
    }
  }
  
  if (aSettings != null)
  {
    // An existing map is cleared rather than replaced, so a caller holding a reference to it sees
    // the new contents.
    if (aSettings.mWorkIdMap == null)
    {
      aSettings.mWorkIdMap = new HashMap<String, String>();
    }
    else
    {
      aSettings.mWorkIdMap.clear();
    }
    // Applications are visited top first and only the first prefix seen for a work class is kept,
    // so a child's prefix wins over its ancestors'. If the top app maps a class to C- and its
    // parent maps it to P-, the map keeps C-, and P- only reaches the debug log.
    for (int i = 0; i < applications.size(); i++)
    {
      ClipboardProperty metaDataProp = applications.get(i).getProperty("pyWorkMetaData");
      Iterator metaDataIter = metaDataProp.iterator();
      while (metaDataIter.hasNext())
      {
        ClipboardPage metaDataRow = ((ClipboardProperty)metaDataIter.next()).getPageValue();
        String workIdPrefix = metaDataRow.getString(".pyWorkPrefix");
        String workClass = metaDataRow.getString(".pyWorkTypeImplementationClassName");
        // Rows without an implementation class cannot be keyed and are skipped; a missing prefix
        // is stored as an empty string so the class still counts as seen.
        if (workClass == null || workClass.trim().length() == 0)
        {
          continue;
        }
        if (!(aSettings.mWorkIdMap.containsKey(workClass)))
        {
          aSettings.mWorkIdMap.put(workClass, workIdPrefix != null ? workIdPrefix : "");
        }
        else
        {
          if (oLog.isDebugEnabled() && workIdPrefix != null && workIdPrefix.trim().length() > 0)
          {
            oLog.debug(StringUtils.concat(0, "Overridden work prefix found for class - ", workClass , ", work prefix in parent app <" , applications.get(i).getString("pzInsKey")  ,">:" , workIdPrefix , "; work prefix in child app" , aSettings.mWorkIdMap.get(workClass)));
          }
        }
      }
    }
    
    // The settings' application definition is stripped of bulky properties only after the prefix
    // map is complete.
    removeUnwantedProperties(aThread, aSettings.mApplicationDef);
  }
  
  // The static ruleset list maps the base spec, possibly null, to a type code: 0 builds a standard
  // list, 1 an application list and 2 an app-centric list from per-application AppInfo chains.
  int type = PREngineProvider.getExec().getStaticRulesetList().getRulesetListTypeForBelvaRexVersion(rssBase);
  switch(type)
  {
    case 0:
      return buildStandardRuleset(applications, aIncludeProdRulesets);
    case 1:
      return buildApplicationRuleset(applications, aIncludeProdRulesets);
    case 2:
        // The app-centric build needs each page's tenant hash in page order, because buildAppStack
        // pairs hashes with pages by index.
        List<String> lstAppTenantIDHashes = new ArrayList<String>();
        for (int i = 0; i < applications.size(); i++ )
        {
          ClipboardPage cpEntry = applications.get(i);
          String sTenantIDHash = ((ClipboardPageAPI) cpEntry).getTenantId();
          lstAppTenantIDHashes.add(sTenantIDHash);
        }
        return buildAppCentricRuleset(applications, lstAppTenantIDHashes);
  }
  oLog.error("Assertion Error: An unknown ruleset type was returned. Guessing type APPLICATION.");
  return null;
}

/**
 * Builds the AppInfo chain and hands it to the engine's app-centric list constructor. Override
 * rulesets are only scanned, so that each non-blank entry is logged as a warning; they never enter
 * the chain.
 */
private static RulesetList buildAppCentricRuleset(List<ClipboardPage> applications, List<String> aTenantIDHashes)
{
  AppInfo appStack = buildAppStack(applications, aTenantIDHashes);

  for (ClipboardPage app : applications)
  {
    // check for override rulesets and warn if they are used, these are not supported in App centric mode.
    ClipboardProperty propOverrideRuleSets = app.getProperty("pyOverrideRuleSetList");

    for (int i = 0; i < propOverrideRuleSets.size(); i++)
    {
      // Property values are 1-based, hence i + 1; blank entries produce no warning.
      String sEntry = propOverrideRuleSets.getStringValue(i + 1).trim();
      if (sEntry.length() > 0)
      {
        oLog.warn("Override rule-set " + sEntry + " found in App-Centric mode."
                + "  Override rule-sets are deprecated and should not be used.");
      }
    }
  }
  return PREngineProvider.getExec().ctorAppCentricRulesetList(appStack);
}

/**
 * Assembles one flat list: the top application's override rulesets first, then, for every
 * application in stack order, its own rulesets, its component and shared rulesets and, when asked,
 * its production rulesets. An entry that fails to resolve is logged and skipped, so one bad spec
 * does not abort the list.
 */
private static RulesetList buildApplicationRuleset(List<ClipboardPage> applications, boolean aIncludeProdRulesets)
{
  ApplicationRulesetList rsl = PREngineProvider.getExec().ctorApplicationRulesetListUnlocalized();

  // Parse rule-set list and populate new list.
  for (int j = 0; j < applications.size(); j++)
  {
    ClipboardPage cpAppPage = applications.get(j);
    // Override entries are read only from the top application, and only specs whose type is
    // override are appended; entries of other types are dropped without a log.
    if (j == 0)
    {
      ClipboardProperty propAppOverrideRuleSets = cpAppPage.getProperty("pyOverrideRuleSetList");
      for (int i = 0; i < propAppOverrideRuleSets.size(); i++)
      {
        try
        {
          String sEntry = propAppOverrideRuleSets.getStringValue(i + 1).trim();
          if (sEntry.length() > 0)
          {
            RuleSetSpecification rssi = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sEntry);
            if (rssi.isTypeOverride())
            {
              rsl.append(rssi);
            }
          }
        }
        catch (BadRulesetException e)
        {
          oLog.error("The Override RuleSet Specification \"" + propAppOverrideRuleSets.getStringValue(i + 1) + "\" was not added", e);
        }
      }
    }
    ClipboardProperty propAppRuleSets = cpAppPage.getProperty("pyRuleSetList");
    for (int i = 0; i < propAppRuleSets.size(); i++)
    {
      try
      {
        String sEntry = propAppRuleSets.getStringValue(i + 1).trim();
        if (sEntry.length() > 0)
        {
          RuleSetSpecification rssi = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sEntry);
          rsl.append(rssi);
        }
      }
      catch (BadRulesetException brsEx)
      {
        oLog.error("The RuleSet Specification \"" + propAppRuleSets.getStringValue(i + 1) + "\" was not added", brsEx);
      }
    }

    ClipboardProperty propCmpShrRuleSets = cpAppPage.getProperty("pyCmpShrRuleSetsList");
    for (int i = 0; i < propCmpShrRuleSets.size(); i++)
    {
      try
      {
        String sEntry = propCmpShrRuleSets.getStringValue(i + 1).trim();
        if (sEntry.length() > 0)
        {
          RuleSetSpecification rssi = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sEntry);
          // Entries of any other type listed under component and shared rulesets are ignored.
          if (rssi.isTypeComponent() || rssi.isTypeShared())
          {
            rsl.append(rssi);
          }
        }
      }
      catch (BadRulesetException e)
      {
        oLog.error("The Component or Shared RuleSet Specification \"" + propCmpShrRuleSets.getStringValue(i + 1) + "\" was not added", e);
      }
    }
    if (aIncludeProdRulesets)
    {
      ClipboardProperty propProdRuleSets = cpAppPage.getProperty("pyProdRuleSetList");
      for (int i = 0; i < propProdRuleSets.size(); i++)
      {
        try
        {
          String sEntry = propProdRuleSets.getStringValue(i + 1).trim();
          if (sEntry.length() > 0)
          {
            RuleSetSpecification rssi = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sEntry);
            // A production entry is appended only when it is not already in the list, so a ruleset
            // already added as standard keeps its earlier position.
            if (!rsl.contains(rssi))
            {
              rsl.append(rssi);
            }
          }
        }
        catch (BadRulesetException e)
        {
          oLog.error("The Component or Shared RuleSet Specification \"" + propProdRuleSets.getStringValue(i + 1) + "\" was not added", e);
        }
      }
    }
  }
  return rsl;
}


/*
 * This method is used only for the standard ruleset search
 */
private static RulesetList buildStandardRuleset(List<ClipboardPage> applications, boolean aIncludeProdRulesets)
{
  // Same walk as buildApplicationRuleset but with no override list and no type filter: every
  // resolvable pyRuleSetList entry of each application in stack order, then, optionally,
  // production entries that are not yet present.
  StandardRulesetList rsl = PREngineProvider.getExec().ctorStandardRulesetListUnlocalized();


  // Parse rule-set list and populate new list.
  for (int j = 0; j < applications.size(); j++)
  {
    ClipboardPage cpAppPage = applications.get(j);
    ClipboardProperty propAppRuleSets = cpAppPage.getProperty("pyRuleSetList");
    for (int i = 0; i < propAppRuleSets.size(); i++)
    {
      try
      {
        String sEntry = propAppRuleSets.getStringValue(i + 1).trim();
        if (sEntry.length() > 0)
        {
          RuleSetSpecification rssi = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sEntry);
          rsl.append(rssi);
        }
      }
      catch (BadRulesetException brsEx)
      {
        oLog.error("The RuleSet Specification \"" + propAppRuleSets.getStringValue(i + 1) + "\" was not added", brsEx);
      }
    }
    if (aIncludeProdRulesets)
    {
      // Parse production rule-set list and populate new list.
      propAppRuleSets = cpAppPage.getProperty("pyProdRuleSetList");
      for (int i = 0; i < propAppRuleSets.size(); i++)
      {
        try
        {
          String sEntry = propAppRuleSets.getStringValue(i + 1).trim();
          if (sEntry.length() > 0)
          {
            RuleSetSpecification rssi = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sEntry);
            if (!rsl.contains(rssi))
            {
              rsl.append(rssi);
            }
          }
        }
        catch (BadRulesetException brsEx)
        {
          oLog.error("The RuleSet Specification \"" + propAppRuleSets.getStringValue(i + 1) + "\" was not added", brsEx);
        }
      }
    }
  }
  return rsl;
}

/**
 * Returns a RuleSetList corresponding to an AccessGroup.
 */
@Override
public RulesetList getRuleSetListForAccessGroup(PRThread aThread, ClipboardPage aDefinition) throws BadRulesetException, InvalidConfigurationException
{
  // A null definition gives null; otherwise the full access-group build runs with no context
  // holders, production list, keys or settings.
  if (aDefinition == null)
  {
    return null;
  }
  return getRuleSetListForAccessGroup(aThread, aDefinition, null, null, null, null, null);
}

/**
 * Gets the AppInfo for the passed in application or access group definition.
 */
@Override
public AppInfo getAppStackForApplication(PRThread aThread, ClipboardPage aDefinition, PulseKeyInfo aKeys, ApplicationSettings aSettings) throws DatabaseException, InvalidConfigurationException
{
  // Flattens the default application of an access group, or the application itself for a
  // Rule-Application page, and builds the AppInfo chain. While walking the stack it collects
  // tenant hashes, registers each application's key with the global context cache when keys are
  // given, and rebuilds the work-ID prefix map when settings are given.
  List<ClipboardPage> appPages = new ArrayList<ClipboardPage>();
  List<String> lstAppPageTenantIDHashes = new ArrayList<String>();
  String sLookupVersion = null;
  String sLookupName = null;
  String objclass = aDefinition.getString("pxObjClass");
  if (objclass.equals("Data-Admin-Operator-AccessGroup"))
  {
    sLookupVersion = aDefinition.getString("pyDefaultAppVersion");
    sLookupName = aDefinition.getString("pyDefaultAppName");
  }
  else if (objclass.equals("Rule-Application"))
  {
    sLookupVersion = aDefinition.getString("pyProductVersion");
    sLookupName = aDefinition.getString("pyProductName"); 
  }
  else
  {
    // For any other class both lookup values stay null and are still passed to the flattener.
    oLog.error("pxObjClass is not Rule-App or Access Group in clipboard page %s",  aDefinition);
  }
  if (aSettings != null)
  {
    if (aSettings.mWorkIdMap == null)
    {
      aSettings.mWorkIdMap = new HashMap<String, String>();
    }
    else
    {
      aSettings.mWorkIdMap.clear();
    }
  }
  RuleApplicationFlattener appFlattener = RuleApplicationFlattener.get(sLookupName, sLookupVersion, aThread);
  appPages = appFlattener.getStack(aThread);
  for (ClipboardPage appPage : appPages)
  {
    ClipboardPageAPI cpAppPage = (ClipboardPageAPI) appPage;
    String sTenantIDHash = cpAppPage.getTenantId();
    lstAppPageTenantIDHashes.add(sTenantIDHash);
    // aKeys.mApplicationKey is overwritten on each pass, so after the loop it holds the last
    // page's key, the first ancestor's, although every page's key was registered.
    if (aKeys != null)
    {
      aKeys.mApplicationKey = cpAppPage.getString("pzInsKey");
      sLookupName = cpAppPage.getString("pyProductName");
      sLookupVersion = cpAppPage.getString("pyProductVersion");
      // The cache key is name, a space, then version; a null version becomes empty, giving "App ".
      String sCurrentKey = constructAppString(sLookupName, (sLookupVersion == null ? "" : sLookupVersion));
      GlobalContextCache.getInstance().addApplicationKey(aKeys.mApplicationKey, sCurrentKey);
    }
    if (aSettings != null)
    {
      ClipboardProperty metaDataProp = cpAppPage.getProperty("pyWorkMetaData");
      Iterator metaDataIter = metaDataProp.iterator();
      while (metaDataIter.hasNext())
      {
        ClipboardPage metaDataRow = ((ClipboardProperty)metaDataIter.next()).getPageValue();
        String workIdPrefix = metaDataRow.getString(".pyWorkPrefix");
        String workClass = metaDataRow.getString(".pyWorkTypeImplementationClassName");
        if (workClass == null || workClass.trim().length() == 0)
        {
          continue;
        }
        if (!(aSettings.mWorkIdMap.containsKey(workClass)))
        {
          aSettings.mWorkIdMap.put(workClass, workIdPrefix != null ? workIdPrefix : "");
        }
        else
        {
          if (oLog.isDebugEnabled() && workIdPrefix != null && workIdPrefix.trim().length() > 0)
          {
            oLog.debug(StringUtils.concat(0, "Overridden work prefix found for class - ", workClass , ", work prefix in parent app <" , cpAppPage.getString("pzInsKey")  ,">:" , workIdPrefix , "; work prefix in child app" , aSettings.mWorkIdMap.get(workClass)));
          }
        }
      }
    }
  }
  if (aSettings != null)
  {
    // The top application page becomes the settings' definition and is stripped of bulky
    // properties.
    aSettings.mApplicationDef = appPages.get(0);
    removeUnwantedProperties(aThread, aSettings.mApplicationDef);
  }
  return buildAppStack(appPages, lstAppPageTenantIDHashes);

}

/**
 * Return an AppInfo for a particular application definition.
 * @param aApplicationDefinition A Rule-Application instance.
 */
public AppInfo getAppStackForApplication(PRThread aThread, ClipboardPage aApplicationDefinition) throws DatabaseException
{
	/* Get version of "parent" (depended upon) application. */
	List<ClipboardPage> appPages = new ArrayList<ClipboardPage>();
  // Builds a chain by following pyDependsOnName and pyDependsOnVersion from the given page,
  // opening each Rule-Application from the database in turn. The walk stops at a page whose
  // depends-on name is empty, and returns null with a warning showing the trail as soon as one
  // link cannot be opened.
  List<String> lstAppPageTenantIDHashes = new ArrayList<String>();

	appPages.add(aApplicationDefinition);
  lstAppPageTenantIDHashes.add(((ClipboardPageAPI) aApplicationDefinition).getTenantId());
	String sLookupVersion = aApplicationDefinition.getString("pyDependsOnVersion");
	String sLookupName = aApplicationDefinition.getString("pyDependsOnName");

	/* Walk up the chain of depended-upon applications. */
	while (sLookupName != null && sLookupName.length() > 0)
	{
		String sCurrentKey = constructAppString(sLookupName, (sLookupVersion == null ? "" : sLookupVersion));
		// The pooled key map is released right after the open, before the null check, so it goes
		// back to the factory on both paths.
		StringMap hsmKeys = HashStringMapFactory.acquire();
		hsmKeys.putString("pxObjClass", "Rule-Application");
		hsmKeys.putString("pyProductName", sLookupName);
		hsmKeys.putString("pyProductVersion", sLookupVersion);
		ClipboardPageAPI cpAppPage = (ClipboardPageAPI) aThread.getDatabase().open(hsmKeys, false);
		HashStringMapFactory.release(hsmKeys);
      
		if (cpAppPage == null)
		{
			oLog.warn("No such Rule-Application instance: " + sCurrentKey + getChainTraceString(appPages));
			return null;
		}
      
		String sTenantIDHash = cpAppPage.getTenantId();
		appPages.add(cpAppPage);
      lstAppPageTenantIDHashes.add(sTenantIDHash);
      
		sLookupName = cpAppPage.getString("pyDependsOnName");
		sLookupVersion = cpAppPage.getString("pyDependsOnVersion");
	}
	return buildAppStack(appPages, lstAppPageTenantIDHashes);
}

/**
 * Turns a stack (top first) into an AppInfo chain in three passes: it splits each page's rulesets,
 * merges every branch into each list that holds its base, then drops names already seen higher in
 * the stack. The chain is then built from the last page backwards, so each AppInfo is built on the
 * next page's AppInfo and the top one is returned; an empty stack returns null.
 */
private static AppInfo buildAppStack(List<ClipboardPage> aAppPages, List<String> aTenantIDHashes)
{
  List<List<RuleSetSpecification>> appStandardRulesets = new ArrayList<List<RuleSetSpecification>>();
  List<List<RuleSetSpecification>> appSharedRulesets = new ArrayList<List<RuleSetSpecification>>();
  // One branch list is shared by all applications, so a branch declared by any application is
  // merged into every application's list that contains its base.
  List<RuleSetSpecification> branchRulesets = new ArrayList<RuleSetSpecification>();
  
  // First build all the rulesets and branches for each app seperately
  for (ClipboardPage p : aAppPages) {
      List<RuleSetSpecification> standardRulesets = new ArrayList<RuleSetSpecification>();
      List<RuleSetSpecification> sharedRulesets = new ArrayList<RuleSetSpecification>();
      List<RuleSetSpecification> defineTimeRulesets = new ArrayList<RuleSetSpecification>();
      buildApplicationRulesets(standardRulesets, sharedRulesets, branchRulesets, defineTimeRulesets, p);
      appStandardRulesets.add(standardRulesets);
      appSharedRulesets.add(sharedRulesets);
  }
  
  // Second, apply the branches to the appropriate base rulesets
  for(int i = 0; i < aAppPages.size(); i++) {
      if (branchRulesets != null && !branchRulesets.isEmpty()) {
          applyBranchRulesets(branchRulesets, appStandardRulesets.get(i));
          applyBranchRulesets(branchRulesets, appSharedRulesets.get(i));
      }
  }

  // Third, de-duping of rulesets
  deDuping(appStandardRulesets, appSharedRulesets);
  
  AppInfo builtOn = null;
  for(int i = aAppPages.size(); i > 0 ; i--){
      ClipboardPage appPage = aAppPages.get(i - 1);
      List<RuleSetSpecification> standardRulesets = appStandardRulesets.get(i - 1);
      List<RuleSetSpecification> sharedRulesets = appSharedRulesets.get(i - 1) ;
      String sTenantIDHash = aTenantIDHashes.get(i - 1);
      // Pages with no tenant hash fall back to the default shared tenant.
      if (sTenantIDHash == null)
      {
        sTenantIDHash = TenantIdentifier.oDefaultShared.getTenantHash();
      }
      builtOn = new AppInfoImpl(appPage.getString("pyProductName"), appPage.getString("pyProductVersion"), sTenantIDHash , standardRulesets, sharedRulesets, builtOn);
      // Null, empty or "false" marks the parent as not included, and "true" marks it included; any
      // other text leaves the AppInfo's own default.
      if (appPage.getStringIfPresent("pyIsParentIncluded") == null
              || appPage.getStringIfPresent("pyIsParentIncluded").length() <= 0
              || appPage.getStringIfPresent("pyIsParentIncluded").equals("false"))
      {
          builtOn.setParentIncluded(Boolean.FALSE);
      }
      else
      {
          if (appPage.getStringIfPresent("pyIsParentIncluded").equals("true"))
          {
              builtOn.setParentIncluded(Boolean.TRUE);
          }
      }
  }
  return builtOn;
}

/**
 * Resolves each non-blank pyUserRuleSets entry of an access group, in order, through the
 * specification cache with the thread's database. Unlike the list builders, it does not catch a
 * bad entry: BadRulesetException ends the call.
 */
public static List<RuleSetSpecification> getProductionRulesetsFromAccessGroupDefinition(PRThread aThread, ClipboardPage aDefinition) throws BadRulesetException
{
//Add production rulesets
  ClipboardProperty propProductionRuleSets = aDefinition.getProperty("pyUserRuleSets");
  List<RuleSetSpecification> prodRulesets = new  ArrayList<RuleSetSpecification>();

  for (int i = 1; i <= propProductionRuleSets.size(); i++)
  {
    String ruleset = propProductionRuleSets.getStringValue(i);
    if (ruleset != null && ruleset.trim().length() > 0)
    {
      RuleSetSpecification rss = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aThread.getDatabase(), ruleset);
      prodRulesets.add(rss);
    }
  }
  return prodRulesets;
}

/**
 * Tops an app-centric chain with a production level named "<access group>!Prod" whose standard
 * rulesets are the access group's production rulesets. When there are production rulesets, they
 * and every chain level are de-duplicated with the production set first, so a ruleset named there
 * is removed from the levels below.
 */
public static AppInfo createProductionSynthetic(PRThread aThread, ClipboardPage aDefinition, AppInfo base) throws BadRulesetException
{
  List<RuleSetSpecification> prodRulesets = getProductionRulesetsFromAccessGroupDefinition(aThread, aDefinition);
  if (!prodRulesets.isEmpty())
  {
    List<List<RuleSetSpecification>> appStandardRulesets = new ArrayList<List<RuleSetSpecification>>();
    List<List<RuleSetSpecification>> appSharedRulesets = new ArrayList<List<RuleSetSpecification>>();
    List<AppInfo> appInfos = new ArrayList<AppInfo>();

    appStandardRulesets.add(prodRulesets);
    // Index 0 of both lists is the production level, which has no shared rulesets; the later
    // indexes follow the chain from base toward its ancestors.
    appSharedRulesets.add(Collections.<RuleSetSpecification>emptyList());
    AppInfo appInfoTmp = base;
    // The lists are copied before de-duplication, so the existing AppInfo objects keep their own
    // lists unchanged.
    do
    {
        List<RuleSetSpecification> listSharedRS = new ArrayList<RuleSetSpecification>();
        List<RuleSetSpecification> listStandardRS = new ArrayList<RuleSetSpecification>();
        listSharedRS.addAll(appInfoTmp.getSharedRuleSets());
        listStandardRS.addAll(appInfoTmp.getStandardRuleSets());
        appStandardRulesets.add(listStandardRS);
        appSharedRulesets.add(listSharedRS);
        appInfos.add(appInfoTmp);
    }while((appInfoTmp = appInfoTmp.getBuiltOn()) != null);
    // The chain is rebuilt from the trimmed lists only when a duplicate was removed; otherwise
    // base itself is used below.
    if (deDuping(appStandardRulesets, appSharedRulesets))
    {
      AppInfo builtOn = null;
      int appInfoIndex = appInfos.size() - 1;
      // Rebuilds ancestor first. For base A built on B, the lists are [prod, A, B] and appInfos is
      // [A, B]: i=3 pairs list B with appInfos[1], i=2 pairs list A with appInfos[0], and the
      // production level at index 0 is skipped.
      for(int i = appStandardRulesets.size(); i > 1 ; i--){
          List<RuleSetSpecification> standardRulesets = appStandardRulesets.get(i - 1);
          List<RuleSetSpecification> sharedRulesets = appSharedRulesets.get(i - 1) ;
          appInfoTmp = appInfos.get(appInfoIndex--);
          builtOn = new AppInfoImpl(appInfoTmp.getName(), appInfoTmp.getVersion(), appInfoTmp.getTenantIDHash() , standardRulesets, sharedRulesets, builtOn);
          builtOn.setParentIncluded(Boolean.valueOf(appInfoTmp.isParentIncluded()));
      }
      // The rebuilt path keeps base's tenant hash and takes its version from the rebuilt top
      // level.
      return new AppInfoImpl(aDefinition.getString("pyAccessGroup") + '!' + "Prod", builtOn.getVersion(),base.getTenantIDHash(), prodRulesets, null, builtOn, AppInfo.AppType.Production);
    }
  }
  // The unchanged path takes the tenant from the requestor, or the default shared tenant when the
  // requestor has none.
  String sTenantIDHash = ((IPRRequestor)aThread.getRequestor()).getTenantIDHash() != null ? ((IPRRequestor)aThread.getRequestor()).getTenantIDHash() : TenantIdentifier.oDefaultShared.getTenantHash();
  return new AppInfoImpl(aDefinition.getString("pyAccessGroup") + '!' + "Prod", base.getVersion(),sTenantIDHash, prodRulesets, null, base, AppInfo.AppType.Production);

}

/**
 * Inserts each branch spec just before the last non-branch spec whose name it extends with
 * "_Branch_", so the branch is searched first. For target [Base, Other] and branch Base_Branch_X
 * the result is [Base_Branch_X, Base, Other]; with no match the target is unchanged and only the
 * debug log notes it.
 */
private static void applyBranchRulesets(List<RuleSetSpecification> branchRulesets, List<RuleSetSpecification> targetRulesets) {
    for(RuleSetSpecification rssBranch : branchRulesets) {
        boolean foundBaseRs = false;
        for (int j = targetRulesets.size(); j > 0; j--) {
            RuleSetSpecification targetRs = targetRulesets.get(j - 1);
            if (!targetRs.isTypeBranch() && rssBranch.getName().startsWith(targetRs.getName() + "_Branch_")) {
                targetRulesets.add(j - 1, rssBranch);
                foundBaseRs = true;
                break;
            }
        }
        if (oLog.isDebugEnabled()) {
            if (foundBaseRs) {
                oLog.debug("applyBranchRulesets found base Ruleset for %s", rssBranch);
            } else {
                oLog.debug("applyBranchRulesets did not find base ruleset for branch in %s in %s", rssBranch, targetRulesets);
            }
        }
    }
}

/**
 * Walks the levels in order, the standard list and then the shared list of each, with one set of
 * names across all levels, so the first occurrence of a name wins. For standard levels [X, Y] and
 * [Y, Z], the second becomes [Z]. Returns whether any list lost an entry.
 */
public static boolean deDuping(List<List<RuleSetSpecification>> aAppStandardRulesets, List<List<RuleSetSpecification>> aAppSharedRulesets)
{
  boolean altered = false;
  Set<String> seenSet = new HashSet<String>();
  int nSize = aAppStandardRulesets.size();
  for (int i = 0; i < nSize; i++)
  {
    if (removeDuplicates(seenSet, aAppStandardRulesets.get(i))) { altered = true; };
    if (removeDuplicates(seenSet, aAppSharedRulesets.get(i))) { altered = true; };
  }
  return altered;
}

/**
 * Removes in place, through the iterator, every spec whose name is already in the set and adds the
 * other names to it, so duplicates inside one list are removed as well.
 */
public static boolean removeDuplicates(Set<String> seenRulesets, List<RuleSetSpecification> targetRulesets)
{
  boolean altered = false;
  Iterator<RuleSetSpecification> it = targetRulesets.iterator();
  while (it.hasNext())
  {
    RuleSetSpecification rss = it.next();
    if (!seenRulesets.add(rss.getName()))
    {
      it.remove();
      altered = true;
    }
  }
  return altered;
}

/**
 * Splits one application page's entries. Non-branch pyRuleSetList specs go to both the standard
 * and define-time lists, component or shared specs go to the shared list, and branch specs from
 * either property go to the branch list. Other types in the component list are ignored, and bad
 * specs are logged and skipped.
 */
private static void buildApplicationRulesets(List<RuleSetSpecification> standardRuleSets, List<RuleSetSpecification> sharedRuleSets, List<RuleSetSpecification> branchRuleSets, List<RuleSetSpecification> defineTimeRulesets, ClipboardPage cpAppPage) {
  if (oLog.isDebugEnabled()) {
      oLog.debug("buildApplicationRulesets for app name %s version %s",  cpAppPage.getString("pyProductName"), cpAppPage.getString("pyProductVersion"));
  }
  ClipboardProperty propAppRuleSets = cpAppPage.getProperty("pyRuleSetList");
  for (int i = 0; i < propAppRuleSets.size(); i++)
  {
    try
    {
      String sEntry = propAppRuleSets.getStringValue(i + 1).trim();
      if (sEntry.length() > 0)
      {
        RuleSetSpecification rssi = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sEntry);
        if (rssi.isTypeBranch()) {
          branchRuleSets.add(rssi);
          if (oLog.isDebugEnabled()) {
            oLog.debug("branch ruleset %s found in standard Rulesets", rssi);
          }
        } else {
          standardRuleSets.add(rssi);
          defineTimeRulesets.add(rssi);
          if (oLog.isDebugEnabled()) {
            oLog.debug("standard ruleset %s found in standard Rulesets", rssi);
          }
        }
      }
    }
    catch (BadRulesetException brsEx)
    {
      oLog.error("The RuleSet Specification \"" + propAppRuleSets.getStringValue(i + 1) + "\" was not added", brsEx);
    }
  }

  ClipboardProperty propCmpShrRuleSets = cpAppPage.getProperty("pyCmpShrRuleSetsList");
  for (int i = 0; i < propCmpShrRuleSets.size(); i++)
  {
    try
    {
      String sEntry = propCmpShrRuleSets.getStringValue(i + 1).trim();
      if (sEntry.length() > 0)
      {
        RuleSetSpecification rssi = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sEntry);
        if (rssi.isTypeComponent() || rssi.isTypeShared())
        {
          if (rssi.isTypeBranch()) {
            branchRuleSets.add(rssi);
            if (oLog.isDebugEnabled()) {
              oLog.debug("branch ruleset %s found in component & shared Rulesets", rssi);
            }
          } else {
              sharedRuleSets.add(rssi);
              if (oLog.isDebugEnabled()) {
                oLog.debug("standard ruleset %s found in component & shared Rulesets", rssi);
              }
          }
        }
      }
    }
    catch (BadRulesetException e)
    {
      oLog.error("The Component or Shared RuleSet Specification \"" + propCmpShrRuleSets.getStringValue(i + 1) + "\" was not added", e);
    }
  }
  // The context-change logger reports each application's standard rulesets only when its own debug
  // level is on.
  if (GlobalContextCache.oContextChange.isDebugEnabled())
  {
    String appName = cpAppPage.getString("pyProductName");
    String appVersion = cpAppPage.getString("pyProductVersion");
    GlobalContextCache.oContextChange.debug("application " + appName + ":" + appVersion + " has rulesets " + standardRuleSets);
  }
}

/**
 * When the current thread's context supports app-centric mode, builds the chain for the access
 * group's default application, tops it with the production level and returns a read-only list;
 * database errors become InvalidConfigurationException. Otherwise the mutable build is used, and
 * the context holders, production list, keys and settings are filled only on that path.
 */
public RulesetList getRuleSetListForAccessGroup(PRThread aThread, ClipboardPage aDefinition, ContextHash aAppContext, ContextHash aAccessGroupContext, List<RuleSetSpecification> aProductionList, PulseKeyInfo aKeys, ApplicationSettings aSettings) throws BadRulesetException, InvalidConfigurationException
{
  if (aDefinition == null)
  {
    return null;
  }
  // The mode test reads the thread from ThreadContainer rather than aThread, so it follows the
  // authorization of whichever thread is current.
  PRThread thread = ThreadContainer.get();
  if(thread != null && 
		  ((IAuthorization)thread.getAuthorization()).getContext().supportsAppCentric())
  { 
    try
    {
      AppInfo base = getAppStackForApplication(aThread, aDefinition, null, null);
      
      AppInfo tempAppInfo = createProductionSynthetic(aThread, aDefinition, base);
      return PREngineProvider.getExec().getStaticRulesetList().getReadOnlyList(tempAppInfo);
    }
    catch (DatabaseException dbEx)
    {
      throw new InvalidConfigurationException("Error reading Application  " + aDefinition.getString("pyAccessGroup") + ": " + dbEx.getMessage(), dbEx);
    }
  }
  return buildRulesetListForAccessGroupFromMutableRuleset(aThread, aDefinition, aAppContext, aAccessGroupContext, aProductionList, aKeys, aSettings);
}
  
/**
 * Builds the default application's list and then places the access group's production rulesets
 * ahead of it. The application context hash is taken before the production rulesets are added and
 * the access-group hash after, so the two differ whenever production rulesets exist.
 */
private RulesetList buildRulesetListForAccessGroupFromMutableRuleset(PRThread aThread,
                                ClipboardPage aDefinition, ContextHash aAppContext,
                                ContextHash aAccessGroupContext, List<RuleSetSpecification> aProductionList
                                , PulseKeyInfo aKeys, ApplicationSettings aSettings)
  throws BadRulesetException, InvalidConfigurationException
{
  RulesetList lstRuleSets = null;
  try
  {
    lstRuleSets = getRuleSetListForApplication(aThread, aDefinition.getString("pyDefaultAppName"), aDefinition.getString("pyDefaultAppVersion"), aKeys, aSettings);
  }
  catch (InvalidConfigurationException ice)
  {
    throw new InvalidConfigurationException("Problem getting ruleset list for access group " + aDefinition.getString("pyAccessGroup") + ": " + ice.getMessage(), ice);
  }
  if (aKeys != null)
  {
    aKeys.mAccessGroupKey = aDefinition.getString("pzInsKey");
  }
  if (aAppContext != null)
  {
    aAppContext.setHash(generateHashForList(lstRuleSets));
  }
  ClipboardProperty propProductionRuleSets = aDefinition.getProperty("pyUserRuleSets");
  if (aProductionList != null)
  {
    // The caller's production list is cleared so it holds only this access group's entries.
    aProductionList.clear();
  }

  RulesetListBuilder builder = PREngineProvider.getExec().getRulesetListBuilder();

  // Parse rule-set list in inverted order and make the new list.
  for (int i = propProductionRuleSets.size(); i >= 1; i--)
  {
    // Walking from the last entry and prepending each one leaves the entries in their listed order
    // at the front: for [P1, P2], P2 is prepended and then P1, giving [P1, P2, app rulesets].
    // aProductionList, though, receives them reversed, as [P2, P1].
    String sEntry = propProductionRuleSets.getStringValue(i);
    if (sEntry != null && !"".equals(sEntry.trim()))
    {
      // Unlike the application builders, this does not catch a bad production entry, so
      // BadRulesetException leaves the method.
      RuleSetSpecification rssiEntry = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aThread.getDatabase(), sEntry);
      lstRuleSets = builder.prepend(lstRuleSets, rssiEntry);
      if (aProductionList != null)
      {
        aProductionList.add(rssiEntry);
      }
    }
  }
  if (aAccessGroupContext != null)
  {
    aAccessGroupContext.setHash(generateHashForList(lstRuleSets));
  }
  return lstRuleSets;
}

protected static String generateHashForList(RulesetList aRuleSets)
{
  // The context hash is the list's localized hash.
  return aRuleSets.getLocalizedHash();
}
/*
 * function to check if the context is customizable or not.
 * If its a custom context return it otherwise get a custom context
 * and return it.
 */
public static IAuthorizationContext ensureCustomizable(IAuthorizationContext aContext)
{
  // Returns a context that can be customized. Custom and legacy contexts come back as they are,
  // snapshot and personal contexts are rebuilt as custom contexts keeping their personal ruleset
  // name, and localized contexts are rebuilt with none. The checks run in order and the first
  // match wins; a failed rebuild is logged and gives null, while an unlocalized basic context or
  // any other class raises PRRuntimeError.
  if (aContext instanceof CustomApplicationContext)
  {
    return aContext;
  }
  
  else if (aContext instanceof SnapshotApplicationContext)
  {
    try
    {
      IAuthorizationContext newContext = ApplicationContextFactory.createCustomApplicationContext((IContextInternal)aContext, (((SnapshotApplicationContext)aContext).getPersonalRuleSetName()));
      if (oLog.isDebugEnabled())
      {
        oLog.debug("created a new context " + newContext);
      }
      return newContext;
    }
    catch(BadRulesetException brsEx)
    {
      oLog.error("Bad RuleSet exception while creating custom context for " + aContext);
	  return null;
    }
  }
  
  else if (aContext instanceof PersonalApplicationContext)
  {
    try
    {
      IAuthorizationContext newContext = ApplicationContextFactory.createCustomApplicationContext((IContextInternal)aContext, (((PersonalApplicationContext)aContext).getPersonalRuleSetName()));
      if (oLog.isDebugEnabled())
      {
        oLog.debug("created a new context " + newContext);
      }
      return newContext;
    }
    catch(BadRulesetException brsEx)
    {
      oLog.error("Bad RuleSet exception while creating custom context for " + aContext);
	  return null;
    }
  }
  
  else if (aContext instanceof LocalizedApplicationContext)
  {
    try
    {
      IAuthorizationContext newContext = ApplicationContextFactory.createCustomApplicationContext((IContextInternal)aContext, null);
      if (oLog.isDebugEnabled())
      {
        oLog.debug("created a new context " + newContext);
      }
      return newContext;
    }
    catch(BadRulesetException brsEx)
    {
      oLog.error("Bad RuleSet exception while creating custom context for " + aContext);
	  return null;
    }
  }
  
  else if(aContext instanceof BasicApplicationContext)
  {
  	throw new PRRuntimeError("Unable to modify context; it is unlocalized: " + aContext);
  }

  else if (aContext instanceof LegacyContext)
  {
    return aContext;
  }

  else
  {
    throw new PRRuntimeError("Unhandled ApplicatonContext class " + aContext.getClass().getName());
  } 
}

/**
 * Merges access-group names from aNewEntries into aMainList, changing both lists in place. New
 * entries that are blank, already present, legacy, invalid or unresolvable are dropped, and the
 * rest are replaced by their basic contexts. Main entries that no longer resolve are dropped, an
 * entry whose application name and version match a new entry takes that entry's group name, and
 * the leftovers are appended.
 */
public static boolean mergeAccessGroups(PRThread aThread, List aMainList, List aNewEntries)
{
  List<BasicApplicationContext> alNewEntryApps = null;
  for (int i=0; i<aNewEntries.size(); i++)
	{
    String sNewEntry = ((String)aNewEntries.get(i)).trim();
    if ("".equals(sNewEntry) || aMainList.contains(sNewEntry))
		{
      // Remove any empty or duplicate entries.
      aNewEntries.remove(i);
      // The removal shifted the next entry into index i, so i steps back to examine it on the next
      // pass.
      i--;
		}
    else
		{
			// Initialize on demand.
      if (alNewEntryApps == null)
			{
          alNewEntryApps = new ArrayList<BasicApplicationContext>();
			}
      BasicApplicationContext bacCheck = null;
			// Verify that new access group is valid.
			try
				{
          bacCheck = GlobalContextCache.getInstance().getBasicApplicationContext(aThread, sNewEntry);
				}
      catch (LegacyConfigurationException lcEx)
				{
          if (oLog.isWarnEnabled())
					{
            oLog.warn("Disregarding Access Group \"" + sNewEntry + "\", as it is a legacy definition");
					}
          // Legacy and invalid groups are removed the same way and the loop moves on to the
          // shifted entry.
          aNewEntries.remove(i);
          i--;
          continue;
				}
      catch (InvalidConfigurationException icEx)
				{
          if (oLog.isWarnEnabled())
					{
            oLog.warn("Disregarding Access Group \"" + sNewEntry + "\", as it is invalid");
					}
          aNewEntries.remove(i);
          i--;
          continue;
				}
      if (bacCheck == null)
				{
          aNewEntries.remove(i);
          i--;
				}
      else
				{
          // From here on aNewEntries holds BasicApplicationContext objects rather than strings,
          // which the second loop casts back.
          aNewEntries.set(i, bacCheck);
				}
			}
		}
  if (aNewEntries.isEmpty())
	{
    // With nothing valid to merge, aMainList is left untouched.
    return true;
	}

  for (int i=0; i<aMainList.size(); i++)
	{
    BasicApplicationContext bacCheck = null;
		// Verify that access group is valid.
		try
		{
        bacCheck = GlobalContextCache.getInstance().getBasicApplicationContext(aThread, (String)aMainList.get(i));
		}
    catch (LegacyConfigurationException lcEx)
		{
			// This should not occur.
			throw new IllegalStateException("There should be no legacy definitions in the primary merge list");
		}
      catch (InvalidConfigurationException icEx)
		{
          bacCheck = null;
          oLog.debug("Invalid Access Group", icEx);
		}
    if (bacCheck == null)
		{
      // A main entry that no longer resolves is dropped, and i steps back over the shift.
      aMainList.remove(i);
      i--;
		}
    else
		{
      for (int j=0; j<aNewEntries.size(); j++)
			{
          BasicApplicationContext bacCandidate = (BasicApplicationContext)aNewEntries.get(j);
				// Scan: see if we need to replace the current entry.
          if (bacCheck.getApplicationName().equals(bacCandidate.getApplicationName()) &&
              bacCheck.getApplicationVersion().equals(bacCandidate.getApplicationVersion()))
				{
            // The main entry takes the new group's name, and the candidate is removed so it is not
            // appended afterwards.
            aMainList.set(i, bacCandidate.getAccessGroupName());
            aNewEntries.remove(j);
				}
			}
	}
}
  // New entries that matched no existing application are appended in their order; every return in
  // this method returns true.
  for (int i=0; i<aNewEntries.size(); i++)
	{
      BasicApplicationContext bacCandidate = (BasicApplicationContext)aNewEntries.get(i);
      aMainList.add(bacCandidate.getAccessGroupName());
	}
  return true;
}

/**
 * Joins the roles with a colon after each, appends ">" and the tenant hash unless it is null or
 * "shared", then digests the text. Roles [R1, R2] with tenant t give the digest of "R1:R2:>t", and
 * with "shared" the digest of "R1:R2:"; changing the role order changes the hash.
 */
public static String calculateRoleHash(PRThread aThread, List aRoleList, String aHashForTenant)
{
  StringBuilder sbRolesCombined = StringBuilderFactory.acquire();
  for (int i = 0; i < aRoleList.size(); i++)
	{
      sbRolesCombined.append(aRoleList.get(i)).append(":");
	}
  if (aHashForTenant != null && !aHashForTenant.equals("shared"))
  {
    sbRolesCombined.append(">").append(aHashForTenant);
  }
  return PREngineProvider.getExec().getPRCryptoUtils().digestString(StringBuilderFactory.exchangeForString(sbRolesCombined));
}

/**
 * Compatibility is the inverse of pyThreadPropertiesOnly; a null page means no compatibility.
 */
protected static boolean getClipboardCompatSetting(ClipboardPage aAppDefPage)
{
  if (aAppDefPage == null)
	{
  	return false;
  }
  return  !aAppDefPage.getBoolean("pyThreadPropertiesOnly");
  	}

/**
 * Copies the current AccessGroup page's settings onto the thread page when the group name or its
 * update time differs from what the thread page last recorded. The update time is written before
 * the early return, so the next call compares against it. With clipboard compatibility on, the
 * same values also go to the requestor page; otherwise those properties are removed from it.
 */
protected static void applyChangesForAccessGroupPage(IPRThread aThread)
	{
	ClipboardPage cpCommonAG = aThread.getPage("AccessGroup"); // Shortcut that we know should point to the new AccessGroup
	ClipboardPage cpThread = aThread.getThreadPage();

	String commonAgName = cpCommonAG.getString("pyAccessGroup");
	String AgUpdateTime = cpCommonAG.getString("pxUpdateDateTime");

	boolean agHasChanged= false;

	if (!commonAgName.equals(cpThread.getString("pxCurrentAccessGroup")) ) {
		oLog.debug("applyChangesForAccessGroupPage detected Access group name change from %s to %s",
					cpThread.getString("pxCurrentAccessGroup"), commonAgName);
		agHasChanged = true;
	} else if (!AgUpdateTime.equals(cpThread.getString("pxCurrentAccessGroupUpdateTime"))) {
		oLog.debug("applyChangesForAccessGroupPage detected Access group name UpdateDateTime change from %s to %s",
					cpThread.getString("pxCurrentAccessGroupUpdateTime"), AgUpdateTime );
		agHasChanged = true;
	}

	cpThread.putString("pxCurrentAccessGroupUpdateTime",AgUpdateTime);

	if ( !agHasChanged ) {
		return;
	}

	cpThread.putString("pxCurrentWorkPool", cpCommonAG.getString("pyCurrentWorkPool"));

	cpThread.putString("pxPortal", cpCommonAG.getString("pyPortal"));

    Iterator iterWorkPools = cpCommonAG.getProperty("pyUserWorkPools").iterator();
	ClipboardProperty propReqPageWorkPools = cpThread.getProperty("pyUserWorkPools");
	// Existing pools are cleared first so none from the previous group remain; blank pools are
	// skipped.
	propReqPageWorkPools.clearValue();
    while (iterWorkPools.hasNext())
    {
      ClipboardProperty propWorkPool = (ClipboardProperty)iterWorkPools.next();
      if (propWorkPool != null && !"".equals(propWorkPool.getStringValue().trim()))
      {
        propReqPageWorkPools.add(propWorkPool);
      }
    }
    cpThread.putString("pxDevelopRuleSet", cpCommonAG.getString("pyDevelopRuleSet"));
    cpThread.putString("pxDevelopVersion", cpCommonAG.getString("pyDevelopVersion"));

	String sHomeDir = cpCommonAG.getString("pyHomeDirectory");

	// The home directory is normalized to forward slashes with a leading slash: "" becomes
	// "/webwb" and "app\web" becomes "/app/web". The normalized value is also written back to the
	// AccessGroup page.
	if("".equals(sHomeDir))
    {
      sHomeDir = "/webwb";
    }
    else
    {
      sHomeDir = sHomeDir.replace('\\', '/');
      if (sHomeDir.charAt(0) != '/')
      {
        sHomeDir = '/' + sHomeDir;
      }
    }
	cpCommonAG.putString("pyHomeDirectory", sHomeDir);
	cpThread.putString("pxHomeDirectory", sHomeDir);
	String sTimeout = cpCommonAG.getString("pyAuthenticationTimeout");
	cpThread.putString("pxAuthenticationTimeout", sTimeout);

	// A blank timeout sets the interval to -1, and so does a value that does not parse as an
	// integer, after an error is logged.
	if ("".equals(sTimeout.trim()))
	{
		aThread.getRequestor().getAuthentication().setTimeoutInterval(-1);
	}
	else
	{
		try
		{
			aThread.getRequestor().getAuthentication().setTimeoutInterval(Integer.parseInt(sTimeout));
		}
	catch (NumberFormatException nfEx)
		{
		oLog.error("Invalid authentication timeout interval - ignoring \"" + sTimeout + "\"");
			aThread.getRequestor().getAuthentication().setTimeoutInterval(-1);
		}
	}
	ClipboardPage cpRequestor = aThread.getRequestorPage();
	// If we're in backward compatible/legacy mode, copy the values
	// into the Requestor page as well.
	// Otherwise, remove these properties from the Requestor page.
	if(((Authorization)aThread.getAuthorization()).isClipboardCompatibilityEnabled())
	{
		// Do not overwrite the current work pool for BROWSER requestors.
		if ( ! aThread.getRequestor().getTypeName().equals("BROWSER") )
		{
			cpRequestor.putString("pxCurrentWorkPool", cpCommonAG.getString("pyCurrentWorkPool"));
		}
	    iterWorkPools = cpCommonAG.getProperty("pyUserWorkPools").iterator();
		propReqPageWorkPools = cpRequestor.getProperty("pyUserWorkPools");
		propReqPageWorkPools.clearValue();
	    while (iterWorkPools.hasNext())
	    {
	      ClipboardProperty propWorkPool = (ClipboardProperty)iterWorkPools.next();
	      if (propWorkPool != null && !"".equals(propWorkPool.getStringValue().trim()))
	      {
	        propReqPageWorkPools.add(propWorkPool);
	      }
	    }
        cpRequestor.putString("pxDevelopRuleSet", cpCommonAG.getString("pyDevelopRuleSet"));
        cpRequestor.putString("pxDevelopVersion", cpCommonAG.getString("pyDevelopVersion"));
      // This reads the home directory the thread block already normalized and wrote back, so the
      // requestor gets the same value.
      sHomeDir = cpCommonAG.getString("pyHomeDirectory");
      if("".equals(sHomeDir))
	{
		sHomeDir = "/webwb";
	}
      else
	{
      sHomeDir = sHomeDir.replace('\\', '/');
      if ( sHomeDir.charAt(0) != '/' )
		{
    	  sHomeDir = '/' + sHomeDir;
		}
	}
	cpCommonAG.putString("pyHomeDirectory", sHomeDir);
    cpRequestor.putString("pxHomeDirectory", sHomeDir);
    cpRequestor.putString("pxPortal", cpCommonAG.getString("pyPortal"));
	sTimeout = cpCommonAG.getString("pyAuthenticationTimeout");
    cpRequestor.putString("pxAuthenticationTimeout", sTimeout);
	}
	else
	{
      // Without compatibility the requestor copies are removed, but pxCurrentWorkPool stays on the
      // requestor page.
      cpRequestor.remove("pyUserWorkPools");
      cpRequestor.remove("pxDevelopRuleSet");
      cpRequestor.remove("pxDevelopVersion");
      cpRequestor.remove("pxHomeDirectory");
      cpRequestor.remove("pxPortal");
      cpRequestor.remove("pxAuthenticationTimeout");
	}
  }

/**
 * Sets only the work-pool properties for a guest on the thread page and, in compatibility mode,
 * mirrors them to the requestor page, where a BROWSER requestor keeps its current pool. Without
 * compatibility, only pyUserWorkPools is removed from the requestor page.
 */
protected static void applyLimitedGuestWorkObjectProperties(IPRThread aThread, ClipboardPage aAccessGroup)
{
	ClipboardPage cpThread = aThread.getThreadPage();
	cpThread.putString("pxCurrentWorkPool", aAccessGroup.getString("pyCurrentWorkPool"));
    Iterator iterWorkPools = aAccessGroup.getProperty("pyUserWorkPools").iterator();
	ClipboardProperty propReqPageWorkPools = cpThread.getProperty("pyUserWorkPools");
	propReqPageWorkPools.clearValue();
    while (iterWorkPools.hasNext())
    {
      ClipboardProperty propWorkPool = (ClipboardProperty)iterWorkPools.next();
      if (propWorkPool != null && !"".equals(propWorkPool.getStringValue().trim()))
      {
        propReqPageWorkPools.add(propWorkPool);
      }
    }   
	ClipboardPage cpRequestor = aThread.getRequestorPage();
	// If we're in backward compatible/legacy mode, copy the values
	// into the Requestor page as well.
    // Otherwise, remove these properties from the Requestor page.
	if(((Authorization)aThread.getAuthorization()).isClipboardCompatibilityEnabled())
	{
		// Do not overwrite the current work pool for BROWSER requestors.
		if ( ! aThread.getRequestor().getTypeName().equals("BROWSER") )
		{
			cpRequestor.putString("pxCurrentWorkPool", aAccessGroup.getString("pyCurrentWorkPool"));
		}
		iterWorkPools = aAccessGroup.getProperty("pyUserWorkPools").iterator();
		propReqPageWorkPools = cpRequestor.getProperty("pyUserWorkPools");
		propReqPageWorkPools.clearValue();
	    while (iterWorkPools.hasNext())
	    {
	      ClipboardProperty propWorkPool = (ClipboardProperty)iterWorkPools.next();
	      if (propWorkPool != null && !"".equals(propWorkPool.getStringValue().trim()))
	      {
	        propReqPageWorkPools.add(propWorkPool);
	      }
	    }	    
	}
	else
	{
		cpRequestor.remove("pyUserWorkPools");
	}
  }

/**
 * Removes the portal and work-pool properties from both the thread and requestor pages.
 */
protected static void cleanupGuestRequestor(IPRThread aThread)
  {
	ClipboardPage cpThread = aThread.getThreadPage();

	ClipboardPage cpRequestor = aThread.getRequestorPage();

	cpThread.remove("pxPortal");
	cpThread.remove("pxCurrentWorkPool");
	cpThread.remove("pyUserWorkPools");

	cpRequestor.remove("pxPortal");
	cpRequestor.remove("pxCurrentWorkPool");
	cpRequestor.remove("pyUserWorkPools");
}

/**
 * Strips reference and design-time properties from an application page and marks it as a shortcut.
 * Declarative processing is paused on the given thread, or on the current one when null, and is
 * restored in finally even if a removal fails; a failure is only logged.
 */
private static void removeUnwantedProperties(PRThread aThread, ClipboardPage cpAppPage)
{
  PegaThread th = (PegaThread)(aThread != null ? aThread : ThreadContainer.get());
  th.disableClipboardDeclarativeProcessing();

  try
  {
    cpAppPage.remove(".pyActors");
    cpAppPage.remove(".pyBusinessFunctionList");
    cpAppPage.remove(".pyCorrList");
    cpAppPage.remove(".pyReportList");
    cpAppPage.remove(".pySupportingMetaData");
  	cpAppPage.remove(".pxWarnings");
  	cpAppPage.remove(".pxAPIMethodReferences");
  	cpAppPage.remove(".pxNamedPageReferences");
  	cpAppPage.remove(".pxRuleReferences");
  	cpAppPage.remove(".pyPagesAndClasses");
  	((ClipboardPageAPI)cpAppPage).setIsShortcut(true);
  }
  catch (Exception e)
  {
    oLog.error("Problem clearing out properties on Rule-Application instance: " + cpAppPage.getString("pzInsKey"), e);
  }
  finally
  {
    th.restoreClipboardDeclarativeProcessing();
  }
}

/**
 * Flattens the named application and hands the last page of the stack, the first ancestor, to the
 * page-based overload. A missing thread, name or version gives null, and flattening errors are
 * logged and give null. The flattening runs inside a declarative critical area that is always
 * ended with the saved state.
 */
@Override
public IContextUtils.IBelvaRexRuleApplicationInfo getRuleSetListForFirstAncestorApplication(PRThread thread, String aAppName, String aAppVersion, boolean aGetRSVersion, UserSpecializations aSpecializations)
{
    PRThread aThread = thread;
    if (aThread == null)
    {
      aThread = ThreadContainer.get();
      if (aThread == null)
      {
        return null;
      }
    }
    if (aAppName == null || "".equals(aAppName.trim())
        || aAppVersion == null || "".equals(aAppVersion.trim()))
    {
      return null;
    }
    int formerState = PREngineProvider.getExec().getDeclarativeCommon().beginCriticalArea(null);
    try
    {
      RuleApplicationFlattener appFlattener = RuleApplicationFlattener.get(aAppName, aAppVersion, aThread);
      List<ClipboardPage> aApplications = appFlattener.getStack(aThread);
      
      int nSize = aApplications.size();
      if (nSize == 0)
      {
        // An empty stack is raised as an exception so that the catch below logs it and null is
        // returned.
        throw new InvalidConfigurationException("Unexpected state: No applications were loaded and no previous exceptions were thrown.");
      }
      // The stack ends with the first ancestor, so only the last page is checked for BelvaRex.
      return getRuleSetListForFirstAncestorApplication(aThread, aApplications.get(nSize - 1), aGetRSVersion, aSpecializations);
    }
    catch (DatabaseException dbe)
    {
        oLog.error("A database exception occured while flattening the application structure: " + dbe);
    }
    catch (InvalidConfigurationException ice)
    {
        oLog.error("An InvalidConfigurationException exception occured while flattening the application structure: " + ice);
    }
    finally
    {
  	  PREngineProvider.getExec().getDeclarativeCommon().endCriticalArea(null, formerState);
    }
    return null;
  }
  

/**
 * Returns a RuleSetList corresponding to a First Ancestor Application entry (ruleSetList rule). 
 */
private IContextUtils.IBelvaRexRuleApplicationInfo getRuleSetListForFirstAncestorApplication(PRThread thread, ClipboardPage aApplicationDefinition, boolean aGetRSVersion, UserSpecializations aSpecializations)
{
    // Builds the first ancestor's ruleset information only when the page's product name matches
    // the hard-coded name, ignoring case; any other application gives null. Rulesets come from
    // pyRuleSetList, then from the component or shared entries, and each is kept both as a spec
    // and as a plain name.
    PRThread aThread = thread;
    if (aThread == null)
    {
      aThread = ThreadContainer.get();
      if (aThread == null)
      {
        return null;
      }
    }
    if (aApplicationDefinition == null)
    {
      return null;
    }

    String sAppName = aApplicationDefinition.getString("pyProductName");
    // Must be the First Ancestor Application (BelvaRex)
    if (!"BelvaRex".equalsIgnoreCase(sAppName))
    {
      return null;
    }

    ApplicationRulesetList rsl = PREngineProvider.getExec().ctorApplicationRulesetListUnlocalized();
    List rsNameOnly = new ArrayList();
    
    // Parse rule-set list and populate new list.
    ClipboardProperty propAppRuleSets = aApplicationDefinition.getProperty("pyRuleSetList");

    for (int i = 0; i < propAppRuleSets.size(); i++)
    {
      try
      {
        String sEntry = propAppRuleSets.getStringValue(i + 1).trim();
        if (sEntry.length() > 0)
        {
          RuleSetSpecification rssi = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sEntry);
          rsl.append(rssi);
          rsNameOnly.add(rssi.getName());
        }
      }
      catch (BadRulesetException brsEx)
      {
        oLog.error("The RuleSet Specification \"" + propAppRuleSets.getStringValue(i + 1) + "\" was not added", brsEx);
      }
    }

    // Parse rule-set list and populate new list.
    ClipboardProperty propCmpShrRuleSets = aApplicationDefinition.getProperty("pyCmpShrRuleSetsList");

    for (int i = 0; i < propCmpShrRuleSets.size(); i++)
    {
      try
      {
        String sEntry = propCmpShrRuleSets.getStringValue(i + 1).trim();
        if (sEntry.length() > 0)
        {
          RuleSetSpecification rssi = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sEntry);
          if (rssi.isTypeComponent() || rssi.isTypeShared())
          {
            rsl.append(rssi);
            rsNameOnly.add(rssi.getName());
          }
        }
      }
      catch (BadRulesetException e)
      {
        oLog.error("The Component or Shared RuleSet Specification \"" + propCmpShrRuleSets.getStringValue(i + 1) + "\" was not added", e);
      }
    }

    List rulesetList = null;
    List rulesetAndVersionList = null;
    // With non-default specializations the list is localized first, and each name is cut from its
    // "name:version" string at the last colon, so "Base:01-01" gives "Base".
    if (!aSpecializations.isDefault())
    {
      RulesetList localizedRSList = PREngineProvider.getExec().getStaticRulesetList().getReadOnlyList(rsl, aSpecializations);
      
      if (aGetRSVersion)
      {
        // Versioned strings are kept only when requested and non-empty; otherwise the field stays
        // null.
        rulesetAndVersionList = (!localizedRSList.toListOfStrings().isEmpty() ? localizedRSList.toListOfStrings() : null);
      }
      List lRulesetList = localizedRSList.toListOfStrings();
      
      List lrsNameOnly = new ArrayList();
      for (int i = 0; i < lRulesetList.size(); i++)
      {      
        String sRuleSetName = (String)lRulesetList.get(i);
        sRuleSetName = sRuleSetName.substring(0,sRuleSetName.lastIndexOf(':'));
        lrsNameOnly.add(sRuleSetName);
      }
      rulesetList = (lrsNameOnly.isEmpty() ? null : lrsNameOnly);
    }
    else
    {
      if (aGetRSVersion)
      {
        rulesetAndVersionList = (!rsl.toListOfStrings().isEmpty() ? rsl.toListOfStrings() : null);
      }
      // Default specializations use the names collected during the build, with no localization.
      rulesetList = (rsNameOnly.isEmpty() ? null : rsNameOnly);
    }

    if (oRuleSetLogger.isDebugEnabled())
    {
      oRuleSetLogger.debug(" AppName = " + sAppName + ", AppVersion = " + aApplicationDefinition.getString("pyProductVersion") + ", RuleSetList = " + rulesetAndVersionList);
    }

    // An info object is created only when at least one ruleset name was found.
    if (rulesetList != null)
    {
      String sAppVersion = aApplicationDefinition.getString("pyProductVersion");
      BelvaRexRuleApplicationInfo lAppInfo = new BelvaRexRuleApplicationInfo(sAppVersion, rulesetList, rulesetAndVersionList);
      return lAppInfo;
    }
    return null;
}
  
/**
 * Concatenates the entries with no separator and digests the text; null or empty input gives null.
 * The builder is sized at 255 characters per entry up front.
 */
public static String getHash(List<String> aList)
{
  if (aList == null || aList.isEmpty())
  {
    return null;
  }
  StringBuilder buffer = StringBuilderFactory.acquire(aList.size() * 255);
  for (String ruleset : aList)
  {
    buffer.append(ruleset);
  }
  return PREngineProvider.getExec().getPRCryptoUtils().digestString(StringBuilderFactory.exchangeForString(buffer));
}

/**
 * Holder of the first ancestor's version, ruleset names, versioned names and a digest of the
 * names, all set only in the constructor.
 */
public static class BelvaRexRuleApplicationInfo implements IBelvaRexRuleApplicationInfo
{
  private String mRuleApplicationVersion;
  private List mRuleApplicationRuleSets;
  private List mRuleApplicationRuleSetsAndVersion;
  private String mRuleApplicationRuleSetsHash;
  
  public String getRuleApplicationVersion() {return mRuleApplicationVersion;}
  public List getRuleApplicationRuleSets() {return mRuleApplicationRuleSets;}
  public List getRuleApplicationRuleSetsAndVersion() {return mRuleApplicationRuleSetsAndVersion;}
  public String getRuleApplicationRuleSetsHash() {return mRuleApplicationRuleSetsHash;}
  
  BelvaRexRuleApplicationInfo(String aRuleApplicationVersion, List aRuleSetList, List aRulesetAndVersionList)
  {
    mRuleApplicationVersion = aRuleApplicationVersion;
    mRuleApplicationRuleSets = aRuleSetList;
    mRuleApplicationRuleSetsAndVersion = aRulesetAndVersionList;
    // The hash covers names only, not versions, and is null when there are no names.
    mRuleApplicationRuleSetsHash = ContextUtils.getHash(mRuleApplicationRuleSets);
  }
}

/**
 * Returns the base ruleset names plus every specialized variant found in the database. Ruleset
 * names are queried with a fixed LIKE pattern, kept when they start with a base name followed by
 * "_", and confirmed through the public API's guess and specialization check. The temporary input
 * and output pages are removed in finally on every path.
 */
@Override
public Set<String> getAllSpecializedRuleSetsForApplicationRuleSetList(IPRThread aThread, Set<String> aBaseRuleSets)
{
  if (aBaseRuleSets == null || aBaseRuleSets.isEmpty())
  {
    throw new IllegalArgumentException("aBaseRuleSets may not be null or empty");
  }
  
    String sInputPageName = "overridePage";
    ClipboardPage outputPage = aThread.createPage("Code-Pega-List", "");

    ClipboardPage inputPage = aThread.createPage("Data-Rule-Summary", sInputPageName);
    ((ClipboardPageAPI) inputPage).setUseDictionaryLookup(false);
    inputPage.putString("sClass", "Rule-RuleSet-Name");
    inputPage.putString("sEscapeChar", "\\");

    try
    {
      // The SQL reads its parameters from the input page through the {page.property} references,
      // and the backslash is declared as the escape character, so the pattern's underscore is
      // matched literally.
      inputPage.putString("ruleSetName", "Pega-%\\_%");
      
      StringBuilder sql = StringBuilderFactory.acquire(1024);

      sql.append("select distinct a.pyRuleSet as \"RuleSetName\" from {Class:Data-Rule-Summary} a") 
          .append(" where a.pyClass = {").append(sInputPageName).append(".sClass}")
          .append(" and (a.pyRuleSet like {").append(sInputPageName).append(".ruleSetName}")
          .append(" escape {").append(sInputPageName).append(".sEscapeChar})");

      String sSql = StringBuilderFactory.exchangeForString(sql);
      
      Set<String> possibleLocalizedRuleSetList = new HashSet<>();

      try
      {
        outputPage.putString("pyMaxRecords", "0");
        aThread.getDatabase().executeRDB(sSql, outputPage);
        
        ClipboardProperty propResults = outputPage.getProperty("pxResults");
        
        if (propResults != null && !propResults.isEmpty())
        {
          for (int i = 1; i <= propResults.size(); i++)
          {
            ClipboardPage cpPersonalRule = propResults.getPageValue(i);
            String sRuleSetName = cpPersonalRule.getString("RuleSetName", true);
            
            Iterator<String> baseRuleItr = aBaseRuleSets.iterator();
            
            while (baseRuleItr.hasNext())
            {
              String baseRuleSetName = baseRuleItr.next();
              
              // A candidate is kept on its first matching base: for base "Base", "Base_fr" matches
              // but "BaseX" does not.
              if (sRuleSetName.startsWith(baseRuleSetName + "_"))
              {
                possibleLocalizedRuleSetList.add(sRuleSetName);
                break;
              }
            }
          }
        }
      }
      catch (DatabaseException ex)
      {
        // Database failures surface as a runtime exception that carries only the message.
        throw new PRRuntimeException("caught db exception: " + ex.getMessage());
      }

      Set<String> localizedRuleSetListFromDB = new HashSet<>();

      PegaAPI pegaAPI = (PegaAPI) aThread.getPublicAPI();
      
      for (String sPossibleLocalizedRuleSet : possibleLocalizedRuleSetList)
      {
        String aBaseRuleSet = pegaAPI.guessUnspecializedRuleSetName(sPossibleLocalizedRuleSet);
        
        // The guessed base only has to be non-null and pass the specialization check; it does not
        // have to be one of the bases passed in.
        if (aBaseRuleSet != null && pegaAPI.isSpecializedRuleSetName(aBaseRuleSet, sPossibleLocalizedRuleSet))
        {
          localizedRuleSetListFromDB.add(sPossibleLocalizedRuleSet);
        }
      }
    
      // The bases are part of the result even when the query finds nothing.
      localizedRuleSetListFromDB.addAll(aBaseRuleSets);
      
      return localizedRuleSetListFromDB;
    }
    finally
    {
      outputPage.removeFromClipboard();
      inputPage.removeFromClipboard();
    }

}

/**
 * Tests if the First Ancestor Applcation RuleSets portion of the provided RuleSetList matches that provided.
 */
@Override
public boolean doesRuleSetListHasFirstAncestorApplicationRuleSets(List<String> aFirstAncestorApplicationRuleSetsList, List<String> aAppContextRuleSetList) 
{
  // Compare ruleset lists for equivalence for First Ancestor Application specific section.
  if (aFirstAncestorApplicationRuleSetsList == null || aAppContextRuleSetList == null 
      || aAppContextRuleSetList.size() < aFirstAncestorApplicationRuleSetsList.size())
  {
     // A null list, or a context list shorter than the ancestor list, cannot contain the ancestor
     // list.
     return false;
  }
    
  // Compares the ancestor list against the tail of the context list, walking both from the end and
  // ignoring case. Ancestor [a, b] matches context [x, A, B] but not [A, B, x].
  for (int nFAARSIndex = aFirstAncestorApplicationRuleSetsList.size() - 1, i = aAppContextRuleSetList.size() - 1; nFAARSIndex >= 0; nFAARSIndex--, i--)
  {
    String appCtxt_rsnv = aAppContextRuleSetList.get(i);
    String ancestor_rsnv = aFirstAncestorApplicationRuleSetsList.get(nFAARSIndex);
    
    if (!appCtxt_rsnv.equalsIgnoreCase(ancestor_rsnv))
    {
      return false;
    }
  }

  return true;
}

public static String constructAppString(String aApplicationName, String aApplicationVersion)
{
  // Name, a space, then version: "App" and "01.01" give "App 01.01".
  return StringUtils.concat(0, aApplicationName, " ", aApplicationVersion);
}

@Override
public DefineTimeWrapper buildDefineTimeWrapper(String applicationName, String applicationVersion, List<RuleSetSpecification> prodRulesets, PRThread aThread)
throws DatabaseException, InvalidConfigurationException
{
 // Flattens by name and version and carries the production rulesets into the wrapper.
 return buildDefineTimeWrapper(RuleApplicationFlattener.get(applicationName, applicationVersion, aThread), prodRulesets,aThread);
}

@Override
public DefineTimeWrapper buildDefineTimeWrapperForEditTimeValidationOfApp(ClipboardPage aApplicationPage, PRThread aThread)
 throws DatabaseException, InvalidConfigurationException
{
	// By default, missing dependent applications are not ignored.
	return buildDefineTimeWrapperForEditTimeValidationOfApp(aApplicationPage, aThread, false);
}

@Override
public DefineTimeWrapper buildDefineTimeWrapperForEditTimeValidationOfApp(ClipboardPage aApplicationPage, PRThread aThread, boolean ignoreNotExistinsApps)
 throws DatabaseException, InvalidConfigurationException
{
 // The edit-time path flattens the page as given and passes no production rulesets.
 return buildDefineTimeWrapper(RuleApplicationFlattener.getFlattenerForEditTimeAppValidation(aApplicationPage, aThread, new RuleApplicationFlattener.DbAppReader(ignoreNotExistinsApps)), null,aThread);
}

/**
 * Wraps each application in the stack with its standard and branch rulesets, and uses the top page
 * at index 0 for the wrapper's name and version.
 */
private DefineTimeWrapper buildDefineTimeWrapper(RuleApplicationFlattener appFlattener, List<RuleSetSpecification> prodRuleSets, PRThread aThread)
  throws DatabaseException, InvalidConfigurationException
{
  List<ClipboardPage> applications = appFlattener.getStack(aThread);
  String topApplicationName = applications.get(0).getString("pyProductName");
  String topApplicationVersion = applications.get(0).getString("pyProductVersion");
  List<DefineTimeAppInfo> flattenedList = new ArrayList<DefineTimeAppInfo>();
  for (ClipboardPage p : applications) {
    List<RuleSetSpecification> standardRulesets = new ArrayList<RuleSetSpecification>();
    List<RuleSetSpecification> branchRulesets = new ArrayList<RuleSetSpecification>();
    // This is the three-argument overload, which puts component and shared entries into the
    // standard list without a type filter, unlike the app-centric split.
    buildApplicationRulesets(standardRulesets, branchRulesets, p);
    String appName = p.getString("pyProductName");
    String appVersion = p.getString("pyProductVersion");
    DefineTimeAppInfo defineTimeAppInfo = new DefineTimeAppInfoImpl(appName, appVersion, standardRulesets, branchRulesets);
    flattenedList.add(defineTimeAppInfo);
  }
  return new DefineTimeWrapperImpl(topApplicationName, topApplicationVersion, flattenedList, prodRuleSets);
}

/**
 * When the flattener cannot be built, logs the application name, the version and the requestor's
 * tenant name, then rethrows the same exception.
 */
@Override
public List<ClipboardPage> getFlattenedApplicationStack(String aAppName, String aAppVersion, PRThread aThread)
  throws DatabaseException, InvalidConfigurationException
{
  RuleApplicationFlattener flattener = null;
  try
  {
    flattener = RuleApplicationFlattener.get(aAppName,aAppVersion, aThread);
  }
  catch (DatabaseException e) 
  {
    oLog.error("Exception attempting to construct the flattener, appName " + aAppName + " appVersion " + aAppVersion + 
        " and tenant Id " + ((IPRRequestor)aThread.getRequestor()).getTenantName() , e);
    throw e;
  }
  catch (InvalidConfigurationException e)
  {
    oLog.error("Exception attempting to construct the flattener, appName " + aAppName + " appVersion " + aAppVersion + 
      " and tenant Id " + ((IPRRequestor)aThread.getRequestor()).getTenantName() , e);
    throw e;
  }
  return flattener.getStack(aThread);
}

@Override
public List<ClipboardPage> getFlattenedApplicationStack(ClipboardPage appPage, PRThread aThread)
  throws DatabaseException, InvalidConfigurationException
{
  RuleApplicationFlattener flattener;
  try
  {
    // The edit-time flattener gets its reader flag fixed to true, where the other edit-time paths
    // pass the caller's flag.
    flattener = RuleApplicationFlattener.getFlattenerForEditTimeAppValidation(appPage,aThread, new RuleApplicationFlattener.DbAppReader(true));
  }
  catch (DatabaseException e) 
  {
    oLog.error("Exception attempting to construct the flattener", e);
    throw e;
  }
  catch (InvalidConfigurationException e)
  {
    oLog.error("Exception attempting to construct the flattener", e);
    throw e;
  }
  return flattener.getStack(aThread);
}

/**
 * Define-time split: pyRuleSetList entries go to the branch or standard list by type, while every
 * resolvable component or shared entry goes to the standard list whatever its type, branch specs
 * included.
 */
private static void buildApplicationRulesets(List<RuleSetSpecification> standardRuleSets, List<RuleSetSpecification> branchRuleSets, ClipboardPage cpAppPage) {

  ClipboardProperty propAppRuleSets = cpAppPage.getProperty("pyRuleSetList");
  if (oLog.isDebugEnabled()) {
      oLog.debug("buildApplicationRulesets for app name %s version %s",  cpAppPage.getString("pyProductName"), cpAppPage.getString("pyProductVersion"));
  }
  for (int i = 0; i < propAppRuleSets.size(); i++)
  {
    try
    {
      String sEntry = propAppRuleSets.getStringValue(i + 1).trim();
      if (sEntry.length() > 0)
      {
        RuleSetSpecification rssi = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sEntry);
        if(rssi.isTypeBranch())
        {
          branchRuleSets.add(rssi);
          if (oLog.isDebugEnabled()) {
              oLog.debug("branch ruleset %s found in standard Rulesets", rssi);
          }
        }
        else
        {
          standardRuleSets.add(rssi);
          if (oLog.isDebugEnabled()) {
              oLog.debug("standard ruleset %s found in standard Rulesets", rssi);
          }
        }
        
      }
    }
    catch (BadRulesetException brsEx)
    {
      oLog.error("The RuleSet Specification \"" + propAppRuleSets.getStringValue(i + 1) + "\" was not added", brsEx);
    }
  }

  ClipboardProperty sharedComponentRuleSets = cpAppPage.getProperty("pyCmpShrRuleSetsList");
  for (int i = 0; i < sharedComponentRuleSets.size(); i++)
  {
    try
    {
      String sEntry = sharedComponentRuleSets.getStringValue(i + 1).trim();
      if (sEntry.length() > 0)
      {
        RuleSetSpecification rssi = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sEntry);
        standardRuleSets.add(rssi);
        if (oLog.isDebugEnabled()) {
            oLog.debug("standard ruleset %s found in component & shared Rulesets", rssi);
        }
      }
    }
    catch (BadRulesetException brsEx)
    {
      oLog.error("The RuleSet Specification \"" + sharedComponentRuleSets.getStringValue(i + 1) + "\" was not added", brsEx);
    }
  }
}

@Override
public DefineTimeWrapper getTempDefineTimeAppStackForApplication(PRThread aThread , ClipboardPage aApplicationDefinition) throws DatabaseException, InvalidConfigurationException {
  if (aApplicationDefinition == null) {
    oLog.error("Application definition cannot be null when trying to get a temporary app stack for application");
  }
  return buildDefineTimeWrapperForEditTimeValidationOfApp(aApplicationDefinition, aThread);
}

}
