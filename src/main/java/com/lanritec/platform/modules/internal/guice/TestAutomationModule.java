/*
 * Exposes TestAutomation through its implementation, with a single shared implementation instance
 * per injector.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.testautomation.TestAutomation;
import com.lanritec.platform.testautomation.internal.TestAutomationImpl;

public class TestAutomationModule extends AbstractModule {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure() {
        bind(TestAutomationImpl.class).in(Singleton.class);
        // This binding is unscoped, but it links to the implementation class, which is
        // singleton-scoped above. Injecting either type therefore yields the same instance.
        bind(TestAutomation.class).to(TestAutomationImpl.class);
    }
}
