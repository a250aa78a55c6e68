/*
 * Marks a Format as applying to text values and adds no settings of its own.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Formatting information for textual display.
 */
public class TextFormat extends Format {

    private static final String VERSION = ModuleVersion.register("$Id: TextFormat.java 151053 2015-08-28 11:17:26Z SamRivera $");

    public TextFormat() {
    }

}
