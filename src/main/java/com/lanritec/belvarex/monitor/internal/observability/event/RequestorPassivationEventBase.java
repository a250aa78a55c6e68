/*
 * Parent of the activation and passivation events, supplying requestor and metric getters; accept
 * is left for each subtype to define.
 */
package com.lanritec.belvarex.monitor.internal.observability.event;

import com.lanritec.belvarex.monitor.internal.observability.pojo.PassivationMetric;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

public interface RequestorPassivationEventBase extends PlatformEvent
{
  IPRRequestor getRequestor();
  PassivationMetric getMetric();
}
