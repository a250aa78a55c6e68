/*
 * Keeps a per-node registry of data flow runs, keyed by run id, with a count of the processing
 * threads each run holds. registerOrUpdateRun creates an entry the first time it sees an id and
 * adds to that entry's count. unregisterThreadForRun takes away one thread per call and drops the
 * entry when the count reaches zero. The query methods read the concurrent map without the object
 * lock, so their answers reflect the map at the moment they read it.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.base.MoreObjects;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunTracker;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class DataFlowRunTrackerImpl implements DataFlowRunTracker {
    /**
     * Entries are added by registerOrUpdateRun and removed by unregisterThreadForRun when a count
     * drops to zero.
     */
    private final ConcurrentMap<String, TrackInfo> trackInfos = new ConcurrentHashMap<>();

    @Inject
    public DataFlowRunTrackerImpl() {
    }

    @Override
    public int getNumberOfLocallyRunningRuns() {
        // Counts only runs with a positive thread count; a run registered with zero threads stays
        // in the map but is not counted. toIntExact throws if the count exceeds the int range.
        return Math.toIntExact(trackInfos.values().stream()
                .filter(trackInfo -> trackInfo.getProcessingThreads() > 0)
                .count());
    }

    @Override
    public int getNumberOfProcessingThreads(final String runId) {
        final TrackInfo info = trackInfos.get(runId);
        // An unknown id reports 0 rather than failing, which isRunning depends on.
        return info != null ? info.getProcessingThreads() : 0;
    }

    @Override
    public Optional<RunMetricsManager> getRunMetricsManagerForRun(String runId) {
        final TrackInfo info = trackInfos.get(runId);
        // Optional.of needs the stored manager to be non-null; a run registered with a null
        // manager makes this throw NullPointerException.
        return info != null ? Optional.of(info.getRunMetricsManager()) : Optional.empty();
    }

    @Override
    public DataObservable<String> getAllLocalRuns() {
        // Emits every registered run id, including ids whose thread count is zero.
        return DataObservables.create(trackInfos.keySet());
    }

    public DataObservable<String> getLocalStreamRuns() {
        // Filters on the run type stored at first registration; later registrations with another
        // type do not change it.
        final List<String> streamRunIds = trackInfos.values().stream()
                .filter(trackInfo -> trackInfo.getRunType().isStreamable())
                .map(TrackInfo::getRunId)
                .collect(Collectors.toList());

        return DataObservables.create(streamRunIds);
    }

    @Override
    public boolean isRunning(final String runId) {
        return getNumberOfProcessingThreads(runId) > 0;
    }

    /**
     * runType and runMetricsManager are used only when the id is new; for an existing run only the
     * count grows. For example, registering "r1" with 2 threads and then with 3 returns 5.
     * synchronized keeps this method and unregisterThreadForRun from interleaving.
     */
    @Override
    public synchronized int registerOrUpdateRun(String runId, RuntimeData.RunType runType, int numberOfThreads, RunMetricsManager runMetricsManager) {
        final TrackInfo trackInfo = trackInfos.computeIfAbsent(runId, key -> new TrackInfo(runId, runType, runMetricsManager));
        return trackInfo.incrementThreads(numberOfThreads);
    }

    @Override
    public synchronized int unregisterThreadForRun(String runId) {
        // Returning null from compute makes the decrement and the removal one atomic step. For
        // example, a run with 2 threads returns 1 and stays, then returns 0 and is removed. An
        // unknown id throws IllegalArgumentException from inside compute and leaves the map
        // unchanged.
        final TrackInfo computed = trackInfos.compute(runId, (run, trackInfo) -> {
            if (trackInfo == null) {
                throw new IllegalArgumentException(String.format("The run [%s] is not registered", runId));
            }
            if (trackInfo.decrementThreads() == 0) {
                return null;
            }
            return trackInfo;
        });
        return computed == null ? 0 : computed.getProcessingThreads();
    }

    /**
     * Per-run state; equality and hash use only runId, not the count or the type.
     */
    private static class TrackInfo {
        private final String runId;
        private final RunMetricsManager runMetricsManager;
        /**
         * Atomic so the unsynchronized query methods read the latest count.
         */
        private final AtomicInteger processingThreads;
        private final RuntimeData.RunType runType;

        TrackInfo(String runId, RuntimeData.RunType runType, RunMetricsManager runMetricsManager) {
            this.runId = runId;
            this.runMetricsManager = runMetricsManager;
            this.runType = runType;
            this.processingThreads = new AtomicInteger();
        }

        int getProcessingThreads() {
            return processingThreads.get();
        }

        int incrementThreads(int count) {
            return processingThreads.addAndGet(count);
        }

        int decrementThreads() {
            return processingThreads.decrementAndGet();
        }

        RunMetricsManager getRunMetricsManager() {
            return runMetricsManager;
        }

        public RuntimeData.RunType getRunType() {
            return runType;
        }

        public String getRunId() {
            return runId;
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hashCode(runId);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TrackInfo)) {
                return false;
            }

            return Objects.equals(runId, ((TrackInfo) o).runId);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("runId", runId)
                    .add("processingThreads", processingThreads.get())
                    .add("runType", runType)
                    .toString();
        }
    }
}
