/*
 * Supplies the version 5 report-definition case for the chart translators: translateInner ignores
 * the page it is given and returns a new, empty Configuration, and forV5 reports true.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.translate;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Chart configuration translator for version 5 report definitions
 */
public class Rdv5ChartConfigTranslator extends AbstractRdChartConfigTranslator {
    public final static String COPYRIGHT = "Copyright (c) 2015  Example Company";
    public final static String VERSION = ModuleVersion.register("$Id: Rdv5ChartConfigTranslator.java 0 2019-10-10 14:59:44Z - $");

    private final static LogHelper oLog = new LogHelper(Rdv5ChartConfigTranslator.class);

    // version 5 charts start from an empty configuration
    @Override
    protected Configuration translateInner(ClipboardPage aPgMode) {

        Configuration config = new Configuration();

        return config;
    }

    /**
     * The answer is fixed for every instance and never depends on the page passed in.
     */
    @Override
    protected boolean forV5() {
        return true;
    }
}
