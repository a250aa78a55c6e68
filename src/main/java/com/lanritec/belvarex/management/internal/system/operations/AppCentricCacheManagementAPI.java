package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.base.Optional;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AppCentricCacheManagementJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IAppCentricCacheManagementAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import org.json.simple.JSONObject;

/**
 * AppCentric related management Implementation of AppCentricCacheManagementAPI
 *
 */
public class AppCentricCacheManagementAPI extends AbstractOperationsAPI implements IAppCentricCacheManagementAPI {
	
    private static final String VERSION = ModuleVersion.register("$Id: DeclarativePageCacheManagementAPI.java 207880 2016-08-17 15:17:36Z jdoe $");

    /**
     * Shared, static job information instance. getJobInfo returns a new instance for each call, so
     * each clear call sets its operation on its own object.
     */
    static final ClearCacheJobInformation clearJob = new ClearCacheJobInformation<>(
            AppCentricCacheManagementJob.class, new NoInput());

    /**
     * Constructor passing only the executor to super
     * @param executor
     */
    public AppCentricCacheManagementAPI(ClusterRemoteExecutor executor) {
        super(executor);
    }

    /**
     * Constructor passing the executor and the current node id to super
     * @param executor
     * @param currentNodeID
     */
    public AppCentricCacheManagementAPI(ClusterRemoteExecutor executor, String currentNodeID) {
        super(executor, currentNodeID);
    }

    /**
     * This is used in case clear cache is for single node
     * @param nodeId
     * @return
     */
    @Override
    public PegaManagementStringResult clearCache(String nodeId) {
        JobInformation<NoInput, JSONObject> aJobInfo = getJobInfo();
        aJobInfo.setOperation(AppCentricCacheMgmt.clearCache);
        //Validate access and node id
        Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, aJobInfo, nodeId);
        if(validationResult.isPresent()){
            return validationResult.get();
        }
        JSONObjectResultHandler resultHandler = new JSONObjectResultHandler("Cleared app centric cache successfully for Node : "+StringUtils.crossScriptingFilter(nodeId),
                "Failed to clear app centric cache nodeId: "+StringUtils.crossScriptingFilter(nodeId), getCurrentNodeID(),
                getSelfLink("/api/v1/nodes/%s/caches/aba/clear", AbstractManagementAPI.OPERATION.POST, nodeId), nodeId);
        return executeOnNode(aJobInfo, nodeId, resultHandler);
    }

    /**
     * Used in case of all nodes are to be clear
     * @return
     */
    @Override
    public PegaManagementStringResult clearCacheOnAllNodes() {
        JobInformation<NoInput, JSONObject> jobInfo = getJobInfo();
        jobInfo.setOperation(AppCentricCacheMgmt.clearCacheOnAllNodes);
        //Operation validation check
        Optional<PegaManagementStringResult> validationResult = validateAccessPrivilege(PegaManagementStringResult.class, jobInfo);
        if(validationResult.isPresent()){
            return validationResult.get();
        }
        MultiNodeJSONObjectResultHandler resultHandler = new MultiNodeJSONObjectResultHandler(getCurrentNodeID(), getSelfLink("/api/v1/nodes/%s/caches/aba/clear", AbstractManagementAPI.OPERATION.POST, "all"));
        return executeOnAllNodes(jobInfo, resultHandler);
    }

    /**
     * Returns a new instance for each call, so a change a caller makes is not seen by other calls.
     */
    public JobInformation<NoInput, JSONObject> getJobInfo() {
        ClearCacheJobInformation jobInfo = new ClearCacheJobInformation<>(
                AppCentricCacheManagementJob.class, new NoInput());
        return jobInfo;
    }
}
