package com.lanritec.dsm.dnode.impl.dataflow.service.globalpulse;

import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.SingleCaseMetricsManager;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.time.Duration;

import javax.inject.Inject;

/**
 * Task that aggregates the single case metrics.
 */
public class SingleCaseMetricsAggregateTask extends PulseTask.BasicPulseTask {
    /**
     * Name under which the aggregation task is registered and tracked.
     */
    public static final String NAME = "SingleCaseMetricsAggregation";
    /**
     * Aggregation runs every 30 seconds, independently of the configurable flush interval.
     */
    public static final Duration INTERVAL = Duration.ofSeconds(30);

    private final SingleCaseMetricsManager singleCaseMetricsManager;

    /**
     * Construct the global task.
     *
     * @param parameters parameters from the global pulse
     * @param singleCaseMetricsManager the manager for the single case metrics
     */
    @Inject
    public SingleCaseMetricsAggregateTask(TaskParameters parameters, SingleCaseMetricsManager singleCaseMetricsManager) {
        super(NAME, parameters.getExecutionTracker());
        this.singleCaseMetricsManager = singleCaseMetricsManager;
    }

    @Override
    public void execute(PublicAPI tools) {
        singleCaseMetricsManager.aggregate();
    }

    @Override
    public Duration getInterval() {
        return INTERVAL;
    }
}
