/*
 * Adds a node data map to the requestor and metric inherited from its base, and visits itself as
 * this specific type.
 */
package com.lanritec.belvarex.monitor.internal.observability.event;

import com.lanritec.belvarex.monitor.internal.observability.visitor.PlatformEventVisitor;

import java.util.Map;

public interface RequestorActivationEvent extends RequestorPassivationEventBase
{
  Map<String, Object> getNodeData();

  @Override
  default void accept(PlatformEventVisitor visitor)
  {
    visitor.visit(this);
  }
}
