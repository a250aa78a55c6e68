/*
 * Checks each batch of single case data flow metrics against an SLA on the average time per
 * processed record, counts violations, and raises an alert at most once per throttle window per
 * run id. checkAndIssueAlerts computes the average. shouldGenerateAlert claims the window with a
 * compare-and-set on a per-run LastAlertInfo held in a concurrent map. generateAlertMessage builds
 * the text and stores the current totals in that LastAlertInfo, so the next alert can report
 * violations since this one. The map and its entries are shared by all calling threads.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.base.Supplier;
import com.google.common.base.Ticker;
import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowStageMetrics;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;

import java.text.DecimalFormat;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;

public class SingleCaseAlertGenerator {

  static final String SINGLE_CASE_ALERT_THROTTLE_TIME_PROPERTY = "dataflow/singlecase/alert/throttleTime";
  // 5 secs
  static final int DEFAULT_SINGLE_CASE_ALERT_THROTTLE_TIME_PROPERTY = 5000;

  /**
   * One LastAlertInfo per run id, created on first violation and shared across threads; nothing in
   * this class removes entries.
   */
  private final ConcurrentHashMap<String, LastAlertInfo> dataFlowRunInfoLastAlertInfoMap = new ConcurrentHashMap<>();
  private final Supplier<Integer> throttleTime;
  /**
   * Guava's Ticker.read returns nanoseconds, which is why the millisecond window is scaled by one
   * million below.
   */
  private final Ticker ticker;

  public SingleCaseAlertGenerator(PrpcSettingsProvider settingsProvider, Ticker ticker) {
    this.throttleTime = settingsProvider.getCachedDynamicSystemSetting(
        SINGLE_CASE_ALERT_THROTTLE_TIME_PROPERTY,
        DEFAULT_SINGLE_CASE_ALERT_THROTTLE_TIME_PROPERTY);
    this.ticker = ticker;
  }

  public void checkAndIssueAlerts(final String dataFlowName, Supplier<String> runId, String nodeId,
      DataFlowMetrics metrics, Supplier<DataFlowMetrics> nodeMetrics, long sla) {
    long recordsProcessed = metrics.getRecordsProcessed();
    // Zero or negative counts return early, which also keeps the division below from dividing by
    // zero.
    if (recordsProcessed <= 0) {
      return;
    }

    // Integer division truncates: an elapsed time of 999 over 4 records gives 249, so an SLA of
    // 249 is not exceeded.
    long avgTimeOfRecordsProcessed = metrics.getTimer().getElapsedTime() / recordsProcessed;

    if (avgTimeOfRecordsProcessed > sla) {
      // Every processed record in this batch is counted as a violation, not only the slow ones;
      // the int cast truncates counts above Integer.MAX_VALUE.
      metrics.slaViolations((int) recordsProcessed);

      LastAlertInfo lastAlertInfo = shouldGenerateAlert(runId.get());

      if (lastAlertInfo != null) {
        String message = generateAlertMessage(sla, dataFlowName, runId.get(), nodeId,
            avgTimeOfRecordsProcessed, metrics, lastAlertInfo, nodeMetrics);

        AlertUtils.alert(AlertUtils.KeyPerformanceIndicator.DATA_FLOW_EXECUTION,
            message, avgTimeOfRecordsProcessed, sla, null);
      }
    }
  }

  private LastAlertInfo shouldGenerateAlert(String runId) {
    LastAlertInfo lastAlertInfo = dataFlowRunInfoLastAlertInfoMap.computeIfAbsent(runId,
        k -> new LastAlertInfo());
    // Casting before multiplying keeps the product in long arithmetic: the default 5000 ms becomes
    // 5,000,000,000 ns, which would overflow an int.
    long alertTimeDelta = (long) 1000000 * throttleTime.get();
    // read alert generation time
    long oldAlertTime = LastAlertInfo.getLastAlertTime(lastAlertInfo).get();
    long currentTime = ticker.read();
    // if oldTime + delta is in past then generate alert and set the time to current time
    // we need to compare using delta since oldAlertTime may be initialized at different offset.
    // so we will know for sure that old alert was generated before delta old
    if (currentTime - (alertTimeDelta) >= oldAlertTime) {
      // we may be competing with other threads here so do it atomically
      if (LastAlertInfo.getLastAlertTime(lastAlertInfo).compareAndSet(oldAlertTime, currentTime)) {
        return lastAlertInfo;
      }
    }

    return null;
  }

  /**
   * Called only after the throttle claim succeeds, because it also overwrites the totals stored in
   * lastAlertInfo.
   */
  private String generateAlertMessage(long sla, final String dataFlowName, String runId,
      String prpcNodeId, long avgTimeOfRecordsProcessed, DataFlowMetrics metrics,
      LastAlertInfo lastAlertInfo, Supplier<DataFlowMetrics> nodeMetricsSupplier) {

    DecimalFormat decimalFormat = new DecimalFormat("0.0");

    StringBuilder message = new StringBuilder(
        "Data flow record processing time exceeds threshold of ").append(
        sla).append(" ms: ");
    message.append(avgTimeOfRecordsProcessed).append(" ms.");

    message.append(" For data flow [").append(dataFlowName).append("]");
    if (StringUtils.isNotBlank(runId)) {
      message.append(" run [").append(runId).append("]");
    }
    if (StringUtils.isNotBlank(prpcNodeId)) {
      message.append(" node [").append(prpcNodeId).append("]");
    }

    Optional<DataFlowStageMetrics> slowestMetricsOptional = metrics.getSlowestStageMetrics();

    if (slowestMetricsOptional.isPresent()) {
      DataFlowStageMetrics slowestMetrics = slowestMetricsOptional.get();
      // The stage average is divided by 1000 and printed with one decimal, so 2500 appears as 2.5.
      message.append(". Slowest stage [").append(slowestMetrics.getStageName()).append(
          "] with avg ")
          .append(decimalFormat.format(slowestMetrics.getAvgTimePerRecord()
              / 1000.0)).append(" ms over ")
          .append(slowestMetrics.getRecordsIn()).append(" records");

    }

    DataFlowMetrics mergedMetrics = null;
    if (nodeMetricsSupplier != null) {
      // Without a node metrics supplier, mergedMetrics stays null and both the violation summary
      // and the node metrics section are left out.
      mergedMetrics = metrics.merge(nodeMetricsSupplier.get());
    }

    if (mergedMetrics != null) {

      // Counts since the previous alert are the merged totals minus those stored then; totals of
      // 1000 records and 150 violations after stored 600 and 50 give 400 and 100, shown as 25.0%.
      long recordsProcessed =
          mergedMetrics.getRecordsProcessed() - LastAlertInfo.getLastRecordsProcessed(
              lastAlertInfo);
      long slaViolations =
          mergedMetrics.getSlaViolations() - LastAlertInfo.getLastSlaViolations(lastAlertInfo);
      double slaViolationPercentage = 0;
      if (recordsProcessed > 0) {
        slaViolationPercentage = (slaViolations * 100.0) / recordsProcessed;
      }

      message.append(". SLA violations since last alert: ").append(slaViolations).append(" (")
          .append(decimalFormat.format(
              slaViolationPercentage)).append("% of requests)");

      // Stored only after the differences are computed, so the next alert measures from this one.
      LastAlertInfo.setLastRecordsProcessed(lastAlertInfo, mergedMetrics.getRecordsProcessed());
      LastAlertInfo.setLastSlaViolations(lastAlertInfo, mergedMetrics.getSlaViolations());

    }

    message.append(". Data flow metrics are: ").append(metrics.asJson(false));

    if (mergedMetrics != null) {
      message.append(". Node data flow metrics: ").append(mergedMetrics.asJson(false));
    }

    return message.toString();
  }

  /**
   * When a run last alerted (ticker time; far in the past until the first alert) and the totals
   * of processed records and SLA violations at that alert.
   */
  static final class LastAlertInfo {

    /**
     * Starting this low makes a run's first throttle check pass for any ticker reading at or above
     * Long.MIN_VALUE / 2 plus the window.
     */
    private final AtomicLong lastAlertTime = new AtomicLong(Long.MIN_VALUE / 2);
    /**
     * Volatile so a thread issuing a later alert reads the totals written by the thread that
     * issued the previous one.
     */
    private volatile long lastRecordsProcessed;
    private volatile long lastSlaViolations;

    static AtomicLong getLastAlertTime(LastAlertInfo info) {
      return info.lastAlertTime;
    }

    static long getLastRecordsProcessed(LastAlertInfo info) {
      return info.lastRecordsProcessed;
    }

    static void setLastRecordsProcessed(LastAlertInfo info, long recordsProcessed) {
      info.lastRecordsProcessed = recordsProcessed;
    }

    static long getLastSlaViolations(LastAlertInfo info) {
      return info.lastSlaViolations;
    }

    static void setLastSlaViolations(LastAlertInfo info, long slaViolations) {
      info.lastSlaViolations = slaViolations;
    }
  }
}
