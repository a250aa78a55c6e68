/*
 * Periodically takes the execution-duration metrics collected by the metrics manager and publishes
 * them as a platform event on the thread passed to touch. Scheduling comes from RecurrentTask:
 * getInterval reads the exporter interval setting on every check, and execute runs only once that
 * many milliseconds have passed since construction or the last export.
 */
package com.lanritec.belvarex.session.internal.async.backgroundprocessing;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.monitor.internal.observability.PlatformEvents;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.queueprocessor.internal.metrics.QPMetricsManager;
import com.lanritec.platform.metrics.Metrics;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Class responsible for exporting metrics for {@code QueueProcessor} execution.
 */
public class QPExecutionMetricsExporterTask extends RecurrentTask<IPRThread> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOGGER = new LogHelper(QPExecutionMetricsExporterTask.class);

    @VisibleForTesting
    static final String OWNING_RULESET = "Pega-Engine";
    @VisibleForTesting
    static final String INTERVAL_SETTING_KEY = "queueprocessors/metrics/exec/exporterinterval";
    private static final long MIN_INTERVAL_SEC = 1;
    @VisibleForTesting
    static final long DEFAULT_INTERVAL_SEC = TimeUnit.MINUTES.toSeconds(5);

    private final QPMetricsManager metricsManager;
    private final SystemSettings systemSettings;
    private PlatformEvents platformEvents;

    public QPExecutionMetricsExporterTask(QPMetricsManager metricsManager, SystemSettings systemSettings, PlatformEvents platformEvents) {
        this.metricsManager = metricsManager;
        this.systemSettings = systemSettings;
        this.platformEvents = platformEvents;
    }

    @Override
    protected long getInterval() {
        // The value is in seconds and clamped to at least 1: an absent or unparseable value gives
        // 300 s (300000 ms), and "0" or "-5" gives 1 s (1000 ms).
        long intervalSec = SettingsUtils.getIntervalOrMin(systemSettings, OWNING_RULESET, INTERVAL_SETTING_KEY, DEFAULT_INTERVAL_SEC, MIN_INTERVAL_SEC);
        return TimeUnit.SECONDS.toMillis(intervalSec);
    }

    @Override
    protected void execute(IPRThread thread) {
        LOGGER.debug("exporting metrics for QPExecutionMetricsExporterTask");
        Optional<Metrics> execDurationMetrics = metricsManager.getExecutionMetricsService().detachMetrics();

        // detachMetrics yields an Optional; when it is empty no event is sent, yet touch still
        // resets the timer afterwards.
        execDurationMetrics.ifPresent(metrics -> platformEvents.notifyQPExecTimeMetrics(thread, metrics));
    }
}
