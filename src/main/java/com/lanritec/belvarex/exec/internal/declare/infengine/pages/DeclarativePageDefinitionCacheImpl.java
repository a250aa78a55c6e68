package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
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
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.PRDeclarePageException;
import com.lanritec.belvarex.pub.context.PRRequestor;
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
 * This class holds all of the declarative page definitions loaded on this node. 
 */
public class DeclarativePageDefinitionCacheImpl implements EventSubscriber, DeclarativePageDefinitionCache
{
  private static final String VERSION = ModuleVersion.register("$Id: DeclarativePageDefinitionCacheImpl.java 155198 2015-09-24 08:58:04Z devuser $");

  /** The log. */
  public static final LogHelper  oLog = new LogHelper(DeclarativePageDefinitionImpl.class);

  /** The not found marker. */
  public static final DeclarativePageDefinitionImpl gRDPNotFound = new DeclarativePageDefinitionImpl();
  /** The string key used to indicate that no definition exists in the cache. */
  public static final String gEntryNotFound = "pzEntryNotFound";

  /** True if page LoadOnly method is enabled. */
  public static final boolean gLoadOnlyPagesEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/declarePages/enableLoadOnlyPages", true);

  /** True if the Declare Page Definitions are to be pre-loaded from the database. */
  public static final boolean gPreloadDeclarePageDefinitions = gLoadOnlyPagesEnabled || PREngineProvider.getExec().getSettings().getAsBoolean("initialization/declarePages/preLoadDeclarePageDefinitionCache", true);
  /** True if a declare page definition will be fetched from the inference engine. */
  public static final boolean gInferenceEngineLoad = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/declarePages/enableInferenceEngineLoad", true);
  
  /** The single cache instance. */
  static final DeclarativePageDefinitionCacheImpl gCache = new DeclarativePageDefinitionCacheImpl(); 

  /** Number of times a definition was put into the cache after a change or reload. */
  private volatile int mRuleDefChangedCount;

  /**
   * Gets the single instance of DeclarativePageDefinitionCache.
   *
   * @return single instance of DeclarativePageDefinitionCache
   */
  public static final DeclarativePageDefinitionCacheImpl getCache()
  {
    return gCache;
  }



  /** True if the Rule-Declare-Pages class is defined. */
  boolean                gDeclarePagesSupported = false;
    
  /** The ruleset associations. */
  final Map mRSLEntries = new HashedMap();

  /** The definitions. */
  final Map<String,DeclarativePageDefinition> mDefinitions = new HashMap<String,DeclarativePageDefinition>();
  private final Map<String,Set> mGlobalDefinitions = new HashMap<String,Set>();

  /** Data structure to set the MRU pull order for pruning. */
  final MostRecentlyUsedList mMRUList = new MostRecentlyUsedList("DeclarePages", oLog,
      DeclarativePageConstantsAPI.gMaximumRulesetListAssociations, DeclarativePageConstantsAPI.gMinimumPruningAge);

  /** true when the node is in the process of shutting down. */
  private volatile boolean mIsShutdown = false;

  /** Lock for the synchronization of the cache objects. */
  ReentrantReadWriteLock  mCacheLock = new ReentrantReadWriteLock();

  
  /**
   * Get called once a PRThread instance is available. We'll use this opportunity to pre-load
   * all declarative page definitions which we will treat as a global cache that runs across
   * all tenants.
   * 
   * @param aThread Presumably an engine thread, but the System thread will work as necessary.
   * 
   */
  @Override
  public void initialize(PRThread aThread)
  {
    ClassDefinition classDef = aThread.getDatabase().getClassDef("Rule-Declare-Pages");

    if ( classDef != null )
    {
      gDeclarePagesSupported = true;
    }

    // Clear our maps etc..
    mRSLEntries.clear();
    mDefinitions.clear();
    mMRUList.cleanForReuse();

    // Without preloading, checkBoundaries does not reject names missing from mGlobalDefinitions
    // and each definition is read from the database on first use.
    if ( gPreloadDeclarePageDefinitions && gDeclarePagesSupported )
    // we need to preload the declare page definitions into cache instead of searching for the definitions right when a declare page tries to load
    {
      oLog.info("Starting declarative pages pre-load...");

      // mGlobalDefinitions is cleared only when preloading; otherwise entries accumulate from
      // on-demand loads.
      mGlobalDefinitions.clear();

      long startTime = System.currentTimeMillis();
      ResultIteratorResultPackager rirpMatchingRules = null;
      
      // Inference engine loading is switched to the configured setting only for the preload and
      // restored in the outer finally.
      boolean previousLoadSetting = ((IPRThread)aThread).setInferenceEngineLoad(gInferenceEngineLoad);
      try
      {
        String origTenantName = null;
        try
        {
          EngineDatabase db = (EngineDatabase)aThread.getDatabase();
          BasicListSpecification blsContents = PREngineProvider.getData().ctorBasicListSpecification("Rule-Declare-Pages", null, false, false, db);
          if ( DeclarativePageConstantsAPI.isMTEnv )
          {
            // All tenants' rows are wanted, so the tenant filter is turned off and the tenant id
            // is fetched explicitly for per-row keying.
            blsContents.disableTenantQualifier(); // do NOT add the tenant_id query since we do want to find all of them.
            blsContents.fetchTenantId(); // but now we have to ask it to return the field to use afterwards
          }
          rirpMatchingRules = blsContents.getResultIteratorPackager();

          db.list(blsContents, rirpMatchingRules);

          ClipboardPageAPI currentDef = null;
          String dpName = null, availability = null;
          String cacheKey = null;
          Set<String> insKeys = null;
          String tenantName = null;
          // Must not be squashed below so we can be restored
          if (DeclarativePageConstantsAPI.isMTEnv)
          {
            // Captured before the loop switches the requestor tenant per row, so the finally block
            // can restore it.
            origTenantName = ((IPRRequestor)aThread.getRequestor()).getTenantName();
          }
          ResultPageIterator rpi = rirpMatchingRules.getResultIter();

          while ( rpi.hasNext() )
          {
            currentDef = (ClipboardPageAPI)rpi.next();

            // The same page in the DB can have instances for many tenants.
            // Need to appropriately set "shared" or the real tenant id here.
            cacheKey = currentDef.getString("pzInsKey");
            // A failure on one row is logged and skipped so the rest of the preload still
            // completes.
            try
            {
              if (DeclarativePageConstantsAPI.isMTEnv)
              {
                tenantName = getTenantNameFromTenantCache(currentDef.getTenantId());                   
                cacheKey = buildDefinitionsMapKey(cacheKey, tenantName);
              }

              dpName = currentDef.getString("pyPageName");
              availability = currentDef.getString("pyRuleAvailable");
          
              // Skip rules that are not available
              if ( cacheKey.length() > 0 && !"No".equalsIgnoreCase(availability) )
              {
                if (DeclarativePageConstantsAPI.isMTEnv)
                {
                  ((IPRRequestor)aThread.getRequestor()).setTenantName(tenantName);
                }
                DeclarativePageDefinition dpDef = DeclarativePageDefinitionFactory.acquire(currentDef, aThread, false);
                if ( (insKeys = mGlobalDefinitions.get(dpName)) == null )
                {
                  insKeys = new HashSet<String>();
                  mGlobalDefinitions.put(dpName, insKeys);
                }
                insKeys.add(cacheKey);
                mDefinitions.put(cacheKey, dpDef);
              }
            }
            catch (Exception e)
            {
              oLog.error("Error occured while preloading the data page " + cacheKey + ". Skipping this data page", e);
            }
          }
        }
        catch( Exception e )
        {
          oLog.error("Error occured while preloading declare pages", e);
        }
        finally
        {
          if ( rirpMatchingRules != null )
          {
            try
            {
              rirpMatchingRules.close();
              rirpMatchingRules = null;
            }
            catch (DatabaseException e)
            {
              oLog.error("Error occured while closing result iterator result packager after fetching data page definitions.", e);
            }
          }
          // Restores the requestor's original tenant even when the preload failed part way.
          if (DeclarativePageConstantsAPI.isMTEnv)
          {
            ((IPRRequestor)aThread.getRequestor()).setTenantName(origTenantName);
          }
        }
      } 
      finally
      {
        ((IPRThread)aThread).setInferenceEngineLoad(previousLoadSetting);
      }
      oLog.info("Preloaded " + mDefinitions.size() + " declare pages definitions in " + (System.currentTimeMillis() - startTime) + " ms");
    }
    else
    {
      oLog.infoForced("Skipping declarative page definition pre-load because prconfig setting initialization/preLoadDeclarePageDefinitionCache = false (or not enabled)");
    }
  }
 
  private String buildDefinitionsMapKey(String pzInsKey, String pzTenantId)
  {
    if ( DeclarativePageConstantsAPI.isMTEnv )
      return StringUtils.concat(0, pzInsKey, "!", pzTenantId);
    return pzInsKey; 
  }
    
  /**
   * @param key - get the key of definitions map. For Multitenant build case, the <key,tenantId> are storedin definitions cache
   * @return - true if the key contains '!' char (means this custom data page has different impl based on tenant id), false otherwise.  
   */
  private boolean isTenantIdInDefinitionsCacheKey(String key)
  {
    // Any '!' counts, so this relies on pzInsKey values never containing '!' themselves.
    return key.contains("!");
  }
    
  /**
   * Gets the tenantId from the definitions map key for custom data pages.
   *
   * @param cacheKey the cache key
   * @return the tenant id from definitions cache key
   */
  private String getTenantIdFromDefinitionsCacheKey(String cacheKey)
  {
    // Returns the text after the first '!', for example "KEY!acme" gives "acme".
    return cacheKey.substring(cacheKey.indexOf("!") + "!".length());
  }

  /**
   * Return an displayable StringMap describing all of the entries in the cache. 
   * @return Description of cache contents, as>a StringMap.
   */
  @Override
  public StringMap getDefinitionCacheDescription()
  {
    StringMap details = new HashStringMap();

    mCacheLock.readLock().lock();
    try
    {
      Iterator<String> pageNameIter = gCache.mDefinitions.keySet().iterator();
      String name;

      while ( pageNameIter.hasNext() )
      {
        name = pageNameIter.next();
        DeclarativePageDefinition def = gCache.mDefinitions.get(name);

        if ( def != null )
          details.putString(name, def.getPageName());
        else
          details.putString(name, "(not defined)");
      }
    }
    finally
    {
      mCacheLock.readLock().unlock();
    }

    return details;
  }

  /**
   * Cache detail report row for a single definition.
   * 
   * @param aInstanceKey The instance key of the row to report.
   * @return A String ket,:value map, as a StringMap.
   */ 
  @Override
  public StringMap getDefinitionDetails(String aInstanceKey)
  {
    mCacheLock.readLock().lock();
    try
    {
      DeclarativePageDefinitionImpl def = (DeclarativePageDefinitionImpl)gCache.mDefinitions.get(aInstanceKey);
  
      if ( def == null )
        return null;

      return def.toStringMap();
    }
    finally
    {
      mCacheLock.readLock().unlock();
    }
  }

  /**
   * Get ruleset hash
   * 
   * @param aThread a PRThread
   * @return aThread's ruleset hash
   */
  @Override
  public String getHash(IPRThread aThread)
  {
    return ((IAuthorization)aThread.getAuthorization()).getRuleSets().getLocalizedHash();
  }

  /**
   * Return an displayable StringMap describing all of the entries in the cache. 
   * @return Description of cache contents, as a StringMap.
   */
  @Override
  public StringMap getRSLEntryCacheDescription()
  {
    StringMap details = new HashStringMap();
    mCacheLock.readLock().lock();
    try
    {
      Iterator<String> pageNameIter = gCache.mRSLEntries.keySet().iterator();
      String name, insKey, value;
  
      while ( pageNameIter.hasNext() )
      {
        name = pageNameIter.next();
        value = null;
        insKey = gCache.getRSLEntry(name, false);
  
        // Identity comparison against the marker constant, as stored by loadDefinition when no
        // definition was found.
        if ( insKey == gEntryNotFound )
          value = "(no definition)";
        else
        {
          if ( insKey == null )
            value = "(not loaded)";
          else
            value = insKey;
        }
  
        details.putString(name, value);
      }
    }
    finally
    {
      mCacheLock.readLock().unlock();
    }
    return details;
  }

  /**
   * True if aPageName is the name of a Declarative Page that exists within the ruleset list of aThread.
   *
   * @param aThread Must be an engine thread.
   * @param aRequestor the requestor
   * @param aName The page name to test.
   * @return True or False.
   */ 
  @Override
  public boolean hasName(PRThread aThread, IPRRequestor aRequestor, String aName)
  {
    DeclarativePageDefinitionImpl def = getDef(aThread, aRequestor, aName);
    return def != gRDPNotFound;
  }

  /**
   * isReadOnlyDeclarePage
   * @param aThread thread
   * @param aRequestor requestor
   * @param aName name
   * @return true/false
   */
  public boolean isReadOnlyDeclarePage(PRThread aThread, IPRRequestor aRequestor, String aName)
  {
    return hasName(aThread, aRequestor, aName, DeclarativePageConstantsAPI.Type.readonly);
  }
  
  /**
   * isLoadOnlyDeclarePage
   * @param aThread thread
   * @param aRequestor requestor
   * @param aName name
   * @return true/false
   */
  public boolean isLoadOnlyDeclarePage(IPRThread aThread, IPRRequestor aRequestor, String aName)
  {
    DeclarativePageDefinitionImpl def = getDef(aThread, aRequestor, aName);
    return ((def!=null) && (def!=gRDPNotFound) && (def.getType() == DeclarativePageConstantsAPI.Type.editable));
  }

  /**
   * True if aPageName is the name of a Declarative Page that exists within the ruleset list of aThread.
   *
   * @param aThread Must be an engine thread.
   * @param aRequestor the requestor
   * @param aName The page name to test.
   * @param aForReadOnlyCheck True if this is for readOnlyCollect and if we should only be checking
   *        for a read-only declare page. 
   * @return True or False.
   */ 
  @Override
  public boolean hasName(PRThread aThread, IPRRequestor aRequestor, String aName, boolean aForReadOnlyCheck)
  {
    DeclarativePageDefinitionImpl def = getDef(aThread, aRequestor, aName);
    // Only an editable definition is excluded for a read-only check; a null definition still
    // returns true here.
    if (aForReadOnlyCheck && def != null  && def.getType() == DeclarativePageConstantsAPI.Type.editable)
    {
      return false;
    }
    else
      return def != gRDPNotFound;
  }

  /**
   * Return the cached DeclarativePageDefinition only if it currently exists. Does NOT load it.
   * <br>If the definition was loaded but did not exist in the database, null will be returned.
   *
   * @param aThread Must be an engine thread.
   * @param aRequestor the requestor
   * @param aName The name of the declarative page.
   * @return The DeclarativePageDefinition, or null if it was not loaded prior to calling this method.
   */
  @Override
  public DeclarativePageDefinitionImpl getDefinitionIfPresent(PRThread aThread, IPRRequestor aRequestor, String aName)
  {
    DeclarativePageDefinitionImpl def = getDef(aThread, aRequestor, aName);
    return def != gRDPNotFound ? def : null;
  }

  /**
   * Return the cached DeclarativePageDefinition only if it currently exists. Does NOT load it.
   * <br>If the definition was loaded but did not exist in the database, null will be returned.
   *
   * @param aInsKey The instance key of the definition.
   * @return The DeclarativePageDefinition, or null if it was not loaded prior to calling this method.
   */
  @Override
  public DeclarativePageDefinitionImpl getDefinitionIfPresent(String aInsKey)
  {
    DeclarativePageDefinitionImpl def = getDef(aInsKey);
    return def != gRDPNotFound ? def : null;
  }

  public boolean isAsyncDeclarePage(PRThread aThread, IPRRequestor aRequestor, String aName)
  {
    DeclarativePageDefinitionImpl def = getDef(aThread, aRequestor, aName); 
    return (def!=null) && ((def!=gRDPNotFound));
  }
  
  @Override
  public boolean hasName(PRThread aThread, IPRRequestor aRequestor, String aName, DeclarativePageConstantsAPI.Type aTypeSpecificCheck)
  {
    DeclarativePageDefinitionImpl def = getDef(aThread, aRequestor, aName);
    // A null definition passes the type check and, being different from gRDPNotFound, makes this
    // return true.
    if (def != null && def.getType() != aTypeSpecificCheck)
      return false;
    else
      return def != gRDPNotFound;
  }

  private DeclarativePageDefinitionImpl getDef(PRThread aThread, IPRRequestor aRequestor, String aName)
  {
    if ( !DeclarativePageConstantsAPI.gEnabled || gCache.mIsShutdown )
    {
      return gRDPNotFound;
    }
    aName = DeclarativePageConstantsImpl.getInstance().getDPNameFromParameterizedDPName(aName);
    if ( !checkBoundaries(aName) )
    {
      return gRDPNotFound;
    }
    IPRRequestor req = aRequestor;
    // A requestor without authentication cannot resolve rulesets, so the page is reported as not
    // found.
    if (req == null || req.getAuthentication(false) == null)
    {
      return gRDPNotFound;
    }
    
    IAuthorization authorization = null;
    if (aThread == null || (authorization = (IAuthorization)((IPRThread)aThread).getAuthorization()) == null)
    {
      return gRDPNotFound; // No way to get a ruleset list, no chance of getting a valid hash.
    }
    // Bootstrap authorization yields not found, so no definition is loaded during bootstrap.
    if (authorization.isBootstrap())
    {
      return gRDPNotFound;
    }
    if (aThread.getDatabase() == null)
    {
      return gRDPNotFound; // No database to load definitions from.
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("hasName(): '" + aName + "'");
    }
  
    String personalHash = getHash((IPRThread)aThread);
  
    // Try the cache first
    DeclarativePageDefinitionImpl def = lookupDef(aName, personalHash);
  
    // lookupDef returns null for never-cached names and for stale definitions that failed to
    // reload; both cases go through a full load.
    if ( def == null )
    {
      // Only need to load or re-load if there is no def even though we just looked up the name already.
      def = gCache.loadDefinition(aThread, aName, personalHash);
    }
  
    return def;
  }

  private DeclarativePageDefinitionImpl getDef(String aInsKey)
  {
    if ( !DeclarativePageConstantsAPI.gEnabled || gCache.mIsShutdown)
    {
      return gRDPNotFound;
    }

    DeclarativePageDefinitionImpl def = (DeclarativePageDefinitionImpl)lookupDef(aInsKey);

    return def;
  }
  
  
  /**
   * Note a change.
   * @param aInstance The instance that was changed. Null if deleted or not already loaded.
   * @param aObjClass Class name of instance that changed.
   * @param aInsKey The key of the instance that changed.
   * @param aThread The System Thread instance, if available (or any thread available).
   * @param aIsDelete true if the instance is being deleted
   */
  @Override
  public void noteChange(ClipboardPage aInstance, String aObjClass, String aInsKey, PRThread aThread, boolean aIsDelete)
  {
    if ( !DeclarativePageConstantsAPI.gEnabled || gCache.mIsShutdown)
    {
      return;
    }
    
    if ( aObjClass.equals("Rule-Declare-Pages") )
    {
      handleDefinitionChange(aInstance, aInsKey, aThread, aIsDelete);
    }
    else if ( aObjClass.equals("Rule-Obj-Activity") ||
              aObjClass.equals("Rule-Obj-When") ||
              aObjClass.equals("Data-Admin-Operator-AccessGroup") ||
              aObjClass.equals("Rule-Application") ||
              aObjClass.equals("Rule-Obj-Model") ||
              aObjClass.equals("Rule-Obj-Report-Definition") ||
              aObjClass.startsWith("Rule-Connect-") )
    {
      handleExecutableRuleChange(aInstance, aObjClass, aInsKey, aIsDelete, aThread);
    }
  }

  /**
   * This method handle the system pulse.
   *
   * @param aDb the a db
   * @param aObjClass the a obj class
   * @param aInsKey the a ins key
   */
  @Override
  public void noteChange(EngineDatabase aDb, String aObjClass, String aInsKey)
  {
    if ( !DeclarativePageConstantsAPI.gEnabled || gCache.mIsShutdown)
    {
      return;
    }
    
    if ( aObjClass.equals("Rule-Declare-Pages") ||
         aObjClass.equals("Rule-Obj-Activity") ||
         aObjClass.equals("Rule-Obj-When") ||
         aObjClass.equals("Data-Admin-Operator-AccessGroup") ||
         aObjClass.equals("Rule-Application") ||
         aObjClass.equals("Rule-Obj-Model") ||
         aObjClass.equals("Rule-Obj-Report-Definition") ||
         aObjClass.startsWith("Rule-Connect-") )
    {
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug("noteChange() (via System Pulse): key='" + aInsKey + "'");
      }

      try
      {
        // A null page means the instance no longer exists, so the change is handled as a delete.
        ClipboardPage instancePage = aDb.open(aInsKey, false);

        if ( instancePage != null )
        {
          noteChange(instancePage, aObjClass, aInsKey, aDb.getThread(), false);
        }
        else
        {
          // The instance no longer exists, treat it as deleted.
          noteChange(null, aObjClass, aInsKey, aDb.getThread(), true);
        }

      }
      catch (BadClassDefinitionException bcdEx)
      {
        oLog.warn("Bad class definition encountered in Declarative Page cache: "
                  + bcdEx.getMessage(), bcdEx);
      }
      catch (DatabaseException de)
      {
        oLog.warn("Unable to open specified instance", de);
      }
    }
  }

  /**
   * Dump.
   *
   * @return Dump of cache entries, as a String.
   */
  public String dump()
  {
    StringBuilder buf = StringBuilderFactory.acquire();
    String rshash;
    int tab;
    String pageName;

    buf.append("DeclarativePageDefinitionCache @ ").append(System.currentTimeMillis()).append(": Enabled = ").append(DeclarativePageConstantsAPI.gEnabled).append("\n");

    if ( DeclarativePageConstantsAPI.gEnabled && !gCache.mIsShutdown)
    {
      mCacheLock.readLock().lock();
      try
      {
        buf.append("Number of definitions loaded: ").append(gCache.mDefinitions.size()).append("\n");
        buf.append("Number of RSL entries: ").append(gCache.mRSLEntries.size()).append("\n");
        buf.append("MRU cache size (max=").append(gCache.mMRUList.getSizeLimit()).append("):").append(gCache.mMRUList.size()).append("\n");
  
        buf.append("MRU pruning age:").append(gCache.mMRUList.getAgeSetting()).append("\n");
  
        buf.append("Definitions:\n");
        Iterator<DeclarativePageDefinition> valueIter = gCache.mDefinitions.values().iterator();
        DeclarativePageDefinition value;
  
        while ( valueIter.hasNext() )
        {
          value = valueIter.next();
          buf.append(value.toString()).append("\n");
        }
  
        buf.append("Ruleset list/page name to instance key associations:\n");
        Iterator<String> pageNameIter = gCache.mRSLEntries.keySet().iterator();
        String name;
  
        while ( pageNameIter.hasNext() )
        {
          name = pageNameIter.next();
          // Splits the pageName$hash key built by buildRSLMapKey into hash and page name for
          // display.
          tab = name.indexOf("$");
          rshash = name.substring(0, tab);
          pageName = name.substring(tab + 1);
        
          String insKey = gCache.getRSLEntry(name, false);
  
          buf.append(rshash).append(" ").append(pageName).append(": ");
    
          // Identity comparison against the shared marker string; an equal string from elsewhere
          // would not match.
          if ( insKey == gEntryNotFound )
            buf.append("(no definition)");
          else
          {
            if ( insKey == null )
              buf.append("(not loaded)");
            else
              buf.append(gCache.mDefinitions.get(insKey));
          }
        
          buf.append("\n");
        }
      }
      finally
      {
        mCacheLock.readLock().unlock();
      }
    }
    return StringBuilderFactory.exchangeForString(buf);
  }
 
  /**
   * Get the definition for the DeclarativePage aPageName in the ruleset list of aThread.
   *
   * @param aThread Must be an engine thread.
   * @param aScope Indicates that the current definition must have the specified scope or it will be ignored.
   * @param aPageName The name of the declarative page.
   * @return The DeclarativePageDefinition, or null if not found or of another scope.
   * @throws PRRuntimeException
   */
  @Override
  public DeclarativePageDefinitionImpl getDefinition(PRThread aThread, DeclarativePageConstantsAPI.Scope aScope,
      String aPageName)
  {
    if ( !DeclarativePageConstantsAPI.gEnabled )
    {
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug("getDefinition(): declarative pages not enabled on this node.");
      }

      return null;
    }
    if ( aScope == DeclarativePageConstantsAPI.Scope.none )
    {
      throw new InvalidParameterException("unknown scope" + aScope, "DeclarativePageDefinitionCache", "getDefinition", "unknown");
    }
    if ( oLog.isDebugEnabled() )
    {
      oLog.debug("getDefinition(): " + aScope + " "
          + aPageName);
    }
    DeclarativePageDefinitionImpl def = gRDPNotFound;
    String dpName = DeclarativePageConstantsImpl.getInstance().getDPNameFromParameterizedDPName(aPageName);
    // hasName also loads and caches the definition, so the lookup below normally hits the cache.
    if ( !hasName(aThread, (IPRRequestor)aThread.getRequestor(), dpName) )
    {
      return null;
    }
    String rsList = getHash((IPRThread)aThread);
    def = lookupDef(dpName, rsList);
    if ( def == null)
    {
      def = gCache.loadDefinition(aThread, dpName, rsList);
    }
    if (def == gRDPNotFound || def == null)
    {
      def = null;
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug("getDefinition(): Not found");
      }
    }
    if ( def != null )
    {
      // Scope must match exactly; Scope.none was rejected above and Scope.any gets no special
      // handling.
      if ( def.getScope() != aScope )  // Not checking aScope = Scope.any or Scope.none by design..
      {
        if ( oLog.isDebugEnabled() )
        {
          oLog.debug("getDefinition(): Wrong scope");
        }
        def = null;
      }
      else if ( oLog.isDebugEnabled() )
      {
        oLog.debug("getDefinition(): Found");
      }
    }

    return def;
  }

  /**
   * Lookup a definition in the cache.
   * 
   * @param aPageName The page name.
   * @param aRsListHash The rule set list hash.
   * @return A DeclarativePageDefinition, the not found marker, or null if not cached or not enabled.
   */
  DeclarativePageDefinitionImpl lookupDef(String aPageName, String aRsListHash)
  {
    if ( !DeclarativePageConstantsAPI.gEnabled || gCache.mIsShutdown)
    {
      return null;
    }

    String cacheKey = buildRSLMapKey(DeclarativePageConstantsImpl.getInstance().filterPageName(aPageName), aRsListHash);
    DeclarativePageDefinitionImpl definition;
    mCacheLock.readLock().lock();
    try
    {
      String insKey = gCache.getRSLEntry(cacheKey);

      // Reference comparison is intended: storeRSLEntry stores the gEntryNotFound constant itself,
      // so identity marks a cached negative result and avoids a database load.
      if ( insKey == gEntryNotFound ) // Just a NOT found marker, indicating RDP_NOT_FOUND
        return gRDPNotFound;

      definition = (DeclarativePageDefinitionImpl)gCache.mDefinitions.get(insKey);
    }
    finally
    {
      mCacheLock.readLock().unlock();
    }
    // Stale definitions are reloaded after the read lock is released, since a reload updates the maps.
    return reloadIfStale(definition);
  }
  
  /**
   * lookupDef
   *
   * @param aInstanceKey aInstanceKey
   * @return a DeclarativePageDefinition
   */
  @Override
  public DeclarativePageDefinition lookupDef(String aInstanceKey)
  {
    if ( !DeclarativePageConstantsAPI.gEnabled || gCache.mIsShutdown)
    {
      return null;
    }

    String cacheKey = aInstanceKey;
    DeclarativePageDefinition def = null;
    mCacheLock.readLock().lock();
    try
    {
      // A plain pzInsKey in multi-tenant mode is resolved first for the current thread's tenant,
      // then for "shared".
      if ( DeclarativePageConstantsAPI.isMTEnv && !isTenantIdInDefinitionsCacheKey(aInstanceKey) )
      {
        // First search based on the tenantId. If not found, then search based on "shared" tenantId.
        // This is a custom data page which has different impl for diff tenant.
        String tenantId = getTenantIdFromCurrentThread();
        if (tenantId != null)
        {
          cacheKey = buildDefinitionsMapKey(aInstanceKey, tenantId);
          def = gCache.mDefinitions.get(cacheKey);
        }
        if ( def == null )
        {
          cacheKey = buildDefinitionsMapKey(aInstanceKey, "shared");
          def = gCache.mDefinitions.get(cacheKey);
        }
      }
      else
      {
        def = gCache.mDefinitions.get(cacheKey);
      }

    }
    finally
    {
      mCacheLock.readLock().unlock();
    }
    // Stale definitions are reloaded after the read lock is released, since a reload updates the maps.
    return reloadIfStale((DeclarativePageDefinitionImpl)def);
  }

  private String getTenantIdFromCurrentThread()
  {
    String tenantId = null;
    PRThread thread = ThreadContainer.get();
    if (thread != null)
    {
      tenantId = ((IPRRequestor)thread.getRequestor()).getTenantName();
      // An empty tenant name is treated like no tenant, so only the "shared" key is tried.
      if (tenantId == null || tenantId.isEmpty())
        tenantId = null;
    }
    return tenantId;
  }

  /**
   * Look up an instance key.
   * 
   * @param aPageName The page name.
   * @param aRsListHash The rule set list hash.
   * @return The instance key, or null if not found or not enabled.
   */
  @Override
  public String lookupInsKey(String aPageName, String aRsListHash)
  {
    if ( !DeclarativePageConstantsAPI.gEnabled || gCache.mIsShutdown)
    {
      return null;
    }

    String dpName = DeclarativePageConstantsImpl.getInstance().getDPNameFromParameterizedDPName(aPageName);
    String rslMapKey = buildRSLMapKey(DeclarativePageConstantsImpl.getInstance().filterPageName(dpName), aRsListHash);

    if ( oLog.isDebugEnabled() )
    {
      oLog.debug("lookup RSL Key : " + rslMapKey);
    }

    mCacheLock.readLock().lock();
    try
    {
      String cacheKey = gCache.getRSLEntry(rslMapKey);
      return (cacheKey != null) ? getPzInsKeyFromDefinitionsCacheKey(cacheKey) : null;
    }
    finally
    {
      mCacheLock.readLock().unlock();
    }
  }

  /**
   * Check boundaries.
   * 
   * @param aName The name of the page, possibly unqualified.
   * @return True if it looks good.
   */
  private boolean checkBoundaries(String aName)
  {
    if ( !DeclarativePageConstantsAPI.gEnabled || gCache.mIsShutdown)
    {
      return false;
    }

    if ( aName == null )
    {
      return false;
    }

    // Trimmed only for these checks; callers keep using the untrimmed name.
    aName = aName.trim();

    if ( aName.length() == 0 )
    {
      return false;
    }

    if ( !PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(aName) )
    {
      return false;
    }

    // With preloading on, a name absent from mGlobalDefinitions is treated as nonexistent without
    // a database lookup; names starting with "Declare_Ref_" are always let through.
    if ( !mGlobalDefinitions.containsKey(aName) && !aName.startsWith("Declare_Ref_") && gPreloadDeclarePageDefinitions )
    {
      return false; // didn't find the definition, don't look further
    }
    else
    {
      return true;
    }
  }

  /**
   * Gets the page name from ruleset mapping key.
   *
   * @param aKey the key
   * @return the page name
   */
  private String getPageNameFromRSLMapKey(String aKey)
  {
    // Cuts at the first '$', so "D_Foo$ab12" yields "D_Foo"; a key with no '$' makes indexOf
    // return -1 and substring throws.
    return aKey.substring(0, aKey.indexOf("$"));
  }

  /**
   * Handle change to a declarative page definition.
   * 
   * It is possible for a single instance being changed to remove multiple definitions if the
   * page name was changed. As such, need to fire off a separate search to pick up ALL
   * possible definitions that should be removed since the removal criteria now is by PAGE
   * NAME, not by INSTANCE KEY.
   * 
   * @param aPageInstance actual page instance if one is available, or null otherwise.
   * @param aInstanceKey Instance key or null.
   * @param aThread The thread evoking the change.
   * @param aIsDeletedInstance true if the instance was deleted
   */
  private void handleDefinitionChange(ClipboardPage aPageInstance, String aInstanceKey, PRThread aThread, boolean aIsDeletedInstance)
  {
    if ( !DeclarativePageConstantsAPI.gEnabled || gCache.mIsShutdown)
    {
      return;
    }

    DeclarativePageDefinition def;

    if ( aInstanceKey == null )
    {
      if ( aPageInstance != null )
      {
        aInstanceKey = aPageInstance.getString("pzInsKey");
      }
    }

    if ( oLog.isDebugEnabled() )
    {
      oLog.debug("handleDefinitionChange(): " + aInstanceKey);
    }

    boolean removedDef = false;
    int rslEntriesRemoved = 0;
    String cacheKey = aInstanceKey;

    if ( DeclarativePageConstantsAPI.isMTEnv )
    {
      // The key is built from the changed instance's tenant, or from the changing thread's tenant
      // when no instance is available, so only that tenant's copy of the definition is removed or replaced.
      String tenantId = (aPageInstance != null)
          ? getTenantNameFromTenantCache(((ClipboardPageAPI)aPageInstance).getTenantId())
          : ((IPRRequestor)aThread.getRequestor()).getTenantName();
      cacheKey = buildDefinitionsMapKey(aInstanceKey, tenantId);
    }

    // A thread holding the read lock cannot take the write lock of a ReentrantReadWriteLock, so
    // without this release the lock call below would block forever; any read lock this thread held
    // is gone afterwards and is not reacquired.
    releaseExistingReadLocksBeforeAcquiringWriteLock();

    mCacheLock.writeLock().lock();

    try
    {
      // Get what is in the cache (in case we've deleted a key or changed the page name of an existing instance).
      String pageName = null;

      // The old definition is removed first so its page name is known even if the change renamed
      // the page.
      def = gCache.mDefinitions.remove(cacheKey);

      if ( def != null )
      {
        pageName = def.getPageName();
        DeclarativePageDefinitionFactory.release(def);
        removedDef = true;
      }
      else if ( aPageInstance != null )
      {
        pageName = aPageInstance.getString("pyPageName");
      }

      if (pageName != null)
      {
        Set cacheKeySet = mGlobalDefinitions.get(pageName);

        if (cacheKeySet != null)
        {
          cacheKeySet.remove(cacheKey);
          if (cacheKeySet.isEmpty())
          {
            mGlobalDefinitions.remove(pageName);
          }
        }

        // Keys are copied to an array so entries can be removed from mRSLEntries while iterating.
        Object[] keys = ObjectArrayFactory.acquire(gCache.mRSLEntries.size());

        gCache.mRSLEntries.keySet().toArray(keys);

        try
        {
          for ( int i = 0; i < keys.length; i++ )
          {
            String key = (String)keys[i];

            if ( key != null )
            {
              // Now check specifically for the page name.
              if ( DeclarativePageConstantsImpl.getInstance().filterPageName(getPageNameFromRSLMapKey(key)).equals(pageName) )
              {
                gCache.removeRSLEntry(key);
                rslEntriesRemoved++;
              }
            }
          }
        }
        finally
        {
          ObjectArrayFactory.release(keys);
        }
      }

      if ( !aIsDeletedInstance )
      // the existing instance was changed, cache the new version
      {
        // Without preloading the new version is not cached here; it is loaded on the next lookup.
        if ( gPreloadDeclarePageDefinitions )
        {
          Set<String> cacheKeys = null;
          // aPageInstance is dereferenced for a non-delete change; the system-pulse path only
          // passes non-null pages with a false delete flag.
          DeclarativePageDefinition dpDef = DeclarativePageDefinitionFactory.acquire(aPageInstance, aThread);

          // The key is filed under the new definition's page name, which differs from pageName
          // after a rename.
          String newPageName = dpDef.getPageName();
          if ( (cacheKeys = mGlobalDefinitions.get(newPageName)) == null )
          {
            cacheKeys = new HashSet<String>();
            mGlobalDefinitions.put(newPageName, cacheKeys);
          }
          cacheKeys.add(cacheKey);
          mDefinitions.put(cacheKey, dpDef);

          mRuleDefChangedCount++;
        }
      }
    }
    finally
    {
      mCacheLock.writeLock().unlock();
    }

    if (oLog.isDebugEnabled())
    {

      if (removedDef || rslEntriesRemoved > 0)
      {
        String logMessage = String.format("update/delete to decl page definition '%s' caused it to be removed " +
            "from cache along with '%s' RSL entries.",
            cacheKey, rslEntriesRemoved);

        if (oLog.isTraceEnabled())
        {
          oLog.trace(logMessage, new Throwable());
        }
        else
          oLog.debug(logMessage);
      }
    }
  }


  /**
   * handleExecutableRuleChange
   * @param aInstance a ClipboardPage, or null if the instance was deleted
   * @param aObjClass String
   * @param aPzInsKey the instance key
   * @param aIsDelete boolean
   * @param aThread a PRThread instance
   */
  private void handleExecutableRuleChange(ClipboardPage aInstance, String aObjClass, String aPzInsKey, boolean aIsDelete,
                                          PRThread aThread)
  {
    if ( !DeclarativePageConstantsAPI.gEnabled || gCache.mIsShutdown)
    {
      return;
    }

    String changedInsKey = aInstance != null ? aInstance.getString("pzInsKey") : aPzInsKey;

    if ( oLog.isDebugEnabled() )
    {
      oLog.debug("noting change to executable rule: " + changedInsKey);
    }

    // Placeholder; every class routed here by noteChange sets a real property name below.
    String ruleNameProperty = "propertyName";  // won't ever be used
    String productVersionForApp = null;

    String ruleName = null;
    if ( aObjClass.equals("Rule-Obj-Activity") )
    {
      ruleNameProperty = "pyActivityName";
    }
    else if ( aObjClass.equals("Rule-Obj-When") )
    {
      ruleNameProperty = "pyBlockName";
    }
    else if ( aObjClass.equals("Data-Admin-Operator-AccessGroup") )
    {
      ruleNameProperty = "pyAccessGroup";
    }
    else if ( aObjClass.equals("Rule-Application") )
    {
      ruleNameProperty = "pyProductName";
      productVersionForApp = "pyProductVersion";
    }
    else if ( aObjClass.equals("Rule-Obj-Model") )
    {
      ruleNameProperty = "pyModelName";
    }
    else if ( aObjClass.equals("Rule-Obj-Report-Definition") )
    {
      ruleNameProperty = "pyStreamName";
    }
    else if ( aObjClass.startsWith("Rule-Connect-") )
    {
      ruleNameProperty = "pyServiceName";
    }

    if ( aInstance != null )
    {
      // For applications the name is product name followed directly by version, for example
      // "MyApp" and "01.01.01" give "MyApp01.01.01", matching entries in getAppNames.
      ruleName = aInstance.getStringIfPresent(ruleNameProperty) + (productVersionForApp != null ? aInstance.getStringIfPresent(productVersionForApp) : "");
    }
    else
    {
      // This instance was deleted
      ClassDefinition classDef = aThread.getDatabase().getClassDef(aObjClass);
      ruleName = PREngineProvider.getData().getInstanceName().getInsNameFromHandle(classDef, aPzInsKey);
    }

    // initialize string buffer only for info level logging since we will dump the rules that were removed
    StringBuilder buff = null;
    if ( oLog.isInfoEnabled() )
    {
      buff = StringBuilderFactory.acquire(256);
    }

    // Same ordering as in handleDefinitionChange: drop this thread's read holds first, or the
    // write lock below can never be obtained.
    releaseExistingReadLocksBeforeAcquiringWriteLock();

    mCacheLock.writeLock().lock();

    try
    {
      // Snapshot of keys; definitions are only marked stale, not removed, so later lookups reload
      // them through reloadIfStale.
      Object[] keys = ObjectArrayFactory.acquire(gCache.mDefinitions.size());

      gCache.mDefinitions.keySet().toArray(keys);

      try
      {
        for ( int i = 0; i < keys.length; i++ )
        {
          String key = (String)keys[i];

          if ( key != null )
          {
            DeclarativePageDefinitionImpl dfd = (DeclarativePageDefinitionImpl)gCache.mDefinitions.get(key);

            if ( dfd != null )
            {
              boolean invalidateDef = false;

              // The activity may be used as a data source or as the post activity
              if ( aObjClass.equals("Rule-Obj-Activity") )
              {
                List<DataSourceContainer> dataSourceList = dfd.getMdataSourceList();
                if ( dataSourceList != null && dataSourceList.size() != 0 )
                {
                  for ( DataSourceContainer dataSourceContainer : dataSourceList )
                  {
                    if ( ruleName.equals(dataSourceContainer.getDataSource()) )
                    {
                      invalidateDef = true;
                      break;
                    }
                  }
                }

                if ( !invalidateDef )
                {
                  if ( ruleName.equals(dfd.getPostActivityName()) )
                  {
                    invalidateDef = true;
                  }
                }
              }

              else if ( aObjClass.equals("Rule-Obj-Model") || aObjClass.equals("Rule-Obj-Report-Definition") ||
                        aObjClass.startsWith("Rule-Connect-") )
              {
                List<DataSourceContainer> dataSourceList = dfd.getMdataSourceList();
                if ( dataSourceList != null && dataSourceList.size() != 0 )
                {
                  for ( DataSourceContainer dataSourceContainer : dataSourceList )
                  {
                    if ( dataSourceContainer.getActivityParameters().containsValue(ruleName) )
                    {
                      invalidateDef = true;
                      break;
                    }
                  }
                }
              }

              else if ( aObjClass.equals("Rule-Obj-When") )
              {
                if (dfd.useWhen() && dfd.getWhen().equals(ruleName))
                {
                  invalidateDef = true;
                }
                else
                {
                  // Could equal the when rule qualifier of the data source
                  List<DataSourceContainer> dataSourceList = dfd.getMdataSourceList();
                  // The when qualifier of data sources is checked only when there is more than one
                  // data source.
                  if ( dataSourceList != null && dataSourceList.size() > 1 )
                  {
                    for ( DataSourceContainer dataSourceContainer : dataSourceList )
                    {
                      if ( ruleName.equals(dataSourceContainer.getWhenRule().getString("pyBlockName")) )
                      {
                        invalidateDef = true;
                        break;
                      }
                    }
                  }
                }

              }

              else if ( aObjClass.equals("Data-Admin-Operator-AccessGroup") )
              {
                if ( ruleName.equals(dfd.getAccessGroup()))
                {
                  invalidateDef = true;
                }
              }

              else if ( aObjClass.equals("Rule-Application") )
              {
                if ( dfd.getAppNames() != null && !dfd.getAppNames().isEmpty() )
                {
                  if ( dfd.getAppNames().contains(ruleName) )
                  {
                    invalidateDef = true;
                  }
                }

                // Definition has a role list but failed to initialize
                else if ( dfd.getLoadingRoleList() != null && dfd.getInitializationException() != null )
                {
                  invalidateDef = true;
                }
              }


              if ( invalidateDef )
              {
                dfd.markStale();

                if ( buff != null )
                {
                  if ( buff.length() > 0 )                  {
                    buff.append(", ");
                  }
                  else {
                    buff.append(" ");
                  }

                  buff.append(key);
                }
              }

            }
          }
        }
      }
      finally
      {
        ObjectArrayFactory.release(keys);
      }
    }
    finally
    {
      mCacheLock.writeLock().unlock();
    }

    if ( oLog.isInfoEnabled() )
    {
      // buff is non-null here because it was created under the same isInfoEnabled check, unless
      // the log level changed in between.
      if ( buff.length() > 0 )
      {
        String logMessage = String.format("update/delete of instance '%s' caused the following decl page " +
            "defs to be removed from the cache:'%s'",
            changedInsKey, StringBuilderFactory.exchangeForString(buff));

        if (oLog.isTraceEnabled())
          oLog.trace(logMessage, new Throwable());
        else
          oLog.info(logMessage);
      }
      else
        StringBuilderFactory.release(buff);
    }
  }


  /**
   * rolesAreDifferent - return true if the roleList changed from existingRoleList
   * @param existingRoleList List of Strings
   * @param newRoleListProp Clipboard Property list
   * @return true if they are different
   */
  @SuppressWarnings("unused")
  private boolean rolesAreDifferent(List<String> existingRoleList, ClipboardProperty newRoleListProp)
  {
    if (existingRoleList == null || newRoleListProp == null || existingRoleList.size() != newRoleListProp.size())
    // something is not initialized correctly
    {
      return true;
    }
    else
    {
      boolean areDifferent = false;
      for (int i = 0; i < existingRoleList.size(); i++)
      {
        if (!existingRoleList.get(i).equalsIgnoreCase(newRoleListProp.getStringValue(i + 1)))
        {
          areDifferent = true;
          break;
        }
      }

      return areDifferent;
    }
  }


  /**
   * Builds the rsl map key.
   *
   * @param aPageName the page name
   * @param aRsListHash the a rs list hash
   * @return the string
   */
  private String buildRSLMapKey(String aPageName, String aRsListHash)
  {
    // Key shape is pageName$hash, for example "D_Foo" and "ab12" give "D_Foo$ab12";
    // getPageNameFromRSLMapKey and dump split on the first '$', so a page name must not contain
    // '$'.
    return StringUtils.concat(0, aPageName, "$", aRsListHash);
  }

  /**
   * Constructor.
   */
  private DeclarativePageDefinitionCacheImpl()
  {
    // Use the event system
    EventBus.subscribe(ShutdownEvent.class, this);
  }

  /**
   * Event handler for when the system fires a shutdown event. Note that this event
   * is fired multiple times during various steps of a node shutdown.
   *
   * @param aEvent the a event
   */
  @Override
  public void onEvent(Object aEvent)
  {
    if ( aEvent instanceof ShutdownEvent )
    {
      ShutdownEvent shutdownEvent = (ShutdownEvent)aEvent;
      String reason = shutdownEvent.getReason();
      // Shutdown fires several events; only "prepare_to_stop" sets the flag, after which every
      // lookup returns not found or null.
      if ("prepare_to_stop".equals(reason)) {
        mIsShutdown = true;
      }
    }
  }

  /**
   * Get the instance key corresponding to the specified RSL entry key.
   * As a side effect, move the item to the head of the MRU list to avoid purging it. 
   * 
   * @param aKey The RSL entry key.
   * @return The insance key of the matching page name/rule set list, or null.
   */
  private String getRSLEntry(String aKey)
  {
    return getRSLEntry(aKey, true);
  }

  /**
   * Get the instance key corresponding to the specified RSL entry key. 
   * 
   * @param aKey The RSL entry key.
   * @param aTouch If true, then will also perform a "touch" to keep the entry from being pruned.
   * @return The insance key of the matching page name/rule set list, or null.
   */
  private String getRSLEntry(String aKey, boolean aTouch)
  {
    RSLEntry entry = (RSLEntry)mRSLEntries.get(aKey);

    if ( entry != null )
    {
      if ( aTouch )
      {
        entry.touch();
      }

      return entry.getDefinition();
    }

    return null;
  }


  /**
   * Load definition and cache it.
   * 
   * @param aThread The thread.
   * @param aPageName The page name.
   * @param aRsListHash the a rs list hash
   * @return The definition.
   */
  private DeclarativePageDefinitionImpl loadDefinition(PRThread aThread, String aPageName, String aRsListHash)
  {
    DeclarativePageDefinitionImpl def = null;
    String cacheKey = null;
    String filteredPageName = DeclarativePageConstantsImpl.getInstance().filterPageName(aPageName) ;

    // Try to load...or re-load
    releaseExistingReadLocksBeforeAcquiringWriteLock();
    // The write lock makes loading exclusive, so two threads never build and store the same
    // definition at the same time.
    mCacheLock.writeLock().lock();

    try
    {
      if ( !DeclarativePageConstantsAPI.gEnabled )
      {
        return gRDPNotFound;
      }

      //Must not have multiple threads trying to load/re-load the same definition at same time.. 

      if ( gDeclarePagesSupported )
      {
        if (gPreloadDeclarePageDefinitions )
        {
          ClassDefinition classDef = aThread.getDatabase().getClassDef("Rule-Declare-Pages");

          Collection candidateCollection = null;

          Set<String> potentialInsKeys = mGlobalDefinitions.get(filteredPageName);
          RulesetList rslList = ((IAuthorization)aThread.getAuthorization()).getRuleSets();

          String currentTenant = null;
          if (DeclarativePageConstantsAPI.isMTEnv)
          {
            currentTenant = ((IPRRequestor)aThread.getRequestor()).getTenantName();
          }

          RuleResolutionCandidates candidates = PREngineProvider.getData().getCacheContainer().getRRInfoIfCached(classDef,
              StringUtils.toUpperCase(null, aPageName), rslList, aRsListHash, (EngineDatabase)aThread.getDatabase());

          // Cached rule resolution results are preferred; otherwise candidates are built from the
          // preloaded definitions for this page name.
          if (candidates != null && candidates.getCandidates() != null)
            candidateCollection = candidates.getCandidates();
          else if (potentialInsKeys != null)
          {
            try
            {
              List<RuleCandidate> firstLevelCandidates = new ArrayList<RuleCandidate>();
              for (String potentialKey : potentialInsKeys)
              {
                if (DeclarativePageConstantsAPI.isMTEnv && isTenantIdInDefinitionsCacheKey(potentialKey))
                {
                  String tenantID = getTenantIdFromDefinitionsCacheKey(potentialKey);
                  // Tenant-qualified keys of other tenants are skipped; only the current tenant's
                  // and shared copies are candidates.
                  if (!tenantID.equals(currentTenant) && !tenantID.equals("shared"))
                  {
                    continue; //skip this if we don't have custom data page instance for current tenant.
                  }
                }
                RuleCandidate potentialRuleCandidate = (RuleCandidate)mDefinitions.get(potentialKey);
                if (potentialRuleCandidate == null)
                {
                  // A key in mGlobalDefinitions with no matching mDefinitions entry is skipped
                  // rather than failing the load.
                  oLog.warn("Found an inconsistent cache entry in DeclarativePageDefinitionCacheImpl.");
                  continue;
                }
                firstLevelCandidates.add(potentialRuleCandidate);
              }

              FirstLevelCandidateResults<RuleCandidate> results = null;

              try
              {
                results = PREngineProvider.getData().borrowFirstLevelCandidateResults(firstLevelCandidates, rslList, (EngineClassDefinition.I)classDef, true);
                candidateCollection = (results.getAcceptedCount() > 0) ?
                    new ArrayList<RuleCandidate>(results.getInternalCollection()) : Collections.<RuleCandidate> emptyList();
              }
              finally
              {
                if (results != null)
                  PREngineProvider.getData().releaseFirstLevelCandidatesObject(results);
              }
            }
            catch (DatabaseException ex)
            {
              throw new PRRuntimeException("caught DatabaseException while trying to open Rule-Declare-Pages " + aPageName + ": " + ex.getMessage());
            }
          }

          // The last candidate wins
          RuleCandidate instance = null;
          if (candidateCollection != null && candidateCollection.size() > 0)
          {
            Iterator iter = candidateCollection.iterator();
            // Only the last candidate in iteration order is kept.
            while (iter.hasNext())
            {
              instance = (RuleCandidate)iter.next();
            }
          }

          if ( instance != null )
          {
            // A blocked rule raises an exception instead of being cached as not found.
            if ( "Blocked".equals(instance.getAvailability()))
            {
              throw new PRDeclarePageException(String.format("DataPage '%s' availability is '%s'.",
                  filteredPageName, instance.getAvailability()));
            }
            else 
            {
              cacheKey = instance.getHandle();
              // Handles without a tenant suffix are tried for the current tenant first, then
              // "shared".
              if (DeclarativePageConstantsAPI.isMTEnv && !isTenantIdInDefinitionsCacheKey(cacheKey))
              {
                // First search with the current tenant(based on tenant id), if not found then proceed with shared..
                cacheKey = buildDefinitionsMapKey(cacheKey, currentTenant);
                def = (DeclarativePageDefinitionImpl)mDefinitions.get(cacheKey);

                if ( def == null )
                {
                  cacheKey = buildDefinitionsMapKey(instance.getHandle(), "shared");
                  def = (DeclarativePageDefinitionImpl)mDefinitions.get(cacheKey);
                }
              }
              else // single tenant or tenant-specific data page
              {
                def = (DeclarativePageDefinitionImpl)mDefinitions.get(cacheKey);
              }
              
              def = reloadIfStale(def);
            }
          }
        } // preloadDeclarePage is ON
        else
        {
          // Without preloading, the definition is read directly by class and page name.
          HashStringMap keys = new HashStringMap();
          keys.putString("pxObjClass", "Rule-Declare-Pages");
          keys.putString("pyPageName", filteredPageName);

          ClipboardPage instance = null;
          try
          {
            instance = aThread.getDatabase().open(keys, false);
          }
          catch ( DatabaseException ex )
          {
            throw new PRRuntimeException("caught DatabaseException while trying to open Rule-Declare-Pages " + aPageName + ": " + ex.getMessage());
          }

          if ( instance != null )
          {
            cacheKey = instance.getString("pzInsKey");
            
            if (DeclarativePageConstantsAPI.isMTEnv)
            {
              // cacheKey is the pzInskey of the definition found. Build custom key with cacheKey/tenantId to store in the definitions cache.
              String tenantId = getTenantNameFromTenantCache(((ClipboardPageAPI) instance).getTenantId());
              cacheKey = buildDefinitionsMapKey(cacheKey, tenantId);
            }

            if ( oLog.isDebugEnabled() )
            {
              oLog.debug("loadAndCacheDefinition(): Found " + cacheKey + " in " + instance.getString("pyRuleSet") + ":" + instance.getString("pyRuleSetVersion"));
            }

            // Just in case some other thread already re-loaded it.
            def = (DeclarativePageDefinitionImpl)gCache.mDefinitions.get(cacheKey);

            if ( def == null || def.isStale() )
            {
              logStaleDefinition(def);
              
              def = DeclarativePageDefinitionFactory.acquire(instance, aThread);

              Set<String> insKeys = null;

              if ( (insKeys = mGlobalDefinitions.get(filteredPageName)) == null )
              {
                insKeys = new HashSet<String>();
                mGlobalDefinitions.put(filteredPageName, insKeys);
              }
              insKeys.add(cacheKey);

              gCache.mDefinitions.put(cacheKey, def);

              mRuleDefChangedCount++;
            }
          }
        }
      } // end of gDeclarePagesSupported

      if ( def == null )
      {
        if ( oLog.isDebugEnabled() )
        {
          oLog.debug("loadAndCacheDefinition(): Not found.");
        }
        def = gRDPNotFound;
        // The negative result is cached under the marker key so later lookups for this page name
        // and ruleset hash return gRDPNotFound without another load.
        cacheKey = gEntryNotFound;
      }

      // Store the association either way, as it will help us figure out changes as well.
      storeRSLEntry(buildRSLMapKey(filteredPageName, aRsListHash), cacheKey);
    }
    finally
    {
      mCacheLock.writeLock().unlock();
    }

    if (oLog.isInfoEnabled())
    {
      String logMessage;

      if (def == gRDPNotFound)
        logMessage = String.format("loadDefinition(): page named '%s' not found.", aPageName);
      else
        logMessage = String.format("loadDefinition(): '%s'", def.toString());

      if (oLog.isTraceEnabled())
        oLog.trace(logMessage, new Throwable());
      else
        oLog.info(logMessage);
    }

    return def;
  }

  private String getTenantNameFromTenantCache(String tenantHash)
  {
    ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(tenantHash);
    if (tenantInfo == null) {
      if (oLog.isWarnEnabled()) {
        oLog.warnForced("Tenant Info found null from Tenant cache for Hash : " + tenantHash + ". Proceeding with shared.");
      }
      // Unknown tenant hashes fall back to the "shared" tenant, so such definitions are keyed as
      // KEY!shared.
      return "shared";
    }
    return tenantInfo.getTenantName();
  }

  /**
   * loadDefinitionByInsKey
   * @param aThread thread
   * @param aHandle the instance key
   * @return an instance of the definition
   */
  @Override
  public DeclarativePageDefinitionImpl loadDefinitionByInsKey(PRThread aThread, String aHandle)
  {
    ClipboardPage instance = null;
    DeclarativePageDefinitionImpl def = null;
    
    String pzInskey = getPzInsKeyFromDefinitionsCacheKey(aHandle);

    try
    {
      // The tenant suffix is removed first because the database key is the plain pzInsKey.
      instance = aThread.getDatabase().open(pzInskey, true);
    }
    catch (DatabaseException ex)
    {
      throw new PRRuntimeException("caught DatabaseException while trying to open Rule-Declare-Pages by handle " + pzInskey + ": " + ex.getMessage());
    }

    if ( instance != null )
    {
      String cacheKey = instance.getString("pzInsKey");
      if (DeclarativePageConstantsAPI.isMTEnv)
      {
        // cacheKey is the pzInskey of the definition found. Build custom key with cacheKey/tenantId to store in the definitions cache.
        String tenantId = getTenantNameFromTenantCache(((ClipboardPageAPI)instance).getTenantId());
        cacheKey = buildDefinitionsMapKey(cacheKey, tenantId);
      }

      if ( oLog.isDebugEnabled() )
      {
        oLog.debug("loadDefinitionByInsKey(): Found " + cacheKey + " in " + instance.getString("pyRuleSet") + ":" + instance.getString("pyRuleSetVersion"));
      }

      releaseExistingReadLocksBeforeAcquiringWriteLock();
      mCacheLock.writeLock().lock();
      try
      {
        // Just in case some other thread already re-loaded it.
        def = (DeclarativePageDefinitionImpl)gCache.mDefinitions.get(cacheKey);

        if ( def == null || def.isStale() )
        {
          logStaleDefinition(def);

          def = DeclarativePageDefinitionFactory.acquire(instance, aThread);

          String dpName = def.getPageName();
          Set<String> insKeys = null;

          if ( (insKeys = mGlobalDefinitions.get(dpName)) == null )
          {
            insKeys = new HashSet<String>();
            mGlobalDefinitions.put(dpName, insKeys);
          }
          insKeys.add(cacheKey);
          gCache.mDefinitions.put(cacheKey, def);
          mRuleDefChangedCount++;
        }
      }
      finally
      {
        mCacheLock.writeLock().unlock();
      }
    }

    return def;
  }
    
  /**
   * Gets the pzInskey from the definitions map key for custom data pages.
   *
   * @param pzInskey the cache key
   * @return the pzInsKey from definitions cache key
   */
  private String getPzInsKeyFromDefinitionsCacheKey(String pzInskey)
  {
    if ( DeclarativePageConstantsAPI.isMTEnv &&  isTenantIdInDefinitionsCacheKey(pzInskey) )
    {
      // Strips the tenant suffix, for example "KEY!acme" gives "KEY"; outside multi-tenant mode
      // keys are returned unchanged.
      return pzInskey.substring(0, pzInskey.indexOf("!"));
    }
    return pzInskey;
  }

  /**
   * Remove an entry from the cache by specified entry key.
   * 
   * @param aKey The entry key to remove.
   */
  private void removeRSLEntry(String aKey)
  {
    RSLEntry entry = (RSLEntry)mRSLEntries.remove(aKey);

    // entry may be null when the key was already gone.
    mMRUList.remove(entry);
  }

  /**
   * Store the association between a page name, rule set list, and instance key. 
   * 
   * @param aKey The RSL entry key.
   * @param aValue The insance key of the matching page name/rule set list, or null.
   */
  private void storeRSLEntry(String aKey, String aValue)
  {
    // Each store adds to the MRU list, which bounds the number of ruleset associations and governs
    // pruning.
    RSLEntry entry = new RSLEntry(aKey, aValue);
    mRSLEntries.put(aKey, entry);
    mMRUList.add(entry);
  }

  /**
   * Gets the data sources.
   *
   * @param aInstanceKey the a instance key
   * @return the data sources
   */
  @Override
  public StringMap[] getDataSources(String aInstanceKey)
  {
    mCacheLock.readLock().lock();

    try
    {
      DeclarativePageDefinitionImpl def = (DeclarativePageDefinitionImpl)gCache.mDefinitions.get(aInstanceKey);

      if ( def == null )
        return null;

      return def.getDataSources();
    }
    finally
    {
      mCacheLock.readLock().unlock();
    }
  }
  
  /**
   * Gets a not found definition.
   * @return a not found definition
   */
  @Override
  public DeclarativePageDefinition getNotFoundDefinition()
  {
    return gRDPNotFound;
  }
  
  /**
   * Gets the rule def changed count
   * @return the rule def changed count
   */
  @Override
  public int getRuleDefChangedCount()
  {
    return mRuleDefChangedCount;
  }
  
  /**
   * Gets the data page definition metrics 
   * @return the data page definition metrics 
   */
  @Override
  public List<DataPageDefinitionMetrics> getDataPageDefinitionMetrics()
  {
    List<DataPageDefinitionMetrics> dataPageDefinitionMetricsBeans = new ArrayList<DataPageDefinitionMetrics>();
    
    if ( !DeclarativePageConstantsAPI.gEnabled || gCache.mIsShutdown )
    {
      return dataPageDefinitionMetricsBeans;
    }
    
    mCacheLock.readLock().lock();
    try
    {
      Iterator<DeclarativePageDefinition> valueIter = gCache.mDefinitions.values().iterator();
      DeclarativePageDefinitionImpl value;

      while ( valueIter.hasNext() )
      {
        value = (DeclarativePageDefinitionImpl)valueIter.next();
        dataPageDefinitionMetricsBeans.add(value.getMetricsBean());
      }      
    }
    finally
    {
      mCacheLock.readLock().unlock();
    }
    
    return dataPageDefinitionMetricsBeans;      
  }
  
  /**
   * This method releases existing read locks before acquiring a write lock in the same thread.
   */
  void releaseExistingReadLocksBeforeAcquiringWriteLock()
  {
    try
    {
      // Release existing read locks held by the thread as the thread is trying to acquire a write lock,
      // which cannot be acquired while this thread still holds read locks.
      int readHoldCount = mCacheLock.getReadHoldCount();
      if (readHoldCount > 0)
      {
        // Each read hold must be released once; for example a hold count of 2 (nested lookups)
        // needs two unlock calls before the write lock can be granted.
        for (int count = readHoldCount; count > 0; count--)
        {
          mCacheLock.readLock().unlock();
        }

        String message = String.format("Thread '%s' was holding '%s' read locks for '%s' and will now attempt to acquire a write lock",
          Thread.currentThread().getName(), readHoldCount, getRequestorThreadInfo());
        oLog.infoForced(message, new Exception());
      }
    } 
    catch (Exception e)
    {
      oLog.error("Exception occurred while trying to unlock read locks by the current thread " + e);
    }
  }
  
  /**
   * Gets the requestor thread info.
   *
   * @return the string
   */
  public static String getRequestorThreadInfo()
  {
    PRThread prThread = ThreadContainer.get();
    PRRequestor prRequestor = null;
    String threadName = null, requestorId = null;
    if (prThread != null)
    {
      threadName = prThread.getName();
      prRequestor = prThread.getRequestor();
      if (prRequestor != null)
        requestorId = prRequestor.getId();
    }
    return String.format("PRThread name: '%s' PRRequestor id : '%s'", threadName, requestorId);
  }

  /**
   * If the existing RDP definition is marked stale, reload the definition from the DB
   * and return the fresh one
   * @param definition the definition
   * @return the existing one or reloaded one
   */
  private DeclarativePageDefinitionImpl reloadIfStale(DeclarativePageDefinitionImpl definition)
  {
    if (definition != null && definition.isStale())
    {
      logStaleDefinition(definition);
      // Reload runs on the current thread's context; if there is none, reloadDefinition returns
      // null and the caller treats the entry as absent.
      return reloadDefinition(ThreadContainer.get(), definition.getKey());
    }
    else
      return definition;
  }
  

  private void logStaleDefinition(DeclarativePageDefinitionImpl definition)
  {
  if (oLog.isDebugEnabled())
    if (definition != null && definition.isStale())
    {
    oLog.debug("Reloading the definition {} as it is marked stale", definition.getKey());
    }
  }
  /**
   * Re-load the instance of Rule-Declare-Pages from the database 
   * @param aThread : PRThread Instance
   * @param pzInsKey : Key of the definition to reload
   * @return newDefinition
   */
  private DeclarativePageDefinitionImpl reloadDefinition(PRThread aThread, String pzInsKey)
  {
    if (aThread == null)
    {
    oLog.error(String.format("PRThread instance is null, this should not happen. Stacktrace : %n %s", 
              new Exception().getStackTrace()));
      return null;
    }

    ClipboardPage rdpInstance;
    try
    {
      rdpInstance = aThread.getDatabase().open(pzInsKey, true);
    }
    catch (DatabaseException ex)
    {
    throw new PRRuntimeException("Caught DatabaseException while trying to open Rule-Declare-Pages by handle "
        + "while reloading the definition " + pzInsKey + ": " + ex.getMessage());
    }
    DeclarativePageDefinitionImpl newDefinition = null;
    if (rdpInstance != null)
    {
      newDefinition = DeclarativePageDefinitionFactory.acquire(rdpInstance, aThread);

      String dpName = newDefinition.getPageName();
      Set<String> insKeys = null;

      releaseExistingReadLocksBeforeAcquiringWriteLock();
      mCacheLock.writeLock().lock();
      try
      {
        insKeys = mGlobalDefinitions.computeIfAbsent(dpName, k -> new HashSet<String>());

        mGlobalDefinitions.put(dpName, insKeys);
        insKeys.add(pzInsKey);

        // Stored under the definition's own key, which may already carry a tenant suffix from the
        // cache key.
        gCache.mDefinitions.put(pzInsKey, newDefinition);

        mRuleDefChangedCount++;
      }
      finally
      {
        mCacheLock.writeLock().unlock();
      }
    }
    return newDefinition;
  }
  
}
