package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This is the class which defines all the properties of Pie / Doughnut Chart.
 */
public class PieDoughnutPresentation
    extends Presentation
{

    public static final String COPYRIGHT =
        "Copyright (c) 2015  Example Corp.";

    /**
     * VERSION info.
     */
    public static final String VERSION = ModuleVersion.register("$Id: PieDoughnutPresentation.java 0 2019-10-10 14:59:44Z - $");

    /**
     * Circle element to show center content.
     * For e.g. icon of arrow.
     */
    private CenterContent centerContent;

    /**
     * Pie position.
     * ShowValuesPie
     */
    private ShowValuesPie showValues;

    /**
     * Starting angle of the pie, in degrees.
     */
    private Double startingAngle;

    /**
     * Default color of data.
     */
    private String defaultColor;

    /**
     * If onlydoughnut chart, we need to define the particular inner radius.
     */
    private int innerRadius;

    /**
     * Outerradius for the chart.
     */
    private int outerRadius;

    /**
     * default lower limits.
     */
    private Double lowerLimit;

    /**
     * Default upper limits.
     */
    private Double upperLimit;

    /**
     * Public getter for Default Color.
     *
     * @return default color
     */
    public String getDefaultColor() {
        return this.defaultColor;
    }

    /**
     * Setter method for default color.
     *
     * @param defaultColor - default color
     */
    public void setDefaultColor(final String defaultColor) {
        this.defaultColor = defaultColor;
    }

    /**
     * Public get for Center content.
     *
     * @return - Center content content
     */
    public CenterContent getCenterContent() {
        // The center content may be null when no center element is set.
        return this.centerContent;
    }

    /**
     * Public setter method.
     *
     * @param centerContent - CenterContent content
     */
    public void setCenterContent(final CenterContent centerContent) {
        this.centerContent = centerContent;
    }

    /**
     * @return the aInnerRadius
     */
    public int getInnerRadius() {
        return innerRadius;
    }

    /**
     * @param aInnerRadius aInnerRadius to set
     */
    public void setInnerRadius(final int aInnerRadius) {
        // The inner radius is meant for doughnut charts and defaults to 0. Both radii are
        // primitive ints, so they cannot be marked as unset.
        innerRadius = aInnerRadius;
    }

    /**
     * @return the aShowValues
     */
    public ShowValuesPie getShowValues() {
        return showValues;
    }

    /**
     * @param aShowValues aShowValues to set
     */
    public void setShowValues(final ShowValuesPie aShowValues) {
        showValues = aShowValues;
    }

    /**
     * @param aStartingAngle starting angle
     */
    public void setStartingAngle(final Double aStartingAngle) {
        // The starting angle is in degrees and is nullable, so null means no angle was specified.
        startingAngle = aStartingAngle;
    }

    /**
     * @return starting angle
     */
    public Double getStartingAngle() {
        return startingAngle;
    }

    /**
     * @return lowerlimit value
     */
    public Double getLowerLimit() {
        if (null == lowerLimit) {
            // An unset lower limit reads as 0. The upper limit has no such default and may return
            // null.
            return 0D;
        }
        return lowerLimit;
    }

    /**
     * @param aLowerLimit aLowerLimit to set
     */
    public void setLowerLimit(final Double aLowerLimit) {
        lowerLimit = aLowerLimit;
    }

    /**
     * @return the aUpperLimit
     */
    public Double getUpperLimit() {
        return upperLimit;
    }

    /**
     * @param aUpperLimit aUpperLimit to set
     */
    public void setUpperLimit(final Double aUpperLimit) {
        upperLimit = aUpperLimit;
    }

    /**
     * @return the outerRadius
     */
    public int getOuterRadius() {
        return outerRadius;
    }

    /**
     * @param aOuterRadius setter for outer radius
     */
    public void setOuterRadius(final int aOuterRadius) {
        this.outerRadius = aOuterRadius;
    }
}
