/*
 * Estimates remaining indexing time from a progress snapshot by extrapolating the average rate
 * since processing started. It returns -1 when the time is unknown or the rate cannot be measured,
 * 0 when no estimate applies, and otherwise the capped estimate.
 */
package com.lanritec.platform.indexer.internal.engine.processing.status;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.IndexingProgress;
import com.lanritec.platform.indexer.engine.processing.status.RemainingTimeGenerator;

/**
 * Responsible for calculation of remaining time estimation
 *
 */
public class RemainingTimeGeneratorImpl implements RemainingTimeGenerator {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long UNKNOWN_REMAINING_TIME = -1L;
    private static final long NO_REMAINING_TIME = 0L;
    /**
     * Cap applied before the cast to long; an infinite estimate, as when nothing was processed but
     * items were cancelled and the rate is zero, becomes 1e18.
     */
    private static final double MAX_REMAINING_TIME = 1e18D;

    @Override
    public long findRemainingTime(final IndexingProgress progress) {
        if (detectUnknownTime(progress)) {
            return UNKNOWN_REMAINING_TIME;
        }

        return skipTimeCalculation(progress) ? NO_REMAINING_TIME : computeRemainingTime(progress);
    }

    private boolean detectUnknownTime(final IndexingProgress progress) {
        return null == progress
               || (0 >= progress.getProcessed()
                   && progress.getCancelled() == 0);
    }

    /**
     * Excluding processed greater than enqueued keeps remainingItems below from going negative.
     */
    private boolean skipTimeCalculation(final IndexingProgress progress) {
        return progress.isFinished()
               || 0 == progress.getProcessingStartTime()
               || (progress.getProcessed() > progress.getEnqueued())
               || 0 > progress.getCancelled();
    }

    private long computeRemainingTime(final IndexingProgress progress) {
        final long remainingItems = progress.getEnqueued() - progress.getProcessed();
        final long timeDifference = progress.getCurrentTime() - progress.getProcessingStartTime();
        if (0 >= timeDifference) {
            return -1L; //We cant calculate speed here
        }

        // Example: enqueued 1000, processed 250, start 10000 and current 60000 give a rate of 250
        // / 50000 = 0.005 items per time unit, so 750 / 0.005 = 150000 remain.
        final double indexingSpeed = (1.0D * progress.getProcessed()) / (timeDifference);
        return (long) numberWrap(remainingItems / indexingSpeed);
    }

    private double numberWrap(final double time) {
        return Math.min(time, MAX_REMAINING_TIME);
    }

}
