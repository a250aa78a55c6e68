/*
 * Commits a batch of deferred database operations (instance saves and deletes, index rows, rule
 * summaries, updates-cache entries, pulse messages and native SQL batches) inside a data store
 * transaction, then spreads the committed changes. processUpdates hands this object to
 * DataStoreManager.doInTransaction. The work is split across three hooks. before() runs commit
 * triggers, marks cached instances dirty and serializes pages. action() checks locks, runs each
 * operation and releases locks. after() keeps only ops whose database committed, updates lock
 * counts, notifies caches, search, authorization and remote nodes, then repairs the cache. State
 * passes between the hooks through instance fields such as mShouldBatch, pulseMessages and
 * instancesMarkedDirtyByTenant.
 */
package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.data.internal.lock.LockManagerImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreManager;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.ManagedTransaction;
import com.lanritec.belvarex.data.internal.store.ResourceSet;
import com.lanritec.belvarex.data.internal.store.Transaction;
import com.lanritec.belvarex.data.internal.store.TransactionActionAdapter;
import com.lanritec.belvarex.data.internal.store.TransactionAttribute;
import com.lanritec.belvarex.data.internal.store.TransactionFailure;
import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.util.toggle.Toggle;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheDetailsLogger;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.businessCalendar.CalendarUtility;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.session.IPegaHighAvailabilityUtils;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.CacheException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.LockFailureException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.PegaExecutor;
import com.lanritec.platform.executor.PulseEvent;
import com.lanritec.platform.logicaldatastore.connection.config.ConfigurationMap;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The type parameter is the action's result: a map from each op's database name, as the op reports
 * it, to the number of instance inserts, updates and successful deletes run on that database.
 */
final class UpdateProcessor extends TransactionActionAdapter<Map<String, Integer>> {
  private static final String PYCEP_EVENT_CREATED = "pyCEPEventCreated";
  private static final String ASKING_CACHE_TOREMOVE = "\tAsking cache to remove ";
  private static final String DATA_AGENT_QUEUE = "Data-Agent-Queue";
  private static final String PZINSKEY = "pzInsKey";
  public static final String DATA_LOGGER_CATEGORY = "Data-Logger-Category";
  public static final String DATASET_RULE_DECLARE_PAGE = "Rule-Declare-Pages";

  private static final String VERSION = ModuleVersion.register("$Id: UpdateProcessor.java 207177 2016-08-05 15:57:06Z builduser $");

  static final LogHelper oLog = new LogHelper(UpdateProcessor.class);

  static final LogHelper oVTableTrace = new LogHelper("VTableTrace");

  /**
   * Operations to commit. categorizeSuccessfulOps removes the committed ones through the
   * modifiable view, and processUpdates clears the whole list when it finishes, whether or not the
   * commit succeeded.
   */
  private final DeferredOperationsImpl ops;

  /**
   * Lock handles the caller acquired for this commit. A key is released as soon as the matching
   * instance op runs. Both updateLockState and processUpdates clear this set, so the caller's set
   * is empty once processUpdates returns.
   */
  private final Set locksToRelease;

  /**
   * When true, action() releases every key in locksToRelease that performOps did not already
   * release.
   */
  private final boolean releaseLocks;

  private final DatabaseImpl mDBImpl;

  /**
   * Forces the bulk indexer to run after the commit, and is passed down to the incremental index
   * notifier for each changed page.
   */
  private final boolean performIncrementalIndexing;

  /**
   * Holds the ops whose database resolved to a committed connection, filled by
   * categorizeSuccessfulOps. Only these reach notifyOtherSystemsAfterUpdates.
   */
  private final List<DeferredOperationsImpl.OperationImpl> successfulOps;

  /**
   * Pages of committed config ops. categorizeSuccessfulOps puts saves here and deletes in
   * configDeletes. notifyEverybodyOfChanges reports saves to the class map first and deletes last.
   */
  private final Collection configSaves = new ArrayList();

  private final Collection configDeletes = new ArrayList();


  /**
   * Pulse messages that performOps builds when cluster system pulse is in use. After the commit
   * they are broadcast to remote nodes and then streamed to the async executor notifier.
   */
  private final Collection<PRPulseMessage> pulseMessages = new ArrayList();



  /**
   * Maps each tenant name to the ops whose cached instance was marked dirty in before(). The value
   * is null when caching is off for the thread, and after() walks this map to put committed pages
   * back or evict them.
   */
  private final Map<String, List<DeferredOperationsImpl.OperationImpl>> instancesMarkedDirtyByTenant = new HashMap<>();


  /**
   * The database's requestor thread, taken once at construction. It can be null, which
   * preprocessing checks before asking for the requestor.
   */
  private IPRThread mThread = null;


  /**
   * Whether saves may be batched. Preprocessing decides it once for the whole commit, and
   * performOps then passes it to every Saver call. A single disqualifying save therefore switches
   * batching off even for saves that come earlier in the list.
   */
  private boolean mShouldBatch = true;


  /**
   * Cached result of useClusterSystemPulse, read by performOps for updates-cache insert and update
   * ops. It stays null until preprocessing meets one of those ops. performOps relies on that step
   * having run in before().
   */
  private Boolean mUseClusterSystemPulse = null;


  /**
   * Read once when the class loads. When the setting is true, processUpdates skips the cluster
   * upgrade check.
   */
  private static final boolean skipUpgradeCheckDuringSave = PREngineProvider.getExec().getSettings()
      .getAsBoolean("/passivation/SkipUpgradeCheckingDuringSave", false);

  /** true if async-executor notifications should be performed */
  private static final boolean enableAsyncExecutor = PREngineProvider.getExec().getSettings().getAsBoolean("asyncExecutor/enable",
      !Boolean.TRUE.equals(EmbeddedEnvironment.getInstance().getEnvironmentObject("com.lanritec.embedded.init.junit")));

  /**
   * Same as the full constructor with incremental indexing off, so the bulk indexer then runs only
   * if the search config allows immediate incremental indexing.
   */
  public UpdateProcessor(DeferredOperationsImpl aOps, Set aLockSet, boolean aReleaseAllLocks, DatabaseImpl aDBImpl) {
    this(aOps, aLockSet, aReleaseAllLocks, false, aDBImpl);
  }

  public UpdateProcessor(DeferredOperationsImpl aOps, Set aLockSet, boolean aReleaseAllLocks, boolean aPerformIncrementalIndexing,
      DatabaseImpl aDBImpl) {
    super();
    ops = aOps;
    locksToRelease = aLockSet;
    releaseLocks = aReleaseAllLocks;
    // Sized to the op count, which is the most that categorizeSuccessfulOps can move into it.
    successfulOps = new ArrayList(ops.size());
    mDBImpl = aDBImpl;
    mThread = aDBImpl.getThread();
    performIncrementalIndexing = aPerformIncrementalIndexing;
  }

  /**
   * Runs the whole commit and returns how many instance inserts, updates and successful deletes
   * landed in committed databases. Index, rule summary, pulse and batch ops add nothing to the
   * count. The finally block runs even when the transaction throws: it drops CEP temp pages,
   * clears native SQL batches, empties ops and the lock set, and may start bulk indexing.
   */
  int processUpdates() throws DatabaseException {
    // Retrieve DBManager;
    try {

      // The check runs before any database work, so a refused rule save rolls back the deferred
      // ops without opening a transaction.
      if (!skipUpgradeCheckDuringSave) {
        failIfSavingRulesDuringClusterUpgrade(ops);
      }
      DataStoreManager dbManager = new DataStoreManager(mDBImpl);



      // NEW_OR_JOIN lets the work join an open transaction or start a new one. The resource set
      // names every database an op touches, and the returned map is what action() produced.
      Map<String, Integer> dbOpCounts = dbManager.doInTransaction(TransactionAttribute.NEW_OR_JOIN, this, getDbNamesForOps());
      // The counts are filtered by the committed databases the adapter base class reports, so ops
      // on a database that did not commit add nothing.
      return countSuccessfulOps(dbOpCounts, getCommittedDbs());
    } finally {
      // Remove the CEP temp pages associated with the processed instances
      Iterator opIter = ops.getOps().iterator();
      ClipboardPage aInstancePage = null;

      // Runs whatever the commit outcome. Each instance op may name a CEP temp page, which is
      // removed here, and native SQL batches are cleared so a failed batch is not left pending.
      while (opIter.hasNext()) {
        DeferredOperationsImpl.OperationImpl op = (DeferredOperationsImpl.OperationImpl) opIter.next();

        if (op instanceof DeferredOperationsImpl.DeleteInstance) {
          DeferredOperationsImpl.DeleteInstance deleteOp = (DeferredOperationsImpl.DeleteInstance) op;
          aInstancePage = deleteOp.getInstance();
          removeCepTempPages(aInstancePage);
        } else if (op instanceof DeferredOperationsImpl.InsertInstance) {
          DeferredOperationsImpl.InsertInstance insertOp = (DeferredOperationsImpl.InsertInstance) op;
          aInstancePage = insertOp.getInstance();
          removeCepTempPages(aInstancePage);
        } else if (op instanceof DeferredOperationsImpl.InsertDeclareChange) {
          DeferredOperationsImpl.InsertDeclareChange insertOp = (DeferredOperationsImpl.InsertDeclareChange) op;
          aInstancePage = insertOp.getInstance();
          removeCepTempPages(aInstancePage);
        } else if (op instanceof DeferredOperationsImpl.UpdateInstance) {
          DeferredOperationsImpl.UpdateInstance insertOp = (DeferredOperationsImpl.UpdateInstance) op;
          aInstancePage = insertOp.getInstance();
          removeCepTempPages(aInstancePage);
        } else if (op instanceof DeferredOperationsImpl.NativeSQLBatchOperation) {
          // clear batch if there are exceptions during processing.
          ((DeferredOperationsImpl.NativeSQLBatchOperation) op).clearBatch();
        }
      }

      // After these clears the processor has nothing left, so a second processUpdates call on the
      // same instance finds no ops and no locks.
      ops.clear();
      locksToRelease.clear(); // Clear this last.

      // Bulk indexing runs when the caller asked for incremental indexing, or when the search
      // config does not disable immediate incremental indexing.
      if (performIncrementalIndexing
          || !PRModulesProvider.get().getSearch().getSearchManager().getSearchConfig().getDisableImmediateIncrementalIndexing()) {
        // Kick off the BulkIndexer.
        PRModulesProvider.get().getPegaSearch().getPegaIndexManager().getBulkIndexer().processBulkUpdate();
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.data.internal.store.TransactionActionAdapter#before()
   */
  @Override
  public Optional<Map<String, Integer>> before() throws DatabaseException, TransactionFailure {
    // Preparation hook, run before any operation executes. Commit triggers fire first, then cached
    // instances are marked dirty, and only then is the database flagged as executing updates and
    // each page serialized. It always returns absent.
    if (oLog.isDebugEnabled()) {
      oLog.debug("*** Performing commit ***");
      oLog.debug("Performing commit: performing Commit triggers");
    }

    performCommitTriggers();

    // -Mark instances dirty in cache if present, and if cache is enabled.
    markInstancesDirtyInCache();

    // Paired with setExecutingUpdates(false) in the finally block of after().
    mDBImpl.setExecutingUpdates(true);

    debugLog("Performing commit: pre-processing instances before critical commit section.");
    // A page that fails to serialize raises InvalidStreamError. It is wrapped as a
    // TransactionFailure carrying a BadInstanceDataException, the same conversion action()
    // applies.
    try {
      preprocessInstancesBeforeCriticalCommitSection(ops);
    } catch (InvalidStreamError ex) {
      throw new TransactionFailure(new BadInstanceDataException(ex, "problem saving a page: " + ex.getMessage()));
    }

    return Optional.<Map<String, Integer>>absent();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.data.internal.store.TransactionActionAdapter#action()
   */
  @Override
  public Map<String, Integer> action() throws DatabaseException, TransactionFailure {
    // Main hook. It verifies locks, runs every op through performOps on the transaction's
    // connections and flushes outstanding batches. If asked, it then releases the remaining locks.
    // processUpdates later filters the op counts it returns by committed database.
    Map<String, Integer> dbOpCounts;

    // Without a lock manager there are no lock handles to verify, so the check is skipped.
    if (mDBImpl.getLockManager() != null) {
      debugLog("Performing commit: making sure we have necessary locks");
      checkRequiredLocks(ops);
    }

    debugLog("Performing commit: performing the operations");

    // Collects the keys released while ops run, so the later release pass does not release them a
    // second time.
    Set unlockedLocks = new HashSet();

    try {
      // performOps also fills unlockedLocks and pulseMessages as side effects. The
      // executeOutstandingBatches call after it runs any batches still pending on the connection
      // store before locks are released.
      dbOpCounts = performOps(ops, locksToRelease, unlockedLocks, pulseMessages, mDBImpl);
    } catch (InvalidStreamError ex) {
      throw new TransactionFailure(new BadInstanceDataException(ex, "problem saving a page: " + ex.getMessage()));
    }


    ((ManagedTransaction) mDBImpl.getConnectionStore()).executeOutstandingBatches();


    if (releaseLocks) {
      debugLog("Performing commit: releasing remaining locks");
      releaseReleaseOnCommitLocks(unlockedLocks);
    }

    return dbOpCounts;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.data.internal.store.TransactionActionAdapter#after()
   */
  @Override
  public void after() throws DatabaseException {
    // Follow-up hook. It keeps only ops on committed databases, adjusts lock bookkeeping and
    // notifies other components. The finally block repairs the cache and notifies the async
    // executor even when notification throws.
    try {
      // Computed before categorizeSuccessfulOps removes committed ops through the modifiable view
      // of ops.
      boolean haveConfigUpdates = haveConfigUpdates(ops);
      categorizeSuccessfulOps(ops, successfulOps, configSaves, configDeletes);
      // Update lock state. This should be the last DB operation in the commit.
      updateLockState();


      // Notify components of changes, part I.
      // This can throw DatabaseException. If it does, we still need to clean up the cache.
      notifyEverybodyOfChanges(haveConfigUpdates, successfulOps, configSaves, configDeletes, pulseMessages, performIncrementalIndexing);
    } finally {
      // now update the cache. Note that at this point lock status has been resolved within the cache,
      // and we're just going to assure that these objects are not dirty.
      // If notifyEverybodyOfChanges threw an error, we'll have to do some guesswork as to whether to
      // clear a thing from the cache; that we may not get precise results is a necessary outcome.
      debugLog("Performing commit: updating cache");
      // Lists are null for tenants whose cache was disabled in before(), and those tenants need no
      // cleanup.
      if (!instancesMarkedDirtyByTenant.isEmpty()) {
        for (Map.Entry<String, List<DeferredOperationsImpl.OperationImpl>> entry : instancesMarkedDirtyByTenant.entrySet()) {
          String tenantHash = entry.getKey();
          List<DeferredOperationsImpl.OperationImpl> instancesMarkedDirty = entry.getValue();
          if (instancesMarkedDirty != null) {
            cleanupCache((CacheContainerImpl) DataProviderBridge.get().getCacheContainer(tenantHash), instancesMarkedDirty);
          }
        }
      }
      notifyAsyncExecutor();
      mDBImpl.setExecutingUpdates(false);
    }
  }

  /**
   * Streams every collected pulse message to a new notifier. If a PRRuntimeException's cause is a
   * DatabaseException, that cause is rethrown unchanged. Any other cause is wrapped in a new
   * DatabaseException, so callers only ever see DatabaseException.
   */
  private void notifyAsyncExecutor() throws DatabaseException {
    try {
      new PulseMessageAsyncExecutorNotifier().accept(pulseMessages.stream());
    } catch (PRRuntimeException prRuntimeEx) {
      throw java.util.Optional.ofNullable(prRuntimeEx.getCause())
        .filter(DatabaseException.class::isInstance)
        .map(DatabaseException.class::cast)
        .orElse(new DatabaseException(prRuntimeEx, "Failed to process pulse messages"));
    }
  }



  /**
   * Refuses the commit while the cluster is upgrading, unless the upgrade is zero downtime. At the
   * first op whose class name starts with "Rule-", it rolls back the deferred ops, logs the op's
   * key and throws. Example: during an ordinary upgrade, ops on Data-A then Rule-B get past Data-A
   * and throw at Rule-B.
   */
  private static void failIfSavingRulesDuringClusterUpgrade(DeferredOperationsImpl aOps) throws DatabaseException {

    IPegaHighAvailabilityUtils haUtils = PREngineProvider.getSession().getHighAvailabilityUtils();

    if (haUtils.isClusterUpgrading() && !haUtils.isZeroDowntimeUpgrade()) {
      Iterator opIter = aOps.getOps().iterator();
      while (opIter.hasNext()) {
        DeferredOperationsImpl.OperationImpl op = (DeferredOperationsImpl.OperationImpl) opIter.next();
        String className = op.getClassName();
        if (className.startsWith("Rule-")) {
          aOps.rollback();
          StringBuilder sb = StringBuilderFactory.acquire(80);
          sb.append("Rule (").append(op.getKey()).append(") was not saved - CLUSTER UPGRADE IN PROGRESS");
          oLog.warn(sb.toString());
          throw new DatabaseException(StringBuilderFactory.exchangeForString(sb));
        }
      }
    }
  }

  /**
   * Passes the current cache container as the reference to forEachQualifyingCacheContainer. For
   * each container that call selects, the action records, under the tenant name, which ops were
   * marked dirty.
   */
  private void markInstancesDirtyInCache() throws DatabaseException {
    final CacheContainerImpl cache = (CacheContainerImpl) DataProviderBridge.get().getCacheContainer();
    debugLog("Performing commit: marking instances dirty in cache");

    DataProviderBridge.get().forEachQualifyingCacheContainer(new CacheContainer.AllOrExactTenantOperation(cache) {
      @Override
      public void action(CacheContainer cc, String tenantName) throws DatabaseException {
        // When caching is disabled for the thread, null is stored, and after() reads that as
        // nothing to clean up.
        List<DeferredOperationsImpl.OperationImpl> instancesMarkedDirty = 
            DataProviderBridge.get().isCacheEnabled(mThread) ? markInstancesDirtyInCache(ops, (CacheContainerImpl) cc) : null;
        instancesMarkedDirtyByTenant.put(tenantName, instancesMarkedDirty);
      }
    });
  }


  /**
   * Moves each op whose database resolves to a committed connection out of the modifiable ops and
   * into aSuccessfulOps. A committed config op adds its page to aConfigDeletes if it is an
   * instance delete or an updates-cache delete, and to aConfigSaves otherwise. A committed native
   * batch is cleared. Ops on uncommitted databases stay in aOps.
   */
  private void categorizeSuccessfulOps(DeferredOperationsImpl aOps, List<DeferredOperationsImpl.OperationImpl> aSuccessfulOps, Collection aConfigSaves,
      Collection aConfigDeletes) {
    ConfigurationMap cMap = PRModulesProvider.get().getLogicalDataStore().getConfigMap();

    Iterator opIter = aOps.getModifiableOps().iterator();
    while (opIter.hasNext()) {
      DeferredOperationsImpl.OperationImpl op = (DeferredOperationsImpl.OperationImpl) opIter.next();
      // Lowercased with a null locale argument before resolution, as the other database-name
      // comparisons in this class are before they test getCommittedDbs.
      String db = StringUtils.toLowerCase(null, op.getClassStorageInfo().getDBTable().getDBName());

      if (isCommmitedDb(db, cMap)) {
        opIter.remove();
        aSuccessfulOps.add(op);

        if (op instanceof DeferredOperationsImpl.PrincipalUpdate) {
          DeferredOperationsImpl.PrincipalUpdate configOp = (DeferredOperationsImpl.PrincipalUpdate) op;

          if (configOp.isConfig()) {
            if ((configOp instanceof DeferredOperationsImpl.DeleteInstance) || (configOp instanceof DeferredOperationsImpl.DeleteUpdatesCache)) {
              aConfigDeletes.add(configOp.getInstance());
            } else {
              aConfigSaves.add(configOp.getInstance());
            }
          }
        } else if (op instanceof DeferredOperationsImpl.NativeSQLBatchOperation) {
          // clear the batch of the committed operation.
          ((DeferredOperationsImpl.NativeSQLBatchOperation) op).clearBatch();
        }
      }
    }
  }

  @VisibleForTesting
  boolean isCommmitedDb(String dbName, ConfigurationMap cMap) {
    String resolved = cMap.resolveDbNameForConnectionConfiguration(dbName);
    if (oLog.isDebugEnabled()) {
      oLog.debug("Database [%s] resolves to [%s]", dbName, resolved);
    }
    return getCommittedDbs().contains(resolved);
  }

  /**
   * The lock rows live in the System-Locks table's database, so locks are treated as gone only
   * when that database committed. The requestor's global lock count then drops by the number of
   * keys (3 keys lower it by 3), and the set is emptied.
   */
  private void updateLockState() throws ConfigurationException, DatabaseException {
    String lockDB = DataProviderBridge.get().getClassMap().getTableName("System-Locks", mDBImpl).getDBName().toLowerCase();

    if (getCommittedDbs().contains(lockDB)) {
      if (mDBImpl.getThread() != null) {
        mDBImpl.getThread().getRequestor().getDataRequestorState().decrementGlobalLockCount(locksToRelease.size());
      }

      locksToRelease.clear();
    }
  }

  /**
   * Order of notification. Config saves go to the class map first, then pulse messages are
   * broadcast to remote nodes. Per-op notifications follow if the database allows them. Config
   * deletes reach the class map last, after other systems have seen the change. A
   * DatabaseException from any step leaves after()'s finally block to clean up the cache.
   */
  @VisibleForTesting
  protected void notifyEverybodyOfChanges(boolean aHaveConfigUpdates, List<DeferredOperationsImpl.OperationImpl> aSuccessfulOps, Collection aConfigSaves,
      Collection aConfigDeletes, Collection<PRPulseMessage> aPulseMessages, boolean aPerformIncrementalIndexing) throws DatabaseException {
    if (aHaveConfigUpdates) {
      debugLog("Performing commit: evaluating changes (adds and updates) to basic configuration Rules (class definitions, table mappings, etc.)");
      DataProviderBridge.get().getClassMap().noteConfigInstanceChanges(aConfigSaves, Collections.<ClipboardPage>emptyList(), mThread);
    }
    
    if (!aPulseMessages.isEmpty()) {
      PRModulesProvider.get().getSystemPulse().broadcastToRemoteNodes(aPulseMessages);
    }


    if (mDBImpl.isNotifyOtherSystemsEnabled()) {
      notifyOtherSystemsAfterUpdates(aSuccessfulOps, aPerformIncrementalIndexing);
    }

    if (aHaveConfigUpdates) {
      debugLog("Performing commit: evaluating changes (deletes) to basic configuration Rules (class definitions, table mappings, etc.)");
      DataProviderBridge.get().getClassMap().noteConfigInstanceChanges(Collections.<ClipboardPage>emptyList(), aConfigDeletes, mThread);
    }
  }



  /**
   * Fires the commit triggers: "cd" for deleted pages and "cs" for inserted or updated pages, each
   * after the declarative reporter hears of it. It walks a new DeferredOperationsImpl built from
   * the database's deferred operations for update, not ops itself. The pzInsKey lookup is passed
   * as a supplier, so it is read only when the reporter calls it.
   */
  private void performCommitTriggers() {
    DeferredOperationsImpl opsCopy = new DeferredOperationsImpl(mDBImpl.getDeferredOperationsForUpdate());

    Iterator opIter = opsCopy.getOps().iterator();
    while (opIter.hasNext()) {
      DeferredOperationsImpl.OperationImpl op = (DeferredOperationsImpl.OperationImpl) opIter.next();

      if (op instanceof DeferredOperationsImpl.DeleteInstance) {
        DeferredOperationsImpl.DeleteInstance deleteOp = (DeferredOperationsImpl.DeleteInstance) op;
        ClipboardPage instancePage = deleteOp.getInstance();

        if (oLog.isDebugEnabled()) {
          oLog.debug(StringUtils.concat(0, "Performing commit triggers for deleting instance ", deleteOp.getKey()));
        }
        ((InfEngUtilsAPI) mDBImpl.getThread().getInfEngUtils()).getDeclarativeReporterListener().notePageDelete(instancePage.getClassName(), "COMMITTED-DELETE", instancePage.getName(),
            () -> instancePage.getString(PZINSKEY, true), "Operation : Delete");



        mDBImpl.performTriggers("cd", instancePage);
      } else if (op instanceof DeferredOperationsImpl.InsertInstance) {
        DeferredOperationsImpl.InsertInstance saveOp = (DeferredOperationsImpl.InsertInstance) op;
        ClipboardPageAPI instancePage = (ClipboardPageAPI) saveOp.getInstance();

        if (oLog.isDebugEnabled()) {
          oLog.debug(StringUtils.concat(0, "Performing commit triggers for saving instance ", saveOp.getKey()));
        }

        ((InfEngUtilsAPI) mDBImpl.getThread().getInfEngUtils()).getDeclarativeReporterListener().notePageSave(instancePage.getClassName(), "COMMITTED-SAVE", instancePage.getName(),
            () -> instancePage.getString(PZINSKEY, true), "Operation : Insert");
        mDBImpl.performTriggers("cs", instancePage);
      } else if (op instanceof DeferredOperationsImpl.UpdateInstance) {
        DeferredOperationsImpl.UpdateInstance saveOp = (DeferredOperationsImpl.UpdateInstance) op;
        ClipboardPageAPI instancePage = (ClipboardPageAPI) saveOp.getInstance();

        if (oLog.isDebugEnabled()) {
          oLog.debug(StringUtils.concat(0, "Performing commit triggers for saving instance ", saveOp.getKey()));
        }

        ((InfEngUtilsAPI) mDBImpl.getThread().getInfEngUtils()).getDeclarativeReporterListener().notePageSave(instancePage.getClassName(), "COMMITTED-SAVE", instancePage.getName(),
            () -> instancePage.getString(PZINSKEY, true), "Operation : Update");
        mDBImpl.performTriggers("cs", instancePage);
      }
    }
  }



  /**
   * Removes the clipboard page named by the instance's pyCEPEventCreated property. Nothing happens
   * when the name is null or empty, when the thread has no public API, or when no page with that
   * name is found.
   */
  private void removeCepTempPages(ClipboardPage aInstancePage) {
    // get the pyCEPEventCreated from the instance page. If it has an
    // associated temp page, it is a page that was added to the clipboard by
    // the CEP Processor and should now be removed.
    String tempPageName = aInstancePage.getStringIfPresent(PYCEP_EVENT_CREATED);

    if (tempPageName != null && !"".equals(tempPageName)) {
      PublicAPI tools = mThread.getPublicAPI();

      if (tools != null) {
        ClipboardPage tempPage = tools.findPage(tempPageName);
        if (tempPage != null) {
          mThread.removePage(tempPageName);
          tempPage.removeFromClipboard();
        }
      }
    }
  }



  /**
   * Marks each deleted, inserted or updated instance dirty in the given cache and returns the
   * marked ops in list order. Classes with external SQL storage are skipped and never marked. On
   * the first refusal, every op already marked is evicted again and CacheException is thrown, so
   * the cache does not keep a partial set of dirty entries.
   */
  private List<DeferredOperationsImpl.OperationImpl> markInstancesDirtyInCache(DeferredOperationsImpl aOps, CacheContainerImpl aCache)
      throws CacheException {
    List<DeferredOperationsImpl.OperationImpl> instancesMarkedDirty = new ArrayList<DeferredOperationsImpl.OperationImpl>(aOps.size());
    Iterator instanceIter = aOps.getOps().iterator();

    while (instanceIter.hasNext()) {
      ClipboardPage instancePage = null;
      DeferredOperationsImpl.OperationImpl op = (DeferredOperationsImpl.OperationImpl) instanceIter.next();
      if (op instanceof DeferredOperationsImpl.DeleteInstance) {
        DeferredOperationsImpl.DeleteInstance deleteOp = (DeferredOperationsImpl.DeleteInstance) op;
        instancePage = deleteOp.getInstance();
      } else if (op instanceof DeferredOperationsImpl.InsertInstance) {
        DeferredOperationsImpl.InsertInstance saveOp = (DeferredOperationsImpl.InsertInstance) op;
        instancePage = saveOp.getInstance();
      } else if (op instanceof DeferredOperationsImpl.UpdateInstance) {
        DeferredOperationsImpl.UpdateInstance saveOp = (DeferredOperationsImpl.UpdateInstance) op;
        instancePage = saveOp.getInstance();
      }

      if (instancePage != null) {
        ClassStorageInformation storage = op.getClassStorageInfo();
        ClassDefinition instanceClass = storage.getClassDef();
        if (storage.getSQL().isExternal()) {
          continue;
        }
        String handle = instancePage.getString(PZINSKEY);

        debugLog("\tAsking cache to mark instance " + handle + " as dirty");
        if (aCache.makeDirty(instanceClass, handle, mDBImpl)) {
          instancesMarkedDirty.add(op);
        } else {
          oLog.error("Cannot mark instance " + instancePage.getString(PZINSKEY) + " as dirty in the cache.");
          markItemsInCacheCleanDueToFailure(instancesMarkedDirty, aCache);
          oLog.error("Update failed: there was a problem marking instances to be updated as dirty in the cache.");
          throw new CacheException("Could not mark instances as dirty", "Problem marking instances as dirty");
        }
      }
    }

    return instancesMarkedDirty;
  }



  /**
   * Evicts each instance dirtied earlier in this pass. The class is looked up from the page's
   * pxObjClass rather than from the op's storage info, and only PrincipalUpdate ops are handled.
   */
  private void markItemsInCacheCleanDueToFailure(List<DeferredOperationsImpl.OperationImpl> aDirtyInstanceOps, CacheContainerImpl cache) {
    Iterator dirtyItemIter = aDirtyInstanceOps.iterator();

    while (dirtyItemIter.hasNext()) {
      DeferredOperationsImpl.OperationImpl op = (DeferredOperationsImpl.OperationImpl) dirtyItemIter.next();

      if (op instanceof DeferredOperationsImpl.PrincipalUpdate) {
        DeferredOperationsImpl.PrincipalUpdate saveOp = (DeferredOperationsImpl.PrincipalUpdate) op;
        ClipboardPage dirtyItemPage = saveOp.getInstance();
        ClassDefinition dirtyItemClass = DataProviderBridge.get().getClass(dirtyItemPage.getString("pxObjClass"));
        String handle = dirtyItemPage.getString(PZINSKEY);

        debugLog(ASKING_CACHE_TOREMOVE + handle);
        cache.remove(dirtyItemClass, handle, mDBImpl);
      }
    }
  }



  /**
   * Works through each op before the critical commit section. It records database invocations with
   * the monitor and captures the cluster pulse mode for updates-cache inserts and updates. It also
   * decides batching, records committed pages when the requestor is recording, serializes pages
   * for stream tables and flags deleted pages for reindexing. A PRRuntimeException is rethrown
   * with the op's text added.
   */
  private void preprocessInstancesBeforeCriticalCommitSection(DeferredOperationsImpl aOps) throws InvalidStreamError, DatabaseException {
    boolean haveInvocation = false;

    boolean isRecording = false;

    // Without a thread, the requestor stays null and isRecording stays false, so the recording
    // steps below are skipped.
    IPRRequestor requestor = null;
    if (mThread != null) {
      requestor = mThread.getRequestor();

      if (requestor != null) {
        isRecording = requestor.isRecording();
      }
    }

    Set<String> tables = new HashSet<String>();
    // Reset for each run. The first save that disqualifies batching turns it off for the rest of
    // the commit, because the guard below stops any later recheck.
    mShouldBatch = true;

    Iterator opIter = aOps.getOps().iterator();

    while (opIter.hasNext()) {
      DeferredOperationsImpl.OperationImpl op = (DeferredOperationsImpl.OperationImpl) opIter.next();

      try {
        EngineClassDefinition.I cd = (EngineClassDefinition.I) op.getClassStorageInfo().getClassDef();

        if (cd.isConsideredInvocation()) {
          boolean isRule = cd.isRule();
          // A rule is never also counted as work, so isWork is asked only for classes that are not
          // rules.
          boolean isWork = isRule ? false : cd.isWork();

          haveInvocation = true;
          PREngineProvider.getMon().getInvocationTracker().noteDBInvocation(mThread, op.getClassName(), op.getKey(), haveInvocation, isRule, isWork);
        }

        // Only these two op kinds set mUseClusterSystemPulse. The empty branches before
        // SaveOperation keep those op kinds out of the save handling below.
        if (op instanceof DeferredOperationsImpl.InsertUpdatesCache) {

          mUseClusterSystemPulse = PREngineProvider.getCluster().useClusterSystemPulse();
        } else if (op instanceof DeferredOperationsImpl.UpdateUpdatesCache) {

          mUseClusterSystemPulse = PREngineProvider.getCluster().useClusterSystemPulse();
        } else if (op instanceof DeferredOperationsImpl.DeleteUpdatesCache) {

        } else if (op instanceof DeferredOperationsImpl.InsertRuleSummary) {

        }

        else if (op instanceof DeferredOperationsImpl.UpdateRuleSummary) {

        } else if (op instanceof DeferredOperationsImpl.SaveOperation) {

          // Batching stays on only while every save has a fully qualified table,
          // database/skipforeignkeylookup is false, and no save's table is interdependent on a
          // table collected so far. The set already holds the current table when it is tested.
          // Example: saves into a then b, where b depends on a, turn batching off at b, and a is
          // not batched either.
          if (mShouldBatch) {
            if (op.getClassStorageInfo().getDBTable().getFullyQualifiedTableName() == null
                || PREngineProvider.getExec().getSettings().getAsBoolean("database/skipforeignkeylookup", false))
              mShouldBatch = false;
            else {
              tables.add(op.getClassStorageInfo().getDBTable().getFullyQualifiedTableName().toLowerCase());
              mShouldBatch = (!hasDependencies(op.getClassStorageInfo().getTableInfo(), tables));
            }
          }
          DeferredOperationsImpl.SaveOperation saveOp = (DeferredOperationsImpl.SaveOperation) op;

          DataStoreTableInformation tableInfo = saveOp.getClassStorageInfo().getTableInfo();

          ClipboardPage instancePage = saveOp.getInstance();

          if (isRecording) {
            requestor.addCommittedPage("Save", instancePage);
          }

          // Stream tables need the page's serialized bytes. They are produced here and stored on
          // the op, and performOps passes them to Saver through getStreamForm.
          if (tableInfo.hasStream()) {
            byte[] streamBytes = PageDatabaseMapperImpl.getInstance().getStreamFormOfPage(instancePage, true, mThread);
            saveOp.setStreamForm(streamBytes);

          }
          ClassSQL storage = saveOp.getClassStorageInfo().getSQL();
          List exposedColumns = storage.getInsertColumnList();
          Iterator exposedColumnsItr = exposedColumns.iterator();
          char mode;
          while (exposedColumnsItr.hasNext()) {

            String columnName = ((Column) exposedColumnsItr.next()).getName();
            if (instancePage.containsKey(columnName)) {
              ClipboardProperty currentProp = instancePage.getIfPresent(columnName);
              if (currentProp != null) {
                mode = currentProp.getMode();
                if ((mode != 'S') && (mode != 'G') && (mode != 'L')) {
                  instancePage.getStringIfPresent(columnName);
                }
              }
            }
          }
        }

        else if (op instanceof DeferredOperationsImpl.DeleteInstance) {
          DeferredOperationsImpl.DeleteInstance deleteOp = (DeferredOperationsImpl.DeleteInstance) op;
          ClipboardPage instancePage = deleteOp.getInstance();

          if (isRecording) {
            requestor.addCommittedPage("Delete", instancePage);
          }

          // Marks the deleted page for reindexing while the page is still at hand.
          instancePage.putString("pzReindex", "true");
        } else if (op instanceof DeferredOperationsImpl.InsertIndex) {
          // Index rows on stream tables get their serialized form now, just as instance saves do.
          DeferredOperationsImpl.InsertIndex indexOp = (DeferredOperationsImpl.InsertIndex) op;
          DataStoreTableInformation tableInfo = indexOp.getClassStorageInfo().getTableInfo();

          if (tableInfo.hasStream()) {
            ClipboardPage instancePage = indexOp.getInstance();
            byte[] streamBytes = PageDatabaseMapperImpl.getInstance().getStreamFormOfPage(instancePage, true, mThread);
            indexOp.setStreamForm(streamBytes);
          }
        } else if (op instanceof DeferredOperationsImpl.UpdateIndex) {
          DeferredOperationsImpl.UpdateIndex indexOp = (DeferredOperationsImpl.UpdateIndex) op;
          DataStoreTableInformation tableInfo = indexOp.getClassStorageInfo().getTableInfo();

          if (tableInfo.hasStream()) {
            ClipboardPage instancePage = indexOp.getInstance();
            byte[] streamBytes = PageDatabaseMapperImpl.getInstance().getStreamFormOfPage(instancePage, true, mThread);
            indexOp.setStreamForm(streamBytes);
          }
        } else if (op instanceof DeferredOperationsImpl.InsertDeclareChange) {

        } else if (op instanceof DeferredOperationsImpl.DeleteChangesForInstance) {

        } else if (op instanceof DeferredOperationsImpl.InsertSystemPulseMessage) {

        }

      }

      catch (PRRuntimeException ex) {
        // The op's string form goes into the message so the failing operation can be identified.
        throw new PRRuntimeException("Encountered database exception when preprocessing deferred operations " + op + ". " + ex.getMessage(),
            ex);
      }
    }
  }

  /**
   * Returns true at the first collected table name that the given table is interdependent on, and
   * false for an empty set.
   */
  private boolean hasDependencies(DataStoreTableInformation tableInfo, Set<String> tableNames) {
    for (String tableName : tableNames) {
      if (tableInfo.interdependentOn(tableName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects the database name of every op; processUpdates opens the transaction over this
   * resource set. An empty op list gives an empty set.
   */
  private ResourceSet getDbNamesForOps() {
    DeferredOperationsImpl.OperationImpl op;
    Iterator instanceIter = ops.getOps().iterator();
    ResourceSet uniqueDBNames = new ResourceSet();
    while (instanceIter.hasNext()) {
      op = (DeferredOperationsImpl.OperationImpl) instanceIter.next();

      ClassStorageInformation classStorageInfo = op.getClassStorageInfo();
      DatabaseTable dbTable = classStorageInfo.getDBTable();
      uniqueDBNames.add(dbTable.getDBName());
    }

    return uniqueDBNames;
  }

  /**
   * Builds the set of lock keys the commit must hold and asks the lock manager to verify them.
   * Only Lockable ops on classes that allow locking count. A key already in locksToRelease is
   * always required. When the database requires locks for commit, a missing key is still required
   * for deletes and for pages that carry a DB open time.
   */
  private void checkRequiredLocks(DeferredOperationsImpl aOps) throws DatabaseException {
    Iterator instanceIter = aOps.getOps().iterator();

    Set keysThatMustBeLocked = new HashSet();

    while (instanceIter.hasNext()) {
      DeferredOperationsImpl.OperationImpl op = (DeferredOperationsImpl.OperationImpl) instanceIter.next();

      if (op instanceof DeferredOperationsImpl.Lockable) {
        ClipboardPageAPI instancePage = (ClipboardPageAPI) ((DeferredOperationsImpl.Lockable) op).getInstanceToLock();
        EngineClassDefinition.I instanceClass = (EngineClassDefinition.I) op.getClassStorageInfo().getClassDef();

        if (instanceClass.allowsLocking()) {
          String lockKey = mDBImpl.getLockManager().getLockHandle(instancePage);

          if (locksToRelease.contains(lockKey)) {
            // If we got a lock, then it is required.
            keysThatMustBeLocked.add(lockKey);
          } else if (mDBImpl.requireLocksForCommit()) {
            // If we didn't get a lock, we should have.
            // Only delete ops can be in this state.
            // If we were trying to save an existing instance, we would have failed to get the
            // lock in the first place, and
            // would have already experienced a lock failure.

            if (op instanceof DeferredOperationsImpl.DeleteInstance) {
              keysThatMustBeLocked.add(lockKey);
            }

            // One exception; if we loaded the page from a DB connection through another instance,
            // the instance probably will not be locked yet it will have been opened and thus is
            // considered to be saveable.
            else if (instancePage.getDBOpenTime() != null) {
              keysThatMustBeLocked.add(lockKey);
            }
          }
        }
      }
    }

    // The lock manager decides what happens when a required key is not held.
    mDBImpl.getLockManager().checkRequiredLocks(keysThatMustBeLocked);
  }

  /**
   * Releases the keys performOps left. aUnlockedLocks only ever receives keys taken from
   * locksToRelease, so equal sizes mean everything is already released and the loop is skipped.
   * Example: with 4 keys and 3 released, the loop makes one releaseKey call.
   */
  private void releaseReleaseOnCommitLocks(Set aUnlockedLocks) throws DatabaseException {
    // Release unreleased locks
    if (locksToRelease.size() > aUnlockedLocks.size()) {
      Iterator locksIter = locksToRelease.iterator();

      while (locksIter.hasNext()) {
        String lockName = (String) locksIter.next();

        if (!aUnlockedLocks.contains(lockName)) {
          debugLog("\tReleasing lock " + lockName);
          ((LockManagerImpl) mDBImpl.getLockManager()).releaseKey(lockName, false, false);
          aUnlockedLocks.add(lockName);
        }
      }
    }
  }

  /**
   * Returns true at the first PrincipalUpdate marked as config. It returns false when there is
   * none, including for an empty list.
   */
  private static boolean haveConfigUpdates(DeferredOperationsImpl aOps) {
    Iterator opIter = aOps.getOps().iterator();
    while (opIter.hasNext()) {
      DeferredOperationsImpl.OperationImpl op = (DeferredOperationsImpl.OperationImpl) opIter.next();

      if (op instanceof DeferredOperationsImpl.PrincipalUpdate) {
        if (((DeferredOperationsImpl.PrincipalUpdate) op).isConfig()) {
          return true;
        }
      }
    }

    return false;
  }



  /**
   * Dispatches committed ops to change listeners. Instance deletes, inserts, declare-change
   * inserts and updates go through noteChange with (isUpdate, isDelete) flags of (false, true),
   * (false, false), (false, false) and (true, false). Deletes of declare changes reach the
   * declarative cache manager. A CLDEC pulse message on System-Updates-Cache with parameters
   * reports a class change. Other op kinds are ignored.
   */
  private void notifyOtherSystemsAfterUpdates(List<DeferredOperationsImpl.OperationImpl> aSuccessfulOps, boolean aPerformIncrementalIndexing) {
    Iterator opIter = aSuccessfulOps.iterator();
    while (opIter.hasNext()) {
      DeferredOperationsImpl.OperationImpl op = (DeferredOperationsImpl.OperationImpl) opIter.next();

      if (op instanceof DeferredOperationsImpl.DeleteInstance) {
        DeferredOperationsImpl.DeleteInstance deleteOp = (DeferredOperationsImpl.DeleteInstance) op;
        ClipboardPage instancePage = deleteOp.getInstance();

        noteChange(instancePage, false, true, aPerformIncrementalIndexing, mDBImpl);
      } else if (op instanceof DeferredOperationsImpl.InsertInstance) {
        DeferredOperationsImpl.InsertInstance insertOp = (DeferredOperationsImpl.InsertInstance) op;
        ClipboardPage instancePage = insertOp.getInstance();

        noteChange(instancePage, false, false, aPerformIncrementalIndexing, mDBImpl);
      } else if (op instanceof DeferredOperationsImpl.InsertDeclareChange) {
        DeferredOperationsImpl.InsertDeclareChange insertOp = (DeferredOperationsImpl.InsertDeclareChange) op;
        ClipboardPage instancePage = insertOp.getInstance();

        noteChange(instancePage, false, false, aPerformIncrementalIndexing, mDBImpl);
      } else if (op instanceof DeferredOperationsImpl.UpdateInstance) {
        DeferredOperationsImpl.UpdateInstance insertOp = (DeferredOperationsImpl.UpdateInstance) op;
        ClipboardPage instancePage = insertOp.getInstance();

        noteChange(instancePage, true, false, aPerformIncrementalIndexing, mDBImpl);
      } else if (op instanceof DeferredOperationsImpl.DeleteChangesForInstance) {
        DeferredOperationsImpl.DeleteChangesForInstance delOp = (DeferredOperationsImpl.DeleteChangesForInstance) op;
        String handle = delOp.getHandle();
        PREngineProvider.getExec().getDeclarativeCacheManager().noteChangeDelete(mThread, handle);
      } else if (op instanceof DeferredOperationsImpl.InsertSystemPulseMessage) {

        DeferredOperationsImpl.InsertSystemPulseMessage spmRef = (DeferredOperationsImpl.InsertSystemPulseMessage) op;

        String sMessageType = spmRef.getMessageType();

        String sParmeters = spmRef.getParameters();

        if ("System-Updates-Cache".equals(spmRef.getEventObjectClass())) {

          if ("CLDEC".equals(sMessageType) && sParmeters != null) {

            mThread.getInfEngUtils().noteClassChange(sParmeters, false);

          }
        }
      }
    }
  }

  /**
   * Tells every interested subsystem that a page was saved or deleted. A few classes return at
   * once. Data flow and event strategy saves are published on the event bus and skip the
   * class-specific chain, and other classes get at most one class-specific handler. Then, with
   * auto chaining and the inference engine turned off for the thread, the page's commit-scope
   * changes are cleared, its DB open time is set and, when a thread exists, a long list of caches
   * is notified.
   */
  static void noteChange(ClipboardPage aPage, boolean aIsUpdate, boolean aIsDelete, boolean aPerformIncrementalIndexing, DatabaseImpl aDbImpl) {
    boolean wasAutoChainingDisabled;
    boolean wasInferenceEngineEnabled;
    String className = aPage.getClassName();

    // System-CachedConclusion changes are not propagated.
    if (className != null && className.equals("System-CachedConclusion")) {
      return;
    }

    // Federated classes from the Pega-FCM ruleset are not propagated.
    if (className.endsWith("-Federated")) {
      ClassDefinition classdef = aDbImpl.getClassDef(className);
      if ("Pega-FCM".equalsIgnoreCase(classdef.getRuleSetName())) {
        return;
      }
    }

    // When this returns true, the event bus already has the page and the class-specific chain
    // below is skipped. The common notifications after the chain still run.
    if (!noteChangeDataFlowEvents(className, aPage, aIsDelete)) {

      if ("Data-Admin-Kafka".equals(className)) {
        // Publish Kafka admin entry to the topic listened by the consumer.
        EventBus.publish("KafkaInstanceUpdateTopic", aPage);
        // Besides the event bus publish, the page is queued in the updates cache under the local
        // node ID. A failure is logged and the other notifications go on.
        try {
          aDbImpl.addToUpdatesCache("Cache", aPage, ((IPRNode) aDbImpl.getThread().getRequestor().getNode()).getNodeUniqueID(), false, true);
        } catch (DatabaseException e) {
          oLog.error("Failed to add updates for kafka instance: " + aPage.getString(PZINSKEY), e);
        }
      } else if ("Rule-Agent-Queue".equals(className) || DATA_AGENT_QUEUE.equals(className)) {
        debugLog("DatabaseImpl.noteChange() invoked with isDelete: " + aIsDelete + " For " + aPage.getString(PZINSKEY) + "on Node: "
            + ((IPRNode) aDbImpl.getThread().getRequestor().getNode()).getNodeUniqueID());
        // A Data-Agent-Queue entry naming this node is applied locally by flagging the agent as
        // updated, but only when node classification is off. Otherwise, and always for
        // Rule-Agent-Queue, the change goes through the updates cache.
        if (DATA_AGENT_QUEUE.equals(className)) {

          if (aPage.getString("pyNodeName").equals(((IPRNode) aDbImpl.getThread().getRequestor().getNode()).getNodeUniqueID())
              && !PREngineProvider.getCluster().getNodeClassification().isNodeClassificationEnabled()) {
            aDbImpl.setAgentUpdated(true);
          } else {
            try {
              aDbImpl.addToUpdatesCache("Cache", aPage, ((IPRNode) aDbImpl.getThread().getRequestor().getNode()).getNodeUniqueID(), true, true);
            } catch (DatabaseException e) {
              oLog.error("Agent-Queue insertion into updates cache failed: " + aPage.getString(PZINSKEY), e);
            }
          }
        } else {
          try {
            aDbImpl.addToUpdatesCache("Cache", aPage, ((IPRNode) aDbImpl.getThread().getRequestor().getNode()).getNodeUniqueID(), true, true);
          } catch (DatabaseException e) {
            oLog.error("Agent-Queue insertion into updates cache failed: " + aPage.getString(PZINSKEY), e);
          }
        }
      } else if (aPage.getClassName().equals("Data-Admin-Toggle") || aPage.getClassName().equals("Data-Admin-Toggle-Operator")
          || aPage.getClassName().equals("Data-Admin-Toggle-AccessGroup")) {
        try {
          // The key built from toggle type and identifier is both the updates-cache parameter and
          // the key the toggle controller reloads.
          aDbImpl.addToUpdatesCache("TGL", aPage, Toggle.getKey(aPage.getString("pyToggleType"), aPage.getString("pyToggleIdentifier")), true, true);
          PREngineProvider.getExec().getToggleController().loadToggle(aPage.getString(PZINSKEY),
              Toggle.getKey(aPage.getString("pyToggleType"), aPage.getString("pyToggleIdentifier")));
        } catch (DatabaseException e) {
          oLog.error("Agent-Queue insertion into updates cache failed: " + aPage.getString(PZINSKEY), e);
        }
      } else if (isDataModelPageUpdate(aPage.getClassName(), aPage.getStringIfPresent("pyModelName"))
          || ("Data-CustomProperties-Search".equals(className) && aPage.getBoolean("pyIsDataSetRequest"))) {

        // A blank pyClassName becomes the empty string for the cache removal, the parameters and
        // index creation.
        String pyClassName = StringUtils.isBlank(aPage.getStringIfPresent("pyClassName")) ? "" : aPage.getStringIfPresent("pyClassName");

        // If a model rule is saved or the set of data set request rules is
        // updated then we should broadcast the event across nodes so that the external system
        // indexes can be configured.
        PREngineProvider.getSearch().removeFromCache(aDbImpl.getThread(), aIsDelete, pyClassName);

        try {

          StringBuilder paramStr = new StringBuilder();
          // Example: saving a search model with pyModelName pySearchModel for class Work-A gives
          // false&pyPurpose=pySearchModel&pyClassName=Work-A.
          paramStr.append(aIsDelete ? "true" : "false").append("&pyPurpose=").append(aPage.getStringIfPresent("pyModelName")).append("&pyClassName=").append(pyClassName);

          aDbImpl.addToUpdatesCache("Cache", aPage, paramStr.toString(), false, true);
        } catch (DatabaseException e) {
          oLog.error("Search Model update into updates cache failed: " + aPage.getString(PZINSKEY), e);
        }

        // A dedicated index is created only for a saved data set request, never on delete.
        if (aPage.getBoolean("pyIsDataSetRequest") && !aIsDelete) {
          PegaIndexAdmin pegaIndexAdmin = PRModulesProvider.get().getPegaSearch().getPegaIndexAdmin();
          pegaIndexAdmin.createDedicatedIndex(pyClassName, false, true);
        }

        if ("Data-CustomProperties-Search".equals(className)) {
          new SearchConflictsHandlerNotifier()
              .addToConflictsHandlerQueue(aPage, aIsDelete, aDbImpl.getThread());
        }

      } else if (isDataTagRelevantRecordUpdate(aPage.getClassName())) {
        String pyClassName = aPage.getStringIfPresent("pxContextClass");
        String recordType = aPage.getStringIfPresent("pxRecordType");

        // Only relevant records whose record type is a property are acted on. Deleting one for
        // Work-A gives the parameters true&pyClassName=Work-A.
        if ("Rule-Obj-Property".equals(recordType)) {
          PREngineProvider.getSearch().updateRelevantCache(aDbImpl.getThread(), aIsDelete, pyClassName);
          try {

            StringBuilder paramStr = new StringBuilder();
            paramStr.append(aIsDelete ? "true" : "false").append("&pyClassName=").append(pyClassName);

            aDbImpl.addToUpdatesCache("Cache", aPage, paramStr.toString(), false, true);
          } catch (DatabaseException e) {
            oLog.error("Update failed for relevant records: " + aPage.getString(PZINSKEY), e);
          }
        }
      } else if ("Rule-Obj-Property".equals(aPage.getClassName())) {
        new SearchConflictsHandlerNotifier().addToConflictsHandlerQueue(aPage, aIsDelete, aDbImpl.getThread());
      } else if (DATA_LOGGER_CATEGORY.equals(className)) {
        // Logs who changed the level, then queues a LOG entry whose parameters take the form
        // Update&category&nodeID.
        try {
          logMessage(aPage, aDbImpl);
          aDbImpl.addToUpdatesCache("LOG", aPage, buildParametersForLoggerCategoryPulse(aPage, aDbImpl), true, true);
        } catch (DatabaseException e) {
          oLog.error("DatabaseException while trying to UpdatesCache", e);
        }
      } else if ("Rule-Application".equalsIgnoreCase(className)) {
        // The alias cache entry is keyed by the requestor's tenant name and the application's
        // pzInsKey.
        String tenant = aDbImpl.getThread().getRequestor().getTenantName();
        String insKey = aPage.getString(PZINSKEY);
        oLog.debug("Invalidating entry in alias cache with tenant: %s and insKey: %s", tenant, insKey);
        PRModulesProvider.get().getWeb().getAppAliasCache().invalidateAppAliasEntry(tenant, insKey);
      }
    }

    // The thread's own settings are saved here so the finally block can restore them after the
    // listeners below run without auto chaining or inference.
    wasAutoChainingDisabled = false;
    wasInferenceEngineEnabled = false;
    if (aDbImpl.getThread() != null) {
      wasAutoChainingDisabled = aDbImpl.getThread().getDisableAutoChaining();
      aDbImpl.getThread().setDisableAutoChaining(true);

      wasInferenceEngineEnabled = aDbImpl.getThread().getInferenceEngineEnabled();
      aDbImpl.getThread().setInferenceEngineEnabled(false);
    }
    try {
      // A delete then gets a null DB open time and a save gets the current time.
      // checkRequiredLocks treats a page with a DB open time as needing its lock on a later
      // commit.
      Indexer.clearCommitScopeChanges(aPage);

      ((ClipboardPageAPI) aPage).setDBOpenTime((aIsDelete ? null : new Date()));


      if (aDbImpl.getThread() != null) {
        ((IPRNode) aDbImpl.getThread().getRequestor().getNode()).noteChange(className, aPage);

        // A repository failure is logged rather than thrown, so the remaining notifications still
        // run.
        try {
          PREngineProvider.getDeploy().getRepositoryManager().noteChange(aPage, aIsDelete, true);
        } catch (Exception e) {
          oLog.error("Caught " + e
              + " while attempting to commit this repository; this repository will be saved, but it will not function at runtime, and until it is deleted or repaired it will log an error when attempting to register itself upon system startup.", e);
        }


        PREngineProvider.getExec().getSystemSettings().noteChange(aDbImpl.getThread(), aPage, aIsDelete);

        PREngineProvider.getGen().noteChange(aDbImpl, aPage, aIsDelete);

        PREngineProvider.getSession().static_AuthorizationContextManager().updateFlattenerCache(className);

        PREngineProvider.getExec().getInferenceEngine().noteChange(aPage, aIsDelete, aDbImpl.getThread());

        PREngineProvider.getExec().getDeclarativeCacheManager().noteLocalChange(aDbImpl.getThread(), aPage, aIsDelete);

        PREngineProvider.getExec().getConclusionCache().noteChange(aPage, true);

        PREngineProvider.getExec().getSecurityCacheProvider().noteChange(aPage, aIsDelete, aDbImpl.getThread());

        PREngineProvider.getSession().getHighAvailabilityUtils().noteChange(aPage);

        // REST service caches and requestor pools are updated only when the public API is a
        // PegaAPI.
        PublicAPI api = aDbImpl.getThread().getPublicAPI();
        if (api != null && api instanceof PegaAPI) {
          PegaAPI pegaApi = (PegaAPI) api;
          pegaApi.getServiceUtilsPriv().updateAndbroadcastRESTServiceCacheChange(aPage, (aIsDelete ? "DELETE" : "ADD"));
          pegaApi.getServiceUtilsPriv().clearRequestorPoolAndBroadcast(aPage, aIsDelete);
        }

        DictionaryCacheImpl.noteChange(aPage);
        DictionaryImpl.noteChange(aPage);
        PropertyInfoImpl.noteChange(aPage, aDbImpl.getThread());

        // The declarative page definition cache is notified only when declarative pages are
        // globally enabled.
        if (DeclarativePageConstantsAPI.gEnabled) {
          PREngineProvider.getExec().getDeclarativePageDefinitionCache().noteChange(aPage, className, aPage.getString(PZINSKEY), aDbImpl.getThread(), aIsDelete);
        }

        // clear the static ruleset list cache
        PREngineProvider.getExec().getStaticRulesetList().noteChange(aDbImpl, className, aPage.getString(PZINSKEY));
        // we are clearing dependentrulesets list cache based on container name(ruleset) and class
        // name
        PREngineProvider.getExec().getDependentRuleSetListPool().noteChange(aPage.getString("pyRuleSetName"), className, aPage.getString(PZINSKEY));

        noteAuthorizationChange(aPage, aIsDelete, aDbImpl);

        noteOrganizationalChange(aPage, aIsDelete, aDbImpl);

        PREngineProvider.getExec().getStaticContentUtils().noteChange(aPage);
        PREngineProvider.getSession().getTenantInformationCache().noteChange(aPage.getString(PZINSKEY));

        // Notify Incremental Indexer
        IncrementalIndexNotifier.getInstance(aDbImpl).notify(aPage, aIsUpdate, aIsDelete, aPerformIncrementalIndexing, className);

        // Library utility notification applies only to utility libraries and utility functions.
        if ("Rule-Utility-Library".equals(className) || "Rule-Utility-Function".equals(className)) {
          // Notify the library utility of the change.
          PREngineProvider.getGen().createLibraryUtility(aDbImpl.getThread()).noteChange(aPage, aIsDelete);
        }
        if (isCalendarInstance(className)) {
          CalendarUtility.getInstance().invalidateCalendarCache(aPage.getString(PZINSKEY));
        }
      }
    } finally {
      // Runs even if a listener throws, so the thread never keeps auto chaining and inference
      // turned off.
      if (aDbImpl.getThread() != null) {
        aDbImpl.getThread().setDisableAutoChaining(wasAutoChainingDisabled);
        aDbImpl.getThread().setInferenceEngineEnabled(wasInferenceEngineEnabled);
      }
    }
  }


  /**
   * On save, but not on delete, publishes the page on the matching topic and returns true. This
   * covers any class starting with the run-options prefix, data flows and event strategies.
   * Everything else returns false, including deletes of those classes.
   */
  private static boolean noteChangeDataFlowEvents(String className, ClipboardPage aPage, boolean aIsDelete) {
    if (className.startsWith("Data-Decision-DDF-RunOptions") && !aIsDelete) {
      EventBus.publish("DataFlowRunConfigUpdateTopic", aPage);
      return true;
    }
    if ("Rule-Decision-DDF".equals(className) && !aIsDelete) {
      EventBus.publish("DataFlowUpdateTopic", aPage);
      return true;
    }
    if ("Rule-Decision-EventStrategy".equals(className) && !aIsDelete) {
      EventBus.publish("EventStrategyUpdateTopic", aPage);
      return true;
    }
    return false;
  }


  /**
   * Logs at info level the category, the new level and the user identifier from the thread's
   * OperatorID page.
   */
  private static void logMessage(ClipboardPage aPage, DatabaseImpl aDbImpl) {
    String loggerCategoryName = aPage.getString("pyLoggerCategoryName");
    String configuredLogLevel = aPage.getString("pyConfiguredLogLevel");
    String operatorId = aDbImpl.getThread().getPage("OperatorID").getString("pyUserIdentifier");
    oLog.info(String.format("Logging level for category %s has been changed to %s by %s", loggerCategoryName, configuredLogLevel, operatorId));
  }

  /**
   * Example: category com.x changed on node n1 gives Update&com.x&n1.
   */
  private static String buildParametersForLoggerCategoryPulse(ClipboardPage aPage, DatabaseImpl aDbImpl) {
    String operation = "Update";
    ClipboardPage pProcess = aDbImpl.getThread().getNodePage();
    String nodeID = pProcess.getString("pxSystemNodeID");
    return StringBuilderFactory.exchangeForString(
        StringBuilderFactory.acquire().append(operation).append("&").append(aPage.getString("pyLoggerCategoryName")).append("&").append(nodeID));
  }

  /**
   * With data instances on, returns true for Data-CustomProperties-Search pages. With them off,
   * returns true for Rule-Obj-Model pages whose purpose is null or pySearchModel in any case.
   * Example: with data instances off, Rule-Obj-Model with purpose PYSEARCHMODEL gives true, and
   * with any other non-null purpose it gives false.
   */
  public static boolean isDataModelPageUpdate(String className, String purpose) {

    boolean useDataInstances = PREngineProvider.getSearch().getSettings().useDataInstances();
    if ((useDataInstances && "Data-CustomProperties-Search".equals(className))
        || (!useDataInstances && "Rule-Obj-Model".equals(className) && (purpose == null || "pySearchModel".equalsIgnoreCase(purpose)))) {
      return true;
    }
    return false;

  }

  public static boolean isDataTagRelevantRecordUpdate(String className) {
    return "Data-Tag-RelevantRecord".equals(className);
  }

  public static boolean isCalendarInstance(String className) {
    return "Data-Admin-Calendar".equals(className);
  }


  /**
   * Brings the cache back in line for ops marked dirty in before(). Deleted instances are removed.
   * Inserted and updated instances are put back when their database committed and removed
   * otherwise. Each handled instance also triggers noteInstanceFilterChange.
   */
  private void cleanupCache(CacheContainerImpl aCache, List<DeferredOperationsImpl.OperationImpl> aOps) {
    Iterator opIter = aOps.iterator();
    while (opIter.hasNext()) {
      DeferredOperationsImpl.OperationImpl op = (DeferredOperationsImpl.OperationImpl) opIter.next();

      if (op instanceof DeferredOperationsImpl.DeleteInstance) {
        DeferredOperationsImpl.DeleteInstance deleteOp = (DeferredOperationsImpl.DeleteInstance) op;
        ClipboardPage instancePage = deleteOp.getInstance();
        ClassDefinition instanceClass = deleteOp.getClassStorageInfo().getClassDef();
        String handle = instancePage.getString(PZINSKEY);

        debugLog(ASKING_CACHE_TOREMOVE + handle);
        // Deletes can affect lists as well.
        aCache.noteInstanceFilterChange(instanceClass, handle);
        aCache.remove(instanceClass, handle, mDBImpl);
      } else if (op instanceof DeferredOperationsImpl.InsertInstance) {
        DeferredOperationsImpl.InsertInstance insertOp = (DeferredOperationsImpl.InsertInstance) op;
        String opDBName = StringUtils.toLowerCase(null, insertOp.getClassStorageInfo().getDBTable().getDBName());
        ClipboardPage instancePage = insertOp.getInstance();
        ClassDefinition instanceClass = insertOp.getClassStorageInfo().getClassDef();
        if (oLog.isDebugEnabled()) {
          String handle = instancePage.getString(PZINSKEY);
          oLog.debug("\tAsking cache to add " + handle);
        }

        String handle = instancePage.getString(PZINSKEY);

        aCache.noteInstanceFilterChange(instanceClass, handle);

        // On a committed database the new page replaces the dirty entry. Otherwise the entry is
        // removed, so it does not stay marked dirty.
        if (getCommittedDbs().contains(opDBName)) {
          aCache.putInstance(instanceClass, instancePage, true);
        } else {
          debugLog(ASKING_CACHE_TOREMOVE + handle);
          aCache.remove(instanceClass, handle, mDBImpl);
        }
      }

      else if (op instanceof DeferredOperationsImpl.UpdateInstance) {
        DeferredOperationsImpl.UpdateInstance insertOp = (DeferredOperationsImpl.UpdateInstance) op;
        String opDBName = StringUtils.toLowerCase(null, insertOp.getClassStorageInfo().getDBTable().getDBName());
        ClipboardPage instancePage = insertOp.getInstance();
        ClassDefinition instanceClass = insertOp.getClassStorageInfo().getClassDef();
        if (oLog.isDebugEnabled()) {
          String handle = instancePage.getString(PZINSKEY);
          oLog.debug("\tAsking cache to add " + handle);
        }

        String handle = instancePage.getString(PZINSKEY);

        aCache.noteInstanceFilterChange(instanceClass, handle);

        if (getCommittedDbs().contains(opDBName)) {
          aCache.putInstance(instanceClass, instancePage, true);
        } else {
          debugLog(ASKING_CACHE_TOREMOVE + handle);
          aCache.remove(instanceClass, handle, mDBImpl);
        }
      }
    }
  }



  /**
   * Executes each deferred op in list order on the transaction's connection for its database. Only
   * instance inserts, updates and successful deletes are counted, keyed by the name the op
   * reports. After an instance op runs, its lock is released if its key is in aLocksToBeUnlocked.
   * Pulse ops go to aPulseSaves or straight into the updates cache. The thread runs in
   * deferred-processing mode with auto chaining and rule messages off until the finally block.
   */
  private Map performOps(DeferredOperationsImpl aOps, Set aLocksToBeUnlocked, Collection aUnlockedLocks, Collection<PRPulseMessage> aPulseSaves,
      DatabaseImpl aDB)
      throws DatabaseException, InvalidStreamError {
    IPRThread thread = aDB.getThread();
    // Index inserts and updates are added to this performance statistic only when there is a
    // thread.
    PALCount indexCounter = (thread == null ? null : (PALCount) ((IPAL) thread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getIndexCount()));

    Map dbOpCounts = new HashMap();
    DataProviderBridge.get().getClassMap().getTableName("System-Locks", aDB).getDBName();
    boolean bOrigAutoChainSetting = false;
    if (thread != null) {
      bOrigAutoChainSetting = thread.getDisableAutoChaining();
      thread.setIsProcessingDeferredOperations(true);
      thread.setDisableAutoChaining(true);
      thread.getMessageEvaluator().setDisableRuleMessage(true);
    }


    // The transaction comes from the adapter base class and supplies the connections. Depending on
    // the op kind, either getDataStoreConnection or a cast of getConnection is used.
    Transaction tcsRef = getTransaction();

    Iterator opIter = aOps.getOps().iterator();
    try {
      while (opIter.hasNext()) {
        DeferredOperationsImpl.OperationImpl op = (DeferredOperationsImpl.OperationImpl) opIter.next();

        try {
          if (oLog.isDebugEnabled()) {
            oLog.debug("\tPerforming operation " + op);
          }

          if (op instanceof DeferredOperationsImpl.DeleteIndexesForInstance) {
            DeferredOperationsImpl.DeleteIndexesForInstance deleteOp = (DeferredOperationsImpl.DeleteIndexesForInstance) op;
            String handle = deleteOp.getSourceInstanceKey();
            DatabaseTable dbTable = deleteOp.getClassStorageInfo().getDBTable();

            if (oLog.isDebugEnabled()) {
              oLog.debug("\t\tDeleting all indexes for instance " + handle + " on table " + dbTable.getFullyQualifiedTableName());
            }

            Indexer.clearIndexesOnTable(handle, (EngineDatabaseTable) dbTable, op.getClassName(), aDB);
          } else if (op instanceof DeferredOperationsImpl.DeletePurposeForInstance) {
            DeferredOperationsImpl.DeletePurposeForInstance deletePurposeOp = (DeferredOperationsImpl.DeletePurposeForInstance) op;
            String handle = deletePurposeOp.getHandle();
            String purpose = deletePurposeOp.getPurpose();

            if (oLog.isDebugEnabled()) {
              oLog.debug("\t\tDeleting indexes for purpose " + purpose + ", instance " + handle);
            }

            Indexer.clearIndexesForPurpose(handle, purpose, (EngineDatabaseTable) deletePurposeOp.getClassStorageInfo().getDBTable(), deletePurposeOp.getClassName(), aDB);
          } else if (op instanceof DeferredOperationsImpl.DeleteInstance) {
            DeferredOperationsImpl.DeleteInstance deleteOp = (DeferredOperationsImpl.DeleteInstance) op;
            ClipboardPage instancePage = deleteOp.getInstance();
            ClassDefinition instanceClass = deleteOp.getClassStorageInfo().getClassDef();
            ClassSQL storage = deleteOp.getClassStorageInfo().getSQL();
            String db = deleteOp.getClassStorageInfo().getDBTable().getDBName();
            DataStoreConnection connection = tcsRef.getDataStoreConnection(db);

            if (oLog.isDebugEnabled()) {
              oLog.debug("\t\tDeleting instance " + instancePage.getString(PZINSKEY));
            }

            // Only deletes that report success count toward the database's op count.
            if (Deleter.deleteInstance(instancePage, instanceClass, storage, connection, aDB)) {
              incrementOpCountForDB(db, dbOpCounts);
            }

            if (aDB.getLockManager() != null) {
              String lockKey = deleteOp.getLockKey();
              if (aLocksToBeUnlocked.contains(lockKey)) {
                if (oLog.isDebugEnabled()) {
                  oLog.debug("\t\tReleasing lock " + lockKey);
                }

                // A LockFailureException is ignored here, yet the key is still recorded as
                // unlocked, so the final release pass does not try it again.
                try {
                  ((LockManagerImpl) aDB.getLockManager()).releaseKey(lockKey, false, true);
                } catch (LockFailureException e) {
                  // Ignore
                }
                aUnlockedLocks.add(lockKey);
              }
            }
          } else if (op instanceof DeferredOperationsImpl.DeleteIndex) {
            DeferredOperationsImpl.DeleteIndex deleteIndexOp = (DeferredOperationsImpl.DeleteIndex) op;
            String indexHandle = deleteIndexOp.getHandle();

            if (oLog.isDebugEnabled()) {
              oLog.debug("\t\tDeleting index " + indexHandle);
            }

            Indexer.deleteIndex(indexHandle, deleteIndexOp.getPurpose(), deleteIndexOp.getIndexID(), deleteIndexOp.getClassStorageInfo().getDBTable(),
                deleteIndexOp.getClassName(), aDB);
          } else if (op instanceof DeferredOperationsImpl.InsertInstance) {
            DeferredOperationsImpl.InsertInstance saveOp = (DeferredOperationsImpl.InsertInstance) op;
            ClipboardPage instancePage = saveOp.getInstance();

            EngineClassDefinition.I instanceClass = (EngineClassDefinition.I) saveOp.getClassStorageInfo().getClassDef();
            ClassSQL storage = saveOp.getClassStorageInfo().getSQL();
            DataStoreTableInformation tableInfo = saveOp.getClassStorageInfo().getTableInfo();
            String db = saveOp.getClassStorageInfo().getDBTable().getDBName();
            DataStoreConnection connection = tcsRef.getDataStoreConnection(db);

            if (oLog.isDebugEnabled()) {
              oLog.debug("\t\tInserting instance " + instancePage.getString(PZINSKEY));
            }
            // The fifth argument is false for inserts and true in the matching update branch
            // below; the onlyIfNew flag comes from the op.
            new Saver(tcsRef).saveInstance(instancePage, saveOp.getStreamForm(), instanceClass, saveOp.onlyIfNew(), false, storage, tableInfo,
                connection, aDB, mShouldBatch);
            incrementOpCountForDB(db, dbOpCounts);

            if (aDB.getLockManager() != null) {
              String lockKey = saveOp.getLockKey();
              if (aLocksToBeUnlocked.contains(lockKey)) {
                if (oLog.isDebugEnabled()) {
                  oLog.debug("\t\tReleasing lock " + lockKey);
                }

                try {
                  ((LockManagerImpl) aDB.getLockManager()).releaseKey(lockKey, false, true);
                } catch (LockFailureException e) {
                  // Ignore
                }
                aUnlockedLocks.add(lockKey);
              }
            }
          } else if (op instanceof DeferredOperationsImpl.UpdateInstance) {
            DeferredOperationsImpl.UpdateInstance saveOp = (DeferredOperationsImpl.UpdateInstance) op;
            ClipboardPage instancePage = saveOp.getInstance();

            EngineClassDefinition.I instanceClass = (EngineClassDefinition.I) saveOp.getClassStorageInfo().getClassDef();
            ClassSQL storage = saveOp.getClassStorageInfo().getSQL();
            DataStoreTableInformation tableInfo = saveOp.getClassStorageInfo().getTableInfo();
            String db = saveOp.getClassStorageInfo().getDBTable().getDBName();
            DataStoreConnection connection = tcsRef.getDataStoreConnection(db);

            if (oLog.isDebugEnabled()) {
              oLog.debug("\t\tUpdating instance " + instancePage.getString(PZINSKEY));
            }
            new Saver(tcsRef).saveInstance(instancePage, saveOp.getStreamForm(), instanceClass, saveOp.onlyIfNew(), true, storage, tableInfo,
                connection, aDB, mShouldBatch);
            incrementOpCountForDB(db, dbOpCounts);

            if (aDB.getLockManager() != null) {
              String lockKey = saveOp.getLockKey();
              if (aLocksToBeUnlocked.contains(lockKey)) {
                if (oLog.isDebugEnabled()) {
                  oLog.debug("\t\tReleasing lock " + lockKey);
                }

                try {
                  ((LockManagerImpl) aDB.getLockManager()).releaseKey(lockKey, false, true);
                } catch (LockFailureException e) {
                  // Ignore
                }
                aUnlockedLocks.add(lockKey);
              }
            }
          }

          else if (op instanceof DeferredOperationsImpl.InsertIndex) {
            DeferredOperationsImpl.InsertIndex saveOp = (DeferredOperationsImpl.InsertIndex) op;
            ClipboardPage instancePage = saveOp.getInstance();

            EngineClassDefinition.I instanceClass = (EngineClassDefinition.I) saveOp.getClassStorageInfo().getClassDef();
            ClassSQL storage = saveOp.getClassStorageInfo().getSQL();
            DataStoreTableInformation tableInfo = saveOp.getClassStorageInfo().getTableInfo();
            String db = saveOp.getClassStorageInfo().getDBTable().getDBName();
            DataStoreConnection connection = (DataStoreConnection) tcsRef.getConnection(db);

            if (oLog.isDebugEnabled()) {
              oLog.debug("\t\tInserting index " + instancePage.getString(PZINSKEY));
            }

            new Saver(tcsRef).saveInstance(instancePage, saveOp.getStreamForm(), instanceClass, false, false, storage, tableInfo, connection, aDB,
                mShouldBatch);

            // Index rows add to the performance statistic instead of the per-database op count.
            if (indexCounter != null) {
              indexCounter.increment();
            }
          } else if (op instanceof DeferredOperationsImpl.UpdateIndex) {
            DeferredOperationsImpl.UpdateIndex saveOp = (DeferredOperationsImpl.UpdateIndex) op;
            ClipboardPage instancePage = saveOp.getInstance();

            EngineClassDefinition.I instanceClass = (EngineClassDefinition.I) saveOp.getClassStorageInfo().getClassDef();
            ClassSQL storage = saveOp.getClassStorageInfo().getSQL();
            DataStoreTableInformation tableInfo = saveOp.getClassStorageInfo().getTableInfo();
            String db = saveOp.getClassStorageInfo().getDBTable().getDBName();
            DataStoreConnection connection = (DataStoreConnection) tcsRef.getConnection(db);

            if (oLog.isDebugEnabled()) {
              oLog.debug("\t\tUpdating index " + instancePage.getString(PZINSKEY));
            }

            new Saver(tcsRef).saveInstance(instancePage, saveOp.getStreamForm(), instanceClass, false, true, storage, tableInfo, connection, aDB,
                mShouldBatch);

            if (indexCounter != null) {
              indexCounter.increment();
            }
          } else if (op instanceof DeferredOperationsImpl.InsertDeclareChange) {
            // This type of operation is used to save a Rule-Declare-Change instance.
            DeferredOperationsImpl.InsertDeclareChange saveOp = (DeferredOperationsImpl.InsertDeclareChange) op;
            ClipboardPage instancePage = saveOp.getInstance();

            EngineClassDefinition.I instanceClass = (EngineClassDefinition.I) saveOp.getClassStorageInfo().getClassDef();
            ClassSQL storage = saveOp.getClassStorageInfo().getSQL();
            DataStoreTableInformation tableInfo = saveOp.getClassStorageInfo().getTableInfo();
            String db = saveOp.getClassStorageInfo().getDBTable().getDBName();
            DataStoreConnection connection = (DataStoreConnection) tcsRef.getConnection(db);

            if (oLog.isDebugEnabled()) {
              oLog.debug("\t\tInserting declare change " + instancePage.getString(PZINSKEY));
            }
            // Declare changes are saved with the onlyIfNew argument fixed to true.
            new Saver(tcsRef).saveInstance(instancePage, saveOp.getStreamForm(), instanceClass, true, false, storage, tableInfo, connection, aDB,
                mShouldBatch);
          }

          else if (op instanceof DeferredOperationsImpl.DeleteChangesForInstance) {
            // Delete the declare changes recorded for the rule.
            DeferredOperationsImpl.DeleteChangesForInstance deleteChangesOp = (DeferredOperationsImpl.DeleteChangesForInstance) op;
            String sRuleKey = deleteChangesOp.getHandle();

            if (oLog.isDebugEnabled()) {
              oLog.debug("\t\tDeleting declare changes for rule " + sRuleKey);
            }
            PREngineProvider.getExec().getDeclareChangesHelper().performDelete(sRuleKey, deleteChangesOp.getClassStorageInfo().getDBTable(), aDB);
          }

          else if (op instanceof DeferredOperationsImpl.InsertSystemPulseMessage) {
            DeferredOperationsImpl.InsertSystemPulseMessage spmRef = (DeferredOperationsImpl.InsertSystemPulseMessage) op;
            // With cluster pulse, the node ID is blanked when getOnThisNode is true and the system
            // name when getOnAllSystems is true, and the message is queued for broadcast after the
            // commit. Without cluster pulse, the entry is written to the updates cache inside the
            // transaction.
            if (PREngineProvider.getCluster().useClusterSystemPulse()) {
              ClipboardPage pProcess = aDB.getThread().getNodePage();
              String aNodeID = pProcess.getString("pxSystemNodeID");
              String aSystemName = pProcess.getString("pxSystemName");
              if (spmRef.getOnThisNode()) {
                aNodeID = "";
              }
              if (spmRef.getOnAllSystems()) {
                aSystemName = "";
              }

              String tenantId = getTenantId(aDB);
              DeclarativeCacheDetailsLogger.getInstance().logPulsePublishEvent(pProcess.getString("pxSystemNodeID"), tenantId,
                  spmRef.getEventInsKey());
              aPulseSaves.add(new PRPulseMessage(spmRef.getMessageType(), spmRef.getEventInsKey(), aNodeID, aSystemName, spmRef.getEventObjectClass(),
                  spmRef.getParameters(), tenantId));

            } else {
              aDB.addToUpdatesCache(spmRef.getMessageType(), spmRef.getEventObjectClass(), spmRef.getEventInsKey(), spmRef.getParameters(),
                  spmRef.getOnThisNode(), spmRef.getOnAllSystems());
            }
          } else if (op instanceof DeferredOperationsImpl.MigrateClassInstances) {
            DeferredOperationsImpl.MigrateClassInstances migrateOp = (DeferredOperationsImpl.MigrateClassInstances) op;
            String className = migrateOp.getClassName();
            ClassSQL oldSQL = migrateOp.getOldSQL();
            ClassSQL newSQL = migrateOp.getNewSQL();

            aDB.migrateClassInstances(className, oldSQL, newSQL);
          }


          else if (op instanceof DeferredOperationsImpl.InsertRuleSummary) {

            DeferredOperationsImpl.InsertRuleSummary insRuleSummaryOp = (DeferredOperationsImpl.InsertRuleSummary) op;
            StringMap instancePage = insRuleSummaryOp.getInstanceMap();

            EngineClassDefinition.I instanceClass = (EngineClassDefinition.I) insRuleSummaryOp.getClassStorageInfo().getClassDef();
            ClassSQL storage = insRuleSummaryOp.getClassStorageInfo().getSQL();
            DataStoreTableInformation tableInfo = insRuleSummaryOp.getClassStorageInfo().getTableInfo();
            String db = insRuleSummaryOp.getClassStorageInfo().getDBTable().getDBName();
            DataStoreConnection connection = (DataStoreConnection) tcsRef.getConnection(db);

            if (oLog.isDebugEnabled()) {
              oLog.debug("\t\tInserting Data Rule Summary for " + instancePage.getString(PZINSKEY));
            }
            // Rule summaries pass an extra true argument to saveInstance that instance saves do
            // not.
            new Saver(tcsRef).saveInstance(instancePage, insRuleSummaryOp.getStreamForm(), instanceClass, false, false, storage, tableInfo,
                connection, aDB, true, mShouldBatch);
          }

          else if (op instanceof DeferredOperationsImpl.UpdateRuleSummary) {

            DeferredOperationsImpl.UpdateRuleSummary updRuleSummaryOp = (DeferredOperationsImpl.UpdateRuleSummary) op;
            StringMap instancePage = updRuleSummaryOp.getInstanceMap();

            EngineClassDefinition.I instanceClass = (EngineClassDefinition.I) updRuleSummaryOp.getClassStorageInfo().getClassDef();
            ClassSQL storage = updRuleSummaryOp.getClassStorageInfo().getSQL();
            DataStoreTableInformation tableInfo = updRuleSummaryOp.getClassStorageInfo().getTableInfo();
            String db = updRuleSummaryOp.getClassStorageInfo().getDBTable().getDBName();
            DataStoreConnection connection = (DataStoreConnection) tcsRef.getConnection(db);

            if (oLog.isDebugEnabled()) {
              oLog.debug("\t\tUpdating Data Rule Summary for " + instancePage.getString(PZINSKEY));
            }

            new Saver(tcsRef).saveInstance(instancePage, updRuleSummaryOp.getStreamForm(), instanceClass, false, true, storage, tableInfo,
                connection, aDB, true, mShouldBatch);
          }

          else if (op instanceof DeferredOperationsImpl.DeleteRuleSummary) {
            DeferredOperationsImpl.DeleteRuleSummary delRuleSummaryOp = (DeferredOperationsImpl.DeleteRuleSummary) op;
            StringMap instancePage = delRuleSummaryOp.getInstanceMap();
            ClassDefinition instanceClass = delRuleSummaryOp.getClassStorageInfo().getClassDef();
            ClassSQL storage = delRuleSummaryOp.getClassStorageInfo().getSQL();
            String db = delRuleSummaryOp.getClassStorageInfo().getDBTable().getDBName();
            DataStoreConnection connection = tcsRef.getDataStoreConnection(db);

            if (oLog.isDebugEnabled()) {
              oLog.debug("\t\tDeleting instance " + instancePage.getString(PZINSKEY));
            }

            Deleter.deleteInstance(instancePage, instanceClass, storage, connection, aDB);
          }

          else if (op instanceof DeferredOperationsImpl.InsertUpdatesCache) {
            DeferredOperationsImpl.InsertUpdatesCache insupdatesCacheOp = (DeferredOperationsImpl.InsertUpdatesCache) op;
            // Relies on mUseClusterSystemPulse having been set in preprocessing for this op kind.
            // The delete branch below asks the cluster directly instead.
            if (mUseClusterSystemPulse) {
              aPulseSaves.add(getPulseMessage(insupdatesCacheOp.getInstance(), aDB, false, insupdatesCacheOp.getIfLockedByColumnPresentOnInstanceClass()));
            } else {
              UpdatesCacheUtils.addEntryToUpdatesCache(insupdatesCacheOp, aDB, false);
            }
          } else if (op instanceof DeferredOperationsImpl.UpdateUpdatesCache) {
            DeferredOperationsImpl.UpdateUpdatesCache updUpdatesCacheOp = (DeferredOperationsImpl.UpdateUpdatesCache) op;
            if (mUseClusterSystemPulse) {
              aPulseSaves.add(
                  getPulseMessage(updUpdatesCacheOp.getInstance(), aDB, false, updUpdatesCacheOp.getIfLockedByColumnPresentOnInstanceClass()));
            } else {
              UpdatesCacheUtils.addEntryToUpdatesCache(updUpdatesCacheOp, aDB, false);
            }
          } else if (op instanceof DeferredOperationsImpl.DeleteUpdatesCache) {
            DeferredOperationsImpl.DeleteUpdatesCache delUpdatesCacheOp = (DeferredOperationsImpl.DeleteUpdatesCache) op;
            if (PREngineProvider.getCluster().useClusterSystemPulse()) {
              aPulseSaves.add(getPulseMessage(delUpdatesCacheOp.getInstance(), aDB, true, false));
            } else {
              UpdatesCacheUtils.addEntryToUpdatesCache(delUpdatesCacheOp, aDB, true);
            }
          } else if (op instanceof DeferredOperationsImpl.NativeSQLBatchOperation) {
            DeferredOperationsImpl.NativeSQLBatchOperation natSqlbatchOp = (DeferredOperationsImpl.NativeSQLBatchOperation) op;
            String db = natSqlbatchOp.getClassStorageInfo().getDBTable().getDBName();
            DataStoreConnection connection = (DataStoreConnection) tcsRef.getConnection(db);
            // categorizeSuccessfulOps clears committed native batches, and processUpdates clears
            // any that remain.
            natSqlbatchOp.executeBatch(connection, aDB);
          }
        }


        catch (PRRuntimeException ex) {
          // Wraps with the op's text so the failing operation is identified in the transaction's
          // error.
          throw new PRRuntimeException("Encountered database exception when committing operation " + op, ex);
        }
      }
    } finally {
      if (thread != null) {
        thread.setIsProcessingDeferredOperations(false);
        thread.setDisableAutoChaining(bOrigAutoChainSetting);
        thread.getMessageEvaluator().setDisableRuleMessage(false);
      }
    }

    return dbOpCounts;
  }


  /**
   * Acts only on an operator record for the user currently authenticated in this requestor, and
   * only when the authorization has an application name. Non-empty additional access groups, read
   * with indexes starting at 1, are collected. Groups the authorization does not recognize become
   * new entries. Example: groups A, empty and B with B unknown give allGroups [A, B] and new
   * entries [B].
   */
  private static void noteOrganizationalChange(ClipboardPage aPage, boolean aIsDelete, DatabaseImpl aDbInterface) {
    String sClassName = aPage.getString("pxObjClass");

    if (sClassName.equals("Data-Admin-Operator-ID")) {
      String sUserName = aPage.getString("pyUserIdentifier");

      if (aDbInterface.getThread().getRequestor().getAuthentication().isAuthenticated()
          && sUserName.equals(aDbInterface.getThread().getRequestor().getAuthentication().getUserName())) {
        if (!"".equals(((IAuthorization) aDbInterface.getThread().getAuthorization()).getApplicationName())) {
          List<String> alNewEntries = null;
          ClipboardProperty propAccessGroups = aPage.getProperty("pyAccessGroupsAdditional");
          List<String> allGroups = new ArrayList(propAccessGroups.size());
          for (int i = 0; i < propAccessGroups.size(); i++) {
            String sAccessGroupName = propAccessGroups.getStringValue(i + 1);

            if (!"".equals(sAccessGroupName)) {
              allGroups.add(sAccessGroupName);
              if (!((IAuthorization) aDbInterface.getThread().getAuthorization()).isValidAccessGroup(sAccessGroupName)) {
                if (alNewEntries == null) {
                  alNewEntries = new ArrayList();
                }
                alNewEntries.add(sAccessGroupName);
              }
            }
          }
          // The session authorization is updated when there are new groups, or when it reports
          // that the full group list needs a queue event.
          if (alNewEntries != null || aDbInterface.getThread().getRequestor().getSessionAuthorization().requiresQueueEvent(aDbInterface.getThread(), allGroups)) {
            aDbInterface.getThread().getRequestor().getSessionAuthorization().addNewAccessGroups(aDbInterface.getThread(), alNewEntries, allGroups);
          }
        }
      }
    }
  }

  /**
   * Refreshes the flattener cache for every class. It then updates the authorization context for
   * access groups, applications, ruleset names, access roles and role names. The thread's
   * clipboard authorization state is rebuilt only when one of those classes matched; any other
   * class returns early.
   */
  private static void noteAuthorizationChange(ClipboardPage aPage, boolean aIsDelete, DatabaseImpl aDbImpl) {
    String sClassName = aPage.getString("pxObjClass");

    PREngineProvider.getSession().static_AuthorizationContextManager().updateFlattenerCache(sClassName);

    if (sClassName.equals("Data-Admin-Operator-AccessGroup")) {
      PREngineProvider.getSession().static_AuthorizationContextManager().updateAccessGroup(aDbImpl.getThread(), aPage, aIsDelete);
    } else if (sClassName.equals("Rule-Application")) {
      PREngineProvider.getSession().static_AuthorizationContextManager().updateApplication(aDbImpl.getThread(), aPage, aIsDelete);
    } else if (sClassName.equals("Rule-RuleSet-Name")) {
      PREngineProvider.getSession().static_AuthorizationContextManager().updateRuleSetName(aDbImpl.getThread(), aPage, aIsDelete);
    } else if (sClassName.equals("Rule-Access-Role-Obj") || sClassName.equals("Rule-Access-Deny-Obj")) {
      PREngineProvider.getSession().static_AuthorizationContextManager().removeCachedAccessRoles(aPage);
    } else if (sClassName.equals("Rule-Access-Role-Name")) {
      PREngineProvider.getSession().static_AuthorizationContextManager().noteRoleChange(aDbImpl.getThread(), aPage, aIsDelete);
    } else {
      return;
    }

    PREngineProvider.getSession().static_AuthorizationUtils().rebuildClipboardState(aDbImpl.getThread());
  }



  /**
   * Adds up the op counts for databases found in aCommittedDBs, comparing names in lower case.
   * Example: counts {BelvaRex: 3, PegaDATA: 2} with only "belvarex" committed gives 3.
   */
  private static int countSuccessfulOps(Map aDBOpCounts, Collection aCommittedDBs) {
    int count = 0;

    Iterator entryIter = aDBOpCounts.entrySet().iterator();
    while (entryIter.hasNext()) {
      Map.Entry entry = (Map.Entry) entryIter.next();

      // Keys are raw database names as the ops reported them, so two spellings that differ only in
      // case are both counted when that database committed.
      String dbName = StringUtils.toLowerCase(null, (String) entry.getKey());

      if (aCommittedDBs.contains(dbName)) {
        count += ((Integer) entry.getValue()).intValue();
      }
    }

    return count;
  }


  private static void debugLog(String msg) {
    if (oLog.isDebugEnabled())
      oLog.debug(msg);
  }


  /**
   * Builds a Cache pulse message for an updates-cache op, using this node's ID and system name.
   * Parameters start with the delete flag and the ruleset, for example false&pyRuleSet=R for a
   * save. A save on a class with a lock column appends &pxInstanceLockedBy=<holder>. When the
   * async executor is off and the class is a queue-processor class,
   * &asynExecutorDisabledAtSource=true is appended.
   */
  private static PRPulseMessage getPulseMessage(ClipboardPage instance, DatabaseImpl aDB, boolean isDelete, boolean lockedByColumnPresentOnInstanceClass)
      throws ConfigurationException, DatabaseException { 
    ClipboardPage pProcess = aDB.getThread().getNodePage();
    String nodeID = pProcess.getString("pxSystemNodeID");
    String sSystemName = pProcess.getString("pxSystemName");
    StringBuilder pzParameters = new StringBuilder();
    if (isDelete) {
      pzParameters.append("true&");
    } else {
      pzParameters.append("false&");
    }
    pzParameters.append("pyRuleSet=" + instance.getString("pyRuleSet"));

    if (!isDelete && lockedByColumnPresentOnInstanceClass) {
      pzParameters.append("&pxInstanceLockedBy=").append(instance.getString("pxInstanceLockedBy"));
    }
    if (!enableAsyncExecutor && PulseEvent.isPulseMessageForQueueProcessor(instance.getClassName(), false)) {
      pzParameters.append("&asynExecutorDisabledAtSource=true");
    }

    
    return new PRPulseMessage("Cache", instance.getString(PZINSKEY), nodeID, sSystemName, instance.getClassName(), pzParameters.toString(),
        getTenantId(aDB, instance));
  }

  /**
   * Returns null outside a multi-tenant environment. Otherwise a null instance maps to shared, and
   * an instance without its own tenant ID falls back to the thread-based lookup.
   */
  private static String getTenantId(DatabaseImpl aDB, ClipboardPage instance) {
    if (!DataProviderBridge.get().isMultiTenantEnvironment()) { 
      return null; 
    }
    String tenantId = instance == null ? "shared" : ((ClipboardPageAPI) instance).getTenantId();
    if (tenantId == null) {
      tenantId = getTenantId(aDB);
    }
    return tenantId;
  }

  /**
   * Returns null outside a multi-tenant environment, shared when there is no thread, and otherwise
   * the requestor's tenant ID hash.
   */
  private static String getTenantId(DatabaseImpl aDB) {
    if (!DataProviderBridge.get().isMultiTenantEnvironment()) { 
      return null; 
    }
    return aDB.getThread() == null ? "shared" : aDB.getThread().getRequestor().getTenantIDHash();
  }

  /**
   * Example: a name not yet present stores 1, and an existing 2 becomes 3. IntegerPool supplies
   * the boxed value.
   */
  private static void incrementOpCountForDB(String aDBName, Map aDBOpCountMap) {
    Integer currentCount = (Integer) aDBOpCountMap.get(aDBName);
    if (currentCount == null) {
      aDBOpCountMap.put(aDBName, IntegerPool.get(1));
    } else {
      aDBOpCountMap.put(aDBName, IntegerPool.get(currentCount.intValue() + 1));
    }
  }

  /**
   * Adapts pulse messages for AsyncExecutorNotifier by turning each message into a PulseEvent that
   * carries its pzInsKey, parameters and class name.
   */
  @VisibleForTesting
  static class PulseMessageAsyncExecutorNotifier extends AsyncExecutorNotifier<PRPulseMessage> {
    /**
     * Default wiring uses the session's node container and the module executor, each fetched
     * through a supplier when the base class asks for it.
     */
    PulseMessageAsyncExecutorNotifier() {
      this(() -> (IPRNode) PREngineProvider.getSession().getNodeContainer(),
          () -> PRModulesProvider.get().getPegaExecutor());
    }

    /**
     * Lets tests pass their own node and executor suppliers.
     */
    PulseMessageAsyncExecutorNotifier(Supplier<IPRNode> nodeSupplier, Supplier<PegaExecutor> pegaExecutorSupplier) {
      super(nodeSupplier, pegaExecutorSupplier, PulseMessageAsyncExecutorNotifier::toPulseEvent);
    }

    private static PulseEvent toPulseEvent(PRPulseMessage message) {
      return new PulseEvent(message.getPzInsKey(), message.getParameters(), message.getClassName());
    }  
  }
}
