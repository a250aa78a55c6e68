/*
 * Refreshes per-queue-processor queue gauges from a summary page built by the queue processor
 * manager. On each due touch it creates a fresh clipboard page and has the manager fill it. It
 * then walks the pxQueueProcessorInfo list and, for each named entry, looks up its config and
 * updates the lag, broken-message and scheduled-message counts in the general metrics service. It
 * uses the enabled flag and interval settings from QPGeneralMetrics, and the exporter checks the
 * same flag, so both stop while metrics are disabled.
 */
package com.lanritec.belvarex.session.internal.async.backgroundprocessing;

import com.google.common.primitives.Longs;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManager;
import com.lanritec.platform.executor.queueprocessor.internal.metrics.QPMetricsManager;
import com.lanritec.platform.executor.queueprocessor.internal.metrics.QueueProcessorGeneralMetricsService;
import com.lanritec.platform.executor.queueprocessor.internal.metrics.QueueProcessorMetricKey;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Recurrent task that updates values for general metrics of all queue processors
 * from their current summary.
 */
public class QPGeneralMetricsUpdaterTask extends RecurrentTask<IPRThread> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOGGER = new LogHelper(QPGeneralMetricsUpdaterTask.class);

    private final QueueProcessorManager queueProcessorManager;
    private final SystemSettings systemSettings;
    private final QueueProcessorGeneralMetricsService generalMetricsService;

    public QPGeneralMetricsUpdaterTask(QPMetricsManager metricsManager, QueueProcessorManager queueProcessorManager, SystemSettings systemSettings) {
        this.queueProcessorManager = queueProcessorManager;
        this.systemSettings = systemSettings;
        // The service is taken once at construction, and every update goes through that same
        // reference.
        this.generalMetricsService = metricsManager.getGeneralMetricsService();
    }

    @Override
    protected long getInterval() {
        // The value is in seconds and clamped to at least 1: an absent or unparseable value gives
        // 30 s (30000 ms), and "0" gives 1000 ms.
        return TimeUnit.SECONDS.toMillis(SettingsUtils.getIntervalOrMin(systemSettings, QPGeneralMetrics.OWNING_RULESET,
                QPGeneralMetrics.INTERVAL_SETTING_KEY, QPGeneralMetrics.DEFAULT_INTERVAL_SEC, QPGeneralMetrics.MIN_INTERVAL_SEC));
    }

    @Override
    protected boolean shouldExecute(IPRThread iprThread) {
        return QPGeneralMetrics.isEnabled(systemSettings) &&
                super.shouldExecute(iprThread);
    }

    @Override
    protected void execute(IPRThread thread) {
        LOGGER.debug("updating general Queue Processor metrics...");
        ClipboardProperty qpInfoListProp = getSummaryForAllQueueProcessors(thread);
        // Each element of the list property is cast to ClipboardProperty and handled on its own.
        qpInfoListProp.forEach(property -> updateMetricsForQP((ClipboardProperty) property));
    }

    private ClipboardProperty getSummaryForAllQueueProcessors(IPRThread thread) {
        // A new page is created on each run, so no summary values carry over from a previous
        // execution.
        ClipboardPage page = thread.getPublicAPI().createPage(null,null);
        queueProcessorManager.getQueueProcessorManagementOperations().getQueueProcessorSummary(thread.getPublicAPI(), page);
        return page.getProperty("pxQueueProcessorInfo");
    }

    private void updateMetricsForQP(ClipboardProperty property) {
        ClipboardPage pageValue = property.getPageValue();
        // Entries without a pxQueueProcessorName are skipped silently; the name selects the config
        // registered for that queue processor.
        Optional.ofNullable(pageValue.getStringIfPresent("pxQueueProcessorName"))
                .ifPresent(qpName -> updateMetricsForQP(queueProcessorManager.getQueueProcessorRegistrar().getQueueProcessorConfig(qpName), pageValue));
    }

    private void updateMetricsForQP(QueueProcessorConfig config, ClipboardPage pageValue) {
        // The metric key is derived from the config, so entries that resolve to the same key
        // update the same gauges; the values are passed in the order lag, broken, scheduled.
        generalMetricsService.getGeneralMetricsForQP(QueueProcessorMetricKey.fromQueueProcessorConfig(config))
                .updateQueueMetrics(
                        toZeroLongIfNull(pageValue.getStringIfPresent("pxLag")),
                        toZeroLongIfNull(pageValue.getStringIfPresent("pxNumOfBrokenMessages")),
                        toZeroLongIfNull(pageValue.getStringIfPresent("pxNumOfScheduledMessages"))
                );
    }
    private static long toZeroLongIfNull(String stringToLong) {
        // Missing or unparseable text becomes 0: "12" gives 12, while null or "n/a" gives 0,
        // because Longs.tryParse returns null and the Optional is then empty.
        return Optional.ofNullable(stringToLong).map(Longs::tryParse).orElse(0L);
    }
}
