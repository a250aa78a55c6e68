/*
 * Exposes one dynamic system setting as a Date property. It is read through the settings provider
 * with the given fallback on every get and written back on set.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service.module;

import com.google.common.base.Supplier;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.SharedProperty;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;

import java.util.Date;

public class DateDSSSharedProperty implements SharedProperty<Date>, Supplier<Date> {

    private final PrpcSettingsProvider settingsProvider;
    private final String propertyName;
    private final Date defaultValue;

    DateDSSSharedProperty(PrpcSettingsProvider settingsProvider, String propertyName, Date defaultValue) {
        this.settingsProvider = settingsProvider;
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
    }

    @Override
    public Date get() {
        return settingsProvider.getDynamicSystemSetting(propertyName, defaultValue);
    }

    @Override
    public void set(Date property) {
        // Unlike the Boolean and Integer properties, passes the Date object itself rather than its
        // toString, leaving the stored format to the settings provider's Date overload.
        settingsProvider.saveDynamicSystemSetting(propertyName, property);
    }
}
