/*
 * Chooses a ConfigurationTranslator from the exact .pxObjClass of a configuration page and, where
 * needed, from chart properties nested under it. Every call returns a new translator, and an
 * unrecognised class returns null, so callers must check the result.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.translate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * 
 * Factory for configuration translators.
 * 
 */
public class ConfigurationTranslatorFactory
{
    private static final String VERSION = ModuleVersion.register("$Id: ConfigurationTranslatorFactory.java 169415 2015-12-29 12:31:04Z EmilioGaudette $");

    /**
     * Creates a new config translator
     * @return the new translator, or null for an unsupported class
     */
    public ConfigurationTranslator newTranslator(ClipboardPage pgConfig)
    {
        String objClass = pgConfig.getString(".pxObjClass");

        if ( "Embed-Control-Mode".equals(objClass) )
        {
            // The library name matches "somaria" in any case; any other value, including an empty
            // one, selects AutoChartConfigTranslator.
            String library = pgConfig.getPage(".pyChart").getString(".pyLibrary");

            if ( "somaria".equalsIgnoreCase(library) )
            {
                return new SomariaConfigTranslator();
            }
            else // autochart
            {
                return new AutoChartConfigTranslator();
            }
        }
        else if ( "Rule-Obj-Report-Definition".equals(objClass))
        {
            // Report definitions keep their chart two levels down under .pyUI and .pyChart; isV5
            // applies the same version test that Embed-ReportGraph applies to its own page.
            ClipboardPage pgChart = pgConfig.getPage(".pyUI").getPage(".pyChart");

            if ( AbstractRdChartConfigTranslator.isV5(pgChart) )
            {
                return new Rdv5ChartConfigTranslator();
            }
            else
            {
                return new Rdv6ChartConfigTranslator();
            }
        }
        else if ( "Embed-ReportGraph".equals(objClass))
        {
            // Embed-ReportGraph holds the chart properties directly on the page

            if ( AbstractRdChartConfigTranslator.isV5(pgConfig) )
            {
                return new Rdv5ChartConfigTranslator();
            }
            else
            {
                return new Rdv6ChartConfigTranslator();
            }
        }
        return null; // unknown class
    }
}
