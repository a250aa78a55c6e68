/*
 * Adds pie and doughnut settings to the common chart Presentation: inner and outer radius, value
 * display, center content, a default color, a starting angle and value limits. Every member is a
 * plain field access except the lower-limit getter, which turns an unset limit into 0.0.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class PieDoughnutPresentation extends Presentation
{
    private static final String VERSION = ModuleVersion.register("$Id: PieDoughnutPresentation.java 151770 2015-09-02 14:02:00Z SamRivera $");

    /**
     * Primitive ints, so both radii read 0 until set and cannot signal "unset".
     */
    private int innerRadius;
    private int outerRadius;
    private ShowValuesPie showValues;
    // The lower limit falls back to 0 when it has not been set
    private Double startingAngle;
    /**
     * The upper limit and the starting angle return null when unset, and callers must handle that
     * themselves.
     */
    private Double lowerLimit;
    private Double upperLimit;

    private CenterContent centerContent;

    private String defaultColor;

    public PieDoughnutPresentation()
    {
    }

    public String getDefaultColor()
    {
        return this.defaultColor;
    }

    public void setDefaultColor(String defaultColor)
    {
        this.defaultColor = defaultColor;
    }

    public CenterContent getCenterContent()
    {
        return this.centerContent;
    }

    public void setCenterContent(CenterContent centerContent)
    {
        this.centerContent = centerContent;
    }

    public int getInnerRadius()
    {
        return innerRadius;
    }

    public void setInnerRadius(int aInnerRadius)
    {
        this.innerRadius = aInnerRadius;
    }

    public ShowValuesPie getShowValues()
    {
        return showValues;
    }

    public void setShowValues(ShowValuesPie aShowValues)
    {
        this.showValues = aShowValues;
    }

    public void setStartingAngle(Double aStartingAngle)
    {
        this.startingAngle = aStartingAngle;
    }
    public Double getStartingAngle()
    {
       return startingAngle;
    }
    /**
     * Returns 0.0 in place of null, so a lower limit that was never set, or was set to null, reads
     * as 0.0.
     */
    public Double getLowerLimit()
    {
        if (null == lowerLimit) {
            return 0.0;
        }
        return lowerLimit;
    }
    public void setLowerLimit(Double aLowerLimit)
    {
        this.lowerLimit = aLowerLimit;
    }

    public Double getUpperLimit()
    {
        return upperLimit;
    }

    public void setUpperLimit(Double aUpperLimit)
    {
        this.upperLimit = aUpperLimit;
    }

    public int getOuterRadius()
    {
        return outerRadius;
    }

    public void setOuterRadius(int aOuterRadius)
    {
        this.outerRadius = aOuterRadius;
    }

}
