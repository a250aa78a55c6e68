/*
 * Serves a data flow's records straight from its source, with no kept positions. The flush and
 * record hooks do nothing and never ask for a flush. Every failure path, including a stale
 * processing thread, ends in dataFlow.fail. Whether the flow is running is read from the flow's
 * own metrics. The resilient observable is the plain browse of the operation, or else the records
 * of its recovery handler.
 */
package com.lanritec.dsm.dnode.impl.dataflow;

import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.ResilienceStrategy;
import com.lanritec.dsm.dnode.api.dataflow.resilience.ResilientOperationContext;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.features.LegacyPartitioningFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * The resilience of a data flow executed outside a run (a preview, a synchronous execution): no
 * state is kept, so nothing is flushed and nothing is retried; a failure fails the flow.
 */
public class NoRecovery implements ResilienceStrategy<ClipboardPage> {

    /**
     * The only state held; every method reads or fails this flow.
     */
    private final DataFlow dataFlow;

    public NoRecovery(PublicAPI tools, DataFlow dataFlow, RunConfiguration runConfig) {
        this.dataFlow = dataFlow;
    }

    @Override
    public DataObservable<ClipboardPage> browse() {
        return dataFlow.getSourceBrowseOperation().browse();
    }

    @Override
    @SuppressWarnings("unchecked")
    public PartitioningFeature<ClipboardPage> getPartitioningFeature() {
        BrowseOperation<ClipboardPage> operation = dataFlow.getSourceBrowseOperation();
        // Legacy partitioning over the input stage is used both when the flow has no source browse
        // operation and when that operation lacks a partitioning feature. The fallback object is
        // built before or() is called, even when the feature is present.
        return operation == null ? new LegacyPartitioningFeature(dataFlow.getInputStage())
                : operation.feature(PartitioningFeature.class).or(new LegacyPartitioningFeature(dataFlow.getInputStage()));
    }

    @Override
    public boolean checkFlushRequired() {
        // Always false, so flushing is never requested through this strategy.
        return false;
    }

    @Override
    public void onFlush(PublicAPI tools) {
        // no state is kept
    }

    @Override
    public void forceFlush(PublicAPI tools) {
        // no state is kept
    }

    @Override
    public void onNext(PublicAPI tools, ClipboardPage record) {
        // no positions are kept
    }

    @Override
    public void onError(PublicAPI tools, Throwable e) {
        // Record errors, explicit failures and stale threads are all handled the same way, by
        // failing the flow with the given throwable.
        dataFlow.fail(tools, e);
    }

    @Override
    public void fail(PublicAPI tools, Throwable th) {
        dataFlow.fail(tools, th);
    }

    @Override
    public void markStale(PublicAPI tools, DataFlowStaleThreadException th) {
        dataFlow.fail(tools, th);
    }

    @Override
    public boolean isRunning(PublicAPI tools) {
        // The running state comes from the flow's metrics status, not from anything kept here.
        return dataFlow.getMetrics().getStatus().isRunning();
    }

    @Override
    public void onProcessingStarted(PublicAPI tools, Thread thread) {
        // nothing is told about processing threads outside a run
    }

    /**
     * The operation's records as they come, without retries.
     */
    @Override
    public <E> DataObservable<E> getResilientObservable(ResilientOperationContext<E> context) {
        // A browse operation, when present, wins over a recovery handler. With neither present, an
        // IllegalArgumentException naming the context's purpose is thrown.
        if (context.getBrowseOperation().isPresent()) {
            return context.getBrowseOperation().get().browse();
        }
        return context.getRecoveryHandler()
                .orElseThrow(() -> new IllegalArgumentException("Recovery handler of " + context.getPurpose() + " cannot be absent"))
                .produceRecords();
    }
}
