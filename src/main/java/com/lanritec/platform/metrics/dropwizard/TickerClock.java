/*
 * Lets a Guava Ticker drive Dropwizard timing, so meters and histograms share one nanosecond time
 * source, including a manually advanced ticker.
 */
package com.lanritec.platform.metrics.dropwizard;

import com.codahale.metrics.Clock;
import com.google.common.base.Ticker;

/**
 * Adapter for {@link Ticker} to {@link com.codahale.metrics.Clock}
 */
public class TickerClock extends Clock {

    private static final String VERSION = "$Id:$";

    private final Ticker ticker;

    public TickerClock(Ticker ticker) {
        this.ticker = ticker;
    }

    @Override
    public long getTick() {
        return ticker.read();
    }
}
