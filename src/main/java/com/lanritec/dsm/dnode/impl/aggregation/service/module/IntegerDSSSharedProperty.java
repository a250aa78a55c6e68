/*
 * Exposes one dynamic system setting as an Integer property. get reads it with the constructor's
 * fallback each time, and set saves the decimal string, so the value lives in the settings store
 * rather than in this object.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service.module;

import com.google.common.base.Supplier;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.SharedProperty;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;

public class IntegerDSSSharedProperty implements SharedProperty<Integer>, Supplier<Integer> {

    private final PrpcSettingsProvider settingsProvider;
    private final String propertyName;
    private final Integer defaultValue;

    IntegerDSSSharedProperty(PrpcSettingsProvider settingsProvider, String propertyName, Integer defaultValue) {
        this.settingsProvider = settingsProvider;
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
    }

    @Override
    public Integer get() {
        return settingsProvider.getDynamicSystemSetting(propertyName, defaultValue);
    }

    @Override
    public void set(Integer property) {
        // A null argument throws NullPointerException from toString; otherwise 255, for example,
        // is saved as "255".
        settingsProvider.saveDynamicSystemSetting(propertyName, property.toString());
    }
}
