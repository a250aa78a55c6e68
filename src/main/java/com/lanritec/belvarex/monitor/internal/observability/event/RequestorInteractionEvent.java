/*
 * Event tying a requestor to a long timestamp; accept passes itself to the visitor typed as this
 * interface.
 */
package com.lanritec.belvarex.monitor.internal.observability.event;

import com.lanritec.belvarex.monitor.internal.observability.visitor.PlatformEventVisitor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

public interface RequestorInteractionEvent extends PlatformEvent {
  IPRRequestor getRequestor();

  long getTimestamp();

  @Override
  default void accept(PlatformEventVisitor visitor) {
	  visitor.visit(this);
  }
}
