/*
 * Times the same way as the primary source tracker, except that initialization leaves the
 * stopwatch stopped; the first afterRecordProcessing event starts it.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.google.common.base.Ticker;

/**
 * Times a secondary source, whose records are read when a later stage asks for them by keys: the
 * time from the end of one record's processing to the next record or the completion, not counting
 * the wait before the first read.
 */
public class SecondarySourceStageMetricTracker extends PrimarySourceStageMetricTracker {

    SecondarySourceStageMetricTracker() {
        super();
    }

    SecondarySourceStageMetricTracker(Ticker ticker) {
        super(ticker);
    }

    @Override
    public void onInit() {
        // reading starts when keys are asked for
    }
}
