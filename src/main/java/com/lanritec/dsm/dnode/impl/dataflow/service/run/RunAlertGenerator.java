package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.base.Ticker;
import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowStageMetrics;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;

import java.text.DecimalFormat;
import java.util.Optional;

/**
 * Supports the generation of dataflow run alerts by performing calculations to detect alert-worthy anomalies and
 * handing the alert message to a {@link AlertUtils} for logging/broadcasting.
 *
 * This class handles all the alert-specific data calculations, but the alerting infrastructure for actually notifying
 * alerts systems is handled by {@link AlertUtils}.
 *
 * Alarms are raised in {@link #checkAndIssueAlerts(String, DataFlowMetrics, boolean)}.
 */
public class RunAlertGenerator {

    /**
     * Nanoseconds per second, used to turn the alarm interval into seconds.
     */
    private static final long NANOSECOND_SCALE = 1_000_000_000L;
    public static final String TARGET_TIME_PER_REAL_TIME_ROW_PROPERTY = "dataflow/realtime/alert/targetTimePerRow";
    public static final String TARGET_TIME_PER_BATCH_ROW_PROPERTY = "dataflow/batch/alert/targetTimePerRow";
    //set to -1 as sla should only be used to raise alarm. -1 signals we need to default to alertUtils.
    static final int TARGET_TIME_PER_ROW_DEFAULT = -1;

    private final String dataFlowName;
    private final String runId;
    private final AlertThrottler alertThrottler;
    private final long sla;

    private volatile DataFlowMetrics currentDataFlowMetrics;

    public RunAlertGenerator(String dataFlowName, String runId, PrpcSettingsProvider settingsProvider, boolean isRealTimeRun,
                             Ticker ticker) {
        this.dataFlowName = dataFlowName;
        this.runId = runId;
        alertThrottler = new AlertThrottler(settingsProvider,ticker, isRealTimeRun);
        sla = getSLA(settingsProvider, isRealTimeRun ? TARGET_TIME_PER_REAL_TIME_ROW_PROPERTY : TARGET_TIME_PER_BATCH_ROW_PROPERTY);
    }

    /**
     * Zero or a negative value, including the -1 default, falls back to the DATA_FLOW_EXECUTION
     * KPI threshold.
     */
    private long getSLA(PrpcSettingsProvider settingsProvider, String targetTimePropertyName) {
        long slaTime = settingsProvider
                .getDynamicSystemSetting(targetTimePropertyName, TARGET_TIME_PER_ROW_DEFAULT);
        if (slaTime <= 0) {
            slaTime = AlertUtils.KeyPerformanceIndicator.DATA_FLOW_EXECUTION.getThreshold();
        }
        return slaTime;
    }

    /**
     * Sets the current metrics for the first time, meant to run on first job execution and after resume.
     */
    public void init(DataFlowMetrics resumeMetrics) {
        // The baseline is set only when the throttler accepts the init, so a repeated init keeps
        // the existing baseline.
        if (alertThrottler.initTime()) {
            currentDataFlowMetrics = resumeMetrics;
        }
    }

    /**
     * Evaluates metrics using the configured alarming strategy, creating a message and raising an alert if a threshold
     * has been crossed.
     */
    public void checkAndIssueAlerts(String nodeId, DataFlowMetrics metrics, boolean metricsReset) {

        // if shape changed, reset interval metrics for next iteration
        if(metricsReset) {
            // After a shape change the old baseline can't be diffed, so this rebases and restarts
            // the interval without alerting.
            currentDataFlowMetrics = metrics;
            alertThrottler.resetTime();
            return;
        }

        // A non-positive value means the throttle interval has not elapsed yet.
        long alarmInterval = alertThrottler.getAlarmIntervalIfReadyForAlarmCheck();
        if (alarmInterval > 0) {
            DataFlowMetrics deltaMetrics;
            // Alerts use the per-interval delta, not the cumulative totals, and the current
            // snapshot becomes the next baseline.
            deltaMetrics = metrics.diff(currentDataFlowMetrics);
            currentDataFlowMetrics = metrics;
            long recordsProcessed = deltaMetrics.getRecordsProcessed();
            // An empty interval has no average and never alerts.
            if (recordsProcessed > 0) {
                // Divides by 1000 to get milliseconds, e.g. 2500.0 becomes 2.5 ms, compared
                // against sla in ms.
                double avgTimeOfRecordsProcessed = deltaMetrics.getAvgTimePerRecord() / 1000.0;// get the avg time per record in ms
                if (avgTimeOfRecordsProcessed > sla) {
                    String message = generateAlertMessage(nodeId, recordsProcessed, avgTimeOfRecordsProcessed,
                            alarmInterval, deltaMetrics, metrics);
                    AlertUtils.alert(
                            AlertUtils.KeyPerformanceIndicator.DATA_FLOW_EXECUTION, message,
                            (long) avgTimeOfRecordsProcessed, sla, null);
                }
            }
        }
    }

    private String generateAlertMessage(String nodeId, long recordsProcessed, double avgTimeOfRecordsProcessed, long timeInterval,
                                        DataFlowMetrics deltaMetrics, DataFlowMetrics nodeMetrics) {
        final double timeIntervalInSeconds = ((double)timeInterval)/NANOSECOND_SCALE;
        // Example: 50 records over an interval of 10_000_000_000 ns (10 s) gives 5.0 records per
        // second.
        final double recordsPerSecond = recordsProcessed / timeIntervalInSeconds;
        final DecimalFormat decimalFormat = new DecimalFormat("0.0");
        final String rateString;
        // Rates that would print as 0.0 are shown as "< 0.1".
        if(recordsPerSecond >= 0.1) {
            rateString = decimalFormat.format(recordsPerSecond);
        }
        else {
            rateString = "< 0.1";
        }

        final Optional<DataFlowStageMetrics> slowestMetricsOptional = deltaMetrics.getSlowestStageMetrics();
        String slowestMetricsString = "";
        if(slowestMetricsOptional.isPresent()) {
            DataFlowStageMetrics slowestMetrics = slowestMetricsOptional.get();
            slowestMetricsString = String.format(". Slowest stage [%s] with avg %s ms over %s records",
                    slowestMetrics.getStageName(), decimalFormat.format(slowestMetrics.getAvgTimePerRecord() / 1000.0),
                    slowestMetrics.getRecordsIn());
        }

        String timeIntervalString = decimalFormat.format(timeIntervalInSeconds);
        String avgTimeOfRecordsProcessedString = decimalFormat.format(avgTimeOfRecordsProcessed);

        return "Data flow record processing time exceeds threshold of " + sla + " ms: "
                + avgTimeOfRecordsProcessedString  +" ms with rate " + rateString
                + " records per second" + " over time interval " + timeIntervalString
                + " seconds" + ". For data flow [" + dataFlowName + "]"
                + " run [" + runId + "]"
                + " node [" + nodeId + "]"
                + slowestMetricsString
                + ". Data flow metrics for interval: " + deltaMetrics.asJson(false)
                + ". Node data flow metrics: " + nodeMetrics.asJson(false);
    }
}
