/*
 * Exposes rule cache management operations as methods that each build a job input, wrap it in a
 * JobInformation tagged with an operation, validate the call and then run the job through the
 * inherited executor helpers. The operations are a cache summary, clearing the whole cache or one
 * rule, rule detail, a per-type summary, enabling the cache, and three reports. Every public
 * method keeps the same order: build the input, set the operation, check access (and the node id
 * for single-node calls), check the rule type and key where one is given, build a result handler,
 * and execute. When a validation step returns a present Optional, its result is returned at once
 * and no job runs. Single-node string calls use JSONObjectResultHandler, all-node calls use
 * MultiNodeJSONObjectResultHandler, and reports return bytes through
 * RuleCacheManagementAPIClosure.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.base.Optional;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.dto.CacheReportDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RuleCacheJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RuleCacheJobInput.RuleCacheOperation;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RuleCacheReportJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RuleCacheReportJobInput.RuleCacheReportName;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RuleCacheJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RuleCacheReportJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IRuleCacheManagementAPI;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import org.json.simple.JSONObject;

/**
 * This is API class for managing the Rule cache on a node
 * 
 */
class RuleCacheManagementAPI extends AbstractOperationsAPI implements IRuleCacheManagementAPI
{
	private static final String VERSION = ModuleVersion.register("$Id: RuleCacheManagementAPI.java 207880 2016-08-17 15:17:36Z JohnRoe $");

	public static final LogHelper O_LOG = new LogHelper(RuleCacheManagementAPI.class);

	/**
	 * Format templates with three slots, filled in order with node id, rule type and rule name by
	 * getRuleCacheDetail, each value first passed through crossScriptingFilter.
	 */
	public static final String RULE_CACHE_GET_FAILED = "Failed to retrieve rule cache detail on node %s, for rule type %s, rule name %s";
	public static final String RULE_CACHE_GET_SUCCESS = "Successfully retrieved rule cache detail on node %s, for rule type %s, rule name %s";

	/**
	 * Two slots, filled with the rule type and then the rule inskey by the single-node
	 * clearCache(nodeId, ruleInsKey).
	 */
	public static final String CLEAR_SPECIFIC_RULE_FAILURE = "Failed to retrieve rule cache, for rule type %s, rule inskey %s";
	public static final String CLEAR_SPECIFIC_RULE_SUCCESS = "Successfully cleared rule cache, for rule type %s, rule inskey %s";

	/**
	 * Fixed messages with no slots, so the single-node clear and enable results do not name the
	 * node.
	 */
	public static final String CLEAR_CACHE_FAILURE = "Failed to clear rule cache";
	public static final String CLEAR_CACHE_SUCCESS = "Successfully cleared rule cache";

	public static final String CACHE_ENABLE_SUCCESS = "Successfully enabled rule cache.";
	public static final String CACHE_ENABLE_FAILURE = "Failed to enable rule cache.";

	public static final String NODE_ID = "nodeID";
	public static final String CLEAR_RULE_CACHE = "clearRuleCache";
	public static final String CLEAR_RULE_FROM_CACHE = "clearRuleFromCache";
	public static final String ENABLE_CACHE = "enableCache";

	/**
	 * Messages passed to createInvalidInputResponse; INVALID_RULE_TYPE takes the rule type that
	 * the engine could not resolve.
	 */
	public static final String RULE_INSKEY_NAME_CANNOT_BE_BLANK = "Rule inskey cannot be blank";

	public static final String INVALID_RULE_TYPE = "The rule type, %s is invalid";

	/**
	 * Constructor for rule cache management API
	 * 
	 * @param executor
	 */
	RuleCacheManagementAPI(final ClusterRemoteExecutor executor)
	{
		super(executor);
	}

	/**
	 * The node id given here goes to the base class, which later supplies it through
	 * getCurrentNodeID to every result handler.
	 */
	RuleCacheManagementAPI(final ClusterRemoteExecutor executor, final String currentNodeID)
	{
		super(executor, currentNodeID);
	}

	/**
	 * The operation value picks what RuleCacheJob does; the report overload below takes a
	 * RuleCacheReportName instead, and Java selects between them by argument type.
	 */
	RuleCacheJobInput getJobInput(RuleCacheOperation operation)
	{
		return new RuleCacheJobInput(operation);
	}

	/**
	 * Pairs RuleCacheJob with its input; the JSONObject type argument is the result type the
	 * single-node and multi-node handlers receive.
	 */
	JobInformation<RuleCacheJobInput, JSONObject> getJobInfo(RuleCacheJobInput jobInput)
	{
		return new JobInformation<>(RuleCacheJob.class, jobInput);
	}

	@Override
	public PegaManagementStringResult getSummary(String nodeId)
	{
		// The operation is set before validation because aJobInfo is what the privilege check
		// receives.
		JobInformation<RuleCacheJobInput, JSONObject> aJobInfo = getJobInfo(getJobInput(RuleCacheOperation.RULE_CACHE_SUMMARY));
		aJobInfo.setOperation(RuleCacheMgmt.getSummary);

		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, aJobInfo, nodeId);
		if (validationResult.isPresent()) {
			return validationResult.get();
		}

		// The caller-supplied node id is filtered before it is put into both messages; the same id
		// fills the %s of the self-link template.
		JSONObjectResultHandler resultHandler = new JSONObjectResultHandler("Successfully fetched summary on node : " + StringUtils.crossScriptingFilter(nodeId), "Failed to get summary of rule cache nodeId: " + StringUtils.crossScriptingFilter(nodeId), getCurrentNodeID(), getSelfLink("/api/v1/nodes/%s/caches/rule", OPERATION.GET, nodeId), nodeId);

		return executeOnNode(aJobInfo, nodeId, resultHandler);
	}

	@Override
	public PegaManagementStringResult clearCache(String nodeId)
	{
		JobInformation<RuleCacheJobInput, JSONObject> aJobInfo = getJobInfo(getJobInput(RuleCacheOperation.CLEAR_ENTIRE_CACHE));
		aJobInfo.setOperation(RuleCacheMgmt.clearCache);

		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, aJobInfo, nodeId);
		if (validationResult.isPresent()) {
			return validationResult.get();
		}
		// Unlike getSummary, the messages here are constants, and only the self link and node
		// argument carry the node id.
		JSONObjectResultHandler jsonObjectBelvaRexResultHandler = new JSONObjectResultHandler(CLEAR_CACHE_SUCCESS, CLEAR_CACHE_FAILURE, getCurrentNodeID(), getSelfLink("/api/v1/nodes/%s/caches/rule/clear", OPERATION.POST, nodeId), nodeId);
		return executeOnNode(aJobInfo, nodeId, jsonObjectBelvaRexResultHandler);
	}

	@Override
	public PegaManagementStringResult clearCacheOnAllNodes()
	{
		// Builds the same CLEAR_ENTIRE_CACHE input as the single-node clear; only the operation
		// tag, the node-free access check and the multi-node handler differ.
		JobInformation<RuleCacheJobInput, JSONObject> aJobInfo = getJobInfo(getJobInput(RuleCacheOperation.CLEAR_ENTIRE_CACHE));
		aJobInfo.setOperation(RuleCacheMgmt.clearCacheOnAllNodes);

		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilege(PegaManagementStringResult.class, aJobInfo);
		if (validationResult.isPresent()) {
			return validationResult.get();
		}
		// The literal "all" fills the node slot of the self link, since no single node is
		// targeted.
		MultiNodeJSONObjectResultHandler resultHandler = new MultiNodeJSONObjectResultHandler(getCurrentNodeID(), getSelfLink("/api/v1/nodes/%s/caches/rule/clear", OPERATION.POST, "all"));

		return executeOnAllNodes(aJobInfo, resultHandler);
	}

	/**
	 * Creates the result
	 * 
	 * @param e
	 *            - exception
	 * @return - {@link PegaManagementStringResult}
	 */
	PegaManagementStringResult failedJobResult(Throwable e)
	{
		// Builds a FAIL result whose message is the throwable's message after
		// crossScriptingFilter.
		PegaManagementStringResult result = new PegaManagementStringResult();
		result.setStatus(PegaManagementResultBase.Status.FAIL);
		result.setMessage(StringUtils.crossScriptingFilter(e.getMessage()));
		return result;
	}

	@Override
	public PegaManagementStringResult clearCache(String nodeId, String ruleInsKey)
	{

		// The rule type is derived from the inskey before any validation, so this lookup runs even
		// for calls rejected below.
		String ruleType = getRuleTypeFromInsKey(ruleInsKey);
		RuleCacheJobInput jobInput = getJobInput(RuleCacheOperation.CLEAR_CACHE_BY_NAME);
		jobInput.setRuleType(ruleType);
		jobInput.setRuleInsKey(ruleInsKey);
		JobInformation<RuleCacheJobInput, JSONObject> aJobInfo = getJobInfo(jobInput);
		aJobInfo.setOperation(RuleCacheMgmt.clearCache);

		Optional<PegaManagementStringResult> optionalResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, aJobInfo, nodeId);

		if (optionalResult.isPresent()) {
			return optionalResult.get();
		}

		// Rule type and key are checked only after access and node checks pass, so a caller
		// without access gets the access failure whatever the key.
		optionalResult = validateRuleTypeAndKey(ruleType, ruleInsKey);
		if (optionalResult.isPresent()) {
			return optionalResult.get();
		}

		// The self link takes two values, the node id and the inskey, in that order.
		JSONObjectResultHandler jsonObjectBelvaRexResultHandler = new JSONObjectResultHandler(String.format(CLEAR_SPECIFIC_RULE_SUCCESS, ruleType, ruleInsKey), String.format(CLEAR_SPECIFIC_RULE_FAILURE, ruleType, ruleInsKey), getCurrentNodeID(), getSelfLink("/api/v1/nodes/%s/caches/rule/instances/%s", OPERATION.DELETE, nodeId, ruleInsKey), nodeId);
		return executeOnNode(aJobInfo, nodeId, jsonObjectBelvaRexResultHandler);

	}

	String getRuleTypeFromInsKey(String ruleInsKey)
	{
		// Asks the engine's instance name for the class group of the handle; that class group is
		// used as the rule type.
		return PREngineProvider.getData().getInstanceName().getClassGroupFromHandle(ruleInsKey);
	}

	Optional<PegaManagementStringResult> validateRuleTypeAndKey(String ruleType, String ruleInsKey)
	{

		// The rule type is checked first, so a call with both an unknown type and a blank key
		// reports only the invalid type.
		Optional<PegaManagementStringResult> optionalResult = validateRuleType(ruleType);

		if (optionalResult.isPresent()) {
			return optionalResult;
		}

		if (StringUtils.isBlank(ruleInsKey)) {
			return Optional.of(createInvalidInputResponse(RULE_INSKEY_NAME_CANNOT_BE_BLANK));
		}

		return Optional.absent();
	}

	private Optional<PegaManagementStringResult> validateRuleType(String ruleType)
	{
		// A rule type counts as valid exactly when the engine returns a ClassDefinition for it.
		ClassDefinition classDef = PREngineProvider.getData().getClass(ruleType);
		if (classDef == null) {
			return Optional.of(createInvalidInputResponse(String.format(INVALID_RULE_TYPE, ruleType)));
		}
		return Optional.absent();
	}

	private PegaManagementStringResult createInvalidInputResponse(String message)
	{
		PegaManagementStringResult result = new PegaManagementStringResult();
		// The message is a JSON error body carrying INVALIDINPUT's HTTP status, and the same
		// status is set on the result so callers can tell input errors from FAIL.
		result.setMessage(getErrorJSONMessage(message, PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
		result.setStatus(PegaManagementResultBase.Status.INVALIDINPUT);
		return result;
	}

	@Override
	public PegaManagementStringResult clearCacheOnAllNodes(String ruleInskey)
	{
		String ruleType = getRuleTypeFromInsKey(ruleInskey);
		RuleCacheJobInput jobInput = getJobInput(RuleCacheOperation.CLEAR_CACHE_BY_NAME);
		JobInformation<RuleCacheJobInput, JSONObject> aJobInfo = getJobInfo(jobInput);
		aJobInfo.setOperation(RuleCacheMgmt.clearCacheOnAllNodes);
		// The type and key are set on jobInput after getJobInfo has been given it; the access
		// check at the next step receives aJobInfo.
		jobInput.setRuleType(ruleType);
		jobInput.setRuleInsKey(ruleInskey);
		Optional<PegaManagementStringResult> optionalResult = validateAccessPrivilege(PegaManagementStringResult.class, aJobInfo);
		if (optionalResult.isPresent()) {
			return optionalResult.get();
		}
		optionalResult = validateRuleTypeAndKey(ruleType, ruleInskey);

		if (optionalResult.isPresent()) {
			return optionalResult.get();
		}

		// "all" and the inskey fill the two slots of the delete link, matching the single-node
		// version.
		MultiNodeJSONObjectResultHandler resultHandler = new MultiNodeJSONObjectResultHandler(getCurrentNodeID(), getSelfLink("/api/v1/nodes/%s/caches/rule/instances/%s", OPERATION.DELETE, "all", ruleInskey));

		return executeOnAllNodes(aJobInfo, resultHandler);

	}

	@Override
	public PegaManagementStringResult getRuleCacheDetail(String nodeID, String ruleType, String ruleName)
	{

		// Only access and node id are validated here; the rule type and name go to the job
		// unchecked.
		RuleCacheJobInput jobInput = getJobInput(RuleCacheOperation.RULE_CACHE_DETAIL);
		jobInput.setRuleType(ruleType);
		jobInput.setRuleName(ruleName);
		JobInformation<RuleCacheJobInput, JSONObject> aJobInfo = getJobInfo(jobInput);
		aJobInfo.setOperation(RuleCacheMgmt.getRuleCacheDetail);

		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, aJobInfo, nodeID);
		if (validationResult.isPresent()) {
			return validationResult.get();
		}
		// All three caller values are filtered before use in the messages, while the links are
		// chosen by getLinksForRuleCacheDetails from whether ruleName is blank.
		JSONObjectResultHandler ruleCacheResultHandler = new JSONObjectResultHandler(String.format(RULE_CACHE_GET_SUCCESS, StringUtils.crossScriptingFilter(nodeID), StringUtils.crossScriptingFilter(ruleType), StringUtils.crossScriptingFilter(ruleName)), String.format(RULE_CACHE_GET_FAILED, StringUtils.crossScriptingFilter(nodeID), StringUtils.crossScriptingFilter(ruleType), StringUtils.crossScriptingFilter(ruleName)), getCurrentNodeID(), getLinksForRuleCacheDetails(nodeID, ruleType, ruleName), nodeID);
		return executeOnNode(aJobInfo, nodeID, ruleCacheResultHandler);

	}

	/**
	 * Returns Self Link according to the Rule name
	 * 
	 * @param nodeID
	 * @param ruleType
	 * @param ruleName
	 * @return
	 */
	private JSONObject getLinksForRuleCacheDetails(String nodeID, String ruleType, String ruleName)
	{
		// A blank ruleName means all instances of the type, so the self link has no filter and a
		// templated filter link is added; otherwise the self link already carries the filter.
		if (StringUtils.isBlank(ruleName)) {
			return getLinksForAllInstancesOfAType(nodeID, ruleType);
		}
		else {
			return getLinksForFilteredInstancesOfAType(nodeID, ruleType, ruleName);
		}
	}

	private JSONObject getLinksForAllInstancesOfAType(String nodeID, String ruleType)
	{

		// The slots are filled with literal placeholders, giving
		// "/api/v1/nodes/{nodeId}/caches/rule/rule_types/{ruleType}/instances/?filterby={ruleName}",
		// which "templated" marks for the client to substitute.
		String instancesForARuleURL = String.format("/api/v1/nodes/%s/caches/rule/rule_types/%s/instances/?filterby=%s", "{nodeId}", "{ruleType}", "{ruleName}");
		JSONObject ruleTypeInstances = new JSONObject();
		ruleTypeInstances.put("href", instancesForARuleURL);
		ruleTypeInstances.put("templated", "true");
		ruleTypeInstances.put("method", "GET");

		// Template for removing one cached instance, yielding
		// "/api/v1/nodes/{nodeId}/caches/rule/instances/{ruleinskey}" with method DELETE.
		String deleteAnInstanceURL = String.format("/api/v1/nodes/%s/caches/rule/instances/%s", "{nodeId}", "{ruleinskey}");
		JSONObject deleteAnInstance = new JSONObject();
		deleteAnInstance.put("href", deleteAnInstanceURL);
		deleteAnInstance.put("templated", "true");
		deleteAnInstance.put("method", "DELETE");

		// The self-link object is extended in place with the two templated links under their own
		// keys.
		JSONObject links = getSelfLink("/api/v1/nodes/%s/caches/rule/rule_types/%s/instances", OPERATION.GET, nodeID, ruleType);

		links.put("instancesForRuleType", ruleTypeInstances);
		links.put("deleteAnInstanceFromCache", deleteAnInstance);

		return links;
	}

	private JSONObject getLinksForFilteredInstancesOfAType(String nodeID, String ruleType, String ruleName)
	{
		String deleteAnInstanceURL = String.format("/api/v1/nodes/%s/caches/rule/instances/%s", "{nodeId}", "{ruleinskey}");
		JSONObject deleteAnInstance = new JSONObject();
		deleteAnInstance.put("href", deleteAnInstanceURL);
		deleteAnInstance.put("templated", "true");
		deleteAnInstance.put("method", "DELETE");

		// Three values fill the self link: node id, rule type and rule name as the filter; only
		// the delete template is added to it.
		JSONObject links = getSelfLink("/api/v1/nodes/%s/caches/rule/rule_types/%s/instances/?filterby=%s", OPERATION.GET, nodeID, ruleType, ruleName);

		links.put("deleteAnInstanceFromCache", deleteAnInstance);

		return links;

	}

	@Override
	public PegaManagementStringResult getCacheSummaryForRuleType(String nodeID, String ruleType)
	{
		RuleCacheJobInput jobInput = getJobInput(RuleCacheOperation.RULE_TYPE_SUMMARY);
		jobInput.setRuleType(ruleType);
		// The rule name is set to an empty string for the per-type summary.
		jobInput.setRuleName("");
		JobInformation<RuleCacheJobInput, JSONObject> aJobInfo = getJobInfo(jobInput);
		aJobInfo.setOperation(RuleCacheMgmt.getCacheSummaryForRuleType);

		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, aJobInfo, nodeID);
		if (validationResult.isPresent()) {
			return validationResult.get();
		}
		// Constant messages; the node id and rule type appear only in the self link.
		JSONObjectResultHandler jsonObjectBelvaRexResultHandler = new JSONObjectResultHandler("rule type summary fetched successfully", "failed to get rule type summary", getCurrentNodeID(), getSelfLink("/api/v1/nodes/%s/caches/rule/rule_types/%s", OPERATION.GET, nodeID, ruleType), nodeID);
		return executeOnNode(aJobInfo, nodeID, jsonObjectBelvaRexResultHandler);
	}

	@Override
	public PegaManagementBytesResult getRuleResolutionReport(String nodeID)
	{
		// Both overloads are chosen by argument type, so this builds a RuleCacheReportJob whose
		// result type is CacheReportDTO rather than JSONObject.
		RuleCacheReportJobInput jobInput = getJobInput(RuleCacheReportName.RULE_RESOLUTION_REPORT);
		JobInformation<RuleCacheReportJobInput, CacheReportDTO> jobInfo = getJobInfo(jobInput);
		jobInfo.setOperation(RuleCacheMgmt.getRuleResolutionReport);

		Optional<PegaManagementBytesResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementBytesResult.class, jobInfo, nodeID);
		if (validationResult.isPresent()) {
			return validationResult.get();
		}
		// All three reports reach the same path after validation and differ only in report name
		// and operation tag.
		return generateReportResult(nodeID, jobInfo);
	}

	/**
	 * Generates the requested report on the given node
	 * 
	 * @param nodeID - node id
	 * @param jobInfo - job info instance
	 * @return - PegaManagementBytesResult instance
	 */
	PegaManagementBytesResult generateReportResult(String nodeID, JobInformation<RuleCacheReportJobInput, CacheReportDTO> jobInfo)
	{
		// The closure gets this instance and the node id and turns the node's CacheReportDTO into
		// the bytes result.
		return executeOnNode(jobInfo, nodeID, new RuleCacheManagementAPIClosure(this, nodeID));
	}

	JobInformation<RuleCacheReportJobInput, CacheReportDTO> getJobInfo(RuleCacheReportJobInput jobInput)
	{
		return new JobInformation<>(RuleCacheReportJob.class, jobInput);
	}

	RuleCacheReportJobInput getJobInput(RuleCacheReportName operation)
	{
		return new RuleCacheReportJobInput(operation);
	}

	@Override
	public PegaManagementStringResult enableCache(String nodeId)
	{

		// Refers to the same RuleCacheMgmt type as the other methods, written with its enclosing
		// interface name.
		JobInformation<RuleCacheJobInput, JSONObject> aJobInfo = getJobInfo(getJobInput(RuleCacheOperation.ENABLE_CACHE));
		aJobInfo.setOperation(IRuleCacheManagementAPI.RuleCacheMgmt.enableCache);

		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, aJobInfo, nodeId);
		if (validationResult.isPresent()) {
			return validationResult.get();
		}
		// Built with only messages and current node id, so this result carries no self link or
		// target node, unlike the other single-node calls.
		JSONObjectResultHandler resultHandler = new JSONObjectResultHandler(CACHE_ENABLE_SUCCESS, CACHE_ENABLE_FAILURE, getCurrentNodeID());

		return executeOnNode(aJobInfo, nodeId, resultHandler);
	}

	@Override
	public PegaManagementStringResult enableCacheOnAllNodes()
	{
		JobInformation<RuleCacheJobInput, JSONObject> aJobInfo = getJobInfo(getJobInput(RuleCacheOperation.ENABLE_CACHE));
		aJobInfo.setOperation(RuleCacheMgmt.enableCacheOnAllNodes);

		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilege(PegaManagementStringResult.class, aJobInfo);
		if (validationResult.isPresent()) {
			return validationResult.get();
		}

		// An empty JSONObject takes the place of links, so the all-nodes enable result has no self
		// link.
		MultiNodeJSONObjectResultHandler resultHandler = new MultiNodeJSONObjectResultHandler(getCurrentNodeID(), new JSONObject());

		return executeOnAllNodes(aJobInfo, resultHandler);
	}

	@Override
	public PegaManagementBytesResult getInstanceCacheReport(String nodeID)
	{
		// Same flow as the rule resolution report, with the instance cache report name and
		// operation.
		RuleCacheReportJobInput jobInput = getJobInput(RuleCacheReportName.INSTANCE_CACHE_REPORT);
		JobInformation<RuleCacheReportJobInput, CacheReportDTO> jobInfo = getJobInfo(jobInput);
		jobInfo.setOperation(RuleCacheMgmt.getInstanceCacheReport);

		Optional<PegaManagementBytesResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementBytesResult.class, jobInfo, nodeID);
		if (validationResult.isPresent()) {
			return validationResult.get();
		}
		return generateReportResult(nodeID, jobInfo);
	}

	@Override
	public PegaManagementBytesResult getRuleIdentitiesReport(String nodeID)
	{
		// Same flow again, differing only in the report name and operation set on the job.
		RuleCacheReportJobInput jobInput = getJobInput(RuleCacheReportName.RULE_IDENTITIES_REPORT);
		JobInformation<RuleCacheReportJobInput, CacheReportDTO> jobInfo = getJobInfo(jobInput);
		jobInfo.setOperation(RuleCacheMgmt.getRuleIdentitiesReport);

		Optional<PegaManagementBytesResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementBytesResult.class, jobInfo, nodeID);
		if (validationResult.isPresent()) {
			return validationResult.get();
		}
		return generateReportResult(nodeID, jobInfo);
	}

}
