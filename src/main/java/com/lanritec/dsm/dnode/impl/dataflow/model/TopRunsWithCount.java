package com.lanritec.dsm.dnode.impl.dataflow.model;

import javax.annotation.concurrent.Immutable;

/**
 * Holds a run id paired with a count. The count is a boxed Long and may be null.
 */
@Immutable
public final class TopRunsWithCount {

    private final String runId;
    private final Long count;

    /**
     * Creates a TopRunsWithCount dto.
     *
     * @param runId data flow run id
     * @param count count
     */
    public TopRunsWithCount(final String runId, final Long count) {
        this.runId = runId;
        this.count = count;
    }

    /**
     * Gets run id.
     *
     * @return run id
     */
    public String getRunId() {
        return this.runId;
    }

    /**
     * Gets the count.
     *
     * @return count
     */
    public Long getCount() {
        return this.count;
    }
}
