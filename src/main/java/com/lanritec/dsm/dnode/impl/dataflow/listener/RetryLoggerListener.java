/*
 * Reports the progress of a retried operation through three callbacks: a retry being prepared,
 * maximum retries reached, and retries stopped. Each callback builds a retry message that carries
 * the run id, partitions, data flow name and stage. It then passes the message to log(), which
 * writes an error log, raises a DATA_FLOW_ERROR alert and hands the message to the
 * DataFlowEventListener for dispatch. The alert text is "[runId] reason", followed by suffixes for
 * the data flow, stage and partitions, each added only when present.
 */
package com.lanritec.dsm.dnode.impl.dataflow.listener;

import com.google.common.base.Preconditions;
import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.dsm.dnode.api.RuleKeys;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.dsm.dnode.impl.dataflow.message.DataFlowMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.retry.MaximumRetriesReachedMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.retry.RetriedOperation;
import com.lanritec.dsm.dnode.impl.dataflow.message.retry.RetriesStoppedMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.retry.RetryContextMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.retry.RetryOperationMessage;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.retry.RetryListener;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryLoggerListener implements RetryListener {

  private static final Logger log = LoggerFactory.getLogger(RetryLoggerListener.class);
  private final String runId;
  private final DataFlowEventListener eventListener;
  private final List<String> partitions;
  private final String dataFlow;
  private final String stage;
  private final RetriedOperation retriedOperation;

  /**
   * Prints a period as minutes and seconds with "m" and "s" suffixes separated by spaces; for
   * example, 90,000 ms prints as "1m 30s".
   */
  private static final PeriodFormatter formatter = new PeriodFormatterBuilder()
      .appendMinutes().appendSuffix("m")
      .appendSeparator(" ")
      .appendSeconds().appendSuffix("s")
      .appendSeparator(" ")
      .printZeroNever()
      .toFormatter();

  public RetryLoggerListener(String runId, DataFlowEventListener eventListener,
      List<PartitioningFeature.Partition> partitions, RuleKeys dataFlow, String stage,
      RetriedOperation retriedOperation) {
    this.runId = runId;
    this.eventListener = eventListener;
    // Partitions are converted to strings once at construction and reused for every message and
    // for the partition suffix.
    this.partitions = partitions.stream()
        .map(PartitioningFeature.Partition::asString)
        .collect(Collectors.toList());
    // A null RuleKeys becomes a null name, which the data flow suffix helper then leaves out.
    this.dataFlow = dataFlow == null ? null : dataFlow.getName();
    this.stage = stage;
    this.retriedOperation = retriedOperation;
  }

  public RetryLoggerListener(String runId, DataFlowEventListener dataFlowEventListener,
      RuleKeys dataFlow, String stage, RetriedOperation retriedOperation) {
    // No partitions are recorded, so the partition suffix is always empty for this listener.
    this(runId, dataFlowEventListener, Collections.emptyList(), dataFlow, stage, retriedOperation);
  }

  @Override
  public void onFailure(Throwable t, long retryCounter) {
    RetryContextMessage retryContextMessage =
        MaximumRetriesReachedMessage.newBuilder(retriedOperation, runId)
        .withReasonFromThrowable(t)
        .withPartitions(partitions)
        .onDataFlow(dataFlow)
        .onStage(stage)
        .build();

    // The retry counter is not used in this message; the reason text is fixed.
    String reason = "Maximum retries has been reached";
    log(formatGeneralRetryMessageForAlerts(reason), t, retryContextMessage);
  }

  private void log(String reason, Throwable t, DataFlowMessage message) {
    // Every callback, including an ordinary retry, logs at error level and raises an alert before
    // the event is dispatched.
    log.error(reason, t);
    AlertUtils.alert(AlertUtils.KeyPerformanceIndicator.DATA_FLOW_ERROR, reason, 0, t);
    eventListener.handleEventAsync(message);
  }

  @Override
  public void onRetry(long retryCounter, long maxRetries, long timeToWaitMillis, Throwable t) {
    RetryContextMessage retryBrowseMessage =
        RetryOperationMessage.newBuilder(retriedOperation, runId)
            .withCurrentAttempt(retryCounter)
            .withMaxAttempts(maxRetries)
            .withTimeToWait(timeToWaitMillis)
            .withReasonFromThrowable(t)
            .withPartitions(partitions)
            .onDataFlow(dataFlow)
            .onStage(stage)
            .build();
    log(getRetryLogMessage(retryCounter, maxRetries, timeToWaitMillis), t, retryBrowseMessage);
  }

  @Override
  public void onStop(String reason) {
    RetryContextMessage retryContextMessage =
        RetriesStoppedMessage.newBuilder(retriedOperation, runId)
            .withReason(reason)
            .withPartitions(partitions)
            .onDataFlow(dataFlow)
            .onStage(stage)
            .build();

    // A stop carries no throwable, so null is passed to the error log and to the alert.
    log(formatGeneralRetryMessageForAlerts(reason), null, retryContextMessage);
  }

  String getRetryLogMessage(long counter, long maxRetries, long timeToWaitMillis) {

    // The counter must lie in 1..maxRetries; any other value throws IllegalArgumentException.
    Preconditions.checkArgument(counter > 0, "Counter should be greater than 0");
    Preconditions.checkArgument(counter <= maxRetries,
        "Counter should not be greater than: " + maxRetries);

    // For example, counter 2, maxRetries 5 and 90,000 ms give "Preparing retry 2 out of 5. Next
    // attempt in 1m 30s", which is then prefixed with the run id and followed by the suffixes.
    String reason = formatMaxRetriesInformation(counter, maxRetries)
        + formatNextAttemptInformation(timeToWaitMillis);
    return formatGeneralRetryMessageForAlerts(reason);
  }

  private String formatGeneralRetryMessageForAlerts(String reason) {
    String message = String.format("[%s] %s", runId, reason);
    message += formatDataFlowRuleNameInformation();
    message += formatDataFlowStageInformation();
    message += formatPartitionsInformation();
    return message;
  }

  String formatMaxRetriesInformation(long currentRetryCount, long maxRetries) {
    String retryCountString = String.format("Preparing retry %d", currentRetryCount);
    // When maxRetries is Long.MAX_VALUE the "out of" part is omitted, giving for example
    // "Preparing retry 3.".
    if (maxRetries != Long.MAX_VALUE) {
      retryCountString += String.format(" out of %d", maxRetries);
    }
    return retryCountString + ".";
  }

  private String formatNextAttemptInformation(long timeToWait) {
    return String.format(" Next attempt in %s", formatter.print(new Period(timeToWait)));
  }


  String formatDataFlowRuleNameInformation() {
    // A blank or null data flow name adds nothing to the message; the same rule applies to the
    // stage below.
    return StringUtils.isBlank(dataFlow) ? "" : String.format(" on data flow [%s]", dataFlow);
  }

  String formatDataFlowStageInformation() {
    return StringUtils.isBlank(stage) ? "" : String.format(" on stage [%s]", stage);
  }

  String formatPartitionsInformation() {
    // The list's toString gives the bracketed form, for example " with affected partitions: [a,
    // b]".
    return partitions.isEmpty() ? "" : String.format(" with affected partitions: %s", partitions);
  }
}
