/*
 * Purpose values that tag the separate execution and general metric roots.
 */
package com.lanritec.platform.executor.queueprocessor.internal.metrics;

public class QPMetricsConstants
{
    private QPMetricsConstants()
    {
    }

    public static enum MetricsPurpose
    {
        EXECUTION, GENERAL
    }
}
