/*
 * Contract for starting cluster clock checks, given the service discovery that lists the cluster
 * members.
 */
package com.lanritec.platform.clocksync;

import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

public interface ClockSync {
    void initialize(ServiceDiscovery<Member> memberServiceDiscovery);
}
