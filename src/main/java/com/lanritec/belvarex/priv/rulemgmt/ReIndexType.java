/*
 * Lists three reindex kinds, each carrying a lower-case string that the final method getName
 * returns. The enum's own name() still returns the upper-case constant, such as FULL.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum ReIndexType
{

    FULL("full"), PEGA("pega"), NONPEGA("nonpega");

    private String name;

    private ReIndexType(String name)
    {
        this.name = name;
    }

    public final String getName()
    {
        return name;
    }

    public static final String COPYRIGHT =
        "Copyright (c) 2015 " + "Example Software Co.";

    public static final String VERSION = ModuleVersion
        .register("$Id: ReIndexType.java 0 2019-10-10 14:59:48Z - $");

}
