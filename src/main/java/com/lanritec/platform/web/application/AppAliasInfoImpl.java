package com.lanritec.platform.web.application;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Values are fixed at construction. The cache replaces entries instead of mutating them, so a
 * reader never sees a partly updated entry.
 */
class AppAliasInfoImpl implements AppAliasInfo
{
    /** The VERSION of the module. */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Information whether application built as constellation. */
    private final boolean isConstellationApp;

    /** Information about the application name for which is created. */
    private String applicationName;

    /** Information about the alias Name. */
    private String aliasName;

    /** Information whether this application is allowed for DX API. */
    private final boolean isDxAPIAllowed;

    /**
     * The application name is stored exactly as given. The cache passes it in lower case, and
     * invalidation depends on that when it compares names for equality.
     */
    AppAliasInfoImpl(String applicationName, String aliasName, boolean isConstellationApp, boolean isDXAPIAllowed)
    {
        this.applicationName = applicationName;
        this.aliasName = aliasName;
        this.isConstellationApp = isConstellationApp;
        this.isDxAPIAllowed = isDXAPIAllowed;
    }

    @Override
    public String getApplicationName()
    {
        return applicationName;
    }

    @Override
    public boolean isConstellationApp()
    {
        return isConstellationApp;
    }

    @Override
    public String getAliasName()
    {
        return aliasName;
    }

    @Override
    public String toString() 
    {
      return MoreObjects.toStringHelper(this)
                        .add("isConstellationApp", isConstellationApp)
                        .add("applicationName", applicationName)
                        .add("aliasName", aliasName)
                        .add("isDxAPIAllowed", isDxAPIAllowed)
                        .toString();
    }

    @Override
    public boolean isDxAPIAllowed()
    {
        return isDxAPIAllowed;
    }
}
