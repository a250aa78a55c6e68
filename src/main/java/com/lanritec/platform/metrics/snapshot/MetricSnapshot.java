/*
 * Base type for point-in-time metric values: subclasses supply the measurements, while this class
 * keeps the non-null name and builds toString from both.
 */
package com.lanritec.platform.metrics.snapshot;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Values of one metric read at one moment: the metric's name and its measurements. Each kind of
 * metric supplies the measurements it holds.
 */
public abstract class MetricSnapshot {
    private final static String VERSION = "$Id:$";

    private final String name;

    protected MetricSnapshot(String name) {
        // Fails fast with a NullPointerException, so name() and toString can use the name without
        // checks.
        this.name = Preconditions.checkNotNull(name, "Snapshot's name cannot be null");
    }

    public String name() {
        return name;
    }

    /**
     * The values of the metric when the snapshot was taken, each under its own name.
     */
    public abstract List<Measurement> measurements();

    @Override
    public String toString() {
        return name + measurements();
    }
}
