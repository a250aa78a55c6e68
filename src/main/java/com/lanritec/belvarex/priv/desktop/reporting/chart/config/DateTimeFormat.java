package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Marker subtype of Format with no added state.
 */
public class DateTimeFormat extends Format {

    public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: DateTimeFormat.java 0 2019-10-10 14:59:44Z - $");


}
