/*
 * Builds the text of the long-running alert by appending up to four labelled sections to a list
 * and joining them with spaces. build(context) runs the steps in a fixed order: main info,
 * producer operator, producer activity, consumer activity. The two producer sections are added
 * only when their Optional values are present, so a message holds two to four sections. Each
 * section uses Guava's toStringHelper with omitNullValues, giving forms like "Producer
 * operator{id=7, name=x}" with null fields dropped.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.posthandlers;

import com.google.common.base.MoreObjects;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.QPExecutionContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ActivityExecutionContext;
import com.lanritec.platform.executor.internal.config.AlertConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Builds alert message in format
 *
 * <pre>
 * Long running queue processor activity [details] Producer operator [details] Producer activity [details] Consumer activity [details]
 * </pre>
 *
 */
class PdcSupportMessage {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final List<String> messageParts = new ArrayList<>();
  private final QPExecutionContext context;

  /**
   * A null context fails here with NullPointerException instead of later inside one of the apply
   * steps.
   */
  private PdcSupportMessage(QPExecutionContext context) {
    this.context = Objects.requireNonNull(context);
  }

  private PdcSupportMessage applyMainInfo() {
    // The threshold is read from the same alert config the handler compares against, so the text
    // shows the limit that was exceeded.
    long threshold = context.getConfig()
        .getAlertConfig(AlertConstants.PEGA0117)
        .getThreshold();

    // Null processor or ruleset values disappear from this section instead of printing as null.
    messageParts.add(
        MoreObjects.toStringHelper("Long running queue processor activity")
            .omitNullValues()
            .add("queue processor", context.getConfig().getProcessorName())
            .add("ruleset", context.getConfig().getQueueProcessorInfo().getRuleSetName())
            .add("ruleset version", context.getConfig().getQueueProcessorInfo().getRuleSetVersion())
            .add("execution time (ms)", context.getExecTimeMs())
            .add("exceeded threshold value (ms)", threshold)
            .toString());
    return this;
  }

  private PdcSupportMessage applyProducerOperatorInfo() {
    // When the producer has no operator info, the section is skipped entirely and leaves no label
    // in the text.
    context.getConfig().getProducerInfo().getBasicOperatorInfo().ifPresent(operatorInfo ->
        messageParts.add(
            MoreObjects.toStringHelper("Producer operator")
                .omitNullValues()
                .add("id", operatorInfo.getId())
                .add("name", operatorInfo.getName())
                .toString()));
    return this;
  }

  private PdcSupportMessage applyProducerActivityInfo() {
    // Unlike the consumer section, this one also reports the activity step.
    context.getConfig().getProducerInfo()
        .getActivityStepExecutionContext().ifPresent(activityStepContext ->
        messageParts.add(
            MoreObjects.toStringHelper("Producer activity")
                .omitNullValues()
                .add("class name", activityStepContext.getClassName())
                .add("activity name", activityStepContext.getActivityName())
                .add("activity step", activityStepContext.getActivityStep())
                .add("ruleset", activityStepContext.getRuleSetName())
                .add("ruleset version", activityStepContext.getRuleSetVersion())
                .add("circumstance", activityStepContext.getCircumstance())
                .toString()));
    return this;
  }

  private PdcSupportMessage applyConsumerActivityInfo() {
    // The consumer activity is not optional here. This section is always added, and a null
    // activity context would throw on the first getter.
    ActivityExecutionContext activityContext = context.getConfig().getConsumerActivityInfo();

    messageParts.add(
        MoreObjects.toStringHelper("Consumer activity")
            .omitNullValues()
            .add("class name", activityContext.getClassName())
            .add("activity name", activityContext.getActivityName())
            .add("ruleset", activityContext.getRuleSetName())
            .add("ruleset version", activityContext.getRuleSetVersion())
            .add("circumstance", activityContext.getCircumstance())
            .toString());
    return this;
  }

  /**
   * Example: with only the main and consumer sections, the result is "Long running queue processor
   * activity{...} Consumer activity{...}".
   */
  private String build() {
    return String.join(" ", messageParts);
  }

  /**
   * The call order fixes the order of sections in the text. Each apply step appends to the
   * instance's shared list, so a fresh instance is built for every message.
   */
  static String build(QPExecutionContext context) {
    return new PdcSupportMessage(context)
        .applyMainInfo()
        .applyProducerOperatorInfo()
        .applyProducerActivityInfo()
        .applyConsumerActivityInfo()
        .build();
  }
}
