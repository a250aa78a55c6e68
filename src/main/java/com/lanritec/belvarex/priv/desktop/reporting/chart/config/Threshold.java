/*
 * Adds a label and a show-on-top flag to a ConditionalColor to describe one threshold on a metric
 * or bar. Trendpoint builds on it.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Provides information on a threshold for a metric/bar.
 */
public class Threshold extends ConditionalColor {

    private static final String VERSION = ModuleVersion.register("$Id: Threshold.java 169322 2015-12-28 19:16:42Z SamRivera $");

    private String label;

    /**
     * Defaults to false until setShowOnTop is called.
     */
    private boolean showOnTop;

    public Threshold() {
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String aLabel) {
        this.label = aLabel;
    }

    public boolean isShowOnTop() {
        return showOnTop;
    }

    public void setShowOnTop(boolean aShowOnTop) {
        this.showOnTop = aShowOnTop;
    }

}
