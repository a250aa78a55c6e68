/*
 * Raises a performance alert when a successful job scheduler run takes longer than the threshold
 * in the job's AlertConstants.PEGA0118 alert config. The alert must also be enabled both in that
 * config and globally through JobSchedulerAlertService. The message comes from
 * PdcSupportMessageBuilder and carries the run's PAL values. It is logged while LogContext holds
 * an app entry of the form name:version, which LogContextDecorator adds only if no non-blank app
 * entry is already set.
 */
package com.lanritec.platform.executor.jobscheduler.internal.execution.handlers;

import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.lanritec.belvarex.priv.AlertEvent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.executor.internal.config.AlertConstants;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerAlertService;
import com.lanritec.platform.executor.jobscheduler.internal.execution.JSExecutionContext;
import com.lanritec.platform.executor.jobscheduler.internal.execution.JSPostExecutionHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Custom Job Scheduler Support event handler.
 * Raises a PEGA0118 performance alert when a successful job scheduler execution exceeds the configured threshold.
 *
 */
public class PdcSupportHandler implements JSPostExecutionHandler {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOGGER = new LogHelper("JobSchedulerExecution");

    private final JobSchedulerAlertService alertService;

    public PdcSupportHandler(JobSchedulerAlertService alertService) {
        this.alertService = Objects.requireNonNull(alertService);
    }

    @Override
    public void afterExecution(JSExecutionContext context) {
        AlertConfig alertConfig = context.getJobSchedulerConfig().getAlertConfig(AlertConstants.PEGA0118);
        if (!shouldAlert(context, alertConfig)) {
            return;
        }

        new LogContextDecorator().withProperty("app", getAppName(context.getThread()), false)
                .runInDecoratedScope(() -> sendAlert(context, alertConfig));
    }

    private boolean shouldAlert(JSExecutionContext context, AlertConfig alertConfig) {
        // The checks run in order and stop at the first false one. The threshold test is strict:
        // with a threshold of 5000, a 5000 ms run does not alert, while a 5001 ms run does.
        return context.completedSuccessfully()
                && (context.getExecTimeMs() > alertConfig.getThreshold())
                && (alertConfig.isAlertEnabled())
                && alertService.isAlertGloballyEnabled(AlertConstants.PEGA0118.name());
    }

    private String getAppName(PRThread thread) {
        ClipboardPage threadPage = thread.getThreadPage();
        String appName = threadPage.getStringIfPresent("pxCurrentApplicationName");
        String appVersion = threadPage.getStringIfPresent("pxCurrentApplicationVersion");
        // Joins name and version with a colon; for example, MyApp and 01.01.01 give
        // MyApp:01.01.01.
        return String.format("%s:%s", appName, appVersion);
    }

    private void sendAlert(JSExecutionContext context, AlertConfig alertConfig) {
        // The alert API takes a list of HashMaps, so the immutable PAL map is copied into a
        // mutable HashMap and added as the list's single entry.
        List<HashMap<String, Number>> pals = Lists.newArrayList();
        pals.add(Maps.newHashMap(context.getPals()));

        AlertEvent.newPerformanceAlert(AlertConstants.PEGA0118.name(),
                PdcSupportMessageBuilder.build(context),
                context.getExecTimeMs(),
                alertConfig.getThreshold())
                .setShouldLogStackTraceFromThrowable(false)
                .withPalStatsInformation(pals)
                .withCurrentRequestor(true, false)
                .log(LOGGER);
    }

}
