package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Marker subtype of Format with no added state.
 */
public class CustomFormat extends Format {

    public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: CustomFormat.java 0 2019-10-10 14:59:44Z - $");

}
