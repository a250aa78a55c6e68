/*
 * Fetches database management summaries and database configuration summaries as JSON string
 * results, from one node or from the whole cluster. Each method builds a fresh JobInformation with
 * empty input, tags it with a DatabaseMgmt operation and validates it; when validation yields a
 * result, that failure result is returned at once. Otherwise the job runs under a
 * JSONObjectResultHandler holding the success and error text. The cluster variants merge the
 * per-node results through getMultiNodeOperationResult and turn an OperationsJobExecutionException
 * into a FAIL result.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.base.Optional;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.DatabaseManagementJobConfigInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.DatabaseManagementJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.DatabaseManagementConfigJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.DatabaseManagementJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IDatabaseManagementAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import org.json.simple.JSONObject;

final class DatabaseManagementAPI extends AbstractOperationsAPI implements IDatabaseManagementAPI {
	public static final LogHelper O_LOG = new LogHelper(DatabaseManagementAPI.class);

	DatabaseManagementAPI(ClusterRemoteExecutor executor) {
		super(executor);
	}

	/**
	 * Delegates with the security check on, so this interface path always validates access
	 * privileges.
	 */
	@Override
	public PegaManagementStringResult getSummaryOfDatabaseManagement(String nodeId) {
		return getSummaryOfDatabaseManagement(nodeId, false);
	}

	/**
	 * With skipSecurityCheck true, the privilege check is skipped but the node id is still
	 * validated; in both cases a failed check returns before any job runs.
	 */
	public PegaManagementStringResult getSummaryOfDatabaseManagement(String nodeId, boolean skipSecurityCheck) {

		JobInformation<DatabaseManagementJobInput, JSONObject> aJobInfo = getJobInfo();
		aJobInfo.setOperation(DatabaseMgmt.getSummaryOfDatabaseManagement);

		Optional<PegaManagementStringResult> validationResult;
		if (!skipSecurityCheck) {
			validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class,aJobInfo, nodeId);
		} else {
			validationResult = validateNodeId(PegaManagementStringResult.class, nodeId);
		}
		if (validationResult.isPresent()) return validationResult.get();
		// The node id is passed through crossScriptingFilter before it goes into either message.
		JSONObjectResultHandler resultHandler = new JSONObjectResultHandler("Successfully fetched database management summary on node : " + StringUtils.crossScriptingFilter(nodeId),
				"Failed to get summary of rule cache nodeId: " + StringUtils.crossScriptingFilter(nodeId));

		return executeOnNode(aJobInfo, nodeId, resultHandler);

	}

	/**
	 * Cluster-wide form: it uses the _Cluster operation tag and checks only the access privilege,
	 * since no node id is involved.
	 */
	@Override
	public PegaManagementStringResult getSummaryOfDatabaseManagement() {
		JobInformation<DatabaseManagementJobInput, JSONObject> aJobInfo = getJobInfo();
		aJobInfo.setOperation(DatabaseMgmt.getSummaryOfDatabaseManagement_Cluster);
		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilege(PegaManagementStringResult.class, aJobInfo);
		if (validationResult.isPresent()) return validationResult.get();
		JSONObjectResultHandler resultHandler = new JSONObjectResultHandler("Successfully fetched database management summary for all nodes", "Failed to get summary of database management summary for all nodes");
		PegaManagementStringResult result = null;
		try {
			// A job execution failure during the cluster run is logged and returned as a FAIL
			// result instead of being thrown.
			result = JSONObjectResultHandler.getMultiNodeOperationResult(executeOnAllNodes(aJobInfo, resultHandler), "");
		} catch (OperationsJobExecutionException e) {
			O_LOG.error(e, "exception text");
			result = failedJobResult(e);
		}
		return result;
	}


	/**
	 * Unlike the summary method, there is no variant that skips the privilege check.
	 */
	@Override
	public PegaManagementStringResult getSummaryOfDatabaseConfigs(String nodeId) {

		JobInformation<DatabaseManagementJobConfigInput, JSONObject> aJobInfo = getJobInfoForConfigs();
		aJobInfo.setOperation(DatabaseMgmt.getSummaryOfDatabaseConfigs);

		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class,aJobInfo, nodeId);

		if (validationResult.isPresent()) return validationResult.get();
		JSONObjectResultHandler resultHandler = new JSONObjectResultHandler("Successfully fetched database management summary on node : " + StringUtils.crossScriptingFilter(nodeId),
				"Failed to get summary of rule cache nodeId: " + StringUtils.crossScriptingFilter(nodeId));

		return executeOnNode(aJobInfo, nodeId, resultHandler);

	}



	@Override
	public PegaManagementStringResult getSummaryOfDatabaseConfigs() {
		JobInformation<DatabaseManagementJobConfigInput, JSONObject> aJobInfo = getJobInfoForConfigs();
		aJobInfo.setOperation(DatabaseMgmt.getSummaryOfDatabaseConfigs_Cluster);
		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilege(PegaManagementStringResult.class, aJobInfo);
		if (validationResult.isPresent()) return validationResult.get();
		JSONObjectResultHandler resultHandler = new JSONObjectResultHandler("Successfully fetched database management summary for all nodes", "Failed to get summary of database management summary for all nodes");
		PegaManagementStringResult result = null;
		try {
			result = JSONObjectResultHandler.getMultiNodeOperationResult(executeOnAllNodes(aJobInfo, resultHandler), "");
		} catch (OperationsJobExecutionException e) {
			O_LOG.error(e, "exception text");
			result = failedJobResult(e);
		}
		return result;

	}


	/**
	 * Builds a FAIL result whose message is the exception text passed through
	 * crossScriptingFilter.
	 */
	private PegaManagementStringResult failedJobResult(Throwable e) {
		PegaManagementStringResult result;
		result = new PegaManagementStringResult();
		result.setStatus(PegaManagementResultBase.Status.FAIL);
		result.setMessage(StringUtils.crossScriptingFilter(e.getMessage()));
		return result;
	}

	/***
	 * Get job information
	 * @return JobInformation
	 */
	private JobInformation<DatabaseManagementJobInput, JSONObject> getJobInfo() {
		// A new JobInformation is made on each call because callers set the operation tag on it,
		// so no tag carries over between requests.
		return new JobInformation<>(DatabaseManagementJob.class, new DatabaseManagementJobInput());
	}


	private JobInformation<DatabaseManagementJobConfigInput, JSONObject> getJobInfoForConfigs() {
		return new JobInformation<>(DatabaseManagementConfigJob.class, new DatabaseManagementJobConfigInput());
	}

}
