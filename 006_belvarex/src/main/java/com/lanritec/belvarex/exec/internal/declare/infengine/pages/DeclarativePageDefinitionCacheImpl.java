/*
 * Keeps the node-wide cache of declarative (data) page definitions built from Rule-Declare-Pages
 * instances, and answers whether a page name resolves for a requestor. mDefinitions maps a
 * definitions key (the instance key, with "!" and a tenant name appended in a multi-tenant
 * environment) to a built definition, mGlobalDefinitions groups those keys by page name, and
 * mRSLEntries maps "page$rulesetListHash" to the key chosen for that ruleset list, or to a
 * not-found marker. A lookup first tries the RSL entry and, on a miss, calls loadDefinition, which
 * resolves a candidate, caches it and records the RSL entry. noteChange keeps the maps current
 * when declare-page rules or rules they depend on are saved or deleted. One read/write lock guards
 * the maps, and a shutdown event makes lookups report nothing from then on.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.bushe.event.EventBus;
import com.lanritec.bushe.event.EventSubscriber;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.FirstLevelCandidateResults;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinitionCache;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.HashedMap;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedList;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.PRDeclarePageException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Single shared instance reached through getCache(); the private constructor registers it for
 * shutdown events, and the cache implements both the engine's event-subscriber and
 * definition-cache contracts.
 */
public class DeclarativePageDefinitionCacheImpl
  implements EventSubscriber, DeclarativePageDefinitionCache
{

  public static final String COPYRIGHT = "Copyright (c) 2006 Example Corp.";
  public static final String VERSION =
            ModuleVersion.register("$Id: DeclarativePageDefinitionCacheImpl.java 0 2019-10-10 14:59:01Z - $");
  /**
   * The logger is built for DeclarativePageDefinitionImpl rather than for this class, so output
   * from this cache is written under that class.
   */
  public static final LogHelper oLog = new LogHelper(DeclarativePageDefinitionImpl.class);
  /**
   * Sentinel meaning "no definition for this name"; callers compare against it by reference, and
   * the public getDefinitionIfPresent variants turn it into null.
   */
  public static final DeclarativePageDefinitionImpl gRDPNotFound = new DeclarativePageDefinitionImpl();
  /**
   * Marker value stored in an RSL entry when resolution found nothing; other methods compare
   * against the same literal with ==, which matches because identical string literals are interned
   * to one object.
   */
  public static final String gEntryNotFound = "pzEntryNotFound";
  /**
   * Incremented each time a definition is built and stored outside the initial pre-load; volatile
   * so getRuleDefChangedCount sees the newest value without taking the cache lock.
   */
  private volatile int mRuleDefChangedCount;

  /**
   * Read once when the class is loaded; both this and the pre-load setting default to true, so
   * changing them takes effect only on restart.
   */
  public static final boolean gLoadOnlyPagesEnabled = PREngineProvider.getExec().getSettings()
            .getAsBoolean("initialization/declarePages/enableLoadOnlyPages", true);
 
  /**
   * Enabling load-only pages forces pre-loading, so pre-load is off only when both settings are
   * false.
   */
  public static final boolean gPreloadDeclarePageDefinitions = gLoadOnlyPagesEnabled
            || PREngineProvider.getExec().getSettings()
            .getAsBoolean("initialization/declarePages/preLoadDeclarePageDefinitionCache", true);
  
  // Controls the Inference Engine load while pre-loading definitions.
  public static final boolean gInferenceEngineLoad = PREngineProvider.getExec().getSettings()
            .getAsBoolean("initialization/declarePages/enableInferenceEngineLoad", true);
  
  /**
   * Created during class initialization after the settings fields above, so those statics already
   * hold their values when the instance exists.
   */
  static final DeclarativePageDefinitionCacheImpl gCache = new DeclarativePageDefinitionCacheImpl();

  public static final DeclarativePageDefinitionCacheImpl getCache()
  {
    return gCache;
  }

  /**
   * Set by initialize once the Rule-Declare-Pages class definition is found; the code shown only
   * ever sets it to true, and loadDefinition resolves nothing while it is false.
   */
  boolean gDeclarePagesSupported = false;
  /**
   * Key is buildRSLMapKey(filtered page name, ruleset list hash); value is an RSLEntry whose
   * definition is either a key of mDefinitions or the not-found marker.
   */
  final Map mRSLEntries = new HashedMap();
  /**
   * Key is the instance key, or "instanceKey!tenantName" in a multi-tenant environment, as built
   * by buildDefinitionsMapKey.
   */
  final Map<String, DeclarativePageDefinition> mDefinitions = new HashMap();
  /**
   * Page name to the set of mDefinitions keys for that name; checkBoundaries uses it to reject
   * unknown names when pre-loading, and loadDefinition uses it as the source of resolution
   * candidates.
   */
  private final Map<String, Set> mGlobalDefinitions = new HashMap();
  /**
   * Tracks every RSLEntry added by storeRSLEntry, with its size limit and minimum pruning age
   * taken from the constants; removeRSLEntry takes entries out of it as well.
   */
  final MostRecentlyUsedList mMRUList = new MostRecentlyUsedList("DeclarePages",
			oLog,
			DeclarativePageConstantsAPI.gMaximumRulesetListAssociations,
			DeclarativePageConstantsAPI.gMinimumPruningAge);
  /**
   * Set only by onEvent when a "prepare_to_stop" shutdown arrives and never cleared; once true,
   * lookups return not-found or null and change notifications are ignored.
   */
  private volatile boolean mIsShutdown = false;
  /**
   * Read lock for lookups and descriptions, write lock for anything that changes the maps during
   * change handling and loadDefinition.
   */
  ReentrantReadWriteLock mCacheLock = new ReentrantReadWriteLock();

  
  /**
   * Rebuilds the cache from the database: it checks whether the rule class exists, empties the
   * maps, and when pre-loading is enabled lists every Rule-Declare-Pages instance and builds a
   * definition for each available one.
   */
  public void initialize(PRThread aThread)
  {
    ClassDefinition classDef = aThread.getDatabase().getClassDef("Rule-Declare-Pages");

    if (classDef != null) {
      gDeclarePagesSupported = true;
    }

    // Cleared before the early return so a repeated initialize starts with no stale entries;
    // mGlobalDefinitions is cleared only after the skip check, because only a pre-load refills it.
    this.mRSLEntries.clear();
    this.mDefinitions.clear();
    this.mMRUList.cleanForReuse();

    if (!gPreloadDeclarePageDefinitions || !gDeclarePagesSupported) {
      oLog.infoForced("Skipping declarative page definition pre-load because prconfig setting initialization/preLoadDeclarePageDefinitionCache = false (or not enabled)");
      return;
    }

    oLog.info("Starting declarative pages pre-load...");

    this.mGlobalDefinitions.clear();

    long startTime = System.currentTimeMillis();

    ResultIteratorResultPackager rirpMatchingRules = null;

    // Inference-engine load is switched for the whole pre-load, and the outer finally puts the
    // previous setting back whether or not the listing fails.
    boolean previousLoadSetting = ((IPRThread) aThread).setInferenceEngineLoad(gInferenceEngineLoad);
    
    try {
      String origTenantName = null;
      
      try {
        EngineDatabase db = (EngineDatabase) aThread.getDatabase();

        BasicListSpecification blsContents = PREngineProvider.getData().ctorBasicListSpecification("Rule-Declare-Pages", null, false, false, db);

        // In a multi-tenant environment the tenant qualifier is dropped so rules of all tenants
        // are listed, and the tenant id is fetched so each row can be keyed by its tenant.
        if (DeclarativePageConstantsAPI.isMTEnv){
          blsContents.disableTenantQualifier();
          blsContents.fetchTenantId();
        }
        
        rirpMatchingRules = blsContents.getResultIteratorPackager();

        db.list(blsContents, rirpMatchingRules);

        ClipboardPageAPI currentDef = null;
        String dpName = null;
        String availability = null;
        String cacheKey = null;
        Set<String> insKeys = null;
        String tenantName = null;
        
        if (DeclarativePageConstantsAPI.isMTEnv){
          // The requestor's tenant is changed per row below, so the original is saved here and
          // restored in the inner finally.
          origTenantName = ((IPRRequestor)aThread.getRequestor()).getTenantName();
        }
        
        ResultPageIterator rpi = rirpMatchingRules.getResultIter();

        while (rpi.hasNext()) {
          currentDef = (ClipboardPageAPI) rpi.next();

          cacheKey = currentDef.getString("pzInsKey");

          try {
            
            if (DeclarativePageConstantsAPI.isMTEnv){
              // The tenant hash is mapped to a tenant name, with "shared" as the fallback, and the
              // key becomes "key!tenant"; for example key K in tenant t1 is stored as "K!t1".
              tenantName = getTenantNameFromTenantCache(currentDef.getTenantId());
              cacheKey = buildDefinitionsMapKey(cacheKey, tenantName);
            }
            
            dpName = currentDef.getString("pyPageName");

            availability = currentDef.getString("pyRuleAvailable");

            // Rows with an empty key, or whose pyRuleAvailable is "No" in any letter case, are
            // skipped and never reach the maps.
            if (cacheKey.length() > 0 && !"No".equalsIgnoreCase(availability))
            {
              // Each definition is built with the requestor switched to the row's own tenant so it
              // is created in that tenant's context.
              if (DeclarativePageConstantsAPI.isMTEnv){
                ((IPRRequestor)aThread.getRequestor()).setTenantName(tenantName);
              }
              
              DeclarativePageDefinition dpDef = DeclarativePageDefinitionFactory.acquire(currentDef, aThread, false);

              // The new key is added to the page name's key set, creating the set on the first
              // definition for that name.
              if ((insKeys = (Set)this.mGlobalDefinitions.get(dpName)) == null) {
                insKeys = new HashSet();
                this.mGlobalDefinitions.put(dpName, insKeys);
              }
              insKeys.add(cacheKey);

              this.mDefinitions.put(cacheKey, dpDef);
            }

          }
          catch (Exception e)
          {
            // A failure building one definition is logged and only that row is skipped, so the
            // remaining definitions still load.
            oLog.error("Error occured while preloading the data page " + cacheKey + ". Skipping this data page", e);
            continue;
          }
        }

      }
      catch (Exception e)
      {
        // A failure in the listing itself ends the pre-load, but definitions stored before it stay
        // in the maps.
        oLog.error("Error occured while preloading declare pages", e);
      }
      finally
      {
        // The result packager is closed here whatever happened, and a failure to close is only
        // logged.
        if (rirpMatchingRules != null)
        {
          try {      	  
            rirpMatchingRules.close();
            rirpMatchingRules=null;
          } catch (DatabaseException e) {
            oLog.error("Error occured while closing result iterator result packager after fetching data page definitions.", e);
          }
        }
        
        if (DeclarativePageConstantsAPI.isMTEnv){
          ((IPRRequestor)aThread.getRequestor()).setTenantName(origTenantName);
        }

      }
    }
    finally
    {
      ((IPRThread) aThread).setInferenceEngineLoad(previousLoadSetting);
    }

    // Reports the size of mDefinitions, which counts one entry per definitions key, so in a
    // multi-tenant setup one rule present for several tenants is counted once per tenant.
    oLog.info("Preloaded " + this.mDefinitions.size() + " declare pages definitions in " + (System.currentTimeMillis() - startTime) + " ms");
  }
  
  // In a multi-tenant environment definitions are keyed by instance key and tenant name, separated by "!".
  private String buildDefinitionsMapKey(String pzInsKey, String pzTenantId)
  {
    // Callers pass a tenant name despite the parameter name; outside a multi-tenant environment
    // the instance key is returned unchanged.
    if (DeclarativePageConstantsAPI.isMTEnv) {
      return StringUtils.concat(0, pzInsKey, "!", pzTenantId);
    }
    else {
      return pzInsKey;
    }
  }
  
  /**
   * True when a definitions key already carries a tenant suffix.
   */
  private boolean isTenantIdInDefinitionsCacheKey(String key) {
    return key.contains("!");
  }
  
  /**
   * Returns the text after the first "!"; "K!t1" gives "t1", and with no "!" indexOf gives -1, so
   * the whole key is returned.
   */
  private String getTenantIdFromDefinitionsCacheKey(String cacheKey) {
    return cacheKey.substring(cacheKey.indexOf("!") + "!".length());
  }
  
  /**
   * Maps each definitions key to the page name of its definition, copying under the read lock so
   * the map is not changed while it is walked.
   */
  public StringMap getDefinitionCacheDescription()
  {
    StringMap details = new HashStringMap();

    mCacheLock.readLock().lock();
    try
    {
      Map htmMap = gCache.mDefinitions;
      Iterator pageNameIter = htmMap.keySet().iterator();

      while (pageNameIter.hasNext()) {
        String name = (String)pageNameIter.next();
        DeclarativePageDefinition def = (DeclarativePageDefinition)gCache.mDefinitions.get(name);

        if (def != null) {
          details.putString(name, def.getPageName());
        }
        else
        {
          details.putString(name, "(not defined)");
        }
      }
    }
    finally {
      this.mCacheLock.readLock().unlock();
    }

    return details;
  }

  /**
   * The key must be the full definitions key, including the tenant suffix in a multi-tenant
   * environment; null is returned when no definition is stored under it.
   */
  public StringMap getDefinitionDetails(String aInstanceKey)
  {
    mCacheLock.readLock().lock();
    try
    {
      DeclarativePageDefinitionImpl def = (DeclarativePageDefinitionImpl)gCache.mDefinitions.get(aInstanceKey);

      if (def == null) {
        return null;
      }

      return def.toStringMap();
    }
    finally
    {
      this.mCacheLock.readLock().unlock();
    }

  }

  /**
   * The localized hash of the requestor's ruleset list forms the second half of every RSL key, so
   * requestors with the same ruleset list share RSL entries.
   */
  @Override
  public String getHash(IPRThread aThread)
  {
    return ((IAuthorization)aThread.getAuthorization()).getRuleSets().getLocalizedHash();
  }

  /**
   * Describes every RSL entry as its stored key, "(no definition)" for the not-found marker or
   * "(not loaded)" for a null value; getRSLEntry is called without touching so describing does not
   * refresh MRU ages.
   */
  public StringMap getRSLEntryCacheDescription()
  {
    StringMap details = new HashStringMap();

    mCacheLock.readLock().lock();
    try
    {
      Map htmMap = gCache.mRSLEntries;
      Iterator pageNameIter = htmMap.keySet().iterator();
      while (pageNameIter.hasNext()) {
        String name = (String)pageNameIter.next();
        String insKey = gCache.getRSLEntry(name, false);

        String value = null;

        if (insKey == "pzEntryNotFound")
          value = "(no definition)";
        else if (insKey == null)
          value = "(not loaded)";
        else {
          value = insKey;
        }

        details.putString(name, value);
      }
    }
    finally {
      this.mCacheLock.readLock().unlock();
    }

    return details;
  }

  /**
   * True unless getDef answers with the not-found sentinel; a miss makes getDef resolve and cache
   * the name, so this check can load a definition.
   */
  public boolean hasName(PRThread aThread, IPRRequestor aRequestor, String aName)
  {
    DeclarativePageDefinitionImpl def = getDef(aThread, aRequestor, aName);
    return def != gRDPNotFound;
  }

  /**
   * A page counts as read-only when it resolves and its type is readonly.
   */
  public boolean isReadOnlyDeclarePage(PRThread aThread, IPRRequestor aRequestor, String aName)
  {
    return hasName(aThread, aRequestor, aName, DeclarativePageConstantsAPI.Type.readonly);
  }

  /**
   * A page counts as load-only when it resolves to a real definition of the editable type.
   */
  public boolean isLoadOnlyDeclarePage(IPRThread aThread, IPRRequestor aRequestor, String aName)
  {
    DeclarativePageDefinitionImpl def = getDef(aThread, aRequestor, aName);

    return def != null && def != gRDPNotFound && def.getType() == DeclarativePageConstantsAPI.Type.editable;
  }

  /**
   * With aForReadOnlyCheck set, an editable page answers false even though it exists; otherwise
   * only existence is checked.
   */
  public boolean hasName(PRThread aThread, IPRRequestor aRequestor, String aName, boolean aForReadOnlyCheck)
  {
    DeclarativePageDefinitionImpl def = getDef(aThread, aRequestor, aName);
    if ((aForReadOnlyCheck) && (def != null) && (def.getType() == DeclarativePageConstantsAPI.Type.editable)) {
      return false;
    }

    return def != gRDPNotFound;
  }

  /**
   * Same resolution as hasName, but the sentinel is turned into null for callers.
   */
  @Override
  public DeclarativePageDefinitionImpl getDefinitionIfPresent(PRThread aThread, IPRRequestor aRequestor, String aName)
  {
    DeclarativePageDefinitionImpl def = getDef(aThread, aRequestor, aName);
    return def != gRDPNotFound ? def : null;
  }

  /**
   * Only reads the cache by key and never loads a definition from the database.
   */
  @Override
  public DeclarativePageDefinitionImpl getDefinitionIfPresent(String aInsKey)
  {
    DeclarativePageDefinitionImpl def = getDef(aInsKey);
    return def != gRDPNotFound ? def : null;
  }
  
  /**
   * Answers true for any definition that resolves, the same test as hasName, with null also
   * treated as absent.
   */
  public boolean isAsyncDeclarePage(PRThread aThread, IPRRequestor aRequestor, String aName)
  {
    DeclarativePageDefinitionImpl def = getDef(aThread, aRequestor, aName);
    return (def != null && def != gRDPNotFound);
  }
  
  
  /**
   * A resolved definition of a different type answers false; for example an editable page checked
   * against Type.readonly gives false, while a readonly page gives true.
   */
  public boolean hasName(PRThread aThread, IPRRequestor aRequestor, String aName, DeclarativePageConstantsAPI.Type aTypeSpecificCheck)
  {
    DeclarativePageDefinitionImpl def = getDef(aThread, aRequestor, aName);
    if (def != null && def.getType() != aTypeSpecificCheck)
    {
      return false;
    }
    return (def != gRDPNotFound);
  }
  
  /**
   * Every guard returns the sentinel rather than null, so a disabled cache, a blank or unknown
   * name, an unauthenticated requestor, a missing or bootstrap authorization, or a thread without
   * a database all read as "no such page".
   */
  private DeclarativePageDefinitionImpl getDef(PRThread aThread, IPRRequestor aRequestor, String aName) {
    if ((!DeclarativePageConstantsAPI.gEnabled) || (gCache.mIsShutdown)) {
      return gRDPNotFound;
    }

    aName = DeclarativePageConstantsImpl.getInstance().getDPNameFromParameterizedDPName(aName);
    // checkBoundaries runs before any lock is taken, so names that can never resolve are turned
    // away without touching the RSL map.
    if (!checkBoundaries(aName)) {
      return gRDPNotFound;
    }

    IPRRequestor req = aRequestor;
    if ((req == null) || (req.getAuthentication(false) == null)) {
      return gRDPNotFound;
    }

    IAuthorization authorization = null;
    if ((aThread == null) || 
            (authorization = (IAuthorization) ((IPRThread)aThread).getAuthorization() )== null) {
      return gRDPNotFound;
    }

    if (authorization.isBootstrap()) {
      return gRDPNotFound;
    }

    if (aThread.getDatabase() == null) {
      return gRDPNotFound;
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("hasName(): '" + aName + "'");
    }

    // The ruleset list hash makes the cached answer specific to this requestor's rules.
    String personalHash = getHash((IPRThread)aThread);

    DeclarativePageDefinitionImpl def = lookupDef(aName, personalHash);

    if (def == null) {
      // A null lookup result means no RSL entry yet, so the name is resolved, cached and recorded
      // for this hash.
      def = gCache.loadDefinition(aThread, aName, personalHash);
    }

    return def;
  }

  /**
   * Unlike the name-based getDef, this one has no guards beyond enabled and shutdown and never
   * loads, returning null when the key is absent.
   */
  private DeclarativePageDefinitionImpl getDef(String aInsKey)
  {
    if ((!DeclarativePageConstantsAPI.gEnabled) || (gCache.mIsShutdown)) {
      return gRDPNotFound;
    }
    DeclarativePageDefinitionImpl def = (DeclarativePageDefinitionImpl)lookupDef(aInsKey);

    return def;
  }

  /**
   * Saves of Rule-Declare-Pages replace the cached definition; saves of the listed executable rule
   * classes, or any class starting with "Rule-Connect-", expire or reload the definitions that use
   * them; other classes are ignored.
   */
  public void noteChange(ClipboardPage aInstance, String aObjClass, String aInsKey, PRThread aThread, boolean aIsDelete)
  {
    if ((!DeclarativePageConstantsAPI.gEnabled) || (gCache.mIsShutdown)) {
      return;
    }

    if (aObjClass.equals("Rule-Declare-Pages")) {
      handleDefinitionChange(aInstance, aInsKey, aThread, aIsDelete);
    }
    else if ((aObjClass.equals("Rule-Obj-Activity")) || (aObjClass.equals("Rule-Obj-When")) || (aObjClass.equals("Data-Admin-Operator-AccessGroup")) || (aObjClass.equals("Rule-Application")) || (aObjClass.equals("Rule-Obj-Model")) || (aObjClass.equals("Rule-Obj-Report-Definition")) || (aObjClass.startsWith("Rule-Connect-")))
    {
      handleExecutableRuleChange(aInstance, aObjClass, aInsKey, aIsDelete, aThread);
    }
  }

  /**
   * Handles changes reported without an instance: the instance is reopened, treated as an update
   * when found and as a delete with no instance when gone; open failures are logged and the change
   * is then dropped.
   */
  public void noteChange(EngineDatabase aDb, String aObjClass, String aInsKey)
  {
    if ((!DeclarativePageConstantsAPI.gEnabled) || (gCache.mIsShutdown)) {
      return;
    }

    if ((aObjClass.equals("Rule-Declare-Pages")) || (aObjClass.equals("Rule-Obj-Activity")) || (aObjClass.equals("Rule-Obj-When")) || (aObjClass.equals("Data-Admin-Operator-AccessGroup")) || (aObjClass.equals("Rule-Application")) || (aObjClass.equals("Rule-Obj-Model")) || (aObjClass.equals("Rule-Obj-Report-Definition")) || (aObjClass.startsWith("Rule-Connect-")))
    {
      if (oLog.isDebugEnabled()) {
        oLog.debug("noteChange() (via System Pulse): key='" + aInsKey + "'");
      }
      try {
        ClipboardPage instancePage = aDb.open(aInsKey, false);
        if (instancePage != null)
          noteChange(instancePage, aObjClass, aInsKey, aDb.getThread(), false);
        else
          noteChange(null, aObjClass, aInsKey, aDb.getThread(), true);
      } catch (BadClassDefinitionException bcdEx) {
        oLog.warn("Bad class definition encountered in Declarative Page cache: " + bcdEx.getMessage(), bcdEx);
      }
      catch (DatabaseException de) {
        oLog.warn("Unable to open specified instance", de);
      }
    }
  }

  /**
   * Diagnostic text listing counts, MRU settings, every definition and every RSL association; when
   * disabled or shut down only the header line is produced.
   */
  String dump()
  {
    StringBuilder buf = StringBuilderFactory.acquire();
    buf.append("DeclarativePageDefinitionCache @ ").append(System.currentTimeMillis()).append(": Enabled = ").append(DeclarativePageConstantsAPI.gEnabled).append("\n");

    if ((!DeclarativePageConstantsAPI.gEnabled) || (gCache.mIsShutdown)) {
      return StringBuilderFactory.exchangeForString(buf);
    }

    mCacheLock.readLock().lock();
    try
    {
      buf.append("Number of definitions loaded: ").append(gCache.mDefinitions.size()).append("\n");
      buf.append("Number of RSL entries: ").append(gCache.mRSLEntries.size()).append("\n");
      buf.append("MRU cache size (max=").append(gCache.mMRUList.getSizeLimit()).append("):").append(gCache.mMRUList.size()).append("\n");
      buf.append("MRU pruning age:").append(gCache.mMRUList.getAgeSetting()).append("\n");

      buf.append("Definitions:\n");
      Iterator valueIter = gCache.mDefinitions.values().iterator();
      while (valueIter.hasNext()) {
        DeclarativePageDefinition value = (DeclarativePageDefinition)valueIter.next();
        buf.append(value.toString()).append("\n");
      }

      buf.append("Ruleset list/page name to instance key associations:\n");
      Iterator pageNameIter = gCache.mRSLEntries.keySet().iterator();
      while (pageNameIter.hasNext()) {
        String name = (String)pageNameIter.next();
        // An RSL key is split at its first "$"; for example "PageA$H1" gives hash "H1" and page
        // "PageA".
        int tab = name.indexOf("$");
        String rshash = name.substring(0, tab);
        String pageName = name.substring(tab + 1);
        String insKey = gCache.getRSLEntry(name, false);

        buf.append(rshash).append(" ").append(pageName).append(": ");

        if (insKey == "pzEntryNotFound")
          buf.append("(no definition)");
        else if (insKey == null)
          buf.append("(not loaded)");
        else {
          buf.append(gCache.mDefinitions.get(insKey));
        }

        buf.append("\n");
      }
    }
    finally
    {
      this.mCacheLock.readLock().unlock();
    }

    return StringBuilderFactory.exchangeForString(buf);
  }

  /**
   * Returns a definition only when the name resolves for this requestor and its scope matches; a
   * none scope is rejected with an exception, and any other miss returns null.
   */
  @Override
  public DeclarativePageDefinitionImpl getDefinition(PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, String aPageName)
  {
    if (!DeclarativePageConstantsAPI.gEnabled)
    {
      if (oLog.isDebugEnabled()) {
        oLog.debug("getDefinition(): declarative pages not enabled on this node.");
      }
      return null;
    }

    if (aScope == DeclarativePageConstantsAPI.Scope.none) {
      throw new InvalidParameterException("unknown scope" + aScope, "DeclarativePageDefinitionCache", "getDefinition", "unknown");
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("getDefinition(): " + aScope + " " + aPageName);
    }

    DeclarativePageDefinitionImpl def = gRDPNotFound;

    String dpName = DeclarativePageConstantsImpl.getInstance().getDPNameFromParameterizedDPName(aPageName);

    // hasName applies all the getDef guards and, on a miss, records the RSL entry, so the lookup
    // that follows normally finds it.
    if (!hasName(aThread, (IPRRequestor)aThread.getRequestor(), dpName)) {
      return null;
    }

    String rsList = getHash((IPRThread)aThread);
    def = lookupDef(dpName, rsList);

    if (def == null) {
      def = gCache.loadDefinition(aThread, dpName, rsList);
    }

    if ((def == gRDPNotFound) || (def == null)) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("getDefinition(): Not found");
      }
      def = null;
    }

    if (def != null) {
      // A definition of another scope is treated as not found rather than reported as an error.
      if (def.getScope() != aScope) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("getDefinition(): Wrong scope");
        }
        def = null;
      }
      else if (oLog.isDebugEnabled()) {
        oLog.debug("getDefinition(): Found");
      }
    }

    return def;
  }

  /**
   * Returns the sentinel when the RSL entry holds the not-found marker, the cached definition when
   * it holds a key, and null when there is no entry or the key is no longer in mDefinitions, which
   * tells callers to load.
   */
  DeclarativePageDefinitionImpl lookupDef(String aPageName, String aRsListHash)
  {
    if ((!DeclarativePageConstantsAPI.gEnabled) || (gCache.mIsShutdown)) {
      return null;
    }

    String cacheKey = buildRSLMapKey(DeclarativePageConstantsImpl.getInstance().filterPageName(aPageName), aRsListHash);

    mCacheLock.readLock().lock();
    try {
      // Reading the entry also touches it, refreshing its MRU age so frequently used associations
      // are not pruned.
      String insKey = gCache.getRSLEntry(cacheKey);

      if (insKey == "pzEntryNotFound") {
        return gRDPNotFound;
      }
      // With no RSL entry insKey is null, and HashMap.get(null) returns null here rather than
      // throwing.
      return (DeclarativePageDefinitionImpl)gCache.mDefinitions.get(insKey);
    }
    finally
    {
      mCacheLock.readLock().unlock();
    }
  }

  /**
   * In a multi-tenant environment a bare instance key is tried with the current thread's tenant
   * and then with "shared"; for key K in tenant t1 that is "K!t1" and then "K!shared".
   */
  public DeclarativePageDefinition lookupDef(String aInstanceKey)
  {
    if ((!DeclarativePageConstantsAPI.gEnabled) || (gCache.mIsShutdown)) {
      return null;
    }
    
      String cacheKey = aInstanceKey;
      mCacheLock.readLock().lock();
      try
      {
          if (DeclarativePageConstantsAPI.isMTEnv && !(isTenantIdInDefinitionsCacheKey(aInstanceKey)))
          {
            String tenantId = getTenantIdFromCurrentThread();
            DeclarativePageDefinition def = null;
            if (tenantId != null)
            {
                cacheKey = buildDefinitionsMapKey(aInstanceKey, tenantId);
                def = gCache.mDefinitions.get(cacheKey);
            }
            if(def == null)
            {
              cacheKey = buildDefinitionsMapKey(aInstanceKey, "shared");
              def = gCache.mDefinitions.get(cacheKey);
            }
            
             return def;
          }
          else
          {
              return gCache.mDefinitions.get(cacheKey);
          }
      } finally{
            mCacheLock.readLock().unlock();
      }
  }
  
  /**
   * An empty tenant name is treated like a missing one, so lookupDef goes straight to the "shared"
   * key.
   */
  private String getTenantIdFromCurrentThread()
  {
    String tenantId = null;
    PRThread thread = ThreadContainer.get();
    if (thread != null) {
      tenantId = ((IPRRequestor) thread.getRequestor()).getTenantName();
      if (tenantId == null || tenantId.isEmpty())
      {
        tenantId = null;
      }
    }
    return tenantId;
  }

  /**
   * Returns the instance key without its tenant suffix, null when there is no RSL entry, and the
   * not-found marker unchanged since it has no "!".
   */
  public String lookupInsKey(String aPageName, String aRsListHash)
  {
    if ((!DeclarativePageConstantsAPI.gEnabled) || (gCache.mIsShutdown)) {
      return null;
    }

    String dpName = DeclarativePageConstantsImpl.getInstance().getDPNameFromParameterizedDPName(aPageName);

    String rslMapKey = buildRSLMapKey(DeclarativePageConstantsImpl.getInstance().filterPageName(dpName), aRsListHash);
    if (oLog.isDebugEnabled()) {
      oLog.debug("lookup RSL Key : " + rslMapKey);
    }
    mCacheLock.readLock().lock();
    try {
      String cacheKey = gCache.getRSLEntry(rslMapKey);
      return cacheKey != null ? getPzInsKeyFromDefinitionsCacheKey(cacheKey) : null;
    } finally {
      mCacheLock.readLock().unlock();
    }

  }

  /**
   * Rejects names that cannot resolve: blank names, names the directory does not accept as data
   * page names and, when pre-loading, names absent from mGlobalDefinitions unless they start with
   * "Declare_Ref_".
   */
  private boolean checkBoundaries(String aName) {
    if ((!DeclarativePageConstantsAPI.gEnabled) || (gCache.mIsShutdown)) {
      return false;
    }

    // The trimmed name is only used for the checks below; the caller's value is not changed.
    if ((aName == null) || ((aName = aName.trim()).length() == 0)) {
      return false;
    }

    if (!PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(aName)) {
      return false;
    }

    if ((!this.mGlobalDefinitions.containsKey(aName)) && (!aName.startsWith("Declare_Ref_")) && (gPreloadDeclarePageDefinitions))
    {
      return false;
    }
    return true;
  }

  /**
   * Takes the page name before the first "$"; "PageA$H1" gives "PageA".
   */
  private String getPageNameFromRSLMapKey(String aKey)
  {
    return aKey.substring(0, aKey.indexOf("$"));
  }

  /**
   * Under the write lock, drops the old definition, its key in the page name's set and every RSL
   * entry for that page, so the next lookup resolves again; then, unless it was a delete and when
   * pre-loading is on, builds the new definition in its place.
   */
  private void handleDefinitionChange(ClipboardPage aInstance, String aInsKey, PRThread aThread, boolean aIsDeletedInstance)
  {
    if ((!DeclarativePageConstantsAPI.gEnabled) || (gCache.mIsShutdown)) {
      return;
    }

    // Pulse notifications may pass no key, so it is taken from the saved instance.
    if ((aInsKey == null) && (aInstance != null)) {
      aInsKey = aInstance.getString("pzInsKey");
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("handleDefinitionChange(): " + aInsKey);
    }

    boolean removedDef = false;
    int rslEntriesRemoved = 0;
    String cacheKey = aInsKey;
    
    // The key uses the requestor's current tenant, so a change affects only that tenant's copy of
    // the definition.
    if(DeclarativePageConstantsAPI.isMTEnv){
      String tenantId = ((IPRRequestor) aThread.getRequestor()).getTenantName();
      cacheKey = buildDefinitionsMapKey(aInsKey, tenantId);
    }
    
    mCacheLock.writeLock().lock();
    try {
      String pageName = null;
      DeclarativePageDefinition def = (DeclarativePageDefinition)gCache.mDefinitions.remove(cacheKey);

      if (def != null) {
        pageName = def.getPageName();

        // The removed definition is handed back to the factory since nothing else in this cache
        // refers to it.
        DeclarativePageDefinitionFactory.release(def);

        removedDef = true;
      }
      else if (aInstance != null) {
        // When nothing was cached, the page name comes from the saved instance so its RSL entries
        // can still be cleared.
        pageName = aInstance.getString("pyPageName");
      }
      if (pageName != null) {
        Set cacheKeySet = (Set)this.mGlobalDefinitions.get(pageName);
        if (cacheKeySet != null) {
          cacheKeySet.remove(cacheKey);
          if (cacheKeySet.isEmpty()) {
            this.mGlobalDefinitions.remove(pageName);
          }
        }

        // Keys are copied into a pooled array first so entries can be removed while walking them;
        // null slots left in the array are skipped.
        Object[] keys = (Object[])ObjectArrayFactory.acquire(gCache.mRSLEntries.size());
        gCache.mRSLEntries.keySet().toArray(keys);
        try {
          for (int i = 0; i < keys.length; i++) {
            String key = (String)keys[i];

            if (key != null)
            {
              // Every ruleset list's entry for this page is removed, because any of them may now
              // resolve to a different rule.
              if (DeclarativePageConstantsImpl.getInstance().filterPageName(getPageNameFromRSLMapKey(key)).equals(pageName)) {
                gCache.removeRSLEntry(key);
                rslEntriesRemoved++;
              }
            }
          }
        } finally {
          ObjectArrayFactory.release(keys);
        }
      } 
      // The replacement is built only when pre-loading, since without it loadDefinition opens and
      // builds definitions on demand.
      if ((!aIsDeletedInstance) && (gPreloadDeclarePageDefinitions))
          {
            Set<String> cacheKeys = null;

            DeclarativePageDefinition dpDef = DeclarativePageDefinitionFactory.acquire(aInstance, aThread);

            if ((cacheKeys = (Set)this.mGlobalDefinitions.get(pageName)) == null) {
              cacheKeys = new HashSet();
              this.mGlobalDefinitions.put(pageName, cacheKeys);
            }
            cacheKeys.add(cacheKey);
            
            this.mDefinitions.put(cacheKey, dpDef);
            this.mRuleDefChangedCount ++;
          }

    }
    finally
    {
      this.mCacheLock.writeLock().unlock();
    }

    // Logs only when something was actually removed, and includes a stack trace at trace level so
    // the caller can be found.
    if (oLog.isDebugEnabled()) {
      if ((removedDef) || (rslEntriesRemoved > 0)) {
        String logMessage = String.format("update/delete to decl page definition '%s' caused it to be removed from cache along with '%s' RSL entries.",
                new Object[] { cacheKey, Integer.valueOf(rslEntriesRemoved) });
        if (oLog.isTraceEnabled())
          oLog.trace(logMessage, new Throwable());
        else
          oLog.debug(logMessage);
      }
    }
  }

  /**
   * Works out the changed rule's name, then walks every cached definition and either forces it to
   * expire now or rebuilds it from its own rule instance, depending on how the definition refers
   * to that rule.
   */
  private void handleExecutableRuleChange(ClipboardPage aInstance, String aObjClass, String aPzInsKey, boolean aIsDelete, PRThread aThread)
  {
    if ((!DeclarativePageConstantsAPI.gEnabled) || (gCache.mIsShutdown)) {
      return;
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("noting change to executable rule: " + (aInstance != null ? aInstance.getString("pzInsKey") : aPzInsKey));
    }

    String ruleNameProperty = "propertyName";
    String productVersionForApp = null;

		String ruleName = null;

    if (aObjClass.equals("Rule-Obj-Activity")) {
      ruleNameProperty = "pyActivityName";
    }
    else if (aObjClass.equals("Rule-Obj-When")) {
      ruleNameProperty = "pyBlockName";
    }
    else if (aObjClass.equals("Data-Admin-Operator-AccessGroup")) {
      ruleNameProperty = "pyAccessGroup";
    }
    else if (aObjClass.equals("Rule-Application")){
      ruleNameProperty = "pyProductName";
      productVersionForApp = "pyProductVersion";
    }
    else if (aObjClass.equals("Rule-Obj-Model"))
    {
      ruleNameProperty = "pyModelName";

    } else if (aObjClass.equals("Rule-Obj-Report-Definition"))
    {
      ruleNameProperty = "pyStreamName";

    } else if (aObjClass.startsWith("Rule-Connect-"))
      ruleNameProperty = "pyServiceName";

		if(aInstance!=null){
			// For Rule-Application the product name and version are joined with nothing between
			// them; for example "App" and "1" give "App1", the form then looked up in getAppNames.
			ruleName = aInstance.getStringIfPresent(ruleNameProperty) + (productVersionForApp!=null?aInstance.getStringIfPresent(productVersionForApp):"");
		}else{
			// A deleted rule has no instance, so its name is derived from the instance key through
			// the rule class definition.
			ClassDefinition classDef = aThread.getDatabase().getClassDef(aObjClass);		
			ruleName = PREngineProvider.getData().getInstanceName().getInsNameFromHandle(classDef,aPzInsKey);
		}
    
    StringBuilder buff = null;
    // The buffer exists only when info logging is on; it collects the keys of the definitions
    // expired below.
    if (oLog.isInfoEnabled())
    {
	  buff = StringBuilderFactory.acquire(256);
    }
    
    mCacheLock.writeLock().lock();
    try
    {
      // Keys are copied first because a reload below puts new values into mDefinitions while the
      // keys are walked.
      Object[] keys = (Object[])ObjectArrayFactory.acquire(gCache.mDefinitions.size());
      gCache.mDefinitions.keySet().toArray(keys);
      try {
        for (int i = 0; i < keys.length; i++) {
          String key = (String)keys[i];
          if (key != null) {
            DeclarativePageDefinitionImpl dfd = (DeclarativePageDefinitionImpl)gCache.mDefinitions.get(key);
            if (dfd != null)
            {
              boolean invalidateDef = false;
              boolean reloadDef = false;
              if (aObjClass.equals("Rule-Obj-Activity")) { // an activity used as data source or post activity changed
                List<DataSourceContainer> dataSourceList = dfd.getMdataSourceList();
                if ((dataSourceList != null) && (dataSourceList.size() != 0)) {
                  for (DataSourceContainer dataSourceContainer : dataSourceList) {
                    if (ruleName.equals(dataSourceContainer.getDataSource())) {
                      invalidateDef = true;
                      break;
                    }
                  }
                }
                if ((!invalidateDef) && (ruleName.equals(dfd.getPostActivityName()))) {
                  invalidateDef = true;
                }
              } else if ((aObjClass.equals("Rule-Obj-Model")) || (aObjClass.equals("Rule-Obj-Report-Definition")) || (aObjClass.startsWith("Rule-Connect-")))
              {
                // These rule types count as used when any data source lists the rule name among
                // its activity parameter values.
                List dataSourceList = dfd.getMdataSourceList();
                if ((dataSourceList != null) && (dataSourceList.size() != 0)) {
                  for (Iterator iterator = dataSourceList.iterator(); iterator.hasNext(); ) {
                    DataSourceContainer dataSourceContainer = (DataSourceContainer)iterator.next();
                    if (dataSourceContainer.getActivityParameters().containsValue(ruleName)) {
                      invalidateDef = true;
                      break;
                    }
                  }
                }
              }
              else if (aObjClass.equals("Rule-Obj-When")) {
                // The definition's own when rule is checked first; data-source when rules are
                // checked only when there is more than one data source.
                if ((dfd.useWhen()) && (dfd.getWhen().equals(ruleName))) {
                  invalidateDef = true;
                } else {
                  List<DataSourceContainer> dataSourceList = dfd.getMdataSourceList();
                  if ((dataSourceList != null) && (dataSourceList.size() > 1)) {
                    for (DataSourceContainer dataSourceContainer : dataSourceList) {
                      if (ruleName.equals(dataSourceContainer.getWhenRule().getString("pyBlockName"))) {
                        invalidateDef = true;
                        break;
                      }
                    }
                  }
                }
              }
              else if (aObjClass.equals("Data-Admin-Operator-AccessGroup")) {
                // A definition tied to this access group is expired, and rebuilt instead when its
                // role list or ruleset list no longer matches the saved access group.
                if (ruleName.equals(dfd.getAccessGroup()))
                {
                  invalidateDef = true;

                  List<String> rolesListInExistingDef = dfd.getLoadingRoleList();
                  ClipboardProperty rolesListInNewDefProp = aInstance.getProperty(".pyUserRoles");
                  if (rolesAreDifferent(rolesListInExistingDef, rolesListInNewDefProp))
                  {
                    reloadDef = true;
                  }

                  List<String> rslInExistingDef = dfd.getLoadingRuleSetList();
                  RulesetList rslInNewDefAsRSS = null;
                  try {
                    // If the ruleset list cannot be computed, the failure is logged and the null
                    // list counts as different, which forces a rebuild.
                    rslInNewDefAsRSS = PREngineProvider.getSession().static_ContextUtils().getRuleSetListForAccessGroup(aThread, aInstance);
                  } catch (PRException ex) {
                    oLog.error("Exception occurred while trying to get ruleset list for acccess group" + ruleName, ex);
                  } catch (PRRuntimeException ex) {
                    oLog.error("Exception occurred while trying to get ruleset list for acccess group" + ruleName, ex);
                  }

                  if (ruleSetListAreDifferent(rslInExistingDef, rslInNewDefAsRSS)) {
                    reloadDef = true;
                  }
                }

              }
              else if (aObjClass.equals("Rule-Application")) {
                // Definitions naming applications are rebuilt when the changed application is one
                // of them; otherwise a definition with a role list that failed to initialize is
                // rebuilt.
                if ((dfd.getAppNames() != null) && (!dfd.getAppNames().isEmpty())) {
                  if (dfd.getAppNames().contains(ruleName))
                    reloadDef = true;
                }
                else if ((dfd.getLoadingRoleList() != null) && (dfd.getInitializationException() != null))
                {
                  reloadDef = true;
                }
              }

              // A rebuilt definition replaces the old one under the same key, and continue skips
              // the expiry branch; when the rule instance cannot be opened, the definition is
              // neither rebuilt nor expired.
              if (reloadDef) {
                if (oLog.isInfoEnabled()) {
                  oLog.info("Reloading declare page definition on a commit of access group, as loading ruleset list or role list was empty when we built this definition earlier ");
                }
                ClipboardPage declarePageDef = null;
                try {
                  // The database is opened with the bare instance key, so the tenant suffix is
                  // stripped first.
                  String pzInskey = getPzInsKeyFromDefinitionsCacheKey(key);
                  declarePageDef = aThread.getDatabase().open(pzInskey, false);
                } catch (DatabaseException e) {
                  oLog.warn("While trying to note change and reloading declare page definition for a dependant rule could not open declare page definition.", e);
                }
                if (declarePageDef != null) {
                  Set<String> insKeys = null;

                  DeclarativePageDefinition dpDef = DeclarativePageDefinitionFactory.acquire(declarePageDef, aThread);
                  if ((insKeys = (Set)this.mGlobalDefinitions.get(dpDef.getPageName())) == null) {
                    insKeys = new HashSet();
                    this.mGlobalDefinitions.put(dpDef.getPageName(), insKeys);
                  }
                  insKeys.add(key);
                  this.mDefinitions.put(key, dpDef);
                  this.mRuleDefChangedCount ++;
                  continue;
                }
              } else if (invalidateDef) {
                // The definition stays cached but its forced expiry is set to now, so it is
                // treated as expired from this moment.
                dfd.setForcedExpireDateTime(System.currentTimeMillis());
                if (buff != null) {
                  if (buff.length() > 0)
                    buff.append(", ");
                  else
                    buff.append(" ");
                  buff.append(key);
                }
              }
            }
          }
        }
      }
      finally {
        ObjectArrayFactory.release(keys);
      } } finally {
      mCacheLock.writeLock().unlock();
    }
    // buff was acquired under the same info-level check, so it exists here.
    if (oLog.isInfoEnabled()) {
      if (buff.length() > 0) {
        String logMessage = String.format("update/delete of instance '%s' caused the following decl page defs to be removed from the cache:'%s'", new Object[] { (aInstance != null ? aInstance.getString("pzInsKey") : aPzInsKey), StringBuilderFactory.exchangeForString(buff) });
        if (oLog.isTraceEnabled())
          oLog.trace(logMessage, new Throwable());
        else
          oLog.info(logMessage);
      }
      else
      {
        // An unused buffer goes back to the pool instead of being turned into a string.
        StringBuilderFactory.release(buff);
      }
    }
  }

  /**
   * Different unless both lists exist, have the same size and match element by element ignoring
   * case; the property is indexed from 1, hence i + 1, so ["A","B"] matches property values
   * "a","b".
   */
  private boolean rolesAreDifferent(List<String> existingRoleList, ClipboardProperty newRoleListProp)
  {
    boolean areDifferent = true;
    if ((existingRoleList != null) && (newRoleListProp != null) && (existingRoleList.size() == newRoleListProp.size())) {
      areDifferent = false;

      for (int i = 0; i < existingRoleList.size(); i++) {
        if (!((String)existingRoleList.get(i)).equalsIgnoreCase(newRoleListProp.getStringValue(i + 1))) {
          areDifferent = true;
          break;
        }
      }
    }
    return areDifferent;
  }

  /**
   * Same rule as rolesAreDifferent, comparing each entry's toString without regard to case; a null
   * on either side counts as different.
   */
  private boolean ruleSetListAreDifferent(List<String> existingRSL, RulesetList newRSLAsRSS)
  {
    boolean areDifferent = true;
    if ((existingRSL != null) && (newRSLAsRSS != null) && (existingRSL.size() == newRSLAsRSS.size())) {
      areDifferent = false;

      for (int i = 0; i < existingRSL.size(); i++) {
        if (!((String)existingRSL.get(i)).equalsIgnoreCase(newRSLAsRSS.get(i).toString())) {
          areDifferent = true;
          break;
        }
      }
    }
    return areDifferent;
  }

  /**
   * For example page "PageA" and hash "H1" give "PageA$H1"; dump and getPageNameFromRSLMapKey
   * split on the first "$".
   */
  private String buildRSLMapKey(String aPageName, String aRsListHash)
  {
    return StringUtils.concat(0, aPageName, "$", aRsListHash);
  }

  /**
   * Private so gCache stays the only instance; subscribing here means shutdown is noticed from the
   * moment the class is initialized.
   */
  private DeclarativePageDefinitionCacheImpl() {
    EventBus.subscribe(ShutdownEvent.class, this);
  }

  public void onEvent(Object event)
  {
    // Only the "prepare_to_stop" reason shuts the cache; other shutdown events leave it running.
    if ((event instanceof ShutdownEvent)) {
      String reason = ((ShutdownEvent)event).getReason();
      if ("prepare_to_stop".equals(reason))
        this.mIsShutdown = true;
    }
  }

  /**
   * Default reads touch the entry so its MRU age is refreshed.
   */
  private String getRSLEntry( String aKey)
  {
    return getRSLEntry(aKey, true);
  }

  /**
   * Returns the stored definitions key or not-found marker, or null when there is no entry.
   */
  private String getRSLEntry(String aKey, boolean aTouch)
  {
    RSLEntry entry = (RSLEntry)this.mRSLEntries.get(aKey);

    if (entry != null) {
      if (aTouch) {
        entry.touch();
      }
      return entry.getDefinition();
    }

    return null;
  }

  /**
   * Resolves a page name for one ruleset list under the write lock and always records the result
   * as an RSL entry, a real key or the not-found marker, unless the cache is disabled or the rule
   * is blocked.
   */
  private DeclarativePageDefinitionImpl loadDefinition(PRThread aThread, String aPageName, String aRsListHash)
  {
    DeclarativePageDefinitionImpl def = null;
    String cacheKey = null;

    String filteredPageName = DeclarativePageConstantsImpl.getInstance().filterPageName(aPageName);

    this.mCacheLock.writeLock().lock();
    try {
      // Checked again inside the lock; in this case no RSL entry is stored.
      if (!DeclarativePageConstantsAPI.gEnabled) {
        return gRDPNotFound;
      }

      if (this.gDeclarePagesSupported)
      {
        if (gPreloadDeclarePageDefinitions) {
          ClassDefinition classDef = aThread.getDatabase().getClassDef("Rule-Declare-Pages");
          Collection candidateCollection = null;
          Set<String> potentialInsKeys = (Set)this.mGlobalDefinitions.get(filteredPageName);
          RulesetList rslList = ((IAuthorization)aThread.getAuthorization()).getRuleSets();
          String currentTenant = null;
          
          if(DeclarativePageConstantsAPI.isMTEnv){
            currentTenant = ((IPRRequestor)aThread.getRequestor()).getTenantName();
          }
          
          // The rule-resolution cache is queried with the page name upper-cased; its candidates
          // are used when present, otherwise candidates come from the pre-loaded definitions.
          RuleResolutionCandidates candidates = PREngineProvider.getData().getCacheContainer().getRRInfoIfCached(classDef, StringUtils.toUpperCase(null, aPageName), rslList, aRsListHash, (EngineDatabase)aThread.getDatabase());
          if ((candidates != null) && (candidates.getCandidates() != null)) {
            candidateCollection = candidates.getCandidates();
          } else if (potentialInsKeys != null) {
            try {
              List firstLevelCandidates = new ArrayList();
              for(String potentialKey : potentialInsKeys)
              {
                
                // Keys of other tenants are skipped; with current tenant t1, "K!t2" is dropped
                // while "K!t1" and "K!shared" stay.
                if(DeclarativePageConstantsAPI.isMTEnv && isTenantIdInDefinitionsCacheKey(potentialKey)){
                  String tenantID = getTenantIdFromDefinitionsCacheKey(potentialKey);
                  if(!tenantID.equals(currentTenant) && !tenantID.equals("shared")){
                    continue;
                  }
                }
                
                RuleCandidate potentialRuleCandidate = (RuleCandidate) this.mDefinitions.get(potentialKey);
                if (potentialRuleCandidate == null) {
                  // A key listed for the page without a matching definition is logged and left out
                  // of the candidates.
                  oLog.warn("Found an inconsistent cache entry in DeclarativePageDefinitionCacheImpl.");
                } else {
                  firstLevelCandidates.add(potentialRuleCandidate);
                }
              }

              FirstLevelCandidateResults results = null;
              try {
                results = PREngineProvider.getData().borrowFirstLevelCandidateResults(firstLevelCandidates, rslList, (EngineClassDefinition.I)classDef, true);

                // Accepted candidates are copied into a new list before the results object is
                // returned to the pool in the finally.
                candidateCollection = results.getAcceptedCount() > 0 ? new ArrayList(results.getInternalCollection()) : Collections.emptyList();
              }
              finally {
                if (results != null)
                  PREngineProvider.getData().releaseFirstLevelCandidatesObject(results);
              }
            }
            catch (DatabaseException ex) {
              throw new PRRuntimeException("caught DatabaseException while trying to open Rule-Declare-Pages " + aPageName + ": " + ex.getMessage());
            }

          }

          RuleCandidate instance = null;
          if ((candidateCollection != null) && (candidateCollection.size() > 0)) {
            // The loop leaves instance on the last element the collection yields, so that
            // candidate is the one used.
            Iterator iter = candidateCollection.iterator();
            while (iter.hasNext()) {
              instance = (RuleCandidate)iter.next();
            }
          }

          if (instance != null)
          {
			// A blocked rule throws while the lock is held; the finally still releases it and no
			// RSL entry is stored, so the next lookup resolves again.
			if ("Blocked".equals(instance.getAvailability()))
				throw new PRDeclarePageException(String.format("DataPage '%s' availability is '%s'.",new Object[]{filteredPageName,instance.getAvailability()}));

            cacheKey = instance.getHandle();
            // A bare handle is tried with the current tenant and then "shared"; if neither key is
            // cached, def stays null and the page is recorded as not found.
            if(DeclarativePageConstantsAPI.isMTEnv && !(isTenantIdInDefinitionsCacheKey(cacheKey))){
              cacheKey = buildDefinitionsMapKey(cacheKey, currentTenant);
              def = (DeclarativePageDefinitionImpl) this.mDefinitions.get(cacheKey);
              if(def==null){
                cacheKey = buildDefinitionsMapKey(instance.getHandle(), "shared");
                def = (DeclarativePageDefinitionImpl) this.mDefinitions.get(cacheKey);
              }
            }
            else {
              def = (DeclarativePageDefinitionImpl)this.mDefinitions.get(cacheKey);
            }
          }

        }
        else
        {
          // Without pre-loading, the instance is opened by class and page name and its definition
          // is built on first use.
          HashStringMap keys = new HashStringMap();
          keys.putString("pxObjClass", "Rule-Declare-Pages");
          keys.putString("pyPageName", filteredPageName);

          ClipboardPage instance = null;
          try {
            instance = aThread.getDatabase().open(keys, false);
          } catch (DatabaseException ex) {
            throw new PRRuntimeException("caught DatabaseException while trying to open Rule-Declare-Pages " + aPageName + ": " + ex.getMessage());
          }

          if (instance != null) {
            cacheKey = instance.getString("pzInsKey"); 
            if(DeclarativePageConstantsAPI.isMTEnv){
              String tenantId = getTenantNameFromTenantCache(((ClipboardPageAPI)instance).getTenantId());
              cacheKey = buildDefinitionsMapKey(cacheKey, tenantId);
            }
            
            if (oLog.isDebugEnabled()) {
              oLog.debug("loadAndCacheDefinition(): Found " + cacheKey + " in " + instance.getString("pyRuleSet") + ":" + instance.getString("pyRuleSetVersion"));
            }

            // An existing definition under the same key is reused, so several ruleset lists
            // resolving to one rule share one definition.
            def = (DeclarativePageDefinitionImpl)gCache.mDefinitions.get(cacheKey);

            if (def == null) {
              def = (DeclarativePageDefinitionImpl)DeclarativePageDefinitionFactory.acquire(instance, aThread);

              Set<String> insKeys = null;

              if ((insKeys = (Set)this.mGlobalDefinitions.get(filteredPageName)) == null) {
                insKeys = new HashSet();
                this.mGlobalDefinitions.put(filteredPageName, insKeys);
              }
              insKeys.add(cacheKey);
              gCache.mDefinitions.put(cacheKey, def);
              this.mRuleDefChangedCount ++;
            }

          }

        }

      }

      // Not found covers no supported rule class, no candidates and a candidate without a cached
      // definition; each gets the sentinel and the marker.
      if (def == null) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("loadAndCacheDefinition(): Not found.");
        }

        def = gRDPNotFound;
        cacheKey = "pzEntryNotFound";
      }

      // A later call for the same page and hash replaces the entry, and the new entry is added to
      // the MRU list.
      storeRSLEntry(buildRSLMapKey(filteredPageName, aRsListHash), cacheKey);
    }
    finally {
      this.mCacheLock.writeLock().unlock();
    }

    // Logging happens after the lock is released so it does not hold up other threads.
    if (oLog.isInfoEnabled()) {
      String logMessage;
			
	  if (def == gRDPNotFound) { 
	  	logMessage = String.format("loadDefinition(): page named '%s' not found.",aPageName); 
	  } else { 
		logMessage = String.format("loadDefinition(): '%s'",def.toString()); 
	  }
	  
      if (oLog.isTraceEnabled())
        oLog.trace(logMessage, new Throwable());
      else {
        oLog.info(logMessage);
      }
    }

    return def;
  }
  
  /**
   * Unknown tenant hashes fall back to "shared", so such rules are filed with the shared
   * definitions.
   */
  private String getTenantNameFromTenantCache(String tenantHash){
    ITenantInformation tenantInfo  = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(tenantHash);
    if(tenantInfo == null){
      if(oLog.isWarnEnabled()){
        oLog.warnForced("Tenant Info found null from Tenant cache for Hash : " + tenantHash + ". Proceeding with shared.");
      }
      return "shared";
    }
    return tenantInfo.getTenantName();
  }

  /**
   * Accepts a bare or tenant-suffixed key, opens the instance by its bare key, files the
   * definition under the instance's own tenant and reuses any cached one; returns null when
   * nothing is found, and RSL entries are not touched.
   */
  @Override
  public DeclarativePageDefinitionImpl loadDefinitionByInsKey(PRThread aThread, String aHandle)
  {

    ClipboardPage instance = null;
    DeclarativePageDefinitionImpl def = null;
    String cacheKey = null;
    
    String pzInskey = getPzInsKeyFromDefinitionsCacheKey(aHandle);

    try
    {
      instance = aThread.getDatabase().open(pzInskey, true);
    }
    catch (DatabaseException ex) {
      throw new PRRuntimeException("caught DatabaseException while trying to open Rule-Declare-Pages by handle " + pzInskey + ": " + ex.getMessage());
    }
    if (instance != null)
    {
      cacheKey = instance.getString("pzInsKey");
      if(DeclarativePageConstantsAPI.isMTEnv){
        String tenantId = getTenantNameFromTenantCache(((ClipboardPageAPI)instance).getTenantId());
        cacheKey = buildDefinitionsMapKey(cacheKey, tenantId);
      }

      if (oLog.isDebugEnabled()) {
        oLog.debug("loadDefinitionByInsKey(): Found " + cacheKey + " in " + instance.getString("pyRuleSet") + ":" + instance.getString("pyRuleSetVersion"));
      }

      def = (DeclarativePageDefinitionImpl)gCache.mDefinitions.get(cacheKey);

      if (def == null)
      {
        def = (DeclarativePageDefinitionImpl)DeclarativePageDefinitionFactory.acquire(instance, aThread);
        String dpName = def.getPageName();

        Set<String> insKeys = null;

        if ((insKeys = (Set)this.mGlobalDefinitions.get(dpName)) == null) {
          insKeys = new HashSet();
          this.mGlobalDefinitions.put(dpName, insKeys);
        }

        insKeys.add(cacheKey);
        gCache.mDefinitions.put(cacheKey, def);
        this.mRuleDefChangedCount ++;
      }

    }

    return def;
  }
  
  
  /**
   * Removes the tenant suffix only in a multi-tenant environment; "K!t1" gives "K", and a key
   * without "!" is returned as it is.
   */
  private String getPzInsKeyFromDefinitionsCacheKey(String pzInskey)
  {
    if(DeclarativePageConstantsAPI.isMTEnv && isTenantIdInDefinitionsCacheKey(pzInskey)){
      return pzInskey.substring(0, pzInskey.indexOf("!"));
    }
    return pzInskey;
  }

  /**
   * The entry is removed from both the map and the MRU list so the two stay in step.
   */
  private void removeRSLEntry(String aKey)
  {
    RSLEntry entry = (RSLEntry)this.mRSLEntries.remove(aKey);
    this.mMRUList.remove(entry);
  }

 
  private void storeRSLEntry(String aKey, String aValue)
  {
    RSLEntry entry = new RSLEntry(aKey, aValue);
    this.mRSLEntries.put(aKey, entry);
    this.mMRUList.add(entry);
  }

  /**
   * Looks up by the full definitions key and returns null when no definition is cached under it.
   */
  public StringMap[] getDataSources(String aInstanceKey)
  {
    mCacheLock.readLock().lock();
    try
    {
      DeclarativePageDefinitionImpl def = (DeclarativePageDefinitionImpl)gCache.mDefinitions.get(aInstanceKey);

      if (def == null) {
        return null;
      }

      return def.getDataSources();
    }
    finally
    {
      this.mCacheLock.readLock().unlock();
    }
  }

  /**
   * Exposes the sentinel so callers can recognize a not-found answer by reference.
   */
  public DeclarativePageDefinition getNotFoundDefinition()
  {
    return gRDPNotFound;
  }
  
  /**
   * Callers can compare this value with one read earlier to tell whether any definition has been
   * rebuilt since then.
   */
  @Override
  public int getRuleDefChangedCount()
  {
    return this.mRuleDefChangedCount;
  }

}
