package com.lanritec.belvarex.priv.desktop.reporting.chart.translate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Create a translator for the supplied configuration page
 */
public class ConfigurationTranslatorFactory {
    public final static String COPYRIGHT = "Copyright (c) 2015  Example Company";
    public final static String VERSION = ModuleVersion.register("$Id: ConfigurationTranslatorFactory.java 0 2019-10-10 14:59:44Z - $");

    /**
     * Create a translator for the supplied configuration page
     * 
     * @param pgConfig
     *            the source page to translate from
     * @return a new translator instance suited to the class of source page
     */
    public ConfigurationTranslator newTranslator(ClipboardPage pgConfig) {
        String objClass = pgConfig.getString(".pxObjClass");

        // Control-mode pages choose by chart library, with case ignored; anything other than
        // "somaria" gets the auto-chart translator.
        if ("Embed-Control-Mode".equals(objClass)) {
            String library = pgConfig.getPage(".pyChart").getString(".pyLibrary");
            if ("somaria".equalsIgnoreCase(library)) {
                return new SomariaConfigTranslator();
            } else {
                return new AutoChartConfigTranslator();
            }
        }
        if ("Rule-Obj-Report-Definition".equals(objClass)) {
            // Report definitions keep their chart under .pyUI.pyChart, while Embed-ReportGraph
            // pages are checked for version 5 directly.
            ClipboardPage pgChart = pgConfig.getPage(".pyUI").getPage(".pyChart");
            if (AbstractRdChartConfigTranslator.isV5(pgChart)) {
                return new Rdv5ChartConfigTranslator();
            } else {
                return new Rdv6ChartConfigTranslator();
            }
        }
        if ("Embed-ReportGraph".equals(objClass)) {
            if (AbstractRdChartConfigTranslator.isV5(pgConfig)) {
                return new Rdv5ChartConfigTranslator();
            } else {
                return new Rdv6ChartConfigTranslator();
            }
        }
        // Any other page class yields null, so callers must check the result before translating.
        return null;
    }
}
