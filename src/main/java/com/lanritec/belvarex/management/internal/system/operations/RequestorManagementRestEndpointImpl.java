/*
 * Serves the REST operations on requestors: listing them on one node or across the cluster,
 * fetching one requestor's details, and interrupting or terminating a requestor. Each operation
 * builds a JobInformation from a job class and its input, and tags it with an
 * IRequestorManagementAPI operation. It then asks the inherited validator whether the caller may
 * run it. A validator result that is present is returned at once. Otherwise the job runs on the
 * named node through a JSONObjectResultHandler, or on every node through a
 * MultiNodeJSONObjectResultHandler when the list is requested for "all". The current node ID given
 * to the constructor is kept by the superclass and read as mCurrentNodeID by every handler.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.base.Optional;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.ClipboardAnalyzerJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.InterruptRequestorJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RequestorDetailsJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RequestorsListJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.TerminateRequestorJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.InterruptRequestorJSONJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RequestorDetailsJSONJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RequestorsListJobForJSON;
import com.lanritec.belvarex.management.internal.system.operations.jobs.TerminateRequestorJSONJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IRequestorManagementAPI;
import com.lanritec.belvarex.priv.management.api.RequestorManagementRestEndpoint;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import java.util.Map;

import org.json.simple.JSONObject;

public class RequestorManagementRestEndpointImpl
        extends AbstractOperationsAPI
        implements RequestorManagementRestEndpoint {
    /**
     * Registered with ModuleVersion when the class loads; the value stays in this private field.
     */
    private static final String VERSION =
            ModuleVersion.register("$Id:$");
    private static final LogHelper oLog =
            new LogHelper(RequestorManagementRestEndpointImpl.class);
    public static final String PERFORM_REQUESTOR_OPERATION = "PerformRquestorOperation";

    /**
     * The current node ID is stored by the superclass and later passed as mCurrentNodeID to each
     * result handler.
     */
    public RequestorManagementRestEndpointImpl(ClusterRemoteExecutor aExecutor, String aCurrentNodeID) {
        super(aExecutor, aCurrentNodeID);
    }

    @Override
    public PegaManagementStringResult list(String aNodeIdentidier, Map<String, String> aFilters) {
        // The match ignores case, so "ALL" or "All" also take the cluster path; aFilters is not
        // read, and data size estimation is always off here.
        if ("all".equalsIgnoreCase(aNodeIdentidier)) {
            return getRequestorsListFromCluster(false);
        } else {
            // get only specified node's Requestor values.
            return getRequestorList(aNodeIdentidier, false);
        }
    }

    @Override
    public PegaManagementStringResult list(String aNodeId, boolean aEstimateDataSize, Map<String, String> aFilters) {
        if ("all".equalsIgnoreCase(aNodeId)) {
            if (!aEstimateDataSize) {
                return getRequestorsListFromCluster(false);
            }
            // Estimate data size cannot be used with 'all' nodes.
            PegaManagementStringResult result = new PegaManagementStringResult();
            // The JSON error message carries the HTTP status of INVALIDINPUT, and the same status
            // is set on the result, so the body and the result status agree.
            result.setMessage(getErrorJSONMessage("Estimate data size cannot be used with 'all' nodes", PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
            result.setStatus(PegaManagementResultBase.Status.INVALIDINPUT);
            return result;
        } else {
            // Node has been given
            return getRequestorList(aNodeId, aEstimateDataSize);
        }
    }

    private PegaManagementStringResult getRequestorList(String aNodeId, boolean aEstimateDataSize) {
        // Both messages are built before the job runs and given to the handler, which reports one
        // of them depending on the outcome.
        String successMessage = "Successfully received requestors list from node " + aNodeId;
        String errorMessage = "Exception occured while getting requestors list from node " + aNodeId;

        JobInformation<RequestorsListJobInput, JSONObject> systemConfigurationsJobInfo =
                this.getRequestorsListJob(aEstimateDataSize);
        // The operation is set before validateAccessPrivilegesAndNodeId receives the job info.
        systemConfigurationsJobInfo.setOperation(IRequestorManagementAPI.RequestorMgmt.getRequestorsInCluster);

        Optional<PegaManagementStringResult> validationResult =
                this.validateAccessPrivilegesAndNodeId(
                        PegaManagementStringResult.class, systemConfigurationsJobInfo, aNodeId);
        // A present Optional holds a ready result from validation and ends the call; an empty one
        // lets the job run.
        if (validationResult.isPresent()) {
            return validationResult.get();
        }

        // Handler arguments in order: success message, error message, current node, null, and the
        // target node.
        JSONObjectResultHandler resultBinder = new JSONObjectResultHandler(successMessage, errorMessage, mCurrentNodeID, null, aNodeId);
        return this.executeOnNode(systemConfigurationsJobInfo, aNodeId, resultBinder);
    }

    /**
     * The cluster path checks only the access privilege, with no node ID, because every node is
     * targeted.
     */
    private PegaManagementStringResult getRequestorsListFromCluster(boolean aEstimateDataSize) {

        JobInformation<RequestorsListJobInput, JSONObject> systemConfigurationsJobInfo =
                this.getRequestorsListJob(aEstimateDataSize);
        systemConfigurationsJobInfo.setOperation(IRequestorManagementAPI.RequestorMgmt.getRequestorsInCluster);

        Optional<PegaManagementStringResult> validationResult =
                this.validateAccessPrivilege(PegaManagementStringResult.class, systemConfigurationsJobInfo);
        if (validationResult.isPresent()) {
            return validationResult.get();
        }

        // The multi-node handler gets no success or error text, only the current node ID and null.
        MultiNodeJSONObjectResultHandler resultBinder = new MultiNodeJSONObjectResultHandler(mCurrentNodeID, null);

        return this.executeOnAllNodes(systemConfigurationsJobInfo, resultBinder);
    }

    /**
     * Both list paths build their job here, so the estimate flag is the only difference in the job
     * input.
     */
    private JobInformation<RequestorsListJobInput, JSONObject> getRequestorsListJob(boolean aEstimateDataSize) {

        return new JobInformation(RequestorsListJobForJSON.class, new RequestorsListJobInput(aEstimateDataSize));
    }

    @Override
    public PegaManagementStringResult getDetails(String aNodeId, String aRequestorId, Map<String, String> aFilters) {
        // With String.format and %s, a null node or requestor ID shows up in the text as "null".
        String successMessage = String.format("Successfully received requestor details from node %s for requestor %s", aNodeId, aRequestorId);
        String errorMessage = String.format("Exception occurred while fetching requestor details from node %s for requestor %s", aNodeId, aRequestorId);

        JobInformation<RequestorDetailsJobInput, JSONObject> systemConfigurationsJobInfo =
                this.getRequestorDetailsJob(aRequestorId, null);
        systemConfigurationsJobInfo.setOperation(IRequestorManagementAPI.RequestorMgmt.getRequestorDetails);

        Optional<PegaManagementStringResult> validationResult =
                this.validateAccessPrivilegesAndNodeId(
                        PegaManagementStringResult.class, systemConfigurationsJobInfo, aNodeId);
        if (validationResult.isPresent()) {
            return validationResult.get();
        }

        JSONObjectResultHandler resultBinder = new JSONObjectResultHandler(successMessage, errorMessage, mCurrentNodeID, null, aNodeId);
        return this.executeOnNode(systemConfigurationsJobInfo, aNodeId, resultBinder);
    }

    private JobInformation<RequestorDetailsJobInput, JSONObject> getRequestorDetailsJob(String aRequestorId, String aTenantName) {

        return new JobInformation(RequestorDetailsJSONJob.class, new RequestorDetailsJobInput(aRequestorId, aTenantName));
    }

    @Override
    public PegaManagementStringResult interrupt(String aNodeId, String aRequestorId, Map<String, String> aFilters) {
        String successMessage = String.format("Successfully interrupt request on node %s for requestor %s", aNodeId, aRequestorId);
        String errorMessage = String.format("Exception occurred for interrupt request on node %s for requestor %s", aNodeId, aRequestorId);

        // Unlike list and details, this job info already carries its operation when it is returned
        // from getInterruptRequestorJob.
        JobInformation<ClipboardAnalyzerJobInput, JSONObject> systemConfigurationsJobInfo =
                this.getInterruptRequestorJob(aRequestorId);

        Optional<PegaManagementStringResult> validationResult =
                this.validateAccessPrivilegesAndNodeId(
                        PegaManagementStringResult.class, systemConfigurationsJobInfo, aNodeId);
        if (validationResult.isPresent()) {
            return validationResult.get();
        }

        JSONObjectResultHandler resultBinder = new JSONObjectResultHandler(successMessage, errorMessage, mCurrentNodeID, null, aNodeId);
        return this.executeOnNode(systemConfigurationsJobInfo, aNodeId, resultBinder);
    }

    private JobInformation<ClipboardAnalyzerJobInput, JSONObject> getInterruptRequestorJob(String aRequestorId) {

        // Built with the raw type, so the generic types declared by the caller are not checked
        // against the job's actual input class.
        JobInformation jobInfo = new JobInformation(InterruptRequestorJSONJob.class, new InterruptRequestorJobInput(aRequestorId));
        jobInfo.setOperation(IRequestorManagementAPI.RequestorMgmt.interruptRequestor);
        return jobInfo;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PegaManagementStringResult stop(String aNodeId, String aRequestorId, Map<String, String> aFilters) {
        // The messages name only the node, not the requestor being terminated.
        String successMessage = "Successfully terminated requestor on " + aNodeId;
        String errorMessage = "Exception occured in terminating requestor on node " + aNodeId;

        JobInformation<TerminateRequestorJobInput, JSONObject> systemConfigurationsJobInfo =
                this.getStopRequestorJob(aRequestorId);

        Optional<PegaManagementStringResult> validationResult =
                this.validateAccessPrivilegesAndNodeId(
                        PegaManagementStringResult.class, systemConfigurationsJobInfo, aNodeId);
        if (validationResult.isPresent()) {
            return validationResult.get();
        }

        JSONObjectResultHandler resultBinder = new JSONObjectResultHandler(successMessage, errorMessage, mCurrentNodeID, null, aNodeId);
        return this.executeOnNode(systemConfigurationsJobInfo, aNodeId, resultBinder);
    }

    @SuppressWarnings("unchecked")
    protected JobInformation<TerminateRequestorJobInput, JSONObject> getStopRequestorJob(String aRequestorId) {

        JobInformation jobInfo = new JobInformation(TerminateRequestorJSONJob.class, new TerminateRequestorJobInput(aRequestorId));
        jobInfo.setOperation(IRequestorManagementAPI.RequestorMgmt.terminateRequestor);
        return jobInfo;
    }

    @Override
    public PegaManagementStringResult getSize(String aNodeId, String aRequestorId, Map<String, String> aFilters) {
        // Not yet implemented.
        return null;
    }

    @Override
    public PegaManagementStringResult getPalData(String aNodeId, String aRequestorId, Map<String, String> aFilters) {
        // Not yet implemented.
        return null;
    }
}
