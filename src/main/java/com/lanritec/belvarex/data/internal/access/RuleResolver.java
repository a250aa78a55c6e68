/*
 * Resolves a rule reference to the best-matching rule version, and answers questions about rule
 * families that save-time validation asks. Lookups go through getFirstLevelCandidates. It first
 * checks a tenant, thread or default cache keyed by class, instance name and ruleset-list hash. On
 * a miss it builds a database candidate iterator and feeds each row to a
 * FirstLevelCandidatesResolver. A RuleChooser then walks the ordered survivors in
 * filterAllCachedCandidates, takes the first that applies and rejects ties; blocked winners are
 * dropped afterwards. List pages are resolved in bulk by grouping their rows by rule type and
 * family and choosing once per group. Family checks list a rule's family through getRulesInFamily
 * and compare each member with the key page; some add messages to the page, others return a
 * boolean or throw.
 */
package com.lanritec.belvarex.data.internal.access;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.data.external.access.PageRuleCandidate;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.access.SimpleRuleCandidateIterator;
import com.lanritec.belvarex.data.external.access.SingleCandidateRuleCallback;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.exec.external.basic.DependentRuleSetList;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetListBuilder;
import com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.database.RuleChooser;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.database.MultipleRuleVersionException;
import com.lanritec.belvarex.pub.database.NoRuleVersionWithoutCircumstanceException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.Blob;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rule resolution: finds the instances of a Rule that best match the
 * rule resolution requirements and returns the resolved Rule, either as a
 * ClipboardPage or as a chosen handle for later retrieval.
 */
public final class RuleResolver
{
    private final static String VERSION = ModuleVersion.register("$Id: RuleResolver.java 207257 2016-08-07 14:53:34Z PatSample $");

    private static final LogHelper oLog = new LogHelper(RuleResolver.class);
    private static final LogHelper oClassFilteredLog = new LogHelper("database.ruleresolver.classfiltered");
    /**
     * Trace logger for detailed per-candidate decisions. It is package-visible so other resolution
     * classes can log to the same category. logDebugInfoForRuleNotFound raises this category to
     * DEBUG by its name, "RuleResolutionTrace", and then restores it, so that name and this logger
     * must stay in step.
     */
    static final LogHelper oRRTrace = new LogHelper("RuleResolutionTrace");
    /**
     * When this category is at debug level, getFirstLevelCandidates asks
     * logDebugInfoForRuleNotFound to repeat a lookup that produced no candidates, with the trace
     * logger switched on.
     */
    private static final LogHelper oRRCacheRuleNotFound = new LogHelper("RuleNotFoundLogging");

    /**
     * The columns a RuleCandidate can supply without reading the rule itself. When every column a
     * caller asks for is in this list, resolveRuleAndGetSelectedProperties builds the page
     * straight from the candidate and skips the database or cache read. The list comes from
     * Arrays.asList, so it is fixed-size and cannot be extended at runtime.
     */
    private static final Collection oRuleResolutionProperties =  Arrays.asList(new String[] {
        "pzInsKey", "pyRuleStarts", "pyRuleSet", "pyRuleSetVersion",
        "pyClassName", "pyRuleAvailable", "pyRuleEnds", "pyCircumstanceProp",
        "pyCircumstanceVal", "pyCircumstanceDateProp", "pyCircumstanceDate"});

    /**
     * Rule names for which getRuleCandidateIterator prefers the class-filtered query. The set is
     * filled only in the static block below and is compared with contains, so the match is exact
     * and case-sensitive: only names in this uppercase form match.
     */
    private static Set<String> oClassFilteredRulePurposes = new HashSet<String>(20);
    /**
     * Read once, when the class loads, so a later change to this setting does not take effect
     * until reload. isClassMapJoinEnabled also requires the class map to be active in the database
     * before joining on class ancestors.
     */
    private static boolean gClassAncestorTableJoinEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("ruleresolution/useclassancestorjoin", true);
    /**
     * Read once at class load. isRuleSetJoinEnabled combines it with whether the ruleset index is
     * active in the session layer.
     */
    private static boolean gRulSetIndexTableJoinEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("ruleresolution/userulesetindexjoin", true);
    /**
     * When true, and a class or ruleset join is enabled, getRuleCandidateIterator uses the
     * class-filtered iterator for every rule name on four specific database types, not just the
     * names in oClassFilteredRulePurposes.
     */
    private static boolean gUseJoinsForAllClasses = PREngineProvider.getExec().getSettings().getAsBoolean( "ruleresolution/usejoinsforallclasses", true );

    /**
     * Fills the class-filtered purpose set. Entries with a "!" hold a name with a qualifier part,
     * and they must match the parsed rule name exactly as written here.
     */
    static
    {
        oClassFilteredRulePurposes.add("PYDEFAULT");
        oClassFilteredRulePurposes.add("PYDEFAULTREPORT");
        oClassFilteredRulePurposes.add("LOOKUPLIST!ALL");
        oClassFilteredRulePurposes.add("REVIEW");
        oClassFilteredRulePurposes.add("CONFIRM");
        oClassFilteredRulePurposes.add("CORESUMMARY");
        oClassFilteredRulePurposes.add("NEWHEADERSAMPLE");
        oClassFilteredRulePurposes.add("INSTANCELIST!ALL");

        oClassFilteredRulePurposes.add("DEFAULT");
        oClassFilteredRulePurposes.add("NEWSAMPLE");
        oClassFilteredRulePurposes.add("WORKOBJECTINFO");
        oClassFilteredRulePurposes.add("PERFORMSAMPLE");
        oClassFilteredRulePurposes.add("STATUSSAMPLE");
        oClassFilteredRulePurposes.add("BODYSAMPLE");
        oClassFilteredRulePurposes.add("HEADERSAMPLE");
        oClassFilteredRulePurposes.add("TASKSAMPLE");
        oClassFilteredRulePurposes.add("APPROVESAMPLE");
        oClassFilteredRulePurposes.add("LIST");
        oClassFilteredRulePurposes.add("VALIDATE");
        oClassFilteredRulePurposes.add("REJECTSAMPLE");
        oClassFilteredRulePurposes.add("NEWHEADER");
        oClassFilteredRulePurposes.add("TYPE");
        oClassFilteredRulePurposes.add("PROPERTIES");
        oClassFilteredRulePurposes.add("STARTPROCESS");
        oClassFilteredRulePurposes.add("PYNAME");
        oClassFilteredRulePurposes.add("STANDARDWORK");
        oClassFilteredRulePurposes.add("FIRSTNAME");
        oClassFilteredRulePurposes.add("PYCLASSNAME");
        oClassFilteredRulePurposes.add("NEWINTERNALDEFAULTS");
        oClassFilteredRulePurposes.add("VALIDATEKEYSCONTENT");
        oClassFilteredRulePurposes.add("PYDEFDEFAULT");
        oClassFilteredRulePurposes.add("OPENDEFAULTS");
        oClassFilteredRulePurposes.add("CHECKFORWARNINGS");
        oClassFilteredRulePurposes.add("PERFORMSCREENFLOW");
        oClassFilteredRulePurposes.add("APPROVE");
        oClassFilteredRulePurposes.add("REJECT");
        oClassFilteredRulePurposes.add("CLEARLLCACHE");
        oClassFilteredRulePurposes.add("NEWWORK");
        oClassFilteredRulePurposes.add("PYDESCRIPTION");
        oClassFilteredRulePurposes.add("RESOLVE");
        oClassFilteredRulePurposes.add("WORKOBJECTHEADER");
        oClassFilteredRulePurposes.add("INVOKE");
        oClassFilteredRulePurposes.add("PYLABEL");
        oClassFilteredRulePurposes.add("PYTYPE");

        oClassFilteredRulePurposes.add("PYID");

        oClassFilteredRulePurposes.add("VALIDATEDELETE");

        oClassFilteredRulePurposes.add("DATE");
        oClassFilteredRulePurposes.add("PYCAPTION!HEADERTITLE");
        oClassFilteredRulePurposes.add("PYCAPTION!HEADERCONFIRM");

    }

    /**
     * Resolves one rule and returns its full page, or null when no candidate exists or the winner
     * is blocked. The page comes from the chosen candidate's getPage, so it may come from the
     * cache. Its DB open time is stamped with the current time before it is returned.
     */
    static ClipboardPage resolveRule(EngineClassDefinition.I aClass,
                                     String aInstanceName,
                                     RulesetList aRuleSetList,
                                     String aRuleSetListHash,
                                     Collection aExcludeHandles,
                                     EngineDatabase aDB)
      throws DatabaseException
    {
        // Passing non-empty exclude handles turns off the first-level candidate cache inside
        // getFirstLevelCandidates, because a cached list would still hold the excluded versions.
        RuleCandidate candidate =
            resolveRuleToCandidate(aClass, aInstanceName, aRuleSetList, aRuleSetListHash, aExcludeHandles, aDB);
        ClipboardPage result =
          (candidate == null) ? null : candidate.getPage(aDB);

        if (oLog.isDebugEnabled())
        {
            oLog.debug("Requested Rule " + aClass.getName() + " " + aInstanceName);
            if (result == null)
            {
                oLog.debug("\tnot found");
            }
            else
            {
                // The page is wrapped in a PageRuleCandidateImpl only so that the debug line
                // prints the candidate's rule resolution fields rather than the raw page.
                PageRuleCandidate resultCandidate = new PageRuleCandidateImpl(result);
                oLog.debug("\treturned Rule " + resultCandidate);
            }
        }

        // The cast assumes the page returned by getPage is a ClipboardPageAPI implementation. The
        // stamp is set only on a real result, never on the null "not found" case.
        if (result != null)
        {
            ((ClipboardPageAPI)result).setDBOpenTime(new Date());
        }

        return result;
    }


    /**
     * Convenience overload with no circumstance or date overrides. The chooser then works only
     * from the thread's own context.
     */
    private static RuleCandidate resolveRuleToCandidate(EngineClassDefinition.I aClass,
                                 String aInstanceName,
                                 RulesetList aRuleSetList,
                                 String aRuleSetListHash,
                                 Collection aExcludeHandles,
                                 EngineDatabase aDB) throws DatabaseException
    {
       return resolveRuleToCandidate(aClass, aInstanceName, aRuleSetList, aRuleSetListHash, aExcludeHandles, null, null, null, aDB);
    }

    /**
     * Core pipeline. It gathers the first-level candidates (cached or queried), picks the class
     * the rule applies to, builds a chooser, and lets filterCachedCandidates return the first
     * candidate the chooser accepts, or null if that winner is blocked. The order matters: the
     * chooser needs the candidate statistics to decide whether a template circumstance class is
     * needed.
     */
    private static RuleCandidate resolveRuleToCandidate(EngineClassDefinition.I aClass,
                                 String aInstanceName,
                                 RulesetList aRuleSetList,
                                 String aRuleSetListHash,
                                 Collection aExcludeHandles,
                                 String aCircumstanceOverride,
                                 Date aCircumstanceDateOverride,
                                 Date aDateOverride,
                                 EngineDatabase aDB)
      throws DatabaseException
    {
       RuleResolutionCandidates candidates =
         getFirstLevelCandidates(aClass, aInstanceName, aRuleSetList, aRuleSetListHash, aExcludeHandles, aDB);

       // With no candidates there is nothing to choose from, so no chooser is built and null means
       // "rule not found".
       if (candidates.isEmpty())
       {
           return null;
       }

       // Classes without inheritance resolve against the fixed "@baseclass" marker. For
       // inheritance classes the object class part is parsed out of the instance name and becomes
       // the applies-to class passed to the chooser.
       String appliesTo = "@baseclass";
       if (aClass.usesInheritance()) {
            InstanceName.InheritanceInstanceName nameParts = InstanceName.getInstance().getPartsFromInheritanceInstanceName(aInstanceName);
            appliesTo = nameParts.mObjectClass;
       }
       RuleChooser ruleChooser =
         getRuleChooser(candidates, appliesTo, aCircumstanceOverride, aCircumstanceDateOverride, aDateOverride, aDB);
       return filterCachedCandidates(aClass, aInstanceName, candidates.getCandidates(), ruleChooser, aDB);
    }

   /**
    * Builds the chooser for one resolution. The applies-to class is only computed when at least
    * one candidate uses a template circumstance; otherwise null is passed. In that case the
    * primary page's pxObjClass is preferred, and the defined-on class is used only when the thread
    * has no primary page. For example, a primary page of class Work-A beats a defined-on class
    * Work-.
    */
   private static RuleChooser getRuleChooser(RuleResolutionCandidates candidates,
                                              String aDefinedOnClass,
                                              String aCircumstanceOverride,
                                              Date aCircumstanceDateOverride,
                                              Date aDateOverride,
                                              EngineDatabase aDB)
   {
      RuleChooser ruleChooser = null;

      String appliesToClass = null;
      if (candidates.getStats().hasAnyWithTemplateCircumstance())
      {
          // The primary page is taken from the database's thread, so this only makes sense when
          // the EngineDatabase is bound to a requestor thread.
          ClipboardPage primPage = (aDB.getThread()).getPrimaryPage();
          if (primPage != null) {
              appliesToClass = primPage.getString("pxObjClass");
          } else {
              appliesToClass = aDefinedOnClass;
          }
      }

      ruleChooser = new RuleChooserImpl(aCircumstanceOverride, aCircumstanceDateOverride, appliesToClass, aDB.getThread());

      return ruleChooser;
   }


    /**
     * Resolves the rules listed on a list page to a single result per rule type and
     * family, removes the losers from pxResults and updates pxResultCount.
     * NOTE: This is expecting a specific calling point. It is not generalized code.
     * @param aListPage -- the list page holding the rules to resolve
     * @param aThread -- the requestor thread
     * @param aDB -- the normal data connection
     * @throws DatabaseException for configuration and DB errors
     */
    static void resolveResultsOnListPage(ClipboardPage aListPage,
                                         PRThread aThread,
                                         EngineDatabase aDB)
      throws DatabaseException
    {
        // figure out the ruleset list

        RulesetList rulesetList = null;

        // The ruleset list is chosen in this priority order: production rulesets from the security
        // snapshot when pyUseProductionRuleSets is true, then an application name plus version,
        // then an explicit ruleset list, and finally the requestor's own authorization.
        boolean useProductionRuleSet = aListPage.getBoolean("pyUseProductionRuleSets");

        if (useProductionRuleSet)
        {
            // figure security snapshot set
            ClipboardPage objSecurityPage = aThread.getThreadPage().getProperty("pxSecuritySnapshot").getPageValue();
            // The localized ruleset list is preferred when the snapshot carries it; otherwise the
            // plain list is used.
            ClipboardProperty objRuleSets = objSecurityPage.getIfPresent(".pxUserRuleSetsLocalized");
            if (objRuleSets == null)
                objRuleSets = objSecurityPage.getProperty(".pxUserRuleSets");
            String strPRSName = objSecurityPage.getString("pxPersonalRuleSetName");

            // When a personal ruleset name is set and the rulesets form a list, the first entry
            // equal to that name is removed through the iterator so that the production list
            // leaves it out. The loop breaks after that one match, so later duplicates are kept.
            if (0 != (strPRSName.compareTo(""))  &&  ( objRuleSets.isList() == true) )
            {
                for ( Iterator it = objRuleSets.iterator(); it.hasNext(); )
                {
                    ClipboardProperty  prop = (ClipboardProperty) it.next();

                    if (strPRSName.equals(prop.getStringValue()))
                    {
                        it.remove();
                        break;
                    }
                }
            }

            // Starts from the standard unlocalized list and appends the snapshot entries through
            // the builder, which keeps the list's own construction rules rather than a raw list
            // copy.
            rulesetList = PREngineProvider.getExec().ctorStandardRulesetListUnlocalized();
            List<RuleSetSpecification> tmp = new ArrayList<RuleSetSpecification>();
            // Clipboard list values are 1-based, hence i + 1. Blank entries are skipped. An entry
            // that fails to parse as a ruleset specification is logged and left out, and the rest
            // of the list is still built.
            for (int i = 0; i < objRuleSets.size(); ++i)
            {
                try
                {
                    String sEntry = objRuleSets.getStringValue(i + 1).trim();
                    if (sEntry.length() > 0)
                    {
                        RuleSetSpecification rssi = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sEntry);
                        tmp.add(rssi);
                    }
                }
                catch (BadRulesetException brsEx)
                {
                    oLog.error("The RuleSet Specification \"" + objRuleSets.getStringValue(i + 1)
                               + "\" was not added", brsEx);
                }
            }
            RulesetListBuilder builder = PREngineProvider.getExec().getRulesetListBuilder();
            rulesetList = builder.append(rulesetList, tmp);
        }
        else if (aListPage.containsKey("pyResolveOnApp") &&
                 aListPage.containsKey("pyResolveOnAppVer"))
        {
            try
            {
                // Builds the ruleset list for the named application and version. A null result is
                // turned into an InvalidConfigurationException so that it takes the same path as
                // other configuration errors: logged, then rethrown as a DatabaseException naming
                // the application and version.
                rulesetList = PREngineProvider.getSession().static_ContextUtils().getRuleSetListForApplication(aThread,
                                                                                          aListPage.getString("pyResolveOnApp"),
                                                                                          aListPage.getString("pyResolveOnAppVer"),
                                                                                          null, null);
                if (rulesetList == null)
                {
                    throw new InvalidConfigurationException("No ruleset list exists for application");
                }
                // Makes sure the base ruleset is part of the application list, matching what the
                // authorization fallback below does.
                rulesetList.makeSureBaseRulesetIsIncluded();
            }
            catch (InvalidConfigurationException ex)
            {
                oLog.error("A configuration error occured with app =  " +
                           aListPage.getString("pyResolveOnApp") + ":" +
                           aListPage.getString("pyResolveOnAppVer") + " " + ex.getMessage());
                throw new DatabaseException("A configuration error occured with app = " +
                                            aListPage.getString("pyResolveOnApp") + ":" +
                                            aListPage.getString("pyResolveOnAppVer") + " " + ex.getMessage());
            }
        }
        else if (aListPage.containsKey("pyResolveOnRulesetList"))
        {
            // The branch is entered when pyResolveOnRulesetList is present, and the entries are
            // read from pyResolveOnRulesetValList. Unlike the production branch, a single
            // unparseable entry aborts the whole resolution with a DatabaseException.
            ClipboardProperty propRuleSets = aListPage.getProperty("pyResolveOnRulesetValList");
            rulesetList = PREngineProvider.getExec().ctorStandardRulesetListUnlocalized();
            List<RuleSetSpecification> tmp = new ArrayList<RuleSetSpecification>();
            for (int i = 0; i < propRuleSets.size(); ++i)
            {
                try
                {
                    String sEntry = propRuleSets.getStringValue(i + 1).trim();
                    if (sEntry.length() > 0)
                    {
                        RuleSetSpecification rssi = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sEntry);
                        tmp.add(rssi);
                    }
                }
                catch (BadRulesetException brsEx)
                {
                    oLog.error("The RuleSet Specification \"" + propRuleSets.getStringValue(i + 1)
                               + "\" was not added", brsEx);
                    throw new DatabaseException("A configuration error occured with " +
                                                aListPage.getString("pyResolveOnApp"));
                }
            }
            RulesetListBuilder builder = PREngineProvider.getExec().getRulesetListBuilder();
            rulesetList = builder.append(rulesetList, tmp);
        }

        // None of the list page options applied, so the requestor's authorized ruleset list is
        // used, with the base ruleset forced in.
        if (rulesetList == null) // not set anywhere, use defined ruleset list
        {
            rulesetList = ((IAuthorization)aDB.getThread().getAuthorization()).getRuleSets();
            rulesetList.makeSureBaseRulesetIsIncluded();
        }

        String theClassNameToResolveOn;

        // Use resolve on classes name if provided, otherwise use page class name

        if (aListPage.containsKey("pyResolveOnClass"))
        {
            // An explicit pyResolveOnClass wins. Otherwise pyClassName is used, which may be
            // absent and so yield null.
            theClassNameToResolveOn = aListPage.getString("pyResolveOnClass");
        }
        else
        {
            theClassNameToResolveOn = aListPage.getStringIfPresent("pyClassName");
        }

        // A "resolve on class" won't exist if the class doesn't use inheritance
        // so check for this by fetching the applies to class for the objects and
        // check if it uses inheritance. By doing this we prevent this generic
        // code which is called on any list page from failing later in the code

        if ((theClassNameToResolveOn != null) && aListPage.containsKey("pyObjClass"))
        {
            // If the objects' own class does not use inheritance, resolving on a class is
            // meaningless, so the class name is cleared. Candidates are then grouped and chosen
            // without an applies-to class.
            String objClass = aListPage.getString("pyObjClass");
            ClassDefinition objClassDefn = aDB.getClassDef(objClass);
            if (!objClassDefn.usesInheritance())
            {
                theClassNameToResolveOn = null;
            }
        }

        ClassDefinition resolveOnClass = aDB.getClassDef(theClassNameToResolveOn);

        // The first pass over pxResults only reads candidates. A second iterator is created later
        // for the removal pass, because this one is used up by evaluateCandidates.
        PageListRuleCandidateIterator candidateItr = new PageListRuleCandidateIterator(aListPage);

        // The result is a two-level map: rule type name, then family name, then the resolver that
        // collected that family's candidates in resolution order.
        Map<String, Map<String, FirstLevelCandidatesResolver<RuleCandidate>>> sortedCandidates =
            evaluateCandidates(rulesetList, resolveOnClass, candidateItr, aDB);

        // now run each rule type / family group through a rule chooser,
        // producing the actual "winner" for that group.

        Set<String> selectedHandles = new HashSet<String>();

        // For each rule type and family group, the resolver is closed (unless evaluateCandidates
        // already closed it while debug logging), its survivors are turned into candidates, and
        // one winner is chosen. The winner's handle is kept; every other row is removed later.
        for(String ruleType : sortedCandidates.keySet())
        {
            Map<String, FirstLevelCandidatesResolver<RuleCandidate>> allCandidateListsForAnObjectClass = sortedCandidates.get(ruleType);

            for(String familyName : allCandidateListsForAnObjectClass.keySet())
            {
                FirstLevelCandidatesResolver<RuleCandidate> candidateList = allCandidateListsForAnObjectClass.get(familyName);
                // evaluateCandidates closes every resolver when debug logging is on. Closing twice
                // is avoided here by checking isClosed first.
                if ( ! candidateList.isClosed() )
                {
                    candidateList.close();
                }

                RuleResolutionCandidates candidates = candidateList.toRuleResolutionCandidates(new RuleResolutionStatistics());
                
                if ( ! candidates.isEmpty() )
                {
                    ClassDefinition ruleTypeClassDefinition = aDB.getClassDef(ruleType);
                    // The family id is appended directly to the class name, so it must carry its
                    // own separator for the instance name to parse back into class and name parts.
                    String instanceName = theClassNameToResolveOn + familyName;
                    RuleChooser ruleChooser =
                      getRuleChooser(candidates, theClassNameToResolveOn, null, null, null, aDB);
                    RuleCandidate candidate = filterCachedCandidates(ruleTypeClassDefinition, instanceName, candidates.getCandidates(), ruleChooser, aDB);
                    // A null candidate means the winner was blocked. That family then keeps no
                    // rows, because only handles in selectedHandles survive the removal pass.
                    if ( candidate != null )
                    {
                        selectedHandles.add(candidate.getHandle());
                    }
                }
            }
        }

        // now remove everything but the winners

        int resultCount = 0;


        // Two removal strategies. Without a pyMapping property the page iterator removes losers in
        // place. With pyMapping the pxResults list is edited by index, walking from the end. Both
        // start from pxResultCount and subtract one per removed row. A non-numeric pxResultCount
        // raises NumberFormatException.
        if(aListPage.getProperty("pyMapping") == null)
        {
            candidateItr = new PageListRuleCandidateIterator(aListPage);

            resultCount = Integer.parseInt(aListPage.getString("pxResultCount"));

            while(candidateItr.hasNext())
            {
                RuleCandidate candidate = candidateItr.next();
                if ( ! selectedHandles.contains(candidate.getHandle()) )
                {
                    candidateItr.remove();
                    resultCount--;
                }
            }
        }
        else
        {
            resultCount = Integer.parseInt(aListPage.getString("pxResultCount"));
            ClipboardProperty results = aListPage.getIfPresent("pxResults");

            int outputCount = resultCount;
            // Walking from the highest index down keeps removals from shifting rows not yet
            // visited. For example, with 3 results where only row 2 loses, removing index 2 leaves
            // row 1 at index 1, and it is still checked next.
            for(int i = resultCount; i > 0; i--)
            {
                RuleCandidate candidate = new PageRuleCandidateImpl(results.getPageValue(i));

                if ( ! selectedHandles.contains(candidate.getHandle()) )
                {
                    results.remove(i);
                    outputCount--;
                }
            }

            resultCount = outputCount;
        }

        // The count is written back as a string because it is stored as a clipboard string
        // property.
        aListPage.putString("pxResultCount", Integer.toString(resultCount) );
    }


    /**
     * Resolves a rule and returns only the requested columns. If all the columns are rule
     * resolution fields, the page is built from the candidate. Otherwise a cached full page is
     * reused when present, and only then is the instance opened by handle with the requested
     * columns. Null means not found, or blocked, or cached as not found.
     */
    static ClipboardPage resolveRuleAndGetSelectedProperties(EngineClassDefinition.I aClass,
                                                                String aInstanceName,
                                                                RulesetList aRuleSetList,
                                                                String aRuleSetListHash,
                                                                String[] aColumns,
                                                                EngineDatabase aDB)
      throws DatabaseException
    {
        RuleCandidate candidate = resolveRuleToCandidate(aClass, aInstanceName, aRuleSetList, aRuleSetListHash, null, aDB);

        if (candidate == null)
        {
            return null;
        }

        // An empty aColumns array passes containsAll trivially, so it also takes the fast path and
        // gets the full set of rule resolution fields.
        if (oRuleResolutionProperties.containsAll(Arrays.asList(aColumns)))
        {
            return createPageFromRuleResolutionProperties(candidate, aDB);
        }

        // check to see if it is in the cache as a whole
        CacheContainerImpl theCache = (CacheContainerImpl)PREngineProvider.getData().getCacheContainer();
        // When the cache is enabled, the two sentinel pages are compared by identity.
        // oCachedNotFound ends with null, while oCacheDirty falls through to a fresh database
        // open. When the cache is disabled, only a miss counter is bumped and the open happens
        // below.
        if (theCache.enabled(null))
        {
            //check for the handle in the cache by class
            ClipboardPage cachedPage = theCache.getPageIfCached(aClass, candidate.getHandle(), aDB);
            if (cachedPage != null)
            {
                if (cachedPage == CacheContainer.oCachedNotFound)
                {
                    return null;
                }

                if (cachedPage != CacheContainer.oCacheDirty)
                {
                    return cachedPage;
                }
            }
        }
        else
        {
            theCache.incrementInstanceNotCachedMissCounter(aClass);
        }

        // Opens the exact instance by the winner's handle. The candidate's handle is already
        // resolved, so no further resolution happens here.
        return new Opener((DatabaseImpl)aDB).openData(aClass, null, candidate.getHandle(), null, aColumns, false, false, false);
    }

    /**
     * Resolves the rule and returns the chosen candidate.
     * Unlike "resolveRuleAndGetSelectedProperties", this method returns
     * the "RuleCandidate" instead of the "ClipboardPage".
     * @param aClass
     * @param aInstanceName
     * @param aRuleSetList
     * @param aRuleSetListHash
     * @param aColumns
     * @param aDB
     * @return instance of RuleCandidate.
     * @throws DatabaseException
     */
    public static RuleCandidate resolveAndGetRuleCandidate(EngineClassDefinition.I aClass,
            String aInstanceName,
            RulesetList aRuleSetList,
            String aRuleSetListHash,
            String[] aColumns,
            EngineDatabase aDB)
    throws DatabaseException
    {
        // Returns null both when no candidate exists and when the chosen version is blocked, since
        // resolveRuleToCandidate filters through filterCachedCandidates.
        return resolveRuleToCandidate(aClass, aInstanceName, aRuleSetList, aRuleSetListHash, null, aDB);
    }
    
    /**
     * Builds a lightweight page holding only the rule resolution fields of a candidate, for
     * callers that asked for nothing else. Optional fields are left absent when the candidate's
     * value is null rather than written as empty. Dates are rendered with the database's date
     * format so that they read back the same way as stored values.
     */
    private static ClipboardPage createPageFromRuleResolutionProperties(RuleCandidate aCandidate, EngineDatabase aDB)
    {
        ClipboardPage result = aDB.getThread().createPage(null, null);
        DateFormat dateFormatter = aDB.getDateFormat();

        result.putString("pzInsKey", aCandidate.getHandle());
        if (aCandidate.getStartDate() != null)
            result.putString("pyRuleStarts", dateFormatter.format(aCandidate.getStartDate()));
        result.putString("pyRuleSet", aCandidate.getRuleset().getName());
        result.putString("pyRuleSetVersion", aCandidate.getRuleset().getVersionString());
        if (aCandidate.getObjectClass() != null)
            result.putString("pyClassName", aCandidate.getObjectClass().getName());
        result.putString("pyRuleAvailable", aCandidate.getAvailability());

        if (aCandidate.getEndDate() != null)
            result.putString("pyRuleEnds", dateFormatter.format(aCandidate.getEndDate()));
        if (aCandidate.getCircumstanceProperty() != null)
            result.putString("pyCircumstanceProp", aCandidate.getCircumstanceProperty());
        if (aCandidate.getCircumstanceVal() != null)
            result.putString("pyCircumstanceVal", aCandidate.getCircumstanceVal());
        if (aCandidate.getCircumstanceDateProperty() != null)
            result.putString("pyCircumstanceDateProp", aCandidate.getCircumstanceDateProperty());

        if (aCandidate.getCircumstanceDate() != null)
            result.putString("pyCircumstanceDate", dateFormatter.format(aCandidate.getCircumstanceDate()));

        // pxObjClass comes from the candidate's instance class, the rule type itself, and not from
        // the applies-to class stored in pyClassName.
        result.putString("pxObjClass", aCandidate.getInstanceClass().getName());

        return result;
    }

    /** @brief Resolves the rule and returns the handle of the chosen version.
     * @param aClass
     *            the rule class
     * @param aInstanceName
     *            the instance name of the rule
     * @param aCircumstanceOverride
     * @param aCircumstanceDateOverride
     * @param aDateOverride
     * @param aRuleSetList
     *            ruleset list
     * @param aRuleSetListHash
     *            ruleset list hash
     */
    static String findBestRuleHandle(EngineClassDefinition.I aClass,
            String aInstanceName,
            RulesetList aRuleSetList,
            String aRuleSetListHash,
            String aCircumstanceOverride,
            Date aCircumstanceDateOverride,
            Date aDateOverride,
            EngineDatabase aDB) throws DatabaseException
    {
        // Same resolution as findBestRuleCandidate, reduced to the chosen handle, or null when not
        // found or blocked. Nothing is opened, so the caller can fetch the page later.
        RuleCandidate candidate =
          findBestRuleCandidate(aClass, aInstanceName, aRuleSetList, aRuleSetListHash, aCircumstanceOverride, aCircumstanceDateOverride, aDateOverride, aDB);

        if (oLog.isDebugEnabled())
        {
            oLog.debug("Requested Rule " + aClass.getName() + " " + aInstanceName);
            if (candidate == null)
            {
                oLog.debug("\tnot found");
            }
            else
            {
                oLog.debug("\treturned Rule " + candidate.getHandle());
            }

        }

        return (candidate == null) ? null : candidate.getHandle();
    }

    static RuleCandidate findBestRuleCandidate(EngineClassDefinition.I aClass,
            String aInstanceName,
            RulesetList aRuleSetList,
            String aRuleSetListHash,
            String aCircumstanceOverride,
            Date aCircumstanceDateOverride,
            Date aDateOverride,
            EngineDatabase aDB) throws DatabaseException
    {
        RuleCandidate candidate = null;

        // No exclude handles are passed, so the first-level cache can be used. The overrides
        // replace the thread's circumstance and date context when choosing.
        candidate = resolveRuleToCandidate(aClass, aInstanceName, aRuleSetList, aRuleSetListHash, null, aCircumstanceOverride,
                                           aCircumstanceDateOverride, aDateOverride, aDB);

        return candidate;

    }

    /**
     * Resolves while ignoring circumstances. Only the date range of each candidate is checked
     * against the current time. aUseCache controls both the first-level candidate cache and
     * whether getPage may read the rule from the cache.
     */
    static ClipboardPage resolveRuleWithoutCircumstances(EngineClassDefinition.I aClass,
                                                         String aInstanceName,
                                                         RulesetList aRuleSetList,
                                                         String aRuleSetListHash,
                                                         EngineDatabase aDB,
                                                         boolean aUseCache)
        throws DatabaseException
    {
        Collection firstLevelResults = getFirstLevelCandidates(aClass, aInstanceName, aRuleSetList, aRuleSetListHash, null, aDB, aUseCache).getCandidates();
        if (firstLevelResults.isEmpty())
        {
            return null;
        }

        // Only the date range of the candidates is taken into account, not their circumstances
        RuleChooser ruleChooser = new RuleDateRangeChooser(new Date());
        RuleCandidate candidate = filterCachedCandidates(aClass, aInstanceName, firstLevelResults, ruleChooser, aDB);

        return (candidate == null) ? null : candidate.getPage(aDB, aUseCache);
    }

    /**
     * Returns the first of the first-level candidates for the given rule's family, or null if there are none.
     */
    static ClipboardPage findClosestVersion(ClipboardPage aRule,
                                            EngineClassDefinition.I aClass,
                                            RulesetList aRuleSetList,
                                            String aRuleSetListHash,
                                            Collection aExcludeHandles,
                                            EngineDatabase aDB)
        throws DatabaseException
    {
        // The instance name is derived from the rule page and rule class. The first candidate in
        // resolver order is returned with no chooser and no blocked check, so it may be a
        // qualified or blocked version.
        String instanceName = InstanceName.getInstance().getInstanceName(aRule, aClass);
        Collection firstLevelResults = getFirstLevelCandidates(aClass, instanceName, aRuleSetList, aRuleSetListHash, aExcludeHandles, aDB).getCandidates();
        if (firstLevelResults.isEmpty())
        {
            return null;
        }
        return ((RuleCandidate)firstLevelResults.iterator().next()).getPage(aDB);
    }

    public static void addDependentRulesetsABVAndRSP(RuleSetSpecification aRuleset,
                                                     List<RuleSetSpecification> aRuleSetSpecs,
                                                     EngineDatabase aDB)
    {
        DefineTimeWrapper existingNames = null;
        // No existing define-time names are passed, so the pool adds the dependents of aRuleset to
        // aRuleSetSpecs without filtering against names already known.
        PREngineProvider.getExec().getDependentRuleSetListPool().addDependentRulesets(aRuleset, existingNames, aRuleSetSpecs, aDB);

    }

    /**
     * @brief Finds the most recent version of a given rule set.
     *
     * @param aRuleSetSpec May not be null or wild-carded patch. The ruleset name and version are used
     * to search the database for all versions.
     * @param aDB Whose database will be searched.
     * @return The highest ruleset version definition matching the given ruleset specification or
     * null if none is found.
     * @throws DatabaseException Upon failure to fetch from the database.
     * @throws NullPointerException If any parameter is null.
     */
    static ClipboardPage getHighestRuleSetMatchingSpec(RuleSetSpecification aRuleSetSpec, EngineDatabase aDB)
        throws DatabaseException
    {
        Preconditions.checkNotNull(aRuleSetSpec, "cannot match against null ruleset specification");
        Preconditions.checkNotNull(aDB, "cannot match aRuleSetSpec against null DB");
        // If the revision is known, the keys are complete and the instance can be opened directly.
        if ( aRuleSetSpec.getRevision() != -1 )
        {
            StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
            StringMap keys = smFactory.acquire();
            keys.putString("pxObjClass", "Rule-Ruleset-Version");
            keys.putString("pyRuleSetName", aRuleSetSpec.getName());
            keys.putString("pyRuleSetVersionID", aRuleSetSpec.getVersionString());
            ClipboardPage cbp = aDB.open(keys, false);
            smFactory.release(keys);
            return cbp;
        }
        EngineDatabaseTable storage = null;
        DatabasePreparedStatement stmt = null;
        IPAL pal = null;
        PALDuration otherIOElapsedTimer = null;
        // Counts one "other I/O" and times the database work when the thread has a performance
        // monitor. The timer is stopped in the outermost finally, so it ends even when an
        // exception escapes.
        if (aDB.getThread() != null)
        {
            pal = (IPAL) aDB.getThread().getPAL();
            if (pal != null)
            {
                ((PALCount) pal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getOtherIOCount())).increment();
                otherIOElapsedTimer = (PALDuration) pal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getOtherIOElapsed());
                otherIOElapsedTimer.startRecursiveTiming();
            }
        }
        try
        {
            storage = PREngineProvider.getData().getClassMap().getTableName("Rule-RuleSet-Version", aDB); //gets the table where the ruleset versions live
            DatabaseTableKey tableKey = new DatabaseTableKey(storage);
            TableInformation tableInfo = TableInformationMapImpl.getDBTableMap().get(tableKey, aDB);
            // Multi-tenant mode is detected by whether the ruleset-name class maps pzTenantId to a
            // column. That decides both the extra SQL clause and the second bind parameter below.
            boolean bIsMultiTenantEnv = null != aDB.getColumnForProperty("Rule-RuleSet-Name", "pzTenantId");
            DatabaseConnection connection = aDB.getConnectionStore().getConnection(storage.getDBName());
            // A database-specific setting turns auto-commit off for this query. The inner finally
            // turns it back on before the connection is returned to the store, so the pooled
            // connection goes back in its usual state.
            if (PREngineProvider.getExec().getSettings().getAsBoolean("/database/databases/PegaRULES/DB2ZOSType2", false))
            {
                connection.setAutoCommit(false);
            }
            try
            {
                // The name is bound as a parameter and the version is matched as a LIKE prefix.
                // For a specification whose version string is 01-02, rows 01-02-05 and 01-02-10
                // both match, and the loop below keeps the higher one.
                String query = StringUtils.concat(0, "select pyRuleSetName, pyRuleSetVersionID, pzPVStream from ", storage.getFullyQualifiedTableName(),
                                                  " where pxObjClass = 'Rule-RuleSet-Version' and pyRuleSetName = ? and pyRuleSetVersionID like '",
                                                  aRuleSetSpec.getVersionString(), "%'");
                // In multi-tenant mode the query also accepts rows owned by this tenant or marked
                // shared, giving "and (pzTenantId = ? or pzTenantId = 'shared')".
                if (bIsMultiTenantEnv) query = StringUtils.concat(0, query, " and (",  "pzTenantId");
                if (bIsMultiTenantEnv) query = StringUtils.concat(0, query, " = ? or ",  "pzTenantId", " = '", "shared", "')");
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("\tSubmitting query to find a ruleset version definition: " + query + "( " + aRuleSetSpec.getName() + ")");
                }
                stmt = connection.prepareStatement(query, "Rule-RuleSet-Version", DatabasePreparedStatementImpl.sSQLSelect,
                                                   storage.getFullyQualifiedTableName());
                stmt.setString(1, aRuleSetSpec.getName());
                if(bIsMultiTenantEnv)
                {
                    PRThread aThread = null;
                    String aTenantId = null;
                    aThread = aDB.getThread();
                    // The tenant hash comes from the requestor when a thread is bound, and from
                    // the default shared tenant otherwise, so the query also works without a
                    // thread.
                    if (aThread != null)
                        aTenantId = ((IPRRequestor)aThread.getRequestor()).getTenantIDHash();
                    else
                        aTenantId = TenantIdentifier.oDefaultShared.getTenantHash();
                    stmt.setString(2, aTenantId);
                }
                try
                {
                    DatabaseResultSet rulesetResultSet = (DatabaseResultSet) stmt.executeQuery();

                    // Keep only the stream of the highest version, so that a page is created
                    // just once, for the winner.
                    RuleSetSpecification bestRuleset = null;
                    String rulesetName = null;
                    String rulesetVersion = null;
                    byte [] bestRulesetBytes = null;
                    Blob bestRulesetBlob = null;
                    try
                    {
                        // Each row is turned into a ruleset specification and compared with the
                        // best so far. Only the current winner's stream is kept, so just one page
                        // is created, for the final winner. For example, rows 01-02-05 then
                        // 01-02-10 leave 01-02-10 as best.
                        while (rulesetResultSet.next()) //for each ruleset version
                        {
                            rulesetName = rulesetResultSet.getString(1); //extract name
                            rulesetVersion = rulesetResultSet.getString(2); //and version
                            RuleSetSpecification ruleset = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(rulesetName, rulesetVersion);
                            if (bestRuleset == null)
                            {
                                bestRuleset = ruleset; //if not already set, bestruleset = the first row
                                // The ruleset page stream can be so long that it's not safe to
                                // get with .getStream(); hence ..getBlob()
                                if (tableInfo.getStreamType() == java.sql.Types.BLOB)
                                {
                                    bestRulesetBlob = rulesetResultSet.getBlob(3);
                                    long blobLength = bestRulesetBlob.length();
                                    // Blob.getBytes takes an int length, so a stream longer than
                                    // Integer.MAX_VALUE bytes could not be read into one array;
                                    // such a record is rejected as bad data.
                                    if (blobLength > Integer.MAX_VALUE)
                                    {
                                        throw new BadInstanceDataException("the database record for ruleset version definition " + rulesetName + ":" +
                                                                           rulesetVersion + "has a stream that is too long: " + blobLength);
                                    }
                                }
                                else
                                {
                                    bestRulesetBytes = rulesetResultSet.getBytes(3);
                                }

                            }
                            else if (ruleset.compareTo(bestRuleset) > 0) //if ruleset has a higher version number, bestruleset = this row
                            {
                                bestRuleset = ruleset;
                                // The ruleset page stream can be so long that it's not safe to
                                // get with .getStream(); hence ..getBlob()
                                if (tableInfo.getStreamType() == java.sql.Types.BLOB)
                                {
                                    bestRulesetBlob = rulesetResultSet.getBlob(3);
                                }
                                else
                                {
                                    bestRulesetBytes = rulesetResultSet.getBytes(3);
                                }
                            }

                        }
                        // No matching row means the prerequisite ruleset does not exist. This is
                        // logged as a warning and returned as null rather than thrown, so opening
                        // a ruleset context can carry on.
                        if (bestRuleset == null)
                        {
                            oLog.warn("There is a problem finding a prerequisite ruleset when opening a ruleset context; it will be ignored: " + aRuleSetSpec);
                            return null;
                        }

                        ClipboardPage rulesetPage = ClipboardPageFactoryImpl.acquire();
                        try
                        {
                            ((ClipboardPageAPI) rulesetPage).adoptStreamForm((bestRulesetBytes == null)
                                                                            ? bestRulesetBlob.getBytes(1L, (int) bestRulesetBlob.length()) : bestRulesetBytes);
                            return rulesetPage;
                        }
                        catch (InvalidStreamError ex)
                        {
                            throw new BadInstanceDataException(ex, "the database record for ruleset version definition " + rulesetName + ":" + rulesetVersion +
                                                               "has a bad stream: " + ex.getMessage());
                        }
                    }
                    finally
                    {
                        // Cleanup order: free the blob, close the result set, close the statement,
                        // then return the connection. Each step is in its own finally, so a
                        // failure in one still runs the outer ones.
                        if (bestRulesetBlob != null)
                        {
                            bestRulesetBlob.free();
                        }
                        rulesetResultSet.close();
                    }
                }
                finally
                {
                    stmt.close();
                }

            }
            finally
            {
                if (PREngineProvider.getExec().getSettings().getAsBoolean("/database/databases/PegaRULES/DB2ZOSType2", false))
                {
                    connection.setAutoCommit(true);
                }
                aDB.getConnectionStore().returnConnection(connection, storage.getDBName());
            }
        }
        catch (SQLException ex)
        {
            // A raw SQLException is wrapped with the database name and, when a statement exists,
            // its SQL and bound values. The statement is null if the failure happened before
            // prepareStatement.
            DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 30,
                                                "problem encountered when reading ruleset versions from the database",
                                                storage.getDBName(),
                                                (stmt == null) ? null : stmt.getPreparedStatementSQL(),
                                                (stmt == null) ? null : stmt.getInserts());
            throw dbEx;
        }
        catch (ConnectionException dbEx)
        {
            // Connection failures are passed on unmasked.
            throw dbEx;
        }
        finally
        {
            if (otherIOElapsedTimer != null)
            {
                otherIOElapsedTimer.stopTiming();
            }
        }
    }

    /**
     * Lists every stored version of a ruleset whose version lies between the given minimum and
     * maximum, both ends included. For example, min 01-01-01 and max 01-02-99 keep 01-02-05 but
     * drop 02-01-01. The name is escaped before being placed in the SQL text. Errors are logged
     * and rethrown unchanged.
     */
    static List<RuleSetSpecification> getAllExistingRuleSetSpecsInRange(String aRuleSetName, String aMinVersion, String aMaxVersion, EngineDatabase aDB)
    throws DatabaseException

    {

        String rsName = aRuleSetName;
        RuleSetSpecification rsMinVersion = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(rsName + ":" + aMinVersion);
        RuleSetSpecification rsMaxVersion = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(rsName + ":" + aMaxVersion);
        String sqlQuery = "SELECT pyRuleSetName as \"pyRuleSetName\",pyRuleSetVersionID as \"pyRuleSetVersionID\" FROM {Class: Rule-RuleSet-Version} WHERE pxobjclass='Rule-RuleSet-Version' AND  pyRuleSetName='"+DatabaseImpl.escapeSQL(rsName)+"'";
        ClipboardPage outputPage = ClipboardPageFactory.acquire(aDB.getThread(), false) ;

        outputPage.putString("pxObjClass", "Code-Pega-List");
        // A pyMaxRecords of 0 is set on the list page before the query, so the query is not capped
        // at a small default and the range filter sees every stored version.
        outputPage.putString("pyMaxRecords", "0");
        List<RuleSetSpecification> applicableRulesets = new ArrayList<RuleSetSpecification>();
        try
        {
            aDB.executeRDB(sqlQuery,outputPage);
            ClipboardProperty rsVersions = outputPage.getProperty("pxResults");
            for(Iterator<ClipboardProperty> rsVersionIter = rsVersions.iterator();rsVersionIter.hasNext();)
            {
                ClipboardPage eachVersion = (rsVersionIter.next()).getPageValue();
                String name = eachVersion.getString("pyRuleSetName");
                String versionId = eachVersion.getString("pyRuleSetVersionID");

                RuleSetSpecification ruleset = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(name+":"+versionId);
                if ((ruleset.compareTo(rsMinVersion)>=0) && (ruleset.compareTo(rsMaxVersion)<=0))
                {
                    applicableRulesets.add(ruleset);
                }
            }
            return applicableRulesets;
        }
        catch (DatabaseException e)
        {
            oLog.error("Exception while retriving applicable ruleset versions of ruleset " + aRuleSetName + "with in the range " + aMinVersion + " and " + aMaxVersion,e);
            throw e;
        }



    }


    /**
     * Returns all first-level candidates, cached when possible, without running a chooser. This
     * gives callers every visible version in resolver order.
     */
    static RuleResolutionCandidates openAllVersions(EngineClassDefinition.I aInstanceClass, String aInstanceName, RulesetList aRuleSetList, String aRuleSetListHash, EngineDatabase aDB)
        throws DatabaseException
    {
        return getFirstLevelCandidates(aInstanceClass, aInstanceName, aRuleSetList, aRuleSetListHash, null, aDB);
    }


    /**
     * Opens the unqualified default version, meaning the last candidate in resolver order. Null
     * when there are none. The call fails if that last candidate is qualified, or if the one
     * before it is just as good, since then two defaults tie. A blocked default gives null. For
     * example, candidates [qualified, default] return the default page.
     */
    static ClipboardPage openDefaultRule(EngineClassDefinition.I aInstanceClass, String aInstanceName, RulesetList aRuleSetList, String aRuleSetListHash, EngineDatabase aDB)
        throws DatabaseException
    {
        Collection candidates =
          getFirstLevelCandidates(aInstanceClass, aInstanceName, aRuleSetList, aRuleSetListHash, null, aDB).getCandidates();
        Iterator candidateIter = candidates.iterator();

        RuleCandidate last = null;
        RuleCandidate secondToLast = null;
        while (candidateIter.hasNext())
        {
            secondToLast = last;
            last = (RuleCandidate)candidateIter.next();
        }
        if (last == null)
        {
            return null;
        }
        else if (last.isQualified())
        {
            throw new NoRuleVersionWithoutCircumstanceException(aInstanceClass.getName(), aInstanceName);
        }
        else if (secondToLast == null)
        {
            return last.getAvailability().equals("Blocked") ? null : last.getPage(aDB);
        }
        else if (RuleChooserImpl.rulesAreAsGood(secondToLast, last))
        {
            // Both tied versions are opened and passed with the exception so that the caller can
            // show which ones conflict. The class and name are taken from the first.
            ArrayList versions = new ArrayList(2);

            versions.add(secondToLast.getPage(aDB));
            versions.add(last.getPage(aDB));
            ClipboardPage dup = (ClipboardPage)versions.iterator().next();
            throw new MultipleRuleVersionException(versions, String.valueOf(versions.size()), dup.getString("pxObjClass"), dup.getString("pxInsName"));
        }
        else
        {
            return last.getAvailability().equals("Blocked") ? null : last.getPage(aDB);
        }
    }

    private static RuleResolutionCandidates getFirstLevelCandidates(EngineClassDefinition.I aClass,
                                             String aInstanceName,
                                             RulesetList aRuleSetList,
                                             String aProvidedRuleSetListHash,
                                             Collection aExcludeHandles,
                                             EngineDatabase aDB)
      throws DatabaseException
    {
       // Default overload with caching allowed; excluded handles still turn the cache off inside
       // the callee.
       return getFirstLevelCandidates(aClass, aInstanceName, aRuleSetList, aProvidedRuleSetListHash, aExcludeHandles,aDB, true);
    }

    /**
     * Gets the first-level candidates, from the cache when possible. Caching applies only when the
     * caller allows it, no handles are excluded, and the chosen cache is enabled. A miss is
     * queried from the database and then stored, including empty results, so repeated misses also
     * become cheap.
     */
    private static RuleResolutionCandidates getFirstLevelCandidates(EngineClassDefinition.I aClass,
            String aInstanceName,
            RulesetList aRuleSetList,
            String aProvidedRuleSetListHash,
            Collection aExcludeHandles,
            EngineDatabase aDB,
            boolean aUseCache)
    throws DatabaseException
    {
        boolean useCache = aUseCache;
        if (useCache) {
            useCache = ((aExcludeHandles==null) || aExcludeHandles.size() == 0);
        }
        CacheContainerImpl theCache = null;
        
        // Cache choice order: the tenant used for static content resolution, then the database's
        // thread, then the global default cache when neither applies or aDB is null.
        if(aDB != null) {
            if (aDB.getTenantForStaticContentResolution() != null) {
                theCache = (CacheContainerImpl)PREngineProvider.getData().getCacheContainer(((DatabaseImpl)aDB).getTenantForStaticContentResolution());
            } else if (((DatabaseImpl)aDB).getThread() != null) {
                theCache = (CacheContainerImpl)PREngineProvider.getData().getCacheContainer(((DatabaseImpl)aDB).getThread());
            }
        }
         
        if (theCache == null) {
            theCache = (CacheContainerImpl)PREngineProvider.getData().getCacheContainer();
        }
        
        // A disabled cache is recorded as a miss for this class, so cache statistics reflect
        // lookups that could not use it.
        if (useCache && ! theCache.enabled(null))
        {
            useCache = false;
            theCache.incrementRRNotCachedMissCounter(aClass);
        }
        String sRuleSetListHash = aProvidedRuleSetListHash;
        // Without a provided hash, the hash is computed from the ruleset list. It is part of the
        // cache key, so two lists with equal hashes share entries.
        if(aProvidedRuleSetListHash == null)
        {
         sRuleSetListHash = PREngineProvider.getSession().static_AuthorizationUtils().getHashForList(aRuleSetList);
        }
        boolean wasInCache = false;
        RuleResolutionCandidates results = null;

        RuleResolutionCandidates cachedRRInfo = null;

        if (useCache)
        {
            cachedRRInfo = theCache.getRRInfoIfCached(aClass, aInstanceName, aRuleSetList, sRuleSetListHash, aDB);
        }
        if (useCache && (cachedRRInfo != null))
        {
            // The not-found sentinel is cached as an object and compared by identity; it becomes
            // an empty candidate list without touching the database.
            if (cachedRRInfo == CachedAliasImpl.oCachedNotFound)
            {
                return new RuleResolutionCandidates(Collections.EMPTY_LIST, new RuleResolutionStatistics());

            }
            Collection cachedItems = cachedRRInfo.getCandidates();
            // A cached entry with a null candidate collection counts as a miss, and the candidates
            // are looked up and cached again.
            if (cachedItems == null)
            {
                // Nothing cached for this alias;
                // do it the old-fashioned way
                wasInCache = false;
            }
            else
            {
                results = cachedRRInfo;
                wasInCache = true;
            }
        }

        if (!wasInCache)
        {
            results = lookupFirstLevelCandidates(aClass, aInstanceName, aExcludeHandles, aRuleSetList, sRuleSetListHash, aDB);
            if (useCache)
            {
                // The freshly looked-up results are cached even when empty, and the not-found
                // diagnostics run only in this caching path.
                theCache.putRRAlias(aClass, aInstanceName, sRuleSetListHash, aRuleSetList, results);
                logDebugInfoForRuleNotFound(aDB, aClass, aInstanceName, sRuleSetListHash, aRuleSetList, results, aExcludeHandles);
            }
        }

        return results;
    }

    /**
     * If RuleNotFoundLogging debug is on and the lookup found no candidates, repeats the lookup
     * with debug logging enabled for RuleResolutionTrace, then restores the previous level.
     */
    @SuppressWarnings("unchecked")
    private static void logDebugInfoForRuleNotFound(EngineDatabase aDB,EngineClassDefinition.I aClass,String aInstanceName,String sRuleSetListHash,RulesetList aRuleSetList,
                                                    RuleResolutionCandidates aCandidates,Collection aExcludeHandles)
    {
        // Runs only when the not-found category is at debug level and the lookup came back empty.
        // The diagnostic repeat lookup's result is discarded. Any exception from it is logged and
        // swallowed so that diagnostics never change the caller's outcome. The trace level is
        // restored in finally.
        if(oRRCacheRuleNotFound.isDebugEnabled()
           && noCandidatesWhileLookup(aCandidates) )
        {
            final String currentLoglevelRRTrace = LogHelper.getLoggerLevel("RuleResolutionTrace");
            try
            {
                oRRCacheRuleNotFound.debug("No candidates found for instance "+aInstanceName + " after rule resolution. rs hash is "+ sRuleSetListHash +
                                           ". Attempting lookup again with debug enabled for RuleResolutionTrace.");
                oRRCacheRuleNotFound.debug("Current stack trace "+StackTrace.getStackTrace());
                LogHelper.setLoggerLevel("RuleResolutionTrace","DEBUG");
                lookupFirstLevelCandidates(aClass,aInstanceName,aExcludeHandles,aRuleSetList,sRuleSetListHash,aDB);
            }
            catch (Exception e)
            {
                oRRCacheRuleNotFound.debug("Caught exception while attempting a diagnostic lookup for rule "+aInstanceName+" "+sRuleSetListHash, e);
            }
            finally
            {
                oRRCacheRuleNotFound.debug("Resetting logging level of RuleResolutionTrace to " + currentLoglevelRRTrace);
                LogHelper.setLoggerLevel("RuleResolutionTrace",currentLoglevelRRTrace);
            }
        }
    }
    
    /**
     * Treats a null result, a null candidate collection and an empty collection alike as "no
     * candidates".
     */
    private static boolean noCandidatesWhileLookup(RuleResolutionCandidates aCandidates) {
        return null == aCandidates || (null == aCandidates.getCandidates() || aCandidates.getCandidates().isEmpty());
    }

    // Returns the best rule
    public static RuleCandidate filterCachedCandidates(ClassDefinition aInstanceClass, String aInstanceName, Collection aCandidates, RuleChooser aRuleChooser, EngineDatabase aDB)
        throws DatabaseException
    {
        RuleCandidate candidate = filterAllCachedCandidates(aInstanceClass, aInstanceName, aCandidates, aRuleChooser, aDB);

        if (candidate.getAvailability().equals("Blocked"))
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("\tRejecting Rule because it is blocked");
            }
            return null;
        }
        else
        {
            return candidate;
        }
    }

    // This will find the unblocked winner or blocked winner, depending upon whichever comes first
    public static RuleCandidate filterAllCachedCandidates(ClassDefinition aInstanceClass, String aInstanceName, Collection aCandidates, RuleChooser aRuleChooser, EngineDatabase aDB)
        throws DatabaseException
    {
        Iterator candidateIter = aCandidates.iterator();
        if (candidateIter.hasNext())
        {
            do
            {
                RuleCandidate candidate = (RuleCandidate)(candidateIter.next());
                if (aRuleChooser.ruleApplies(candidate))
                {
                    // Error if there are other rules with the same circumstances
                    Collection duplicates = null;
                    while (candidateIter.hasNext())
                    {
                        RuleCandidate potentialDuplicate = (RuleCandidate)candidateIter.next();
                        if (!RuleChooserImpl.rulesAreAsGood(candidate, potentialDuplicate))
                        {
                            break;
                        }

                        // On the first duplicate, create the list with the chosen candidate.
                        if (duplicates == null)
                        {
                            duplicates = new ArrayList();
                            duplicates.add(candidate.getPage(aDB));
                        }

                        // Add all potential duplicates to the list
                        duplicates.add(potentialDuplicate.getPage(aDB));
                    }

                    // The exception names the class and instance from the first non-null page
                    // among the first two. If both are null, empty strings are used so that the
                    // exception can still be built.
                    if (duplicates != null)
                    {
                        Iterator itr = duplicates.iterator();
                        ClipboardPage instance = (ClipboardPage) itr.next();
                        if (instance != null)
                        {
                            throw new MultipleRuleVersionException(duplicates, String.valueOf(duplicates.size()), instance.getString("pxObjClass"), instance.getString("pxInsName"));
                        }
                        else if (itr.hasNext()){
                            instance = (ClipboardPage) itr.next();
                            if (instance != null)
                            {
                                throw new MultipleRuleVersionException(duplicates, String.valueOf(duplicates.size()), instance.getString("pxObjClass"), instance.getString("pxInsName"));
                            }
                            else{
                                throw new MultipleRuleVersionException(duplicates, String.valueOf(duplicates.size()), "", "");
                            }
                        }
                    }
                    return candidate;
                }
            }
            while (candidateIter.hasNext());

            throw new NoRuleVersionWithoutCircumstanceException(aInstanceClass.getName(), aInstanceName);
        }

        return null;
    }

    /**
     * Picks how candidates are read from the database. A class-filtered iterator is used when the
     * rule name is in oClassFilteredRulePurposes, or when joins are enabled for all classes on a
     * listed database type, and only if that iterator reports it can run. Otherwise the unfiltered
     * iterator reads every row of the family.
     */
    public static RuleCandidateIterator getRuleCandidateIterator(EngineClassDefinition.I aRuleType,
                                                                 String aRuleInstanceName,
                                                                 ClassDefinition aResolveOnClass,
                                                                 InstanceName.InheritanceInstanceName aNameParts,
                                                                 RulesetList aRulsetList,
                                                                 String aRuleSetListHash,
                                                                 EngineDatabase aDB)
      throws BadClassDefinitionException, DatabaseException
    {
        boolean doesThisRulePurposeRequireClassFilteredQuery = false;

        // A missing rule name or resolve-on class rules out the class-filtered query, because
        // there is nothing to filter on.
        doesThisRulePurposeRequireClassFilteredQuery = (aNameParts.mName == null || aResolveOnClass == null) ?
                                                        false : oClassFilteredRulePurposes.contains(aNameParts.mName);

        // Joins are used for all classes only on the listed database types
        if ( ! doesThisRulePurposeRequireClassFilteredQuery && aResolveOnClass != null && isClassMapOrRuleSetJoinEnabled() )
        {
            DatabaseInformationImpl dbInfo = (DatabaseInformationImpl)aDB.getDBInfo(aRuleType.getDatabase());
            if(gUseJoinsForAllClasses)
            {
                DatabaseInformationImpl.DBType type = dbInfo.getDatabaseTypeAsEnum();

                doesThisRulePurposeRequireClassFilteredQuery = (type == DatabaseInformationImpl.DBType.ORACLE || type == DatabaseInformationImpl.DBType.MSSQL || type == DatabaseInformationImpl.DBType.POSTGRES || type == DatabaseInformationImpl.DBType.DB2UDB);
            }
        }


        // Use the class-filtered one if it can be used and it's safe to use
        if (   doesThisRulePurposeRequireClassFilteredQuery
            && RuleCandidateClassFilteredResultSetIterator.isRunnable(aRuleType.getDatabase(), aDB))
        {
            return new RuleCandidateClassFilteredResultSetIterator(aRuleType, aResolveOnClass, aRuleInstanceName, aRulsetList, aRuleSetListHash, aDB);
        }
        else
        {
            return new RuleCandidateUnfilteredResultSetIterator(aRuleType, aResolveOnClass, aRuleInstanceName, aDB);
        }
    }

    static boolean isClassMapJoinEnabled()
    {
        return gClassAncestorTableJoinEnabled && PREngineProvider.getData().getClassMap().isClassMapInDatabaseActive();
    }

    static boolean isRuleSetJoinEnabled()
    {
        return gRulSetIndexTableJoinEnabled && PREngineProvider.getSession().isRuleSetIndexActive();
    }

    static boolean isClassMapOrRuleSetJoinEnabled()
    {
        return isClassMapJoinEnabled() || isRuleSetJoinEnabled();
    }

    public static RuleResolutionCandidates selectMyFirstLevelCandidates(RulesetList aRulesetList, ClassDefinition aResolveOnClass,
                                                                 SimpleRuleCandidateIterator candidateItr, DatabaseImpl aDB)
    throws DatabaseException
    {
        // Overload with no exclusions, for callers outside the package.
        return selectMyFirstLevelCandidates(aRulesetList, aResolveOnClass, candidateItr, null, aDB);
    }

    static RuleResolutionCandidates selectMyFirstLevelCandidates(RulesetList aRulesetList, ClassDefinition aResolveOnClass, SimpleRuleCandidateIterator candidateItr, Collection aExcludeHandles, DatabaseImpl aDB)
        throws DatabaseException
    {
        // The resolver comes from a pool and is released in finally, even when consider or close
        // throws. Whether the iterator already filtered the list and its single-candidate callback
        // are passed so the resolver can skip checks the query already did.
        FirstLevelCandidatesResolver<RuleCandidate> resolver = UnifiedFirstLevelCandidatesFactory.acquire(RuleCandidate.class, aDB, aRulesetList, (EngineClassDefinition.I) aResolveOnClass, candidateItr.isListFiltered(), false, candidateItr.getSingleCandidateRuleCallback());
        try{
            int entriesFromDB = 0;
            while(candidateItr.hasNext())
            {
                entriesFromDB++;
                RuleCandidate candidate = null;
                try
                {
                    // The iterator declares PRException. Here it is logged and replaced by a
                    // DatabaseException, because this method only declares DatabaseException.
                    candidate = candidateItr.next();
                }catch(PRException e)
                {
                    oLog.error(e);
                    throw new DatabaseException("should never happen");
                }

                // Excluded handles are skipped after being counted, so entriesFromDB in the trace
                // includes the excluded rows.
                if( aExcludeHandles != null && aExcludeHandles.contains(candidate.getHandle()) )
                {
                    continue;
                }

                resolver.consider(candidate);
            }

    //  no more candidates
            resolver.close();

            RuleResolutionCandidates rrcandidates = resolver.toRuleResolutionCandidates(candidateItr.createStatistics());

            if ( oRRTrace.isDebugEnabled() )
            {
                oRRTrace.debug("number of RR candidates from DB " + entriesFromDB + ". Exclude handles " + aExcludeHandles);
                dumpCandidateList(rrcandidates.getCandidates());
            }


            return rrcandidates;
        }finally{
            UnifiedFirstLevelCandidatesFactory.release(resolver);
        }

    }

    /**
     * Checks if the candidate is visible:
     *   Availability is not 'No'
     *   Rule is not a deleting rule
     *   Ruleset is included in ruleset list
     *   Object class does not have inheritance, or is an ancestor of, or is the exact class that was used for resolution
     *
     * @param aCandidate The rule candidate
     * @param aRulesetList The ruleset list used for resolution
     * @param aResolveOnClassName The class that was used for resolution
     * @return True if the candidate is visible.
     */
    static boolean isCandidateVisibleFull(RuleCandidate aCandidate, RulesetList aRulesetList, String aResolveOnClassName)
    {
        // A candidate is visible when its availability is neither null nor "No", it is not a
        // deleting (withdrawn) rule, and the ruleset and class checks in isCandidateVisible pass.
        // Each failed step logs its reason to the trace logger when that is on.
        String instanceAvailability = aCandidate.getAvailability();

        boolean isTraceEnabled = oRRTrace.isDebugEnabled();


        boolean isVisible = instanceAvailability != null && !instanceAvailability.equals("No");
        if (isVisible)
        {
            isVisible = !(aCandidate.isDeletingRule());
        }
        else if ( isTraceEnabled )
        {
            oRRTrace.debug("\t... discarded due to availability: " + instanceAvailability);
        }

        if ( isVisible )
        {
            isVisible = isCandidateVisible(aCandidate, aRulesetList, aResolveOnClassName);
        }
        else if ( isTraceEnabled )
        {
            oRRTrace.debug("\t... discarded due to deleting rule: " + aCandidate.isDeletingRule());
        }

        return isVisible;
    }

    /**
     * Check whether a candidate is visible based on:
     *   Ruleset is in ruleset list
     *   Rule does not have inheritance, or is an ancestor of, or is the exact class that was used for resolution
     *
     * @param aCandidate The rule candidate
     * @param aRulesetList The ruleset list used for resolution
     * @param aResolveOnClassName The class that was used for resolution
     * @return True if the candidate is visible.
     */
    static boolean isCandidateVisible(RuleCandidate aCandidate, RulesetList aRulesetList, String aResolveOnClassName)
    {
        // Visibility by ruleset and class. The candidate's ruleset must be in the list. Rules
        // whose type does not use inheritance pass on that alone. Inheritance rules need an object
        // class that is the resolve-on class or one of its ancestors; for example, a rule on Work-
        // is visible when resolving on Work-A.
        boolean isTraceEnabled = oRRTrace.isDebugEnabled();
        boolean candidateIsVisible = false;

        RuleSet ruleset = aCandidate.getRuleset();
        if (ruleset != null)
        {
            if ( aRulesetList.containsIncludingRuleset(ruleset) )
            {
                ClassDefinition candidateInstanceClass = aCandidate.getInstanceClass();

                if (!candidateInstanceClass.usesInheritance())
                {
                    candidateIsVisible = true;
                }
                else
                {
                    ClassDefinition candidateObjectClass = aCandidate.getObjectClass();
                    if (candidateObjectClass != null)
                    {
                        // Only inheritance rules reach this point, so a null resolve-on class here
                        // is a caller error and is reported as an IllegalArgumentException rather
                        // than treated as invisible.
                        if (aResolveOnClassName == null) // should never happen
                        {
                            throw new IllegalArgumentException("Trying to resolve on null Apply-To class.");
                        }

                        if (candidateObjectClass.isAncestorOf(aResolveOnClassName))
                        {
                            candidateIsVisible = true;
                        }
                        else if ( isTraceEnabled )
                        {
                            oRRTrace.debug("\t... discarded on unrelated object class: " +aCandidate.toDebugString());
                        }
                    }
                    else if ( isTraceEnabled )
                    {
                        oRRTrace.debug("\t... discarded  on null object class: " +aCandidate.toDebugString());
                    }


                }

            }
            else if ( isTraceEnabled )
            {
                oRRTrace.debug("\t... discarded on Ruleset: not contained in RulesetList: "+aCandidate.toDebugString());
            }
        }
        else if ( isTraceEnabled )
        {
            oRRTrace.debug("\t... discarded on null Ruleset: "+aCandidate.toDebugString());
        }

        return candidateIsVisible;
    }

    /**
     * Reads first-level candidates from the database. For inheritance rule types it parses the
     * instance name, requires a valid defined-on class, picks an iterator and passes it to
     * selectMyFirstLevelCandidates. The iterator is closed in finally so its database resources
     * are freed even if selection fails.
     */
    private static RuleResolutionCandidates lookupFirstLevelCandidates(EngineClassDefinition.I aRuleType,
                                                                       String aRuleInstanceName,
                                                                       Collection aExcludeHandles,
                                                                       RulesetList aRulesetList,
                                                                       String aRulesetListHash,
                                                                       EngineDatabase aDB)
      throws BadClassDefinitionException, ConfigurationException, DatabaseException
    {
        if (oRRTrace.isDebugEnabled())
        {
            oRRTrace.debug("Rule Resolution opening instance " + aRuleType.getName() + " " + aRuleInstanceName);
            oRRTrace.debug("  -- using ruleset list " + aRulesetList.toString());
        }

        ClassDefinition resolveOnClass = null;
        InstanceName.InheritanceInstanceName nameParts = InstanceName.getInstance().getPartsFromInheritanceInstanceName(aRuleInstanceName);
        if (aRuleType.usesInheritance())
        {
            // An inheritance rule with no object class part cannot be resolved, so this fails with
            // a BadClassDefinitionException rather than searching every class.
            if (nameParts.mObjectClass == null || nameParts.mObjectClass.length() == 0)
            {
                String warningMessage = "Trying to open rule \"" + nameParts.mName + "\" of class \"" + aRuleType.getName() + "\", but no defined-on class (pyClassName) was specified";
                if (oLog.isWarnEnabled())
                {
                    oLog.warn(warningMessage);
                }
                throw new BadClassDefinitionException(null, "Database-BadClassDef-BadObjectClass", new String[] { warningMessage, null}, 30, null, null);
            }
            
            // getDefOrNull is used so that an unknown class becomes a clear
            // BadClassDefinitionException naming it, instead of an error deeper in the query.
            resolveOnClass = PREngineProvider.getData().getClassMap().getDefOrNull(nameParts.mObjectClass);

            if (resolveOnClass == null)
            {
                if (oLog.isWarnEnabled())
                {
                    oLog.warn(
                      "Trying to open rule \"" + nameParts.mName + "\" of class \"" + aRuleType.getName() +
                      "\", but the defined-on class \"" + nameParts.mObjectClass + "\" is invalid");
                }
                throw new BadClassDefinitionException(null, "Database-BadClassDef-BadObjectClass", new String[] { nameParts.mObjectClass, null}, 30, null, null);
            }
        }

        RuleCandidateIterator candidateItr =
          getRuleCandidateIterator(aRuleType, aRuleInstanceName, resolveOnClass, nameParts, aRulesetList, aRulesetListHash, aDB);

        try {
            return selectMyFirstLevelCandidates(aRulesetList, resolveOnClass, candidateItr, aExcludeHandles, (DatabaseImpl)aDB);
        } finally {
            candidateItr.close();
        }
    }

    /**
     * A single pass over the list page that sorts each row into a resolver keyed by rule type and
     * then family. Resolvers are created on first use. All share the same ruleset list and
     * resolve-on class, and they are marked as already list-filtered. With debug logging on, every
     * resolver is closed early so that its contents can be dumped.
     */
    private static Map<String, Map<String, FirstLevelCandidatesResolver<RuleCandidate>>>
    evaluateCandidates(RulesetList aRulesetList, ClassDefinition aResolveOnClass,
                                             PageListRuleCandidateIterator candidateItr, Database aDB)
       throws DatabaseException
    {
        // Process all the candidates in one pass
        Map<String, Map<String, FirstLevelCandidatesResolver<RuleCandidate>>> listOfFirstLevelCandidatesByFamilyName  = new HashMap<String, Map<String, FirstLevelCandidatesResolver<RuleCandidate>>>();
        while (candidateItr.hasNext())
        {
            RuleCandidate candidate = candidateItr.next();
            if (oLog.isDebugEnabled())
            {
                oLog.debug(candidate.toString());
            }

            ClassDefinition ruleType = candidate.getInstanceClass();
            Map<String, FirstLevelCandidatesResolver<RuleCandidate>> allCandidateListsForAnObjectClass =
                listOfFirstLevelCandidatesByFamilyName.get(ruleType.getName());
            if (allCandidateListsForAnObjectClass == null)
            {
                allCandidateListsForAnObjectClass = new HashMap<String, FirstLevelCandidatesResolver<RuleCandidate>>();
                listOfFirstLevelCandidatesByFamilyName.put(ruleType.getName(), allCandidateListsForAnObjectClass);
            }
            String handle = candidate.getHandle();
            // The family is derived from the handle: first the instance name for the rule type,
            // then the family id from that name. Two versions of the same rule therefore land in
            // the same resolver.
            String instanceName = InstanceName.getInstance().getInsNameFromHandle(ruleType, handle);
            String familyName = InstanceName.getInstance().getInsIdFromInsName(ruleType.getName(), instanceName);
            FirstLevelCandidatesResolver<RuleCandidate> candidateList = allCandidateListsForAnObjectClass.get(familyName);
            if (candidateList == null)
            {
                candidateList = new FirstLevelCandidatesResolver<RuleCandidate>();
                candidateList.init((EngineDatabase) aDB, aRulesetList, (EngineClassDefinition.I) aResolveOnClass, true, candidateItr.usesVirtualPages(),SingleCandidateRuleCallback.NOT_SINGLE_CANDIDATE_RULE);
                allCandidateListsForAnObjectClass.put(familyName, candidateList);
            }

            candidateList.consider(candidate);

        }
        // Closing here is why resolveResultsOnListPage checks isClosed before closing again.
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Dumping sorted candidate lists: ");
            for(String ruleType : listOfFirstLevelCandidatesByFamilyName.keySet())
            {
                Map<String, FirstLevelCandidatesResolver<RuleCandidate>> allCandidateListsForAnObjectClass =
                            listOfFirstLevelCandidatesByFamilyName.get(ruleType);

               for(String familyName: allCandidateListsForAnObjectClass.keySet())
               {
                  FirstLevelCandidatesResolver<RuleCandidate> candidateList = allCandidateListsForAnObjectClass.get(familyName);
                  candidateList.close();
                  Collection<RuleCandidate> candidates = candidateList.getInternalCollection();

                  oLog.debug("[" + ruleType + "/"+familyName+"]");
                  dumpCandidateList(candidates);
               }

            }
        }

        return listOfFirstLevelCandidatesByFamilyName;

    }

    /**
     * Builds the unfiltered query for all rows of one rule family, matched by class and family id,
     * leaving out deleted rows when the table has a deleted column. Returns null when the family
     * id is longer than the pxInsId column, because no row could then match. Fails when the table
     * has no pxInsId column.
     */
    private static DatabasePreparedStatement getNonFilteringSQLToFindRuleCandidates(ClassDefinition aInstanceClass,
                                                                                    ClassDefinition aObjectClass,
                                                                                    String aRestOfInstanceName,
                                                                                    DatabaseConnection aConnection,
                                                                                    EngineDatabase aDB)
      throws BadClassDefinitionException, ConfigurationException, DatabaseException
    {
        String insId = InstanceName.getInstance().getInsIdFromInsName(aInstanceClass.getName(), aRestOfInstanceName);
        EngineDatabaseTable classTableName = PREngineProvider.getData().getClassMap().getTableName(aInstanceClass.getName(), aDB);

        DatabaseTableKey tableKey = new DatabaseTableKey(classTableName);
        TableInformation tableInfo = TableInformationMapImpl.getDBTableMap().get(tableKey, aDB);
        Column familyNameColumn = tableInfo.getColumn("pxInsId");
        if (familyNameColumn == null)
        {
            throw BadTableMappingException.createRuleTableMissingColumnException(classTableName.getDBName(),
                                                                                 classTableName.getFullyQualifiedTableName(),
                                                                                 "pxInsId",
                                                                                 aInstanceClass.getName(),
                                                                                 "Cannot resolve Rule " +
                                                                                 aInstanceClass.getName() + "." + insId +
                                                                                 " because it lives in a bad table");
        }

        // For example, a 70-character family id against a 64-character column can never be equal
        // to any stored value, so the query is skipped and the caller gets null.
        if (insId.length() > familyNameColumn.getLength())
        {
            // The family name cannot fit in the column, so no row can match.
            return null;
        }

        StringBuilder query = StringBuilderFactory.acquire(8192);
        String select;

        // Tables without a pyBaseRule column get the literal 'true' in its place, so every row
        // counts as a base rule. pyClassName is selected only for inheritance rule types, so the
        // result columns differ between the two kinds.
        if (tableInfo.getColumn("pyBaseRule") == null)
        {
            select = (aInstanceClass.usesInheritance())
                      ? "select pzInsKey, pyRuleStarts, pyRuleSet, pyRuleSetVersion, pyClassName, pyRuleAvailable, pyRuleEnds, pyCircumstanceProp, pyCircumstanceVal, pyCircumstanceDateProp, pyCircumstanceDate, 'true' as pyBaseRule "
                      : "select pzInsKey, pyRuleStarts, pyRuleSet, pyRuleSetVersion,              pyRuleAvailable, pyRuleEnds, pyCircumstanceProp, pyCircumstanceVal, pyCircumstanceDateProp, pyCircumstanceDate, 'true' as pyBaseRule ";
        } else
        {
            select = (aInstanceClass.usesInheritance())
                      ? "select pzInsKey, pyRuleStarts, pyRuleSet, pyRuleSetVersion, pyClassName, pyRuleAvailable, pyRuleEnds, pyCircumstanceProp, pyCircumstanceVal, pyCircumstanceDateProp, pyCircumstanceDate, pyBaseRule "
                      : "select pzInsKey, pyRuleStarts, pyRuleSet, pyRuleSetVersion,              pyRuleAvailable, pyRuleEnds, pyCircumstanceProp, pyCircumstanceVal, pyCircumstanceDateProp, pyCircumstanceDate, pyBaseRule ";
        }

        query.append(select);
        DatabasePreparedStatement stmt = null;
        try
        {
            query.append("from ").append(classTableName.getFullyQualifiedTableName());
            query.append(" where pxObjClass = ?");
            query.append(" and pxInsId = ?");
            // The deleted filter binds false as the third parameter, so both the SQL text and the
            // binds depend on the same hasDeletedColumn check.
            if (tableInfo.hasDeletedColumn())
            {
                query.append(" and (pzDeleted is null or pzDeleted = ?)");

            }
            StringBuilder values = null;
            // Bound values are gathered into a separate buffer only under debug logging, so that
            // the logged SQL shows them; values stays null otherwise and is only used under the
            // same check.
            if (oLog.isDebugEnabled()) // also log the bound values together with the query
            {
                values = new StringBuilder(1024);
                values.append(" values( ");

            }

            stmt = aConnection.prepareStatement(query.substring(0, query.length()), aInstanceClass.getName(), DatabasePreparedStatementImpl.sSQLSelect,
                                                                            classTableName.getFullyQualifiedTableName());
            stmt.setString(1, aInstanceClass.getName());
            if (oLog.isDebugEnabled())
            {
                values.append("\"").append(aInstanceClass.getName()).append("\"").append(", ");
            }
            stmt.setString(2, insId);
            if (oLog.isDebugEnabled())
            {
                values.append("\"").append(insId).append("\"");

            }
            if (tableInfo.hasDeletedColumn())
            {
                stmt.setBoolean(3, false);
                if (oLog.isDebugEnabled())
                {
                    values.append(", false");

                }

            }
            if (oLog.isDebugEnabled())
            {
                values.append(")");
                oLog.debug("SQL: [" + query + values.toString() + "]");
            }

            if (oLog.isDebugEnabled())
            {
                oLog.debug("\tPerforming query to get rule candidates: " + query);
            }

            // The pooled builder is released before returning; only the prepared statement
            // survives, and the caller must close it.
            StringBuilderFactory.release(query);
            return stmt;
        }
        catch (SQLException ex)
        {
            // The error includes the select clause and, when a statement exists, its bound values,
            // together with the class, object class and family for diagnosis.
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30,
                                                                     "Problem getting candidates for Rule Resolution " +
                                                                     "(class: " + aInstanceClass.getName() +
                                                                     ", object class: " + (aObjectClass == null ? "<none>" : aObjectClass.getName()) +
                                                                     ", family name: " + aRestOfInstanceName +
                                                                     ")", aConnection.getDBName(),
                                                                     select,
                                                                     (stmt==null) ? null : stmt.getInserts());
        }
    }

    /**
     * Builds a quoted, SQL-escaped list of every ancestor of the object class, or of
     * "ancestor!name" entries when a name is given, all uppercased. For example, ancestors A and B
     * with name X give the entries 'A!X' and 'B!X' in uppercase.
     */
    private static String getInheritanceInstanceNames(EngineClassDefinition.I aObjectClass, String aName)
      throws BadClassDefinitionException
    {
        Iterator ancestorListIter = PREngineProvider.getData().getClassMap().getAncestorIter(aObjectClass.getName(), aObjectClass.getUCName()); //retrieve all the ancestors
        DelimitedStrings list = new DelimitedStrings();

        while (ancestorListIter.hasNext())
        {
            ClassDefinition ancestor = (ClassDefinition)ancestorListIter.next();
            if (aName == null)
            {
                list.addSingleQuoted(DatabaseImpl.escapeSQL(ancestor.getName()));
            }
            else
            {
                list.addSingleQuoted(DatabaseImpl.escapeSQL(StringUtils.concat(0, ancestor.getName(), "!", aName)));
            }
        }
        return StringUtils.toUpperCase(null, list.toString());
    }

    /**
     * Always writes to the trace logger, even when called from the general logger's debug path in
     * evaluateCandidates.
     */
    private static void dumpCandidateList(Collection aCandidates)
    {
        if (aCandidates.size() == 0)
        {
            oRRTrace.debug(" -- No candidates");
        }
        else
        {
            oRRTrace.debug(" -- Rule Resolution Candidates:");
            Iterator candidateIter = aCandidates.iterator();
            while (candidateIter.hasNext())
            {
                oRRTrace.debug("      " + candidateIter.next().toString());
            }
        }
    }

    /**
     * Validates the rule-resolution keys of a rule being saved. Problems are attached as messages
     * to the key page or its properties rather than thrown. Only class or database failures
     * escape, wrapped in PRRuntimeException. Several checks return early so that later family
     * checks do not run on inconsistent keys.
     */
    static void validateRuleKeyProperties(ClipboardPage aKeyPage, EngineDatabase aDB)
    {
        ClassDefinition classDef;
        try
        {
            classDef = PREngineProvider.getData().getClassMap().getDef(aKeyPage.getString("pxObjClass"));
        }
        catch (BadClassDefinitionException ex)
        {
            throw new PRRuntimeException("Database-BadClassDef\t" + ex.getBadClassName(), ex);
        }

        try
        {
            // Classes without rule resolution but still rules are checked for an exact existing
            // instance only. A non-rule class is a caller error.
            if (!classDef.usesRuleResolution())
            {
                if (classDef.isRule()) //if it's a Rule
                {
                    if (aDB.open(aKeyPage, false) != null) { //without rule resolution, just open the exact instance
                        aKeyPage.addMessage("InstanceAlreadyExists"); //sets messages on the key
                    }
                    return;
                }
                else
                {
                    throw new IllegalArgumentException("Trying to validate Rule Key Properties on an instance of a class (" +
                                                       classDef.getName() +
                                                       ") that is not a Rule");
                }
            }

            RuleCandidate rule = new PageRuleCandidateImpl(aKeyPage);

            // A start date after the end date is flagged on pyRuleStarts, but validation carries
            // on.
            if (rule.getStartDate() != null && rule.getEndDate() != null)
            {
               if (rule.getStartDate().compareTo(rule.getEndDate()) > 0)
               {
                  aKeyPage.getProperty("pyRuleStarts").addMessage("StandardValidate-RuleStartTimeLaterThanEndTime\t" +
                                         aKeyPage.getString("pyRuleStarts") + "\t" +
                                         aKeyPage.getString("pyRuleEnds"));
               }
            }

            // Circumstance property names are compared in lowercase, so "Primary.Region" is
            // rejected like "primary.region". The method returns at once because the later checks
            // assume a usable property name.
            if (rule.getCircumstanceProperty() != null)
            {
               String propNameLowerCase = StringUtils.toLowerCase(null, rule.getCircumstanceProperty());
               if (propNameLowerCase.startsWith("primary") || propNameLowerCase.startsWith("steppage"))
               {
                  aKeyPage.getProperty("pyCircumstanceProp").addMessage("StandardValidate-InvalidCircumName\t" + rule.getCircumstanceProperty());
                  return;
               }
            }

            if (rule.getCircumstanceDateProperty() != null)
            {
               String propNameLowerCase = StringUtils.toLowerCase(null, rule.getCircumstanceDateProperty());
               if (propNameLowerCase.startsWith("primary") || propNameLowerCase.startsWith("steppage"))
               {
                  aKeyPage.getProperty("pyCircumstanceDateProp").addMessage("StandardValidate-InvalidCircumName\t" + rule.getCircumstanceDateProperty());
                  return;
               }
            }

            // All missing pairings are reported before returning. For example, a circumstance
            // value with no property and a date property with no date or range each add their own
            // message.
            boolean missingCircumstanceProperty = false;

            if (rule.getCircumstanceVal() != null && rule.getCircumstanceProperty() == null)
            {
                aKeyPage.getProperty("pyCircumstanceProp").addMessage("Database-RuleKeysMissingCircumstanceProperty\t" + rule.getCircumstanceVal());
                missingCircumstanceProperty = true;
            }

            if (rule.getCircumstanceDate() != null && rule.getCircumstanceDateProperty() == null)
            {
                aKeyPage.getProperty("pyCircumstanceDateProp").addMessage("Database-RuleKeysMissingCircumstanceDateProperty\t" + rule.getCircumstanceDate());
                missingCircumstanceProperty = true;
            }

            if (rule.getCircumstanceDateProperty() != null && rule.getCircumstanceDate() == null && rule.getStartDate() == null && rule.getEndDate() == null)
            {
               aKeyPage.getProperty("pyCircumstanceDateProp").addMessage("Database-RuleKeysMissingCircumstanceValue\t" +
                                      rule.getCircumstanceDateProperty());
               missingCircumstanceProperty = true;

            }

            if (rule.getCircumstanceVal() == null && rule.getCircumstanceProperty() != null)
            {
               aKeyPage.getProperty("pyCircumstanceVal").addMessage("Database-RuleKeysMissingCircumstanceValue\t" +
                                      rule.getCircumstanceProperty());
                missingCircumstanceProperty = true;
            }


            if (missingCircumstanceProperty)
            {
                return;
            }

            // A template circumstance with a value cannot also carry a start or end date; the
            // combination is flagged on pyCircumstanceProp.
            if (rule.getCircumstanceType().compareTo(RuleResolutionStatistics.CircumstanceType.TEMPLATE) == 0
                && rule.getCircumstanceVal() != null
                && (rule.getStartDate() != null || rule.getEndDate() != null))
            {
                aKeyPage.getProperty("pyCircumstanceProp").addMessage("StandardValidate-InvalidCircumstanceCombination\t" +
                                      rule.getCircumstanceVal());
            }

            // The ruleset's prerequisites decide which family members count as a usable default
            // for the rule being saved.
            RuleSetSpecification ruleSet = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aKeyPage.getString("pyRuleSet"),
                                                                       aKeyPage.getString("pyRuleSetVersion"));

            RulesetList prerequisites = getDependentRuleSetList(ruleSet, aDB);

            try
            {
                boolean foundDefault = false;
                // Only the short rule-resolution pages of the family are read. The packager is
                // closed in finally so that the list resources are freed even when a check throws.
                ResultIteratorResultPackagerImpl packager = getRulesInFamilyAsShortPages(classDef, aKeyPage, aDB); //open the whole family of that class
                try //only the short properties are retrieved, because that's all that is needed
                {

                    ResultPageIterator familyIter = packager.getResultIter();
                    List<RuleCandidate> candidates = new ArrayList<RuleCandidate>(3);

                    // Withdrawn family members are split off here, and the normal members they
                    // hide are removed from candidates, before the loop below compares what is
                    // left.
                    qualifiedWithdrawnCandidateProcessing(aKeyPage, rule, familyIter, candidates);

                    for (Iterator<RuleCandidate> ruleCandidateIter = candidates.iterator(); ruleCandidateIter.hasNext();)
                    {

                        RuleCandidate familyRule = ruleCandidateIter.next();

                        // An equally good family member means the same key already exists; the
                        // loop continues so that the other checks can still add their messages.
                        if (RuleChooserImpl.rulesAreAsGood(rule, familyRule))
                        {
                            aKeyPage.addMessage("InstanceAlreadyExists");
                        }

                        // The circumstance consistency checks apply only between rules with the
                        // same applies-to class and the same ruleset name and major version.
                        if (isApplyToAndRuleSetEqual(rule, familyRule))
                        {
                            if (rule.getCircumstanceProperty() != null)
                            {
                                if (familyRule.getCircumstanceProperty() != null && !familyRule.getCircumstanceProperty().equals(rule.getCircumstanceProperty()))
                                {
                                    aKeyPage.getProperty("pyCircumstanceProp").addMessage("StandardValidate-CircumPropAlreadyDefined\t" +
                                                           familyRule.getCircumstanceProperty());
                                }

                                if (rule.getCircumstanceType().compareTo(RuleResolutionStatistics.CircumstanceType.TEMPLATE) == 0 &&
                                    familyRule.getCircumstanceDateProperty() != null)
                                {
                                    aKeyPage.getProperty("pyCircumstanceDateProp").addMessage("StandardValidate-CircumDatePropAlreadyDefined\t" +
                                                           familyRule.getCircumstanceDateProperty());
                                }
                            }

                            if (familyRule.getCircumstanceType().compareTo(RuleResolutionStatistics.CircumstanceType.TEMPLATE) == 0
                                && familyRule.getCircumstanceProperty() != null
                                && (rule.getStartDate() != null || rule.getEndDate() != null))
                            {
                                aKeyPage.getProperty("pyRuleStarts").addMessage("StandardValidate-CircumTempDefined\t" +
                                           familyRule.getCircumstanceProperty());
                            }

                            if ((familyRule.getStartDate() != null || familyRule.getEndDate() != null) &&
                                rule.getCircumstanceType().compareTo(RuleResolutionStatistics.CircumstanceType.TEMPLATE) == 0 &&
                                rule.getCircumstanceProperty() != null)
                            {
                                aKeyPage.getProperty("pyCircumstanceProp").addMessage("StandardValidate-CircumDateRangeDefined");
                            }

                            if (rule.getCircumstanceDateProperty() != null)
                            {
                                if (familyRule.getCircumstanceDateProperty() != null && !familyRule.getCircumstanceDateProperty().equals(rule.getCircumstanceDateProperty()))
                                {
                                    aKeyPage.getProperty("pyCircumstanceDateProp").addMessage("StandardValidate-CircumDatePropAlreadyDefined\t" +
                                                           familyRule.getCircumstanceDateProperty());
                                }

                                if (familyRule.getCircumstanceType().compareTo(RuleResolutionStatistics.CircumstanceType.TEMPLATE) == 0
                                    && familyRule.getCircumstanceProperty() != null)
                                {
                                    aKeyPage.getProperty("pyCircumstanceProp").addMessage("StandardValidate-CircumPropAlreadyDefined\t" +
                                                           familyRule.getCircumstanceProperty());
                                }
                            }

                            if (rule.getCircumstanceDate() == null && familyRule.getCircumstanceDate() == null)
                            {
                                if (rule.getCircumstanceDateProperty() != null && familyRule.getCircumstanceDateProperty() == null &&
                                    (familyRule.getStartDate() != null || familyRule.getEndDate() != null))
                                {
                                    aKeyPage.getProperty("pyCircumstanceDateProp").addMessage("StandardValidate-CircumDateRangeDefinedWOProperty");
                                }

                                if (rule.getCircumstanceDateProperty() == null &&
                                    (rule.getStartDate() != null || rule.getEndDate() != null) &&
                                    familyRule.getCircumstanceDateProperty() != null)
                                {
                                    aKeyPage.getProperty("pyCircumstanceDateProp").addMessage("StandardValidate-CircumDatePropAlreadyDefined\t" +
                                                            familyRule.getCircumstanceDateProperty());
                                }
                            }
                        }

                        // An unqualified family member counts as the default when its class
                        // matches the rule's class or is an ancestor of it, or both have no class,
                        // and its ruleset is among the prerequisites.
                        if (!familyRule.isQualified())
                        {
                            boolean areClassesCompatible = false;
                            ClassDefinition familyRuleClass = familyRule.getObjectClass();
                            ClassDefinition ruleClass = rule.getObjectClass();
                            if (ruleClass == null && familyRuleClass == null)
                            {
                                areClassesCompatible = true;
                            }
                            else if (ruleClass != null && familyRuleClass != null && familyRuleClass.isAncestorOf(ruleClass.getName()))
                            {
                                areClassesCompatible = true;
                            }

                            if (areClassesCompatible && prerequisites.containsIncludingRuleset(familyRule.getRuleset()))
                            {
                                foundDefault = true;
                            }
                        }
                    }
                } finally
                {
                    packager.close();
                }

                // Without a default, each qualifier the new rule sets (value, date, start or end)
                // gets a "no default rule" message, since a qualified rule needs an unqualified
                // fallback.
                if (!foundDefault)
                {
                    if (rule.getCircumstanceVal() != null)
                    {
                        aKeyPage.getProperty("pyCircumstanceVal").addMessage("StandardValidate-NoDefaultRule");
                    }
                    if (rule.getCircumstanceDate() != null)
                    {
                        aKeyPage.getProperty("pyCircumstanceDate").addMessage("StandardValidate-NoDefaultRule");
                    }
                    if (rule.getStartDate() != null)
                    {
                        aKeyPage.getProperty("pyRuleStarts").addMessage("StandardValidate-NoDefaultRule");
                    }
                    if (rule.getEndDate() != null)
                    {
                        aKeyPage.getProperty("pyRuleEnds").addMessage("StandardValidate-NoDefaultRule");
                    }
                }
            }
            catch (ConnectionException dbEx)
            {
                throw dbEx;
            }
            catch (DatabaseException ex)
            {
                StringBuilder msg = StringBuilderFactory.acquire(256);
                try
                {
                    if (aDB.getConnectionStore().isInTransaction())
                    {
                        throw ex;
                    }
                    else
                    {
                        throw ex;
                    }
                }
                finally
                {
                    StringBuilderFactory.release(msg);
                }
            }
        }
        catch (DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }

    /**
     * Splits the family into withdrawn and other rules, then applies each withdrawn rule to the
     * rest. After this, candidates holds only the family members not hidden by a withdrawal.
     */
    private static void qualifiedWithdrawnCandidateProcessing(ClipboardPage aKeyPage, RuleCandidate rule, ResultPageIterator familyIter, List<RuleCandidate> candidates) throws DatabaseException
    {
        List<RuleCandidate> withdrawnRules = new ArrayList<RuleCandidate>(2);
        // Splits the family into withdrawn rules and all other rules
        filterWithdrawnCandidates(familyIter, candidates, withdrawnRules);

        for(Iterator<RuleCandidate> withdrawnIter = withdrawnRules.iterator(); withdrawnIter.hasNext();)
        {
            processEachQualifiedWithdrawnRule(aKeyPage, rule, candidates, withdrawnIter);
        }

    }

    /**
     * Takes the next withdrawn rule from the iterator. If it is as good as the rule being saved,
     * the key already exists. Otherwise, when it sits on the same or a lower ruleset version, the
     * normal candidates equivalent to it are removed as hidden.
     */
    private static void processEachQualifiedWithdrawnRule(ClipboardPage aKeyPage, RuleCandidate rule, List<RuleCandidate> candidates, Iterator<RuleCandidate> withdrawnIter)
    {
        RuleCandidate withdrawnRule = withdrawnIter.next();

        if (RuleChooserImpl.rulesAreAsGood(withdrawnRule, rule))
        {
            aKeyPage.addMessage("InstanceAlreadyExists");
        }
        else if (RuleResolutionFieldComparator.isWithdrawnRuleDefinedOnTheSameOrLowerRulesetVersion(rule, withdrawnRule))
        {
            // Remove candidates hidden by the deleting rule
            FirstLevelCandidatesResolver.ReusableComparator rc = getRRFieldComparator(aKeyPage);
            removeHiddenRules(candidates, withdrawnRule, rc);
        }
    }

    /**
     * Removal goes through the list iterator, so the list can be edited while it is walked. Only
     * candidates the comparator finds equivalent to the withdrawn rule are removed.
     */
    private static void removeHiddenRules(List<RuleCandidate> candidates, RuleCandidate withdrawnRule, FirstLevelCandidatesResolver.ReusableComparator rc)
    {
        for (Iterator<RuleCandidate> ruleIter = candidates.listIterator(); ruleIter.hasNext();)
        {
            if (rc.compareRuleResolutionFields(ruleIter.next(), withdrawnRule) == RuleResolutionFieldComparator.RuleCompareResult.RULE1_AND_RULE2_ARE_EQUIVALENT)
            {
                ruleIter.remove();
            }
        }
    }

    /**
     * Fetches a setup RR field comparison object.
     * @param aKeyPage The key page with the apply to class.
     * @return The comparison object.
     */
    private static FirstLevelCandidatesResolver.ReusableComparator getRRFieldComparator(ClipboardPage aKeyPage)
    {
        // The comparator is set up with the current thread's ruleset list and the key page's
        // pyClassName class, so it depends on a thread being bound through ThreadContainer.
        FirstLevelCandidatesResolver.ReusableComparator rc = new FirstLevelCandidatesResolver.ReusableComparator();
        PRThread thread = ThreadContainer.get();
        rc.init(((IAuthorization)thread.getAuthorization()).getRuleSets(), thread.getDatabase().getClassDef(aKeyPage.getString("pyClassName")));
        return rc;
    }

    /**
     * Every family page is wrapped once and sorted into exactly one of the two lists.
     */
    private static void filterWithdrawnCandidates(ResultPageIterator familyIter, List<RuleCandidate> candidates, List<RuleCandidate> withdrawnRules) throws DatabaseException
    {
        while (familyIter.hasNext())
        {
            RuleCandidate candidate = new PageRuleCandidateImpl((ClipboardPage)familyIter.next());
            if (candidate.isDeletingRule())
            {
                 withdrawnRules.add(candidate);
            }
            else
            {
                 candidates.add(candidate);
            }
        }
    }

    /**
     * True when both rules have the same applies-to class and ruleset name and major version. Null
     * classes or rulesets give false.
     */
    private static boolean isApplyToAndRuleSetEqual(RuleCandidate rule, RuleCandidate familyRule)
    {
        return familyRule.getObjectClass() != null
                && familyRule.getObjectClass().equals(rule.getObjectClass())
                && familyRule.getRuleset() != null
                && rule.getRuleset() != null
                && familyRule.getRuleset().compareNameAndMajorVersion(rule.getRuleset());
    }

    /**
     * Rejects mixing circumstance dates with date ranges across one family. For example, if the
     * new rule has a circumstance date and a family member has only a start date and no date
     * property, the result is false. A member with a circumstance date also conflicts with a new
     * rule that has a range.
     */
    private static boolean isCombinationValid(RuleCandidate rule, RuleCandidate familyRule)
    {
        if (rule.getCircumstanceDate() != null)
        {
            if (familyRule.getCircumstanceDateProperty() == null && (familyRule.getStartDate() != null || familyRule.getEndDate() != null))
            {
                return false;
            }

            if (familyRule.getCircumstanceDate() != null && (familyRule.getStartDate() != null || familyRule.getEndDate() != null))
            {
                return false;
            }
        }

        if (familyRule.getCircumstanceDate() != null && (rule.getStartDate() != null || rule.getEndDate() != null))
        {
            return false;
        }

        return true;
    }

    /**
     * Returns the family members left visible once withdrawn rules are applied. A withdrawn rule
     * hides its equivalents only when it is defined on a higher minor or patch revision than the
     * key page's rule. Database errors are wrapped in PRRuntimeException.
     */
    private static List<RuleCandidate> removeInvisibleRulesFromFamily(ResultPageIterator familyIter,
                                                                      ClipboardPage rulePage)
    {
        try {
            RuleCandidate rule = new PageRuleCandidateImpl(rulePage);
            List<RuleCandidate> candidates = new ArrayList<RuleCandidate>(3);
            List<RuleCandidate> withdrawnRules = new ArrayList<RuleCandidate>(2);

            while (familyIter.hasNext())
            {
                RuleCandidate candidate = new PageRuleCandidateImpl((ClipboardPage) familyIter.next());
                if (candidate.isDeletingRule())
                {
                    // Withdrawn rules are handled after all other rules have been collected
                    withdrawnRules.add(candidate);
                }
                else
                {
                    candidates.add(candidate);
                }

            }

            for(Iterator<RuleCandidate> withdrawnIter = withdrawnRules.iterator(); withdrawnIter.hasNext();)
            {
                RuleCandidate withdrawnRule = withdrawnIter.next();

                FirstLevelCandidatesResolver.ReusableComparator rc = getRRFieldComparator(rulePage);
                if (RuleResolutionFieldComparator.isDeletingRuleDefinedOnHigherMinorOrPatchRevisionNumber(rule, withdrawnRule))
                {
                    removeHiddenRules(candidates, withdrawnRule, rc);
                }
            }

            return candidates;
        } catch (DatabaseException e) {
            throw new PRRuntimeException(e);
        }
    }

    /**
     * @brief Checks the circumstance date and effective dates of a qualified rule against
     * the other visible rules of its family with the same apply to class and ruleset name.
     *
     * @param aKeyPage The page of the new or updated rule.
     * @param aDB The database to query against.
     * @return True if rule effective dates are valid.
     */
    static boolean updateDeprecatedAsOfDateCombination(ClipboardPage aKeyPage, EngineDatabase aDB)
    {
        // Returns false when a qualified rule's dates clash, either within itself (a circumstance
        // date together with a range) or with a visible family member of the same class and
        // ruleset name. Rules without rule resolution, and unqualified rules, always pass.
        ClassDefinition classDef;
        try
        {
            classDef = PREngineProvider.getData().getClassMap().getDef(aKeyPage.getString("pxObjClass"));
        }
        catch (BadClassDefinitionException ex)
        {
            throw new PRRuntimeException("Database-BadClassDef\t" + ex.getBadClassName(), ex);
        }

        try
        {
            if (!classDef.usesRuleResolution())
            {
                return true;
            }

            RuleCandidate rule = new PageRuleCandidateImpl(aKeyPage);
            if (!rule.isQualified())
            {
                return true;
            }

            try
            {
                if (rule.getCircumstanceDate() != null && (rule.getStartDate() != null || rule.getEndDate() != null))
                {
                    return false;
                }

                boolean foundDefault = false;
                ResultIteratorResultPackagerImpl packager = getRulesInFamilyAsShortPages(classDef, aKeyPage, aDB);
                try
                {
                    // Only the rules left visible after withdrawn rules are applied are checked.
                    ResultPageIterator familyIter = packager.getResultIter();
                    List<RuleCandidate> candidates = removeInvisibleRulesFromFamily(familyIter, aKeyPage);
                    for (Iterator<RuleCandidate> ruleCandidateIter = candidates.iterator(); ruleCandidateIter.hasNext();)
                    {
                        RuleCandidate familyRule = ruleCandidateIter.next();
                        if (familyRule.getObjectClass() != null)
                        {
                            boolean sameObjClass = false;
                            sameObjClass = familyRule.getObjectClass().equals(rule.getObjectClass());
                            // Only members with the same object class and ruleset name are
                            // compared; getRuleset is expected to be non-null for family members
                            // here.
                            if (sameObjClass && familyRule.getRuleset().getName().equals(rule.getRuleset().getName()))
                            {
                                if (!isCombinationValid(rule, familyRule))
                                {
                                    return false;
                                }
                            }
                        }
                    }
                }
                finally
                {
                    packager.close();
                }

                return true;
            }
            catch (ConnectionException dbEx)
            {
                throw dbEx;
            }
        }
        catch (DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }

    /**
     * True when some other family member, not the key page's own instance, is as good as the key
     * page's rule. The instance is recognized by comparing pzInsKey with the member's handle.
     */
    static boolean doesRuleAlreadyExist(ClipboardPage aKeyPage, EngineDatabase aDB)
    {
        ClassDefinition classDef;
        try
        {
            classDef = PREngineProvider.getData().getClassMap().getDef(aKeyPage.getString("pxObjClass"));
        }
        catch (BadClassDefinitionException ex)
        {
            throw new PRRuntimeException("Database-BadClassDef\t" + ex.getBadClassName(), ex);
        }

        try
        {
            if (!classDef.usesRuleResolution())
            {
                return false;
            }

            RuleCandidate rule = new PageRuleCandidateImpl(aKeyPage);
            ResultIteratorResultPackagerImpl packager = getRulesInFamilyAsShortPages(classDef, aKeyPage, aDB);
            try
            {
                ResultPageIterator familyIter = packager.getResultIter();
                while (familyIter.hasNext())
                {
                    RuleCandidate familyRule = new PageRuleCandidateImpl((ClipboardPage)familyIter.next());

                    if (aKeyPage.getString("pzInsKey").equals(familyRule.getHandle()))
                    {
                        // the instance itself is not a duplicate of itself
                        continue;
                    }

                    if (RuleChooserImpl.rulesAreAsGood(rule, familyRule))
                    {
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("The Rule already exists:");
                            oLog.debug("\tRule in question: " + rule);
                            oLog.debug("\tExisting version: " + familyRule);
                        }
                        return true;
                    }
                }
            }
            finally
            {
                packager.close();
            }

            return false;
        }
        catch (ConnectionException dbEx)
        {
            throw new PRRuntimeException(dbEx);
        }
        catch (DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }

    /**
     * Checks whether another function in the same library and ruleset version already has the same
     * decorated signature. It applies only to the function rule class, and rulesets containing '@'
     * are not checked. Matches are compared for equal quality, skipping the instance itself.
     */
    static boolean doesFunctionSignatureAlreadyExist(ClipboardPage aKeyPage, EngineDatabase aDB)
    {
        String pxObjClass = aKeyPage.getString("pxObjClass");

        if (!"Rule-Utility-Function".equals(pxObjClass))
        {
            return false;
        }

        String rulesetName = aKeyPage.getString("pyRuleSet");
        if (rulesetName.indexOf('@') > -1)
        {
            return false;
        }
        ClassDefinition classDef;
        try
        {
            classDef = PREngineProvider.getData().getClassMap().getDef(pxObjClass);
            try
            {
                if (!classDef.usesRuleResolution())
                {
                    return false;
                }

                RuleCandidate rule = new PageRuleCandidateImpl(aKeyPage);

                BasicListSpecification listSpec = new BasicListSpecificationImpl(classDef.getName(), null, false, false,
                                                                                 new PALCount[3], new PALCount[3], aDB);
                // limit list traffic by restricting the list
                listSpec.setListEntireClassGroup(false);

                ClipboardProperty functionName = aKeyPage.getProperty(".pyFunctionName");
                String fName = functionName.getStringValue();
                // Any existing "--" suffix is stripped before decorating again. For example,
                // "calc--(String)" becomes "calc", and then a unique name is built from "calc--"
                // and the parameter definitions.
                int index = fName.indexOf("--");
                if (index != -1) {
                    fName = fName.substring(0, index);
                }
                String decoratedFunctionName = PREngineProvider.getGen().
                                               getUniqueFunctionName(fName + "--",
                                                                     aKeyPage
                                                                     .getIfPresent(".pyParametersDefinition"));

                InstanceName.getInstance().getFamilyName(classDef, aKeyPage);

                // The library, decorated name, ruleset and exact version narrow the list to
                // possible signature clashes, instead of the whole class.
                listSpec.addCondition("pyLibraryName", ListCondition.Operator.EQUALS, aKeyPage.getString("pyLibraryName"));
                listSpec.addCondition("pyDecoratedFunctionName", ListCondition.Operator.EQUALS, decoratedFunctionName);
                listSpec.addCondition("pyRuleSet", ListCondition.Operator.EQUALS, rulesetName);
                listSpec.addCondition("pyRuleSetVersion", ListCondition.Operator.EQUALS, aKeyPage.getString("pyRuleSetVersion"));

                ResultIteratorResultPackagerImpl packager = (ResultIteratorResultPackagerImpl)listSpec.getResultIteratorPackager();
                aDB.list(listSpec, packager);
                try
                {
                    ResultPageIterator familyIter = packager.getResultIter();
                    while (familyIter.hasNext())
                    {
                        RuleCandidate familyRule = new PageRuleCandidateImpl((ClipboardPage)familyIter.next());

                        if (aKeyPage.getString("pzInsKey").equals(familyRule.getHandle()))
                        {
                            // the instance itself is not a duplicate of itself
                            continue;
                        }

                        if (RuleChooserImpl.rulesAreAsGood(rule, familyRule))
                        {
                            if (oLog.isDebugEnabled())
                            {
                                oLog.debug("The Rule already exists:");
                                oLog.debug("\tRule in question: " + rule);
                                oLog.debug("\tExisting version: " + familyRule);
                            }
                            return true;
                        }
                    }
                }
                finally
                {
                    packager.close();
                }

                return false;
            }
            catch (ConnectionException dbEx)
            {
                throw dbEx;
            }
        }
        catch (BadClassDefinitionException ex)
        {
            throw new PRRuntimeException("Database-BadClassDef\t" + ex.getBadClassName(), ex);
        }
        catch (DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }

    /**
     * Returns the function identifier to use for a function rule. If a function in the same
     * library, with the same method name and ruleset major version, already has the proposed
     * decorated name, its pyFunctionName is reused; otherwise the proposed name is returned. It is
     * null for other classes.
     */
    static String determineFunctionIdentifier(ClipboardPage aKeyPage, EngineDatabase aDB)
    {
        String functionIdentifier = null;

        String pxObjClass = aKeyPage.getString("pxObjClass");

        if (!"Rule-Utility-Function".equals(pxObjClass))
        {
            return functionIdentifier;
        }
        ClassDefinition classDef;
        try
        {
            classDef = PREngineProvider.getData().getClassMap().getDef(pxObjClass);
            try
            {
                if (!classDef.usesRuleResolution())
                {
                    return functionIdentifier;
                }

                new PageRuleCandidateImpl(aKeyPage);

                BasicListSpecification listSpec = new BasicListSpecificationImpl(classDef.getName(), null, false, false,
                                                                                 new PALCount[3], new PALCount[3], aDB);
                String[] properties = { "pyFunctionName",
                                        "pyLibraryName",
                                        "pyDecoratedFunctionName",
                                        "pxObjClass", "pzInsKey",
                                        "pyRuleSet", "pyRuleSetVersion",

                                        "pyClassName",
                                        "pyRuleAvailable"};
                listSpec.setOutputProperties(properties);
                // limit list traffic by restricting the list
                listSpec.setListEntireClassGroup(false);

                ClipboardProperty pyFunctionName = aKeyPage.getProperty(".pyFunctionName");
                String functionName = pyFunctionName.getStringValue();
                int index = functionName.indexOf("--");
                if (index > -1) {
                    functionName = functionName.substring(0, index);
                }
                String proposedFunctionName = PREngineProvider.getGen().
                                              getUniqueFunctionName(functionName + "--",
                                                                    aKeyPage
                                                                    .getIfPresent(".pyParametersDefinition"));
                // A name with no "--" gets "--()" added, so it has the same form as stored
                // decorated names.
                if (proposedFunctionName.indexOf("--") == -1) {
                    proposedFunctionName = proposedFunctionName + "--()";
                }
                listSpec.addCondition("pyLibraryName", ListCondition.Operator.EQUALS, aKeyPage.getString("pyLibraryName"));
                listSpec.addCondition("pyMethodName", ListCondition.Operator.EQUALS, functionName);

                // For a branch ruleset, use the base ruleset and the version of it found among the prerequisites.
                String version = aKeyPage.getString("pyRuleSetVersion");
                String rulesetName = aKeyPage.getString("pyRuleSet");

                // For a branch ruleset, the base name before "_Branch_" is used, and the version
                // is taken from the base ruleset's entry among the branch's prerequisites. For
                // example, "Sales_Branch_fix" searches ruleset "Sales". If no prerequisite
                // matches, the branch's own version stays.
                int idx = rulesetName.indexOf("_Branch_");
                if (idx >= 0)
                {
                    RuleSetSpecification ruleSet = PREngineProvider.getExec().getRuleSetSpecificationCache()
                                                   .getInstance(rulesetName);
                    rulesetName = rulesetName.substring(0, idx);
                    DependentRuleSetList rsList = getDependentRuleSetList(ruleSet, aDB);
                    List<RuleSetSpecification> prerequisites = rsList.toList();
                    for (int i = 0; i < prerequisites.size(); i++)
                    {
                        if (rulesetName.equals(prerequisites.get(i).getName()))
                        {
                            version = prerequisites.get(i).getVersionString();
                            break;
                        }
                    }
                }
                listSpec.addCondition("pyRuleSet", ListCondition.Operator.EQUALS, rulesetName);
                // The major version is the first two characters of the version string, so
                // "07-10-01" gives "07"; the version must be at least two characters long.
                listSpec.addCondition("pzRuleSetVersionMajor",
                                      ListCondition.Operator.EQUALS, version.substring(0, 2));

                ClipboardPage curPage;
                ResultIteratorResultPackagerImpl packager = (ResultIteratorResultPackagerImpl) listSpec.getResultIteratorPackager();
                aDB.list(listSpec, packager);
                try
                {
                    ResultPageIterator familyIter = packager.getResultIter();
                    while (familyIter.hasNext())
                    {
                        curPage = (ClipboardPage) familyIter.next();
                        if (proposedFunctionName.equals(curPage.getString("pyDecoratedFunctionName")))
                        {
                            functionIdentifier = curPage.getString("pyFunctionName");
                            break;
                        }
                    }
                    if (functionIdentifier == null)
                    {
                        functionIdentifier = proposedFunctionName;
                    }
                }
                finally
                {
                    packager.close();
                }
            }
            catch (ConnectionException dbEx)
            {
                throw dbEx;
            }
        }
        catch (BadClassDefinitionException ex)
        {
            throw new PRRuntimeException("Database-BadClassDef\t" + ex.getBadClassName(), ex);
        }
        catch (DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }
        return functionIdentifier;
    }

    /**
     * Adds a single InstanceAlreadyExists message when some other family member is as good as the
     * key page's rule, and stops at the first such member.
     */
    static void checkForDuplicates(ClipboardPage aKeyPage, EngineDatabase aDB)
    {
        ClassDefinition classDef;
        try
        {
            classDef = PREngineProvider.getData().getClassMap().getDef(aKeyPage.getString("pxObjClass"));
        }
        catch (BadClassDefinitionException ex)
        {
            throw new PRRuntimeException("Database-BadClassDef\t" + ex.getBadClassName(), ex);
        }

        try
        {
            if (!classDef.usesRuleResolution())
            {
                return;
            }

            RuleCandidate rule = new PageRuleCandidateImpl(aKeyPage);
            ResultIteratorResultPackagerImpl packager = getRulesInFamilyAsShortPages(classDef, aKeyPage, aDB);
            try
            {
                ResultPageIterator familyIter = packager.getResultIter();
                while (familyIter.hasNext())
                {
                    RuleCandidate familyRule = new PageRuleCandidateImpl((ClipboardPage)familyIter.next());

                    if (aKeyPage.getString("pzInsKey").equals(familyRule.getHandle()))
                    {
                        // the instance itself is not a duplicate of itself
                        continue;
                    }

                    if (RuleChooserImpl.rulesAreAsGood(rule, familyRule))
                    {
                        aKeyPage.addMessage("InstanceAlreadyExists");
                        break;
                    }
                }
            }
            finally
            {
                packager.close();
            }
        }
        catch (ConnectionException dbEx)
        {
            throw new PRRuntimeException(dbEx);
        }
        catch (DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }

    /**
     * Determine if a rule is the default for rule chosen from a set of rules.
     *
     * @param aPotentialDefault rule that may be the default
     * @param aRule chosen rule
     * @param aDB pega database, used to get the dependent ruleset list of aRule's ruleset
     * @return true if aPotentialDefault is the default for aRule
     */
    private static boolean isRuleADefault(RuleCandidate aPotentialDefault, RuleCandidate aRule, EngineDatabase aDB) throws DatabaseException {
        // A potential default qualifies only when the chosen rule is qualified and it is not, it
        // is a different instance, its class is the same as or an ancestor of the rule's class (or
        // either class is null), and its ruleset is among the rule's prerequisites.
        if (aRule.isQualified() && ! aPotentialDefault.isQualified())
        {
            if (aPotentialDefault.getHandle().equals(aRule.getHandle()))
            {
                return false;
            }

            if (aPotentialDefault.getObjectClass() != null && aRule.getObjectClass() != null
                && !aPotentialDefault.getObjectClass().isAncestorOf(aRule.getObjectClass().getName()))
            {
                return false;
            }

            RulesetList ruleSetList = getDependentRuleSetList(aRule.getRuleset(), aDB);
            return ruleSetList.containsIncludingRuleset(aPotentialDefault.getRuleset());
        }

        return false;
    }

    /**
     * Determines if the rule in question is the only default for another rule
     *
     * @param aKeyPage The rule page
     * @param aDB the database
     * @return true if the rule is the only default of some qualified rule in its family
     */
    static boolean isRuleTheOnlyDefaultForAnotherRule(ClipboardPage aKeyPage, EngineDatabase aDB)
    {
        ClassDefinition classDef;
        try
        {
            classDef = PREngineProvider.getData().getClassMap().getDef(aKeyPage.getString("pxObjClass"));
        }
        catch (BadClassDefinitionException ex)
        {
            throw new PRRuntimeException("Database-BadClassDef\t" + ex.getBadClassName(), ex);
        }

        try
        {
            if (!classDef.usesRuleResolution())
            {
                if (classDef.isRule())
                {
                    return false;
                }

                throw new IllegalArgumentException("Trying to validate Rule Key Properties on an instance of a class (" +
                                                   classDef.getName() +
                                                   ") that is not a Rule");
            }

            RuleCandidate ruleInQuestion = new PageRuleCandidateImpl(aKeyPage);

            if (ruleInQuestion.isQualified())
            {
                return false;
            }

            Collection familyRules = new ArrayList();
            ResultIteratorResultPackagerImpl packager = getRulesInFamilyAsShortPages(classDef, aKeyPage, aDB);
            try
            {
                ResultPageIterator familyIter = packager.getResultIter();
                while (familyIter.hasNext())
                {
                    RuleCandidate familyRule = new PageRuleCandidateImpl((ClipboardPage)familyIter.next());
                    familyRules.add(familyRule);
                }
            }
            finally
            {
                packager.close();
            }

            for (Iterator familyIter = familyRules.iterator(); familyIter.hasNext(); )
            {
                RuleCandidate rule = (RuleCandidate)familyIter.next();

                if (!rule.isQualified())
                {
                    continue;
                }

                Set defaults = new HashSet();
                for (Iterator potentialDefaultIter = familyRules.iterator(); potentialDefaultIter.hasNext(); )
                {
                    RuleCandidate potentialDefault = (RuleCandidate)potentialDefaultIter.next();
                    if (isRuleADefault(potentialDefault, rule, aDB))
                    {
                        defaults.add(potentialDefault.getHandle());
                    }
                }

                // Both conditions are needed: the rule must be a default for this qualified
                // member, and no other default may exist. With two defaults, either one could be
                // removed.
                if (defaults.contains(ruleInQuestion.getHandle()) && defaults.size() == 1)
                {
                    return true;
                }
            }

            return false;

        }
        catch (DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }

    private static ResultIteratorResultPackagerImpl getRulesInFamilyAsFullPages(ClassDefinition aClassDef, StringMap aKeyPage, PegaDatabase aDB)
    {
        return getRulesInFamily(aClassDef, aKeyPage, aDB, true);
    }


    private static ResultIteratorResultPackagerImpl getRulesInFamilyAsShortPages(ClassDefinition aClassDef, StringMap aKeyPage, PegaDatabase aDB)
    {
        return getRulesInFamily(aClassDef, aKeyPage, aDB, false);
    }


    /**
     * Lists the rules in the family of the given key page.
     *
     * @param fullPage whether to fetch full pages or only the rule resolution properties
     */
    private static ResultIteratorResultPackagerImpl getRulesInFamily(ClassDefinition aClassDef, StringMap aKeyPage, PegaDatabase aDB, boolean fullPage)
    {
        try
        {
            BasicListSpecification listSpec = new BasicListSpecificationImpl(aClassDef.getName(), null, false, false,
                                                                             new PALCount[3], new PALCount[3], aDB);
            if (!fullPage) {
                listSpec.setOutputProperties(new String[] {"pxObjClass", "pzInsKey", "pyRuleStarts",
                                             "pyRuleSet", "pyRuleSetVersion",
                                             "pyClassName", "pyRuleAvailable", "pyRuleEnds",
                                             "pyCircumstanceProp", "pyCircumstanceVal",
                                             "pyCircumstanceDateProp",
                                             "pyCircumstanceDate", "pyCircumstanceType"});
            }

            String familyName = InstanceName.getInstance().getFamilyName(aClassDef, aKeyPage);
            if (aClassDef.usesInheritance())
            {
                listSpec.addCondition("pxInsId", ListCondition.Operator.EQUALS, StringUtils.concat(0, "!", familyName));
            }
            else
            {
                listSpec.addCondition("pxInsName", ListCondition.Operator.EQUALS, familyName);
            }

            ResultIteratorResultPackagerImpl packager = (ResultIteratorResultPackagerImpl)listSpec.getResultIteratorPackager();
            aDB.list(listSpec, packager);

            return packager;
        }
        catch (DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }

    /**
     * Returns all of the rules available for a set of keys
     * (e.g. for an example rule would return all other rules with the same classname, objclass, ruleset and rule name)
     * @param aKeyPage to look up the rules for
     * @param aDBparm the database on which to find all of the rules for that user
     * @return a list of all of the available rules.
     */
    public static List getRulesForName(StringMap aKeyPage, Database aDBparm)
    {
        EngineDatabase aDB=(EngineDatabase)aDBparm;
        List theList = new ArrayList();
        ClassDefinition classDef;
        try
        {
            classDef = PREngineProvider.getData().getClassMap().getDef(aKeyPage.getString("pxObjClass"));
        }
        catch (BadClassDefinitionException ex)
        {
            throw new PRRuntimeException("Database-BadClassDef\t" + ex.getBadClassName(), ex);
        }

        try
        {
            if (!classDef.usesRuleResolution())
            {
                return theList;
            }
            IPRThread theThread = aDB.getThread();
            RulesetList ruleSetList = ((IAuthorization)theThread.getAuthorization()).getRuleSets();
            ruleSetList.makeSureBaseRulesetIsIncluded();

            try
            {
                ResultIteratorResultPackagerImpl packager = getRulesInFamilyAsFullPages(classDef, aKeyPage, aDB);
                try
                {
                    ResultPageIterator familyIter = packager.getResultIter();
                    while (familyIter.hasNext())
                    {
                        RuleCandidate familyRule = new PageRuleCandidateImpl((ClipboardPage)familyIter.next());

                        RuleSet rs = familyRule.getRuleset();
                        if(ruleSetList.containsIncludingRuleset(rs))
                        {
                            theList.add(familyRule.getPage(aDB));
                        }
                    }
                }
                finally
                {
                    packager.close();
                }

                return theList;
            }
            catch (ConnectionException dbEx)
            {
                throw dbEx;
            }
        }
        catch (DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }

    }

    public static DependentRuleSetList getDependentRuleSetList(RuleSetSpecification aRuleSet, EngineDatabase aDB) throws DatabaseException
    {
        // Ruleset dependencies come from the shared pool rather than being read again from the
        // database on every call.
        return PREngineProvider.getExec().getDependentRuleSetListPool().get(aRuleSet, aDB);
    }

    /**
     * Returns the circumstance property for the rules in the family, throwing an exception if different circumstances are being used.
     *
     * @param aKeyPage to look up the rules for
     * @param aDB the database on which to find all of the rules for that user
     * @return the circumstance property.
     */
    static String getCircumstancePropertyForRuleFamily(StringMap aKeyPage, EngineDatabase aDB) throws MultipleCircumstancePropertiesException
    {
        String circumstanceProperty = null;
        try
        {
            ClassDefinition classDef = PREngineProvider.getData().getClassMap().getDef(aKeyPage.getString("pxObjClass"));
            if(!classDef.usesRuleResolution())
            {
                throw new IllegalArgumentException("Trying to get the Circumstance Property for a Rule of class " +
                                                   classDef.getName() +
                                                   ", which is not subject to Rule Resolution");
            }

            try
            {
                ResultIteratorResultPackagerImpl packager = getRulesInFamilyAsShortPages(classDef, aKeyPage, aDB);
                try
                {
                    ResultPageIterator familyIter = packager.getResultIter();
                    while (familyIter.hasNext())
                    {
                        RuleCandidate familyRule = new PageRuleCandidateImpl((ClipboardPage)familyIter.next());

                        if (circumstanceProperty == null)
                        {
                            circumstanceProperty = familyRule.getCircumstanceProperty();
                        }
                        else
                        {
                            String thisCircumstanceProperty = familyRule.getCircumstanceProperty();
                            if (thisCircumstanceProperty != null && !thisCircumstanceProperty.equals(circumstanceProperty))
                            {
                                throw MultipleCircumstancePropertiesException.createMultipleCircumstancePropertyException(classDef.getName(),
                                                                                                                          familyRule.getCircumstanceProperty(),
                                                                                                                          circumstanceProperty,
                                                                                                                          thisCircumstanceProperty);
                            }
                        }
                    }
                }
                finally
                {
                    packager.close();
                }
            }
            catch (ConnectionException dbEx)
            {
                throw dbEx;
            }
        }
        catch (MultipleCircumstancePropertiesException ex)
        {
            throw ex;
        }
        catch (DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }

        return circumstanceProperty;
    }

    /**
     * Returns the circumstance date property for the rules in the family, throwing an exception if different ones are being used.
     *
     * @param aKeyPage to look up the rules for
     * @param aDB the database on which to find all of the rules for that user
     * @return the circumstance date property.
     */
    static String getCircumstanceDatePropertyForRuleFamily(StringMap aKeyPage, EngineDatabase aDB) throws MultipleCircumstancePropertiesException
    {
        String circumstanceProperty = null;
        try
        {
            ClassDefinition classDef = PREngineProvider.getData().getClassMap().getDef(aKeyPage.getString("pxObjClass"));
            if(!classDef.usesRuleResolution())
            {
                throw new IllegalArgumentException("Trying to get the Circumstance Property for a Rule of class " +
                                                   classDef.getName() +
                                                   ", which is not subject to Rule Resolution");
            }

            try
            {
                ResultIteratorResultPackagerImpl packager = getRulesInFamilyAsShortPages(classDef, aKeyPage, aDB);
                try
                {
                    ResultPageIterator familyIter = packager.getResultIter();
                    while (familyIter.hasNext())
                    {
                        RuleCandidate familyRule = new PageRuleCandidateImpl((ClipboardPage)familyIter.next());

                        if (circumstanceProperty == null)
                        {
                            circumstanceProperty = familyRule.getCircumstanceDateProperty();
                        }
                        else
                        {
                            String thisCircumstanceProperty = familyRule.getCircumstanceDateProperty();
                            if (thisCircumstanceProperty != null && !thisCircumstanceProperty.equals(circumstanceProperty))
                            {
                                throw MultipleCircumstancePropertiesException.createMultipleCircumstanceDatePropertyException(classDef.getName(),
                                                                                                                              familyRule.getCircumstanceProperty(),
                                                                                                                              circumstanceProperty,
                                                                                                                              thisCircumstanceProperty);
                            }
                        }
                    }
                }
                finally
                {
                    packager.close();
                }
            }
            catch (ConnectionException dbEx)
            {
                throw dbEx;
            }
        }
        catch (MultipleCircumstancePropertiesException ex)
        {
            throw ex;
        }
        catch (DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }

        return circumstanceProperty;
    }

    /**
     * Searches the first-level candidates for the version with the given
     * class and qualifiers and returns its page.
     *
     * @param aClass    lowest-level class for the rule resolution
     * @param aClassName    specified class, or null if none; for inheritance only
     * @param aCircumstanceVal    specified value, or null if none
     * @param aDateCircumstanceVal    specified value, or null if none (ISO string)
     * @param aStartDate    specified value, or null if none (ISO string)
     * @param aEndDate    specified value, or null if none (ISO string)
     * @return rule page if found, or null
     */

    static ClipboardPage findVersionWithQualifiers(EngineClassDefinition.I aClass,
                                                   String aClassName,
                                                   String aInstanceName,
                                                   RulesetList aRuleSetList,
                                                   String aRuleSetListHash,
                                                   String aCircumstanceVal,
                                                   String aDateCircumstanceVal,
                                                   String aStartDate,
                                                   String aEndDate,
                                                   EngineDatabase aDB)
      throws DatabaseException
    {
        Collection firstLevelResults =
          getFirstLevelCandidates(aClass, aInstanceName, aRuleSetList, aRuleSetListHash, null, aDB).getCandidates();
        if (firstLevelResults.isEmpty())
        {
            return null;
        }

        ClipboardPage result = null;

        for (Iterator candidateIter = firstLevelResults.iterator(); candidateIter.hasNext();)
        {
            RuleCandidate candidate = (RuleCandidate)candidateIter.next();

            if (aClassName == null || (aClassName.equals(candidate.getObjectClass().getName())))
            {

                 if (aCircumstanceVal != null && (aCircumstanceVal.length() == 0))
                 {
                     aCircumstanceVal = null;
                 }

                 String ruleVal = candidate.getCircumstanceVal();
                 if (ruleVal == null ? (aCircumstanceVal == null) : ruleVal.equals(aCircumstanceVal))
                 {
                     Date ruleDate = candidate.getCircumstanceDate();
                     if (aDateCircumstanceVal != null && (aDateCircumstanceVal.length() == 0))
                     {
                         aDateCircumstanceVal = null;
                     }

                     if (ruleDate == null)
                     {
                         if (aDateCircumstanceVal != null)
                         {
                             continue;       // no match if only one is null
                         }
                     }
                     else
                     {
                         if (aDateCircumstanceVal == null)
                         {
                             continue;
                         }

                         // Requested dates arrive as date-time stamp strings and are parsed before
                         // an exact Date comparison, so a difference of even one millisecond does
                         // not match.
                         Date requestedDate = PREngineProvider.getExec().getDateTimeUtils().parseDateTimeStamp(aDateCircumstanceVal);

                         if (!ruleDate.equals(requestedDate))
                         {
                            return null;
                         }
                     }

                     ruleDate = candidate.getStartDate();
                     if (aStartDate != null && (aStartDate.length() == 0))
                     {
                         aStartDate = null;
                     }

                     if (ruleDate == null)
                     {
                         if (aStartDate != null)
                         {
                             continue;
                         }
                     }
                     else
                     {
                         if (aStartDate == null)
                         {
                             continue;
                         }

                         Date requestedDate = PREngineProvider.getExec().getDateTimeUtils().parseDateTimeStamp(aStartDate);

                         if (!ruleDate.equals(requestedDate))
                         {
                             return null;
                         }
                     }

                     ruleDate = candidate.getEndDate();
                     if (aEndDate != null && (aEndDate.length() == 0))
                     {
                         aEndDate = null;
                     }

                     if (ruleDate == null)
                     {
                         if (aEndDate != null)
                         {
                             continue;
                         }
                     }
                     else
                     {
                         if (aEndDate == null)
                         {
                             continue;
                         }

                         Date requestedDate = PREngineProvider.getExec().getDateTimeUtils().parseDateTimeStamp(aEndDate);

                         if (!ruleDate.equals(requestedDate))
                         {
                            return null;
                         }
                     }
                    // Only the matching version's page is opened, and it gets the same DB open
                    // time stamp as other resolved pages.
                    result = candidate.getPage(aDB);
                    ((ClipboardPageAPI)result).setDBOpenTime(new Date());
                    return result;
                 }
            }
        }

        return null;
    }

    /**
     * Determines if a qualified version exists
     *
     * @return true if a qualified version exists, false otherwise
     */
    public static boolean hasCircumstancedVersion(String instanceClass, String instanceName, PRThread thread) throws DatabaseException
    {
        Collection firstLevelResults = getCollectionOfFirstLevelCandidates(instanceClass, instanceName, thread);

        for (Iterator candidateIter = firstLevelResults.iterator(); candidateIter.hasNext();)
        {
            RuleCandidate candidate = (RuleCandidate) candidateIter.next();
            if (candidate.isQualified())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * gets the collection of first level candidates given an instanceClass and an instanceName
     *
     * @return a collection of rule candidates
     */
    private static Collection getCollectionOfFirstLevelCandidates(String instanceClass, String instanceName, PRThread thread) throws DatabaseException
    {
        // Blank inputs, a missing thread, an unknown class or a thread without a database all give
        // an empty list instead of an error.
        if (StringUtils.isBlank(instanceClass) || StringUtils.isBlank(instanceName) || thread == null)
        {
            return Collections.emptyList();
        }

        EngineClassDefinition.I classDef = DataProviderBridge.get().getClass(instanceClass);
        RulesetList rsList = ((IAuthorization)thread.getAuthorization()).getRuleSets();
        EngineDatabase db = (EngineDatabase) thread.getDatabase();

        if (classDef == null || db == null)
        {
            return Collections.emptyList();
        }

        Collection results = getFirstLevelCandidates(classDef, instanceName, rsList, null, null, db).getCandidates();
        return results;
    }
}
