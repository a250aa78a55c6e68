package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.modules.PRModulesProvider;

public class DatabaseSettingsHolder
{
    /**
     * Registered for version tracking only; the field is never read.
     */
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    // settings are bound once and stored locally instead of being looked up each time
    public static AlertDatabaseSettings alertSettings = PRModulesProvider.get().getEnvironment().getConfiguration().bind(AlertDatabaseSettings.class);

    public static DatabaseSettings settings = PRModulesProvider.get().getEnvironment().getConfiguration().bind(DatabaseSettings.class);

}
