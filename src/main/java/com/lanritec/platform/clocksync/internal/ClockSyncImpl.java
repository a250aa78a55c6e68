/*
 * Starts clock checking by handing the service discovery to the injected TimeChecker, which does
 * all the sampling and alerting.
 */
package com.lanritec.platform.clocksync.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clocksync.ClockSync;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import javax.inject.Inject;

public class ClockSyncImpl implements ClockSync {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final TimeChecker timeChecker;

    @Inject
    public ClockSyncImpl(TimeChecker timeChecker) {
        this.timeChecker = timeChecker;
    }

    /**
     * Each call adds another periodic schedule on the same checker, so calling it twice runs the
     * check twice per period.
     */
    @Override
    public void initialize(ServiceDiscovery<Member> serviceDiscovery) {
        timeChecker.initialize(serviceDiscovery);
    }

}
