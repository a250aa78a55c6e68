/*
 * Starts or cancels quiescing of a single cluster node by running a QuiesceJob on that node. Both
 * public methods pass their operation and their message templates to doQuiesceOperation. That
 * method builds the job, checks the caller's access for that operation, and only then runs the job
 * on the node, turning the job's JSON result into a string result.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.base.Optional;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.QuiesceJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.QuiesceJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IQuiesceManagementAPI;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import org.json.simple.JSONObject;

public class QuiesceManagementAPI extends AbstractOperationsAPI implements IQuiesceManagementAPI {

	private static final String VERSION = ModuleVersion.register("$Id: VirtualTableManagementAPI.java 987654 2016-08-17 15:17:36Z Jordan Blake$");

	public static final LogHelper oLog = new LogHelper(QuiesceManagementAPI.class);

	/**
	 * The two quiesce templates take the node ID through %s. The unquiesce templates have no
	 * placeholder, so String.format returns them unchanged and the ID does not appear in the
	 * message.
	 */
	private static final String QUIESCE_SUCCESS = "Successfully quiesce on node %s";

	private static final String QUIESCE_FAILURE = "Failed to quiesce node %s";

	private static final String UNQUIESCE_SUCCESS = "Successfully unquiesce node";

	private static final String UNQUIESCE_FAILURE = "Failed to unquiesce node";

	public QuiesceManagementAPI(ClusterRemoteExecutor executor) {
		super(executor);
	}

	@Override
	public PegaManagementStringResult beginQuiesce(String nodeID) {
		return doQuiesceOperation(QuiesceMgmt.beginQuiesce, nodeID, QUIESCE_SUCCESS, QUIESCE_FAILURE);
	}

	@Override
	public PegaManagementStringResult cancelQuiesce(String nodeID) {
		return doQuiesceOperation(QuiesceMgmt.cancelQuiesce, nodeID, UNQUIESCE_SUCCESS, UNQUIESCE_FAILURE);
	}

	private PegaManagementStringResult doQuiesceOperation(QuiesceMgmt operation, String nodeId,
			String successMessage, String errorMessage) {
		QuiesceJobInput jobInput = new QuiesceJobInput(operation);
		JobInformation<QuiesceJobInput, JSONObject> jobInfo = new JobInformation<>(
				QuiesceJob.class, jobInput);
		jobInfo.setOperation(operation);
		// A present validation result means access was refused. It is returned as is, and the job
		// is never sent to the node.
		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilege(PegaManagementStringResult.class, jobInfo);
		if (validationResult.isPresent()) {
			return validationResult.get();
		}

		// For example, beginQuiesce("node1") gives the success text "Successfully quiesce on node
		// node1".
		JSONObjectResultHandler resultHandler = new JSONObjectResultHandler(String.format(successMessage, nodeId), String.format(errorMessage, nodeId));
		return executeOnNode(jobInfo, nodeId, resultHandler);
	}
}
