/*
 * Publishes the general queue-processor metrics as a platform event at the pace set by the general
 * metrics service, and skips every check while the enabled setting is off. Unlike the other tasks
 * here, its interval is not read from a setting but asked of the service in milliseconds.
 */
package com.lanritec.belvarex.session.internal.async.backgroundprocessing;

import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.monitor.internal.observability.PlatformEvents;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.queueprocessor.internal.metrics.QPMetricsManager;
import com.lanritec.platform.metrics.Metrics;

import java.util.concurrent.TimeUnit;

/**
 * Class responsible for exporting info about {@code QueueProcessor}'s metrics.
 */
public class QPGeneralMetricsExporterTask extends RecurrentTask<IPRThread> {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOGGER = new LogHelper(QPGeneralMetricsExporterTask.class);

    private final QPMetricsManager metricsManager;
    private final PlatformEvents platformEvents;
    private final SystemSettings systemSettings;

    public QPGeneralMetricsExporterTask(QPMetricsManager metricsManager, PlatformEvents platformEvents, SystemSettings systemSettings) {
        this.metricsManager = metricsManager;
        this.platformEvents = platformEvents;
        this.systemSettings = systemSettings;
    }

    @Override
    protected long getInterval() {
        return metricsManager.getGeneralMetricsService().getExporterInterval(TimeUnit.MILLISECONDS);
    }

    @Override
    protected boolean shouldExecute(IPRThread iprThread) {
        // The enabled flag is checked first, so while it is off the elapsed-time check never runs
        // and the timer keeps counting; once it is enabled again, the next touch can export at
        // once.
        return QPGeneralMetrics.isEnabled(systemSettings) &&
                super.shouldExecute(iprThread);
    }

    @Override
    protected void execute(IPRThread thread) {
        LOGGER.debug("exporting metrics for QPGeneralMetricsExporterRecurrentTask");
        // Whatever getAndClean returns is sent unconditionally, unlike the execution exporter,
        // which skips an empty Optional.
        Metrics qpGeneralMetrics = metricsManager.getGeneralMetricsService().getAndClean();
        platformEvents.notifyQPGeneralMetrics(thread, qpGeneralMetrics);
    }


}
