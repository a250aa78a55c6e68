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
 * The Interface IAgentManagementAPI.
 * Provides various functions to manage an agent.
 */
public interface IAgentManagementAPI {
	/**
	 * VERSION is registered with ModuleVersion when the interface initialises, so the revision
	 * string is recorded at class-load time rather than on first use.
	 */
	String VERSION = ModuleVersion.register("$Id: IAgentManagementAPI.java 207839 2016-08-16 13:32:44Z JordanSample $");
	/**
	 * Stop agents.
	 *
	 * @param agents List of agents to be stopped
	 * @return the result of the operation
	 */
	boolean stopAgents(List<AgentDetails> agents);

	/**
	 * Restart agents.
	 *
	 * @param agents List of agents to be restarted
	 * @return the result of the operation
	 */
	boolean restartAgents(List<AgentDetails> agents);

	/**
	 * Start agents.
	 *
	 * @param agents List of agents to be started
	 * @return the result of the operation
	 */
	boolean startAgents(List<AgentDetails> agents);

	/**
	 * Gets all agents info for the given nodeId.
	 *
	 * @param nodeId The default nodeId is local node
	 * @return agent info as a string
	 */
	String getAllAgentsInfoForNode(String nodeId);

	/**
	 * Gets the agent mode for the given agent.
	 *
	 * @param agentDetails The agent details to get the mode
	 * @return agent mode
	 */
	String getAgentMode(AgentDetails agentDetails);
	
	/**
	 * trace agent immediately.
	 *
	 * @param agentName The agent name which needs to traced
	 * @param nodeId node which has the agent running
	 * @param accessGroup Access group context in which agent will be traced
	 * @param stepoutOnError whether the activity needs stepout on error
	 * @return the trace result
	 * @throws InterruptedException if interrupted while tracing
	 */
	String traceAgentNow(String agentName, String nodeId,String accessGroup, boolean stepoutOnError) throws InterruptedException;
	
	/**
	 * trace agent on its next run.
	 *
	 * @param agentName The agent name which needs to traced
	 * @param nodeId node which has the agent running
	 * @param accessGroup Access group context in which agent will be traced
	 * @return the trace result
	 * @throws InterruptedException if interrupted while tracing
	 */
	String traceAgentNextRun(String agentName, String nodeId,String accessGroup) throws InterruptedException;
	
	/**
	 * trace agent next run in the cluster.
	 *
	 * @param agentName The agent name which needs to traced
	 * @param accessGroup Access group context in which agent will be traced
	 * @return map of trace results per node
	 * @throws InterruptedException if interrupted while tracing
	 */
	Map<String, String> traceAgentNextRunAcrossCluster(String agentName, String accessGroup) throws InterruptedException;
	
	/**
	 * The enum AgentMgmt.
	 * Privilege can be configured to allow role/user to invoke the particular agent API.
	 */
	public static enum AgentMgmt implements SystemOperation{
		
		/**
		 * manage agents.
		 * Operations available: View consolidated information about all the agents and enable/disable the agent across the cluster.
		 */
		manageAgents("pzAgentObserver"),
		
		
		/**
		 * Stop agent(s).
		 */
		stopAgents("pzAgentAdministrator", "pzClusterAdministrator"),
		
		/**
		 * start agents.
		 */
		startAgents("pzAgentAdministrator", "pzClusterAdministrator", true),
		
		/**
		 * restart agents.
		 */
		restartAgents("pzAgentAdministrator", "pzClusterAdministrator", true),

		/**
		 * get all agents for the current node
		 */
		getAllAgentsInfoForNode("pzAgentObserver", "pzClusterObserver"),

		/**
		 * get mode of the agent
		 */
		getAgentMode("pzAgentObserver"),
		
		/**
		 * trace an agent in the cluster
		 */
		traceAgentNextRunAcrossCluster("pzAgentAdministrator", "pzClusterAdministrator"),
		
		/**
		 * trace an agent on the current node.
		 * Operations : Trace a selected agent on the selected node for the ruleset and the access group
		 */
		traceAgentNow("pzAgentAdministrator"),

		/**
		 * trace an agent next run on the current node.
		 * Operations : Trace a selected agent on the selected node for the ruleset and the access group
		 */
		traceAgentNextRun("pzAgentAdministrator"),

		/**
		 * associate agent to a node type
		 */
		addNodeTypeAssociationsForAgents("pzAgentObserver"),

		/**
		 * create DAC if enabling an agent on a node type for the first time i.e. there is no page node exists
		 */
		createDaqForNodeType("pzAgentAdministrator"),

		/**
		 * enable an agent on a node type
		 */
		associateAgentToNodeType("pzAgentAdministrator"),

		/**
		 * populate the agent notes and ruleset conditions for the given agents
		 */
		populateAgentAndRulesetNames("pzAgentObserver"),
		
		/**
		 * Returns the agent details that matches the search criteria.
		 */
		agentDetailsRest("pzAgentObserver", "pzClusterObserver"),
		
		/**
		 * Save the agent notification settings
		 */
		saveAgentNotificationSettings("pzAgentAdministrator");

		/**
		 * Name of the privilege to access operation on the current node
		 */
		String mPrivilegeName;

		/**
		 * Name of the privilege to access operation on peer nodes
		 */
		String mClusterPrivilegeName;

		/**
		 * if true, operation should be disabled during Upgrades on current node
		 */
		private boolean disableDuringUpgrade = false;

		/** Penultimate names of the administrator privilege to the agent management operations */
		public static final String AGENTS_ADMIN_PRIVILEGE = "pzAgentAdministrator";

		/** Penultimate names of the observer privilege to the agent management operations */
		public static final String AGENTS_OBSEVRER_PRIVILEGE = "pzAgentObserver";
		
		/**
		 * Instantiates a new operation.
		 *
		 * @param privilegeName the privilege name
		 */
		private AgentMgmt(String privilegeName) {

			// A single-privilege operation has no cluster-wide privilege, so mClusterPrivilegeName
			// is left null; callers of getClusterPrivilegeName must treat null as "no cluster
			// privilege defined" for entries such as manageAgents or traceAgentNow.
			this.mPrivilegeName = privilegeName;
			this.mClusterPrivilegeName = null;
		}

		/**
		 * Instantiates a new operation.
		 *
		 * @param privilegeName the privilege name
		 * @param clusterPrivilegeName the privilege name for cluster wide operation
		 */
		private AgentMgmt(String privilegeName, String clusterPrivilegeName) {

			// disableDuringUpgrade keeps its field initialiser of false here, so only entries
			// built with the three-argument constructor can be blocked during upgrades.
			this.mPrivilegeName = privilegeName;
			this.mClusterPrivilegeName = clusterPrivilegeName;
		}
		
		/**
		 * instantiate an enum for operation available in the agent management API
		 * @param privilegeName privilege required to execute the operation in the current node
		 * @param clusterPrivilegeName privilege required to execute the operation across the cluster
		 * @param disableDuringUpgrade if true, operation will be disabled during upgrades
		 */
		private AgentMgmt(final String privilegeName, final String clusterPrivilegeName, final boolean disableDuringUpgrade) {
          
          // Only startAgents and restartAgents pass true, so they are the only agent operations
          // reported as disabled during upgrades; stopAgents stays available.
          this.mPrivilegeName = privilegeName;
          this.mClusterPrivilegeName = clusterPrivilegeName;
          this.disableDuringUpgrade = disableDuringUpgrade;
      }

      /**
       * Each getter returns the value fixed when the constant was built; enum constants are
       * singletons, so these values are shared by every caller.
       */
      @Override
		public String getPrivilegeName() {
			
			return mPrivilegeName;
		}
		
		/**
		 * Returns null for constants built with one privilege name; callers must handle that case.
		 */
		@Override
		public String getClusterPrivilegeName() {
			
			return mClusterPrivilegeName;
		}
		
		/**
		 * Reports whether this operation should be refused while the current node is upgrading.
		 */
		@Override
		public boolean disableDuringUpgrade() {
			
			return disableDuringUpgrade;
		}
	}

	/**
	 * populate the given properties clipboard page with associated nodetypes
	 * @param thread Pega internal
	 * @param pymSectionInfo The clipboard page to be populated with the list of node types associated and not associated with the agent. 
	 */
	void addNodeTypeAssociationsForAgents(PRThread thread, ClipboardProperty pymSectionInfo) throws DatabaseException;

	/**
	 * Enum constant createDaqForNodeType is paired with this method and requires
	 * pzAgentAdministrator, with no cluster privilege.
	 */
	ClipboardPage createDaqForNodeType(PRThread thread, ClipboardPage agentDetailsPage, String nodetype);

	/**
	 * isEnable is passed as a String rather than a boolean, so its accepted values are set by the
	 * implementation; the paired enum constant requires pzAgentAdministrator.
	 */
	ClipboardPage associateAgentToNodeType(PRThread thread, String isEnable, String nodetype, ClipboardPage agentDetailsPage);

	
	/**
	 * populate the given rule listing page with agent notes and ruleset conditions
	 * @param thread Pega internal
	 * @param RuleListingPage The clipboard page to be populated with the agent notes and ruleset conditions 
	 */
	void populateAgentAndRulesetNames(PRThread thread, ClipboardProperty RuleListingPage) throws DatabaseException;

}
