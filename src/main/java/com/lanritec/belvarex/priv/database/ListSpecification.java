package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ListSpecification {
    public static final String VERSION = ModuleVersion.register("$Id: ListSpecification.java 0 2019-10-10 14:59:42Z - $");

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
}
