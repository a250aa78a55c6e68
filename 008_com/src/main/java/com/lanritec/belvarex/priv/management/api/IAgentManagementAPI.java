package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.AgentDetails;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.List;
import java.util.Map;

/**
 * Agent management operations on a single node or across the cluster, with the privileges each
 * operation needs given by AgentMgmt.
 */
public interface IAgentManagementAPI {

  /**
   * Registered with ModuleVersion when the interface is initialised.
   */
  public static final String VERSION =
      ModuleVersion.register(
          "$Id: IAgentManagementAPI.java 207839 2016-08-16 13:32:44Z DevUserOne $");

  /** The AgentMgmt enum defines the mapping of each API call to a privilege name. */
  public enum AgentMgmt implements SystemOperation {
    /**
     * Entries with one name need only the node privilege, and their cluster privilege stays null.
     */
    manageAgents("pzAgentObserver"),
    stopAgents("pzAgentAdministrator", "pzClusterAdministrator"),
    /**
     * The third argument marks start and restart as disabled during an upgrade; stop is not
     * disabled, so agents can still be halted then.
     */
    startAgents("pzAgentAdministrator", "pzClusterAdministrator", true),
    restartAgents("pzAgentAdministrator", "pzClusterAdministrator", true),
    getAllAgentsInfoForNode("pzAgentObserver", "pzClusterObserver"),
    getAgentMode("pzAgentObserver"),
    traceAgentNextRunAcrossCluster("pzAgentAdministrator", "pzClusterAdministrator"),
    traceAgentNow("pzAgentAdministrator"),
    traceAgentNextRun("pzAgentAdministrator"),
    addNodeTypeAssociationsForAgents("pzAgentObserver"),
    createDaqForNodeType("pzAgentAdministrator"),
    associateAgentToNodeType("pzAgentAdministrator"),
    populateAgentAndRulesetNames("pzAgentObserver"),
    agentDetailsRest("pzAgentObserver", "pzClusterObserver"),
    saveAgentNotificationSettings("pzAgentAdministrator"),
    ;

    /**
     * Package-private and mutable, but only the constructors assign these fields.
     */
    String mPrivilegeName;
    String mClusterPrivilegeName;
    /**
     * Defaults to false, so only entries built with the three-argument constructor are blocked
     * during an upgrade.
     */
    private boolean disableDuringUpgrade = false;

    /**
     * These constants repeat the literals in the entries above; a privilege renamed in one place
     * must be renamed in the other.
     */
    public static final String AGENTS_ADMIN_PRIVILEGE = "pzAgentAdministrator";
    public static final String AGENTS_OBSEVRER_PRIVILEGE = "pzAgentObserver";

    /**
     * A null cluster privilege means the operation has no cluster-level privilege check.
     */
    AgentMgmt(String privilegeName) {
      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = null;
    }

    AgentMgmt(String privilegeName, String clusterPrivilegeName) {
      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = clusterPrivilegeName;
    }

    AgentMgmt(String privilegeName, String clusterPrivilegeName, boolean disableDuringUpgrade) {
      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = clusterPrivilegeName;
      this.disableDuringUpgrade = disableDuringUpgrade;
    }

    @Override
    public String getPrivilegeName() {
      return mPrivilegeName;
    }

    @Override
    public String getClusterPrivilegeName() {
      return mClusterPrivilegeName;
    }

    @Override
    public boolean disableDuringUpgrade() {
      return disableDuringUpgrade;
    }
  }

  /**
   * Stop agent on single cluster node
   * @param agent
   * @return whether the operation was successful
   */
  public boolean stopAgents(List<AgentDetails> agent);

  /**
   * Restart an agent on single cluster node
   * @param agent
   * @return whether the operation was successful
   */
  public boolean restartAgents(List<AgentDetails> agent);

  /**
   * Start an agent on a single cluster node
   * @param agent
   * @return whether the operation was successful
   */
  public boolean startAgents(List<AgentDetails> agent);

  /**
   * Retrieves the list of agents in single cluster node
   *
   * @param tableID
   * @return the High level report of agents in Node
   */
  public String getAllAgentsInfoForNode(String tableID);

  /**
   * Retrieves the Mode of a given agent i.e Startup,Single Node etc
   *
   * @param agent
   * @return agent mode
   */
  public String getAgentMode(AgentDetails agent);

  /**
   * Determines whether one or all nodes will be traced.
   *
   * @param agent
   * @param tableId
   * @param traceMode qualifies single node vs entire cluster operation
   * @return result of the trace
   * @throws InterruptedException
   */
  public String traceAgentNow(String agent, String ruleset, String tableId, boolean traceMode)
      throws InterruptedException;

  /**
   * Trace the next run of an agent.
   *
   * @param agent
   * @param tableId
   * @return result of the trace next run
   * @throws InterruptedException
   */
  public String traceAgentNextRun(String agent, String ruleset, String tableId)
      throws InterruptedException;

  /**
   * Trace the next run of an agent across the cluster.
   *
   * @param agent
   * @return trace results across the cluster
   * @throws InterruptedException
   */
  public Map<String, String> traceAgentNextRunAcrossCluster(String agent, String ruleset)
      throws InterruptedException;

  /**
   * Add node type associations of agents to property
   *
   * @param requestor
   * @param property
   * @throws DatabaseException
   */
  public void addNodeTypeAssociationsForAgents(
      PRThread requestor, ClipboardProperty property)
      throws DatabaseException;

  /**
   * DAQ creation for Node type
   *
   * @param requestor
   * @param nodeType
   * @return DAQ ID and status
   */
  public ClipboardPage createDaqForNodeType(PRThread requestor, ClipboardPage property, String nodeType);

  /**
   * Add node type associations for Agent
   *
   * @param requestor
   * @param agentName
   * @param nodeType
   * @return status and failure reason
   */
  public ClipboardPage associateAgentToNodeType(
      PRThread requestor, String agentName, String nodeType, ClipboardPage property);

  /**
   * Method to populate agent and ruleset name.
   *
   * @param requestor
   * @param property
   * @throws DatabaseException
   */
  public void populateAgentAndRulesetNames(PRThread requestor, ClipboardProperty property)
      throws DatabaseException;
}
