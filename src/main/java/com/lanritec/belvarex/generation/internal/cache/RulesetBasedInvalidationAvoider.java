/*
 * Decides, for one changed rule, whether a cached assembly entry can keep living instead of being
 * invalidated. The factory builds a filter only when the ruleset name has no '@', both
 * application-centric classes exist in the class map, and all six rule and version details are
 * present; otherwise it hands back EMPTY_FILTER. For an application-centric entry, ignore first
 * compares tenants, then runs one database query per filter instance to collect the top
 * application hashes that can see the changed ruleset version, and finally compares the changed
 * version with the entry's matching dependencies. The three Result constants mean keep the entry,
 * pass it on for further analysis, or report that the query failed.
 */
package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.basic.RuleSetSpecificationCache;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.cache.RAEntryBase;
import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Uses cache clear data to determine if the change notice should really clear the cache.
 * 
 */
public class RulesetBasedInvalidationAvoider implements AssemblyInvalidationFilter {

  private static final String VERSION = ModuleVersion.register("$Id: RulesetBasedInvalidationAvoider.java 142730 2015-07-02 15:39:59Z JaneDoe $");
  private static final LogHelper oLog = new LogHelper(RulesetBasedInvalidationAvoider.class);
  /**
   * Table names are resolved on first use and kept in static fields, so every later filter
   * instance reuses them.
   */
  protected static String sAppHierarchyFlat = null;
  protected static String sAppRuleSetIndex = null;
  /**
   * Tri-state flags: null means not yet checked, after which the stored answer is returned without
   * looking up the class map again.
   */
  protected static Boolean isAppHierarchyInClassMap = null;
  protected static Boolean isAppRuleSetIndexInClassMap = null;
  /**
   * ignore() is true, so the change notice is skipped for the entry; the reason text is the same
   * whatever class name is passed.
   */
  public static final AssemblyInvalidationFilter.Result RESULT_IGNORE = new AssemblyInvalidationFilter.Result() {
    @Override
    public boolean ignore() {
      return true;
    }

    @Override
    public String getReason(String aObjectClass) {
      return "this ruleset version is not visible to this application";
    }
  };
  /**
   * ignore() is false, so the entry goes on to the caller's further checks.
   */
  public static final AssemblyInvalidationFilter.Result RESULT_CONTINUE = new AssemblyInvalidationFilter.Result() {
    @Override
    public boolean ignore() {
      return false;
    }

    @Override
    public String getReason(String aObjectClass) {
      return "need further analysis";
    }
  };
  /**
   * Also reports false, so a failed query never causes an entry to be skipped.
   */
  public static final AssemblyInvalidationFilter.Result RESULT_ERROR = new AssemblyInvalidationFilter.Result() {
    @Override
    public boolean ignore() {
      return false;
    }

    @Override
    public String getReason(String aObjectClass) {
      return "an error occured performing ruleset-based filtering; enable debug for more information";
    }
  };

  /**
   * The flag is set to false before the lookup, so if getDefOrNull throws, later calls return
   * false without retrying, and the info message is logged at most once.
   */
  protected static boolean isAppCentricRulesetIndexClassAvailable() {

    if (isAppRuleSetIndexInClassMap != null) {
      return isAppRuleSetIndexInClassMap;
    } else {
      isAppRuleSetIndexInClassMap = false;
    }

    EngineClassDefinition.I sAppRuleSetIndex = PREngineProvider.getData().getClassMap().getDefOrNull("System-Application-RuleSetIndex");
    if (sAppRuleSetIndex != null) {
      isAppRuleSetIndexInClassMap = true;
    } else {
      oLog.infoForced("System-Application-RuleSetIndex class is not available, skipping ruleset based invalidation filter");
    }

    return isAppRuleSetIndexInClassMap;
  }

  /**
   * Same memoized check as the ruleset-index one, for the flat hierarchy class.
   */
  protected static boolean isAppCentricHierarchyClassAvailable() {

    if (isAppHierarchyInClassMap != null) {
      return isAppHierarchyInClassMap;
    } else {
      isAppHierarchyInClassMap = false;
    }

    EngineClassDefinition.I sAppHierarchy = PREngineProvider.getData().getClassMap().getDefOrNull("System-Application-Hierarchy-Flat");
    if (sAppHierarchy != null) {
      isAppHierarchyInClassMap = true;
    } else {
      oLog.infoForced("System-Application-Hierarchy-Flat class is not available, skipping ruleset based invalidation filter");
    }

    return isAppHierarchyInClassMap;
  }
  // internal attributes
  private Set<String> visibleByAppHashes = null;
  /**
   * Never reset, so after one failed query every later ignore call on this instance returns
   * RESULT_ERROR.
   */
  private boolean visibleByAppHashesFailed = false;
  private String ruleName;
  private String ruleType;
  private String ruleSet;
  private String ruleSetVersionMajor;
  private String ruleSetVersionMinor;
  private String ruleSetVersionPatch;

  /**
   * Fetches rule and ruleset version details of the changed rule from the param
   * @param ruleBeingChanged  map containing details about instance that is no longer safe in cache
   */
  RulesetBasedInvalidationAvoider(StringMap ruleBeingChanged) {

    // Falls back to pyRuleName when pxInsId is missing; through the factory pyRuleName is known
    // non-null, so ruleName is set before the length test.
    ruleName = ruleBeingChanged.getString("pxInsId");
    if (ruleName == null) {
      oLog.error("pxInsId is null, when pyRuleName is: " + ruleBeingChanged.getString("pyRuleName"));
      ruleName = ruleBeingChanged.getString("pyRuleName");
    }

    // Drops a single leading '!', e.g. "!ABC" becomes "ABC", so the name lines up with dependency
    // names.
    if (ruleName.length() > 0 && ruleName.charAt(0) == '!') {
      ruleName = ruleName.substring(1);
    }

    ruleType = ruleBeingChanged.getString("pxObjClass");
    ruleSet = ruleBeingChanged.getString("pyRuleSet");
    // Versions stay strings: the query turns them into integers through its placeholders, and
    // ignore joins them as major-minor-patch.
    ruleSetVersionMajor = ruleBeingChanged.getString("pzRuleSetVersionMajor");
    ruleSetVersionMinor = ruleBeingChanged.getString("pzRuleSetVersionMinor");
    ruleSetVersionPatch = ruleBeingChanged.getString("pzRuleSetVersionPatch");

  }

  /**
   * Queries the flat application hierarchy joined with the ruleset index and collects the top
   * apphashes of all applications that can see the changed ruleset version
   */
  private void initVisibleByAppHashes() {
    // Reuses the set if it exists so the query's results replace, rather than add to, an earlier
    // result.
    if (visibleByAppHashes == null) {
      visibleByAppHashes = new HashSet<String>();
    } else {
      visibleByAppHashes.clear();
    }

    // The warning text notes that this one ruleset name yields a very large tree of application
    // stacks, so its cost is logged up front.
    if (oLog.isWarnEnabled() && "Pega-ProcessCommander".equals(ruleSet)) {
      oLog.warn("##RulesetBasedInvalidationAvoider, Querying for Pega-ProcessCommander ruleset will return large tree of app stacks. "
          + "noteChange event for ruleName " + this.ruleName +
          " ruleType " + this.ruleType + " RS version " + this.ruleSetVersionMajor + "-" + this.ruleSetVersionMinor + "-" + this.ruleSetVersionPatch);
    }

    StringBuilder query = null;
    ClipboardPage queryDataPage = null;
    ClipboardPage resultListPage = null;
    try {
      // The pooled builder is released in finally, whether the query succeeds or throws.
      query = StringBuilderFactory.acquire();
      // A missing thread or a failed cast ends up in the catch below and marks the query as
      // failed.
      IPRThread thread = (IPRThread) ThreadContainer.get();

      EngineDatabase db = (EngineDatabase) thread.getDatabase();
      // An empty cached name is treated as unresolved and looked up again.
      if (sAppHierarchyFlat == null || sAppHierarchyFlat.length() == 0) {
        sAppHierarchyFlat = PREngineProvider.getData().getClassMap().getTableName("System-Application-Hierarchy-Flat", db).getFullyQualifiedTableName();
      }

      if (sAppRuleSetIndex == null || sAppRuleSetIndex.length() == 0) {
        sAppRuleSetIndex = PREngineProvider.getData().getClassMap().getTableName("System-Application-RuleSetIndex", db).getFullyQualifiedTableName();
      }

      // The page name RSFQueryPage is what the {RSFQueryPage.x} references in the query resolve
      // against.
      queryDataPage = thread.createPage("System-Application-RuleSetIndex", "RSFQueryPage");
      queryDataPage.putString("ruleSetName", this.ruleSet);
      queryDataPage.putString("ruleSetVersionMajor", this.ruleSetVersionMajor);
      queryDataPage.putString("ruleSetVersionMinor", this.ruleSetVersionMinor);
      queryDataPage.putString("ruleSetVersionPatch", this.ruleSetVersionPatch);

      // The list page tells executeRDB to map each row's pzTopAppHash column as a property of the
      // hierarchy class.
      resultListPage = thread.createPage("Code-Pega-List", "");

      resultListPage.putString(".pyObjClass", "System-Application-Hierarchy-Flat");
      resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzTopAppHash");
      resultListPage.putString(".pyMapping(<last>).pyClassName", "System-Application-Hierarchy-Flat");
      resultListPage.putString("pyMaxRecords", "0");

      // An index row matches when the ruleset name is equal and the version is at or above the
      // changed one within the same major, with -1 in any column matching every value of that
      // part. For a change to 01-02-05, rows 01-03-00, 01-02-07, 01-02-05, 01--1-x and -1-x-x
      // match, while 01-02-04 and 02-03-00 do not.
      query.append("SELECT pzTopAppHash ")
          .append("FROM {Class:").append("System-Application-Hierarchy-Flat").append("} o, ")
          .append(" {Class:").append("System-Application-RuleSetIndex").append("} i ")
          .append("WHERE o.pzapphash = i.pzAppHash ")
          .append("AND i.pzrulesetname = {RSFQueryPage.ruleSetName} ")
          .append("AND (i.pzrulesetversionmajor = -1 ")
          .append("OR (i.pzrulesetversionmajor  = {RSFQueryPage.ruleSetVersionMajor Integer} ")
          .append("AND (i.pzrulesetversionminor = -1 ")
          .append("OR i.pzrulesetversionminor   > {RSFQueryPage.ruleSetVersionMinor Integer} ")
          .append("OR (i.pzrulesetversionminor  = {RSFQueryPage.ruleSetVersionMinor Integer} ")
          .append("AND (i.pzrulesetversionpatch = -1 ")
          .append("OR i.pzrulesetversionpatch  >= {RSFQueryPage.ruleSetVersionPatch Integer})))))");

      thread.getDatabase().executeRDB(query.toString(), resultListPage);

      // Several rows may carry the same top app hash; the set keeps one copy.
      Iterator<ClipboardProperty> iter = resultListPage.getProperty("pxResults").iterator();
      while (iter.hasNext()) {
        visibleByAppHashes.add(iter.next().getStringValue("pzTopAppHash"));
      }

      // log warnings if query is returning a large number of apphashses (> 25,000)
      // not an error, still need to know when this query is creating a large loop control set
      if (oLog.isWarnEnabled() && resultListPage.getProperty("pxResults").size() > 25000) {
        oLog.warn("##RulesetBasedInvalidationAvoider, Query came back with more than 25,000 rows. "
            + "noteChange event for ruleName " + this.ruleName +
            " ruleType " + this.ruleType + " RS version " + this.ruleSetVersionMajor + "-" + this.ruleSetVersionMinor + "-" + this.ruleSetVersionPatch);
      }
    } catch (Exception e) {
      // Any exception, including one after some rows were added, marks the instance failed so
      // partial results are never used.
      visibleByAppHashesFailed = true;
      oLog.error(e, "initVisibleByAppHashes failed to query apphashs for ruleset named %s : %s-%s-%s ", this.ruleSet, this.ruleSetVersionMajor, this.ruleSetVersionMinor, this.ruleSetVersionPatch);
    } finally {
      if (query != null) {
        StringBuilderFactory.release(query);
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see AssemblyInvalidationFilter#ignore(java.lang.String, RAEntryBase)
   */
  @Override
  public AssemblyInvalidationFilter.Result ignore(String description, RAEntryBase fuaEntryBase) {

    // Only application-centric entries are analysed; any other entry is kept.
    if (!(fuaEntryBase instanceof AppCentricEntry)) {
      return RESULT_IGNORE;
    }
    
    final AppCentricEntry entry = (AppCentricEntry) fuaEntryBase;

    // do not invalidate the cache if the change is made to a ruleset this fua entry cant see based on current application   
    final RuleSetSpecificationCache rssCache = PREngineProvider.getExec().getRuleSetSpecificationCache();
    // The changed version parsed as major-minor-patch; it stays null on BadRulesetException, and
    // is needed only once a matching dependency is found.
    RuleSetSpecification thisRSSV = null;
    try{
      thisRSSV = rssCache.getInstance(null, ruleSet, ruleSetVersionMajor + "-" + ruleSetVersionMinor + "-" + ruleSetVersionPatch);
    } catch(BadRulesetException e){
      oLog.warn("BadRulesetException, ", e);
    }
    
    // compare the tenant of the entry with the current tenant context
    if(PREngineProvider.getData().isMultiTenantEnvironment()){
        String entryTenantId = entry.getTenantHash();
        PRThread prthread= ThreadContainer.get();
        String currentTenantId = null;
        //without a thread, fall back to the default shared tenant
        if(prthread!=null){
          currentTenantId = ((IPRRequestor)prthread.getRequestor()).getTenantIDHash();
        }else{
            currentTenantId = TenantIdentifier.oDefaultShared.getTenantHash();
        }
        
        if(TenantIdentifier.oDefaultShared.getTenantHash().equalsIgnoreCase(currentTenantId)){
          if(!currentTenantId.equalsIgnoreCase(entryTenantId)){
            return RESULT_CONTINUE;
          }
        }else{
          if(!currentTenantId.equalsIgnoreCase(entryTenantId)){
            return RESULT_IGNORE;
          }
        }
    }
    
    // Run lazily once per instance; the resulting set is then reused for every entry this filter
    // is asked about.
    if (visibleByAppHashes == null) {
      initVisibleByAppHashes();
    }      
    if (visibleByAppHashesFailed) {
      return RESULT_ERROR;
    }

    // An entry whose app hash cannot see the changed version falls through to the final
    // RESULT_IGNORE; only visible entries have their dependencies inspected.
    if (visibleByAppHashes.contains(entry.getKey().getAppHash())) {      
      // Normalizes the stored field itself, so later calls see the same form; repeating it changes
      // nothing. For example " A B " becomes "A!B", matching dependency names processed the same
      // way.
      ruleName = ruleName.trim().replaceAll(" ", "!");

      boolean foundModifiedRuleInDeps = false;
      boolean foundModifiedRuleInOlderRSV = false;
      for (DependentRuleInfo dependentRuleInfo : entry.getDependentRuleInfos()) {

        // A dependency matches on rule type and name, both compared ignoring case.
        if (ruleType.equalsIgnoreCase(dependentRuleInfo.getRuleType())) {
          String ruleNameDep = dependentRuleInfo.getRuleName().replaceAll(" ", "!");

          if (ruleName.equalsIgnoreCase(ruleNameDep)) {

            foundModifiedRuleInDeps = true;
            String rulesetname = dependentRuleInfo.getRulesetName();
            // A matching dependency without a ruleset name ends the whole check at once with
            // RESULT_IGNORE.
            if(rulesetname == null) {
              return RESULT_IGNORE;
            }
            // A match in another ruleset only sets the found flag; the loop goes on to look for
            // one in the changed ruleset.
            if (rulesetname.equals(ruleSet)) {

              // Without a version for the dependency it cannot be compared, so the entry is passed
              // on.
              if (dependentRuleInfo.getRulesetVersion() == null || dependentRuleInfo.getRulesetVersion().length() <= 0) {
                return RESULT_CONTINUE;
              }
              RuleSetSpecification depRSSV = null;
              try{
                depRSSV = rssCache.getInstance(null, ruleSet, dependentRuleInfo.getRulesetVersion());
              } catch(BadRulesetException e){
                oLog.warn("BadRulesetException, ", e);
              }
              
              // If either version failed to parse, the entry is passed on rather than kept.
              if(thisRSSV == null || depRSSV == null){
                return RESULT_CONTINUE;
              }            
              
              // When compareTo places the changed version at or above the dependency's version,
              // the change may matter, so the method returns at once; otherwise the match is noted
              // as lying in an older version and the loop continues.
              if (thisRSSV.compareTo(depRSSV) >= 0) {
                return RESULT_CONTINUE;
              }

              foundModifiedRuleInOlderRSV = true;
            }
          }
        }
      }
      // After the loop: no match at all logs a warning and keeps the entry; matches that all lay
      // in other rulesets pass it on; at least one older-version match keeps it.
      if (!foundModifiedRuleInDeps) {
        oLog.warn("Did not find rule " + ruleType + " " + ruleName + " as a dependency of Enrty key: " + fuaEntryBase.getEntryKey() + "."
            + " Given mRuleIndex contained a reference to the RAEntry, at least 1 dependency is expected to match.");
      } else if (!foundModifiedRuleInOlderRSV) {
        return RESULT_CONTINUE;
      }
    }

    return RESULT_IGNORE;
  }

  /*
   * (non-Javadoc)
   * @see AssemblyInvalidationFilter#ignore(java.lang.String, AssembledClassEntry)
   */
  @Override
  public AssemblyInvalidationFilter.Result ignore(String description, AssembledClassEntry assembledClassEntry) {
    // entries not referenced by any apphash are processed further
    if (assembledClassEntry.getReferenceByAppHash().isEmpty()){
      return RESULT_CONTINUE;
    }
    
    return RESULT_IGNORE;
  }

  @Override
  public AssemblyInvalidationFilter.Result ignore(ClipboardPage sysCacheEntry) {
    // The decision comes only from the page's boolean "ignore" property.
    if (sysCacheEntry.getBoolean("ignore")) {
      return RESULT_IGNORE;
    } else {
      return RESULT_CONTINUE;
    }
  }

  /*
   * (non-Javadoc)
   * @see AssemblyInvalidationFilter#requires(com.lanritec.belvarex.generation.internal.cache.AssemblyInvalidationFilter.FilterRequirements)
   */
  @Override
  public boolean requires(AssemblyInvalidationFilter.FilterRequirements requirements) {
    // Only rule details are requested; any other requirement value returns false.
    return requirements == AssemblyInvalidationFilter.FilterRequirements.RULE_DETAILS;
  }

  /**
   * This filter factory returns an empty filter if the ruleset contains '@', no valid app centric classes
   * are detected, or the changed rule lacks any of the required rule and ruleset version details
   * @return filter factory
   */
  public static AssemblyInvalidationFilterFactory getFactory() {
    return new AssemblyInvalidationFilterFactory() {

      @Override
      public AssemblyInvalidationFilter create(StringMap ruleBeingChanged) {

        String ruleset = ruleBeingChanged.getString("pyRuleSet");
        // A ruleset name holding '@' anywhere gets no ruleset-based filtering.
        if (ruleset != null && ruleset.indexOf('@') >= 0) {
          return AssemblyInvalidationFilter.EMPTY_FILTER;
        }

        // Both checks are memoized; && skips the hierarchy check when the index class is missing,
        // so only the first missing class is logged.
        if (isAppCentricRulesetIndexClassAvailable() && isAppCentricHierarchyClassAvailable()) {
          // pxInsId is not required here because the constructor falls back to pyRuleName when it
          // is absent.
          if (ruleBeingChanged.getString("pyRuleName") != null
              && ruleBeingChanged.getString("pxObjClass") != null
              && ruleBeingChanged.getString("pyRuleSet") != null
              && ruleBeingChanged.getString("pzRuleSetVersionMajor") != null
              && ruleBeingChanged.getString("pzRuleSetVersionMinor") != null
              && ruleBeingChanged.getString("pzRuleSetVersionPatch") != null) {

            return new RulesetBasedInvalidationAvoider(ruleBeingChanged);
          } else {
            return AssemblyInvalidationFilter.EMPTY_FILTER;
          }

        } else {
          return AssemblyInvalidationFilter.EMPTY_FILTER;
        }
      }
    };
  }
}
