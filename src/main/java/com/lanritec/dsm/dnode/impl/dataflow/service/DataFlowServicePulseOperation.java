/*
 * Runs the data flow pulses (service, leader, auxiliary and global) on a shared pulse executor,
 * with a 1-second interval. `pulse` submits, inside a PRPC context, each pulse whose
 * `shouldExecute` is true, then waits for all of them. It logs any failure and still completes the
 * subscriber, so the next interval tries again. Within one pulse, tasks run one after another,
 * each bracketed by `executing` and `executed`. The class also answers task-type lookups by task
 * name, reports per-task timing, and can schedule basic tasks on demand.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.prpc.service.operation.PulseOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse.AuxiliaryPulse;
import com.lanritec.dsm.dnode.impl.dataflow.service.globalpulse.GlobalPulse;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.LeaderPulse;
import com.lanritec.dsm.dnode.impl.dataflow.service.module.PulseExecutor;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.ServicePulse;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFlowServicePulseOperation extends PulseOperation {

    private static final Logger log = LoggerFactory.getLogger(DataFlowServicePulseOperation.class);

    /**
     * `TimeUnit` converts 1 second to 1000 milliseconds, which `getPulseInterval` returns.
     */
    private static final long PULSE_INTERVAL = TimeUnit.SECONDS.toMillis(1L);

    private final ListeningExecutorService pulseExecutor;
    private final ImmutableList<Pulse> pulses;

    @Inject
    public DataFlowServicePulseOperation(
            LeaderPulse leaderPulse,
            AuxiliaryPulse auxiliaryPulse,
            ServicePulse servicePulse,
            GlobalPulse globalPulse,
            @PulseExecutor ListeningExecutorService pulseExecutor) {

        this.pulseExecutor = pulseExecutor;
        // The list order is the submission order. On the 4-thread pool the pulses can then run
        // concurrently, and `getAverageExecutionTimes` merges results in this order.
        this.pulses = ImmutableList.of(servicePulse, leaderPulse, auxiliaryPulse, globalPulse);
    }

    @Override
    public DataObservable<Void> pulse() {
        return DataObservables.create((tools, subscriber) -> {
            try {
                log.debug("Starting data flow pulse");
                List<ListenableFuture<Void>> futures = handlePulses();
                // `allAsList` fails as soon as any pulse future fails, so `get` may return before
                // the other pulses finish. The catch below handles that case, interruption, and
                // any other error.
                Futures.allAsList(futures).get();
                log.debug("Finished data flow pulse");
            } catch (Throwable t) {
                log.error("Error while executing data flow pulse. Will try again on next interval", t);
            }

            // This line is reached whether or not the pulse succeeded, so one bad pulse never
            // leaves the observable incomplete.
            subscriber.onCompleted(tools);
        });
    }

    private List<ListenableFuture<Void>> handlePulses() {
        List<ListenableFuture<Void>> futures = new ArrayList<>();
        for (Pulse pulse : pulses) {
            if (pulse.shouldExecute()) {
                // Each pulse runs in a PRPC context so its tasks receive a `PublicAPI`. Pulses
                // whose `shouldExecute` is false produce no future.
                ListenableFuture<Void> future = pulseExecutor.submit(() -> ServiceHelper.executeInPrpcContext(new PrpcRunnable<Void>() {
                    @Override
                    public Void run(PublicAPI tools) {
                        String name = Thread.currentThread().getName();
                        try {
                            // The thread is renamed with the pulse's simple class name as a
                            // prefix; for example, a thread named `T` running a `LeaderPulse`
                            // becomes `LeaderPulse-T`. The `finally` block restores the old name
                            // before the thread returns to the pool.
                            Thread.currentThread().setName(pulse.getClass().getSimpleName() + "-" + name);
                            handleTasks(tools, pulse);
                        } finally {
                            Thread.currentThread().setName(name);
                        }
                        return null;
                    }
                }));

                futures.add(future);
            }
        }

        return futures;
    }

    /**
     * Tasks run sequentially on the calling thread. `executed` runs in `finally`, so it follows a
     * failed task too, and a failure is only logged, so the later tasks still run.
     */
    final void handleTasks(PublicAPI tools, Pulse pulse) {
        for (PulseTask task : pulse.getTasks().values()) {
            if (task.shouldExecute()) {
                log.debug("Executing pulse task: {}", task.getName());
                try {
                    task.executing();
                    task.execute(tools);
                } catch (Throwable e) {
                    log.error("Error while executing pulse task: {}", task.getName(), e);
                } finally {
                    task.executed();
                }
            }
        }
    }

    public boolean isLeaderTask(String taskName) {
        return isTaskOfType(taskName, "LeaderPulse");
    }

    public boolean isAuxTask(String taskName) {
        return isTaskOfType(taskName, "AuxiliaryPulse");
    }

    /**
     * Matches pulses by the string from `getPulseType`, not by class. It returns true if any pulse
     * of that type has a task registered under `taskName`.
     */
    public boolean isTaskOfType(String taskName, String taskType) {
        return pulses.stream()
                .filter((pulse) -> pulse.getPulseType().equals(taskType))
                .flatMap((pulse2) -> pulse2.getTasks().keySet().stream())
                .anyMatch((leaderTaskName) -> leaderTaskName.equals(taskName));
    }

    /**
     * With no `pulseTypes`, every pulse is included. Results are keyed by task name, so if a name
     * appears in two pulses, the later pulse in list order overwrites the earlier one. Each value
     * holds `averageExecutionTimeMillis` and `totalExecutionCount`.
     */
    public Map<String, Map<String,Long>> getAverageExecutionTimes(String... pulseTypes) {
        Map<String, Map<String,Long>> executionTimes = new HashMap<>();

        for (Pulse pulse : pulses) {
            if (pulseTypes.length == 0 || Arrays.stream(pulseTypes).anyMatch((type) -> type.equals(pulse.getPulseType()))) {
                Map<String, Map<String,Long>> executionTimesForPulse = pulse.getTasks().entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, entry ->
                                ImmutableMap.of("averageExecutionTimeMillis", entry.getValue().getAverageExecutionTime(),
                                        "totalExecutionCount", entry.getValue().getInvocationCount())));
                executionTimes.putAll(executionTimesForPulse);
            }
        }

        return executionTimes;

    }

    /**
     * Only tasks that are named in `tasks` and are `BasicPulseTask` instances get `schedule`
     * called. Other names are ignored without error.
     */
    public void schedule(Set<String> tasks) {
        pulses.stream()
                .flatMap(pulse -> pulse.getTasks().entrySet().stream())
                .filter(entry -> tasks.contains(entry.getKey()))
                .filter(entry -> entry.getValue() instanceof PulseTask.BasicPulseTask)
                .map(Map.Entry::getValue)
                .map(PulseTask.BasicPulseTask.class::cast)
                .forEach(PulseTask.BasicPulseTask::schedule);
    }

    @Override
    public long getPulseInterval() {
        return PULSE_INTERVAL;
    }
}
