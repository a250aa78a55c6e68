/*
 * Passivation event adding a reason to the inherited requestor and metric; its accept supplies the
 * dispatch the base leaves undefined, so visitors receive this specific type.
 */
package com.lanritec.belvarex.monitor.internal.observability.event;

import com.lanritec.belvarex.monitor.internal.observability.pojo.PassivationReason;
import com.lanritec.belvarex.monitor.internal.observability.visitor.PlatformEventVisitor;

public interface RequestorPassivationEvent extends RequestorPassivationEventBase
{
  PassivationReason getReason();

  @Override
  default void accept(PlatformEventVisitor visitor)
  {
    visitor.visit(this);
  }
}
