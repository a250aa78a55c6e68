/*
 * Adds an X axis, a primary Y axis, value-label settings and a cross-line flag to the common
 * Presentation. The cross-line setter turns its input into "0", "1" or null.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Presentation for X/Y style charts which is an extension of Presentation
 */
public class XYPresentation extends Presentation {

    private static final String VERSION = ModuleVersion.register("$Id: XYPresentation.java 168423 2015-12-18 19:43:26Z TaylorMoss $");

    private Axis xAxis;
    private Axis primaryYAxis;

    /**
     * Null until setShowValues is called; there is no default ShowValues here.
     */
    private ShowValues showValues;

    private String showCrossLine;

    public String getShowCrossLine() {
        return showCrossLine;
    }

    /**
     * The argument must not be null, since isEmpty is called on it. "" gives null, "false" in any
     * case gives "0", and any other text, such as "true" or "yes", gives "1".
     */
    public void setShowCrossLine(String showCrossLine) {
        if (showCrossLine.isEmpty()) {
            this.showCrossLine = null;
        } else {
            this.showCrossLine = showCrossLine.equalsIgnoreCase("false") ? "0" : "1";
        }
    }

    public XYPresentation() {
    }
    public Axis getXAxis() {
        return xAxis;
    }

    public void setXAxis(Axis aXAxis) {
        this.xAxis = aXAxis;
    }

    public Axis getPrimaryYAxis() {
        return primaryYAxis;
    }

    public void setPrimaryYAxis(Axis aPrimaryYAxis) {
        this.primaryYAxis = aPrimaryYAxis;
    }

    public ShowValues getShowValues() {
        return showValues;
    }

    public void setShowValues(ShowValues aShowValues) {
        this.showValues = aShowValues;
    }

}
