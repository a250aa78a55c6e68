/*
 * Adds marker settings to a threshold for a trendline point: radius, inner radius, alpha and
 * whether the value sits inside. Alpha is overridden so it lives in this class's own field.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Configuration for trendpoints in a trendline.
 */
public class Trendpoint extends Threshold {

    private static final String VERSION = ModuleVersion.register("$Id: Trendpoint.java 169322 2015-12-28 19:16:42Z SamRivera $");
    private static final LogHelper oLog = new LogHelper(Trendpoint.class);
    private String radius;
    private String innerRadius;
    // Kept separately from the opacity in the super class
    private String alpha = "100";
    private boolean valueInside;

    public Trendpoint() {
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String aRadius) {
        this.radius = aRadius;
    }

    public String getInnerRadius() {
        return innerRadius;
    }

    public void setInnerRadius(String aInnerRadius) {
        this.innerRadius = aInnerRadius;
    }

    /**
     * The override means code that reads getAlpha through a Threshold or ConditionalColor
     * reference still gets this field for a Trendpoint.
     */
    @Override
    public String getAlpha() {
        return alpha;
    }

    @Override
    public void setAlpha(String aAlpha) {
        this.alpha = aAlpha;
    }

    public void setValueInside(boolean aValueInside) {
        this.valueInside = aValueInside;
    }

    public boolean isValueInside() {
        return valueInside;
    }

}
