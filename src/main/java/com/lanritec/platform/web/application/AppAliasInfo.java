/*
 * Read-only view of one cached alias entry and its flags.
 */
package com.lanritec.platform.web.application;

public interface AppAliasInfo
{
    String getAliasName();

    String getApplicationName();

    boolean isConstellationApp();

    boolean isDxAPIAllowed();
}
