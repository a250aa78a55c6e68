/*
 * Carries one monitoring pass's job scheduler metrics together with the context they were taken
 * in, as an immutable JobSchedulersMonitorEvent.
 */
package com.lanritec.belvarex.monitor.internal.observability.pojo;

import com.lanritec.belvarex.monitor.internal.observability.event.JobSchedulersMonitorEvent;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * The execution metrics of the node's job schedulers at one monitoring pass.
 */
public class JobSchedulersMonitorEventImpl implements JobSchedulersMonitorEvent {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ExecutionContext executionContext;
    private final JobSchedulerExecMetrics metrics;

    public JobSchedulersMonitorEventImpl(ExecutionContext executionContext, JobSchedulerExecMetrics metrics) {
      // Both values are required: null throws NullPointerException here, so neither getter ever
      // returns null.
      this.executionContext = Objects.requireNonNull(executionContext);
      this.metrics = Objects.requireNonNull(metrics);
    }

    @Override
    public ExecutionContext getExecutionContext() {
      return executionContext;
    }

    @Override
    public JobSchedulerExecMetrics getMetrics() {
      return metrics;
    }
}
