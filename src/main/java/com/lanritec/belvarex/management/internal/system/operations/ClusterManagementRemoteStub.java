package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AbstractSystemOperationsJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import java.io.Serializable;

/**
 * The ClusterManagementRemoteStub is an operations API backed by a
 * {@link ClusterRemoteExecutor}.
 * 
 */
public class ClusterManagementRemoteStub extends AbstractOperationsAPI
{

    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Constructor that takes the {@link ClusterRemoteExecutor}.
     *
     * @param executor the executor
     */
    public ClusterManagementRemoteStub(ClusterRemoteExecutor executor)
    {
        // Operations are delegated to the given executor, with no current node id supplied.
        super(executor);
    }

    /**
     * Constructor that takes the {@link ClusterRemoteExecutor} and the current
     * node id.
     *
     * @param executor the executor
     * @param aCurrentNodeId The current node id.
     */
    public ClusterManagementRemoteStub(ClusterRemoteExecutor executor, String aCurrentNodeId)
    {
        // The current node id is passed to the parent along with the executor.
        super(executor, aCurrentNodeId);
    }

    /**
     * Runs a job on one node and returns its result, for callers outside this package that hold
     * a job class and its input rather than a JobInformation.
     */
    public <T extends SystemOperationsJobInput, R extends Serializable> R executeJobOnNode(Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass,
            T aJobInput, String aNodeId) throws OperationsSingleNodeRemoteException, OperationsJobExecutionException
    {
        return executeOnNode(new JobInformation<T, R>(aJobClass, aJobInput), aNodeId);
    }
}
