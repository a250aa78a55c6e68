package com.lanritec.belvarex.priv.desktop.reporting.chart.data;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Presentation data generator for Fusion JSON LEDGauge
 * 
 */
public class FusionJsonLEDGaugeDataGenerator extends FusionJsonDataGenerator {
	/**
	 * Adds nothing of its own and uses every section exactly as FusionJsonDataGenerator writes it.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";
	public static final String VERSION = ModuleVersion.register(
		"$Id: FusionJsonLEDGaugeDataGenerator.java 0 2019-10-10 14:59:44Z - $");
	private static final LogHelper oLog = new LogHelper(FusionJsonLEDGaugeDataGenerator.class);

}
