/*
 * Hands out one shared future per run id, which completes with the run's RunState. The future is
 * kept in a concurrent map so every caller waiting on the same run gets the same instance.
 * Persistence is consulted only when no future is registered yet. A run that does not exist, or
 * has already ended, is answered with an already completed future that is never stored. The map is
 * exposed through getFutures, and this class never completes or removes a registered entry.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CompletionFutureFactory {

    private final RuntimeDataPersistence runtimeDataPersistence;

    private final ConcurrentMap<String, SettableFuture<RunState>> futures;

    @Inject
    public CompletionFutureFactory(RuntimeDataPersistence runtimeDataPersistence) {
        this.runtimeDataPersistence = runtimeDataPersistence;
        futures = new ConcurrentHashMap<>();
    }

    public ListenableFuture<RunState> getOrCreate(PublicAPI tools, String runId) {
        // A fresh future is created on every call but is used only if the lambda runs for this
        // key.
        SettableFuture<RunState> future = SettableFuture.create();
        // computeIfAbsent runs the lookup atomically per key, so concurrent callers for the same
        // run id share the one future that was registered first. When the function returns null,
        // the map stays unchanged.
        SettableFuture<RunState> registered = futures.computeIfAbsent(runId, s -> {
            Optional<RuntimeData> run = runtimeDataPersistence.getForRun(tools, runId);
            if (!run.isPresent()) {
                future.setException(new IllegalArgumentException("Run [" + runId + "] does not exist"));
                return null; // in order to avoid putting future into map
            }

            // Only an ended run with no intention gets an immediately completed future. An ended
            // run that still has an intention is registered like a running one.
            if (run.get().getState().isEndState() && !run.get().getIntention().isPresent()) {
                // Keep this. This is needed to prevent from registration after run already finished
                future.set(run.get().getState());
                return null;
            }
            return future;
        });
        // registered is null only when the function returned null. In that case future was already
        // completed, either with the exception or with the end state.
        return registered != null ? registered : future;
    }

    public ConcurrentMap<String, SettableFuture<RunState>> getFutures() {
        return futures;
    }
}
