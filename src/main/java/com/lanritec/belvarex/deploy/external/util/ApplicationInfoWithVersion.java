/*
 * Adds an immutable version to ApplicationInfo and prints as name:version.
 */
package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An application that an upgrade brings up to the release, named with the version to upgrade.
 */
public class ApplicationInfoWithVersion extends ApplicationInfo
{
    static final String VERSION = ModuleVersion.register("$Id:$");

    private static final long serialVersionUID = 1L;

    private final String mVersion;

    public ApplicationInfoWithVersion(String aName, String aVersion)
    {
        super(aName);
        mVersion = aVersion;
    }

    public String getVersion()
    {
        return mVersion;
    }

    @Override
    public String toString()
    {
        // For the name "MyApp" and version "01.02.03" this gives "MyApp:01.02.03"; a null version
        // prints as "MyApp:null".
        return getName() + ":" + mVersion;
    }
}
