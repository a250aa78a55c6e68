/*
 * Keeps an exponential moving average of long samples with smoothing factor 2/(250+1), about
 * 0.00797. The first sample after an empty start replaces the rate outright, and each later sample
 * moves the rate by that factor times its distance from it. A rate of exactly zero counts as not
 * yet initialized, both in the constructor and when the rate is set from JSON, so the next sample
 * overwrites it.
 */
package com.lanritec.dsm.dnode.api.metrics;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class ExponentialMovingAverage extends JsonSerializableMetric<ExponentialMovingAverage> {
    private static final long VOLUME = 250;
    private static final double ALPHA = 2.0 / (VOLUME + 1);

    private double rate;
    @JsonIgnore
    private boolean initialized;

    public ExponentialMovingAverage() {
        rate = 0;
        initialized = false;
    }

    public ExponentialMovingAverage(double initialValue) {
        rate = initialValue;
        initialized = initialValue != 0;
    }

    public void update(long value) {
        if (initialized) {
            // Example: rate 100 and sample 351 give 100 + 0.00797 * 251, which is 102.
            rate += ALPHA * (value - rate);
        } else {
            rate = value;
            initialized = true;
        }
    }

    public double getRate() {
        return rate;
    }

    @JsonProperty("rate")
    private void setRate(double rate) {
        this.rate = rate;
        initialized = rate != 0;
    }

    @Override
    public ExponentialMovingAverage merge(ExponentialMovingAverage other) {
        // Returns a new empty average whatever the operands hold. The same applies to diff.
        return new ExponentialMovingAverage();
    }

    @Override
    public ExponentialMovingAverage diff(ExponentialMovingAverage other) {
        return new ExponentialMovingAverage();
    }

    @Override
    public ExponentialMovingAverage copy() {
        return new ExponentialMovingAverage(rate);
    }

    public ExponentialMovingAverage merge(long weight, ExponentialMovingAverage other, long otherWeight) {
        // Combines the two rates by their weights rather than by sample history.
        return new ExponentialMovingAverage(weightedAvg(rate, weight, other.getRate(), otherWeight));
    }

    private double weightedAvg(double value1, long weight1, double value2, long weight2) {
        value1 = Double.isNaN(value1) ? 0 : value1;
        value2 = Double.isNaN(value2) ? 0 : value2;
        // Example: rate 10 with weight 3 and rate 20 with weight 1 give (30 + 20) / 4 = 12.5. NaN
        // rates count as 0, and a total weight of 0 gives 0.
        long weightSum = weight1 + weight2;
        return weightSum == 0 ? 0 : ((value1 * weight1 + value2 * weight2) / weightSum);
    }

    public String toString() {
        return Double.toString(rate);
    }
}
