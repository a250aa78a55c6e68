/*
 * Binds the SystemPulse interface to its implementation and makes the pulse dispatcher, consumer
 * controller and listener singletons, so each is one shared object per injector.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.belvarex.cluster.internal.SystemPulse;
import com.lanritec.belvarex.cluster.internal.pulseprocessor.PRPulseDispatcher;
import com.lanritec.platform.systempulse.internal.PulseConsumerController;
import com.lanritec.platform.systempulse.internal.PulseListener;
import com.lanritec.platform.systempulse.internal.SystemPulseImpl;

public class SystemPulseModule extends AbstractModule {

    @Override
    protected void configure()
    {
        bind(SystemPulse.class).to(SystemPulseImpl.class).in(Singleton.class);
        bind(PRPulseDispatcher.class).in(Singleton.class);
        bind(PulseConsumerController.class).in(Singleton.class);
        bind(PulseListener.class).in(Singleton.class);
    }
}
