package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Presentation for Angular Gauges.
 */
public class AngularGaugePresentation extends
        com.lanritec.belvarex.priv.desktop.reporting.chart.config.Presentation {
    /**
     * Angle and gauge fields start at fixed defaults while most numeric settings are boxed
     * Integers left null, so a null getter result means the setting was never given.
     */
    public static final String COPYRIGHT = "Copyright (c) 2015  Example Vendor Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: AngularGaugePresentation.java 0 2019-10-10 14:59:44Z - $");

    /**
     * Setters take a primitive int and autobox it, so once set these fields can never be reset to
     * null through the setter.
     */
    private Integer majorTickMarkNumber;
    private Integer minorTickMarkNumber;
    private boolean tickMarksInside;
    private boolean tickValuesInside;
    private boolean showTickMarks;
    private boolean showTickValues;
    private boolean showLimits;
    private Integer outerRadius;
    private Integer innerRadius;
    /**
     * The default sweep runs from 0 to 180, a half circle; the setters accept any int and do not
     * check that the start is below the end.
     */
    private int startAngle = 0;
    private int endAngle = 180;
    /**
     * Gauge thickness is fixed at 10 and has no setter, so every gauge reports the same value.
     */
    private final Integer gaugeThickness = 10;
    private List<Dial> dials;
    private Integer origH;
    private Integer origW;
    private Double lowerLimit;
    private Double upperLimit;
    private Integer origX;
    private Integer origY;
    private String pivotFillColor;
    private String majorTMColor;
    private String minorTMColor;
    private String baseFontColor;
    private Integer tickValueDistance;
    private Integer majorTMHeight;
    private Integer minorTMHeight;
    private Integer majorTMThickness;
    private Integer minorTMThickness;
    private Integer pivotBorderThickness;
    private boolean showValue;
    private boolean valueBelowPivot;
    /**
     * Labels default to empty strings, not null, so callers reading them before any set get ""
     * rather than null.
     */
    private String minLabel = "";
    private String maxLabel = "";
    /**
     * Alpha 0 with a white fill makes the colour range fill fully transparent unless both are set.
     */
    private int colorRangeFillAlpha = 0;
    private String colorRangeFillColor = "FFFFFF";
    /**
     * @return the majorTickMarkNumber
     */
    public Integer getMajorTickMarkNumber() {
        return majorTickMarkNumber;
    }

    /**
     * @param aMajorTickMarkNumber
     *            the majorTickMarkNumber to set
     */
    public void setMajorTickMarkNumber(int aMajorTickMarkNumber) {
        majorTickMarkNumber = aMajorTickMarkNumber;
    }

    /**
     * @return the minorTickMarkNumber
     */
    public Integer getMinorTickMarkNumber() {
        return minorTickMarkNumber;
    }

    /**
     * @param aMinorTickMarkNumber
     *            the minorTickMarkNumber to set
     */
    public void setMinorTickMarkNumber(int aMinorTickMarkNumber) {
        minorTickMarkNumber = aMinorTickMarkNumber;
    }

    /**
     * @return the tickMarksInside
     */
    public boolean isTickMarksInside() {
        return tickMarksInside;
    }

    /**
     * @param aTickMarksInside
     *            the tickMarksInside to set
     */
    public void setTickMarksInside(boolean aTickMarksInside) {
        tickMarksInside = aTickMarksInside;
    }

    /**
     * @return the tickValuesInside
     */
    public boolean isTickValuesInside() {
        return tickValuesInside;
    }

    /**
     * @param aTickValuesInside
     *            the tickValuesInside to set
     */
    public void setTickValuesInside(boolean aTickValuesInside) {
        tickValuesInside = aTickValuesInside;
    }

    /**
     * @return the showTickMarks
     */
    public boolean isShowTickMarks() {
        return showTickMarks;
    }

    /**
     * @param aShowTickMarks
     *            the showTickMarks to set
     */
    public void setShowTickMarks(boolean aShowTickMarks) {
        showTickMarks = aShowTickMarks;
    }

    /**
     * @return the showTickValues
     */
    public boolean isShowTickValues() {
        return showTickValues;
    }

    /**
     * @param aShowTickValues
     *            the showTickValues to set
     */
    public void setShowTickValues(boolean aShowTickValues) {
        showTickValues = aShowTickValues;
    }

    /**
     * @return the outerRadius
     */
    public Integer getOuterRadius() {
        return outerRadius;
    }

    /**
     * @param aOuterRadius
     *            the outerRadius to set
     */
    public void setOuterRadius(int aOuterRadius) {
        outerRadius = aOuterRadius;
    }

    /**
     * @return the innerRadius
     */
    public Integer getInnerRadius() {
        return innerRadius;
    }

    /**
     * @param aInnerRadius
     *            the innerRadius to set
     */
    public void setInnerRadius(int aInnerRadius) {
        innerRadius = aInnerRadius;
    }

    /**
     * @return the startAngle
     */
    public int getStartAngle() {
        return startAngle;
    }

    /**
     * @return the endAngle
     */
    public int getEndAngle() {
        return endAngle;
    }

    /**
     * @return the gaugeOriginX
     */
    public Integer getOrigX() {
        return origX;
    }

    /**
     * @param aGaugeOriginX
     *            the gaugeOriginX to set
     */
    public void setOrigX(int aGaugeOriginX) {
        origX = aGaugeOriginX;
    }

    /**
     * @return the gaugeOriginY
     */
    public Integer getOrigY() {
        return origY;
    }

    /**
     * @param aGaugeOriginY
     *            the gaugeOriginY to set
     */
    public void setOrigY(int aGaugeOriginY) {
        origY = aGaugeOriginY;
    }

    /**
     * @return the gaugeThickness
     */
    public Integer getGaugeThickness() {
        return gaugeThickness;
    }

    /**
     * @return the origH
     */
    public Integer getOrigH() {
        return origH;
    }

    /**
     * @param aOrigH
     *            the origH to set
     */
    public void setOrigH(int aOrigH) {
        origH = aOrigH;
    }

    /**
     * @return the origW
     */
    public Integer getOrigW() {
        return origW;
    }

    /**
     * @param aOrigW
     *            the origW to set
     */
    public void setOrigW(int aOrigW) {
        origW = aOrigW;
    }

    /**
     * @return the minLabel
     */
    public String getMinLabel() {
        return minLabel;
    }

    /**
     * @param aMinLabel
     *            the minLabel to set
     */
    public void setMinLabel(String aMinLabel) {
        minLabel = aMinLabel;
    }

    /**
     * @return the maxLabel
     */
    public String getMaxLabel() {
        return maxLabel;
    }

    /**
     * @param aMaxLabel
     *            the maxLabel to set
     */
    public void setMaxLabel(String aMaxLabel) {
        maxLabel = aMaxLabel;
    }

    /**
     * @return the pivotFillColor
     */
    public String getPivotFillColor() {
        return pivotFillColor;
    }

    /**
     * @param aPivotFillColor
     *            the pivotFillColor to set
     */
    public void setPivotFillColor(String aPivotFillColor) {
        pivotFillColor = aPivotFillColor;
    }

    /**
     * @return the majorTMColor
     */
    public String getMajorTMColor() {
        return majorTMColor;
    }

    /**
     * @param aMajorTMColor
     *            the majorTMColor to set
     */
    public void setMajorTMColor(String aMajorTMColor) {
        majorTMColor = aMajorTMColor;
    }

    /**
     * @return the minorTMColor
     */
    public String getMinorTMColor() {
        return minorTMColor;
    }

    /**
     * @param aMinorTMColor
     *            the minorTMColor to set
     */
    public void setMinorTMColor(String aMinorTMColor) {
        minorTMColor = aMinorTMColor;
    }

    /**
     * @return the majorTMHeight
     */
    public Integer getMajorTMHeight() {
        return majorTMHeight;
    }

    /**
     * @param aMajorTMHeight
     *            the majorTMHeight to set
     */
    public void setMajorTMHeight(int aMajorTMHeight) {
        majorTMHeight = aMajorTMHeight;
    }

    /**
     * @return the minorTMHeight
     */
    public Integer getMinorTMHeight() {
        return minorTMHeight;
    }

    /**
     * @param aMinorTMHeight
     *            the minorTMHeight to set
     */
    public void setMinorTMHeight(int aMinorTMHeight) {
        minorTMHeight = aMinorTMHeight;
    }

    /**
     * @return the majorTMThickness
     */
    public Integer getMajorTMThickness() {
        return majorTMThickness;
    }

    /**
     * @param aMajorTMThickness
     *            the majorTMThickness to set
     */
    public void setMajorTMThickness(int aMajorTMThickness) {
        majorTMThickness = aMajorTMThickness;
    }

    /**
     * @return the minorTMThickness
     */
    public Integer getMinorTMThickness() {
        return minorTMThickness;
    }

    /**
     * @param aMinorTMThickness
     *            the minorTMThickness to set
     */
    public void setMinorTMThickness(int aMinorTMThickness) {
        minorTMThickness = aMinorTMThickness;
    }

    /**
     * @param aStartAngle
     *            the startAngle to set
     */
    public void setStartAngle(int aStartAngle) {
        startAngle = aStartAngle;
    }

    /**
     * @param aEndAngle
     *            the endAngle to set
     */
    public void setEndAngle(int aEndAngle) {
        endAngle = aEndAngle;
    }

    /**
     * @return the baseFontColor
     */
    public String getBaseFontColor() {
        return baseFontColor;
    }

    /**
     * @param aBaseFontColor
     *            the baseFontColor to set
     */
    public void setBaseFontColor(String aBaseFontColor) {
        baseFontColor = aBaseFontColor;
    }

    /**
     * @return the tickValueDistance
     */
    public Integer getTickValueDistance() {
        return tickValueDistance;
    }

    /**
     * @param aTickValueDistance
     *            the tickValueDistance to set
     */
    public void setTickValueDistance(int aTickValueDistance) {
        tickValueDistance = aTickValueDistance;
    }

    /**
     * @return the pivotBorderThickness
     */
    public Integer getPivotBorderThickness() {
        return pivotBorderThickness;
    }

    /**
     * @param aPivotBorderThickness
     *            the pivotBorderThickness to set
     */
    public void setPivotBorderThickness(int aPivotBorderThickness) {
        pivotBorderThickness = aPivotBorderThickness;
    }

    /**
     * @return the lowerLimit
     */
    public Double getLowerLimit() {
        return lowerLimit;
    }

    /**
     * @param aLowerLimit
     *            the lowerLimit to set
     */
    public void setLowerLimit(Double aLowerLimit) {
        lowerLimit = aLowerLimit;
    }

    /**
     * @return the upperLimit
     */
    public Double getUpperLimit() {
        return upperLimit;
    }

    /**
     * @param aUpperLimit
     *            the upperLimit to set
     */
    public void setUpperLimit(Double aUpperLimit) {
        upperLimit = aUpperLimit;
    }

    /**
     * Decides whether the lower and upper limit labels are shown; the limits themselves stay
     * nullable Doubles and are independent of this flag.
     */
    public boolean isShowLimits() {
        return showLimits;
    }

    /**
     * Sets whether the lower and upper limit labels are shown
     */
    public void setShowLimits(boolean aShowLimits) {
        showLimits = aShowLimits;
    }

    /**
     * @return the showValue
     */
    public boolean isShowValue() {
        return showValue;
    }

    /**
     * @param aShowValue
     *            the showValue to set
     */
    public void setShowValue(boolean aShowValue) {
        showValue = aShowValue;
    }

    /**
     * @return the valueBelowPivot
     */
    public boolean isValueBelowPivot() {
        return valueBelowPivot;
    }

    /**
     * @param aValueBelowPivot
     *            the valueBelowPivot to set
     */
    public void setValueBelowPivot(boolean aValueBelowPivot) {
        valueBelowPivot = aValueBelowPivot;
    }

    /**
     * @return the dials
     */
    public List<Dial> getDials() {
        // Returns the stored list itself, so changes made by the caller affect this presentation;
        // it is null until setDials is called.
        return dials;
    }

    /**
     * @param aDials
     *            the dials to set
     */
    public void setDials(List<Dial> aDials) {
        dials = aDials;
    }

    /**
     * @return the colorRangeFillAlpha
     */
    public int getColorRangeFillAlpha() {
        return colorRangeFillAlpha;
    }

    /**
     * @param aColorRangeFillAlpha
     *            the colorRangeFillAlpha to set
     */
    public void setColorRangeFillAlpha(int aColorRangeFillAlpha) {
        colorRangeFillAlpha = aColorRangeFillAlpha;
    }

    /**
     * @return the colorRangeFillColor
     */
    public String getColorRangeFillColor() {
        return colorRangeFillColor;
    }

    /**
     * @param aColorRangeFillColor
     *            the colorRangeFillColor to set
     */
    public void setColorRangeFillColor(String aColorRangeFillColor) {
        colorRangeFillColor = aColorRangeFillColor;
    }

}
