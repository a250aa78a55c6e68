/*
 * Exposes one LogicalQueryAlertService instance under both the alert service and the alert
 * observer interfaces.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.alert.QueryAlertObserver;
import com.lanritec.platform.datastore.alert.QueryAlertService;
import com.lanritec.platform.datastore.internal.alert.LogicalQueryAlertService;

public class QueryAlertServiceModule extends AbstractModule {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure() {
        bind(LogicalQueryAlertService.class).in(Singleton.class);
        // Linking to the Key instead of scoping each interface makes both keys delegate to the
        // singleton bound above. An object injected as QueryAlertService and one injected as
        // QueryAlertObserver are therefore the same instance.
        bind(QueryAlertService.class).to(Key.get(LogicalQueryAlertService.class));
        bind(QueryAlertObserver.class).to(Key.get(LogicalQueryAlertService.class));
    }
}
