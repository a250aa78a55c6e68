/*
 * Settles the futures that callers hold while they wait for runs to finish. Each execution walks
 * the shared future map from CompletionFutureFactory and looks up every run key in runtime
 * persistence. If the run is gone, the future gets an exception. If the run is in an end state
 * with no pending intention, the future gets that final state. Runs still in progress stay for a
 * later pass, and getInterval reports one minute.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.globalpulse;

import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.CompletionFutureFactory;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * A task for completing futures waiting for a run to be complete.
 */
public class CheckRunCompletionTask extends PulseTask.BasicPulseTask {
    public static final String NAME = "CheckRunCompletionTask";
    public static final Duration INTERVAL = Duration.ofMinutes(1);

    private final RuntimeDataPersistence runtimePersistence;
    private final CompletionFutureFactory completionFutureFactory;

    /**
     * Construct the task.
     *
     * @param parameters set of task parameters
     * @param completionFutureFactory factory containing the list of futures
     */
    @Inject
    public CheckRunCompletionTask(
            TaskParameters parameters,
            CompletionFutureFactory completionFutureFactory) {
        super(NAME, parameters.getExecutionTracker());
        this.runtimePersistence = parameters.getRuntimePersistence();
        this.completionFutureFactory = completionFutureFactory;
    }

    @Override
    public void execute(PublicAPI tools) {
        Set<String> toRemove = new HashSet<>();
        ConcurrentMap<String, SettableFuture<RunState>> futures = this.completionFutureFactory.getFutures();

        for (Map.Entry<String, SettableFuture<RunState>> entry: futures.entrySet()) {
            // A cancelled future is marked for removal but is still looked up below; completing it
            // has no effect, because Guava ignores set and setException on a future that is
            // already done.
            if (entry.getValue().isCancelled()) {
                toRemove.add(entry.getKey());
            }

            Optional<RuntimeData> run = this.runtimePersistence.getForRun(tools, entry.getKey());

            if (!run.isPresent()) {
                entry.getValue().setException(new IllegalStateException("Run [" + entry.getKey() + "] does not exist"));
                toRemove.add(entry.getKey());
            } else if (run.get().getState().isEndState() && !run.get().getIntention().isPresent()) {
                entry.getValue().set(run.get().getState());
                toRemove.add(entry.getKey());
            }
        }

        // Removal happens after the loop, so the entry set is not changed while it is being
        // iterated.
        toRemove.forEach(futures::remove);
    }

    @Override
    public Duration getInterval() {
        return INTERVAL;
    }
}
