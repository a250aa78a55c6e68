/*
 * Holds the drawing settings for a dial: background and border colors, border thickness, alpha and
 * visibility, radius, and top and base widths. Values are only stored and returned; nothing here
 * validates or derives them.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class Dial {

    public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: Dial.java 0 2019-10-10 14:59:44Z - $");

    private static final LogHelper oLog = new LogHelper(Dial.class);

    private String bgColor;
    private String borderColor;
    private int borderThickness;
    private int borderAlpha;
    private int radius;
    /**
     * Boxed so a width can be left null, which the no-argument constructor does for both widths.
     */
    private Double topWidth;
    private Double baseWidth;
    private boolean showBorder;
    
    /**
     * Sets every field in one call; either width may be passed as null.
     */
    public Dial(boolean showBorder, String aBgColor, String aBorderColor, int aBorderThickness, int aBorderAlpha, int aRadius, Double topWidth, Double baseWidth) {
        this.showBorder = showBorder;
        this.bgColor = aBgColor;
        this.borderColor = aBorderColor;
        this.borderThickness = aBorderThickness;
        this.borderAlpha = aBorderAlpha;
        this.radius = aRadius;
        this.topWidth = topWidth;
        this.baseWidth = baseWidth;

    }


    /**
     * Leaves colors and widths null, the numeric fields 0 and showBorder false until setters fill
     * them in.
     */
    public Dial() {
    }
    
    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String aBgColor) {
        this.bgColor = aBgColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String aBorderColor) {
        this.borderColor = aBorderColor;
    }

    public int getBorderThickness() {
        return borderThickness;
    }

    public void setBorderThickness(int aBorderThickness) {
        this.borderThickness = aBorderThickness;
    }

    public int getBorderAlpha() {
        return borderAlpha;
    }

    public void setBorderAlpha(int aBorderAlpha) {
        this.borderAlpha = aBorderAlpha;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int aRadius) {
        this.radius = aRadius;
    }

    public Double getTopWidth() {
        return topWidth;
    }

    public void setTopWidth(Double aTopWidth) {
        this.topWidth = aTopWidth;
    }

    public Double getBaseWidth() {
        return baseWidth;
    }

    public void setBaseWidth(Double aBaseWidth) {
        this.baseWidth = aBaseWidth;
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public void setShowBorder(boolean aShowBorder) {
        this.showBorder = aShowBorder;
    }

}
