package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This is the class which defines all the properties of Line Chart.
 */
public class LineAreaPresentation
    extends XYPresentation
{

    public static final String COPYRIGHT =
        "Copyright (c) 2015  Example Corp.";

    /**
     * VERSION.
     */
    public static final String VERSION = ModuleVersion.register("$Id: LineAreaPresentation.java 0 2019-10-10 14:59:44Z - $");

    /**
     * Flag to specify whether line is a spline yes or no.
     */
    private boolean splineAreaChart;

    /**
     * Flag to specify anchor to be shown for each data set.
     */
    private boolean showAnchors;

    /**
     * The interpolate flag defaults to false and is only stored here.
     */
    private boolean interpolate;

    /**
     * The line thickness defaults to 1 rather than 0, so a new presentation draws a visible line
     * unless it is set otherwise.
     */
    private int lineThickness = 1;

    /**
     * @return true if line has spline look
     */
    public boolean isSplineAreaChart() {
        return splineAreaChart;
    }

    /**
     * @param isSplineAreaChart - Is line a spline or not
     */
    public void setSplineAreaChart(final boolean isSplineAreaChart) {
        // This flag only selects the spline look; it does not affect the anchors or interpolation.
        this.splineAreaChart = isSplineAreaChart;
    }

    /**
     * @return if Anchors to be shown on the line
     */
    public boolean isShowAnchors() {
        return showAnchors;
    }

    /**
     * @param aShowAnchors - if Anchors to be shown on the line
     */
    public void setShowAnchors(final boolean aShowAnchors) {
        showAnchors = aShowAnchors;
    }


    public boolean isInterpolate() {
        return interpolate;
    }


    public void setInterpolate(final boolean aInterpolate) {
        interpolate = aInterpolate;
    }


    public int getLineThickness() {
        return lineThickness;
    }


    public void setLineThickness(final int aLineThickness) {
        lineThickness = aLineThickness;
    }
}
