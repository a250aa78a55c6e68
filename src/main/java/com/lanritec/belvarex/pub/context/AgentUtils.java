package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A set of utility methods for Agents.
 */
public interface AgentUtils
{
    /**
     * This is registered once when the class loads and is not used by the methods below.
     */
    final static String VERSION = ModuleVersion.register("$Id: AgentUtils.java 207839 2016-08-16 13:32:44Z devuser4 $");

    /**
     * Starts the agent queue identified by the queue name.
     *
     * @param queueName  Identifies the queue
     * @param otherNode  true: enable all nodes except this one; false: enable all nodes
     * @return true if the agent was successfully started, false if was already running.
     *
     * @deprecated Use startQueue(String queueName, String nodeId) instead.
     */
    @Deprecated
    public boolean startQueue(String queueName, int otherNode);

    /**
     * Starts a queue on a node in the cluster.
     *
     * @param queueName  Identifies the queue.
     * @param nodeId The ID of the node where running the queue is enabled.  May be "*" for all nodes
     *               or "~" for this node. Otherwise, use the clipboard ID of the corresponding
     *               Pega-RULES-NodeType instance.
     * @return true if the agent was successfully started, false if was already running.
     */
    public Boolean startQueue(String queueName, String nodeId);

    /**
     * Starts a set of queues on a node in the cluster.
     *
     * @param queueNames  A set of queue names to start.
     * @param nodeId The ID of the node where running the queues is enabled.  May be "*" for all nodes
     *               or "~" for this node. Otherwise, use the clipboard ID of the corresponding
     *               Pega-RULES-NodeType instance.
     * @param requestor Identifies the requestor starting the queues.
     * @return A string containing the names of the queues started, separated by commas.  Names are surrounded by
     *         single quotes, as in the following example: 'DQ-Date','DQ-Date!'.
     */
    public String startQueue(Set<String> queueNames, String nodeId, String requestor);

    /**
     * Starts a queue on nodes of type EXTERNAL_GROUP to which broadcasts are enabled.
     *
     * @param queueName Identifies the queue.
     * @return true.
     */
    public boolean startQueue(String queueName);

    /**
     * Stops agents on nodes other than this one.
     *
     * @param queueName  Queue we're interested in stopping
     * @param otherNode  true: stop all other servers, false:
     * @return  Returns true if at least one agent is stopped,
     *                   false if all listeners were already stopped.
     * @deprecated Use terminateQueue(String queueName, String nodeId) instead.
     */
    @Deprecated
    public boolean terminateQueue(String queueName, int otherNode);

    /**
     * Stops agents on the specified nodes.
     *
     * @param queueName  Queue we're interested in stopping.
     * @param nodeId The ID of the node where running the queue is disabled.  May be "*" for all nodes
     *               or "~" for this node. Otherwise, use the clipboard ID of the corresponding
     *               Pega-RULES-NodeType instance.
     * @return Returns true if at least one agent is stopped,
     *                   false if all listeners were already stopped.
     */
    public Boolean terminateQueue(String queueName, String nodeId);

    /**
     * Stops a set of queues on a node in the cluster.
     *
     * @param queueNames  Queue we're interested in stopping.
     * @param nodeId The ID of the node where running the queue is disabled.  May be "*" for all nodes
     *               or "~" for this node. Otherwise, use the clipboard ID of the corresponding
     *               Pega-RULES-NodeType instance.
     * @param requestor Identifies the requestor stopping the queues.
     * @return A string describing the queues that were stopped.
     */
    public String terminateQueue(Set<String> queueNames, String nodeId, String requestor);

    /**
     * Stops agents enabled for broadcasts.
     *
     * @param queueName  Queue you're interested in stopping.
     * @return Returns true if at least one agent is stopped,
     *                   false if all listeners were already stopped.
     */
    public boolean terminateQueue(String queueName);

    /**
     * Returns whether this server is enabled as a listener for the specified queue.
     *
     * @param queueName Queue we're interested in.
     * @param nodeType  Node type you want to check for.
     * @return True if the queue is enabled for the specified node type.
     */
    public boolean isQueueEnabled(String queueName, int nodeType);

    /**
     * Returns a java.util.List containing a java.util.Map for every node type and whether
     * each queue is enabled for that node type.  The key to the map is the integer node type
     * (1,2,4,8,16) and the value is true if the queue is enabled for that node type.
     *
     * @param queueName Queue we're interested in.
     * @return Returns a List containing a Map for every node type (1,2,4,8,16) and whether the queue is
     *         enabled for that node type.
     */
    public java.util.List checkQueuesEnabled(String queueName);

    /**
     * Return a list containing the agent names for every agent.
     * @return A list containing the agent names for every agent.
     */
    public java.util.List getAgentNames();

    /**
     * Return a list of the queues corresponding to this agent.
     * @param aAgentName name of the agent.
     * @return List of the queues.
     */
    public java.util.List getQueues(String aAgentName);

    /**
     * Return a map for the queue specified by aQueueName that is used to create a
     * ClipboardPage of the agent's queue information.
     * @param aQueueName name of the agent's queue.
     * @param aNodeType integer used to specify the node type.  Can be -1, 1, 2, 4, 8, or 16
     * @return String to Object Map of the queue information
     */
    public StringMap getQueue(String aQueueName, int aNodeType);

    /**
     * Restart all agents on this server for the specified queue if the agent is listed on the
     * same node as this queue processes against. If an agent is stopped and started it will release
     * all the records the agent has reserved in the process queue.
     *
     * @param queueName  Queue we're interested in stopping.
     * @param otherNode  true: don't process listeners on this server, false: process all servers
     * @return  Returns true if any listeners were stopped, false if all listeners were already stopped.
     */
    public boolean restartQueue(String queueName, int otherNode);

    /**
     * Restart all agents on this server for the queue name specified regardless of node.
     *
     * @param queueName name of queue wanting to be restarted.
     * @return Returns true if any listeners were stopped, false if all listeners were already stopped.
     */
    public boolean restartQueue(String queueName);

    /**
     * Used to get agent details of the agent specified by the agent URI (RULE-AGENT PEGA-AA XXXXXX) and node ID.
     * @param agentURI The ID of the agent for which you want to find the agent details for the node.
     * @param nodeID The ID of node where the agent is running.
     * @return Returns agent details for the agent Map<String, Object> or returns null if there are any anomalies.
     */
    public Map<String, Object> getAgentDetails(String agentURI, String nodeID);

    /**
     * Retrieve the schedule's execution pattern: Periodic/ Standard/ Day Of Week/ Day Of Month/ Last Day Of Month.
     * This method also evaluates "multiple schedules scenario" and will return corresponding execution pattern only if the active day monthly schedule is present.
     * @param agentId Agent URI e.g RULE-AGENT PEGA-AA AB240217-11D2-4667-6DAA-6E1AC0A60783
     * @param latestUpdatePage This page might have an updated schedule which needs to be considered here
     * @return Returns execution pattern if found.
     */
    public String getScheduleExecutionPattern(String agentId, ClipboardPage latestUpdatePage);

    /**
     * Returns the status of the agent among the following: RUNNING, IDLE, NOT_ENABLED, STOPPING_SOON, STOPPED, PAUSED, UNKNOWN
     * @param agentURI For which you want to get the status
     * @param nodeID The node for which you want the status for the specified agent
     * @return A String value containing the following agent status: RUNNING, IDLE, NOT_ENABLED, STOPPING_SOON, STOPPED, PAUSED, UNKNOWN
     */
    public String getAgentStatus(String agentURI, String nodeID);

    /**
     * Used to get agent details of the agent specified by the agent URI(RULE-AGENT PEGA-AA XXXXXX) and node ID and node name
     * @param agentURI The ID of the agent for which you want to find the agent details for the node.
     * @param nodeName The name of the node for this agent.
     * @param onNodeID The ID of that node.
     * @return Returns agent details for the agent Map<String, Object> or returns null if there are any anomalies.
     */
    public Map<String, Object> getAgentDetailsForNode(String agentURI, String nodeName, String onNodeID);

    /**
     * Used to get the agent info (IAgentInfo) of in a cluster
     * @return IAgentsInfoInCluster The agent entries for all the agents in a cluster.
     */
    public IAgentsInfoInCluster getAllAgentsDetails();

    /**
     * Used to get agent information of the agent specified by the agent URI(RULE-AGENT PEGA-AA XXXXXX) and node ID and node name
     * @param agentURI The ID of the agent for which you want to find the agent details for the node.
     * @param nodeName The name of the node for this agent.
     * @param onNodeID The ID of that node.
     * @return Returns IAgentInfo for the agent or returns null if there are any anomalies.
     */
    public IAgentInfo getAgentInfoForNode(String agentURI, String nodeName, String onNodeID);

     /**
     * Get number of running agents based on the agents in cluster Entries.
     * @return Returns the number of running agents.
     */
    public int getNumberOfRunningAgents();

    /**
     * Get number of agents whose next run time is later than now.
     * @return Returns the number of agents with their next run time set in the future.
     */
    public int getNumberOfAgentsWithNextRunStart();

    /**
     * Restarts a queue on the specified node.
     *
     * @param queueName queue we're interested in restarting.
     * @param nodeId The ID of the node where the queue is restarted.  May be "*" for all nodes
     *               or "~" for this node. Otherwise, use the clipboard ID of the corresponding
     *               Pega-RULES-NodeType instance.
     * @return the result of the restart.
     */
    public Boolean restartQueue(String queueName, String nodeId);

    /**
     * Used to get agent mode of the agent specified by the agent URI(RULE-AGENT PEGA-AA XXXXXX)
     * @param agentURI The ID of the agent for which you want to find the agent details for the node.
     * @param onNodeID The ID of that node.
     * @return Returns the type of the Agent either PLUSAGENT or PEGA.
     */
    public String getAgentMode(String agentURI, String onNodeID);

     /**
     * Checks if the old DAQ is present
     * and if so, then read the node-id of that node.
     * Read its Executer-Id attribute and get value from DistributedTask with same key.
     * Update this value in its pxInsNode attribute.
     * @param aThread the current thread
     */
    public void upgradeDAQsWithOlderNodeType(PRThread aThread);
}
