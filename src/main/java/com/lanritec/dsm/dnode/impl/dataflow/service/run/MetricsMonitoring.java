/*
 * Holds the latest DataFlowMetrics per run id while monitoring is on. collect stores or replaces a
 * run's metrics unless monitoring is disabled. disable also clears everything held, while enable
 * only reopens collection. getRuns returns an immutable copy of the ids.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class MetricsMonitoring {

    private final ConcurrentMap<String, DataFlowMetrics> runs = new ConcurrentHashMap<>();
    private final AtomicBoolean disabled = new AtomicBoolean(false);


    @Inject
    public MetricsMonitoring()
    {

    }

    public void disable()
    {
        disabled.set(true);
        runs.clear();
    }

    public void enable()
    {
        disabled.set(false);
    }

    public boolean enabled()
    {
        return !disabled.get();
    }

    public void remove(String runID)
    {
        runs.remove(runID);
    }

    public void collect(String runID, DataFlowMetrics metrics)
    {
        if (!disabled.get()) {
            // A later collect for the same id replaces the earlier metrics.
            runs.put(runID, metrics);
        }
    }

    public DataFlowMetrics getMetrics(String runID)
    {
        // Returns null for a run never collected, already removed, or wiped by clear or disable.
        return runs.get(runID);
    }

    public List<String> getRuns()
    {
        return ImmutableList.copyOf(runs.keySet());
    }

    public void clear()
    {
        runs.clear();
    }

}
