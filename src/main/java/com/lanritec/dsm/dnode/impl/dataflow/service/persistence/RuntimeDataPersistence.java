/*
 * Declares storage of a run's RuntimeData: insert, column-limited set and compare-and-swap
 * updates, error-count increments and reads, lookup by run id, deletion and row counting.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence;

import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Optional;

public interface RuntimeDataPersistence {
    void deleteForRun(PublicAPI tools, String runId);

    void insert(PublicAPI tools, RuntimeData runtimeData);

    SwapResult compareAndSwap(PublicAPI tools, RuntimeData updated, String... columns);

    void set(PublicAPI tools, RuntimeData updated, String... columns);

    void increaseErrorCount(PublicAPI tools, String runId, int count);

    long getErrorCountForRun(PublicAPI tools, String runId);

    Optional<RuntimeData> getForRun(PublicAPI tools, String runId);

    long getRowCount(PublicAPI tools);

    /**
     * Carries a compare-and-swap outcome. Failure is one shared instance with no data, so its
     * getCurrentRunData is empty. Success wraps the given data, and a null argument also gives an
     * empty Optional.
     */
    class SwapResult {
        private static final SwapResult FAILURE = new SwapResult(false, null);
        private final boolean successful;
        private final RuntimeData runData;

        private SwapResult(boolean successful, RuntimeData runData) {
            this.successful = successful;
            this.runData = runData;
        }

        public static SwapResult failure() {
            return FAILURE;
        }

        public static SwapResult success(RuntimeData runData) {
            return new SwapResult(true, runData);
        }

        public boolean isSuccessful() {
            return successful;
        }

        public Optional<RuntimeData> getCurrentRunData() {
            return Optional.ofNullable(runData);
        }
    }
}
