/*
 * After a queue processor execution, logs a performance alert under four conditions: the run
 * succeeded, it took longer than the configured threshold, and the alert is enabled both in its
 * own config and globally. The alert is logged inside a LogContextDecorator scope that supplies an
 * "app" entry built from the thread page. An "app" value already in the log context is not
 * replaced. The message text comes from PdcSupportMessage, and the PAL statistics come from the
 * context.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.posthandlers;

import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.QueueProcessorConstants;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.QPExecutionContext;
import com.lanritec.belvarex.priv.AlertEvent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executor.PostExecutionHandler;
import com.lanritec.platform.executor.internal.config.AlertConstants;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorAlertService;

import java.util.HashMap;
import java.util.List;

/**
 * This component logs {@link AlertConstants#PEGA0117} when the alert conditions are satisfied.
 *
 * @see AlertConstants#PEGA0117
 */
public class PdcSupportHandler implements PostExecutionHandler<QPExecutionContext> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper LOGGER = QueueProcessorConstants.getLogger();

  private final QueueProcessorAlertService queueProcessorAlertService;

  public PdcSupportHandler(QueueProcessorAlertService queueProcessorAlertService) {
    this.queueProcessorAlertService = queueProcessorAlertService;
  }

  @Override
  public void afterExecution(QPExecutionContext context) {
    // This one alert config supplies both the threshold tested in shouldAlert and the threshold
    // reported in the alert.
    AlertConfig alertCfg = context.getConfig().getAlertConfig(AlertConstants.PEGA0117);

    if (shouldAlert(context, alertCfg)) {

      new LogContextDecorator()
          .withProperty("app", getAppName(context.getConfig().getAPI()), false)
          .runInDecoratedScope(() -> logAlert(context, alertCfg));
    }
  }

  /**
   * Produces "name:version" from two thread page properties. If either comes back null,
   * String.format writes "null" in its place, for example "null:1.0".
   */
  private String getAppName(PublicAPI api) {
    ClipboardPage threadPage = api.getThread().getThreadPage();
    String appName = threadPage.getStringIfPresent("pxCurrentApplicationName");
    String appVersion = threadPage.getStringIfPresent("pxCurrentApplicationVersion");

    return String.format("%s:%s", appName, appVersion);
  }

  private void logAlert(QPExecutionContext context, AlertConfig alertCfg) {
    // The alert API takes a list of maps, so the single PAL snapshot is copied into a HashMap and
    // wrapped in a one-element list.
    List<HashMap<String, Number>> palList = Lists.newArrayList();
    palList.add(Maps.newHashMap(context.getPALs()));

    // The measured execution time is reported next to the configured threshold, and the alert name
    // is the constant's enum name.
    AlertEvent
        .newPerformanceAlert(AlertConstants.PEGA0117.name(),
            PdcSupportMessage.build(context), context.getExecTimeMs(), alertCfg.getThreshold())
        .setShouldLogStackTraceFromThrowable(false)
        .withPalStatsInformation(palList)
        .withCurrentRequestor(true, false)
        .log(LOGGER);
  }

  /**
   * The time check is strict. With a threshold of 1000 ms, a run of exactly 1000 ms does not alert
   * and 1001 ms does. The conditions short-circuit, so the global alert service is queried only
   * when the earlier ones pass.
   */
  private boolean shouldAlert(QPExecutionContext context, AlertConfig alertCfg) {
    return context.completedSuccessfully()
        && context.getExecTimeMs() > alertCfg.getThreshold()
        && alertCfg.isAlertEnabled()
        && queueProcessorAlertService.isAlertGloballyEnabled(AlertConstants.PEGA0117.name());
  }
}
