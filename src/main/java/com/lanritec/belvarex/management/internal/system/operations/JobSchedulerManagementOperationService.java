/*
 * Runs job scheduler actions on cluster nodes through the remote execution helpers inherited from
 * AbstractManagementAPI. Each public entry point checks its arguments, builds a JobInformation
 * that pairs JobSchedulerManagementJob with an input naming the job and the action, and sends it
 * off. Trace-now targets one node and returns that node's JSON reply. Start and stop target a set
 * of nodes and reduce the per-node results to one boolean. Only trace-now calls haveAccess and
 * checkSecurity here.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.jobinput.JobSchedulerOperationInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.JobSchedulerManagementJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.IJobSchedulerManagementAPI.JobSchedulerMgmt;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * 
 * JobSchedulerManagementOperationService runs job scheduler operations (trace now, start, stop) on cluster nodes.
 *
 */
public class JobSchedulerManagementOperationService extends AbstractManagementAPI {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(JobSchedulerManagementOperationService.class);

    public static final String PERFORM_JOB_MANAGEMENT_OPERATION = "PerformJobSchedulerOPerationOperation";
    private static final String NULL_JOB_ID_IS_NOT_ALLOWED = "Null job id  is not allowed!";
    private static final String NULL_NODE_ID_IS_NOT_ALLOWED = "Null node id  is not allowed!";
    /**
     * The same message is used for both a null node set and an empty one.
     */
    private static final String NULL_OR_EMPTY_NODE_LIST_IS_NOT_ALLOWED = "No eligible node avaiable!";

    JobSchedulerManagementOperationService(ClusterRemoteExecutor aExecutor) {
        super(aExecutor);
    }

    /**
     * Null arguments throw IllegalArgumentException, and missing access throws
     * SystemOperationsException, both before anything is sent to a node.
     */
    public JSONObject traceJobNow(String aJobName, String aNodeID) {
        checkNotNull(aJobName, NULL_JOB_ID_IS_NOT_ALLOWED);
        checkNotNull(aNodeID, NULL_NODE_ID_IS_NOT_ALLOWED);
        validateJobForTraceNow(JobSchedulerMgmt.traceJobNow);
        logDebugMessage("Attempting trace now on node " + aNodeID + " for job " + aJobName);
        return runJobNow(aJobName, aNodeID);
    }

    /**
     * Returns true when at least one node reports success, and false only when every node failed.
     */
    public boolean stopJobFor(String aJobName, Set<String> nodeList) {
        checkNotNull(aJobName, NULL_JOB_ID_IS_NOT_ALLOWED);
        checkNotNullOrEmpty(nodeList, NULL_OR_EMPTY_NODE_LIST_IS_NOT_ALLOWED);
        logDebugMessage("Stop job action  started" + aJobName);
        return stopJob(aJobName, nodeList);
    }

    public boolean startJobFor(String aJobName, Set<String> nodeList) {
        checkNotNull(aJobName, NULL_JOB_ID_IS_NOT_ALLOWED);
        checkNotNullOrEmpty(nodeList, NULL_OR_EMPTY_NODE_LIST_IS_NOT_ALLOWED);
        logDebugMessage("Start job action  started" + aJobName);
        return startJob(aJobName, nodeList);
    }

    private boolean stopJob(String aJobName, Set<String> aNodeList) {
        JobInformation<JobSchedulerOperationInput, JSONObject> remoteJobInfo = doBuildRemoteJobInfo(aJobName, JobSchedulerMgmt.stopJob);
        boolean status = execute(aNodeList, remoteJobInfo);

        return status;
    }

    private boolean startJob(String aJobName, Set<String> aNodeList) {
        JobInformation<JobSchedulerOperationInput, JSONObject> remoteJobInfo = doBuildRemoteJobInfo(aJobName, JobSchedulerMgmt.startJob);
        boolean status = execute(aNodeList, remoteJobInfo);

        return status;
    }

    private boolean execute(Set<String> aNodeList, JobInformation<JobSchedulerOperationInput, JSONObject> remoteJobInfo) {
        // The same job information is executed on each listed node, and the map of per-node
        // results is then reduced to one boolean.
        Map<String, ResultFromOneNode<JSONObject>> resultFromNodes = executeOnSelectedNodes(aNodeList, remoteJobInfo);
        return processResultFromNodes(resultFromNodes);
    }

    /**
     * Acts as an OR over all nodes, with no early exit, so every failing node is logged. For
     * example, three nodes with one success give true, and an empty map gives false.
     */
    private boolean processResultFromNodes(Map<String, ResultFromOneNode<JSONObject>> aResultFromNodes) {
        Set<String> processNodeList = aResultFromNodes.keySet();
        boolean isProcessedInAnyNode = false;
        for (String node : processNodeList) {
            ResultFromOneNode<JSONObject> resultFromOneNode = aResultFromNodes.get(node);
            if (processResultFromNode(resultFromOneNode, node))
                isProcessedInAnyNode = true;
        }
        return isProcessedInAnyNode;
    }

    private boolean processResultFromNode(ResultFromOneNode<JSONObject> resultFromNode, String node) {
        // Short-circuit order means the reply's keys are read only for nodes whose remote
        // execution succeeded.
        return isRemoteExecutionSuccess(resultFromNode, node) && isOPerationSucess(resultFromNode, node);
    }

    private boolean isOPerationSucess(ResultFromOneNode<JSONObject> aResultFromNode, String node) {
        // Success requires the reply's "result" value to equal "Success" exactly,
        // case-sensitively. A missing key yields null, which counts as failure.
        String status = getValueFromResultSet(aResultFromNode, "result");
        String jobName = getValueFromResultSet(aResultFromNode, "JobName");
        if (!("Success".equals(status))) {
            oLog.error("Remote job did not succeed for the node " + node + "job name" + jobName);
            return false;
        }
        return true;
    }

    private String getValueFromResultSet(ResultFromOneNode<JSONObject> aResultFromNode,String key) {
        // The value is cast to String, so a non-string value under the key throws
        // ClassCastException.
        return (String) aResultFromNode.getResultObject().get(key);
    }

    private boolean isRemoteExecutionSuccess(ResultFromOneNode<JSONObject> resultFromNode, String node) {
        if (!resultFromNode.isOperationSuccess()) {
            oLog.error("Remote job did not succeed for the node " + node);
            return false;
        }
        return true;
    }

    private JSONObject runJobNow(String aJobName, String aNodeID) {
        JobInformation<JobSchedulerOperationInput, JSONObject> remoteJobInfo = doBuildRemoteJobInfo(aJobName, JobSchedulerMgmt.traceJobNow);
        // The operation is read back from the job info, which is why doBuildRemoteJobInfo must set
        // it. The node's result object is returned without the success checks that start and stop
        // apply.
        checkSecurity(remoteJobInfo.getOperation());
        ResultFromOneNode<JSONObject> result = executeOnOneNode(aNodeID, remoteJobInfo);
        return result.getResultObject();
    }

    private JobInformation<JobSchedulerOperationInput, JSONObject> doBuildRemoteJobInfo(String aJobName, JobSchedulerMgmt operation) {
        JobSchedulerOperationInput operationInput = new JobSchedulerOperationInput(aJobName, operation);
        JobInformation<JobSchedulerOperationInput, JSONObject> remoteJobInfo = new JobInformation<>(JobSchedulerManagementJob.class,
                operationInput);
        // The same action goes into both the job input and the JobInformation; the second copy is
        // the one that security checks and toString read.
        remoteJobInfo.setOperation(operation);
        return remoteJobInfo;
    }

    private void validateJobForTraceNow(final SystemOperation SysOp) {
        if (!(haveAccess(SysOp))) {
            throw new SystemOperationsException("Not enough privilege to execute");
        }
    }

    /**
     * Throws IllegalArgumentException carrying the supplied message, so callers choose the text.
     */
    public <E> void checkNotNull(E argument, String errorMessage) {
        if(argument == null)
        {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    private void checkNotNullOrEmpty(Collection c, String errorMessage) {
        checkNotNull(c,errorMessage);
        if(c.isEmpty()){
            throw new IllegalArgumentException(errorMessage);
        }
    }
}
