package com.lanritec.platform.indexer.engine.processing.status;

import com.lanritec.belvarex.priv.biindexing.IndexingProgress;

/**
 * Converts an index's current progress into an estimate, in milliseconds, of the time left to
 * finish.
 */
public interface RemainingTimeGenerator {

    /**
     * <p>
     * Determines the remaining time of completion for an index, given its progress.
     * </p>
     *
     * @param indexingProgress - the total progress of the index
     * @return remainingTime in msec
     */
    public long findRemainingTime( IndexingProgress indexingProgress );

}
