/*
 * Event exposing job scheduler execution metrics; its default accept calls visit with this
 * interface as the static argument type.
 */
package com.lanritec.belvarex.monitor.internal.observability.event;

import com.lanritec.belvarex.monitor.internal.observability.pojo.JobSchedulerExecMetrics;
import com.lanritec.belvarex.monitor.internal.observability.visitor.PlatformEventVisitor;

public interface JobSchedulersMonitorEvent extends PlatformEvent
{
  JobSchedulerExecMetrics getMetrics();

  @Override
  default void accept(PlatformEventVisitor visitor)
  {
    visitor.visit(this);
  }
}
