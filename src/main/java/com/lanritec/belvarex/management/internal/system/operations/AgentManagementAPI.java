/*
 * Runs agent operations across cluster nodes. Start, stop and restart requests are grouped by node
 * id and sent as an AgentManagementJob through the remote executor handed to the base class, and
 * each node's JSON reply is checked for a non-empty "result" array of failed agents. The agent
 * list and agent mode are fetched the same way from one node; the mode is read locally first.
 * Tracing checks the agent's status, marks its agent info for tracing, optionally triggers a run,
 * then polls that info until a batch requestor id appears or a time limit is reached. The query,
 * tracing and node-classification methods call checkSecurity before doing any work.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.AgentManagementJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.AgentTracingJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AgentManagementJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AgentTracingJob;
import com.lanritec.belvarex.management.nodeclassification.NodeClassificationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.AgentDetails;
import com.lanritec.belvarex.priv.management.api.IAgentManagementAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.AgentUtils;
import com.lanritec.belvarex.pub.context.IAgentInfo;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.async.AgentTracingUtils;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;
import com.lanritec.platform.servicediscovery.internal.Member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class AgentManagementAPI extends AbstractManagementAPI implements IAgentManagementAPI
{

	/**
	 * Registration with ModuleVersion happens when the class is initialized, before any instance
	 * exists.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: AgentManagementAPI.java 207880 2016-08-17 15:17:36Z jdoe $");

	private static final LogHelper O_LOG = new LogHelper(AgentManagementAPI.class);
	
	/**
	 * Used twice for next-run tracing: as the furthest ahead an agent's next run may be, and as
	 * the polling time limit.
	 */
	static final long MAX_WAIT_TIME_FOR_TRACE_NEXT_RUN = TimeUnit.MINUTES.toMillis(30);
	
	/**
	 * Polling limit for trace-now; with the 1-second interval below this allows at most 60 sleeps.
	 */
	static final long MAX_WAIT_TIME_FOR_TRACE_NOW = TimeUnit.MINUTES.toMillis(1);
	
	/**
	 * Polling interval for next-run tracing; against the 30-minute limit this allows at most 180
	 * sleeps.
	 */
	static final long SLEEP_TIME_FOR_CHECKING_REQUESTOR_ID_TRACE_NEXT_RUN = TimeUnit.SECONDS.toMillis(10);
	
	static final long SLEEP_TIME_FOR_CHECKING_REQUESTOR_ID_TRACE_NOW = TimeUnit.SECONDS.toMillis(1);
	
	public static final String PERFORM_AGENT_OPERATION = "PerformAgentOperation";

	/**
	 * The three utilities are set only through the constructor, so callers such as getInstance or
	 * a test decide which implementations are used.
	 */
	private AgentUtils mAgentUtils = null;
	
	private AgentTracingUtils mAgentTracingUtils = null;
	
	private NodeClassificationUtils mNodeClassificationUtils = null;
	
	AgentManagementAPI(AgentUtils aAgentUtils, AgentTracingUtils aAgentTracingUtils, NodeClassificationUtils aNodeClassificationUtils, ClusterRemoteExecutor executor)
	{
		super(executor);
		mAgentUtils = aAgentUtils;
		mAgentTracingUtils = aAgentTracingUtils;
		mNodeClassificationUtils = aNodeClassificationUtils;
	}
	
	/**
	 * Builds a new instance on every call from the current session's utilities and the cluster
	 * adapter; nothing is cached between calls.
	 */
	static IAgentManagementAPI getInstance()
	{
		return new AgentManagementAPI(PREngineProvider.getSession().getAgentUtils(), PREngineProvider.getSession().getAgentTracingUtils(), PREngineProvider.getSession().getNodeClassificationUtils(),
		        PRModulesProvider.get().getClusterRemoteExecutionAdapter());
	}
	
	/**
	 * agentsListByNode may be null, as when getAllAgentsInfoForNode asks for a node's full agent
	 * list.
	 */
	AgentManagementJobInput getJobInput(Map<String, ArrayList<AgentDetails>> agentsListByNode,
			SystemOperation operation)
	{
		return new AgentManagementJobInput(operation, agentsListByNode);
	}

	/**
	 * Visits every node even after a failure, so each failing node gets logged; the result is true
	 * only if all nodes succeed, and true for an empty map.
	 */
	boolean processResult(Map<String, ResultFromOneNode<JSONObject>> resultFromNodes)
	{
		boolean result = true;
		Set<String> nodes = resultFromNodes.keySet();
		for(String node: nodes)
		{
			if(!processResultForNode(resultFromNodes.get(node), node))
			{
				result = false;
			}
		}
		return result;
	}
	
	boolean processResultForNode(ResultFromOneNode<JSONObject> resultFromOneNode, String nodeId)
	{
		// A node whose remote job failed counts as a failure without its result object being read.
		if(!resultFromOneNode.isOperationSuccess())
		{
		      O_LOG.error("Remote job did not succeed for the node " + nodeId + ". Please check the logs on this node for details.");
		      return false;
		}
		return processResultObject(resultFromOneNode.getResultObject());
	}
	
	/**
	 * Expects "result" to be a JSONArray of failed agents; an empty array means success. With two
	 * entries, two error lines are logged and false is returned.
	 */
	boolean processResultObject(JSONObject jsonObject)
	{
		JSONArray result = (JSONArray) jsonObject.get("result");
		boolean isSuccess = result.isEmpty();
		if(!isSuccess)
		{
			for(Object object: result)
			{
				JSONObject failedObject = (JSONObject) object;
				O_LOG.error("operation failed on the node, " + failedObject.get("pySelectedNode") + " for agent " + failedObject.get("pyRuleSet") + ":" + failedObject.get("pyName"));
			}
		}
		return isSuccess;
	}

	/**
	 * Groups agents by node id while keeping input order within each node; for example A and B on
	 * n1 and C on n2 give {n1:[A,B], n2:[C]}. Duplicate entries are kept.
	 */
	Map<String, ArrayList<AgentDetails>> getAgentsListByNode(List<AgentDetails> agentsList)
	{
		Map<String, ArrayList<AgentDetails>> agentsByNode = new HashMap<String, ArrayList<AgentDetails>>();
		for(AgentDetails agent: agentsList)
		{
			addAgentToMap(agentsByNode, agent.getNodeId(), agent);
		}
		return agentsByNode;
	}

	private void addAgentToMap(Map<String, ArrayList<AgentDetails>> agentsByNode, String nodeId, AgentDetails agent)
	{
		if(agentsByNode.containsKey(nodeId))
		{
			agentsByNode.get(nodeId).add(agent);
		}
		else
		{
			// The list is created the first time a node id is seen, and the agent is then added by
			// the same path as later agents.
			agentsByNode.put(nodeId, new ArrayList<AgentDetails>());
			agentsByNode.get(nodeId).add(agent);
		}
	}
	
	/**
	 * The map's key set picks the nodes to run on, and the one job input carrying the whole map is
	 * attached to that job.
	 */
	boolean performAgentOperation(List<AgentDetails> agentsList, SystemOperation operation)
	{
		Map<String, ArrayList<AgentDetails>> agentsListByNode = getAgentsListByNode(agentsList);
	    JobInformation<AgentManagementJobInput, JSONObject> jobInfo = new JobInformation<AgentManagementJobInput, JSONObject>(AgentManagementJob.class, getJobInput(agentsListByNode, operation));
	    jobInfo.setOperation(operation);
	    Map<String, ResultFromOneNode<JSONObject>> resultFromNodes = executeOnSelectedNodes(agentsListByNode.keySet(), jobInfo);
	    return processResult(resultFromNodes);
	}

	void checkAgentNextRunStartTime(String aAgentName, String aAgentRuleset, String aNodeID)
	{
		IAgentInfo agentInfo = mAgentUtils.getAgentInfoForNode(aAgentRuleset, aAgentName, aNodeID);
		// A missing agent info, or any status other than "Running", is rejected before the
		// schedule is looked at.
		if(agentInfo == null || !isAgentRunning(agentInfo))
		{
			throw new SystemOperationsException("Agent is either stopped or in exception");
		}
		Date agentNextRunStart = agentInfo.getNextRunStart();
		// A null next-run time passes the check, so tracing can still be scheduled for such an
		// agent.
		if(agentNextRunStart != null)
		{
			// For example, a next run 45 minutes away fails because 45 is at least 30, while one
			// 29 minutes away passes.
			if(agentNextRunStart.getTime() - System.currentTimeMillis() >= MAX_WAIT_TIME_FOR_TRACE_NEXT_RUN)
			{
				throw new SystemOperationsException("Agent next run start is more than " + TimeUnit.MINUTES.convert(MAX_WAIT_TIME_FOR_TRACE_NEXT_RUN, TimeUnit.MILLISECONDS)
						+ "mins from now");
			}
		}
	}
	
	/**
	 * Returns at once, with no sleep, if the first lookup already carries a requestor id.
	 * Otherwise each pass sleeps, re-reads the agent info and runs the continuation checks.
	 */
	String getAgentRequestorIDThroughPolling(String aAgentName, String aAgentRuleset, String aNodeID, boolean isTraceNow) throws InterruptedException
	{
		long maxWaitTime = getMaxWaitTimeToGetAgentRequestor(isTraceNow);
		long sleepTime = getSleepTimeToGetAgentRequestor(isTraceNow);
		IAgentInfo agentInfo = mAgentUtils.getAgentInfoForNode(aAgentRuleset, aAgentName, aNodeID);
		if(agentInfo == null)
		{
			throw new SystemOperationsException("Unable to trace agent since agent info could not be found");
		}
		long elapsedTime = 0;

		// The continuation checks run before this condition is tested again. On the pass that
		// reaches the limit, the call throws even if the refreshed info now has an id.
		while(agentInfo.getBatchRequestorIDForTracing() == null)
		{
			Thread.sleep(sleepTime);
			// Only sleep time is counted, so time spent in lookups is extra and the real wait can
			// run past maxWaitTime.
			elapsedTime += sleepTime;
			agentInfo = mAgentUtils.getAgentInfoForNode(aAgentRuleset, aAgentName, aNodeID);
			checkIfPollingCanBeContinued(agentInfo, isTraceNow, maxWaitTime, elapsedTime);
		}
		return agentInfo.getBatchRequestorIDForTracing();
	}
	
	/**
	 * Checks run in order: missing info, stopped agent, cleared tracing flag, then the time limit.
	 * Each failure throws.
	 */
	void checkIfPollingCanBeContinued(IAgentInfo agentInfo, boolean isTraceNow, long maxWaitTime, long elapsedTime)
	{
		if(agentInfo == null)
		{
			throw new SystemOperationsException("Unable to trace agent since agent info could not be found");
		}
		checkIfAgentIsStopped(agentInfo);
		String rulesetName = agentInfo.getRuleset();
		String agentName = agentInfo.getAgent();
		String nodeId = agentInfo.getNode();
		// A cleared flag means the scheduled tracing was reset while polling was in progress, so
		// waiting longer cannot produce an id.
		if(!isTracingScheduled(agentInfo, isTraceNow))
		{
			throw new SystemOperationsException("Unable to trace agent " + rulesetName + ":" + agentName + " on node " + nodeId + " as the scheduled tracer information was reset.");
		}
		if(elapsedTime >= maxWaitTime)
		{
			// Only the timeout path clears the tracing fields before throwing, so the agent is no
			// longer marked for tracing.
			mAgentTracingUtils.resetTracingFieldsInAgentInfo(agentName, rulesetName, nodeId);
			throw new SystemOperationsException("Unable to find agent requestor within " + TimeUnit.MILLISECONDS.toMinutes(maxWaitTime) + " minute(s)");
		}
	}
	
	long getSleepTimeToGetAgentRequestor(boolean isTraceNow)
	{
		if(isTraceNow)
		{
			return SLEEP_TIME_FOR_CHECKING_REQUESTOR_ID_TRACE_NOW;
		}
		return SLEEP_TIME_FOR_CHECKING_REQUESTOR_ID_TRACE_NEXT_RUN;
	}
	
	long getMaxWaitTimeToGetAgentRequestor(boolean isTraceNow)
	{
		if(isTraceNow)
		{
			return MAX_WAIT_TIME_FOR_TRACE_NOW;
		}
		return MAX_WAIT_TIME_FOR_TRACE_NEXT_RUN;
	}
	
	/**
	 * Trace-now polling watches the trace-now flag and next-run polling watches the next-run flag,
	 * matching the flag set by scheduleTracingForAgent.
	 */
	boolean isTracingScheduled(IAgentInfo agentInfo, boolean isTraceNow)
	{
		if(isTraceNow)
		{
			return agentInfo.isTraceNow();
		}
		return agentInfo.isTraceNextRun();
	}

	/**
	 * Returns true only when every target node ran the job and reported no failed agents; the same
	 * holds for restart and start.
	 */
	@Override
	public boolean stopAgents(List<AgentDetails> agentsList)
	{
		logDebugMessage("Trying to execute stop agents job");
		return performAgentOperation(agentsList, IAgentManagementAPI.AgentMgmt.stopAgents);
	}

	@Override
	public boolean restartAgents(List<AgentDetails> agentsList)
	{
		logDebugMessage("Trying to execute restart agents job");
		return performAgentOperation(agentsList, IAgentManagementAPI.AgentMgmt.restartAgents);
	}

	@Override
	public boolean startAgents(List<AgentDetails> agentsList)
	{
		logDebugMessage("Trying to execute start agents job");
		return performAgentOperation(agentsList, IAgentManagementAPI.AgentMgmt.startAgents);
	}

	@Override
	public String getAllAgentsInfoForNode(String nodeId)
	{
		// The job input has no agent map because the whole node's agent list is requested.
		JobInformation<AgentManagementJobInput, JSONObject> jobInfo = new JobInformation<AgentManagementJobInput, JSONObject>(AgentManagementJob.class, getJobInput(null, IAgentManagementAPI.AgentMgmt.getAllAgentsInfoForNode));
		jobInfo.setOperation(IAgentManagementAPI.AgentMgmt.getAllAgentsInfoForNode);
		checkSecurity(jobInfo.getOperation());
		ResultFromOneNode<JSONObject> resultFromNode = executeOnOneNode(nodeId, jobInfo);
		if(resultFromNode.isOperationSuccess())
		{
			// Returns the remote "result" array serialized as a JSON string; a failed remote job
			// is logged and turned into an exception.
			return ((JSONArray)resultFromNode.getResultObject().get("result")).toJSONString();			
		}
		O_LOG.error("exception while fetching agents for the node " + nodeId);
		throw new SystemOperationsException("Unable to fetch agents info for the node " + nodeId);
	}
	
	@Override
	public String getAgentMode(AgentDetails agentDetails)
	{
		checkSecurity(IAgentManagementAPI.AgentMgmt.getAgentMode);
		// A null local mode means the mode is not known on this node, so the agent's own node is
		// asked instead.
		String agentModeFromCurrentNode = mAgentUtils.getAgentMode(agentDetails.getRulesetName(), agentDetails.getAgentName());
		if(agentModeFromCurrentNode == null)
		{
			return getAgentModeFromRemoteNode(agentDetails);
		}
		return agentModeFromCurrentNode;
	}
	
	/**
	 * Wraps the single agent in a one-node map so the same AgentManagementJob input format can be
	 * reused; the node's "result" is read as a String.
	 */
	String getAgentModeFromRemoteNode(AgentDetails agentDetails)
	{
		String nodeId = agentDetails.getNodeId();
		ArrayList<AgentDetails> agentsList = new ArrayList<AgentDetails>();
		agentsList.add(agentDetails);
		Map<String, ArrayList<AgentDetails>> agentsListByNode = new HashMap<String, ArrayList<AgentDetails>>();
		agentsListByNode.put(nodeId, agentsList);
		JobInformation<AgentManagementJobInput, JSONObject> jobInfo = new JobInformation<AgentManagementJobInput, JSONObject>(AgentManagementJob.class, getJobInput(agentsListByNode, IAgentManagementAPI.AgentMgmt.getAgentMode));
		jobInfo.setOperation(IAgentManagementAPI.AgentMgmt.getAgentMode);
		ResultFromOneNode<JSONObject> resultFromNode = executeOnOneNode(nodeId, jobInfo);
		if(resultFromNode.isOperationSuccess())
		{
			return (String)resultFromNode.getResultObject().get("result");
		}
		O_LOG.error("exception while fetching agent mode frome node " + nodeId);
		throw new SystemOperationsException("Unable to fetch agent mode for " + agentDetails);
	}

	@Override
    public Map<String, String> traceAgentNextRunAcrossCluster(String aAgentName, String aAgentRuleset) throws InterruptedException
    {
		checkSecurity(IAgentManagementAPI.AgentMgmt.traceAgentNextRunAcrossCluster);
        // The node is chosen by soonest upcoming run, then checked against the 30-minute window
        // before tracing is scheduled there.
        String nodeID = getNodeIdForNextEarliestRunAcrossCluster(aAgentName, aAgentRuleset);
        checkAgentNextRunStartTime(aAgentName, aAgentRuleset, nodeID);
        logDebugMessage("Attempting to schedule agent trace next run across cluster on node " + nodeID
              + " for agent " + aAgentRuleset + ":" + aAgentName);
        scheduleTracingForAgent(aAgentName, aAgentRuleset, nodeID, false);
    	Map<String, String> detailsOfNextRun = new HashMap<String, String>();
    	// The map has two keys: "nodeID" for the chosen node and "requestorID" from polling.
    	detailsOfNextRun.put("nodeID", nodeID);
    	detailsOfNextRun.put("requestorID", getAgentRequestorIDThroughPolling(aAgentName, aAgentRuleset, nodeID, false));
        return detailsOfNextRun;
    }

    String getNodeIdForNextEarliestRunAcrossCluster(String agentName, String rulesetName)
    {
    	return getNodeIdForNextEarliestRunAcrossCluster(agentName, rulesetName, getClusterMembersInfo());
    }
    
    Collection<Member> getClusterMembersInfo()
    {
    	// Cluster members are looked up from service discovery under a fixed service name.
    	return PRModulesProvider.get().getServiceDiscovery().getMembersByServiceName("pega");
    }
    
    /**
     * For example, n1 running with its next run in 5 minutes, n2 running in 2 minutes and n3
     * stopped gives n2. Overdue runs (zero or negative) are skipped. If no node qualifies, the id
     * stays blank and an exception is thrown.
     */
    String getNodeIdForNextEarliestRunAcrossCluster(String agentName, String rulesetName, Collection<Member> clusterMembersInfo)
    {
        String nextEarliestRunNodeId = "";
        long currentTime = System.currentTimeMillis();
        long earliestRunTimeFromNow = Long.MAX_VALUE;
        for (Member nodeInfo : clusterMembersInfo)
        {
            String nodeId = nodeInfo.getAttribute(ClusterMember.Attribute.NAME);
            IAgentInfo agentInfoForNode = mAgentUtils.getAgentInfoForNode(rulesetName, agentName, nodeId);
            if (agentInfoForNode != null && isAgentRunning(agentInfoForNode))
            {
                long nextRunFromNow = getTimeToNextRun(agentInfoForNode, currentTime);
                // The strict comparison against the Long.MAX_VALUE start means an agent with no
                // next-run time, which yields Long.MAX_VALUE, can never be chosen.
                if (nextRunFromNow > 0 && nextRunFromNow < earliestRunTimeFromNow)
                {
                    earliestRunTimeFromNow = nextRunFromNow;
                    nextEarliestRunNodeId = nodeId;
                }
            }
        }
        if(StringUtils.isBlank(nextEarliestRunNodeId))
        {
        	throw new SystemOperationsException("Agent " + rulesetName + ":" + agentName + " must be running on atleast one node.");

        }
        return nextEarliestRunNodeId;
    }

    /**
     * Returns milliseconds until the next run, negative if it is already past; a missing time
     * becomes Long.MAX_VALUE so the caller ignores that node.
     */
    private long getTimeToNextRun(IAgentInfo agentInfoForNode, long currentTimeInMillis)
    {
        Date nextRunStartTime = agentInfoForNode.getNextRunStart();
        if (nextRunStartTime != null)
        {
            return nextRunStartTime.getTime() - currentTimeInMillis;
        }
        else
        {
        	logDebugMessage("Unable to get next run start time for agent " + agentInfoForNode.getRuleset() + ":" + agentInfoForNode.getAgent() + " on node " + agentInfoForNode.getNode());
            return Long.MAX_VALUE;
        }
    }

    private boolean isAgentRunning(IAgentInfo agentInfoForNode)
    {
        // Exact, case-sensitive match; every other status counts as not running.
        return "Running".equals(agentInfoForNode.getAgentStatus());
    }

	@Override
    public String traceAgentNow(String aAgentName, String aAgentRuleset, String aNodeID, boolean traceSingleItem) throws InterruptedException
    {
		checkSecurity(IAgentManagementAPI.AgentMgmt.traceAgentNow);
        // A missing agent info is rejected here too, with the same stopped-agent message.
        checkIfAgentIsStopped(mAgentUtils.getAgentInfoForNode(aAgentRuleset, aAgentName, aNodeID));
        logDebugMessage("Attempting trace now on node " + aNodeID + " for agent " + aAgentRuleset + ":" + aAgentName);
        // Tracing is scheduled before the run is submitted, so a failed schedule throws and no run
        // is triggered.
        scheduleTracingForAgent(aAgentName, aAgentRuleset, aNodeID, true);
        runAgentNow(aAgentName, aAgentRuleset, aNodeID, traceSingleItem);
        // The requestor id comes from polling the agent info within the one-minute limit, not from
        // the submitted job.
        return getAgentRequestorIDThroughPolling(aAgentName, aAgentRuleset, aNodeID, true);
    }

    void checkIfAgentIsStopped(IAgentInfo agentInfo)
	{
    	// Passes only for a non-null info whose status is not "Stopped"; null and stopped both
    	// throw.
    	if(agentInfo != null && !isAgentStopped(agentInfo))
		{
			return;
		}
    	throw new SystemOperationsException("Agent is stopped. Cannot schedule trace for a stopped agent");
	}

    private boolean isAgentStopped(IAgentInfo agentInfo)
	{
		return "Stopped".equals(agentInfo.getAgentStatus());
	}

	void scheduleTracingForAgent(String agentName, String rulesetName, String nodeId, boolean isTraceNow)
	{
		// A false return is turned into an exception so callers never go on to poll for a trace
		// that was not scheduled.
		boolean traceScheduled = mAgentTracingUtils.scheduleTracingForAgent(agentName, rulesetName, nodeId, isTraceNow);
     	if(!traceScheduled)
    	{
    		throw new SystemOperationsException("Unable to schedule tracing for the agent " + rulesetName + ":" + agentName);
    	}
	}

	void runAgentNow(String aAgentName, String aAgentRuleset, String aNodeID, boolean traceSingleItem)
	{
		// 1 when tracing a single item, otherwise 0, passed to the tracing job as its queue-item
		// count.
		int numberOfQueueItemsToProcess = 0;
        if(traceSingleItem)
        {
        	numberOfQueueItemsToProcess = 1;
        }
        AgentTracingJobInput jobInput = new AgentTracingJobInput(aAgentRuleset, aAgentName, numberOfQueueItemsToProcess);
        JobInformation<AgentTracingJobInput, String> remoteJobInfo = new JobInformation<AgentTracingJobInput, String>(AgentTracingJob.class, jobInput);
        remoteJobInfo.setOperation(IAgentManagementAPI.AgentMgmt.traceAgentNow);
        // Submits the job to the one node without reading a result here; the trace's progress is
        // followed through getAgentRequestorIDThroughPolling.
        submitOnOneNode(remoteJobInfo, aNodeID);
	}

    /**
     * Same steps as traceAgentNextRunAcrossCluster, but the caller chooses the node and only the
     * requestor id is returned.
     */
    @Override
    public String traceAgentNextRun(String aAgentName, String aAgentRuleset, String aNodeID) throws InterruptedException 
    {
    	checkSecurity(IAgentManagementAPI.AgentMgmt.traceAgentNextRun);
        checkAgentNextRunStartTime(aAgentName, aAgentRuleset, aNodeID);
        logDebugMessage("Attempting to schedule agent trace next run on node " + aNodeID + " for agent "
                + aAgentRuleset + ":" + aAgentName);
        scheduleTracingForAgent(aAgentName, aAgentRuleset, aNodeID, false);
        return getAgentRequestorIDThroughPolling(aAgentName, aAgentRuleset, aNodeID, false);
    }
    
    @Override
    public void addNodeTypeAssociationsForAgents(final PRThread thread,final ClipboardProperty agentsProp) throws DatabaseException
    {
    	checkSecurity(IAgentManagementAPI.AgentMgmt.addNodeTypeAssociationsForAgents);
    	// The node-classification methods below only add a security check before passing their
    	// arguments to NodeClassificationUtils.
    	mNodeClassificationUtils.addNodeTypeAssociationsForAgents(thread, agentsProp);
    }

    @Override
	public ClipboardPage createDaqForNodeType(PRThread thread, ClipboardPage raq, String nodeType)
	{
    	checkSecurity(IAgentManagementAPI.AgentMgmt.createDaqForNodeType);
		return mNodeClassificationUtils.createDAQForNodeType(thread, raq, nodeType);
	}

	@Override
	public ClipboardPage associateAgentToNodeType(PRThread thread,String agentName, String nodeType, ClipboardPage raq)
	{
		checkSecurity(IAgentManagementAPI.AgentMgmt.associateAgentToNodeType);
		// The utility takes raq before the agent name and node type, in a different order from
		// this method's parameters.
		return mNodeClassificationUtils.associateAgentToNodeType(thread,raq, agentName, nodeType);
	}
    
    @Override
    public void populateAgentAndRulesetNames(PRThread thread, ClipboardProperty agentNamesWithRuleSetName) throws DatabaseException
    {
    	checkSecurity(IAgentManagementAPI.AgentMgmt.populateAgentAndRulesetNames);
    	mNodeClassificationUtils.populateAgentAndRulesetNames(thread, agentNamesWithRuleSetName);
    }
}
