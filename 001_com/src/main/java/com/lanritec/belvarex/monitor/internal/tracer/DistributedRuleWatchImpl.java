/*
 * Keeps cluster-wide rule-watch state in a shared distributed map, keyed by pzinskey, with one
 * RuleWatchMapEntry per watched rule. Most operations follow one pattern: lock the key, read the
 * entry, change it, write it back with put, and unlock in finally. When no entry exists, writers
 * do nothing and readers return null or false. watchRule creates an entry and
 * dibsRuleWatchIfExists lets one node claim it. ruleInvocationCompleted marks the service ended,
 * and processRuleWatch refreshes the access time and, on the last event, releases the claim.
 * Entries leave the map through removeWatchRule, clear, or evictExpiredRuleWatch once expired.
 */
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

public class DistributedRuleWatchImpl implements DistributedRuleWatch {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static LogHelper oLog = new LogHelper("RuleWatch");

    /**
     * Shared instance. getInstance() creates it on first use, and getInstance(map) replaces it or
     * sets it back to null.
     */
    private static DistributedRuleWatchImpl instance = null;

    /**
     * Name of the distributed map requested from the platform's map controller.
     */
    private static final String CATEGORY = "default";

    private DistributedMap<String, RuleWatchMapEntry> distributedRuleWatchMap = null;

    /**
     * Creates the instance lazily from the platform's distributed map. If the platform throws
     * UnsupportedOperationException, instance stays null and null is returned, so callers must
     * check for null; a later call tries again because instance is still null.
     */
    static public DistributedRuleWatchImpl getInstance(){
        if(instance == null){
            try{
                instance = new DistributedRuleWatchImpl(PRModulesProvider.get().getDistributedMapController()
                        .getOrCreateDistributedMap(CATEGORY, RuleWatchMapEntry.class, -1));
            } catch (UnsupportedOperationException ex){
                if (oLog.isDebugEnabled()){
                    oLog.debug("Unable to access DistributeRuleWatch map - cluster-wide tracing is not available");
                }
                instance = null;
            }
        }
        return instance;
    }

    // Replaces the shared instance with one backed by the given map; a null map clears it.
    static public DistributedRuleWatchImpl getInstance(DistributedMap<String, RuleWatchMapEntry> distributedRuleWatchMap) {
        if (distributedRuleWatchMap == null){
            instance = null;
        } else {
            instance = new DistributedRuleWatchImpl(distributedRuleWatchMap);
        }
        return instance;
    }

    private DistributedRuleWatchImpl(DistributedMap<String, RuleWatchMapEntry> distributedRuleWatchMap){
        this.distributedRuleWatchMap = distributedRuleWatchMap;
    }

    /**
     * Registers a new watch, stamped with the current time, while holding the key lock, so the
     * existence check and the insert happen together. If an entry already exists, it throws
     * DuplicateRuleWatchException naming the current owner. The one exception is a paused entry
     * owned by the same requestor, which returns quietly and leaves the entry as it is. For
     * example, if the entry is paused for R1, a call from R1 returns, while a call from R2 throws.
     */
    public void watchRule(String pzinskey, String clientRequestorId, String clientOperatorId)
            throws DuplicateRuleWatchException {
        if(oLog.isDebugEnabled()) {
            oLog.debug("watchRule pzinskey:" + pzinskey + " requestor:" + clientRequestorId);
        }
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry != null){
                //If entry is already paused for the same requestor, there is no need to raise exception
                if (entry.isPaused()){
                    // clientRequestorId must not be null here, because equals is called on it.
                    if (clientRequestorId.equals(entry.getClientRequestorId())){
                        return;
                    }
                }
                throw new DuplicateRuleWatchException(pzinskey, entry.getClientOperatorId(), entry.getClientRequestorId());
            } else {
                entry = new RuleWatchMapEntry(pzinskey, clientRequestorId, clientOperatorId, System.currentTimeMillis());
                distributedRuleWatchMap.put(pzinskey, entry);
            }
        } finally {
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    /**
     * Drops the whole entry, including its settings, breakpoints, watched variables and node ids.
     */
    public void removeWatchRule(String pzinskey){
        if(oLog.isDebugEnabled()) {
            oLog.debug("removeWatchRule pzinskey:" + pzinskey);
        }
        try{
            distributedRuleWatchMap.lock(pzinskey);
            distributedRuleWatchMap.remove(pzinskey);
        } finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    /**
     * synchronized only orders clear calls on this instance within one JVM. It takes no key locks,
     * so it does not wait for work in progress on a key.
     */
    public synchronized void clear(){
        distributedRuleWatchMap.clear();
    }

    /**
     * Replaces the settings and writes the entry back. If the rule is not being watched, nothing
     * changes.
     */
    public void setTracerSettings(String pzinskey, TracerSettings settings){
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry != null){
                entry.setTracerSettings(settings);
                distributedRuleWatchMap.put(pzinskey, entry);
            }
        } finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    /**
     * Returns tracersettings for a key
     */
    public TracerSettings getTracerSettings(String pzinskey){
        // A null result can mean that no entry exists for the key.
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry == null){
                return null;
            }else{
                return entry.getTracerSettings();
            }
        }finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    /**
     * Updates TracerSettings associated with the pzinskey.
     *
     */
    public void updateTracerSettings(String pzinskey, Map newSettings){
        // Merges newSettings into the existing TracerSettings through update instead of replacing
        // them. The entry must already hold settings, because they are dereferenced without a null
        // check.
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry != null){
                TracerSettings tracerSettings = entry.getTracerSettings();
                tracerSettings.update(newSettings);
                entry.setTracerSettings(tracerSettings);
                distributedRuleWatchMap.put(pzinskey, entry);
            }
        }finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }

    }

    /**
     * Adds break point
     *
     *
     * @param pzinskey
     * @param aBreakPoint
     */
    public void addBreakPoint(String pzinskey, TraceBreakPoint aBreakPoint){
        // Adds a breakpoint and stores the changed entry; if no watch exists for the key, the
        // breakpoint is dropped.
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry != null){
                entry.addBreakPoint(aBreakPoint);
                distributedRuleWatchMap.put(pzinskey, entry);
            }
        }finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    /**
     * @param pzinskey
     * @param aBreakPointKey
     */
    public void removeBreakPoint(String pzinskey, String aBreakPointKey){
        // Removes the breakpoint with that key; if no watch exists for the key, nothing changes.
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry != null){
                entry.removeBreakPoint(aBreakPointKey);
                distributedRuleWatchMap.put(pzinskey, entry);
            }
        }finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    /**
     * Returns list of break points for a particular pzinskey
     *
     *
     * @param pzinskey
     *            RuleWatch key
     * @return HashMap contains list of breakpoints against RuleWatch key
     */
    public HashMap<String, TraceBreakPoint> getBreakPoints(String pzinskey){
        // Returns null when the rule is not watched, otherwise the entry's breakpoint map as held
        // in the entry.
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry == null){
                return null;
            }else{
                return entry.getBreakPoints();
            }
        }finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    /**
     * Same read, change and put cycle as addBreakPoint, but for watched variables.
     */
    public void addWatchedVar(String pzinskey, TraceWatch aWatchedVar){
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry != null){
                entry.addWatchedVar(aWatchedVar);
                distributedRuleWatchMap.put(pzinskey, entry);
            }
        }finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    /**
     * @param pzinskey
     * @param aWatchedVarKey
     */
    public void removeWatchedVar(String pzinskey, String aWatchedVarKey){
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry != null){
                entry.removeWatchedVar(aWatchedVarKey);
                distributedRuleWatchMap.put(pzinskey, entry);
            }
        }finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    /**
     * Returns null when the rule is not watched, otherwise the entry's watched-variable map.
     */
    public HashMap<String, TraceWatch> getWatchedVars(String pzinskey){
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry == null){
                return null;
            }else{
                return entry.getWatchedVars();
            }
        }finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    /**
     * Reports the node that holds the claim. It returns null when there is no entry or when the
     * dibs flag is clear, even if node ids were recorded earlier.
     */
    public String getDibdNodeID(String pzinskey){
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry == null || !entry.getDibsFlag() ){
                return null;
            }
            return entry.getCurrentNodeID();
        }finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    /**
     * Records nodeID only when the entry's node list is empty, so the first node recorded stays
     * and later calls do nothing.
     */
    public void addNodeIDIfNoneArePresent(String pzinskey, String nodeID){
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry != null && entry.getNodeIDs().isEmpty()){
                entry.addNodeID(nodeID);
                distributedRuleWatchMap.put(pzinskey, entry);
            }
        }finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    /**
     * Scans every key in the map and locks each one in turn. It returns the pzinskey of the first
     * entry whose requestor id matches sourceRequestorID, ignoring case, or null if none matches.
     * The cost grows with the size of the map.
     */
    public String lookupInskeyBySourceRequestor(String sourceRequestorID){
        Iterator<String> myIt = distributedRuleWatchMap.keySet().iterator();
        String retVal = null;
        String pzinskey = null;

        while (myIt.hasNext()){
            pzinskey = (String) myIt.next();
            try{
                distributedRuleWatchMap.lock(pzinskey);
                RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
                // A key can be removed between reading keySet and calling get; such keys are
                // skipped. The finally block still unlocks the key on continue and on break.
                if(entry == null){
                    continue;
                }
                // Every entry checked must have a non-null requestor id, because equalsIgnoreCase
                // is called on it.
                if (entry.getClientRequestorId().equalsIgnoreCase(sourceRequestorID)){
                    retVal = entry.getPzInsKey();
                    break;
                }
            }finally{
                distributedRuleWatchMap.unlock(pzinskey);
            }
        }

        return retVal;
    }

    /**
     * Returns null when the rule is not watched, otherwise the entry's list of node ids.
     */
    public List<String> getListOfNodeIDs(String pzinskey){
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry == null){
                return null;
            }else{
                return entry.getNodeIDs();
            }
        }finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    /**
     * Unlike the other getters, this reads without taking the key lock.
     */
    public String getClientRequestorID(String pzinskey){
        RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
        if (entry != null ){
            return entry.getClientRequestorId();
        }else{
            return null;
        }
    }

    /**
     * Returns null when the rule is not watched, otherwise the operator id stored with the watch.
     */
    public String getClientOperatorID(String inskey){
        try{
            distributedRuleWatchMap.lock(inskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(inskey);
            if(entry == null){
                return null;
            }else{
                return entry.getClientOperatorId();
            }
        }finally{
            distributedRuleWatchMap.unlock(inskey);
        }
    }

    /**
     * Tries to claim a watched rule for nodeId. It uses tryLock, so if another caller holds the
     * key it returns false at once instead of waiting. The claim succeeds only when an entry
     * exists that is neither already claimed nor paused. For example, with an unclaimed, unpaused
     * entry, the first node gets true and a second node gets false until the dibs flag is cleared.
     */
    public boolean dibsRuleWatchIfExists(String pzinskey, String nodeId){
        boolean haveDibs = false;
        if(oLog.isDebugEnabled()) {
            oLog.debug("dibsRuleWatchIfExists: " + pzinskey);
        }
        if (distributedRuleWatchMap.tryLock(pzinskey)){
            try{
                RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
                if(entry != null){
                    if (entry.getDibsFlag() || entry.isPaused()){
                        if(oLog.isDebugEnabled()) {
                            oLog.debug("dibsRuleWatchIfExists already dibbed for " + pzinskey + " node:" + entry.getCurrentNodeID());
                        }
                    } else{
                        entry.setDibsFlag(true);
                        entry.addNodeID(nodeId);
                        // Resetting serviceEnded stops the next non-final processRuleWatch from
                        // releasing this new claim. Only ruleInvocationCompleted sets the flag
                        // again.
                        entry.setServiceEnded(false);
                        distributedRuleWatchMap.put(pzinskey, entry);
                        haveDibs = true;
                    }
                }
            } finally {
                distributedRuleWatchMap.unlock(pzinskey);
            }
        }
        if (haveDibs){
            if(oLog.isDebugEnabled()) {
                oLog.debug("dibs on \n  pzinskey:" + pzinskey + "\n  node:" + nodeId);
            }
        }
        return haveDibs;
    }

    /**
     * Only marks the service as ended. The claim itself is released later, when processRuleWatch
     * handles the final event for this rule.
     */
    public void ruleInvocationCompleted(String pzinskey){
        if(oLog.isDebugEnabled()) {
            oLog.debug("ruleInvocationCompleted pzinskey:" + pzinskey);
        }
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry != null){
                entry.setServiceEnded(true);
                distributedRuleWatchMap.put(pzinskey, entry);
            }
        } finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    /**
     * Returns the static instance, which is not this object if getInstance(map) has replaced it.
     */
    @Override
    public DistributedRuleWatch getDistributedRuleWatch() {
        return instance;
    }

    /**
     * A paused entry cannot be claimed by dibsRuleWatchIfExists, and its owning requestor can call
     * watchRule again without an exception.
     */
    @Override
    public void setPaused(String pzinskey, boolean isPaused){
        if(oLog.isDebugEnabled()) {
            oLog.debug("setPaused pzinskey:" + pzinskey + " isPaused:" + isPaused);
        }
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry != null){
                entry.setPaused(isPaused);
                distributedRuleWatchMap.put(pzinskey, entry);
            }
        } finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    @Override
    public boolean isPaused(String pzinskey) {
        try{
            distributedRuleWatchMap.lock(pzinskey);
            RuleWatchMapEntry entry = distributedRuleWatchMap.get(pzinskey);
            if(entry == null){
                return false;
            }else{
                return entry.isPaused();
            }
        } finally{
            distributedRuleWatchMap.unlock(pzinskey);
        }
    }

    /**
     * Always refreshes the access time. When isMoreEvent is false, it then also releases the claim
     * if the service has ended. Both steps run in one locked update, in that order, and are
     * followed by a single put.
     */
    public void processRuleWatch(TracerRuleWatch ruleWatch, boolean isMoreEvent) {
        if(isMoreEvent){
            updateEntryWithLock(ruleWatch.getInsKey(), this::updateAccessTimestamp);
        } else {
            updateEntryWithLock(ruleWatch.getInsKey(),
                    ((Consumer<RuleWatchMapEntry>) this::updateAccessTimestamp).andThen(this::releaseDibsOnRuleIfServiceEnded));
        }

    }

    /**
     * Removes the entry under the key lock only if it has expired. It returns false when the entry
     * is absent or still valid.
     */
    public boolean evictExpiredRuleWatch(String insKey) {
        try {
            distributedRuleWatchMap.lock(insKey);
            return getEntry(insKey).map(this::evictExpiredRuleWatch).orElse(false);
        } finally {
            distributedRuleWatchMap.unlock(insKey);
        }
    }

    /**
     * Applies updateFunction and then writes the result back with put, only when an entry exists;
     * the value returned by put is ignored.
     */
    private void updateEntryWithLock(String insKey, Consumer<RuleWatchMapEntry> updateFunction) {
        try {
            distributedRuleWatchMap.lock(insKey);
            getEntry(insKey).ifPresent(updateFunction.andThen(e -> {
                RuleWatchMapEntry entry = distributedRuleWatchMap.put(insKey, e);
                //don't return anything.
            }));
        } finally {
            distributedRuleWatchMap.unlock(insKey);
        }
    }

    private Optional<RuleWatchMapEntry> getEntry(String insKey) { return Optional.ofNullable(distributedRuleWatchMap.get(insKey)); }

    private void updateAccessTimestamp(RuleWatchMapEntry entry) { entry.setAccessTimestampMillis(System.currentTimeMillis()); }

    /**
     * Clears the claim only when both the dibs flag and service-ended are set. Node ids and the
     * service-ended flag are left as they are.
     */
    private void releaseDibsOnRuleIfServiceEnded(RuleWatchMapEntry entry) {
        if(entry.getDibsFlag() && entry.isServiceEnded()){
            entry.setDibsFlag(false);
            oLog.debug("releaseDibsOnRuleIfServiceEnded pzinskey: " + entry.getPzInsKey());
        }
    }

    /**
     * The caller already holds the key lock. The entry's isExpired decides whether the entry is
     * removed.
     */
    private boolean evictExpiredRuleWatch(RuleWatchMapEntry entry) {
        if (entry.isExpired()) {
            distributedRuleWatchMap.remove(entry.getPzInsKey());
            oLog.info("Removed rule watch entry, pzinskey: " + entry.getPzInsKey());
            return true;
        }
        return false;
    }
}
