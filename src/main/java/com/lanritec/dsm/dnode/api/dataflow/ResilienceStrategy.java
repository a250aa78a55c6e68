/*
 * Contract for a strategy, typed by record type T, that exposes a browse observable and a
 * partitioning feature and accepts records, errors, failures and flush calls along with a
 * PublicAPI context. It can also report whether a flush is required, mark a run stale, report
 * whether it is running, and wrap an operation context into an observable.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.lanritec.dsm.dnode.api.dataflow.resilience.ResilientOperationContext;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowStaleThreadException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface ResilienceStrategy<T> {

    DataObservable<T> browse();

    PartitioningFeature<T> getPartitioningFeature();

    boolean checkFlushRequired();

    void onFlush(PublicAPI pal);

    void forceFlush(PublicAPI pal);

    void onNext(PublicAPI pal, T t);

    void onError(PublicAPI pal, Throwable e);

    void fail(PublicAPI pal, Throwable th);

    void markStale(PublicAPI tools, DataFlowStaleThreadException th);

    boolean isRunning(PublicAPI tools);

    void onProcessingStarted(PublicAPI pal, Thread th);

    <E> DataObservable<E> getResilientObservable(ResilientOperationContext<E> context);
}
