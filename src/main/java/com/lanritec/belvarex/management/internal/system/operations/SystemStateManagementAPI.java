/*
 * Produces a node's system state result by passing this object, the node ID, the timestamp and the
 * cluster-level flag to SystemStateManagementUtilities and returning its getRequestType result.
 * The other methods give that helper what it needs: an existing node state page, a fresh cluster
 * API, the current thread and its public API, and the remote stub passed to the constructor.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.api.ISystemStateManagementAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.modules.PRModulesProvider;

public class SystemStateManagementAPI implements ISystemStateManagementAPI
{

    private static final String VERSION = ModuleVersion.register("$Id: SystemStateManagementAPI.java $");

    private ClusterManagementAPI mClusterManagementAPI;

    private ClusterManagementRemoteStub mRemoteStub;

    private static final String INCORRECT_TIMESTAMP = "notfound";

    final static LogHelper oLog = new LogHelper(AbstractOperationsAPI.class);

    public SystemStateManagementAPI(ClusterManagementRemoteStub aRemoteStub)
    {
        mRemoteStub = aRemoteStub;
    }

    @Override
    public PegaManagementBytesResult prepareSystemState(String nodeID, String timestamp, boolean getClusterLevelInfo)
    {
        // Replaces the cluster API field with a new object on every call, before the helper runs.
        mClusterManagementAPI = getClusterManagementAPI();
        return new SystemStateManagementUtilities(this, nodeID, timestamp, getClusterLevelInfo).getRequestType();

    }

    @VisibleForTesting
    public ClipboardPage findExistingPage(String aNodeID, String inputTimestamp)
    {
        return ClusterManagementUtils.getInstance().getNodeStatePage(aNodeID, inputTimestamp, getThread());
    }

    @VisibleForTesting
    public ClusterManagementAPI getClusterManagementAPI()
    {
        // Builds a new ClusterManagementAPI on every call from the executor and metadata service,
        // without a node ID.
        return new ClusterManagementAPI(PRModulesProvider.get().getClusterRemoteExecutionAdapter(), PRModulesProvider.get().getLogicalDataStore()
                .getMetadataService());
    }

    @VisibleForTesting
    PRThread getThread()
    {
        return ThreadContainer.get();
    }

    @VisibleForTesting
    PegaAPI getPegaAPI()
    {
        // Casts the current thread's public API to PegaAPI; any other type throws
        // ClassCastException.
        return  (PegaAPI) getThread().getPublicAPI();
    }

    public AbstractOperationsAPI getOperationsAPI()
    {
        // Returns the stub given to the constructor, typed as its base class
        // AbstractOperationsAPI.
        return mRemoteStub;
    }

}
