package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

/**
 * Stores agent state in a cluster-wide distributed map keyed as AGENT:RULESET:NODE, in upper case.
 */
public class AgentInfoManager {

    private static final String VERSION = ModuleVersion.register("$Id: AgentInfoManager.java 207291 2016-08-08 08:51:09Z DevUserB $");
    /**
     * Name of the distributed map that holds all AgentInfo entries.
     */
    static final String DEFAULT = "default";
    static final String delimetorSeperator = ":";
    static final LogHelper oLog = new LogHelper(AgentInfoManager.class);
    /**
     * Used in place of a node name, so cluster-wide locks never collide with per-node keys.
     */
    static final String CLUSTER = "cluster";

    /**
     * Sets the agent info in the agent info map
     * @param agentInfo - The agent info object
     */
    public static void setAgentInfo(AgentInfo agentInfo){
        DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();
        // A later put for the same agent, ruleset and node, in any letter case, replaces the
        // earlier entry.
        agentInfoMap.put(generateKey(agentInfo), agentInfo);
    }
    /**
     * Provides the agent info from the agent info map
     * @param agent - The agent
     * @param ruleset - The ruleset
     * @param node - The node
     * @return The agent info, or null if there is none
     */
    public static AgentInfo getAgentInfo(String agent, String ruleset, String node){
        DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();
        return agentInfoMap.get(generateKey(agent, ruleset, node));
    }

    public static Collection<AgentInfo> getAllAgentsInfo() {
        DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();

        // Copies the values so callers get a snapshot, and an empty list when no map is returned.
        return Optional.ofNullable(agentInfoMap)
                        .map(infoMap -> (Collection<AgentInfo>) new ArrayList<>(infoMap.values()))
                        .orElse(Collections.emptyList());
    }

    static DistributedMap<String, AgentInfo> getDistributedMapForAgentInfo() {
        // Created on first use if absent; every caller in this class gets the same map named
        // "default".
        return PRModulesProvider.get().getDistributedMapController()
                                .getOrCreateDistributedMap(DEFAULT, AgentInfo.class, -1);
    }

    /**
     * Generates key for the agent info map in the format agent:ruleset:node
     * @param agentInfo - The agent info
     * @return The key for the distributed map in the format agent:ruleset:node
     */
    private static String generateKey(AgentInfo agentInfo){
        return generateKey(agentInfo.getAgent(), agentInfo.getRuleset(), agentInfo.getNode());
    }
    /**
     * Generates key for the agent info map in the format agent:ruleset:node, upper-cased
     * @param agent - The agent
     * @param ruleset - The ruleset
     * @param node - The node
     * @return The key for the distributed map in the format agent:ruleset:node
     */
    private static String generateKey(String agent, String ruleset, String node){
        // Upper-casing makes lookups case-insensitive. Example: ("Pull","MyRS","node1") gives
        // "PULL:MYRS:NODE1". A colon inside any part shifts the segment positions the cleanup
        // listeners read.
        return StringUtils.toUpperCase(null, agent + delimetorSeperator + ruleset + delimetorSeperator + node);
    }
    /**
     * This method allows the calling thread to acquire a cluster wide distributed lock on Agent Info map specific to agent and ruleset
     * @param agent - The agent
     * @param ruleset - The ruleset
     * @return boolean value to state whether the lock on the distributed map was obtained or not
     */
    public static boolean acquireClusterWideLockOnAgentInfo(String agent, String ruleset) {
        DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();
        // tryLock returns at once with false if another holder has the key; the caller must
        // release it only after a true result.
        return agentInfoMap.tryLock(generateKey(agent, ruleset, CLUSTER));
    }
    /**
     * This method allows the calling thread to release a cluster  wide distributed lock on Agent Info map specific to agent and ruleset
     * @param agent - The agent
     * @param ruleset - The ruleset
     */
    public static void releaseClusterWideLockOnAgentInfo(String agent, String ruleset) {
        DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();
        agentInfoMap.unlock(generateKey(agent, ruleset, CLUSTER));
    }
    
    
    public static void removeAgentInfo(String agent, String ruleset, String node) {
        // Failures to remove the entry are only logged at debug level
        try {
            DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();
            // A missing key is not an error; remove just has nothing to delete.
            agentInfoMap.remove(generateKey(agent, ruleset, node));
        } catch (Throwable th) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Failed to remove Agent info from distributed map for " + agent + " defined in ruleset " + ruleset + " for the node " + node, th);
            }
        }
    }
    
    /**
     * This method allows the calling thread to acquire a distributed lock on Agent Info map specific to agent, ruleset and node
     * @param agent - The agent
     * @param ruleset - The ruleset
     * @param node - The node
     * @return boolean value to state whether the lock on the distributed map was obtained or not
     */
    public static boolean acquireLockOnAgentInfo(String agent, String ruleset, String node) {
        DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();
        // Per-node lock; it does not block the cluster-wide lock for the same agent and ruleset,
        // since the keys differ.
        return agentInfoMap.tryLock(generateKey(agent, ruleset, node));
    }
    /**
     * This method allows the calling thread to release a distributed lock on Agent Info map specific to agent, ruleset and node
     * @param agent - The agent
     * @param ruleset - The ruleset
     * @param node - The node
     */
    public static void releaseLockOnAgentInfo(String agent, String ruleset, String node) {
        DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();
        agentInfoMap.unlock(generateKey(agent, ruleset, node));
    }
    /**
     * This method allows to add listeners to ServiceRegistry and Cluster
     * in order to receive service topology and cluster membership changes.
     * After receiving the changes, the listeners clean the stale records
     * from agent info distributed map based on changes received. below are some of
     * scenarios that may create junk records when distributed map is not cleaned up
     * duly.
     * 
     * <ol>
     *     <li>A node goes down.</li>
     *     <li>A service is removed and there are some records belonging to it.</li>
     * </ol>
     * 
     * @param serviceRegistry the service registry to register the topology listener on.
     * @param executor {@link ExecutorService} used for topology change notifications
     */
    public static void addListeners( ServiceRegistry serviceRegistry,
                                     ExecutorService executor) {

        // The listeners take a supplier, so they fetch the map when a change arrives rather than
        // at registration.
        ServiceRegistryBasedCleanUpAgentInfo serviceRegistryListener = new ServiceRegistryBasedCleanUpAgentInfo(oLog, AgentInfoManager::getDistributedMapForAgentInfo);
        ClusterMembershipListener clusterManagerListener = new ClusterMembershipCleanUpAgentInfo(oLog, AgentInfoManager::getDistributedMapForAgentInfo);

        // Listens only to topology changes for the "pega" service, and notifications run on the
        // given executor.
        serviceRegistry.addTopologyChangedListener("pega", serviceRegistryListener, executor);
        PRModulesProvider.get().getCluster().getClusterManager().addListener(clusterManagerListener);
    }
 
}
