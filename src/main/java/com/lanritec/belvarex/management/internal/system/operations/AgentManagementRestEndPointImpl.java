package com.lanritec.belvarex.management.internal.system.operations;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.AgentManagementJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.AgentManagementRestJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.rest.AgentManagementJSONJobForRest;
import com.lanritec.belvarex.management.internal.system.operations.jobs.rest.AgentManagementJobForRest;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.AgentDetails;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IAgentManagementAPI;
import com.lanritec.belvarex.priv.management.api.IAgentManagementRestEndPoint;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Represents AgentManagement operations for rest
 * implementation
 *
 */
@SuppressWarnings("rawtypes")
public class AgentManagementRestEndPointImpl extends AbstractOperationsAPI implements IAgentManagementRestEndPoint {

    protected static final String ERRORMESSAGE = "Exception occured when trying to convert json data.";
    public static final String SEPERATOR = "|";
    ObjectMapper mapper = null;

    /**
     * Constructor
     *
     * @param aExecutor
     * @param aCurrentNodeID
     */
    public AgentManagementRestEndPointImpl(ClusterRemoteExecutor aExecutor, String aCurrentNodeID) {
        super(aExecutor, aCurrentNodeID);
        // One ObjectMapper per instance is reused for every JSON conversion in this class.
        mapper = new ObjectMapper();
    }

    private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(AgentManagementRestEndPointImpl.class);
	
	private static final String PERFORM_AGENT_OPERATION = "PerformAgentOperation";

	/**
	 * Stop an agent(s)
	 */
	@Override
	public PegaManagementResultBase<String> stopAgents(AgentDetails aAgentsDetails) {
		return performAgentOperationWrapper(aAgentsDetails, IAgentManagementAPI.AgentMgmt.stopAgents);
	}

	/**
	 * Runs the stop, start or restart agent operation either on a single node
	 * or, when the node id is "all", on all nodes.
	 *  
	 * @param aAgentsDetails
	 * @param aOperation
	 * @return
	 */
	private PegaManagementResultBase<String> performAgentOperationWrapper(AgentDetails aAgentsDetails, IAgentManagementAPI.AgentMgmt aOperation) {

		// Get NodeId from the request and check if single node or all nodes
		String nodeId = aAgentsDetails.getNodeId();
		// The literal "all", in any case, selects the cluster-wide path; any other value is
		// treated as a single node id.
		if("all".equalsIgnoreCase(nodeId)){
			return performAgentOperationOnAllNodes(aAgentsDetails, aOperation);
		} else {
			// Single node
			return performAgentOperationOnSingleNode(aAgentsDetails, nodeId, aOperation);
		}
	}

	@Override
	public PegaManagementResultBase<String> startAgents(AgentDetails aAgentsDetails) {
		return performAgentOperationWrapper(aAgentsDetails, IAgentManagementAPI.AgentMgmt.startAgents);
	}

	@Override
	public PegaManagementResultBase<String> restartAgents(AgentDetails aAgentsDetails) {
		return performAgentOperationWrapper(aAgentsDetails, IAgentManagementAPI.AgentMgmt.restartAgents);
	}
	
	private PegaManagementResultBase<String> performAgentOperationOnSingleNode(AgentDetails aAgentsDetails, String nodeId, 
			IAgentManagementAPI.AgentMgmt aOperation){
		
		String successMessage = String.format("Operation successful for agent operation %s on node %s for agent %s",
				aOperation.toString(), nodeId, aAgentsDetails);
		String errorMessage = String.format("Exception occurred for agent operation %s on node %s for agent %s",
				aOperation.toString(), nodeId, aAgentsDetails);
		
		//pass node id since we are looking to start , stop the agent on that node. 
		JobInformation<AgentManagementJobInput, JSONObject> jobInfo = getAgentManagementJobForRest(aAgentsDetails, aOperation);
		// Privilege and node id are checked first; the upgrade-allowance check runs only when that
		// passes. The first failure found is returned as the response.
		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, jobInfo, nodeId);
    	if(!validationResult.isPresent()) {
    		validationResult = validateAllowanceDuringUpgrade(PegaManagementStringResult.class, jobInfo);
    	}
		if(validationResult.isPresent()){
			return validationResult.get();
		}
		
		JSONObjectResultHandler resultHandler = new JSONObjectResultHandler(successMessage, 
					errorMessage, mCurrentNodeID, null, nodeId);

		return executeOnNode(jobInfo, nodeId, resultHandler);
		    
	}
	
	/**
	 * Get a tailored job input for agent(s) operations
	 * 
	 * @param aAgentsDetails
	 * @param aOperation
	 * @return
	 */
	protected JobInformation getAgentManagementJobForRest(AgentDetails aAgentsDetails, IAgentManagementAPI.AgentMgmt aOperation){
		
		JobInformation jobInformation = new JobInformation(AgentManagementJSONJobForRest.class,
				new AgentManagementRestJobInput(aOperation, aAgentsDetails));
		jobInformation.setOperation(aOperation);
		return jobInformation;
		
	}
	
	private PegaManagementResultBase<String> performAgentOperationOnAllNodes(AgentDetails aAgentsDetails, 
			IAgentManagementAPI.AgentMgmt aOperation){
		JobInformation<AgentManagementJobInput, JSONObject> jobInfo = getAgentManagementJobForRest(aAgentsDetails, aOperation);
		
		// The all-nodes path checks privilege but not a node id, since no single node is targeted.
		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilege(PegaManagementStringResult.class, jobInfo);
		if(!validationResult.isPresent()) {
			validationResult = validateAllowanceDuringUpgrade(PegaManagementStringResult.class, jobInfo);
		}
		if(validationResult.isPresent()){
			return validationResult.get();
		}
		
		MultiNodeJSONObjectResultHandler resultBinder = new MultiNodeJSONObjectResultHandler(mCurrentNodeID, null);
					
		return executeOnAllNodes(jobInfo, resultBinder);
	}
		
	/**
	 * Get the list of agents present on a node
	 * 
	 * @param aNodeId
	 * @return
	 */
	@Override
	public PegaManagementStringResult retrieveListOfAgents(String aNodeId) {
		PegaManagementStringResult result = new PegaManagementStringResult(); 
		try {
			JobInformation<AgentManagementJobInput, JSONObject> jobInfo = fetchAllAgentsJobInformation();
			validateAccess(jobInfo);
			
			// Access is validated before branching, so the all-nodes path builds its job again
			// only to execute it.
			if (isALLNodes(aNodeId)) {
				return retrieveListOfAgentsOnAllNodes();
			} else {
				// validate_NodeId reports a bad id by throwing OperationsValidationException,
				// which becomes a JSON error result in the catch below.
				validate_NodeId(aNodeId);
				JSONObjectResultHandler resultHandler = new JSONObjectResultHandler(
						"Successfully fetched the list of agent details on node : " + StringUtils.crossScriptingFilter(aNodeId),
						"Failed to fetch the agents list on nodeId: " + StringUtils.crossScriptingFilter(aNodeId)
								+ " for key: ",
						getCurrentNodeID(), null, aNodeId);
				PegaManagementStringResult pmsResult = executeOnNode(jobInfo, aNodeId, resultHandler);
				// Single-node results are regrouped by agent id too, so both paths return the same
				// shape.
				return categorizeResultFromJobByAgentId(pmsResult);
			} 
		} catch(OperationsValidationException e) {
			oLog.error(e.getMessage());
			result.setStatus(e.getStatus());
	    	result.setMessage(getErrorJSONMessage(e.getMessage(), e.getStatus().getHttpStatus()));
	    	return result;
		}
		
	}
	
	/**
	 * Get the list of agents present on all nodes that are of aNodeType type. 
	 * 
	 * @param aNodeId
	 * @param aNodeType
	 * @param aFilters
	 * @return PegaManagementResultBase of type String
	 */
	@Override
	public PegaManagementStringResult retrieveListOfAgents( String aNodeId, String aNodeType, Map<String, String> aFilters) {
		PegaManagementStringResult result = new PegaManagementStringResult();
		try {
			JobInformation<AgentManagementJobInput, JSONObject> jobInfo = fetchAllAgentsJobInformation();
			
			// A present Optional carries a ready failure result, either from the access check or
			// because the node type is not classified in the cluster.
			Optional<PegaManagementStringResult> validationResult = validateAccessAndIfNodeTypeIsClassifiedInCluster(
					PegaManagementStringResult.class, jobInfo, aNodeId, aNodeType);
			
			if(validationResult.isPresent()){
				return validationResult.get();
			}
			
			// The node type is passed as the node identifier for selecting which nodes the job
			// runs on.
			result = retrieveListOfAgentsOnNodeType(jobInfo, aNodeType);
		} catch(OperationsValidationException e){
			oLog.error(e.getMessage());
			result.setStatus(e.getStatus());
	    	result.setMessage(getErrorJSONMessage(e.getMessage(), e.getStatus().getHttpStatus()));
		}
		
		return result;
	}
	
	PegaManagementStringResult retrieveListOfAgentsOnNodeType(JobInformation aJobInfo, String aNodeIdentifier) throws OperationsValidationException{
		  
		MultiNodeJSONObjectResultHandler resultHandler = new MultiNodeJSONObjectResultHandler(getCurrentNodeID(), null);
		
		PegaManagementStringResult selectedNodesResult = executeOnSelectedNodes(
				aNodeIdentifier, aJobInfo, resultHandler);
		
		return categorizeResultFromJobByAgentId(selectedNodesResult);
	}
	
	/**
	 * Get the list of attributes of a particular agent on a particular node
	 * 
	 * @param aAgentsDetails
	 * @return
	 */
	@Override
	public PegaManagementStringResult retrieveAgentDetail(AgentDetails aAgentsDetails) {
		PegaManagementStringResult result = new PegaManagementStringResult(); 
		try {
			String aNodeId = aAgentsDetails.getNodeId();
			JobInformation<AgentManagementRestJobInput, JSONObject> jobInfo = getAgentDetailJob(aAgentsDetails);
			
			validateAccess(jobInfo);
			
			if (isALLNodes(aNodeId)) {
				return retrieveAgentOnAllNodes(aAgentsDetails);
			} else {
				validate_NodeId(aNodeId);
				
				String successMessage = String.format("Successfully fetched agent details on node %s for agent %s", aNodeId,
						aAgentsDetails);
				String errorMessage = String.format("Exception occurred whilte fetching agent on node %s for agent %s",
						aNodeId, aAgentsDetails);
				
				JSONObjectResultHandler resultHandler = new JSONObjectResultHandler(
						successMessage, errorMessage, mCurrentNodeID, null, aNodeId);
				PegaManagementStringResult interim = executeOnNode(jobInfo, aNodeId, resultHandler);
				return categorizeResultFromJobByAgentId(interim);
			}
		} catch(OperationsValidationException e){
			oLog.error(e.getMessage());
			result.setStatus(e.getStatus());
	    	result.setMessage(getErrorJSONMessage(e.getMessage(), e.getStatus().getHttpStatus()));
	    	return result;
		}
	}
	
	private JobInformation<AgentManagementRestJobInput, JSONObject> getAgentDetailJob(AgentDetails aAgentsDetails){
		JobInformation jobInfo = new JobInformation(AgentManagementJobForRest.class, new AgentManagementJobInput(
				IAgentManagementAPI.AgentMgmt.agentDetailsRest, aAgentsDetails.getAgentName(), aAgentsDetails.getRulesetName()));
		jobInfo.setOperation(IAgentManagementAPI.AgentMgmt.agentDetailsRest);
		return jobInfo;
	}
	
	private PegaManagementStringResult retrieveAgentOnAllNodes(AgentDetails aAgentsDetails) throws OperationsValidationException{
		JobInformation<AgentManagementRestJobInput, JSONObject> jobInfo = getAgentDetailJob(aAgentsDetails);

		// Only privilege is checked here; upgrade allowance is not checked for the read-only
		// detail lookup.
		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilege(PegaManagementStringResult.class, jobInfo);
		if (validationResult.isPresent()) {
			return validationResult.get();
		}
		
		MultiNodeJSONObjectResultHandler resultBinder = new MultiNodeJSONObjectResultHandler(mCurrentNodeID, null);
		
				
		PegaManagementStringResult allNodesResult = executeOnAllNodes(jobInfo, resultBinder);
		
		return categorizeResultFromJobByAgentId(allNodesResult);
	}
	
	@SuppressWarnings({ "unchecked" })
	PegaManagementStringResult retrieveListOfAgentsOnAllNodes() throws OperationsValidationException {
		
		JobInformation<AgentManagementJobInput, JSONObject> jobInfo = fetchAllAgentsJobInformation();
		
		MultiNodeJSONObjectResultHandler resultHandler = new MultiNodeJSONObjectResultHandler(getCurrentNodeID(), null);
		
		PegaManagementStringResult allNodesResult = executeOnAllNodes(jobInfo, resultHandler);
		return categorizeResultFromJobByAgentId(allNodesResult);
			
	}

	/**
	 * Generates a JSON of AgentDetailsJSONsArr categorised by the agent Id
	 * 
	 * @param aPegaManagementStringResult
	 * @return
	 * @throws OperationsValidationException
	 */
	public PegaManagementStringResult categorizeResultFromJobByAgentId(PegaManagementStringResult aPegaManagementStringResult)
			throws OperationsValidationException {
		
		String jsonData = null;
		
		// When the job did not succeed, the JSON payload sits in the message rather than the
		// result, so the source is picked by status; setFinalResultAppropriately writes it back to
		// the same slot.
		if(aPegaManagementStringResult.getStatus() != PegaManagementResultBase.Status.SUCCESS ) {
			jsonData = aPegaManagementStringResult.getMessage();
		} else {
			jsonData = aPegaManagementStringResult.getResult();
		}
		
		// The payload is parsed twice: once as the outer envelope that is returned, and once as a
		// plain map that is walked to collect agents. A payload that fails to parse throws
		// OperationsValidationException with status FAIL.
		JSONObject allNodesJson = (JSONObject) convertJsonStringToDesiredObject(jsonData, new TypeReference<JSONObject>() {
		});
		//Function to populate json object to map
		Map<String, Map<String, JSONObject>> resultMap = populateJSONDataToMap(jsonData);
		
		// When no agent entries were found, the envelope is returned as parsed, so its
		// "data.result" keeps its original per-node shape. Otherwise that shape is replaced by the
		// flat list grouped by agent id. The replacement assumes the envelope has a "data" object.
		if (!resultMap.isEmpty()) {
			JSONArray agentDetailsJSON = convertAgentDetailsMapToJsonArray(resultMap);
			((Map) allNodesJson.get("data")).put("result", agentDetailsJSON);
		}
		
		aPegaManagementStringResult = setFinalResultAppropriately(aPegaManagementStringResult, allNodesJson.toJSONString());
		
		return aPegaManagementStringResult;
	}
	
	/**
	 * FUnction sets the result appropriately according to the response received
	 * 
	 * @param aAllNodesResult
	 * @param aResult
	 * @return
	 */
	protected PegaManagementStringResult setFinalResultAppropriately(PegaManagementStringResult aAllNodesResult,String aResult){
		if (aAllNodesResult.getStatus() != PegaManagementResultBase.Status.SUCCESS) {
			aAllNodesResult.setMessage(aResult);
		} else {
			aAllNodesResult.setResult(aResult);
		}
		return aAllNodesResult;
	}
	
	/**
	 * This function converts json object to a Map which 
	 * has key concatenation of agentName and ruleSet
	 * 
	 * @param aJsonData
	 * @return
	 * @throws OperationsValidationException
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Map<String, JSONObject>> populateJSONDataToMap(String aJsonData)
			throws OperationsValidationException {
		Map<String, Map<String, JSONObject>> finalMap = new HashMap<>();
		Map<String, Object> resultMap = (Map<String, Object>) convertJsonStringToDesiredObject(aJsonData,
				new TypeReference<Map<String, Object>>() {
				});
		categorizeJsonDataByAgentId(resultMap, null, finalMap);
		return finalMap;
	}
	
	/**
	 * Categorise the jsondata by agent id into a map
	 * 
	 * @param jsonData
	 * @param aNodeId
	 * @param aFinalMap
	 */
	@SuppressWarnings("rawtypes")
	private void categorizeJsonDataByAgentId(Object jsonData, String aNodeId, Map aFinalMap) {
		// Jackson parses JSON objects into LinkedHashMap, a subclass of HashMap, and JSON arrays
		// into ArrayList, so these instanceof checks cover every container. Scalars are skipped.
		if(jsonData != null && jsonData instanceof HashMap) {
            Object nodeId = ((Map)jsonData).get("nodeId");
            // A map holding "nodeId" sets the node for everything below it. The key is removed
            // first so that the recursive call on the same map takes the "name" or iterate branch
            // instead of looping forever.
            if(nodeId!=null) {
                ((Map)jsonData).remove("nodeId");
                // continue with the node id taken from this level
                categorizeJsonDataByAgentId((Map)jsonData, (String)nodeId, aFinalMap);  
            } else if(((Map)jsonData).get("name")!=null) {
            	//add node id into agent details  
            	addAgentDetailsToMap((Map)jsonData,aFinalMap,aNodeId);
            } else {
            	Iterator it = ((Map) jsonData).entrySet().iterator();  
                while(it.hasNext()){
                    Map.Entry objInMap = (Map.Entry)it.next();
                    categorizeJsonDataByAgentId(objInMap.getValue(),aNodeId,aFinalMap);
                }
            }
        } else if(jsonData!=null && jsonData instanceof ArrayList){
            for(Object objInList : (ArrayList)jsonData){
            	categorizeJsonDataByAgentId(objInList,aNodeId,aFinalMap);
        	}
    	}
	}
	
	/**
	 * Function helper to aid the recursive iterating function to populate agent details map
	 * to final map. The key is the agent id, and the value maps the node id
	 * to the agent details json.
	 * 
	 * @param aJsonData
	 * @param aFinalMap
	 * @param aNodeId
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addAgentDetailsToMap(Map aJsonData, Map<String, Map<String, JSONObject>> aFinalMap,
			String aNodeId) {
		// Agent id is name and rule set joined by "|", for example "Pega-Batch|Pega-RULES". A
		// missing field shows up as the text "null". The same agent on several nodes lands under
		// one key.
		String agentId = aJsonData.get("name") + SEPERATOR + aJsonData.get("rule_set");
		Map<String, JSONObject> agentDetails = aFinalMap.get(agentId);
		// One entry per node for each agent id. A second record for the same agent and node
		// replaces the first.
		if(agentDetails!=null) {
			agentDetails.put(aNodeId, new JSONObject(aJsonData));				
		} else {
			agentDetails = new HashMap<>();
			agentDetails.put(aNodeId, new JSONObject(aJsonData));				
			aFinalMap.put(agentId, agentDetails);
		}
	}

	/**
	 * Function helper that converts the json string to the desired
	 * object
	 * 
	 * @param aJsonData
	 * @param aTypeReference
	 * @return
	 * @throws OperationsValidationException
	 */
	protected Object convertJsonStringToDesiredObject(String aJsonData, TypeReference aTypeReference)
			throws OperationsValidationException {
		Object referencedObject = null;
		try {
			referencedObject = mapper.readValue(aJsonData, aTypeReference);
		} catch (IOException e) {
			oLog.debug(ERRORMESSAGE);
			throw new OperationsValidationException(
					PegaManagementResultBase.Status.FAIL,
					ERRORMESSAGE);
		}
		return referencedObject;
	}

	/**
	 * This function takes a map and returns a json array consisting of the converted map
	 * 
	 * @param aFinalMap
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected JSONArray convertAgentDetailsMapToJsonArray(Map<String, Map<String, JSONObject>> aFinalMap) {
		JSONArray finalJsonArr = new JSONArray();
		Iterator<Map.Entry<String, Map<String, JSONObject>>> it = aFinalMap.entrySet().iterator();
		while (it.hasNext()) {
			JSONObject finalJson = new JSONObject();
			Map.Entry<String, Map<String, JSONObject>> next = it.next();
			String agentId = next.getKey();
			JSONObject agentInfo = new JSONObject();
			// Each element has the form {"agent_info": {"agent_id": "name|ruleset", "instances":
			// [...]}}, with one instance per node. Order follows HashMap iteration and is not
			// stable.
			agentInfo.put("agent_id", agentId);

			agentInfo.put("instances", populateNodeIdIntoAgentDetailsJSON(next.getValue()));
			finalJson.put("agent_info", agentInfo);
			finalJsonArr.add(finalJson);
		}
		return finalJsonArr;
	}

	/**
	 * This function returns a json array for the instances key in which it adds the nodeId to the
	 * existing agent details json object
	 * 
	 * @param aValue
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private JSONArray populateNodeIdIntoAgentDetailsJSON(Map<String, JSONObject> aValue) {
		JSONArray jsonArr = new JSONArray();
		Iterator<Map.Entry<String, JSONObject>> it = aValue.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, JSONObject> next = it.next();
			String nodeId = next.getKey();
			JSONObject agentDetails = next.getValue();
			
			// Add the node id to a copy of the agent details
			JSONObject cloneAgentDetails = (JSONObject) agentDetails.clone();
			cloneAgentDetails.put("node_id", nodeId);
			jsonArr.add(cloneAgentDetails);
		}
		return jsonArr;
	}

	/**
	 * Get the job information that fetches all agents on a node
	 * 
	 * @return the job information for fetching all agents
	 */
	protected JobInformation<AgentManagementJobInput, JSONObject> fetchAllAgentsJobInformation() {
		JobInformation jobInfo = new JobInformation(AgentManagementJobForRest.class,
				getJobInput(null, IAgentManagementAPI.AgentMgmt.getAllAgentsInfoForNode));
		jobInfo.setOperation(IAgentManagementAPI.AgentMgmt.getAllAgentsInfoForNode);
		return jobInfo;

	}
	
	AgentManagementJobInput getJobInput(Map<String, ArrayList<AgentDetails>> agentsListByNode, SystemOperation operation){
		return new AgentManagementJobInput(operation, agentsListByNode);
	}
	
}
