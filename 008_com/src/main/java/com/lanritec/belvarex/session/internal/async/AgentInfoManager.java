/*
 * Keeps one record per agent, ruleset and node in a single cluster-wide distributed map named
 * "default", and uses the same map for per-node and cluster-wide locks. Each method fetches the
 * map by name on every call instead of caching it, so every node works on the same shared map.
 * Entry and lock keys come from the same upper-cased "agent:ruleset:node" format, with the literal
 * "cluster" standing in for the node in cluster-wide locks. Callers that get true from an acquire
 * method pair it with the matching release, and addListeners hands the map supplier to the two
 * cleanup listeners.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

public class AgentInfoManager {

  private static final String VERSION = ModuleVersion.register("$Id: AgentInfoManager.java 207291 2016-08-08 08:51:09Z DevUserOne $");

  static final String DEFAULT = "default"; // this map will be distributed and shared by all the nodes. so it is to be
                                           // maintained independent of the engine node.
  static final String delimetorSeperator = ":";
  static final LogHelper oLog = new LogHelper(AgentInfoManager.class);
  /**
   * Used in place of a node name so one lock key covers an agent and ruleset across all nodes.
   */
  static final String CLUSTER = "cluster";

  /**
   * The key comes from the record's own agent, ruleset and node, so a later put for the same
   * triple replaces the earlier record.
   */
  public static void setAgentInfo(AgentInfo agentInfo) {
    DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();
    agentInfoMap.put(generateKey(agentInfo), agentInfo);
  }

  public static AgentInfo getAgentInfo(String agent, String ruleset, String node) {
    DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();
    return (AgentInfo) agentInfoMap.get(generateKey(agent, ruleset, node));
  }

  /**
   * Copies the values into a new ArrayList so the caller gets a snapshot, and returns an empty
   * list when the map lookup yields null.
   */
  public static Collection<AgentInfo> getAllAgentsInfo() {
    DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();
    return Optional.ofNullable(agentInfoMap).<Collection<AgentInfo>>map(infoMap -> new ArrayList<>(infoMap.values())).orElse(Collections.emptyList());
  }

  static DistributedMap<String, AgentInfo> getDistributedMapForAgentInfo() {
    return PRModulesProvider.get().getDistributedMapController().getOrCreateDistributedMap(DEFAULT, AgentInfo.class, -1) ;
  }

  private static String generateKey(AgentInfo agentInfo) {
    return generateKey(agentInfo.getAgent(), agentInfo.getRuleset(), agentInfo.getNode());
  }

  /**
   * For example, agent "Pull", ruleset "MyRS" and node "n1" give "PULL:MYRS:N1". Upper-casing
   * makes lookups case-insensitive, and a null part becomes the text "NULL" through string
   * concatenation.
   */
  private static String generateKey(String agent, String ruleset, String node) {
    return StringUtils.toUpperCase(null, agent + delimetorSeperator + ruleset + delimetorSeperator + node);
  }

  /**
   * Returns the tryLock result directly, so a caller should call releaseClusterWideLockOnAgentInfo
   * only when this returned true.
   */
  public static boolean acquireClusterWideLockOnAgentInfo(String agent, String ruleset) {
    DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();
    return agentInfoMap.tryLock(generateKey(agent, ruleset, CLUSTER));
  }

  public static void releaseClusterWideLockOnAgentInfo(String agent, String ruleset) {
    DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();
    agentInfoMap.unlock(generateKey(agent, ruleset, CLUSTER));
  }

  /**
   * Any Throwable from the map is swallowed and logged only when debug logging is on, so removal
   * never fails the caller.
   */
  public static void removeAgentInfo(String agent, String ruleset, String node) {
    try {
      DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();
      agentInfoMap.remove(generateKey(agent, ruleset, node));
    }
    catch (Throwable th) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Failed to remove Agent info from distributed map for " + agent + " defined in ruleset " + ruleset
            + " for the node " + node, th);
      }
    }
  }

  /**
   * Locks the same key the node's record is stored under, which differs from the cluster-wide key
   * only in the node part.
   */
  public static boolean acquireLockOnAgentInfo(String agent, String ruleset, String node) {
    DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();
    return agentInfoMap.tryLock(generateKey(agent, ruleset, node));
  }

  public static void releaseLockOnAgentInfo(String agent, String ruleset, String node) {
    DistributedMap<String, AgentInfo> agentInfoMap = getDistributedMapForAgentInfo();
    agentInfoMap.unlock(generateKey(agent, ruleset, node));
  }

  /**
   * This method performs the following: <br>
   * 1) Adds a Service Registry Listener which listens to topology changed events and removes agent Info entries for
   * down nodes <br>
   * 2) Adds a Cluster membership Listener which listens to membership changed events and removes agent Info entries for
   * departed members <br>
   *
   * @param serviceRegistry
   * @param executorService
   */
  public static void addListeners(ServiceRegistry serviceRegistry, ExecutorService executorService) {
    // register topologyListener
    serviceRegistry.addTopologyChangedListener("pega", new ServiceRegistryBasedCleanUpAgentInfo(oLog, AgentInfoManager::getDistributedMapForAgentInfo), executorService);
    // register membership listener
    PRModulesProvider.get().getCluster().getClusterManager().addListener(new ClusterMembershipCleanUpAgentInfo(oLog, AgentInfoManager::getDistributedMapForAgentInfo));

  }

}
