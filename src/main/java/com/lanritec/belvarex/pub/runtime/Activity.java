package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface Activity extends GeneratedJava
{

    public static final String VERSION   = ModuleVersion.register("$Id: Activity.java 0 2019-10-10 14:59:55Z - $");

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp";

    /**
     * Runs the activity; the interface declares no arguments or result.
     */
    public void perform();
}
