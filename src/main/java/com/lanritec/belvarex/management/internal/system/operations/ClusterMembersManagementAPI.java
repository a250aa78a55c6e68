/*
 * Exposes the cluster-members listing as a management operation run across the cluster's nodes.
 * getListOfAllNodes builds a job description for the members job with an empty input, tags it with
 * the getListOfAllNodes operation, and checks the caller's access before anything runs. When that
 * check yields a result, that result is returned in place of running the job. Otherwise the job
 * runs on all nodes, and a handler built with the current node ID binds the per-node JSONObject
 * results into one string result.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.base.Optional;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.ClusterMembersManagementJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IClusterMembersManagementAPI;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import org.json.simple.JSONObject;

/**
 * Provides cluster members operations that are executed across all nodes on the cluster.
 */
public class ClusterMembersManagementAPI extends AbstractOperationsAPI
        implements IClusterMembersManagementAPI {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Ctor.
     *
     * @param executor the {@link ClusterRemoteExecutor} used to run jobs on the cluster.
     * @param aNodeID  the current node id.
     */
    public ClusterMembersManagementAPI(final ClusterRemoteExecutor executor,
                                   final String aNodeID) {
        super(executor, aNodeID);
    }

    @Override
    public PegaManagementStringResult getListOfAllNodes() {
        JobInformation<NoInput, JSONObject> jobInfo = getClusterMembersJobInformation();
        jobInfo.setOperation(ClusterMembersMgmt.getListOfAllNodes);
        // A present value is the check's own response, and in that case the job is never
        // dispatched.
        Optional<PegaManagementStringResult> validationResult = validateAccessPrivilege(PegaManagementStringResult.class, jobInfo);
        if(validationResult.isPresent()) {
            return validationResult.get();
        }
        MultiNodeJSONObjectResultHandlerForClusterMembers resultBinder = new MultiNodeJSONObjectResultHandlerForClusterMembers(mCurrentNodeID, null);
        return executeOnAllNodes(jobInfo, resultBinder);
    }

    public JobInformation<NoInput, JSONObject> getClusterMembersJobInformation() {
        NoInput noInput = new NoInput();
        return new JobInformation<>(getClusterMembersJobClass(), noInput);
    }

    /**
     * Subclasses can override this to change the job class used by
     * getClusterMembersJobInformation.
     */
    protected Class getClusterMembersJobClass() {
        return ClusterMembersManagementJob.class;
    }

}
