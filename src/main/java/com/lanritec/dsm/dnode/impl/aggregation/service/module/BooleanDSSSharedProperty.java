/*
 * Exposes one dynamic system setting as a Boolean property. get reads it through the settings
 * provider with the constructor's fallback, and set saves it back as a string, so this object
 * caches nothing.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service.module;

import com.google.common.base.Supplier;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.SharedProperty;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;

public class BooleanDSSSharedProperty implements SharedProperty<Boolean>, Supplier<Boolean> {

    private final PrpcSettingsProvider settingsProvider;
    private final String propertyName;
    private final Boolean defaultValue;

    BooleanDSSSharedProperty(PrpcSettingsProvider settingsProvider, String propertyName, Boolean defaultValue) {
        this.settingsProvider = settingsProvider;
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
    }

    @Override
    public Boolean get() {
        return settingsProvider.getDynamicSystemSetting(propertyName, defaultValue);
    }

    @Override
    public void set(Boolean property) {
        // Saves "true" or "false"; a null argument throws NullPointerException when toString is
        // called.
        settingsProvider.saveDynamicSystemSetting(propertyName, property.toString());
    }
}
