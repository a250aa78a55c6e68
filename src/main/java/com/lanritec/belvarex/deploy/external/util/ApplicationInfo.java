/*
 * Immutable, serializable holder of an application's name. Its toString is the bare name, so the
 * object prints as that name.
 */
package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * An application that an upgrade brings up to the release: its name, by which the upgrade finds
 * its highest version.
 */
public class ApplicationInfo implements Serializable
{
    static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * A fixed serialVersionUID keeps existing serialized forms readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String mName;

    public ApplicationInfo(String aName)
    {
        mName = aName;
    }

    public String getName()
    {
        return mName;
    }

    @Override
    public String toString()
    {
        return mName;
    }
}
