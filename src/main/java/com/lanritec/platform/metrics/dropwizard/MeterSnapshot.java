/*
 * Copies the rates of a Dropwizard meter into final fields when constructed and reports them as
 * four per-second measurements; the values stay fixed while the meter keeps counting.
 */
package com.lanritec.platform.metrics.dropwizard;

import com.codahale.metrics.Meter;
import com.google.common.collect.ImmutableList;
import com.lanritec.platform.metrics.snapshot.Measurement;
import com.lanritec.platform.metrics.snapshot.MetricSnapshot;
import com.lanritec.platform.metrics.snapshot.Quantity;

import java.util.List;

/**
 * Maps metrics core meter snapshot to platform counterpart.
 */
public class MeterSnapshot extends MetricSnapshot {

    private static final String VERSION = "$Id:$";

    /**
     * Events per second averaged over the meter's whole lifetime, unlike the three moving averages
     * that follow, which weight the recent one, five and fifteen minute windows.
     */
    private final double meanRate;
    private final double oneMinuteRate;
    private final double fiveMinuteRate;
    private final double fifteenMinuteRate;

    protected MeterSnapshot(String name, Meter meter) {
        super(name);

        meanRate = meter.getMeanRate();
        oneMinuteRate = meter.getOneMinuteRate();
        fiveMinuteRate = meter.getFiveMinuteRate();
        fifteenMinuteRate = meter.getFifteenMinuteRate();
    }

    public double meanRate() {
        return meanRate;
    }

    public double oneMinuteRate() {
        return oneMinuteRate;
    }

    public double fiveMinuteRate() {
        return fiveMinuteRate;
    }

    public double fifteenMinuteRate() {
        return fifteenMinuteRate;
    }

    @Override
    public List<Measurement> measurements() {
        // Each rate is tagged PER_SECOND because Dropwizard meters report events per second; a
        // steady 5 marks per second gives rates that approach 5.
        return ImmutableList.<Measurement> builder().add(Measurement.measurement("meanRate", meanRate(), Quantity.Rate.PER_SECOND))
                                                    .add(Measurement.measurement("oneMinuteRate", oneMinuteRate(), Quantity.Rate.PER_SECOND))
                                                    .add(Measurement.measurement("fiveMinuteRate", fiveMinuteRate(), Quantity.Rate.PER_SECOND))
                                                    .add(Measurement.measurement("fifteenMinuteRate", fifteenMinuteRate(), Quantity.Rate.PER_SECOND))
                                                    .build();
    }
}
