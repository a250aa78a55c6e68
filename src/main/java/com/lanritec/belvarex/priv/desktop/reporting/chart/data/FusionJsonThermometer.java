package com.lanritec.belvarex.priv.desktop.reporting.chart.data;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Adds nothing to the parent generator; thermometer charts use its output unchanged.
 */
public class FusionJsonThermometer extends FusionJsonDataGenerator {

    public static final String COPYRIGHT = "Copyright (c) 2015  Example Vendor Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: FusionJsonThermometer.java 0 2019-10-10 14:59:44Z - $");
    private static final LogHelper oLog = new LogHelper(FusionJsonThermometer.class);
}
