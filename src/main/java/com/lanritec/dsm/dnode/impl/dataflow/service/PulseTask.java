/*
 * Defines the contract for work run on each pulse cycle, plus the shared pieces that tasks use.
 * ExecutionTracker keeps a task's last run time and its timing totals, and BasicPulseTask builds
 * the due check and the executing/executed bookkeeping on top of one tracker. The calls should go
 * shouldExecute, executing, execute, then executed, because executed measures time from the start
 * that executing recorded. hurryUpTask and schedule bring the next run forward by rewriting the
 * tracker's last-executed time. StateUpdater moves a run's state through a compare-and-swap store;
 * when the stored run reaches an end state with no intention left, it wakes the completion check
 * task and clears the run's key-value entries.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.message.RunStatusTransitionMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Contract for Tasks to be executed at each pulse cycle.
 */
public interface PulseTask {

    String getName();

    void execute(PublicAPI tools);

    boolean shouldExecute();

    long getAverageExecutionTime();

    long getInvocationCount();

    void executing();

    void executed();

    /**
     * A clock-driven timer for one task, where lastExecuted doubles as a flag: EPOCH means the
     * task is due now, and Instant.MIN means hardReset asked for an extra run.
     */
    class ExecutionTracker {
        private final Clock clock;
        private Instant lastStarted;
        /**
         * Volatile, so a reset or hardReset made on one thread is seen by the thread checking
         * shouldExecute; the start time and the two totals are plain fields without that
         * guarantee.
         */
        private volatile Instant lastExecuted;
        /**
         * Sum of the measured run durations in milliseconds, which is divided by
         * totalExecutionCount to get the average.
         */
        private long totalExecutionTime;
        private long totalExecutionCount;

        @Inject
        public ExecutionTracker(Clock clock) {
            this.clock = clock;
            this.lastExecuted = Instant.EPOCH;
            this.lastStarted = Instant.EPOCH;
        }

        public Instant lastExecuted() {
            return lastExecuted;
        }

        public void started() {
            lastStarted = clock.instant();
        }

        /**
         * Closes one run. The identity test against Instant.MIN detects a hardReset made since the
         * last lap. In that case the run is not counted, and lastExecuted goes to EPOCH instead of
         * the current time, so the task is due again on the next check. Otherwise the count rises
         * by one and the run's length is added; for example, started at t=10.000s and lapped at
         * t=10.250s adds 250 ms.
         */
        public void lap() {
            final boolean gotReset = lastExecuted == Instant.MIN;
            if (gotReset) {
                this.lastExecuted = Instant.EPOCH;
                this.lastStarted = Instant.EPOCH;
            } else {
                this.lastExecuted = clock.instant();
                totalExecutionCount++;
                totalExecutionTime += Duration.between(lastStarted, lastExecuted).toMillis();
            }
        }

        /**
         * Unlike hardReset, a reset made while a run is in progress is overwritten when that run's
         * lap stores the current time, so it only brings forward an idle task.
         */
        public void reset() {
            this.lastExecuted = Instant.EPOCH;
            this.lastStarted = Instant.EPOCH;
        }

        /**
         * Integer division truncates, so 1000 ms over 3 runs gives 333. With no counted runs it
         * returns 0 instead of dividing by zero.
         */
        public long getAverageExecutionTime() {
            return totalExecutionCount > 0 ? totalExecutionTime / totalExecutionCount : 0;
        }

        public long getInvocationCount() {
            return totalExecutionCount;
        }

        /**
         * Marks the task to be executed earlier than it would be, unlike reset.
         */
        public void hardReset() {
            // MIN makes shouldExecute true at once, and it makes the current run's lap leave the
            // task due instead of recording a finish time.
            lastExecuted = Instant.MIN;
        }

        public Instant now() {
            return clock.instant();
        }

        public Clock getClock() {
            return clock;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("clock", clock)
                    .add("lastExecuted", lastExecuted)
                    .add("averageExecutionTime", getAverageExecutionTime())
                    .toString();
        }
    }

    /**
     * Writes run state changes to the persisted RuntimeData and handles the follow-up work when a
     * run finishes.
     */
    class StateUpdater {
        private final KeyValueStore keyValueStore;
        private final RuntimeDataPersistence runtimeDataPersistence;
        private final DataFlowEventListener eventListener;
        private final TaskDispatcher taskDispatcher;

        @Inject
        public StateUpdater(KeyValueStore keyValueStore,
                RuntimeDataPersistence runtimeDataPersistence,
                DataFlowEventListener eventListener,
                TaskDispatcher taskDispatcher) {
            this.keyValueStore = keyValueStore;
            this.runtimeDataPersistence = runtimeDataPersistence;
            this.eventListener = eventListener;
            this.taskDispatcher = taskDispatcher;
        }


        public RuntimeDataPersistence.SwapResult updateState(PublicAPI tools, RuntimeData runtimeData, RunState newState, EventDescription reason) {
            return updateStateAndFields(tools, runtimeData, newState, reason);
        }

        /**
         * Validates, then writes. Asking for the current state, or for a transition the old state
         * forbids for this run type, throws IllegalStateException before anything is stored.
         * pyState is always in the written field set along with any extra names; the HashSet drops
         * duplicates, so passing pyState again does nothing extra, and the array order handed to
         * compareAndSwap is unspecified. Only a successful swap publishes the transition event and
         * may trigger completion handling; a failed swap is returned as is for the caller to
         * inspect.
         */
        public RuntimeDataPersistence.SwapResult updateStateAndFields(PublicAPI tools, RuntimeData runtimeData, RunState newState, EventDescription reason, String... additionalFields) {
            final RunState oldState = runtimeData.getState();

            if (newState == oldState) {
                throw new IllegalStateException(String.format("Task [%s] tried to change state [%s] because [%s], but was already in this state.", reason.getOriginatorClass(),
                        oldState, reason.getReason()));
            }

            if (!oldState.allowsTransitionTo(newState, runtimeData.getRunType())) {
                String exceptionMessage = String.format("Invalid run transition found [%s->%s] on run [%s] by [%s]", runtimeData.getState(), newState, runtimeData.getRunId(), reason);
                throw new IllegalStateException(exceptionMessage);
            }
            RuntimeData.Builder builder = RuntimeData.newBuilder(runtimeData).withState(newState);

            final Set<String> fieldsToUpdate = new HashSet<>();
            fieldsToUpdate.add("pyState");
            Collections.addAll(fieldsToUpdate, additionalFields);

            RuntimeDataPersistence.SwapResult swapResult = runtimeDataPersistence.
                    compareAndSwap(tools, builder.build(), fieldsToUpdate.toArray(new String[0]));
            if (swapResult.isSuccessful()) {
                logDataFlowRunStatusTransitionMessage(runtimeData.getRunId(), oldState, newState, reason);
                // Completion handling looks at the run data returned by the swap, not at the
                // input, and needs all three conditions: data present, an end state, and no
                // pending intention. The completion task is notified before the key-value entries
                // are removed, and an exception from the removal propagates even though the swap
                // has already succeeded.
                if (swapResult.getCurrentRunData().isPresent() &&
                        swapResult.getCurrentRunData().get().getState().isEndState() &&
                        !swapResult.getCurrentRunData().get().getIntention().isPresent()) {
                    taskDispatcher.notifyAll("CheckRunCompletionTask");
                    cleanUpKvs(runtimeData.getRunId(), runtimeData.getRunType());
                }
            }
            return swapResult;
        }

        private void logDataFlowRunStatusTransitionMessage(String runId, RunState oldState, RunState newState, EventDescription description) {
            final String originator = description.getOriginatorClass();
            RunStatusTransitionMessage runStatusTransitionMessage = new RunStatusTransitionMessage(runId, oldState, newState, originator, description.getReason());
            this.eventListener.handleEventAsync(runStatusTransitionMessage);
        }

        /**
         * Calls removeAll on a key chosen by run type: streamable runs use the partitions path and
         * all other runs use the batch threads path, each ending in the run id. A
         * KeyValueStoreException is rethrown unchecked through Throwables.propagate.
         */
        public void cleanUpKvs(String runId, RuntimeData.RunType runType) {
            try {
                if (runType.isStreamable()) {
                    String realtimeKey = String.format("/dataflow/partitions/%s", runId);
                    keyValueStore.removeAll(realtimeKey);
                } else {
                    String batchKey = String.format("/dataflow/batch/threads/%s", runId);
                    keyValueStore.removeAll(batchKey);
                }
            } catch (KeyValueStoreException e) {
                throw Throwables.propagate(e);
            }
        }

    }

    public static abstract class BasicPulseTask implements PulseTask {
        private static final Logger log = LoggerFactory.getLogger(BasicPulseTask.class);
        private final String name;
        private final ExecutionTracker executionTracker;

        public BasicPulseTask(String name, ExecutionTracker executionTracker) {
            this.name = name;
            this.executionTracker = executionTracker;
        }

        public ExecutionTracker getExecutionTracker() {
            return executionTracker;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * @return The minimum time to wait for the next execution
         */
        abstract public Duration getInterval();

        /**
         * Checks if by looking at last delta it is time to run
         *
         * @return True if it is time to run, false otherwise
         */
        @Override
        public boolean shouldExecute() {
            // The task is due only strictly after lastExecuted plus the interval. With
            // lastExecuted at t=100s and a 30s interval, this is false at t=130s and true just
            // after it. After reset or hardReset the sum lies far in the past, so the check is
            // true.
            return executionTracker.now().isAfter(executionTracker.lastExecuted().plus(getInterval()));
        }

        @Override
        public long getAverageExecutionTime() {
            return executionTracker.getAverageExecutionTime();
        }

        @Override
        public long getInvocationCount() {
            return executionTracker.getInvocationCount();
        }

        @Override
        public void executing() {
            executionTracker.started();
        }

        @Override
        public void executed() {
            executionTracker.lap();
        }

        /**
         * Takes effect even while the task is running, because the following lap leaves the task
         * due.
         */
        public void hurryUpTask() {
            log.info("Scheduling sooner execution for task [{}]", this.getName());
            executionTracker.hardReset();
        }

        /**
         * Resets only a task that is not already due. A reset made during a run is lost when that
         * run's lap stores its finish time.
         */
        public void schedule() {
            if (!shouldExecute()) {
                log.info("Scheduling sooner execution for task [{}]", this.getName());
                executionTracker.reset();
            }
        }
    }
}
