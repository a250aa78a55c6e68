/*
 * Serializable value holder for one class's version entry as seen on one node: the simple class
 * name, version, date, node id and status. The constructor stores the five strings as given, and
 * no shown method changes them afterwards. getName returns the value that was passed as
 * aClassName.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public class MVRForClass
    implements Serializable
{
    public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: MVRForClass.java 0 2019-10-10 14:59:46Z - $");

    private static final long serialVersionUID = 1L;
    private String mSimpleClassName;
    private String mVersion;
    private String mDate;
    private String mNodeId;
    private String mStatus;

    public MVRForClass(String aClassName, String aVersion, String aDate, String aNodeId, String aStatus)
    {
        mSimpleClassName = aClassName;
        mVersion = aVersion;
        mDate = aDate;
        mNodeId = aNodeId;
        mStatus = aStatus;
    }

    public String getName()
    {
        return mSimpleClassName;
    }

    public String getVersion()
    {
        return mVersion;
    }

    public String getDate()
    {
        return mDate;
    }

    public String getNodeId()
    {
        return mNodeId;
    }

    public String getStatus()
    {
        return mStatus;
    }

}
