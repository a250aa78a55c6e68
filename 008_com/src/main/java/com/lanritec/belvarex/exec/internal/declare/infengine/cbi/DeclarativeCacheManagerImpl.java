/*
 * Keeps the declarative caches of one tenant: a global cache of declarative classes, runtime
 * caches shared per authorization key, a pool of runtime class cores shared by digest, and lookup
 * maps, loaded lazily from System-Declare-Changes rows, that say which properties, decision rules
 * and when rules declaratives use. Rule saves, deletes and pulses reach noteChangeInternal or
 * noteDecChgChange, which consult those maps to decide whether to clean up global and runtime
 * entries. mLock guards the maps; reset and clearDecisionRuleLookupMaps drop them so the next
 * query reloads. A tenant manager's maps fall back to the shared manager's through DCMTenantMap
 * and DCMTenantSet, and Builder wires the collaborators.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.google.common.collect.Sets;
import com.lanritec.belvarex.common.DictionaryName;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.BaseRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheClassDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.exec.internal.PRExecProviderImpl;
import com.lanritec.belvarex.exec.internal.declare.DeclareChangesHelperImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.InferenceEngineImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.TriggerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.VariableChangeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.declarativecache.DeclarativeRulesProvider;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DeclarativeCacheManagerImpl implements DeclarativeCacheManager
{
  /**
   * Registering at class load records this class's revision identifier with ModuleVersion.
   */
  private final static String VERSION =
          ModuleVersion.register(
                  "$Id: DeclarativeCacheManagerImpl.java 143546 2015-07-09 09:06:12Z devuser $"); //$NON-NLS-1$

  static final LogHelper oLog = new LogHelper(DeclarativeCacheManagerImpl.class);

  /**
   * Pseudo cache key for the global cache: listCaches reports the global cache under it, and
   * getCacheDetail and getCacheClassDetail send a request with this key to mGlobalCache instead of
   * looking it up in gRuntimeCaches.
   */
  private final static String GLOBAL_CACHE_KEY = "_global";

  /**
   * Debug text logged when a change to a shared-tenant rule is seen in a multi-tenant environment;
   * noteChangeInternal follows it with clearAllTenantDCMsExceptSharedDCM, while noteDecChgChange
   * only logs it and clears nothing further.
   */
  private final static String BIG_HAMMER_MSG = "Big hammer for now!, Currently something is changing in DCM of Shared layer in MT environment, all the tenant DCMs will be reset. This will introduce big performance hit, but it is implemented knowingly as a short term fix";
  /**
   * Reads every System-Declare-Changes row with the six columns that
   * initializeDeclarativeReferencingInfo consumes; the quoted aliases make each result page carry
   * exactly these property names. Used when the environment is not multi-tenant.
   */
  private static final String gSharedHelperCachesQuery = "select pxChangeType as \"pxChangeType\", pxChangeProperty AS \"pxChangeProperty\" , pxChangePurpose as \"pxChangePurpose\", pxRuleObjClass as \"pxRuleObjClass\", pxChangeObjClass as \"pxChangeObjClass\", pxRuleKey as \"pxRuleKey\"  from {Class:System-Declare-Changes}";
  /**
   * Multi-tenant form of the query: it also returns pzTenantId and keeps only rows of the current
   * tenant or of 'shared'. The tenant value is substituted from the pzSDCQueryInsertsPage page,
   * which initializeDeclarativeReferencingInfo creates just before the query and removes right
   * after it.
   */
  private static final String gMTHelperCachesQuery = "select pxChangeType as \"pxChangeType\", pxChangeProperty AS \"pxChangeProperty\" , pxChangePurpose as \"pxChangePurpose\", pxRuleObjClass as \"pxRuleObjClass\", pxChangeObjClass as \"pxChangeObjClass\", pxRuleKey as \"pxRuleKey\", pzTenantId as \"pzTenantId\" from {Class:System-Declare-Changes}  where (pzTenantId = {pzSDCQueryInsertsPage.pzTenantId} or pzTenantId = 'shared')";

  /**
   * Deadline in epoch milliseconds for the next full reset. Long.MAX_VALUE means none is
   * scheduled; setNextInvalidationTimeStamp sets it and resetIfNeeded swaps an expired value back
   * to Long.MAX_VALUE.
   */
  private AtomicLong resetAtTime = new AtomicLong(Long.MAX_VALUE);

  private final GlobalCache mGlobalCache;
  private final DescribeUtilsImpl mDescribeUtils;
  private final ProcessingSupportImpl mProcessingSupport;
  private final InferenceEngineImpl mInferenceEngineImpl;
  private final DeclareChangesHelperImpl mDeclareChangesHelperImpl;
  private final TriggerImpl mTriggerImpl;
  private final ConfigReader mConfigReader;
  private final TenantIdentifier mTenantId;

  /**
   * Runtime caches keyed by the encoded ruleset list from getAuthorizationKey, so requestors with
   * the same key share one entry. Access is guarded by synchronizing on this map; reset and
   * noteChangeInternal take it while already holding the mGlobalCache monitor.
   */
  private final Map<String, RuntimeCacheImpl> gRuntimeCaches = new HashMap<>();
  /**
   * Pool of runtime class cores keyed by digested key, letting runtime caches share identical
   * cores through exchangeRuntimeDeclarativeClassForCachedInstance. Guarded by its own monitor;
   * where reset and unsafeReset nest it, it is taken inside the gRuntimeCaches monitor.
   */
  private final Map<String, RuntimeDeclarativeClassCore> gRDCPool = new HashMap<>();

  /**
   * Set when the System-Declare-Changes class or its required properties are unusable, or when the
   * lookup query returns no rows. While set, loading is not attempted and queries give their
   * fallback answers; noteMetaCacheTablesAndClassesReady clears it so the next query tries again.
   */
  private AtomicBoolean mDeclarativeInfoDisabled = new AtomicBoolean(false);
  /**
   * True once the lookup maps below hold loaded data. Until then query methods give fallback
   * answers; clearDecisionRuleLookupMaps sets it back to false so the next query reloads.
   */
  private AtomicBoolean mDeclarativeInfoInitialized = new AtomicBoolean(false);

  /**
   * Guards the five lookup maps: query and sizing methods take the read lock, while loading,
   * change notes and clearing take the write lock.
   */
  protected final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

  /**
   * Upper-cased property name to its declarative usage. Once loaded, a missing name means
   * declaratives do not use the property. Not final because a tenant manager swaps in a
   * DCMTenantMap that falls back to the shared manager's map.
   */
  private HashMap<String, PropDeclarativeType> mDeclarativeProperties = new HashMap<>();
  /**
   * Instance names of when rules that appear in System-Declare-Changes rows, that is when rules
   * that refer to other properties or rules. A tenant manager swaps in a DCMTenantSet over the
   * shared manager's set.
   */
  private HashSet<String> mWhensReferencingRules = new HashSet<>();

  /**
   * Decision rule class to the family names of its rules that a declarative uses, directly or
   * through a chain of decision rules. Unlike the swapped maps, this one holds only this manager's
   * own entries.
   */
  private final Map<String, Set<String>> mDecisionRulesReferencedByDeclaratives = new HashMap<>();
  /**
   * Decision rule class to family name to the set of decisions that rule references, each encoded
   * as "changeClass!changePurpose". findAndTrackDecisionRulesTrackedByDeclaratives and
   * accumulateAllDecisionsInvolved walk these edges.
   */
  private final Map<String, Map<String, Set<String>>> mDecisionsReferencedByDecisions = new HashMap<>();
  /**
   * Decision rule class to family name to the upper-cased properties that decision rule reads.
   * When a decision becomes used by declaratives, considerAddingDeclarativeInvolvedDecisions
   * registers those properties from here.
   */
  private HashMap<String, Map<String, Set<String>>> mPropertiesReferencedByDecisions = new HashMap<>(); /* new hash map qualified for multi-tenant */

  /**
   * Per-thread observer installed through access$002. Each notifying record method checks both
   * that the ThreadLocal is set and that the current thread has a listener, so threads without one
   * skip notification.
   */
  private ThreadLocal<CacheChangeListener> mChangeListener = null;

  // Statistics
  private int gNumRuntimeClassRequests = 0;
  private int gNumRuntimeClassBuilds = 0;
  private int gNumRuntimeClassReuses = 0;
  private int gNumRuntimeClassInvalidates = 0;
  /**
   * Counts removals from gRDCPool that were flagged as affecting a personal entry; each of these
   * is also counted in gNumRuntimeClassInvalidates. resetUsageCounters leaves this counter
   * untouched.
   */
  private int gNumRuntimeClassInvalidatesPersonal = 0;
  private int gNumRuntimeRulesConsidered = 0;
  private int gNumGlobalClassRequests = 0;
  private int gNumGlobalClassBuilds = 0;
  private int gNumGlobalClassInvalidates = 0;
  private int gNumRuleLoads = 0;
  private int gNumRuleInvalidates = 0;
  /**
   * Counts rule changes for which cleanup was skipped because the lookup maps showed the rule
   * uninvolved, or because a saved decision rule kept the same references.
   */
  private int gNumRuleInvalidatesAvoided = 0;

  /**
   * These settings are read once, when the instance is created. With this one true, an expression
   * rule whose evaluation mode description is not 'i' is not recorded as referencing the decision
   * rules it names.
   */
  private boolean gDropDecisionRulesReferencedOnlyByBackwardChainingExpressions = PREngineProvider
          .getExec().getSettings()
          .getAsBoolean("declarative/DropDecisionsReferencedByBCExpr", true);
  /**
   * Negated and passed to getEncodedRuleSetList in getAuthorizationKey, so it changes the key
   * under which runtime caches are shared.
   */
  private boolean gShareNetworkNodesForUsersWithCheckOut = PREngineProvider.getExec().getSettings()
          .getAsBoolean("declarative/ShareNetworkNodesForUsersWithCheckOut", false);
  /**
   * When false, noteChangeInternal still decides whether a rule change needs cleanup but only logs
   * a warning instead of doing it; setProcessRuleChanges toggles it at run time.
   */
  private boolean gProcessRuleChanges = PREngineProvider.getExec().getSettings()
          .getAsBoolean("declarative/processrulechanges", true);
  private boolean gIsCaseInSensitiveForPxChangePropertyEnabled = PREngineProvider.getExec()
          .getSettings().getAsBoolean("declarative/enableCaseInSensitiveForPxChangeProperty", false);

  /**
   * Package-private; Builder.build calls it and then hands the new manager to each collaborator's
   * initManager, so constructing directly leaves the collaborators unlinked.
   */
  DeclarativeCacheManagerImpl(GlobalCache aGlobalCache, DescribeUtilsImpl aDescribeUtils,
          ProcessingSupportImpl aProcessingSupport, InferenceEngineImpl aInferenceEngineImpl,
          DeclareChangesHelperImpl aDeclareChangesHelperImpl, TriggerImpl aTriggerImpl,
          TenantIdentifier aTenantId, ConfigReader aConfigReader)
  {
    mGlobalCache = aGlobalCache;
    mDescribeUtils = aDescribeUtils;
    mProcessingSupport = aProcessingSupport;
    mInferenceEngineImpl = aInferenceEngineImpl;
    mDeclareChangesHelperImpl = aDeclareChangesHelperImpl;
    mTriggerImpl = aTriggerImpl;
    mConfigReader = aConfigReader;
    mTenantId = aTenantId;

  }

  /**
   * Returns the previous value so a caller can restore it after a temporary change.
   */
  public boolean setCaseInSensitiveForPxChangePropertyEnabled(boolean aValue)
  {
    boolean oldValue = gIsCaseInSensitiveForPxChangePropertyEnabled;
    gIsCaseInSensitiveForPxChangePropertyEnabled = aValue;
    return oldValue;
  }

  public boolean getCaseInSensitiveForPxChangePropertyEnabled()
  {
    return gIsCaseInSensitiveForPxChangePropertyEnabled;
  }

  /*
   * ------------------------------------------------------------------------------ For Statistics and Cache Management
   * ------------------------------------------------------------------------------
   */

  void recordRuntimeClassRequest()
  {
    gNumRuntimeClassRequests++;
  }

  /**
   * Notifies the current thread's listener with the requires key, class name and core before
   * counting the build.
   */
  void recordRuntimeClassBuild(String aRequiresKey, String aClassName, RuntimeDeclarativeClassCore aCore)
  {
    if (mChangeListener != null)
    {
      CacheChangeListener listener = mChangeListener.get();
      if (listener != null)
      {
        listener.notifyRuntimeDeclarativeClassBuild(aRequiresKey, aClassName, aCore);
      }
    }
    gNumRuntimeClassBuilds++;
  }

  /**
   * Only notifies; the matching counters are raised by removeCachedRuntimeDeclarativeClass under
   * the gRDCPool monitor before it calls here.
   */
  void recordRuntimeClassInvalidation()
  {
    if (mChangeListener != null)
    {
      CacheChangeListener listener = mChangeListener.get();
      if (listener != null)
      {
        listener.notifyRuntimeDeclarativeClassInvalidation();
      }
    }
  }

  void recordRuntimeRuleConsidered()
  {
    gNumRuntimeRulesConsidered++;
  }

  void recordGlobalClassRequest()
  {
    gNumGlobalClassRequests++;
  }

  /**
   * Global class builds, global invalidations and rule invalidations follow the same pattern:
   * notify the thread's listener, if any, then count.
   */
  void recordGlobalClassBuild(String aGlobalDeclarativeClass)
  {
    if (mChangeListener != null)
    {
      CacheChangeListener listener = mChangeListener.get();
      if (listener != null)
      {
        listener.notifyGlobalDeclarativeClassBuild(aGlobalDeclarativeClass);
      }
    }
    gNumGlobalClassBuilds++;
  }

  void recordGlobalClassInvalidation()
  {
    if (mChangeListener != null)
    {
      CacheChangeListener listener = mChangeListener.get();
      if (listener != null)
      {
        listener.notifyGlobalDeclarativeClassInvalidation();
      }
    }
    gNumGlobalClassInvalidates++;
  }

  void recordRuleLoad()
  {
    gNumRuleLoads++;
  }

  void recordRuleInvalidate()
  {
    if (mChangeListener != null)
    {
      CacheChangeListener listener = mChangeListener.get();
      if (listener != null)
      {
        listener.notifyDeclarativeRuleInvalidation();
      }
    }
    gNumRuleInvalidates++;
  }

  void recordRuleInvalidateAvoided()
  {
    if (mChangeListener != null)
    {
      CacheChangeListener listener = mChangeListener.get();
      if (listener != null)
      {
        listener.notifyDeclarativeRuleInvalidationAvoided();
      }
    }
    gNumRuleInvalidatesAvoided++;
  }

  /**
   * Logs a forced warning only when the value actually changes, and returns the previous value so
   * a caller can restore it.
   */
  public boolean setProcessRuleChanges(boolean aNewValue)
  {
    boolean oldValue = gProcessRuleChanges;
    if (aNewValue != oldValue)
    {
      gProcessRuleChanges = aNewValue;
      oLog.warnForced("Declarative network cache rule change processing set to '" +
        gProcessRuleChanges + "'");
    }
    return (oldValue);
  }

  /**
   * Each of these three predicates maps getPropertyUsageType onto yes or no. Because that method
   * answers Both while the lookup maps are unavailable, all three answer true in that case, so
   * callers do the work rather than skip it.
   */
  @Override
  public boolean isPropertyUsedByDeclaratives(PRThread aThread, String aPropertyName)
  {
    return getPropertyUsageType(aThread, aPropertyName) != PropDeclarativeType.None;
  }

  /**
   * Will or Both marks a property as a declarative target.
   */
  @Override
  public boolean isPropertyDeclarativeTarget(PRThread aThread, String aPropertyName)
  {
    PropDeclarativeType type = getPropertyUsageType(aThread, aPropertyName);
    return (type == PropDeclarativeType.Both || type == PropDeclarativeType.Will);
  }

  /**
   * When or Both marks a property as a declarative source.
   */
  @Override
  public boolean isPropertyDeclarativeSource(PRThread aThread, String aPropertyName)
  {
    PropDeclarativeType type = getPropertyUsageType(aThread, aPropertyName);
    return (type == PropDeclarativeType.Both || type == PropDeclarativeType.When);
  }

  /**
   * Returns the pooled core with the same digested key when one exists, counting a reuse, and
   * otherwise stores and returns the given core. Callers must use the returned instance; for
   * example two runtime caches that build cores with digest K both end up holding the first one
   * stored.
   */
  RuntimeDeclarativeClassCore exchangeRuntimeDeclarativeClassForCachedInstance(RuntimeDeclarativeClassCore aRDCCore)
  {
    RuntimeDeclarativeClassCore result = null;
    synchronized (gRDCPool)
    {
      result = gRDCPool.get(aRDCCore.getDigestedKey());
      if (result == null)
      {
        gRDCPool.put(aRDCCore.getDigestedKey(), aRDCCore);
        result = aRDCCore;
      }
      else
      {
        gNumRuntimeClassReuses++;
      }
    }
    return result;
  }

  /**
   * Removes the entry and counts an invalidation even when the key was not present; the personal
   * counter rises only when personalEntryOnly is set. The listener is notified after the monitor
   * is released.
   */
  void removeCachedRuntimeDeclarativeClass(String aDigestedKey, boolean personalEntryOnly)
  {
    synchronized (gRDCPool)
    {
      gRDCPool.remove(aDigestedKey);
      if (personalEntryOnly)
      {
        gNumRuntimeClassInvalidatesPersonal++;
      }
      gNumRuntimeClassInvalidates++;
    }
    recordRuntimeClassInvalidation();
  }

  int getCachedRuntimeDeclarativeClassCount()
  {
    synchronized (gRDCPool)
    {
      return gRDCPool.size();
    }
  }

  /**
   * The interval comes from CacheResetIntervalManager.CACHE_RESET_INTERVAL in milliseconds; a
   * blank value means 0, so the deadline is now and the next resetIfNeeded after it resets. For
   * example "60000" at time T sets the deadline to T+60000. A non-numeric value makes Long.valueOf
   * throw NumberFormatException.
   */
  @Override
  public void setNextInvalidationTimeStamp()
  {
    long resetInterval = StringUtils.isBlank(CacheResetIntervalManager.CACHE_RESET_INTERVAL) ? 0
            : Long.valueOf(CacheResetIntervalManager.CACHE_RESET_INTERVAL);
    long resetTime = System.currentTimeMillis() + resetInterval;
    DeclarativeCacheDetailsLogger.getInstance()
            .logInvalidationIntervalIncEvent(mTenantId.getTenantName(), resetTime);
    resetAtTime.set(resetTime);
  }

  /**
   * The first test is a cheap exit when no reset is scheduled. getAndUpdate then swaps an expired
   * deadline for Long.MAX_VALUE in one atomic step, so among racing threads only the one that saw
   * the expired value calls reset. Example: deadline 1000, time 1500: the first thread gets 1000
   * and resets, a second gets Long.MAX_VALUE and does nothing. A deadline equal to the current
   * time is not yet expired.
   */
  @Override
  public void resetIfNeeded()
  {
    if (resetAtTime.get() == Long.MAX_VALUE)
    {
      return;
    }
    long currentTime = System.currentTimeMillis();
    if (resetAtTime.getAndUpdate(resetTime -> resetTime < currentTime ? Long.MAX_VALUE : resetTime) < currentTime)
    {
      reset();
    }
  }

  /**
   * Runtime caches are invalidated before the map is cleared, so threads still holding one on
   * their thread state see it as invalid and getRuntimeCache fetches a fresh one. The lookup maps
   * are cleared under the write lock after the monitors are released, and the next query reloads
   * them.
   */
  @Override
  public void reset()
  {
    synchronized (mGlobalCache)
    {
      mGlobalCache.reset();
      synchronized (gRuntimeCaches)
      {
        for (Iterator iterCaches = gRuntimeCaches.values().iterator(); iterCaches.hasNext();)
        {
          ((RuntimeCacheImpl) iterCaches.next()).invalidate();
        }
        gRuntimeCaches.clear();

        synchronized (gRDCPool)
        {
          gRDCPool.clear();
        }
      }
    }
    clearDecisionRuleLookupMaps();

    resetUsageCounters();
  }

  /**
   * Same sequence as reset, but without the mGlobalCache monitor and with unsafeClear on each
   * runtime cache instead of invalidate.
   */
  public void unsafeReset()
  {
    mGlobalCache.reset();
    synchronized (gRuntimeCaches)
    {
      Iterator iterCaches = gRuntimeCaches.values().iterator();
      while (iterCaches.hasNext())
      {
        ((RuntimeCacheImpl) iterCaches.next()).unsafeClear();
      }
      gRuntimeCaches.clear();
      synchronized (gRDCPool)
      {
        gRDCPool.clear();
      }
    }
    clearDecisionRuleLookupMaps();
    resetUsageCounters();
  }

  /**
   * Zeroes the counters reported by getUsageStatistics except gNumRuntimeClassInvalidatesPersonal,
   * which keeps its value.
   */
  private void resetUsageCounters()
  {
    gNumGlobalClassBuilds = 0;
    gNumGlobalClassInvalidates = 0;
    gNumRuleLoads = 0;
    gNumRuleInvalidates = 0;
    gNumRuleInvalidatesAvoided = 0;
    gNumGlobalClassRequests = 0;

    gNumRuntimeClassBuilds = 0;
    gNumRuntimeClassInvalidates = 0;
    gNumRuntimeClassRequests = 0;
    gNumRuntimeClassReuses = 0;
    gNumRuntimeRulesConsidered = 0;
  }

  /**
   * Snapshot of the counters as strings, plus current sizes read from the global cache.
   */
  StringMap getUsageStatistics()
  {
    StringMap results = new HashStringMap();

    results.putString("NumGlobalClassBuilds", Integer.toString(gNumGlobalClassBuilds));
    results.putString("NumGlobalClassInvalidates", Integer.toString(gNumGlobalClassInvalidates));
    results.putString("NumGlobalClassRequests", Integer.toString(gNumGlobalClassRequests));

    results.putString("NumRuntimeClassBuilds", Integer.toString(gNumRuntimeClassBuilds));
    results.putString("NumRuntimeClassInvalidates", Integer.toString(gNumRuntimeClassInvalidates));
    results.putString("NumRuntimeClassInvalidatesPersonal",
      Integer.toString(gNumRuntimeClassInvalidatesPersonal));
    results.putString("NumRuntimeClassRequests", Integer.toString(gNumRuntimeClassRequests));
    results.putString("NumRuntimeClassReuses", Integer.toString(gNumRuntimeClassReuses));

    results.putString("NumRuleLoads", Integer.toString(gNumRuleLoads));
    results.putString("NumRuleInvalidates", Integer.toString(gNumRuleInvalidates));
    results.putString("NumRuleInvalidatesAvoided", Integer.toString(gNumRuleInvalidatesAvoided));

    results.putString("NumGlobalClasses",
      Integer.toString(mGlobalCache.getSizeOfGlobalClasses()));
    results.putString("NumRules", Integer.toString(mGlobalCache.getRuleCacheCount()));
    results.putString("NumRuleReferences",
      Integer.toString(mGlobalCache.getRuleReferencesCount()));
    results.putString("NumChangeReferences",
      Integer.toString(mGlobalCache.getChangeReferencesCount()));

    results.putString("NumRuntimeRulesConsidered",
      Integer.toString(gNumRuntimeRulesConsidered));

    return results;
  }

  /**
   * Each count below takes the read lock itself. This runs from
   * initializeDeclarativeReferencingInfo while the thread holds the write lock, which works
   * because a ReentrantReadWriteLock lets the write-lock holder also acquire the read lock. The
   * builder comes from StringBuilderFactory and is handed back by exchangeForString.
   */
  private String getHelperCachesStats()
  {
    StringBuilder logMessage = StringBuilderFactory.acquire(300);
    logMessage.append("\nHelper cache stats:");
    logMessage.append(
            "\nProperties involved in declarative networks - " + getNumDeclarativeInvolvedProperties());
    logMessage.append(
            "\nDecision rules involved in declarative networks - " + getNumDecisionRulesReferencedByDeclaratives());
    logMessage.append(
            "\nProperties involved in decision rules - " + getNumOfPropertiesReferredByDecisions());
    logMessage.append(
            "\nDecision rules involved in decision rules - " + getNumDecisionsReferringDecisions());
    logMessage.append(
            "\nWhens referring other properties (or rules) - " + getNumWhensReferringOtherRules());
    return StringBuilderFactory.exchangeForString(logMessage);

  }

  /**
   * A null or empty name gives false. When the lookup maps cannot be loaded the answer is true, so
   * the caller treats the when rule as referring to others and does not skip cleanup. Unlike
   * getPropertyUsageType, this waits for the read lock.
   */
  public boolean isAnyOtherRuleReferencedByWhen(String aWhenInsName, IPRThread aThread)
  {
    if (aWhenInsName == null || aWhenInsName.length() == 0)
    {
      return false;
    }
    if (initializeDeclarativeReferencingInfoIfNeeded(aThread))
    {
      try
      {
        mLock.readLock().lock();
        return mWhensReferencingRules.contains(aWhenInsName);
      }
      finally
      {
        mLock.readLock().unlock();
      }
    }
    return true;
  }

  /**
   * The returned set is a new copy, so callers may change it freely. decisionType is the decision
   * rule class, and the rule name is upper-cased before lookup. When the maps are unavailable the
   * result is empty rather than a conservative answer.
   */
  public Set<String> getPropertiesReferencedByDecisions(String decisionType, String decisionRuleName, IPRThread aThread)
  {
    // a new set is returned to the caller
    Set<String> referencedProperties = new HashSet<>();
    if (initializeDeclarativeReferencingInfoIfNeeded(aThread))
    {
      // A null decisionRuleName throws here, but only when the maps are available.
      String decisionRuleNameUC = decisionRuleName.toUpperCase();
      try
      {
        mLock.readLock().lock();
        if (mPropertiesReferencedByDecisions.containsKey(decisionType) && mPropertiesReferencedByDecisions.get(decisionType).containsKey(decisionRuleNameUC))
        {
          referencedProperties.addAll(mPropertiesReferencedByDecisions.get(decisionType).get(decisionRuleNameUC));
        }
      }
      finally
      {
        mLock.readLock().unlock();
      }
    }
    return referencedProperties;
  }

  /**
   * Rules in order: an empty name is None; a name containing '(' is Both; otherwise the
   * upper-cased name is looked up and a missing entry is None. Both is also the answer when the
   * maps are unavailable or the read lock cannot be taken at once. Example: "pyStatus" looks up
   * "PYSTATUS"; absent after loading, it gives None.
   */
  private PropDeclarativeType getPropertyUsageType(PRThread aThread, String aPropertyName)
  {
    if (aPropertyName.length() == 0)
    {
      return PropDeclarativeType.None;
    }
    if (aPropertyName.indexOf('(') >= 0)
    {
      return PropDeclarativeType.Both; // assume functions are everywhere ...
    }
    PropDeclarativeType result = PropDeclarativeType.Both;
    String normalizedPropName =
            StringUtils.toUpperCase(null, aPropertyName);
    if (initializeDeclarativeReferencingInfoIfNeeded((IPRThread)aThread))
    {
      boolean gotLock = false;
      try
      {
        // tryLock fails only while another thread holds the write lock, that is during loading, a
        // change note or clearing; the method then returns Both instead of waiting.
        gotLock = mLock.readLock().tryLock();
        if (gotLock)
        {
          result = mDeclarativeProperties.get(normalizedPropName);
          if (result == null)
          {
            result = PropDeclarativeType.None;
          }
        }
      }
      finally
      {
        if (gotLock)
        {
          mLock.readLock().unlock();
        }
      }
    }
    return result;
  }

  /**
   * Null or empty arguments and an unknown decision class give false; unavailable maps give true
   * so cleanup is not skipped. The check is by class, then by family name.
   */
  public boolean isDecisionInstanceReferencedByDeclaratives(String aDecisionClassName,
          String aInstanceFamilyName, IPRThread aThread)
  {
    Set referencedDecisionFamilyNames = null;

    if (aDecisionClassName == null || aInstanceFamilyName == null)
    {
      return false;
    }
    if (aDecisionClassName.length() == 0 || aInstanceFamilyName.length() == 0)
    {
      return false;
    }
    if (initializeDeclarativeReferencingInfoIfNeeded(aThread))
    {
      try
      {
        mLock.readLock().lock();
        referencedDecisionFamilyNames = mDecisionRulesReferencedByDeclaratives.get(
                aDecisionClassName);
        if (referencedDecisionFamilyNames == null)
        {
          return false;
        }
        return referencedDecisionFamilyNames.contains(aInstanceFamilyName);
      }
      finally
      {
        mLock.readLock().unlock();
      }
    }
    return true;
  }

  /**
   * The atomic flag is tested first without a lock and again under the write lock, so only one of
   * several racing threads loads. Inference and property info lookup are switched off on the
   * thread during loading and restored in the outer finally even if loading throws. A
   * DatabaseException is logged and swallowed; the flag stays false and the next call tries again,
   * since that path does not set the disabled flag.
   */
  private boolean initializeDeclarativeReferencingInfoIfNeeded(final IPRThread aThread)
  {
    if (!mDeclarativeInfoInitialized.get() && metaCacheTablesAndClassesReady(aThread))
    {
      final boolean origInfEngineStatus = aThread.getInferenceEngineEnabled();
      final boolean propertyInfo = aThread.getPropertyInfoLookupEnabled();
      aThread.setInferenceEngineEnabled(false);
      aThread.setPropertyInfoLookupEnabled(false);
      final boolean isMTEnv = PREngineProvider.getData().isMultiTenantEnvironment();
      final String currentTenantName = mTenantId.getTenantName();
      try
      {
        try
        {
          if (isMTEnv)
            oLog.debug(() -> String.format("Waiting to Initialize declarative ref info for tenant %s with thread %s", currentTenantName, Thread.currentThread().getName()));
          else
            oLog.debug(() -> String.format("Waiting to Initialize declarative ref info with thread %s", Thread.currentThread().getName()));
          mLock.writeLock().lock();
          if (isMTEnv)
            oLog.debug(() -> String.format("Acquired Lock to Initialize declarative ref info for tenant %s with thread %s", currentTenantName, Thread.currentThread().getName()));
          else
            oLog.debug(() -> String.format("Acquired Lock to Initialize declarative ref info with thread %s", Thread.currentThread().getName()));
          // Another thread may have finished loading while this one waited for the lock.
          if (!mDeclarativeInfoInitialized.get())
          {
            initializeDeclarativeReferencingInfo(aThread, isMTEnv, currentTenantName);
          }
          else
          {
            if (isMTEnv)
              oLog.debug(() -> String.format("Declarative ref info for tenant %s with thread %s has already being initialized by some other thread", currentTenantName, Thread.currentThread().getName()));
            else
              oLog.debug(() -> String.format("Declarative ref info with thread %s has already being initialized by some other thread", Thread.currentThread().getName()));
          }
          if (isMTEnv)
            oLog.debug(() -> String.format("Completed loading of declarative ref info for tenant %s with thread %s", currentTenantName, Thread.currentThread().getName()));
          else
            oLog.debug(() -> String.format("Completed loading of declarative ref info with thread %s",Thread.currentThread().getName()));
        }
        catch (DatabaseException dbEx)
        {
          oLog.error(dbEx);
        }
        finally
        {
          mLock.writeLock().unlock();
        }
      }
      finally
      {
        aThread.setInferenceEngineEnabled(origInfEngineStatus);
        aThread.setPropertyInfoLookupEnabled(propertyInfo);
      }
    }
    return mDeclarativeInfoInitialized.get();
  }

  /**
   * Loads the lookup maps from the System-Declare-Changes query in one pass, then derives the
   * decision-related entries. Runs under the write lock. With no rows the disabled flag is set
   * instead of the loaded flag, so later queries use fallbacks without retrying until
   * noteMetaCacheTablesAndClassesReady.
   */
  private void initializeDeclarativeReferencingInfo(final IPRThread aThread,
          final boolean isMTEnv, final String currentTenantName) throws DatabaseException
  {

    DeclarativeCacheDetailsLogger.getInstance().logInitDeclRefInfoEvent(mTenantId.getTenantName());
    if (isMTEnv)
      oLog.debug(() -> String.format("Initializing declarative ref info for tenant %s with thread %s", currentTenantName, Thread.currentThread().getName()));
    else
      oLog.debug(() -> String.format("Initializing declarative ref info with thread %s", Thread.currentThread().getName()));
    // Rows come back as pages in the pxResults list of this page.
    ClipboardPage resultsPage = aThread.createPage("Code-Pega-List", "");
    resultsPage.putString("pyMaxRecords", "0");

    Map<String, Set<String>> targetPropsToDecisionRulesReferringThem = null;
    Set<String> propertiesReferredByNonDecisionRules = null;
    ClipboardPage queryInsertsPage = null;
    // The query reads the tenant id from this page, so it must exist before executeRDB; it is
    // removed once the rows are in.
    if (isMTEnv)
    {
      queryInsertsPage = aThread.createPage("", "pzSDCQueryInsertsPage", true);
      queryInsertsPage.putString(".pzTenantId", mTenantId.getTenantName());
    }

    // perform the query
    int ruleCount = ((EngineDatabase) aThread.getDatabase()).executeRDB(
            isMTEnv ? gMTHelperCachesQuery : gSharedHelperCachesQuery, resultsPage, false, true);
    // remove after consuming the result
    if (queryInsertsPage != null)
    {
      queryInsertsPage.removeFromClipboard();
    }
    if (ruleCount > 0)
    {
      // A tenant manager replaces three maps with layered ones over the shared manager's current
      // maps: reads fall back to shared entries and writes stay in the tenant's own part. This
      // happens only when rows were found.
      if (isMTEnv && !"shared".equals(currentTenantName))
      {
        DeclarativeCacheManagerImpl sharedDCM = PRExecProviderImpl.getDCMSharedInstance();
        mDeclarativeProperties = new DCMTenantMap<>(sharedDCM.mDeclarativeProperties);
        mWhensReferencingRules = new DCMTenantSet<>(sharedDCM.mWhensReferencingRules);
        mPropertiesReferencedByDecisions = new DCMTenantMap<>(sharedDCM.mPropertiesReferencedByDecisions);
      }

      // Two local collections gather data for the filtering step: property to the decision rule
      // keys that read it, and properties read by non-decision rules.
      Iterator iter = resultsPage.getProperty("pxResults").iterator();
      targetPropsToDecisionRulesReferringThem = new HashMap<String, Set<String>>();
      propertiesReferredByNonDecisionRules = new HashSet<String>();
      /* flag to indicate if the dcm running is the shared one or not */
      final boolean isSharedDCM = isMTEnv ? isSharedDeclarativeCacheManager() : true;
      // RReq rows record decision references, other rows record a property with its change type,
      // and any row from a when rule also records that rule's name. addCacheEntry keeps rows from
      // shared rules out of a tenant manager's own maps.
      while (iter.hasNext())
      {
        ClipboardPage cpRuleRef = ((ClipboardProperty) iter.next()).getPageValue();

        String pxChangeType = cpRuleRef.getString("pxChangeType");
        String ruleObjClass = cpRuleRef.getString("pxRuleObjClass");
        String ruleKey = cpRuleRef.getString("pxRuleKey");
        String ruleFamilyName = PREngineProvider.getExec().getDeclareChangesHelper()
                .getFamilyFromKey(ruleKey);
        /* fetch the ruleTenantId from the SDC record if running in a multi-tenant environment, otherwise for non-multi-tenant environment default it to shared */
        final String ruleTenantId = isMTEnv ? ((ClipboardPageAPI) cpRuleRef).getTenantId() : "shared";
        /*
        The check below is needed in a multi-tenant environment.
        Cache entries whose source rule is "shared" are added by the shared dcm only,
        cache entries whose source rule is not "shared" are added by the tenant dcms.
         */
        final boolean addCacheEntry = isSharedDCM || !"shared".equals(ruleTenantId);
        // RReq from a non-decision rule marks the referenced decision as used by a declarative;
        // RReq from a decision rule records an edge between decisions for later propagation.
        if ("RReq".equals(pxChangeType))
        {
          String changeClass = cpRuleRef.getString("pxChangeObjClass");
          String changePurpose = cpRuleRef.getString("pxChangePurpose");
          if (!DeclarativeCommonImpl.getInstance().isDecisionClass(ruleObjClass))
          {
            if (!addDecisionRuleReferencedByDeclarative(aThread,
                    ruleKey, changeClass, changePurpose, ruleObjClass))
            {
              // A dropped backward-chaining reference skips the rest of this row; the row's class
              // is Rule-Declare-Expressions there, so the when-rule step below would not apply
              // anyway.
              continue;
            }
          }
          else
          {
            addDecisionRuleReferringDecisionRule(mDecisionsReferencedByDecisions, ruleObjClass,
                    ruleFamilyName, changeClass, changePurpose);
          }
        }
        else
        {
          // Every other change type, including a null one, is handled as a property row; a row
          // without a property reaches only the when-rule step.
          String pxChangeProperty = cpRuleRef.getString("pxChangeProperty");
          if (pxChangeProperty != null)
          {
            // need to perform our own canonicalization of case here
            pxChangeProperty =
                    StringUtils.toUpperCase(null, pxChangeProperty);
            // For a tenant manager this get falls back to the shared map, so a tenant row whose
            // type differs from the shared entry stores Both in the tenant's part. Rows from
            // shared rules are not stored by a tenant manager, since reads already fall through to
            // the shared manager's entry.
            PropDeclarativeType type = mDeclarativeProperties.get(pxChangeProperty);
            PropDeclarativeType thisType = null; // if pxChangeType is null, setting this to null so that equality check will fail and the property would be mapped to PropDeclarativeType.Both
            if ( pxChangeType != null)  {
              thisType = PropDeclarativeType.valueOf(pxChangeType);
            }
            // A first sighting stores the row's type; a later row with a different type turns the
            // entry into Both. Example: a When row then a Will row for PRICE leave PRICE as Both;
            // two When rows leave When.
            if (type == null)
            {
              type = thisType;
              if (addCacheEntry)
              {
                mDeclarativeProperties.put(pxChangeProperty, type);
              }
            }
            else
            {
              if (type != thisType)
              {
                type = PropDeclarativeType.Both;
                if (addCacheEntry)
                {
                  mDeclarativeProperties.put(pxChangeProperty, type);
                }
              }
            }
            // A property read by a decision rule is recorded under that decision's class and
            // family, and also noted with the rule key in the local candidate map, so the
            // filtering step can later drop it if no declarative uses that decision.
            if (DeclarativeCommonImpl.getInstance().isDecisionClass(ruleObjClass))
            {
              if (addCacheEntry)
              {
                Map<String, Set<String>> decisionRulesOfThisClass = mPropertiesReferencedByDecisions.get(ruleObjClass);
                if (decisionRulesOfThisClass == null)
                {
                  decisionRulesOfThisClass = new HashMap<>();
                  mPropertiesReferencedByDecisions.put(ruleObjClass, decisionRulesOfThisClass);
                }

                Set<String> decisionRulesToProps = decisionRulesOfThisClass.get(ruleFamilyName);
                if (decisionRulesToProps == null)
                {
                  decisionRulesToProps = new HashSet<String>();
                  decisionRulesOfThisClass.put(ruleFamilyName, decisionRulesToProps);
                }
                decisionRulesToProps.add(pxChangeProperty);
              }

              Set<String> decisionsUsingThisProp = targetPropsToDecisionRulesReferringThem.get(
                      pxChangeProperty);
              if (decisionsUsingThisProp == null)
              {
                decisionsUsingThisProp = new HashSet<String>();
                targetPropsToDecisionRulesReferringThem.put(pxChangeProperty,
                        decisionsUsingThisProp);
              }
              decisionsUsingThisProp.add(ruleKey);
            }
            else
            {
              // Properties also read by non-decision rules are taken out of the candidate map
              // after the loop, so they are never filtered away.
              propertiesReferredByNonDecisionRules.add(pxChangeProperty);
            }
          }
        }
        // Applies to any row type coming from a when rule; a null instance name is skipped.
        if (addCacheEntry && "Rule-Obj-When".equals(ruleObjClass))
        {
          String insName =
                  PREngineProvider.getExec().getDeclareChangesHelper().getKeyStringFromKey(ruleKey);
          if (insName != null)
          {
            mWhensReferencingRules.add(insName);
          }
        }
      }
      // Tracking decision rules referenced by declaratives either directly or indirectly
      // through a chain of decisions that is eventually referenced by a declarative.
      findAndTrackDecisionRulesTrackedByDeclaratives(mDecisionsReferencedByDecisions);

      /*
       * Properties referenced by non-decision rules are not filtered below
       */

      for (String prop : propertiesReferredByNonDecisionRules)
      {
        // Removing these keys before filtering keeps the entries of properties that a non-decision
        // rule reads, whatever decisions also read them.
        targetPropsToDecisionRulesReferringThem.remove(prop);
      }

      // Runs after propagation along decision chains, so a decision reached only indirectly
      // already counts as used by declaratives when its properties are checked.
      filterOutPropsUsedByDecisionsNotReferencedByDeclaratives(
              aThread, targetPropsToDecisionRulesReferringThem);

      if (oLog.isDebugEnabled())
      {
        oLog.debug("Helper caches initialized.");

        oLog.debug(getHelperCachesStats());
      }

      // Set only after every map is built; readers that see it then wait for the read lock until
      // this thread releases the write lock.
      mDeclarativeInfoInitialized.set(true);
    }
    else
    {
      // An empty result disables the lookup instead of marking it loaded, so queries keep their
      // fallback answers.
      mDeclarativeInfoDisabled.set(true);
    }

    if (isMTEnv)
      oLog.debug(() -> String.format("Initialized declarative ref info for tenant %s with thread %s", currentTenantName, Thread.currentThread().getName()));
    else
      oLog.debug(() -> String.format("Initialized declarative ref info with thread %s", Thread.currentThread().getName()));
  }

  /**
   * Clearing the flag lets the next query check the class and its properties again and load.
   */
  @Override
  public void noteMetaCacheTablesAndClassesReady()
  {
    mDeclarativeInfoDisabled.set(false);
  }

  /**
   * The class and property checks run only while the manager is neither disabled nor loaded, and
   * their outcome is stored in mDeclarativeInfoDisabled, so a failure is not rechecked until
   * noteMetaCacheTablesAndClassesReady. Once loaded, the result is just the inverse of the
   * disabled flag.
   */
  private boolean metaCacheTablesAndClassesReady(IPRThread aThread)
  {
    boolean areMetaCachesDisabled = mDeclarativeInfoDisabled.get();
    if (!areMetaCachesDisabled && !mDeclarativeInfoInitialized.get())
    {
      // A missing class is logged as a warning, with a stack trace when debug is on, and disables
      // the lookup.
      if (PREngineProvider.getData().getClass("System-Declare-Changes") == null)
      {
        String message = String.format("Class <%s> does not exist, while trying to initialize declarative reference information for PRThread <%s>.", "System-Declare-Changes", aThread.getName());
        oLog.warn(message);
        if (oLog.isDebugEnabled())
        {
          oLog.debug(message, new Exception());
        }
        areMetaCachesDisabled = true;
      }
      else
      {
        // determineIfPreRequisitesAreGood is given the key properties and the properties the
        // shared query selects; a false answer disables the lookup.
        Set<String> gClassSDCKeyProperties = new HashSet<>();
        gClassSDCKeyProperties.add("pxRuleKey");
        gClassSDCKeyProperties.add("pxDefIndex");

        Set<String> gClassSDCQueryProperties = new HashSet<>();
        gClassSDCQueryProperties.add("pxChangeType");
        gClassSDCQueryProperties.add("pxChangeProperty");
        gClassSDCQueryProperties.add("pxChangePurpose");
        gClassSDCQueryProperties.add("pxRuleObjClass");
        gClassSDCQueryProperties.add("pxChangeObjClass");
        gClassSDCQueryProperties.add("pxRuleKey");

        if (!PREngineProvider.getData()
                .determineIfPreRequisitesAreGood("System-Declare-Changes", gClassSDCQueryProperties, gClassSDCKeyProperties))
        {
          areMetaCachesDisabled = true;
        }
      }
      mDeclarativeInfoDisabled.set(areMetaCachesDisabled);
    }

    return !areMetaCachesDisabled;
  }

  /**
   * A convenience method without a tenant id
   */
  public void noteDecChgChange(IPRThread aThread, String aChangeProperty, String aChangeType,
          String aRuleKey, String aRuleObjClass, String aChangeClass, String aChangePurpose,
          boolean aIsDelete)
  {
    // A null tenant id makes isSharedTenantIdOrTenantContext fall back to this manager's own
    // tenant.
    noteDecChgChange(aThread, aChangeProperty, aChangeType, aRuleKey, aRuleObjClass, aChangeClass,
            aChangePurpose, aIsDelete, null);
  }

  /**
   * This method gets called from noteLocalChange during a save or delete of a
   * System-Declare-Changes instance.
   *
   * It updates the data structures reflecting:
   * - (a) properties that are involved in declarative networks
   * - (b) when rules that are involved in when-rules
   * - (c) rules that are referenced by declarative rules and associated change properties
   * In a multi-tenant environment the affected tenant DCM is cleared.
   */
  public void noteDecChgChange(IPRThread aThread, String aChangeProperty, String aChangeType,
          String aRuleKey, String aRuleObjClass, String aChangeClass, String aChangePurpose,
          boolean aIsDelete, String tenantId)
  {
    // Diagnostic only: a forced warning is written when the default shared manager of a
    // multi-tenant environment gets this call while debug is enabled.
    if (PREngineProvider.getData().isMultiTenantEnvironment() && mTenantId == TenantIdentifier.oDefaultShared && oLog.isDebugEnabled())
      oLog.warnForced("DeclarativeCacheMeanagerImpl noteDecChgChange: shared rule in MT environment: change type = " + aChangeType
              + " , rule key = " + aRuleKey + " , rule obj class = " + aRuleObjClass
              + " , change property = " + aChangeProperty + " , change class = " + aChangeClass
              + " , change purpose = " + aChangePurpose + " , aIsDelete = " + aIsDelete);
    // The && keeps isSharedDeclarativeCacheManager from being called outside a multi-tenant
    // environment, where it throws.
    boolean isMTEnv = PREngineProvider.getData().isMultiTenantEnvironment();
    boolean isSharedDCMInMT = isMTEnv && isSharedDeclarativeCacheManager();

    // The maps have no path for removing a single row, so with gStrictCachesForHelperCaches set
    // they are cleared and reloaded on the next query, and in a multi-tenant environment a
    // tenant's manager is reset as well. Without that setting a delete changes nothing here.
    if (aIsDelete)
    {
      // delete situation
      if (DeclareChangesHelperImpl.gStrictCachesForHelperCaches)
      {
        clearDecisionRuleLookupMaps(); // will set mDeclarativeInfoInitialized to false
        if (isMTEnv)
        {
          if (isSharedTenantIdOrTenantContext(tenantId))
          {
            if (oLog.isDebugEnabled())
              oLog.debug(BIG_HAMMER_MSG);
          }
          else
          {
            clearTenantDCM(tenantId);
          }
        }
      }
      return;
    }

    /* Check whether the SDC rule is corrupt */
    if (checkIfRuleIsCorrupt(aChangeProperty, aRuleKey, aChangePurpose))
    {
      // A row whose property and purpose are both blank is logged by checkIfRuleIsCorrupt and
      // ignored.
      return;
    }

    // Nothing is added while the maps are not loaded; a later load builds them from the table
    // instead.
    if (mDeclarativeInfoInitialized.get())
    {
      // Inference is switched off on the thread while the write lock is held and restored in the
      // finally.
      final boolean origInfEngineStatus = aThread.getInferenceEngineEnabled();
      aThread.setInferenceEngineEnabled(false);

      try
      {
        mLock.writeLock().lock();

        String ruleFamilyName = null;
        String insName = null;
        boolean cleanTenantsHelperCaches = false;

        // A BadClassDefinitionException leaves both names null; a null instance name then skips
        // the when-rule step below.
        try
        {
          ruleFamilyName = PREngineProvider.getExec().getDeclareChangesHelper()
                  .getFamilyFromKey(aRuleKey);
          insName = PREngineProvider.getExec().getDeclareChangesHelper().getKeyStringFromKey(
                  aRuleKey);
        }
        catch (BadClassDefinitionException e)
        {

        } // we should never hit this

        // When and Will rows register the upper-cased property through handleChangeProperty,
        // merging with any existing type.
        if ("When".equals(aChangeType) || "Will".equals(aChangeType))
        {
          // if the rule obj class is decision class but not referenced by declaratives,
          // handleChange property will be ignored
          String normalizedPropName = StringUtils.toUpperCase(null, aChangeProperty);
          boolean handleChangeProp = true;
          // A row from a decision rule is always recorded under that decision in
          // mPropertiesReferencedByDecisions, whether or not a declarative uses the decision yet.
          if (aRuleObjClass != null && DeclarativeCommonImpl.getInstance().isDecisionClass(aRuleObjClass))
          {
            // this is a decision rule
            Set<String> decisionsReferredByDeclaratives = mDecisionRulesReferencedByDeclaratives.get(aRuleObjClass);

            Map<String, Set<String>> decisionRulesOfThisClass = null;
            // A tenant manager asks for its own entry only, so it never adds families into an
            // inner map owned by the shared manager; a missing tenant entry gets a new map in the
            // tenant's part.
            if (isMTEnv && !isSharedDCMInMT)
            {
              // for a tenant DCM only look at the tenant's own entries
              decisionRulesOfThisClass = (Map<String, Set<String>>) ((DCMTenantMap) mPropertiesReferencedByDecisions).get(aRuleObjClass, true);
            }
            else
            {
              decisionRulesOfThisClass = mPropertiesReferencedByDecisions.get(aRuleObjClass);
            }
            if (decisionRulesOfThisClass == null)
            {
              decisionRulesOfThisClass = new HashMap<>();
              mPropertiesReferencedByDecisions.put(aRuleObjClass, decisionRulesOfThisClass);
            }

            Set<String> decisionRulesToProps = decisionRulesOfThisClass.get(ruleFamilyName);
            if (decisionRulesToProps == null)
            {
              decisionRulesToProps = new HashSet<String>();
              decisionRulesOfThisClass.put(ruleFamilyName, decisionRulesToProps);
            }
            decisionRulesToProps.add(normalizedPropName);

            // The property is registered only if a declarative already uses this decision rule;
            // otherwise it waits in mPropertiesReferencedByDecisions until
            // considerAddingDeclarativeInvolvedDecisions promotes the decision.
            if (decisionsReferredByDeclaratives == null || !decisionsReferredByDeclaratives.contains(ruleFamilyName))
            {
              handleChangeProp = false;
            }
          }
          if (handleChangeProp)
          {
            handleChangeProperty(normalizedPropName, aChangeType);
            cleanTenantsHelperCaches = true;
            if (oLog.isDebugEnabled())
            {
              oLog.debug("Added property - " + normalizedPropName + " to declarative property cache");
            }
          }
        }
        else if ("RReq".equals(aChangeType))
        {
          // Every RReq row changes decision involvement, so tenant managers are cleaned
          // afterwards.
          cleanTenantsHelperCaches = true;
          // Holds only the new edge, so the propagation below looks at this one reference rather
          // than every stored edge.
          Map referencesBetweenDecisionRules = new HashMap<>();
          if (!DeclarativeCommonImpl.getInstance().isDecisionClass(aRuleObjClass))
          {
            // handle the case of Decision rules involved in a Declarative rule.
            try
            {
              addDecisionRuleReferencedByDeclarative(aThread,
                      aRuleKey, aChangeClass, aChangePurpose, aRuleObjClass);
            }
            catch (DatabaseException dbEx)
            {
              oLog.error(dbEx);
            }
          }
          else
          {
            // Decision rule referencing another decision rule
            //
            // SDC record would look like:
            //
            // Change Type: RReq
            // Change Class ->  e.g., MyApp-Decision
            // Change Purpose -> e.g., Tax Class/
            // RuleObj Class -> e.g., MyApp-Decision
            // RuleKey -> e.g., Application!DECISION RULE!City/Tax Class/
            addDecisionRuleReferringDecisionRule(referencesBetweenDecisionRules,
                    aRuleObjClass, ruleFamilyName, aChangeClass, aChangePurpose);
            // If the referring decision is already used by declaratives, propagation marks the
            // referenced one too; the edge is then added to the stored map for later walks.
            findAndTrackDecisionRulesTrackedByDeclaratives(referencesBetweenDecisionRules);
            addDecisionRuleReferringDecisionRule(mDecisionsReferencedByDecisions, aRuleObjClass, ruleFamilyName, aChangeClass, aChangePurpose);
          }

          // Starting from the referenced decision, this marks it and every decision it reaches as
          // used when any of them is used, and registers their properties.
          this.considerAddingDeclarativeInvolvedDecisions(aChangeClass, aChangePurpose);
        }
        // A row from a when rule records its name regardless of the change type.
        if ("Rule-Obj-When".equals(aRuleObjClass) && insName != null)
        {
          mWhensReferencingRules.add(insName);
          cleanTenantsHelperCaches = true;
        }
        // In a multi-tenant environment a change seen through the shared manager is only logged,
        // while a tenant change resets that tenant's manager so it reloads with the new row.
        if (cleanTenantsHelperCaches && isMTEnv)
        {
          if (isSharedTenantIdOrTenantContext(tenantId))
          {
            if (oLog.isDebugEnabled())
              oLog.debug(BIG_HAMMER_MSG);
          }
          else
          {
            clearTenantDCM(tenantId);
          }
        }
      }
      finally
      {
        // The lock is released first, then the thread's inference setting is restored.
        mLock.writeLock().unlock();
        aThread.setInferenceEngineEnabled(origInfEngineStatus);
      }
    }

    // Logged for every call that is neither a delete nor a corrupt row, whether the maps were
    // loaded or not.
    if (oLog.isInfoEnabled())
    {
      oLog.info(
              "Maintaining up declarative property cache / declarative when cache entry for prop: " +
                      aChangeProperty + (aRuleKey == null ? "" : " and when: " + aRuleKey));
    }

  }

  /**
   * A row counts as corrupt only when both property and purpose are blank; the warning is forced,
   * while the stack trace appears only at trace level.
   */
  private boolean checkIfRuleIsCorrupt(String aChangeProperty, String aRuleKey, String aChangePurpose)
  {
    if (StringUtils.isBlank(aChangeProperty) && StringUtils.isBlank(aChangePurpose))
    {
      String warnMessage = String.format("Skipping further flow for %s. Rule may be corrupted", aRuleKey);
      oLog.warnForced(warnMessage);
      if (oLog.isTraceEnabled())
      {
        // stacktrace to help in case we find which API corrupted a rule.
        oLog.trace(warnMessage, new Throwable("Stacktrace for call"));
      }
      return true;
    }
    return false;
  }

  /**
   * Example: an RReq says some rule references decision X!P, and stored edges say X!P references
   * Y!Q. If either X!P or Y!Q is already used by a declarative, both are added to
   * mDecisionRulesReferencedByDeclaratives and every property recorded for them in
   * mPropertiesReferencedByDecisions is registered as When. If neither is used, nothing changes.
   */
  private void considerAddingDeclarativeInvolvedDecisions(String aStartingChangeClass,
          String aStartingDecisionPurpose)
  {
    Set<String> decisionsToAdd = new HashSet<>();

    // The start key is added before the walk so a cycle that leads back to it stops.
    decisionsToAdd.add(StringUtils.concat(0, aStartingChangeClass, "!", aStartingDecisionPurpose));

    if (accumulateAllDecisionsInvolved(aStartingChangeClass, aStartingDecisionPurpose,
            decisionsToAdd))
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug(
                "Added new decision rules and associated properties to helper caches, as these decision rules are not referenced by declarative rules - " +
                        decisionsToAdd);
      }

      // Every collected decision, the start included, is marked as used by declaratives.
      for (String decision : decisionsToAdd)
      {
        // Keys are split on '!' into class and purpose, matching how
        // addDecisionRuleReferringDecisionRule builds them.
        String[] referredDecision = decision.split("!");
        Set<String> thisKindDecisionsInvolved =
                mDecisionRulesReferencedByDeclaratives.get(referredDecision[0]);
        if (thisKindDecisionsInvolved == null)
        {
          thisKindDecisionsInvolved = new HashSet<>();
          mDecisionRulesReferencedByDeclaratives.put(referredDecision[0], thisKindDecisionsInvolved);
        }
        thisKindDecisionsInvolved.add(referredDecision[1]);

        // Properties go through handleChangeProperty, so an entry already typed Will becomes Both.
        Map<String, Set<String>> decisionsAndProps = mPropertiesReferencedByDecisions.get(
                referredDecision[0]);
        if (decisionsAndProps != null)
        {
          Set<String> props = decisionsAndProps.get(referredDecision[1]);
          if (props != null)
          {
            for (String prop : props)
            {
              handleChangeProperty(prop, "When");
            }
          }
        }
      }
    }
  }

  /**
   * Depth-first walk over stored edges from the start decision. The set passed in doubles as the
   * visited set, so each decision is entered once even with cycles, and ends up holding every
   * decision reached. The result is true when the start or any reached decision is already used by
   * declaratives.
   */
  private boolean accumulateAllDecisionsInvolved(String aStartingDecisionClass,
          String startingDecisionPurpose, Set<String> decisionPropsToAdd)
  {
    boolean isDeclarativeInvolved = false;
    Set<String> decisionsOfThisClass =
            mDecisionRulesReferencedByDeclaratives.get(aStartingDecisionClass);
    if (decisionsOfThisClass != null)
    {
      if (decisionsOfThisClass.contains(startingDecisionPurpose))
      {
        isDeclarativeInvolved = true;
      }
    }
    Map<String, Set<String>> decisionsToDecisions =
            mDecisionsReferencedByDecisions.get(aStartingDecisionClass);
    if (decisionsToDecisions != null)
    {
      Set<String> decisions = decisionsToDecisions.get(startingDecisionPurpose);
      if (decisions != null)
      {
        for (String decision : decisions)
        {
          // Each reached decision is added before recursing into it, which is what stops cycles.
          if (!decisionPropsToAdd.contains(decision))
          {
            decisionPropsToAdd.add(decision);
            String[] decisionRule = decision.split("!");
            isDeclarativeInvolved |=
                    accumulateAllDecisionsInvolved(decisionRule[0], decisionRule[1],
                            decisionPropsToAdd);
          }
        }
      }
    }
    return isDeclarativeInvolved;

  }

  /**
   * Pulse changes carry no instance page, only the class, rule set and key; without a tenant
   * argument this manager's own tenant is used.
   */
  @Override
  public void notePulseChange(IPRThread aThread, String aObjClass, String aRuleSet, String aInsKey)
  {
    noteChangeInternal(aThread, null, aObjClass, aRuleSet, aInsKey, false);
  }

  public void notePulseChange(IPRThread aThread, String aObjClass, String aRuleSet, String aInsKey, String tenantId)
  {
      // Logs the pulse before passing the tenant id along.
      DeclarativeCacheDetailsLogger.getInstance()
              .logPulseChange(mTenantId.getTenantName(), aInsKey);
      noteChangeInternal(aThread, null, aObjClass, aRuleSet, aInsKey, false, tenantId);
  }

  /**
   * Declaration Management
   */
  @Override
  public void noteChangeDelete(IPRThread aThread, String aHandle)
  {
    // A delete known only by its handle is treated as a System-Declare-Changes delete; with no
    // other details, noteDecChgChange can at most clear the maps and a tenant's manager.
    if (aHandle != null) {
      noteDecChgChange(aThread, null, null, aHandle, null, null, null, true);
    }
  }

  @Override
  public void noteLocalChange(IPRThread aThread, ClipboardPage aInstance, boolean aIsDelete)
  {
    String className = aInstance.getClassName();
    String aInsKey = aInstance.getString("pzInsKey");

    DeclarativeCacheDetailsLogger.getInstance().logLocalChange(mTenantId.getTenantName(), aInsKey);

    // Saved System-Declare-Changes rows update the lookup maps directly; the property is read only
    // for When and Will rows and the purpose only for RReq rows, with a warning when the expected
    // field is blank.
    if ("System-Declare-Changes".equals(className))
    {
      String changeType = aInstance.getString("pxChangeType");
      String ruleKey = aInstance.getString("pxRuleKey");
      String pxRuleObjClass = aInstance.getString("pxRuleObjClass");
      String pxChangeObjClass = aInstance.getString("pxChangeObjClass");

      String changeProperty = null;
      String changePurpose = null;

      if ("When".equals(changeType) || "Will".equals(changeType))
      {
        changeProperty = aInstance.getString("pxChangeProperty");
        if (StringUtils.isBlank(changeProperty))
        {
          oLog.warn(String.format("ChangeProperty is blank for %s", ruleKey), aInstance.getXML());
        }

      }
      else if ("RReq".equals(changeType))
      {
        changePurpose = aInstance.getString("pxChangePurpose");
        if (StringUtils.isBlank(changePurpose))
        {
          oLog.warn(String.format("ChangePurpose is blank for %s", ruleKey), aInstance.getXML());
        }
      }

      noteDecChgChange(aThread, changeProperty, changeType, ruleKey, pxRuleObjClass,
              pxChangeObjClass, changePurpose, aIsDelete);
      return;
    }

    // A rule that is checked out, with pxInstanceLockedBy not blank, is ignored here.
    String pxInstanceLockedBy = aInstance.getString("pxInstanceLockedBy");
    boolean bThisIsACheckedOutRule = (pxInstanceLockedBy != null &&
            pxInstanceLockedBy.trim().length() > 0);
    if (bThisIsACheckedOutRule)
    {
      return;
    }

    // The rule set is passed as null; noteChangeInternal reads it from the instance when it needs
    // it.
    noteChangeInternal(aThread, aInstance, className, null, aInsKey, aIsDelete);
  }

  private void noteChangeInternal(IPRThread aThread, ClipboardPage aInstance,
          String aObjClass, String aRuleSet, String aInsKey, boolean aIsDelete)
  {
    noteChangeInternal(aThread, aInstance, aObjClass, aRuleSet, aInsKey, aIsDelete, null);
  }
  /*
   * REMEMBER: aInstance is null when this API is called from pulse processing.
   */
  private void noteChangeInternal(IPRThread aThread, ClipboardPage aInstance, String aObjClass,
          String aRuleSet, String aInsKey, boolean aIsDelete, String tenantId)
  {
    // An empty key ends the call. The steps below first decide doNetworkCleanup from the lookup
    // maps and only then touch the caches.
    if (aInsKey == null || aInsKey.equals(""))
    {
      return;
    }

    boolean doNetworkCleanup = false;
    String decisionKey = null;
    if (PREngineProvider.getData().isMultiTenantEnvironment() && mTenantId == TenantIdentifier.oDefaultShared && oLog.isDebugEnabled())
      oLog.warnForced("DeclarativeCacheMeanagerImpl noteChangeInternal: shared rule in MT environment: class = " + aObjClass
              + " , key = " + aInsKey + " , rule set = " + aRuleSet + " , aIsDelete = " + aIsDelete);
    // A property rule needs cleanup only when declaratives use the property; the name comes from
    // the instance page or, for pulses, is parsed from the key.
    if (aObjClass.equals("Rule-Obj-Property"))
    {
      String propertyName = aInstance != null ? aInstance.getString("pyPropertyName")
              : getPropNameFromKey(aInsKey);
      doNetworkCleanup = isPropertyUsedByDeclaratives(aThread, propertyName);
      if (!doNetworkCleanup)
      {
        recordRuleInvalidateAvoided();
      }
    }
    else
    {
      // Classes listed in oDeclarativeKeyNames are handled as decision rules: cleanup happens only
      // when a declarative uses the rule's family, and for a when rule only when that rule also
      // refers to others. decisionKey stays set so the reference comparison below can run.
      if ((decisionKey = DictionaryName.oDeclarativeKeyNames.getString(aObjClass)) != null)
      {
        String instanceFamilyName = null;
        String insName = null;
        try
        {
          instanceFamilyName = PREngineProvider.getExec().getDeclareChangesHelper()
                  .getFamilyFromKey(aInsKey);
          insName = PREngineProvider.getExec().getDeclareChangesHelper().getKeyStringFromKey(
                  aInsKey);
        }
        catch (BadClassDefinitionException e)
        {
        }
        doNetworkCleanup = isDecisionInstanceReferencedByDeclaratives(aObjClass,
                instanceFamilyName, aThread);
        if (doNetworkCleanup)
        {
          if (aObjClass.equals("Rule-Obj-When"))
          {
            doNetworkCleanup = isAnyOtherRuleReferencedByWhen(insName, aThread);
          }
        }
        if (!doNetworkCleanup)
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("Avoided invalidation on save of rule of class " + aObjClass +
                    " and key " + aInsKey);
          }
          this.recordRuleInvalidateAvoided();
        }
      }
      else
      {

        // Any other class needs cleanup only if it is one of the listed declare rule classes,
        // Rule-Obj-Class, or a class that produces declare changes without being a standard one.
        // Skipping here is not counted as avoided.
        Set<String> customDeclaratives =
                Sets.difference(mDeclareChangesHelperImpl.getClassesThatGenerateDeclareChanges(),
                        mDeclareChangesHelperImpl.getStandardClassesThatGenerateDeclareChanges());
        doNetworkCleanup =
                aObjClass.equals("Rule-Declare-Constraints") ||
                        aObjClass.equals("Rule-Declare-Expressions") ||
                        aObjClass.equals("Rule-Declare-Index") ||
                        aObjClass.equals("Rule-Declare-OnChange") ||
                        aObjClass.equals("Rule-Declare-Trigger") ||
                        aObjClass.equals("Rule-Obj-Class") ||
                        customDeclaratives.contains(aObjClass);
      }
    }

    if (doNetworkCleanup)
    {
      // Pulses pass the rule set; local saves take it from the instance.
      if (aRuleSet == null)
      {
        aRuleSet = aInstance != null ? aInstance.getString("pyRuleSet") : null;
      }

      boolean changedDeclarativeRuleIsInPersonalRuleSet = false;
      if (aRuleSet != null)
      {
        // A rule set name containing '@' marks a personal rule set; runtime caches whose personal
        // rule set equals it are told so during cleanup.
        changedDeclarativeRuleIsInPersonalRuleSet = (aRuleSet.indexOf('@') >= 0);
      }

      if (gProcessRuleChanges)
      {
        // Cleanup starts at the class the changed rule applies to, as derived from its key.
        String sRootClass = PREngineProvider.getExec().getDeclareChangesHelper().getAppliesToClass(
                aInsKey);

        if (oLog.isInfoEnabled())
        {
          oLog.info("Noted change to: " + aInsKey + ", cleaning up starting with root class: " +
                  sRootClass);

          String message = "Change performed by: " + aThread.getRequestor().getId();
          if (oLog.isDebugEnabled())
          {
            oLog.debug(message, new Throwable());
          }
          else
          {
            oLog.info(message);
          }
        }

        Set<String> alClearThese = null;

        // The mGlobalCache monitor is held through the comparison, the global cleanup and the
        // runtime cleanup, so reset cannot interleave with them.
        synchronized (mGlobalCache)
        {
          // For a saved decision rule already in the global cache, a fresh DecisionRuleImpl is
          // built from the page or the database and compared with the cached one; equal references
          // mean the networks are unaffected and the method returns without any cleanup, tenant
          // clearing included. If the cached rule requires a full definition, no comparison is
          // made and cleanup proceeds.
          if (decisionKey != null && !aIsDelete)
          {
            BaseRule existingRule = getRuleFromCacheIfPresent(sRootClass, aInsKey);
            if (existingRule != null)
            {
              ClipboardPage updateRuleFromDB = null;
              try
              {
                if (!existingRule.requiresFullDefinition())
                {
                  updateRuleFromDB = aInstance != null ? aInstance :
                          aThread.getDatabase().open(aInsKey, false);
                }
                if (updateRuleFromDB != null)
                {
                  DecisionRuleImpl tempDecisionRule =
                          new DecisionRuleImpl(aThread, updateRuleFromDB, true, this);
                  if (tempDecisionRule.hasSameReferencesInfo((DecisionRuleImpl) (existingRule)))
                  {
                    this.recordRuleInvalidateAvoided();
                    // Returning here also releases the mGlobalCache monitor.
                    return;
                  }
                }
              }
              catch (DatabaseException dbEx)
              {
                // A database failure is logged and cleanup goes ahead.
                oLog.error("Unable to open/create decision rule instance", dbEx);
              }
            }
          }

          // only clear the global cache here
          alClearThese = mGlobalCache.noteChangeApplyingToClass(aThread, aInsKey, sRootClass);

          // If there were global classes disabled then we clear the runtime cache
          // that contains, in order to trigger rebuilding and linking, runtime
          // declare classes that disabled global classes in their root class (on
          // the clipboard) hierarchy.
          if (alClearThese != null)
          {
            // notify all runtimes
            synchronized (gRuntimeCaches)
            {
              for (Iterator iterRuntimes = gRuntimeCaches.entrySet().iterator();
                   iterRuntimes.hasNext(); )
              {
                boolean entryHasPersonalRuleset = false;
                Map.Entry meRuntimeEntry = (Map.Entry) iterRuntimes.next();

                String sRuntimeKey = (String) meRuntimeEntry.getKey();
                if (oLog.isDebugEnabled())
                {
                  oLog.debug("Removing runtime information for: " + sRuntimeKey);
                }

                RuntimeCacheImpl rcEntry = (RuntimeCacheImpl) meRuntimeEntry.getValue();
                if (changedDeclarativeRuleIsInPersonalRuleSet)
                {
                  if (aRuleSet.equals(rcEntry.getPersonalRuleSet()))
                  {
                    entryHasPersonalRuleset = true;
                  }
                }

                // Each runtime cache drops what depends on the cleared global classes; one left
                // with no classes is invalidated and removed through the iterator so the loop can
                // continue.
                rcEntry.cleanup(aThread, alClearThese, entryHasPersonalRuleset);
                if (rcEntry.getClassCount() == 0)
                {
                  rcEntry.invalidate();
                  iterRuntimes.remove();
                }
              }
            }
          }
        }
        // Runs whether or not any global class was cleared: a shared change clears the tenant
        // managers, a tenant change resets only that tenant's manager.
        if (PREngineProvider.getData().isMultiTenantEnvironment())
        {
          if (isSharedTenantIdOrTenantContext(tenantId))
          {
            // currently we are reloading all tenant DCMs.
            if (oLog.isDebugEnabled())
              oLog.debug(BIG_HAMMER_MSG);
            clearAllTenantDCMsExceptSharedDCM();
          }
          else
          {
            clearTenantDCM(tenantId);
          }
        }
      }
      else
      {
        // Cleanup is skipped entirely, tenant clearing included.
        oLog.warnForced(
                "Declarative cache ignoring rule change: " + aInsKey + ", " +
                        "enable with prconfig setting <env name=\"Declarative/ProcessRuleChanges\" value=\"true\"/>");
      }
    }

  }

  // Written for Rule-Obj-Property keys: returns the part between the second space and the last " #".
  private String getPropNameFromKey(String aInstanceKey)
  {
    // Trace: for "A B C #1", the first space is at 1 so the search restarts at 2, " #" is at 5,
    // the second space is at 3, and the result is substring(4, 5), "C". A key without " #" gives
    // "".
    int startIndex = aInstanceKey.indexOf(' ');
    startIndex++;

    int endIndex = aInstanceKey.lastIndexOf(" #");

    if (startIndex >= 0 && endIndex >= 0)
    {
      startIndex = aInstanceKey.indexOf(' ', startIndex);

      return aInstanceKey.substring(startIndex + 1, endIndex);
    }

    return "";
  }

  /**
   * Only an already built global class is consulted and nothing is built; the class name is
   * upper-cased to match the global cache's keys.
   */
  private BaseRule getRuleFromCacheIfPresent(String aClassName, String aRuleInsKey)
  {
    BaseRule rule = null;
    String normalizedClassName = StringUtils.toUpperCase(null, aClassName);
    GlobalDeclarativeClass gdcRef = mGlobalCache.getGlobalClassIfPresent(normalizedClassName);
    if (gdcRef != null)
    {
      rule = gdcRef.getRule(aRuleInsKey);
    }
    return rule;
  }

  /**
   * Clears under the write lock and marks the maps unloaded so the next query reloads. For a
   * tenant manager clear() is HashMap's own and empties only the tenant's part; the layered types
   * stay in place.
   */
  private void clearDecisionRuleLookupMaps()
  {
    try
    {
      DeclarativeCacheDetailsLogger.getInstance()
              .logClearDeclRefInfoEvent(mTenantId.getTenantName());
      mLock.writeLock().lock();
      mDeclarativeProperties.clear();
      mDecisionRulesReferencedByDeclaratives.clear();
      mWhensReferencingRules.clear();
      mDecisionsReferencedByDecisions.clear();
      mPropertiesReferencedByDecisions.clear();
      mDeclarativeInfoInitialized.set(false);
    }
    finally
    {
      mLock.writeLock().unlock();
    }
  }

  /**
   * Runtime Cache Management
   */
  private RuntimeCacheImpl getRuntimeCache(IPRThread aThread)
  {
    // The runtime cache stored on the thread is reused while it is still valid; otherwise the
    // shared map is consulted by authorization key, a new entry is made if none exists, and the
    // result is stored back on the thread.
    RuntimeCacheImpl rcEntry = (RuntimeCacheImpl) aThread.getExecThreadState()
            .getDeclarativeRuntimeCache();
    if (rcEntry == null || !rcEntry.isValid())
    {
      String sAuthKey = getAuthorizationKey(aThread);
      synchronized (gRuntimeCaches)
      {
        rcEntry = gRuntimeCaches.get(sAuthKey);
        if (rcEntry == null)
        {
          // build a new entry
          rcEntry = new RuntimeCacheImpl(aThread, this);
          gRuntimeCaches.put(sAuthKey, rcEntry);
        }
      }
      aThread.getExecThreadState().storeDeclarativeRuntimeCache(rcEntry);
    }
    return rcEntry;
  }

  public RuntimeDeclarativeClass getRuntimeClass(IPRThread aThread, String aClassName)
  {
    // Returns null when the inference engine is not active for the thread.
    if (!mInferenceEngineImpl.isActive(aThread))
    {
      return null;
    }

    RuntimeDeclarativeClass result = null;
    int numTries = 0;
    boolean needToRetry = false;
    // AuthorizationChangeRequiresRetry clears the thread's stored runtime cache so the next
    // attempt recomputes the authorization key. At most three attempts are made: the third failure
    // is rethrown.
    do
    {
      try
      {
        result = getRuntimeCache(aThread).getRuntimeClass(aThread, aClassName);
        needToRetry = false;
      }

      catch (AuthorizationChangeRequiresRetry ex)
      {
        numTries++;
        if (numTries >= 3)
        {
          throw ex;
        }
        needToRetry = true;
        aThread.getExecThreadState().storeDeclarativeRuntimeCache(null);
        if (oLog.isInfoEnabled())
        {
          oLog.info("retrying after caught AuthorizationChangeRequiresRetry with message " +
                  ex.getMessage());
        }
      }
    }
    while (needToRetry);
    return result;
  }

  public RuntimeDeclarativeClass getRuntimeClassIfPresent(IPRThread aThread, String aClassName)
  {
    // No retry here, unlike getRuntimeClass.
    return getRuntimeCache(aThread).getRuntimeClassIfPresent(aThread, aClassName);
  }

  protected String getAuthorizationKey(IPRThread aThread)
  {
    return ((IAuthorization) aThread.getAuthorization()).getEncodedRuleSetList(!gShareNetworkNodesForUsersWithCheckOut);
  }

  /**
   * Convenience Access Methods
   */

  public LegacyNetwork getLegacyNetwork(IPRThread aThread, int aFlavorConst,
          ClipboardPage aTopLevelPage)
  {
    // These helpers go through getRuntimeCache on each call, so they always use the thread's
    // current runtime cache.
    return getRuntimeCache(aThread).getLegacyNetwork(aThread, aFlavorConst, aTopLevelPage);
  }

  protected FragmentCollection getFragmentCollection(IPRThread aThread, ClipboardPage aEvalContext,
          VariableChangeImpl aVarChange, FragmentKey aWorking)
  {
    return getRuntimeCache(aThread).getFragmentCollection(aThread, aEvalContext,
            aVarChange.getPropertyPath(), aWorking, aVarChange);
  }

  protected FragmentCollection getFragmentCollection(IPRThread aThread, ClipboardPage aEvalContext,
          String aPropertyPath, FragmentKey aWorking)
  {
    return getRuntimeCache(aThread).getFragmentCollection(aThread, aEvalContext, aPropertyPath,
            aWorking, null);
  }

  /**
   * Methods to support cache observing tools
   */
  public final void dumpToLog(LogHelper oLog)
  {
    // The parameter hides the static oLog, so the caller chooses the log. The dump is written only
    // when that log is at debug; otherwise a forced info line says it was suppressed.
    if (oLog.isDebugEnabled())
    {
      oLog.debug("// ---- Start of 5.3 Declarative Cache Dump ---- //");
      mGlobalCache.dumpToLog();

      oLog.debug("Runtime Caches: ");

      synchronized (gRuntimeCaches)
      {
        Iterator iterCaches = gRuntimeCaches.values().iterator();
        while (iterCaches.hasNext())
        {
          oLog.debug(iterCaches.next().toString());
        }
      }
      oLog.debug("// ---- End of 5.3 Declarative Cache Dump ---- //");
    }
    else
    {
      oLog.infoForced(
              "// ---- Declarative Cache Dump suppressed - enable \"debug\" messages " +
                      "for DeclarativeCacheManagerImpl ---- //");
    }
  }

  /**
   * build a sorted list of declarative caches, the caller is responsible for
   * converting the result ArrayList into the required types - e.g.
   * CacheSummary or XML
   */
  @SuppressWarnings("unchecked")
  protected void listCaches(ArrayList aReportTo)
  {
    // Runtime cache summaries are added, the whole list, including anything the caller already put
    // in it, is sorted with CompareCacheSummary, and then the global summary is inserted at index
    // 0 so it comes first whatever the sort order.
    synchronized (gRuntimeCaches)
    {
      for (Iterator iterRuntimeCaches = gRuntimeCaches.values().iterator();
           iterRuntimeCaches.hasNext(); )
      {
        RuntimeCacheImpl rcEntry = (RuntimeCacheImpl) iterRuntimeCaches.next();
        aReportTo.add(new CacheSummaryImpl(rcEntry.getCacheKey(), rcEntry.getSourceRuleSetList(),
                rcEntry.getClassCount(), mTenantId.getTenantName()));
      }
    }

    CompareCacheSummary comp1 = new CompareCacheSummary();
    Collections.sort(aReportTo, comp1);

    // Add a cache representing our global cache
    int nGlobalClassCount = mGlobalCache.getSizeOfGlobalClasses();
    aReportTo.add(0, new CacheSummaryImpl(GLOBAL_CACHE_KEY, "Global Shared Objects",
            nGlobalClassCount, mTenantId.getTenantName()));
  }

  @Override
  public int getNumGlobalClassInvalidates()
  {
    return gNumGlobalClassInvalidates;
  }

  @Override
  public int getNumRuntimeClassInvalidates()
  {
    return gNumRuntimeClassInvalidates;
  }

  public int getNumRuntimeClassInvalidatesPersonal()
  {
    return gNumRuntimeClassInvalidatesPersonal;
  }

  @Override public int getNumRuleInvalidates()
  {
    return gNumRuleInvalidates;
  }

  public int getNumRuleInvalidatesAvoided()
  {
    return gNumRuleInvalidatesAvoided;
  }

  @Override public int getNumRuntimeClassBuilds()
  {
    return gNumRuntimeClassBuilds;
  }

  @Override
  public int getNumGlobalClassBuilds()
  {
    return gNumGlobalClassBuilds;
  }

  @Override
  public int getTotalCacheCount()
  {
    // Counts pooled runtime class cores plus global classes; runtime caches themselves are not
    // counted.
    return getCachedRuntimeDeclarativeClassCount() + mGlobalCache.getSizeOfGlobalClasses();
  }

  @Override public int getTotalCacheSizeEstimate()
  {
    int sizeOfRuntimeClass = 14000; // estimate for each cached run time class
    int sizeOfGlobalClass = 1300; // estimate for each cached global class
    int sizeOfRuleCache = 500; // estimate for each cached rule
    // Fixed per-item byte estimates. Example: 10 pooled cores, 20 global classes and 100 rules
    // give 10*14000 + 20*1300 + 100*500 = 216000.
    return getCachedRuntimeDeclarativeClassCount() * sizeOfRuntimeClass
            + mGlobalCache.getSizeOfGlobalClasses() * sizeOfGlobalClass
            + mGlobalCache.getRuleCacheCount() * sizeOfRuleCache;
  }

  protected CacheDetail getCacheDetail(String aCacheKey)
  {
    // The global key goes to the global cache; any other key is looked up among runtime caches.
    if (aCacheKey.equals(GLOBAL_CACHE_KEY))
    {
      return mGlobalCache.getCacheDetail(aCacheKey);
    }
    RuntimeCacheImpl rcEntry = null;
    synchronized (gRuntimeCaches)
    {
      rcEntry = gRuntimeCaches.get(aCacheKey);
    }
    // Null when the runtime cache was removed after the list was built.
    if (rcEntry == null)
    {
      // it might have gone away since we built the list
      return null;
    }
    return rcEntry.getCacheDetail();
  }

  protected CacheClassDetail getCacheClassDetail(String aCacheKey, String aClassName)
  {
    // handle global cache entries
    String sNormalizedName = aClassName.toUpperCase();
    // Only the global lookup uses the upper-cased name; runtime caches get the name as passed.
    if (aCacheKey.equals(GLOBAL_CACHE_KEY))
    {
      return mGlobalCache.getCacheClassDetail(sNormalizedName);
    }
    RuntimeCacheImpl rcEntry = null;
    synchronized (gRuntimeCaches)
    {
      rcEntry = gRuntimeCaches.get(aCacheKey);
    }
    if (rcEntry == null)
    {
      // it might have gone away since we built the list
      return null;
    }
    return rcEntry.getCacheClassDetail(aClassName);
  }

  /**
   * public API, but can be used for internal engine processing
   */
  public GlobalDeclarativeClass getGlobalClass(IPRThread aThread, String aClassName)
  {
    // Optimization: ensure the class exists, otherwise exit
    EngineClassDefinition.I classDef = (EngineClassDefinition.I) aThread.getDatabase().getClassDef(
            aClassName);
    // No class definition means null, and the request is not counted.
    if (classDef == null)
    {
      return null;
    }

    // Counted through mGlobalCache.getManager(), not through this instance directly.
    mGlobalCache.getManager().recordGlobalClassRequest();

    // optimization: test for existence before calling the global cache method
    GlobalDeclarativeClass gdcRef = mGlobalCache.getGlobalClassIfPresent(classDef.getUCName());
    if (gdcRef != null)
    {
      return gdcRef;
    }

    // The declarative rules for the class are fetched only when the global cache does not already
    // hold it.
    DeclarativeRulesProvider declarativeData = PRModulesProvider.get()
            .getDeclarativeRulesCacheManager().getDeclarativeRulesProvider(aClassName, aThread);

    return mGlobalCache.getGlobalClass(aThread, classDef, aClassName, declarativeData);
  }

  /**
   * rough estimate of the memory used by the caches
   */
  @Override
  public int estimateSize()
  {
    // Adds the global cache estimate and four fields, then the lookup maps under the read lock
    // only when they are loaded, then the pool and the runtime caches under their own monitors,
    // one after the other. For a tenant manager the layered maps are walked through their own
    // entrySet, so only the tenant's part is counted.
    int size = 0;

    size += mGlobalCache.estimateSize();

    size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 4;

    if (mDeclarativeInfoInitialized.get())
    {
      try
      {
        mLock.readLock().lock();
        if (mDecisionRulesReferencedByDeclaratives != null)
        {
          size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();

          for (Map.Entry<String, Set<String>> entry1 : mDecisionRulesReferencedByDeclaratives.entrySet())
          {
            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
            size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(), true, false);

            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            for (String entry2 : entry1.getValue())
            {
              size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
              size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry2, false, false);
            }
          }
        }
        if (mDeclarativeProperties != null)
        {
          size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();

          for (String entry1 : mDeclarativeProperties.keySet())
          {
            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
            size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1, false, false);
          }
        }

        if (mDecisionsReferencedByDecisions != null)
        {
          size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();

          for (Map.Entry<String, Map<String, Set<String>>> entry1 : mDecisionsReferencedByDecisions.entrySet())
          {
            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
            size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(), true, false);

            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            for (Map.Entry<String, Set<String>> entry2 : entry1.getValue().entrySet())
            {
              size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
              size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry2.getKey(), true, false);

              size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
              for (String entry3 : entry2.getValue())
              {
                size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry3, false, false);
              }
            }
          }
        }
        if (mPropertiesReferencedByDecisions != null)
        {
          size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();

          for (Map.Entry<String, Map<String, Set<String>>> entry1 : mPropertiesReferencedByDecisions.entrySet())
          {
            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
            size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(), true, false);

            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            for (Map.Entry<String, Set<String>> entry2 : entry1.getValue().entrySet())
            {
              size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
              size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry2.getKey(), true, false);

              size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
              for (String entry3 : entry2.getValue())
              {
                size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry3, false, false);
              }
            }
          }
        }
        if (mWhensReferencingRules != null)
        {
          size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();

          for (String entry1 : mWhensReferencingRules)
          {
            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
            size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1, false, false);
          }
        }
      }
      finally
      {
        mLock.readLock().unlock();
      }
    }

    if (gRDCPool != null)
    {
      synchronized (gRDCPool)
      {
        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();

        for (Map.Entry<String, RuntimeDeclarativeClassCore> entry1 : gRDCPool.entrySet())
        {
          size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
          size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(),true,false);
          size += entry1.getValue().estimateSize();
        }
      }
    }

    if (gRuntimeCaches != null)
    {
      synchronized (gRuntimeCaches)
      {
        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();

        for (Map.Entry<String, RuntimeCacheImpl> entry1 : gRuntimeCaches.entrySet())
        {
          size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
          size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(),true,false);
          size += entry1.getValue().estimateSize();
        }
      }
    }

    return size;
  }

  /**
   * Counts stored decision-to-decision edges: the sum of the referee set sizes under every class
   * and family, or 0 before loading.
   */
  private int getNumDecisionsReferringDecisions()
  {
    // to ensure that the count doesn't change during processing we wrap in a
    // lock
    int size = 0;
    if (mDeclarativeInfoInitialized.get())
    {
      try
      {
        mLock.readLock().lock();
        if (mDecisionsReferencedByDecisions != null)
        {
          for (Map.Entry<String, Map<String, Set<String>>> entry1 : mDecisionsReferencedByDecisions.entrySet())
          {
            for (Map.Entry<String, Set<String>> entry2 : entry1.getValue().entrySet())
            {
              size += entry2.getValue().size();
            }
          }
        }
      }
      finally
      {
        mLock.readLock().unlock();
      }
    }
    return size;
  }

  /**
   * Sums property counts over every decision class and family, or 0 before loading; for a tenant
   * manager only the tenant's own part is walked, since entrySet is not layered.
   */
  private int getNumOfPropertiesReferredByDecisions()
  {
    // to ensure that the count doesn't change during processing we wrap in a
    // lock
    int size = 0;
    if (mDeclarativeInfoInitialized.get())
    {
      try
      {
        mLock.readLock().lock();
        if (mPropertiesReferencedByDecisions != null)
        {
          for (Map.Entry<String, Map<String, Set<String>>> entry1 : mPropertiesReferencedByDecisions.entrySet())
          {
            for (Map.Entry<String, Set<String>> entry2 : entry1.getValue().entrySet())
            {
              size += entry2.getValue().size();
            }
          }
        }
      }
      finally
      {
        mLock.readLock().unlock();
      }
    }
    return size;
  }

  /**
   * Number of when rule names, or 0 before loading; for a tenant manager size counts only the
   * tenant's own entries.
   */
  private int getNumWhensReferringOtherRules()
  {
    // to ensure that the count doesn't change during processing we wrap in a
    // lock
    int size = 0;
    if (mDeclarativeInfoInitialized.get())
    {
      try
      {
        mLock.readLock().lock();
        if (mWhensReferencingRules != null)
        {
          size += mWhensReferencingRules.size();
        }
      }
      finally
      {
        mLock.readLock().unlock();
      }
    }
    return size;

  }

  /**
   * Sums family names across decision classes, or 0 before loading.
   */
  private int getNumDecisionRulesReferencedByDeclaratives()
  {
    // to ensure that the count doesn't change during processing we wrap in a
    // lock
    int size = 0;
    if (mDeclarativeInfoInitialized.get())
    {
      try
      {
        mLock.readLock().lock();
        if (mDecisionRulesReferencedByDeclaratives != null)
        {
          for (final Map.Entry<String, Set<String>> entry1 : mDecisionRulesReferencedByDeclaratives.entrySet())
          {
            size += entry1.getValue().size();
          }
        }
      }
      finally
      {
        mLock.readLock().unlock();
      }
    }
    return size;
  }

  /**
   * Number of property entries, or 0 before loading; for a tenant manager size counts only the
   * tenant's own entries.
   */
  private int getNumDeclarativeInvolvedProperties()
  {
    // to ensure that the count doesn't change during processing we wrap in a
    // lock
    int size = 0;
    if (mDeclarativeInfoInitialized.get())
    {
      try
      {
        mLock.readLock().lock();
        if (mDeclarativeProperties != null)
        {
          size += mDeclarativeProperties.size();
        }
      }
      finally
      {
        mLock.readLock().unlock();
      }
    }
    return size;
  }

  /**
   * Delegates to the ConfigReader given to the Builder.
   */
  public GDCPreLoadSetting getGDCPreLoadSetting()
  {
    return mConfigReader.getPreLoadLevel();
  }

  @Override
  public int loadGlobalDeclarativeClasses(IPRThread aThread)
  {
    // NONE returns 0 after a forced message; ALL preloads; PRPC and REFERENCED load nothing here
    // and report 0.
    GDCPreLoadSetting gdcPreLoad = getGDCPreLoadSetting();
    // check if GDC should be pre-loaded
    if (gdcPreLoad == GDCPreLoadSetting.NONE)
    {
      oLog.infoForced("Skipping global declarative cache pre-load because prconfig setting initialization/declarative/EnableGlobalDeclarativeCachePreLoad = none or prconfig setting initialization/minimalStartup = true");
      return 0;
    }

    oLog.infoForced(
      "Starting global declarative cache pre-load...");
    long oStartTime = System.currentTimeMillis();
    int numTotalLoaded = 0;
    long oElapsed;
    try
    {
      if (gdcPreLoad == GDCPreLoadSetting.ALL)
      {
        numTotalLoaded = preLoadGDC(aThread);
      }
    }
    finally
    {
      // Elapsed time is taken in the finally, so it is measured even when preloading throws,
      // though the exception then skips the log lines below.
      oElapsed = System.currentTimeMillis() - oStartTime;
    }
    if (oLog.isInfoEnabled())
    {
      oLog.info("Loaded " + numTotalLoaded +
          " global declarative cache instances in " + (int) oElapsed + " ms.");
    }
    else
    {
      oLog.infoForced("Loaded " + numTotalLoaded +
          " global declarative cache instances");
    }

    return numTotalLoaded;
  }

  private int preLoadGDC(IPRThread aThread)
  {
    // The rules provider is requested with "Load All" as the class name, and the global cache
    // loads its start-up classes from it; the count it returns is the method's result.
    DeclarativeRulesProvider declarativeData = PRModulesProvider.get().getDeclarativeRulesCacheManager()
            .getDeclarativeRulesProvider("Load All", aThread);
    return mGlobalCache.loadStartUpClasses(aThread, declarativeData);
  }

  public GlobalCache getGlobalCache()
  {
    return mGlobalCache;
  }

  public DescribeUtilsImpl getDescribeUtils()
  {
    return mDescribeUtils;
  }

  @Override public ProcessingSupportImpl getProcessingSupport()
  {
    return mProcessingSupport;
  }

  public InferenceEngineImpl getInferenceEngine()
  {
    return mInferenceEngineImpl;
  }

  public DeclareChangesHelperImpl getDeclareChangesHelper()
  {
    return mDeclareChangesHelperImpl;
  }

  public TriggerImpl getTrigger()
  {
    return mTriggerImpl;
  }

  public String getTenantName()
  {
    return mTenantId.getTenantName();
  }

  public String getTenantHash()
  {
    return mTenantId.getTenantHash();
  }

  /*
   * Returns false if the decision rule is referenced by a backward chaining expression and such references are dropped.
   */
  @SuppressWarnings("unchecked")
  private boolean addDecisionRuleReferencedByDeclarative(PRThread aThread, String ruleKey,
          String changeClass, String changePurpose, String ruleObjClass) throws DatabaseException
  {
    // Only with the drop setting on and an expression rule as source is the rule definition
    // opened, with the thread's cache switched off during the open and restored in the finally. A
    // missing expression rule is logged and the reference still recorded; an expression whose
    // evaluation mode description is not 'i' makes the method return false without recording
    // anything.
    if (gDropDecisionRulesReferencedOnlyByBackwardChainingExpressions
            && "Rule-Declare-Expressions".equals(ruleObjClass))
    {
      ClipboardPage expressionRuleDef;
      boolean threadCacheStatus = true;
      try
      {
        // disable the cache before fetching the rule from the db
        threadCacheStatus = aThread.getCacheEnabled();
        aThread.setCacheEnabled(false);

        expressionRuleDef = aThread.getDatabase().open(ruleKey, false);
      }
      finally
      {
        // reactivate cache before leaving this scope
        aThread.setCacheEnabled(threadCacheStatus);
      }

      if (expressionRuleDef == null)
      {
        if (oLog.isWarnEnabled())
        {
          oLog.warn("encountered stale ref from non-existing expression " + ruleKey + " to decision rule " +
              changeClass + ':' + changePurpose);
        }
      }
      else
      {
        ExpressionRuleImpl.EvaluationModeDescription evaluationModeDescription =
            ExpressionRuleImpl.getEvaluationModeDescription(expressionRuleDef);
        if (evaluationModeDescription.mLegacyVariableDescription != 'i')
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("initial pass: decision rule " + changeClass + ':' + changePurpose +
                " is referenced by backward chaining expression " + ruleKey);
          }
          return false;
        }
      }
    }
    // The decision family is added under the referenced class; true tells the caller the row was
    // used.
    Set<String> referencedSet = mDecisionRulesReferencedByDeclaratives.get(changeClass);

    if (referencedSet == null)
    {
      referencedSet = new HashSet<>();

      mDecisionRulesReferencedByDeclaratives.put(changeClass, referencedSet);
    }
    referencedSet.add(changePurpose);

    if (oLog.isDebugEnabled())
    {
    }
    return true;
  }

  private void addDecisionRuleReferringDecisionRule(
          final Map<String, Map<String, Set<String>>> referencesBetweenDecisionRules,
          final String ruleObjClass, final String ruleFamilyName, final String changeClass,
          final String changePurpose)
  {
    // Example: an X-Dec rule of family F naming Y-Dec purpose P adds "Y-Dec!P" to map[X-Dec][F],
    // creating the inner map and set when missing. Duplicates collapse in the set.
    Map<String, Set<String>> familyNameToListOfReferees =
            referencesBetweenDecisionRules.get(ruleObjClass);
    if (familyNameToListOfReferees == null)
    {
      familyNameToListOfReferees = new HashMap<>();
      referencesBetweenDecisionRules.put(ruleObjClass, familyNameToListOfReferees);
    }
    Set<String> setOfReferees = familyNameToListOfReferees.get(ruleFamilyName);
    if (setOfReferees == null)
    {
      setOfReferees = new HashSet<>();
      familyNameToListOfReferees.put(ruleFamilyName, setOfReferees);
    }
    setOfReferees.add(StringUtils.concat(0, changeClass, "!", changePurpose));

    if (oLog.isDebugEnabled())
    {
    }
  }

  private void findAndTrackDecisionRulesTrackedByDeclaratives(
          final Map<String, Map<String, Set<String>>> aDecisionsReferencedByDecision)
  {
    // This loops until a full pass marks no new decision. Each pass spreads declarative
    // involvement one more step along decision-to-decision references. For example, with A used by
    // a declarative, A referencing B and B referencing C, pass one marks B, pass two marks C, and
    // pass three ends the loop. trackedDecisions is keyed by decision class and family name, so
    // each decision is expanded at most once.
    int sweepCounter = 0;
    // A null map does nothing, and an empty one ends the loop at once.
    if (aDecisionsReferencedByDecision != null)
    {
      Set<String> trackedDecisions = new HashSet<>();
      int removedCount;
      do
      {
        if (aDecisionsReferencedByDecision.size() <= 0)
        {
          break;
        }
        // sweepCounter only numbers passes for debug output.
        sweepCounter++;
        removedCount = 0;
        for (Map.Entry<String, Map<String, Set<String>>> anEntry : aDecisionsReferencedByDecision.entrySet())
        {
          String decisionClass = anEntry.getKey();
          Iterator<Map.Entry<String, Set<String>>> aDecisionAndReferencedDecisionsIter = anEntry.getValue().entrySet().iterator();
          while (aDecisionAndReferencedDecisionsIter.hasNext())
          {
            Map.Entry<String, Set<String>> aDecisionAndReferencedDecisions = aDecisionAndReferencedDecisionsIter.next();
            String decisionFamilyName = aDecisionAndReferencedDecisions.getKey();
            String trackedKey = StringUtils.concat(0, decisionClass, "!", decisionFamilyName);
            // Decisions already expanded are skipped; a decision not yet used may be expanded in a
            // later pass once another decision marks it.
            if (!trackedDecisions.contains(trackedKey))
            {
              Set<String> declarativeInvolvedDecisions =
                      mDecisionRulesReferencedByDeclaratives.get(decisionClass);
              if (declarativeInvolvedDecisions != null &&
                      declarativeInvolvedDecisions.contains(decisionFamilyName))
              {
                // Each referee key is split at its first '!' into class and family before being
                // marked.
                for (String referencedKeys : aDecisionAndReferencedDecisions.getValue())
                {
                  int indexOfSep = referencedKeys.indexOf("!");
                  String changeClass = referencedKeys.substring(0, indexOfSep);
                  Set<String> referencedSet =
                          mDecisionRulesReferencedByDeclaratives.get(changeClass);
                  if (referencedSet == null)
                  {
                    referencedSet = new HashSet<>();

                    mDecisionRulesReferencedByDeclaratives.put(changeClass, referencedSet);
                  }
                  referencedSet.add(referencedKeys.substring(indexOfSep + 1));
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("sweep " + sweepCounter + ": decision rule " + changeClass + ':' +
                            referencedKeys.substring(indexOfSep + 1) +
                            " is referenced by " + decisionClass + ':' + decisionFamilyName);
                  }
                }
                // Expanding a decision counts as progress for this pass; a pass with none ends the
                // loop.
                trackedDecisions.add(trackedKey);
                removedCount++;
              }
              else if (oLog.isDebugEnabled())
              {
                oLog.debug("sweep " + sweepCounter + ": decision rule " + decisionClass + ':' +
                        decisionFamilyName + " is not referenced");
              }
            }
          }
        }
      }
      while (removedCount != 0);
    }
  }

  /*
   * A property should inference fire only if it or one of the decision rules it contributes to is involved with a
   * declarative.
   */
  private void filterOutPropsUsedByDecisionsNotReferencedByDeclaratives(PRThread aThread,
          Map<String, Set<String>> targetPropsOfDecisionRules)
  {
    // For each candidate property not typed Both, rule keys whose decision no declarative uses are
    // dropped; when none remain, the property is removed from mDeclarativeProperties. Example:
    // PRICE typed When and read only by decision D, which nothing uses, is removed and later
    // reports None. Properties typed Both are left alone.
    for (Map.Entry<String, Set<String>> anEntry : targetPropsOfDecisionRules.entrySet())
    {
      String propName = anEntry.getKey();
      PropDeclarativeType type = mDeclarativeProperties.get(propName);
      if (type != PropDeclarativeType.Both)
      {
        Set<String> decisionKeys = anEntry.getValue();
        Iterator<String> iter = decisionKeys.iterator();
        while (iter.hasNext())
        {
          String decisionKey = iter.next();
          String objClass = PREngineProvider.getExec().getDeclareChangesHelper()
                  .getObjClassFromKey((IPRThread) aThread, decisionKey);
          String decisionPurpose = null;
          try
          {
            // A BadClassDefinitionException leaves the family null before the lookup below.
            decisionPurpose = PREngineProvider.getExec().getDeclareChangesHelper()
                    .getFamilyFromKey(decisionKey);
          }
          catch (BadClassDefinitionException e)
          {
          }
          Set<String> listOfDecisionsReferringDeclaratives =
                  mDecisionRulesReferencedByDeclaratives.get(objClass);
          if (listOfDecisionsReferringDeclaratives == null ||
                  !listOfDecisionsReferringDeclaratives.contains(decisionPurpose))
          {
            iter.remove();
          }
        }
        if (decisionKeys.size() == 0)
        {
          mDeclarativeProperties.remove(propName);
        }
      }
    }
  }

  private void handleChangeProperty(String aNormalizedPropName, String aChangeType)
  {
    // An unknown change type string maps to None through the swallowed IllegalArgumentException.
    PropDeclarativeType type = mDeclarativeProperties.get(aNormalizedPropName);
    PropDeclarativeType newtype = PropDeclarativeType.None;
    try
    {
      newtype = PropDeclarativeType.valueOf(aChangeType);
    }
    catch (IllegalArgumentException e)
    {
    }
    if (type == null)
    {
      // A new property is stored with its type, and any property-info conclusion cached for it is
      // dropped so it is worked out again with the new usage.
      mDeclarativeProperties.put(aNormalizedPropName, type = newtype);

      // invalidate existing conclusion cache nodes
      PREngineProvider.getExec().getConclusionCache()
              .removePropertyInfoConclusion(aNormalizedPropName);
    }
    else if (type != newtype)
    {
      // Example: When then Will gives Both; When twice stays When. An existing None also becomes
      // Both when any other type arrives.
      mDeclarativeProperties.put(aNormalizedPropName, type = PropDeclarativeType.Both);
    }

  }

  private void clearAllTenantDCMsExceptSharedDCM()
  {
    DeclarativeCacheDetailsLogger.getInstance().logTenantCacheClearEvent(mTenantId.getTenantName());
    // The closure is bound to this manager; which managers qualify and what happens to each is
    // decided by forEachQualifyingDeclarativeCacheManager and the closure.
    PREngineProvider.getExec().forEachQualifyingDeclarativeCacheManager(new DeclarativeCacheManagerImplClosure(this));
  }

  private void clearTenantDCM(String tenantId)
  {
    // Asks the exec provider to reset the manager of the given tenant.
    PREngineProvider.getExec().resetTenantDeclarativeCacheManager(tenantId);
  }

  @Override
  public boolean isgDeclarativeInfoInitialized()
  {
    return mDeclarativeInfoInitialized.get();
  }

  @Override
  public boolean isSharedDeclarativeCacheManager()
  {
    // Callable only in a multi-tenant environment; otherwise IllegalStateException. This manager
    // is the shared one when its tenant hash equals the default shared tenant's hash.
    if (!PREngineProvider.getData().isMultiTenantEnvironment())
    {
      throw new IllegalStateException(
              "isSharedDeclarativeCacheManager cannot be invoked in a non-multitenant environment.");
    }
    return TenantIdentifier.oDefaultShared.getTenantHash().equals(mTenantId.getTenantHash());
  }

  public boolean isSharedTenantIdOrTenantContext(String tenantId)
  {
    if (!PREngineProvider.getData().isMultiTenantEnvironment())
    {
      throw new IllegalStateException(
              "isSharedDeclarativeCacheManager cannot be invoked in a non-multitenant environment.");
    }
    // A non-blank argument is compared with the shared tenant's hash, so callers pass a hash
    // rather than a name; a blank one falls back to whether this manager is the shared one.
    if (!StringUtils.isBlank(tenantId))
    {
      return TenantIdentifier.oDefaultShared.getTenantHash().equals(tenantId);
    }
    return isSharedDeclarativeCacheManager();
  }

  @SuppressWarnings("rawtypes")
  public Map<String, List<String>> getExpressionMetadataForClass(String aClassName, PublicAPI aTools) {
    // Uses the runtime cache of the thread behind the PublicAPI.
    return getRuntimeCache((IPRThread)aTools.getThread()).getExpressionMetadataForClass(aClassName, aTools);
  }

  // accessors for the change listener, used from other classes
  static ThreadLocal access$002(DeclarativeCacheManagerImpl aManager, ThreadLocal aChangeListener)
  {
    // Sets the listener ThreadLocal for this manager and returns it; replacing the field changes
    // which per-thread listeners every record method sees.
    aManager.mChangeListener = aChangeListener;
    return aChangeListener;
  }

  static ThreadLocal access$000(DeclarativeCacheManagerImpl aManager)
  {
    // Returns the current listener ThreadLocal, which may be null.
    return aManager.mChangeListener;
  }

  /**
   * HashSet of a tenant's own entries over the shared manager's set. Only contains is layered;
   * add, remove, size, clear and iteration see the tenant's entries alone. The shared set is kept
   * by reference, so later changes to it show through.
   */
  class DCMTenantSet<E> extends HashSet<E>
  {

    private static final long serialVersionUID = -6532058459172133357L;

    private final HashSet<E> mSharedCache;

    public DCMTenantSet(HashSet<E> aSharedCache)
    {
      this.mSharedCache = aSharedCache;
    }

    @Override
    public boolean contains(Object aEntry)
    {
      return contains(aEntry, false);
    }

    /*
     * Tenant only variant ignores the entries of the shared cache
     */
    public boolean contains(Object aEntry, boolean aTenantOnly)
    {
      // A tenant entry answers first; the shared set is consulted only when aTenantOnly is false.
      if (super.contains(aEntry))
      {
        return true;
      }
      return aTenantOnly ? false : mSharedCache.contains(aEntry);
    }
  }

  /**
   * HashMap of a tenant's own entries over the shared manager's map. get, containsKey and
   * containsValue fall back to the shared map; put, remove, clear, size and iteration use only the
   * tenant's part. A tenant entry hides the shared one with the same key without merging, so
   * tenant PRICE to Will and shared PRICE to When give Will.
   */
  class DCMTenantMap<K, V> extends HashMap<K, V>
  {

    private static final long serialVersionUID = 5254408289561041334L;

    private final HashMap<K, V> mSharedCache;

    public DCMTenantMap(HashMap<K, V> aSharedCache)
    {
      this.mSharedCache = aSharedCache;
    }

    @Override
    public V get(Object aKey)
    {
      return get(aKey, false);
    }

    /*
     * Tenant only variant ignores the entries of the shared cache
     */
    public V get(Object aKey, boolean aTenantOnly)
    {
      // Tested with containsKey rather than a null result, so a key mapped to null in the tenant
      // part returns null and still hides the shared entry.
      if (super.containsKey(aKey))
      {
        return super.get(aKey);
      }
      return aTenantOnly ? null : mSharedCache.get(aKey);
    }

    @Override
    public boolean containsKey(Object aKey)
    {
      return containsKey(aKey, false);
    }

    /*
     * Tenant only variant ignores the entries of the shared cache
     */
    public boolean containsKey(Object aKey, boolean aTenantOnly)
    {
      if (super.containsKey(aKey))
      {
        return true;
      }
      return aTenantOnly ? false : (mSharedCache.containsKey(aKey));
    }

    @Override
    public boolean containsValue(Object aValue)
    {
      return containsValue(aValue, false);
    }

    /*
     * Tenant only variant ignores the entries of the shared cache
     */
    public boolean containsValue(Object aValue, boolean aTenantOnly)
    {
      if (super.containsValue(aValue))
      {
        return true;
      }
      return aTenantOnly ? false : (mSharedCache.containsValue(aValue));
    }

  }

  /**
   * Usage of a property by declaratives. The When and Will names match pxChangeType values and are
   * parsed with valueOf; When counts as source, Will as target, Both as either, None as neither.
   */
  enum PropDeclarativeType {
    When,
    Will,
    Both,
    None,
  }

  /**
   * Collects the collaborators, tenant and config reader for one manager. build checks each is
   * set, constructs the manager and then calls initManager on each collaborator with it, which can
   * only happen once the manager exists.
   */
  public static class Builder
  {
    private GlobalCache mGlobalCache;
    private DescribeUtilsImpl mDescribeUtils;
    private ProcessingSupportImpl mProcessingSupport;
    private InferenceEngineImpl mInferenceEngine;
    private DeclareChangesHelperImpl mDeclareChangesHelper;
    private TriggerImpl mTriggerImpl;
    private TenantIdentifier mTenantIdentifier;
    private ConfigReader mConfigReader;

    private void createInferenceEngineImpl()
    {
       mInferenceEngine = new InferenceEngineImpl();
    }

    private void createDeclareChangesHelperImpl() {
      mDeclareChangesHelper = new DeclareChangesHelperImpl();
    }

    private void createTriggerImpl()
    {
      mTriggerImpl = new TriggerImpl();
    }

    private void createGlobalCache()
    {
      mGlobalCache = new GlobalCache();
    }

    private void createDescribeUtils() { mDescribeUtils = new DescribeUtilsImpl(); }

    private void createProcessingSupport()
    {
      mProcessingSupport = new ProcessingSupportImpl();
    }

    /**
     * Makes a fresh instance of each of the six collaborators; the tenant and config reader must
     * still be set before build.
     */
    public Builder createAndInjectNewGroupOfDeclarativeCaches()
    {
      createInferenceEngineImpl();
      createDeclareChangesHelperImpl();
      createTriggerImpl();
      createGlobalCache();
      createDescribeUtils();
      createProcessingSupport();
      return this;
    }

    public Builder setTenantIdFromName(String tenantName)
    {
      mTenantIdentifier = new TenantIdentifier(tenantName);
      return this;
    }

    public Builder setConfigReader(ConfigReader configReader)
    {
      mConfigReader = configReader;
      return this;
    }

    public Builder useDefaultConfigReader()
    {
      return setConfigReader(new PRConfigFileReader());
    }

    /**
     * Checks run in a fixed order and the first unset item throws IllegalStateException; the
     * tenant is checked last.
     */
    public DeclarativeCacheManagerImpl build ()
    {
      if (mGlobalCache == null)
      {
        throw new IllegalStateException("Must set a global cache implementation or specify to use the default one.");
      }
      if (mDescribeUtils == null)
      {
        throw new IllegalStateException(
                "Must set a describe utils implementation or specify to use the default one.");
      }
      if (mProcessingSupport == null)
      {
        throw new IllegalStateException(
                "Must set a processing support implementation or specify to use the default one.");
      }
      if (mInferenceEngine == null)
      {
        throw new IllegalStateException(
                "Must set an inference engine implementation or specify to use the default one.");
      }
      if (mDeclareChangesHelper == null)
      {
        throw new IllegalStateException(
                "Must set a declare changes helper implementation or specify to use the default one.");
      }
      if (mTriggerImpl == null)
      {
        throw new IllegalStateException(
                "Must set a trigger implementation or specify to use the default one.");
      }
      if (mConfigReader == null)
      {
        throw new IllegalStateException(
                "Must set a config reader or specify to use the default one.");
      }
      if (mTenantIdentifier == null)
      {
        throw new IllegalStateException("Must set a tenant Id.");
      }

      DeclarativeCacheManagerImpl impl =
              new DeclarativeCacheManagerImpl(mGlobalCache, mDescribeUtils, mProcessingSupport,
                      mInferenceEngine, mDeclareChangesHelper, mTriggerImpl, mTenantIdentifier,
                      mConfigReader);
      mGlobalCache.initManager(impl);
      mDescribeUtils.initManager(impl);
      mProcessingSupport.initManager(impl);
      mInferenceEngine.initManager(impl);
      mDeclareChangesHelper.initManager(impl);
      mTriggerImpl.initManager(impl);

      return impl;
    }
  }

  /**
   * Pre-load levels. In loadGlobalDeclarativeClasses only NONE and ALL change behaviour; PRPC and
   * REFERENCED load nothing there.
   */
  public enum GDCPreLoadSetting
  {
    NONE,
    PRPC,
    REFERENCED,
    ALL
  }

  /**
   * Source of the pre-load level, letting a Builder supply one other than PRConfigFileReader.
   */
  public interface ConfigReader
  {
    GDCPreLoadSetting getPreLoadLevel();
  }

  /**
   * Reads the level once at construction from the engine settings. No setting gives NONE under
   * minimal startup and ALL otherwise; the value is upper-cased and parsed, and an unknown value
   * is logged and becomes ALL. Example: "referenced" gives REFERENCED.
   */
  public static class PRConfigFileReader implements ConfigReader
  {
    GDCPreLoadSetting gdcPreLoadSetting;

    public PRConfigFileReader()
    {
      // A default is assigned first so every path below leaves a value.
      gdcPreLoadSetting = GDCPreLoadSetting.ALL;

      String gdcPreLoad =
              PREngineProvider.getExec().getSettings().getSetting("initialization/declarative/EnableGlobalDeclarativeCachePreLoad");

      if (gdcPreLoad == null)
      {
        if (PREngineProvider.getExec().getSettings().getAsBoolean("initialization/minimalStartup", false))
        {
          oLog.infoForced("Setting EnabledGlobalDeclarativeCachePreLoad to NONE as minimal startup is enabled.");
          gdcPreLoad = "NONE";  // if no explicit setting is found and we're in minimal startup setting we'll default to "NONE"
        }
        else
        {
          gdcPreLoad = "ALL"; // if no setting at all at any level then we default to "ALL"
        }
      }

      gdcPreLoad = StringUtils.toUpperCase(null, gdcPreLoad);

      try
      {
        gdcPreLoadSetting = GDCPreLoadSetting.valueOf(gdcPreLoad);
      }
      catch (IllegalArgumentException ex)
      {
        oLog.error("Unrecognized setting for EnabledGlobalDeclarativeCachePreLoad '" + gdcPreLoad + "' - using ");
        gdcPreLoadSetting = GDCPreLoadSetting.ALL;
      }
      catch (NullPointerException npe)
      {
        gdcPreLoadSetting = GDCPreLoadSetting.ALL;
      }
    }

    @Override
    public GDCPreLoadSetting getPreLoadLevel()
    {
      return gdcPreLoadSetting;
    }

  }

}
