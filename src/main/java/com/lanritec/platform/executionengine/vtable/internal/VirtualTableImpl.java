/*
 * Keeps an in-memory map from rule keys to candidate groups, filled at init by loading every
 * candidate through the DAO and grouping them with a mapper. Afterwards reloads and change notes
 * re-query the DAO while holding a lock on the key's group-by key, then merge the results through
 * updateTable. updateTable replaces or removes the map entry and notifies the invoke dynamic
 * manager when one is present. Lookups such as resolve, getCandidates and verifyStateToken read
 * the map without that lock. init must run before the other calls, because it sets the DAO,
 * resolver, assembly handler and dependency tracker that they use.
 */
package com.lanritec.platform.executionengine.vtable.internal;

import com.google.inject.Inject;
import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;
import com.lanritec.belvarex.priv.util.KeybasedLock;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.diagnostic.MetricsLogger;
import com.lanritec.platform.executionengine.invokedynamic.IdyManager;
import com.lanritec.platform.executionengine.vtable.VirtualTable;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDecayHelper;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDataAccessObject;
import com.lanritec.platform.executionengine.vtable.dependency.internal.VirtualTableForStateToken;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyStateToken;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateList;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;
import com.lanritec.platform.executionengine.vtable.rulespecific.RuleSpecificStrategyFactory;
import com.lanritec.platform.executionengine.vtable.stats.VirtualTableMetricsLogWriter;
import com.lanritec.platform.executionengine.vtable.stats.VirtualTableStats;
import com.lanritec.platform.executionengine.vtable.value.internal.GenericVirtualTableCandidatesGroupImpl;
import com.lanritec.platform.executionengine.vtable.value.internal.VirtualTableCandidatesGroup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.Pair;

public class VirtualTableImpl implements VirtualTable, VirtualTableForStateToken {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  public static final LogHelper oLog = new LogHelper(VirtualTableImpl.class);
  /**
   * Separate logger used for the debug and trace output of invalidations and table updates.
   */
  public static final LogHelper oVTableTrace = new LogHelper("VTableTrace");

  /**
   * Not final because the preload assigns a whole new map built by the mapper; onEvent and init
   * clear it in place.
   */
  private ConcurrentMap<VirtualRuleKey, VirtualTableCandidatesGroup> mTable = new ConcurrentHashMap<VirtualRuleKey, VirtualTableCandidatesGroup>(3500);

  private final IdyManager mIdyManager;
  private final RuleSpecificStrategyFactory mStrategyFactory;
  /**
   * Package-private and set only by init; it is passed to every candidate group wrapper the
   * strategies build.
   */
  VirtualTableDependencyTracker mDepTracker;
  private AssemblyHandler mAssemblyHandler;
  private VirtualTableDataAccessObject mDAO;
  private VirtualTableCandidateRuleResolver mResolver;
  /**
   * Each write path locks this on the table key's group-by key and unlocks it in a finally block,
   * so a failing DAO call still releases it.
   */
  private KeybasedLock mKeyWriteValve = new KeybasedLock();
  private final VirtualTableConfig mConfig;
  private final VirtualRuleKeyFactory mKeyFactory;

  /**
   * Only stores collaborators; the DAO, resolver and assembly handler stay null until init runs.
   */
  @Inject
  public VirtualTableImpl(VirtualTableConfig aConfig, VirtualRuleKeyFactory aKeyFactory, RuleSpecificStrategyFactory aStrategyFactory, IdyManager aIdyManager) {
    mKeyFactory = aKeyFactory;
    mConfig = aConfig;
    mIdyManager = aIdyManager;
    mStrategyFactory = aStrategyFactory;
  }

  /**
   * Loads all tables from the database
   *
   * @param aThread
   *            thread from creating transaction
   */
  private void loadAllTablesAndCollectStats(IPRThread aThread) {
    try {
      oLog.infoForced("Virtual Table Preload Starting...");


      // Log levels are read once and passed to the mapper, so the level in effect at start applies
      // to the whole load.
      boolean traceEnabled = oLog.isTraceEnabled();
      boolean warnEnabled = oLog.isWarnEnabled();
      long startTime = System.currentTimeMillis();

      // The mapper gathers every loaded candidate and later builds the complete key-to-group map
      // in collect.
      VirtualCandidateToTableMapper tableMapper = new VirtualCandidateToTableMapper(4000, mStrategyFactory, mKeyFactory, warnEnabled, traceEnabled, aThread);

      // Apply the configured inference engine load setting to the thread; restored afterwards
      boolean previousLoadSetting = aThread.setInferenceEngineLoad(mConfig.isInferenceEngineLoadEnabled());
      try {

        // Every candidate from the DAO is added before collect runs, so collect sees the full data
        // set at once.
        Collection<VirtualTableCandidate> virtualTableCandidates = mDAO.loadTable(aThread);
        for (VirtualTableCandidate candidate : virtualTableCandidates) {
          tableMapper.add(candidate);
        }

        // The new map replaces mTable in one assignment, so readers see either the cleared table
        // or the fully built one.
        mTable = tableMapper.collect(mResolver, this, mConfig, mDepTracker);
      } finally {

        // Restored in finally so the thread's previous setting returns even when loadTable throws.
        aThread.setInferenceEngineLoad(previousLoadSetting);
      }
      // Log load statistics
      logStats(warnEnabled, startTime, tableMapper);
    } catch (DatabaseException e) {
      // On failure the statistics are not logged and mTable stays as init left it (cleared), so
      // entries appear only through later reloads and change notes.
      oLog.fatal("Could not initialize VTable", e);
    }
  }

  /**
   * Log load statistics
   *
   * @param warnEnabled flag if warning is enabled on the logger
   * @param startTime the startTime of loading process
   * @param tableMapper the tableMapper object that would map statgroup queries into memory map
   */
  private void logStats(boolean warnEnabled, long startTime, VirtualCandidateToTableMapper tableMapper) {
    long loadTime = System.currentTimeMillis() - startTime;
    // Converts the mapper's accumulated size into the megabyte figure printed with one decimal in
    // the summary line.
    float sizeInMB = (float) (tableMapper.getAccumulatedSize() / 1.048576E06);

    if (warnEnabled) {
      // Percentage assembled is assemblies divided by containers times 100; for example 30
      // assemblies over 120 containers prints 25.0%. With zero containers the float division
      // yields NaN instead of throwing.
      oLog.warnForced("...Finished. Preloaded %.1fMB for %s rules (%d assemblies / %.1f%% assembled) in %s ms", sizeInMB, tableMapper.getAddedCount(),
                      tableMapper.getTotalAssemblies(), (float) tableMapper.getTotalAssemblies() / tableMapper.getTotalContainers() * 100.0d, loadTime);

      // Per-group statistics are printed only at warn level, one line per classifier, joined with
      // that classifier's row count.
      List<VirtualTableStats> statsList = tableMapper.getLoadStatsByGroup();
      Map<String, Integer> rowsPerCategory = tableMapper.getRowsPerCategory();

      oLog.warnForced("Grouped Statistics -");
      for (VirtualTableStats stats : statsList) {
        oLog.warnForced("Class %s has %d rows with total candidate count of %d. %d rows have only %d candidate(s) in them", stats.getClassifier(),
                        rowsPerCategory.get(stats.getClassifier()), stats.getTotal(), stats.getModeOccurances(), stats.getMode());

      }

    } else {
      // Below warn level, only the size, rule count and elapsed time are logged.
      oLog.infoForced("...Finished. Preloaded %.1fMB for %s rules in %s ms", sizeInMB, tableMapper.getAddedCount(), loadTime);
    }
  }

  /**
   * Given a VirtualTable key and a list of containers, creates the wrapper to be used for all classes in the table extend the container holder
   *
   * @param tableKey key to be use.
   * @param candidates Virtual Rule Candidates to be added
   * @return the extended container holder initialized
   */
  private VirtualTableCandidatesGroup getCandidatesWrapper(VirtualRuleKey tableKey, Collection<VirtualTableCandidate> candidates) {
    // The strategy is picked by the key's object class, so each rule type can supply its own group
    // implementation. checkForEmptyCandidateList also calls this with null candidates.
    return mStrategyFactory.getRuleSpecificStrategy(tableKey.getObjClass()).getCandidatesGroupWrapper(tableKey, candidates, mResolver, this, mConfig, mDepTracker);
  }

  @Override
  public void init(IPRThread aThread, VirtualTableCandidateRuleResolver aResolver, VirtualTableDataAccessObject aDAO, AssemblyHandler aAssemblyHandler,
                   boolean aRegisterWithEventBus, VirtualTableDependencyTracker aDepTracker) {
    // Collaborators are assigned before loading because the preload uses mDAO, mResolver and
    // mDepTracker.
    mAssemblyHandler = aAssemblyHandler;
    mResolver = aResolver;
    mDAO = aDAO;
    mDepTracker = aDepTracker;
    // Cleared first so a repeated init whose load fails does not keep stale entries.
    mTable.clear();
    loadAllTablesAndCollectStats(aThread);

    if (aRegisterWithEventBus) {
      // Subscribing lets onEvent receive ShutdownEvent and clear the table on a stop_now shutdown.
      EventBus.subscribe(ShutdownEvent.class, this);
    }

    // The metrics writer is set up and registered only when metric logging is configured;
    // decayExecutableCounts checks the same flag before gathering metrics.
    if (mConfig.logMetrics()) {
      VirtualTableMetricsLogWriter metrics = VirtualTableMetricsLogWriter.getInstance();
      metrics.setShowDecayInfo(mConfig.enableDecay());
      metrics.setExecutableContainerCountFloor(mConfig.getExecutableCountFloor());
      metrics.setExecutableContainerCountCeiling(mConfig.getExecutableCountMax());

      MetricsLogger.getInstance().register(metrics);
    }

    // The decay helper is configured on every init, whether or not metrics are logged.
    VirtualTableDecayHelper.getInstance().config(mConfig);
  }

  /**
   * Returns null when the key has no entry; otherwise returns a new list built from the group's
   * candidate list.
   */
  public VirtualTableCandidateList getCandidates(VirtualRuleKey aTableKey) {
    VirtualTableCandidatesGroup candidates = mTable.get(aTableKey);
    VirtualTableCandidateList result = null;
    if (candidates != null) {

      result = new VirtualTableCandidateList(candidates.getCandidateList());
    }

    return result;
  }

  /**
   * Copies the contents of the resolve cache to another Hash Map.
   *
   * @return A Hash Map of entries, or null if there is no resolve cache
   */
  Map<String, Pair<VirtualTableCandidate, Long>> getResolvedCandidatesCopy(VirtualRuleKey aTableKey) {
    VirtualTableCandidatesGroup candidates = mTable.get(aTableKey);
    HashMap<String, Pair<VirtualTableCandidate, Long>> resolvedCandidates = null;
    if (candidates != null && candidates instanceof GenericVirtualTableCandidatesGroupImpl) {
      Map<String, Pair<VirtualTableCandidate, Long>> resolvedCache = ((GenericVirtualTableCandidatesGroupImpl) candidates).getResolvedCache();
      if (resolvedCache != null) {
        resolvedCandidates = new HashMap<>(resolvedCache);
      }
    }
    return resolvedCandidates;
  }

  @Override
  public VirtualRuleKeyStateToken verifyStateToken(final IPRThread aThread, final StringMap aRuleKey, final int aChecksum) {
    // The lambda receives the table key the factory derives from aRuleKey. It yields null when the
    // table has no entry for that key, and otherwise delegates verification to the group.
    return mKeyFactory.doWithKey(aRuleKey, (tableKey) -> {
      final VirtualTableCandidatesGroup candidatesWrapper = mTable.get(tableKey);
      if (candidatesWrapper != null) {
        return candidatesWrapper.verifyStateToken(aThread, aRuleKey, aChecksum, mResolver, tableKey);
      }
      return null;
    });
  }

  /**
   * Invalidates a VirtualTableCandidatesGroup due to a state token change
   *
   * @param aTableKey the table Candidate to be invalidated.
   * @param aStaleCandidate the virtual table candidate
   * @param aStaleClass the stale Class
   */
  @Override
  public void invalidateDueToStateTokenChange(VirtualRuleKey aTableKey, VirtualTableCandidate aStaleCandidate, Class<GeneratedJava> aStaleClass) {
    // No lock is taken and an absent key is a no-op; the group does the invalidation using the
    // assembly handler.
    final VirtualTableCandidatesGroup candidateWrapper = mTable.get(aTableKey);
    if (candidateWrapper != null) {
      candidateWrapper.invalidateDueToStateTokenChange(aStaleCandidate, aStaleClass, mAssemblyHandler);
    }
  }

  /**
   * Reloads the visible rules with the given instance ID
   *
   * @param aThread the PRThread to be processed
   * @param aTableKey the vtable key to be used
   * @param aInsId the instance id of the table candidate
   * @return Candidate list of the VirtualTable
   */
  public VirtualTableCandidateList reloadVisibleRulesWithInsId(IPRThread aThread, VirtualRuleKey aTableKey, String aInsId) {
    VirtualTableCandidateList updates = null;
    // The lock uses aTableKey's group-by key, while the update below is stored under a key built
    // from the class definition and aInsId.
    mKeyWriteValve.lock(aTableKey.getGroupByKey());

    try {
      Collection<VirtualTableCandidate> rulesWithTableKey = mDAO.reloadForInsId(aThread, aTableKey, aInsId, false, false);
      // Only existing candidates matching the tenant id count as covered by the query, so only
      // those are replaced by the reloaded rows. The result is null if the DAO fails or no
      // candidates remain.
      updates = updateTable(mKeyFactory.acquire(aTableKey.getObjClassDefinition(), aInsId), rulesWithTableKey, VirtualTableCandidate::matchesTenantId);
    } catch (DatabaseException e) {
      oLog.error("Unable to query for rules with key: " + aTableKey, e);
    } finally {
      mKeyWriteValve.unlock(aTableKey.getGroupByKey());
    }

    return updates;
  }

  /**
   * Reload a single VirtualTableEntry with a specific instance ID.
   */
  @Override
  public void reloadForCandidates(IPRThread aThread, StringMap aRuleKeys, boolean aForceAssembly) {
    // Each key the factory derives from aRuleKeys is reloaded separately. A DatabaseException for
    // one key is logged without stopping the lambda, which returns null because its result is
    // unused.
    mKeyFactory.doWithKey(aRuleKeys, (tableKey, insId) -> {
      try {
        reloadForCandidates(aThread, tableKey, aForceAssembly, insId);
      } catch (DatabaseException e) {
        oLog.error("Error reloading candidates for Virtual Table", e);
      }

      return null;
    });
  }

  private void reloadForCandidates(IPRThread aThread, VirtualRuleKey aTableKey, boolean aForceAssembly, String aInsId) throws DatabaseException {
    // Thrown before the lock is taken, so no unlock is needed on this path.
    if (mConfig.isMultiTenantEnabled()) {
      throw new IllegalStateException("The candidate reload API cannot be called from a multi tenant environment");
    }

    mKeyWriteValve.lock(aTableKey.getGroupByKey());

    try {
      Collection<VirtualTableCandidate> allRulesWithKey = mDAO.reloadForInsId(aThread, aTableKey, aInsId, aForceAssembly, true);
      // The always-true predicate treats every existing candidate for the key as covered by the
      // query, so the whole entry is rebuilt from the reload.
      updateTable(aTableKey, allRulesWithKey, it -> true);
    } finally {
      mKeyWriteValve.unlock(aTableKey.getGroupByKey());
    }
  }

  /**
   * Note a change for the specified map. This will typically reload the key for the map. The map must have the key pzInsKey.
   *
   * @param aDefinition the definition of the map
   * @param aIsDelete not used here
   */
  @Override
  public void noteChange(StringMap aDefinition, boolean aIsDelete) {
    // The map must carry pzInsKey. A blank or missing value only logs an error with a fresh
    // Throwable for its stack trace, and the table is left unchanged. aIsDelete is not read.
    String handle = aDefinition.getString("pzInsKey");
    if (!StringUtils.isBlank(handle)) {
      VirtualRuleKey tableKey = mKeyFactory.acquire(aDefinition);
      noteChange(tableKey, handle);
    } else {
      oLog.error("Could not find handle in map: " + aDefinition, new Throwable());
    }
  }

  @Override
  public void noteChange(String aHandle) {
    try {
      // If the key cannot be acquired from the handle, the error is logged and nothing is
      // invalidated.
      VirtualRuleKey tableKey = mKeyFactory.acquire(aHandle);
      noteChange(tableKey, aHandle);
    } catch (DatabaseException e) {
      oLog.error("Unable to note change for " + aHandle, e);
    }
  }

  void noteChange(VirtualRuleKey aTableKey, String aHandle) {

    boolean trace = oVTableTrace.isDebugEnabled();
    if (trace) {
      oVTableTrace.debug("Begin invalidation of table entry " + aTableKey + " with handle " + aHandle);
      if (oVTableTrace.isTraceEnabled()) {
        oVTableTrace.trace("Invalidation traceback.", new Throwable());
      }
    }


    // Rule-specific handlers run first and for every key, including Rule-Obj-Class keys and types
    // this table does not store.
    mStrategyFactory.getRuleSpecificNoteChangeHandlers().forEach(
      ruleSpecificNoteChangeHandler->ruleSpecificNoteChangeHandler.noteChange(this, aHandle, aTableKey, mDAO)
    );

    // For Rule-Obj-Class keys the work ends after the handlers; the table itself is not touched.
    if ("Rule-Obj-Class".equals(aTableKey.getObjClassDefinition().getName())) {
      return;
    }

    try {
      // Types the configuration says are not stored are skipped. If that check throws
      // FirstUseAssemblerException, the code logs it and still goes on to invalidate, so a failed
      // check never skips an update.
      if (!mConfig.doesVTableStoreType(ThreadContainer.get(), aTableKey.getObjClassDefinition())) {
        if (trace){
          oVTableTrace.debug("No action for " + aTableKey + " with handle " + aHandle + " because VTable does not store type " + aTableKey.getObjClassDefinition());
        }

        //We don't need to process change as this vtable doesn't handle this key
        return;
      }
    } catch (FirstUseAssemblerException e) {
      oLog.error("Could not determine if " + aTableKey + " is tracked. Attempting invalidation.", e);
    }

    mKeyWriteValve.lock(aTableKey.getGroupByKey());

    try {
      // The thread comes from ThreadContainer and is cast to IPRThread, so this path needs a
      // current thread of that type.
      Collection<VirtualTableCandidate> changes = mDAO.loadChangesForHandle((IPRThread) ThreadContainer.get(), aTableKey, aHandle);
      // Only existing candidates matching this handle and tenant are covered, so other candidates
      // under the same key survive the merge.
      updateTable(aTableKey, changes, candidate -> candidate.matchesHandleAndTenant(aHandle));
    } catch (DatabaseException e) {
      oLog.error("Unable to load changes for key " + aHandle + ". Changes will be ignored.", e);
    } finally {
      mKeyWriteValve.unlock(aTableKey.getGroupByKey());
      if (trace) {
        oVTableTrace.debug("End invalidation of table entry " + aTableKey + " with handle " + aHandle);
      }
    }
  }

  /**
   * Clears the VirtualTable during a "stop_now" shutdown.
   *
   */
  @Override
  public void onEvent(Object event) {
    if (event instanceof ShutdownEvent) {
      String reason = ((ShutdownEvent) event).getReason();
      // Only the stop_now reason clears the table; other shutdown reasons leave it intact.
      if ("stop_now".equals(reason)) {
        this.mTable.clear();

      }
    }
  }

  /**
   * Updates the table with the change
   *
   * @param aTableKey key to get the appropriate candidates list
   * @param aQueryResults
   *            the new containers found in the database
   * @param aQueryInclusionPredicate
   *            selects the existing candidates covered by the query
   * @return a list of the new containers (or null if all were removed)
   */
  private VirtualTableCandidateList updateTable(VirtualRuleKey aTableKey, Collection<VirtualTableCandidate> aQueryResults, Predicate<VirtualTableCandidate> aQueryInclusionPredicate) {
    Collection<VirtualTableCandidate> update = null;
    boolean trace = oVTableTrace.isDebugEnabled();

    VirtualTableCandidatesGroup existingCandidates = mTable.get(aTableKey);
    // Callers hold the group-by key lock, so two writers on the same group do not merge into the
    // same entry at once.
    if (existingCandidates != null) {
      // Merge the query results into the existing candidates
      update = existingCandidates.updatedCandidates(aTableKey, aQueryResults, aQueryInclusionPredicate, mAssemblyHandler);
    } else {

      // Just use what we got from the database
      update = aQueryResults;
      if (trace) {
        oVTableTrace.debug("... No existing candidates for key " + aTableKey + " will update table with results from database: " + update);
      }
    }

    // A null result removes the entry. A non-null but empty collection still stores a wrapper.
    if (update != null) {
      // Table is updated with the changes
      mTable.put(aTableKey, getCandidatesWrapper(aTableKey, update));
    } else {
      // No candidates remain, so the entry is removed
      mTable.remove(aTableKey);
      if (trace) {
        oVTableTrace.debug("... No valid candidates remain for key " + aTableKey + "; removing from VTable");
      }
    }

    // mIdyManager may be null; when present it is notified even when the entry was removed.
    if (mIdyManager != null) {
      // The invoke dynamic manager may be absent
      if (trace) {
        oVTableTrace.debug("... Notifying invoke dynamic manager of changes for key " + aTableKey);
      }
      mIdyManager.noteChange(aTableKey);

    }

    // The returned list is built fresh from the stored collection.
    return update == null ? null : new VirtualTableCandidateList(update);
  }

  @Override
  public VirtualRuleContainer resolve(IExecutable aExecutable, VirtualRuleKey aTableKey, StringMap aRuleKeys, String aInsId, String aObjectClass, String aAspect, AssemblyParameters assemblyParameters,
                                      boolean ignoreCircumstance) throws FirstUseAssemblerException {
    VirtualTableCandidatesGroup candidatesWrapper = this.mTable.get(aTableKey);
    // A missing key gets a wrapper built with null candidates. It is not stored in mTable, so the
    // next call for that key builds another one.
    candidatesWrapper = checkForEmptyCandidateList(aTableKey, candidatesWrapper);

    VirtualRuleContainer resolvedContainer = candidatesWrapper.resolve(aExecutable, aTableKey, aRuleKeys, aInsId, aObjectClass, aAspect, assemblyParameters, ignoreCircumstance);

    // Decay counting needs decay to be enabled, an executable result, and a key with both a class
    // definition and a group-by key. The helper receives a new key made by VirtualRuleKey's copy
    // constructor.
    if (this.mConfig.enableDecay() && resolvedContainer.isExecutable() && aTableKey.getObjClassDefinition() != null && aTableKey.getGroupByKey() != null) {
      VirtualTableDecayHelper.getInstance().increment(new VirtualRuleKey(aTableKey));
    }

    return resolvedContainer;
  }

  @Override
  public <T> T getRuleSpecificAPI(VirtualRuleKey aTableKey) {
    // The cast to T is unchecked. A caller whose T does not match the strategy's wrapper type gets
    // a ClassCastException where it assigns the result, not here.
    T candidatesGroupWrapper = (T) checkForEmptyCandidateList(aTableKey, mTable.get(aTableKey));
    return candidatesGroupWrapper;
  }

  @Override
  public int decayExecutableCounts() {
    // Metrics are gathered first, when enabled, then the count returned by decayAll is passed
    // back.
    if (this.mConfig.logMetrics()) {
      gatherMetrics();
    }
    return VirtualTableDecayHelper.getInstance().decayAll();
  }

  private VirtualTableCandidatesGroup checkForEmptyCandidateList(VirtualRuleKey tableKey, VirtualTableCandidatesGroup candidatesWrapper) {
    // The empty wrapper lets resolve and getRuleSpecificAPI always call a group, even for keys
    // with no stored candidates.
    if (candidatesWrapper == null) {
      candidatesWrapper = getCandidatesWrapper(tableKey, null);
    }
    return candidatesWrapper;
  }


  /**
   * Returns the live entry set of the concurrent map, so later puts and removals show through to
   * the caller.
   */
  public Set<Map.Entry<VirtualRuleKey, VirtualTableCandidatesGroup>> entries() {
    return mTable.entrySet();
  }

  /**
   * Swap only while no update holds a lock, since each unlock goes to whichever lock the field
   * holds at that moment.
   */
  public void setmKeyWriteValve(KeybasedLock aKeyWriteValve) {
    this.mKeyWriteValve = aKeyWriteValve;
  }

  /**
   * Loop through the VTable & get the total of containers & total memory used.
   */
  private void gatherMetrics() {
    int allCandidates = 0;
    int totalSize = 0;

    Set<VirtualRuleKey> keys = mTable.keySet();

    for (VirtualRuleKey key : keys) {
      // The keys come from a live view, so an entry may be removed between iteration and get; the
      // null checks skip such keys.
      VirtualTableCandidatesGroup candidates = mTable.get(key);

      if (candidates != null) {
        VirtualTableCandidateList candidateList = candidates.getCandidateList();

        if (candidateList != null) {
          Iterator<VirtualTableCandidate> iterator = candidateList.iterator();

          while (iterator.hasNext()) {
            VirtualTableCandidate currentCandidate = iterator.next();
            // Container counts and size estimates are summed over every candidate of every entry;
            // two candidates with 2 and 3 containers add 5 to the total.
            allCandidates += currentCandidate.getContainerCount();
            totalSize += currentCandidate.estimateDataSize();
          }
        }
      }
    }

    // The totals replace the writer's previous values rather than adding to them.
    VirtualTableMetricsLogWriter.getInstance().setCandidateCount(allCandidates);
    VirtualTableMetricsLogWriter.getInstance().setMemoryUsed(totalSize);
  }
}
