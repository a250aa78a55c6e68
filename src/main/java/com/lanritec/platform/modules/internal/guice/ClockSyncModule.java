/*
 * Guice module for clock synchronisation. When the module is constructed, it builds one
 * ClockSyncConfiguration from the environment Configuration and later binds that object. It binds
 * ClockSync as a singleton, and TimeChecker and ClockDriftAlert as eager singletons.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.platform.clocksync.ClockSync;
import com.lanritec.platform.clocksync.ClockSyncConfiguration;
import com.lanritec.platform.clocksync.internal.ClockDriftAlert;
import com.lanritec.platform.clocksync.internal.ClockSyncConfigurationImpl;
import com.lanritec.platform.clocksync.internal.ClockSyncImpl;
import com.lanritec.platform.clocksync.internal.TimeChecker;
import com.lanritec.platform.environment.configuration.Configuration;

import javax.inject.Inject;

public class ClockSyncModule extends AbstractModule {

    public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");

    private final ClockSyncConfiguration clockSyncConfiguration;

    @Inject
    public ClockSyncModule(Configuration config) {
        this.clockSyncConfiguration = new ClockSyncConfigurationImpl(config);
    }

    @Override
    protected void configure() {
        bind(ClockSync.class).to(ClockSyncImpl.class).in(Singleton.class);
        bind(ClockSyncConfiguration.class).toInstance(clockSyncConfiguration);
        // These two are created as soon as the injector is built, even if nothing injects them, so
        // they start working without any caller asking for them.
        bind(TimeChecker.class).asEagerSingleton();
        bind(ClockDriftAlert.class).asEagerSingleton();
    }

}
