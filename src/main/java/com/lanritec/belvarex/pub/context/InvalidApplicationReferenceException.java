/*
 * A configuration error for a referenced application that is missing. The constructor takes only
 * the message; the application's name and version are attached afterwards through the setters.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when an application hierarchy names a Rule-Application instance that does not exist;
 * carries the name and version of the application that was referenced.
 */
public class InvalidApplicationReferenceException extends InvalidConfigurationException
{
    private static final long serialVersionUID = -3871460425905533187L;

    private static final String VERSION = ModuleVersion.register("$Id: InvalidApplicationReferenceException.java $");

    /**
     * Null until setAppName is called; the constructor never sets it.
     */
    private String mAppName;

    /**
     * Likewise null until setAppVersion is called.
     */
    private String mAppVersion;

    public InvalidApplicationReferenceException(String aMessage)
    {
        super(aMessage);
    }

    public String getAppName()
    {
        return mAppName;
    }

    public void setAppName(String aAppName)
    {
        mAppName = aAppName;
    }

    public String getAppVersion()
    {
        return mAppVersion;
    }

    public void setAppVersion(String aAppVersion)
    {
        mAppVersion = aAppVersion;
    }
}
