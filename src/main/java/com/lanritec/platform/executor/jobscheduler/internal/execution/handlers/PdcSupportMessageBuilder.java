/*
 * Builds the text of the long-running job scheduler alert from a closed JSExecutionContext. The
 * static build method creates a single-use instance and appends a job summary, then an activity
 * summary. Each summary is in Guava's Label{key=value, ...} form with null values omitted, and the
 * two are joined with one space.
 */
package com.lanritec.platform.executor.jobscheduler.internal.execution.handlers;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ActivityExecutionContext;
import com.lanritec.platform.executor.internal.config.AlertConstants;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;
import com.lanritec.platform.executor.jobscheduler.internal.execution.JSExecutionContext;

import java.util.ArrayList;
import java.util.List;

final class PdcSupportMessageBuilder {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final List<String> messageParts = new ArrayList<>();
    private final JSExecutionContext executionContext;

    private PdcSupportMessageBuilder(JSExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    private PdcSupportMessageBuilder addMainInfo() {
        JobScheduleConfig config = executionContext.getJobSchedulerConfig();
        // The threshold is read again from the same AlertConstants.PEGA0118 lookup that
        // PdcSupportHandler uses, so the message shows the value the run was compared with.
        // getExecTimeMs requires the context to be closed.
        messageParts.add(MoreObjects.toStringHelper("Long running job scheduler activity")
                .omitNullValues()
                .add("job scheduler", config.getName())
                .add("ruleset", config.getRuleSet())
                .add("ruleset version", config.getRuleSetVersion())
                .add("execution context", formatExecutionContext(config))
                .add("execution time (ms)", executionContext.getExecTimeMs())
                .add("threshold value (ms)", config.getAlertConfig(AlertConstants.PEGA0118).getThreshold())
                .toString());
        return this;
    }

    private PdcSupportMessageBuilder addActivityInfo() {
        ActivityExecutionContext context = executionContext.getActivityExecutionConfig().getActivityExecutionContext();

        messageParts.add(MoreObjects.toStringHelper("Activity")
                .omitNullValues()
                .add("class name", context.getClassName())
                .add("activity name", context.getActivityName())
                .add("ruleset", context.getRuleSetName())
                .add("ruleset version", context.getRuleSetVersion())
                .add("circumstance", context.getCircumstance())
                .toString());

        return this;
    }

    private static String formatExecutionContext(JobScheduleConfig config) {
        // A system runtime context is shown as a fixed label; otherwise the access group is
        // wrapped, for example "(access group: Admins)".
        return config.isUseSystemRuntimeContext()
                ? "System-Runtime-Context"
                : String.format("(access group: %s)", config.getAccessGroup());
    }

    private String build() {
        return String.join(" ", messageParts);
    }

    /**
     * Example result: Long running job scheduler activity{job scheduler=Cleanup, ruleset=RS,
     * ruleset version=01-01-01, execution context=System-Runtime-Context, execution time
     * (ms)=7200, threshold value (ms)=5000} Activity{class name=..., activity name=...}.
     */
    static String build(JSExecutionContext executionContext) {
        return new PdcSupportMessageBuilder(executionContext)
                .addMainInfo()
                .addActivityInfo()
                .build();
    }

}
