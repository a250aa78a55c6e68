/*
 * Before a queue processor run, derives a correlation id and sets it on the requestor. The id is
 * built from the processor name, the processor's ruleset, and the consumer activity's class, name,
 * ruleset and circumstance. The eight values are joined with ':', with nulls written as "null".
 * The joined string is digested through EncryptionUtils and the digest is upper-cased.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.prehandlers;

import com.google.common.base.Joiner;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration.QueueProcessorExecutionConfig;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ActivityExecutionContext;
import com.lanritec.platform.executor.PreExecutionHandler;
import com.lanritec.platform.securitycore.encryption.EncryptionUtils;

import java.util.Arrays;

public class CorrelationIdSetUp implements PreExecutionHandler<QueueProcessorExecutionConfig> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public void beforeExecution(QueueProcessorExecutionConfig config) {
    String correlationId = getCorrelationId(getCorrelationParams(config));

    config.getAPI().getRequestor().setCorrelationId(correlationId);
  }

  private Iterable<String> getCorrelationParams(QueueProcessorExecutionConfig config) {
    ActivityExecutionContext activityContext = config.getConsumerActivityInfo();

    // The order of entries is part of the id: reordering or adding one changes the joined string.
    // Example join: "proc:RS:01-01:Cls:Act:RS:01-01:null" when the circumstance is null.
    return Arrays.asList(
        config.getProcessorName(),
        config.getQueueProcessorInfo().getRuleSetName(),
        config.getQueueProcessorInfo().getRuleSetVersion(),

        activityContext.getClassName(),
        activityContext.getActivityName(),
        activityContext.getRuleSetName(),
        activityContext.getRuleSetVersion(),
        activityContext.getCircumstance());
  }

  private String getCorrelationId(Iterable<String> correlationParams) {
    return EncryptionUtils.digestString(Joiner.on(':').useForNull("null").join(correlationParams)).toUpperCase();
  }
}
