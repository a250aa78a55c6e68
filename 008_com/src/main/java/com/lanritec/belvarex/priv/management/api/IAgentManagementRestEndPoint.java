package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.AgentDetails;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

import java.util.Map;

/**
 * REST-facing agent operations; each call reports its status in a result object instead of the
 * boolean the internal agent API returns.
 */
public interface IAgentManagementRestEndPoint {

  /**
   * Registers an empty keyword string, so the version reported here carries no revision detail.
   */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Stops one or more agents.
   *
   * @param agent: agent details
   * @return result holding the execution status
   */
  PegaManagementResultBase<String> stopAgents(AgentDetails agent);

  /**
   * Starts one or more agents.
   *
   * @param agent: agent details
   * @return result holding the execution status
   */
  PegaManagementResultBase<String> startAgents(AgentDetails agent);

  /**
   * Restarts one or more agents.
   *
   * @param agents: agent details
   * @return result holding the execution status
   */
  PegaManagementResultBase<String> restartAgents(AgentDetails agents);

  /**
   * Retrieves the list of agents in single cluster node
   *
   * @param nodeId: unique identifier of node
   * @return PegaManagementStringResult that holds agent information
   */
  PegaManagementStringResult retrieveListOfAgents(String nodeId);

  /**
   * Retrieves the list of agents for application
   *
   * @param nodeId: unique identifier of node
   * @param appName: application name
   * @param filter: list of attributes to filer on
   * @return PegaManagementStringResult that holds agent information
   */
  PegaManagementStringResult retrieveListOfAgents(
      String nodeId, String appName, Map<String, String> filter);

  /**
   * Retrieves agent information for selected agent
   *
   * @param agent: agents details
   * @return PegaManagementStringResult that holds agent information
   */
  PegaManagementStringResult retrieveAgentDetail(AgentDetails agent);
}
