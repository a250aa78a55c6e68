/*
 * Carries the identity of one application for a static assembly run as three immutable strings,
 * which are set once in the constructor and read back through getters or as one line of text.
 */
package com.lanritec.belvarex.generation.internal.assembly.staticassembly.smartconfig;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The application a static assembly run assembles: its name, version and the access group the run
 * works under.
 */
public class ApplicationDetails
{
    private static final String VERSION = ModuleVersion.register("$Id: ApplicationDetails.java $"); //$NON-NLS-1$

    private final String mAppName;
    private final String mVersion;
    private final String mAccessGrp;

    public ApplicationDetails(String aAppName, String aVersion, String aAccessGrp)
    {
        mAppName = aAppName;
        mVersion = aVersion;
        mAccessGrp = aAccessGrp;
    }

    public String getAppName()
    {
        return mAppName;
    }

    public String getVersion()
    {
        return mVersion;
    }

    public String getAccessGrp()
    {
        return mAccessGrp;
    }

    @Override
    public String toString()
    {
        // Example: name App, version 01.01 and group Grp give App:01.01 (Grp). A null field prints
        // as null.
        return mAppName + ":" + mVersion + " (" + mAccessGrp + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
