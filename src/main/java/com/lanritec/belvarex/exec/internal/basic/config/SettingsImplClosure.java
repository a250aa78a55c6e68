/*
 * Wraps one call, _createTempPath_privact on the settings it holds, as a PrivilegedAction whose
 * run has no result and returns null.
 */
package com.lanritec.belvarex.exec.internal.basic.config;

import java.security.PrivilegedAction;

/**
 * Creates the settings' temporary directory inside doPrivileged, for setPaths under a security
 * manager.
 */
final class SettingsImplClosure implements PrivilegedAction<Object>
{
    private final SettingsImpl mSettings;

    SettingsImplClosure(SettingsImpl aSettings)
    {
        mSettings = aSettings;
    }

    public Object run()
    {
        mSettings._createTempPath_privact();
        return null;
    }
}
