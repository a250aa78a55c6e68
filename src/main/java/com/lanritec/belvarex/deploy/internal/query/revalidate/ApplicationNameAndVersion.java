/*
 * Immutable value that pairs an application name with a version and provides equality, hashing and
 * a space-separated text form, so it can key sets and maps.
 */
package com.lanritec.belvarex.deploy.internal.query.revalidate;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * An application named by its name and version, as found in the built-on index and queued for
 * Update Dependent Applications. Two instances with the same name and version are equal, so sets
 * of related applications hold each application once.
 */
public final class ApplicationNameAndVersion
{
    public static final String VERSION = ModuleVersion.register("$Id$");

    private final String mApplicationName;
    private final String mApplicationVersion;

    public ApplicationNameAndVersion(String aApplicationName, String aApplicationVersion)
    {
        mApplicationName = aApplicationName;
        mApplicationVersion = aApplicationVersion;
    }

    public String getApplicationName()
    {
        return mApplicationName;
    }

    public String getApplicationVersion()
    {
        return mApplicationVersion;
    }

    @Override
    public boolean equals(Object aOther)
    {
        if (this == aOther) {
            return true;
        }
        if (!(aOther instanceof ApplicationNameAndVersion)) {
            return false;
        }
        ApplicationNameAndVersion other = (ApplicationNameAndVersion) aOther;
        // Objects.equals allows either part to be null. The comparison is case-sensitive, so
        // "Sales" and "sales" are different applications.
        return Objects.equals(mApplicationName, other.mApplicationName)
            && Objects.equals(mApplicationVersion, other.mApplicationVersion);
    }

    @Override
    public int hashCode()
    {
        // Built from the same two fields as equals, so equal instances always give equal hashes.
        return Objects.hash(mApplicationName, mApplicationVersion);
    }

    /**
     * Name and version separated by a single space, the form the import queue item stores.
     */
    @Override
    public String toString()
    {
        // Name Sales and version 01.02.01 give "Sales 01.02.01". A null part prints as "null".
        return mApplicationName + " " + mApplicationVersion;
    }
}
