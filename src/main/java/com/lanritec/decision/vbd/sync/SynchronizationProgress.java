/*
 * Immutable, serializable report of one collection's synchronization, which getPercentage reduces
 * to a percentage.
 */
package com.lanritec.decision.vbd.sync;

import java.io.Serializable;

/**
 * How far the synchronization of a collection with its source has come: records read of those
 * expected, and whether it has finished.
 */
public class SynchronizationProgress implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String collectionName;
    private final long recordsProcessed;
    private final long recordsExpected;
    private final boolean finished;

    public SynchronizationProgress(String collectionName, long recordsProcessed, long recordsExpected, boolean finished) {
        this.collectionName = collectionName;
        this.recordsProcessed = recordsProcessed;
        this.recordsExpected = recordsExpected;
        this.finished = finished;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public long getRecordsProcessed() {
        return recordsProcessed;
    }

    public long getRecordsExpected() {
        return recordsExpected;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Percentage done, 100 once finished; 0 while nothing is known to be expected.
     */
    public int getPercentage() {
        if (finished) {
            return 100;
        }
        // Integer division rounds down and the result is capped at 99, so 100 shows only when
        // finished: 250 of 1000 gives 25, and 1000 of 1000 still unfinished gives 99. An expected
        // count of 0 or below gives 0, which also keeps the division from dividing by zero.
        return recordsExpected <= 0 ? 0 : (int) Math.min(99, recordsProcessed * 100 / recordsExpected);
    }

    @Override
    public String toString() {
        // Prints the name, then processed/expected, then " finished" when done, e.g. "orders
        // 250/1000".
        return collectionName + " " + recordsProcessed + "/" + recordsExpected + (finished ? " finished" : "");
    }
}
