package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.monitor.external.tracer.DistributedRuleWatch;
import com.lanritec.belvarex.monitor.external.tracer.DuplicateRuleWatchException;
import com.lanritec.belvarex.monitor.external.tracer.TracerRuleWatch;
import com.lanritec.belvarex.monitor.external.tracer.TracerSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * DistributedRuleWatchMap stores the watch for specific rule
 *
 */
public class DistributedRuleWatchImpl implements DistributedRuleWatch{

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static LogHelper oLog = new LogHelper("RuleWatch");
  private static DistributedRuleWatchImpl instance = null;
  private static final String CATEGORY = "default";

  private DistributedMap<String, RuleWatchMapEntry> distributedRuleWatchMap = null;


  /**
   * Lazily creates the shared instance from the "default" distributed map. The null check is
   * unsynchronized, so concurrent first callers may each build an instance; the last assignment
   * wins.
   */
  public static DistributedRuleWatchImpl getInstance() {
    if (instance == null) {
      try {
        instance = new DistributedRuleWatchImpl(PRModulesProvider.get().getDistributedMapController().getOrCreateDistributedMap(CATEGORY, RuleWatchMapEntry.class, -1));
      }
      catch (UnsupportedOperationException ex) {
        // Without distributed map support the singleton stays null, so every later call retries
        // creation and callers must handle a null result.
        if (oLog.isDebugEnabled()) {
          oLog.debug("Unable to access DistributeRuleWatch map - cluster-wide tracing is not available");
        }
        instance = null;
      }
    }
    return instance;
  }

  /**
   * Replaces the shared instance unconditionally; a null map clears it, so later calls to the
   * no-argument getInstance try to create it again.
   */
  public static DistributedRuleWatchImpl getInstance(DistributedMap<String, RuleWatchMapEntry> distributedRuleWatchMap) {
    if (distributedRuleWatchMap == null) {
      instance = null;
    } else {
      instance = new DistributedRuleWatchImpl(distributedRuleWatchMap);
    }
    return instance;
  }

  /**
   * Private constructor, get the Rule Watch map and set it with a distributed map
   */
  private DistributedRuleWatchImpl(DistributedMap<String, RuleWatchMapEntry> distributedRuleWatchMap) {
    this.distributedRuleWatchMap = distributedRuleWatchMap;
  }

  /**
   * Add a watch on the distributed map for a rule
   * @param pzinskey - key of rule to add
   * @param clientRequestorId - Id of the client requestor
   * @param clientOperatorId - Id of the client operator

   */
  public void watchRule(final String pzinskey,
                        final String clientRequestorId,
                        final String clientOperatorId)
    throws DuplicateRuleWatchException {
    if (oLog.isDebugEnabled()) {
      oLog.debug("watchRule pzinskey:" + pzinskey + " requestor:" + clientRequestorId);
    }

    try {
      //lock entry in the map until done
      distributedRuleWatchMap.lock(pzinskey);

      // While the key is locked, an existing entry is accepted only if it is paused and owned by
      // the same requestor; any other existing entry is a duplicate.
      RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      if (entry != null) {
        if (entry.isPaused() && clientRequestorId.equals(entry.getClientRequestorId())) {
          //if entry already exists, don't recreate it. Just verify that it's
          //paused and associated with the same requestor
          return;
        }

        // if a rule is currently in the map, and it is not paused then
        // we cannot re-add it
        throw new DuplicateRuleWatchException(pzinskey,
                                              entry.getClientOperatorId(),
                                              entry.getClientRequestorId());
      }
      // create a map entry
      entry = new RuleWatchMapEntry(pzinskey,
                                    clientRequestorId,
                                    clientOperatorId,
                                    System.currentTimeMillis());
      // New entries start unpaused and without dibs, with the creation time recorded as their
      // timestamp.
      distributedRuleWatchMap.put(pzinskey, entry);
    }
    finally {
      // The unlock runs even when DuplicateRuleWatchException is thrown, so a rejected watch never
      // leaves the key locked.
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  /**
   * Replace the settings for this rule and Leave existing breakpoints and watches
   * in place. Also puts the tracer settings into the map entry.
   * @param pzinskey
   * @param settings
   */
  public void setTracerSettings(final String pzinskey,
                                final TracerSettings settings) {
    try {
      //lock entry in the map until done
      distributedRuleWatchMap.lock(pzinskey);

      RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      // Settings are stored only for an existing watch; for an unknown key the call does nothing.
      if (entry != null) {
        entry.setTracerSettings(settings);
        // The entry read from the distributed map is modified locally, so it must be put back for
        // other nodes to see the change.
        distributedRuleWatchMap.put(pzinskey, entry);
      }
    }
    finally {
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  /**
   * Returns the tracer settings for this rule
   * @param pzinskey
   * @return either a TracerSettings object or null if no key exists in the map
   */
  public TracerSettings getTracerSettings(final String pzinskey) {
    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);
      final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      return entry == null ? null : entry.getTracerSettings();
    }
    finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }
  public void updateTracerSettings(String pzinskey, Map newSettings) {
    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);

      // This assumes an existing entry already holds settings; getTracerSettings is dereferenced
      // without a null check.
      RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      if (entry != null) {
        TracerSettings tracerSettings = entry.getTracerSettings();
        tracerSettings.update(newSettings);
        entry.setTracerSettings(tracerSettings);
        distributedRuleWatchMap.put(pzinskey, entry);
      }
    }
    finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  /**
   * add a break point for this rule
   * @param pzinskey
   * @param aBreakPoint
   */
  public void addBreakPoint(String pzinskey,
                            TraceBreakPoint aBreakPoint) {
    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);

      final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      if (entry != null) {
        entry.addBreakPoint(aBreakPoint);
        distributedRuleWatchMap.put(pzinskey, entry);
      }
    }
    finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  /**
   * remove a break point for this rule
   * @param pzinskey
   * @param aBreakPointKey
   */
  public void removeBreakPoint(String pzinskey,
                               String aBreakPointKey) {
    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);

      final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      if (entry != null) {
        entry.removeBreakPoint(aBreakPointKey);
        distributedRuleWatchMap.put(pzinskey, entry);
      }
    }
    finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  /**
   * return the break points for this rule
   * @param pzinskey
   * @return either a hashmap or null if no key exists.
   */
  public HashMap<String, TraceBreakPoint> getBreakPoints(String pzinskey) {
    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);
      final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      return entry == null ? null : entry.getBreakPoints();
    }
    finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  /**
   * add a watched variable for this rule
   * @param pzinskey
   * @param aWatchedVar
   */
  public void addWatchedVar(String pzinskey,
                            TraceWatch aWatchedVar) {
    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);

      final RuleWatchMapEntry entry = distributedRuleWatchMap.get(
        pzinskey);
      if (entry != null) {
        entry.addWatchedVar(aWatchedVar);
        distributedRuleWatchMap.put(pzinskey, entry);
      }
    }
    finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  /**
   * remove a watched variable for this rule
   * @param pzinskey
   * @param aWatchedVarKey
   */
  public void removeWatchedVar(String pzinskey,
                               String aWatchedVarKey) {
    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);

      final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      if (entry != null) {
        entry.removeWatchedVar(aWatchedVarKey);
        distributedRuleWatchMap.put(pzinskey, entry);
      }
    }
    finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  /**
   * return the watched variables for this rule
   * @param pzinskey
   * @return null if the pzinskey value is not found
   */
  public HashMap<String, TraceWatch> getWatchedVars(String pzinskey) {
    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);
      final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      return entry == null ? null : entry.getWatchedVars();
    }
    finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }


  @Override
  public String getDibdNodeID(String pzinskey) {
    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);

      final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      // A node ID is reported only while some node holds dibs; an entry without dibs yields null
      // even if node IDs were recorded.
      return entry == null || !entry.getDibsFlag() ? null : entry.getCurrentNodeID();
    }
    finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  @Override
  public void addNodeIDIfNoneArePresent(String pzinskey, String nodeID) {
    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);

      final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      // Adds the node only to an empty list, so the first registered node wins and later calls do
      // nothing.
      if(entry != null && entry.getNodeIDs().isEmpty()) {
        entry.addNodeID(nodeID);
        distributedRuleWatchMap.put(pzinskey, entry);
      }
    }
    finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  // lookup orig source requestor id to see if there is a watch on the rule.
  // If so, return it's pzinskey.
  @Override
  public String lookupInskeyBySourceRequestor(String sourceRequestorID) {
    // Scans every key, locking one key at a time. The scan is not atomic across the map, so
    // entries may change between iterations, and the first match is returned.
    final Iterator<String> myIt = distributedRuleWatchMap.keySet().iterator();
    String pzinskey = null;
    while (myIt.hasNext()) {
      pzinskey = myIt.next();
      try {
        //lock entry in the map
        distributedRuleWatchMap.lock(pzinskey);

        final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
        // Requestor IDs are compared ignoring case.
        if (entry != null &&
            entry.getClientRequestorId().equalsIgnoreCase(sourceRequestorID)) {
          return entry.getPzInsKey();
        }
      }
      finally {
        //clean up
        distributedRuleWatchMap.unlock(pzinskey);
      }
    }
    return null;
  }

  @Override
  public List<String> getListOfNodeIDs(String pzinskey) {
    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);

      final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      return entry == null ? null : entry.getNodeIDs();
    }
    finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  /**
   * Get the clientRequestorId of the watch matching the given rule ID
   * @param pzinskey rule key of watch
   */
  @Override
  public String getClientRequestorID(final String pzinskey) {

    // Unlike the other readers, this lookup takes no lock on the key.
    final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
    if (entry != null) {
      return entry.getClientRequestorId();
    }

    return null;
  }

  public String getClientOperatorID(final String pzinskey) {
    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);

      final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      return entry == null ? null : entry.getClientOperatorId();
    }
    finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  /**
   * Remove watch on the distributed map with specified rule
   *
   * @param pzinskey - key of rule to remove
   */
  @Override
  public void removeWatchRule(final String pzinskey) {
    if (oLog.isDebugEnabled()) {
      oLog.debug("removeWatchRule pzinskey:" + pzinskey);
    }

    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);
      //remove the entry from the map
      distributedRuleWatchMap.remove(pzinskey);
    }
    finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  /**
   * Remove all watches on the distributed map.
   */
  @Override
  public synchronized void clear() {
    // synchronized only serializes callers on this node; clearing also drops entries other nodes
    // are using.
    distributedRuleWatchMap.clear();
  }

  /**
   * Try to dibs on the watch entry of a rule if it exists, is not paused and
   * nobody else has dibs on it.
   * @param pzinskey - pzinskey of the rule
   * @param nodeId - sets the nodeID on the rule watch records
   * @return true if dibs were obtained
   */

  public boolean dibsRuleWatchIfExists(String pzinskey, String nodeId) {
    boolean haveDibs = false;

    if (oLog.isDebugEnabled()) {
      oLog.debug("dibsRuleWatchIfExists: " + pzinskey);
    }
    // Uses tryLock rather than lock, so a key that is busy elsewhere returns false right away
    // instead of blocking the caller.
    if (distributedRuleWatchMap.tryLock(pzinskey)) {
      try {
        final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
        if (entry != null) {
          // Nobody else is dibsed, dibs on it atomically
          if (entry.getDibsFlag() || entry.isPaused()) {
            if (oLog.isDebugEnabled()) {
              oLog.debug("dibsRuleWatchIfExists already dibbed for " + pzinskey + " node:" + entry.getCurrentNodeID());
            }
          }
          else {
            // Claiming dibs also records this node and resets serviceEnded, so a later
            // ruleInvocationCompleted plus a final processRuleWatch can release it.
            entry.setDibsFlag(true);
            entry.addNodeID(nodeId);
            entry.setServiceEnded(false);
            distributedRuleWatchMap.put(pzinskey, entry);
            haveDibs = true;
          }
        }
      }
      finally {
        distributedRuleWatchMap.unlock(pzinskey);
      }
    }

    if (haveDibs && oLog.isDebugEnabled()) {
      oLog.debug("dibs on \n  pzinskey:" +
                 pzinskey + "\n  node:" + nodeId);
    }

    return haveDibs;
  }


  /**
   * Indicate that an invocation has completed.
   * @param pzinskey - pzinskey of the rule
   */
  public void ruleInvocationCompleted(String pzinskey) {
    if (oLog.isDebugEnabled()) {
      oLog.debug("ruleInvocationCompleted pzinskey:" + pzinskey);
    }

    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);

      final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      if (entry != null) {
        // Only marks the service as ended; dibs are released later by processRuleWatch when
        // moreEvent is false.
        entry.setServiceEnded(true);
        distributedRuleWatchMap.put(pzinskey, entry);
      }
    } finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  @Override
  public DistributedRuleWatch getDistributedRuleWatch(){
    // Returns the static instance, which may differ from this object if getInstance was called
    // again with another map.
    return instance;
  }

  @Override
  public void setPaused(String pzinskey, boolean isPaused) {
    if (oLog.isDebugEnabled()) {
      oLog.debug("setPaused pzinskey:" + pzinskey + " isPaused:" + isPaused);
    }

    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);

      final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      if (entry != null) {
        entry.setPaused(isPaused);
        distributedRuleWatchMap.put(pzinskey, entry);
      }
    } finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  @Override
  public boolean isPaused(String pzinskey) {
    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(pzinskey);

      final RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
      return entry == null ? false : entry.isPaused();
    } finally {
      //clean up
      distributedRuleWatchMap.unlock(pzinskey);
    }
  }

  /**
   * The access time is always refreshed. Only when no more events are expected are dibs also
   * released, and only if the service has ended.
   */
  public void processRuleWatch(TracerRuleWatch ruleWatch, boolean moreEvent) {
    if(moreEvent) {
      updateEntryWithLock(ruleWatch.getInsKey(), this::updateAccessTimestamp);
    } else {
      updateEntryWithLock(ruleWatch.getInsKey(), ((Consumer<RuleWatchMapEntry>) this::updateAccessTimestamp)
          .andThen(this::releaseDibsOnRuleIfServiceEnded));
    }
  }

  /**
   * Returns true only if the entry exists, has expired, and was removed while the key was locked.
   */
  public boolean evictExpiredRuleWatch(String insKey) {
    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(insKey);
      // return true if rule watch is expired and removed, false otherwise
      return getEntry(insKey)
          .map(this::evictExpiredRuleWatch)
          .orElse(false);
    } finally {
      //clean up
      distributedRuleWatchMap.unlock(insKey);
    }
  }

  /**
   * Applies the update and the write-back under the key lock; for a missing key nothing is
   * written.
   */
  private void updateEntryWithLock(final String insKey, final Consumer<RuleWatchMapEntry> updateFunction) {
    try {
      //lock entry in the map
      distributedRuleWatchMap.lock(insKey);
      getEntry(insKey)
          .ifPresent(
              updateFunction.andThen(e -> distributedRuleWatchMap.put(insKey, e))
          );
    } finally {
      //clean up
      distributedRuleWatchMap.unlock(insKey);
    }
  }

  private Optional<RuleWatchMapEntry> getEntry(final String insKey) {
    return Optional.ofNullable(distributedRuleWatchMap.get(insKey));
  }

  private void updateAccessTimestamp(final RuleWatchMapEntry entry) {
    entry.setAccessTimestampMillis(System.currentTimeMillis());
  }

  private void releaseDibsOnRuleIfServiceEnded(final RuleWatchMapEntry entry) {
    if (entry.getDibsFlag() && entry.isServiceEnded()) {
      entry.setDibsFlag(false);
      oLog.debug("releaseDibsOnRuleIfServiceEnded pzinskey: " + entry.getPzInsKey());
    }
  }

  /**
   * Called with the key already locked by the public evictExpiredRuleWatch.
   */
  private boolean evictExpiredRuleWatch(final RuleWatchMapEntry entry) {
    if (entry.isExpired()) {
      distributedRuleWatchMap.remove(entry.getPzInsKey());
      oLog.info("Removed rule watch entry, pzinskey: " + entry.getPzInsKey());
      return true;
    }
    return false;
  }
}
