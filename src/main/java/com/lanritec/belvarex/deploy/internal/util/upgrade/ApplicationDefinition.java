/*
 * An immutable pair of an application name and version, set once in the constructor and read back
 * through getters.
 */
package com.lanritec.belvarex.deploy.internal.util.upgrade;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An application that another application is built on: its name and the version it names.
 */
public class ApplicationDefinition
{
    private static final String VERSION = ModuleVersion.register("$Id: ApplicationDefinition.java $");

    private final String mName;
    private final String mVersion;

    public ApplicationDefinition(String aName, String aVersion)
    {
        mName = aName;
        mVersion = aVersion;
    }

    public String getName()
    {
        return mName;
    }

    public String getVersion()
    {
        return mVersion;
    }

    @Override
    public String toString()
    {
        // Joins the two with a colon, so name "Base" and version "01.02" print as "Base:01.02"; a
        // null part prints as "null".
        return mName + ":" + mVersion;
    }
}
