/*
 * Fetches purge result summaries from one node or from every node in the cluster as string
 * results. Each call builds a fresh purge job description, tags it with the requested operation,
 * and runs the privilege check, plus a node id check for the single-node form. A present Optional
 * from that check is returned as the answer without running the job. Otherwise the job runs
 * through the executor held by the base class, and a JSON result handler turns the outcome into
 * success or failure messages. Node ids pass through the cross-scripting filter before they appear
 * in any message.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.base.Optional;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.PurgeManagementJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.PurgeManagementJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IPurgeManagementAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import org.json.simple.JSONObject;

final class PurgeManagementAPI extends AbstractOperationsAPI implements IPurgeManagementAPI {

  private static final String VERSION =
      ModuleVersion.register(
          "$Id: PurgeManagementAPI.java 207606 2016-08-11 05:54:56Z SampleUser $");
  public static final LogHelper O_LOG = new LogHelper(PurgeManagementAPI.class);

  /**
   * The executor is handed to the base class, whose methods run the job on one node or on all
   * nodes.
   */
  PurgeManagementAPI(ClusterRemoteExecutor executor) {
    super(executor);
  }

  @Override
  public PegaManagementStringResult getSummaryofPurgeResults(String nodeId) {

    JobInformation<PurgeManagementJobInput, JSONObject> aJobInfo = getJobInfo();

    // Single-node requests use the per-node operation; the cluster form below sets its own cluster
    // operation.
    aJobInfo.setOperation(PurgeMgmt.getSummaryofPurgeResults);

    Optional<PegaManagementStringResult> validationResult =
        validateAccessPrivilegesAndNodeId(
            PegaManagementStringResult.class, aJobInfo, nodeId);

    // A present value is already a finished result from validation and is returned without running
    // the job.
    if (validationResult.isPresent()) {
      return validationResult.get();
    }

    // Success and failure texts for the handler; the node id is filtered before being embedded in
    // either.
    JSONObjectResultHandler resultHandler =
        new JSONObjectResultHandler(
            "Successfully fetched purge results on node : "
                + StringUtils.crossScriptingFilter(nodeId),
            "Failed to get purge results on nodeId: " + StringUtils.crossScriptingFilter(nodeId));

    return executeOnNode(aJobInfo, nodeId, resultHandler);
  }

  @Override
  public PegaManagementStringResult getSummaryofPurgeResults() {
    JobInformation<PurgeManagementJobInput, JSONObject> aJobInfo = getJobInfo();

    aJobInfo.setOperation(PurgeMgmt.getSummaryofPurgeResults_Cluster);

    // Only the access privilege is checked here, since no single node id is involved.
    Optional<PegaManagementStringResult> validationResult =
        validateAccessPrivilege(PegaManagementStringResult.class, aJobInfo);

    if (validationResult.isPresent()) {
      return validationResult.get();
    }
    JSONObjectResultHandler resultHandler =
        new JSONObjectResultHandler(
            "Successfully fetched purge results for all nodes",
            "Failed to get purge results for all nodes");

    PegaManagementStringResult result = null;
    try {
      // Per-node results from the executor are combined into one string result; a job execution
      // failure becomes a FAIL result instead of propagating.
      result = JSONObjectResultHandler.getMultiNodeOperationResult(
                executeOnAllNodes(aJobInfo, resultHandler), "");
      return result;
    } catch (OperationsJobExecutionException e) {
      O_LOG.error(e, "exception text");
      return failedJobResult(e);
    }
  }

  /**
   * The exception message is filtered for cross-scripting before it is placed in the returned
   * result.
   */
  private PegaManagementStringResult failedJobResult(Throwable e) {
    PegaManagementStringResult result = new PegaManagementStringResult();
    result.setStatus(PegaManagementResultBase.Status.FAIL);
    result.setMessage(StringUtils.crossScriptingFilter(e.getMessage()));
    return result;
  }

  /**
   * A new job description with empty input on every call, so the operation set for one request
   * never carries into another.
   */
  private JobInformation<PurgeManagementJobInput, JSONObject> getJobInfo() {
    return new JobInformation<PurgeManagementJobInput, JSONObject>(
        PurgeManagementJob.class, new PurgeManagementJobInput());
  }
}
