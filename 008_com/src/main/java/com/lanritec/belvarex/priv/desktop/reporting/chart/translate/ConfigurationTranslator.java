/*
 * Declares the single operation that turns a chart definition page into a Configuration model;
 * ConfigurationTranslatorFactory chooses the implementation from the page's class.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.translate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * 
 * Interface defining methods to translate chart definitions to the chart config models.
 * 
 */
public interface ConfigurationTranslator
{
    static final String VERSION = ModuleVersion.register("$Id: ConfigurationTranslator.java 151047 2015-08-28 10:59:56Z EmilioGaudette $");

    /**
     * Converts the given chart data to the config data models.
     *
     * @param pgChart the chart data
     * @return the config data model
     */
    public Configuration translate(ClipboardPage pgChart);
}
