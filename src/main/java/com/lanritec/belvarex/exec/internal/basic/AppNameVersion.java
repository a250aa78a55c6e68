/*
 * An immutable holder, filled once by its constructor and read through getters; toString joins the
 * name and version with "!".
 */
package com.lanritec.belvarex.exec.internal.basic;

import java.util.Date;

/**
 * An application that references a ruleset, as read from the rule reference index: its name, its
 * version and when the referencing application rule was saved.
 */
class AppNameVersion
{
    private final String mAppName;
    private final String mAppVersion;
    private final Date mSaveDateTime;

    AppNameVersion(String aAppName, String aAppVersion, Date aSaveDateTime)
    {
        mAppName = aAppName;
        mAppVersion = aAppVersion;
        mSaveDateTime = aSaveDateTime;
    }

    public String getAppName()
    {
        return mAppName;
    }

    public String getAppVersion()
    {
        return mAppVersion;
    }

    /**
     * Returns the Date object given to the constructor itself, so a caller that changes it changes
     * this holder's value too.
     */
    public Date getLastModDate()
    {
        return mSaveDateTime;
    }

    @Override
    public String toString()
    {
        return mAppName + "!" + mAppVersion;
    }
}
