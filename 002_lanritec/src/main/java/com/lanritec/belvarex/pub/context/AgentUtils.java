package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The AgentUtils interface is used to query and manipulate agent queues.
 */

public interface AgentUtils {

	/**
	 * Registered at interface initialization, so it runs on first access to this constant.
	 */
	public static final String VERSION = ModuleVersion
			.register("$Id: AgentUtils.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$

	public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";

	/**
	 * Starts the specified agent queue on the specified node.
	 * 
	 * @param aSystemId
	 *            the system name to qualify the queue name
	 * 
	 * @param aAgentQueue
	 *            the agent queue
	 * 
	 * @return true if the queue is started successfully; false otherwise.
	 */

	@Deprecated
	public boolean startQueue(String aSystemId, int aAgentQueue);
	
	/**
	 * Returns a boxed Boolean, unlike the deprecated int form, so callers must handle a possible
	 * null before unboxing.
	 */
	public Boolean startQueue(String aSystemId, String aAgentQueue);

	/**
	 * Starts the matching agent queues on the specified nodes.
	 * 
	 * @param aNodeId
	 *            - the nodes to start the queues on
	 * 
	 * @param aAgentQueuePattern
	 *            - the name template used to find matching queues.
	 * 
	 * @param aExcludePattern
	 *            - queues to exclude from this call
	 * 
	 * @return status information
	 */

	public String startQueue(Set<String> aNodeId, String aAgentQueuePattern, String aExcludePattern);

	/**
	 * Starts the specified agent queue on the current node.
	 * 
	 * @param aAgentQueue
	 *            the Agent Queue Name
	 * 
	 * @return true if the queue is started successfully; false otherwise.
	 */

	public boolean startQueue(String aAgentQueue);

	/**
	 * Terminates the specified agent queue on the specified node.
	 * 
	 * @param aSystemId
	 *            the system name to qualify the queue name
	 * @param aAgentQueue
	 *            the agent queue
	 * 
	 * @return true if the queue was terminated; false otherwise.
	 */

	@Deprecated
	public boolean terminateQueue(String aSystemId, int aAgentQueue);
	
	
	/**
	 * Returns a boxed Boolean, so callers must handle a possible null before unboxing.
	 */
	public Boolean terminateQueue(String aSystemId, String aAgentQueue);

	/**
	 * Terminates the matching agent queues on the specified nodes.
	 * 
	 * @param aNodeId
	 *            - the nodes to terminate the queues on
	 * @param aAgentQueuePattern
	 *            - the name template used to find matching queues.
	 * @param aExcludePattern
	 *            - queues to exclude from this call
	 * 
	 * @return status information
	 */

	public String terminateQueue(Set<String> aNodeId, String aAgentQueuePattern, String aExcludePattern);

	/**
	 * Terminates the specified agent queue on the current node.
	 * 
	 * @param aAgentQueue
	 *            the Agent Queue Name
	 * 
	 * @return true if the queue was terminated; false otherwise.
	 */

	public boolean terminateQueue(String aAgentQueue);
	
	/**
	 * Checks if the Agent/dedicated queue processor is enabled on the specified node.
	 * @param aAgentQueueProcessorKey
	 * 			The name of the agent/dedicated queue processor.
	 * @param aSystemId
	 *            the system name to qualify the queue name
	 * 
	 * @return true if the Agent/dedicated queue processor is enabled on the specified node; false otherwise.
	 */

	
	public boolean isQueueEnabled(String aAgentQueueProcessorKey, int aSystemId);

	
	/**
	 * Checks if the Agent/dedicated queue processor is enabled on the nodes.
	 * @param aAgentQueueProcessorKey
	 * 			The name of the agent/dedicated queue processor.
	 * 
	 * @return List of nodes on which the queue processor is disabled.
	 */
	@SuppressWarnings("rawtypes")
	public List checkQueuesEnabled(String aAgentQueueProcessorKey);

	/**
	 * Returns the agent names.
	 * 
	 * @return List of agent names
	 */

	@SuppressWarnings("rawtypes")
	public List getAgentNames();

	/**
	 * Returns the agent queues.
	 * 
	 * @param aState
	 *            the queue state to select by
	 * 
	 * @return List of queues
	 */

	@SuppressWarnings("rawtypes")
	public List getQueues(String aState);

	/**
	 * Returns information about the specified agent queue.
	 * 
	 * @param aNodeId
	 *            is the system id.
	 * 
	 * @param aAgentQueuePattern
	 *            the agent queue
	 * 
	 * @return StringMap with the queue information
	 */

	public StringMap getQueue(String aNodeId, int aAgentQueuePattern);

	/**
	 * Restarts the specified agent queue on the specified node.
	 * 
	 * @param aNodeid
	 *            the system name to qualify the queue name
	 * @param aAgentQueue
	 *            the agent queue
	 * 
	 * @return true if the queue is restarted successfully; false otherwise.
	 */

	public boolean restartQueue(String aNodeid, int aAgentQueue);
	
	
	/**
	 * Returns a boxed Boolean, so callers must handle a possible null before unboxing.
	 */
	public Boolean restartQueue(String aNodeid, String aAgentQueue);

	/**
	 * Restarts the specified agent queue on the current node.
	 * 
	 * @param aAgentQueue
	 *            the Agent Queue Name
	 * 
	 * @return true if the queue is restarted successfully; false otherwise.
	 */

	public boolean restartQueue(String aAgentQueue);

	/**
	 * This fetches the details about an individual agent on a node.
	 * 
	 * @param aAgentKey
	 *            - agent key
	 * 
	 * @param aNodeKey
	 *            - system name for the node
	 * 
	 * @return Map with the details for the agent
	 */

	public Map<String, Object> getAgentDetails(String aAgentKey, String aNodeKey);
	
	/**
	 * Retrieves the schedule execution pattern of the specified agent.
	 * 
	 * @param agentkey
	 *            agent key
	 * 
	 * @return the schedule execution pattern of the agent.
	 */
	public String getScheduleExecutionPattern(String agentkey, ClipboardPage pagelist); 

	/**
	 * Gets the status of the specified agent for a particular node.
	 * 
	 * @param aAgentKey
	 *            - agent key
	 * @param aNodeKey
	 *            -system name for the node
	 * 
	 * @return String the status of the agent on the node
	 */
	public String getAgentStatus(String aAgentKey, String aNodeKey);

	/**
	 * Same lookup as getAgentDetails, also qualified by cluster name.
	 */
	public Map<String, Object> getAgentDetailsForNode(String aAgentKey, String aNodeKey, String aCluster);

	public IAgentInfo getAgentInfoForNode(String aAgentQueueProcessorKey, String aNodeId, String aClusterName);
	
	/**
	 * Count of agents currently running.
	 */
	public int getNumberOfRunningAgents();

	public String getAgentMode(String aAgentQueueProcessorKey, String aNodeId);

	/**
	 * Takes the current PRThread.
	 */
	public void upgradeDAQsWithOlderNodeType(PRThread prt);

}
