package com.lanritec.belvarex.priv.desktop.reporting.chart.translate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Translate a clipboard configuration <br/>
 * Instances of this class operate a single translation cycle: create an instance for each translation required
 */
public interface ConfigurationTranslator {
    public static final String COPYRIGHT = "Copyright (c) 2015  Example Company";
    public static final String VERSION = ModuleVersion.register("$Id: ConfigurationTranslator.java 0 2019-10-10 14:59:44Z - $");

    /**
     * Returns the Configuration built from the given clipboard configuration page.
     */
    public Configuration translate(ClipboardPage pgConfig);
}
