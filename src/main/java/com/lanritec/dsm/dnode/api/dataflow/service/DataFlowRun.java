package com.lanritec.dsm.dnode.api.dataflow.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObject;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObjectStatus;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Represents a data flow run. That is an instance of a {@link DataFlow} that
 * is being processed, created from a {@link DataFlowFactory} with a particular
 * activation id.
 * <p>
 *
 */
public class DataFlowRun
{

    /**
     * Represents a data flow run type.
     * <p>
     *
     */
    public static enum DataFlowRunType {BATCH_RUN, REAL_TIME, SINGLE_CASE };

    private final DataFlowRunManager runManager;
    private final RuntimeDataPersistence runtimeDataPersistence;

    private final String serviceInstanceName;
    private final WorkObject workObject;
    private final DataFlowRunConfig runConfig;
    private final DataFlowRunType runType;
    /**
     * Fixed at construction; it is not read back from the stored run data.
     */
    private final boolean isResumable;

    @VisibleForTesting
    public DataFlowRun(final DataFlowRunManager runManager,
            final RuntimeDataPersistence runtimeDataPersistence,
            final WorkObject workObject,
            final DataFlowRunConfig runConfig, 
            final DataFlowRunType runType,
            final boolean isResumable)
    {
        super();
        this.runManager = runManager;
        this.runtimeDataPersistence = runtimeDataPersistence;
        // Copied once from the run config, so later changes to the config's service instance are
        // not reflected here.
        this.serviceInstanceName = runConfig.getServiceInstanceName();
        this.workObject = workObject;
        this.runConfig = runConfig;
        this.runType = runType;
        this.isResumable = isResumable;
    }

    /**
     * @deprecated use {@link #getStatus(PublicAPI)} instead
     */
    @Deprecated
    public boolean isFinished(PublicAPI requestor)
    {
        return !isRunning(requestor);
    }

    /**
     * @deprecated use {@link #getStatus(PublicAPI)} instead
     */
    @Deprecated
    public boolean isRunning(PublicAPI requestor)
    {
        return getStatus(requestor).isRunningState();
    }

    public WorkObjectStatus getStatus(PublicAPI requestor)
    {
        // Reads the persisted runtime data on each call, so the status is never cached; a run with
        // no stored data reports UNKNOWN.
        final Optional<RuntimeData> runData = this.runtimeDataPersistence.getForRun(requestor, this.getId());
        return runData.map(RuntimeData::getUIState).orElse(WorkObjectStatus.UNKNOWN);
    }

    public String getId()
    {
        // The identity of a run is the run id from its config, which equals and hashCode rely on.
        return getConfig().getRunId();
    }

    public String getServiceInstanceName()
    {
        return this.serviceInstanceName;
    }

    public String getApplicationName()
    {
        return this.workObject.getApplicationName();
    }

    public String getRuleReference()
    {
        return this.workObject.getPzInsKey();
    }

    public DataFlowRunConfig getConfig()
    {
        return this.runConfig;
    }

    public Date getConfigUpdateTime()
    {
        return this.workObject.getConfigUpdateDateTime();
    }

    public Date getLastUpdateTime()
    {
        return this.workObject.getLastUpdateTime();
    }

    public long getPartitionsCount()
    {
        return this.workObject.getPartitionsCount();
    }

    public boolean isResumable()
    {
        return isResumable;
    }

    public boolean isStream()
    {
        return this.runType == DataFlowRunType.REAL_TIME;
    }

    public DataFlowRunType getRunType()
    {
        return runType;
    }

    /**
     * Blocking call that will wait for the run to complete before returning the
     * resulting status
     *
     * @return The completion status of the run
     * @throws InterruptedException If the thread is interrupted while waiting for the run to be completed
     */
    public WorkObjectStatus await() throws InterruptedException {
        ListenableFuture<RunState> future = getCompletionFuture();
        RunState runState;
        try {
            // Blocks with no time limit; a run that never completes keeps the caller waiting until
            // it is interrupted.
            runState = future.get();
        } catch (ExecutionException e) {
            // The cause is rethrown unwrapped, so callers see the run's own failure instead of an
            // ExecutionException.
            throw Throwables.propagate(e.getCause());
        }
        return runState.toUIState(null);
    }

    /**
     * Blocking call that will wait for the run to complete up to the max
     * duration and return the final/last status polled for this run.
     *
     * @param timeout Time you want to wait for
     * @param unit The unit as per {@link TimeUnit}
     * @return The completion status of the run
     * @throws InterruptedException If the thread is interrupted while waiting for the run to be completed
     * @throws TimeoutException If the run does not complete within the given timeout period and time unit.
     */
    public WorkObjectStatus await(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        ListenableFuture<RunState> future = getCompletionFuture();
        RunState runState;
        try {
            // Throws TimeoutException when the run is still going after the given time; the run
            // itself carries on.
            runState = future.get(timeout, unit);
        } catch (ExecutionException e) {
            throw Throwables.propagate(e.getCause());
        }
        return runState.toUIState(null);
    }

    private ListenableFuture<RunState> getCompletionFuture()
    {
        // The run manager needs a requestor, so the lookup runs inside a PRPC context instead of
        // on the caller's thread context.
        return ServiceHelper.<ListenableFuture<RunState>> executeInPrpcContext(new PrpcRunnable<ListenableFuture<RunState>>() {
            @Override
            public ListenableFuture<RunState> run(PublicAPI requestor)
            {
                return runManager.getCompletionFuture(requestor, getId());
            }
        });
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("id", this.workObject.getId())
            .add("runType", this.runType)
            .add("isResumable", this.isResumable)
            .toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof DataFlowRun)) return false;
        DataFlowRun that = (DataFlowRun) o;
        // Two runs are equal when their run ids match, whatever their type or resumability.
        return Objects.equal(getId(), that.getId());
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(getId());
    }
}
