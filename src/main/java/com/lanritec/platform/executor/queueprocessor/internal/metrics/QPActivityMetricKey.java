/*
 * Combines a queue processor metric key with the consumer activity's execution context into one
 * value, so metrics can be keyed by both at once. Equality and hashing delegate to both parts' own
 * equals and hashCode.
 */
package com.lanritec.platform.executor.queueprocessor.internal.metrics;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ActivityExecutionContext;

import java.util.Objects;

public class QPActivityMetricKey
{
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  private final QueueProcessorMetricKey qpKey;
  private final ActivityExecutionContext consumerActivityKey;

  public QPActivityMetricKey(QueueProcessorMetricKey qpKey, ActivityExecutionContext consumerActivityKey)
  {
    // Both parts are mandatory: a null for either throws NullPointerException here, so equals and
    // hashCode never see nulls.
    this.qpKey = Objects.requireNonNull(qpKey);
    this.consumerActivityKey = Objects.requireNonNull(consumerActivityKey);
  }

  public QueueProcessorMetricKey getQpKey()
  {
    return qpKey;
  }

  public ActivityExecutionContext getConsumerActivityKey()
  {
    return consumerActivityKey;
  }

  @Override
  public boolean equals(Object o)
  {
    if(this == o) return true;
    if(o == null || getClass() != o.getClass()) return false;
    QPActivityMetricKey that = (QPActivityMetricKey) o;
    return Objects.equals(qpKey, that.qpKey) && Objects.equals(consumerActivityKey, that.consumerActivityKey);
  }

  @Override
  public int hashCode()
  {
    // Built from the same two parts that equals compares, which keeps the pair consistent when
    // used as a map key.
    return Objects.hash(qpKey, consumerActivityKey);
  }

  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper(this)
        .add("qpKey", qpKey)
        .add("consumerActivityKey", consumerActivityKey)
        .toString();
  }
  
}
