package com.lanritec.belvarex.priv.desktop.reporting.export.excel;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Holds the context, pages and data source of a report for the Excel generators.
 */
final class ReportContext {
	public static final String VERSION = ModuleVersion.register("$Id: ReportContext.java 0 2019-10-10 14:59:45Z - $");

	PegaStreamAPI pega;
	ClipboardPage rdPage;
	ClipboardPage contentPage;
	Configuration.RDSource rdSource;
}
