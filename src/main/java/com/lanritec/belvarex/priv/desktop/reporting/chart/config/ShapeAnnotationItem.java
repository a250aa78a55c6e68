/*
 * Abstract base for shape annotations, holding a fill color and border stroke settings as plain
 * fields. Numeric settings such as alpha, thickness, dash length and gap are stored as strings,
 * none of them set by default. The flags showBorder and dashed are kept apart from the values they
 * govern, so border or dash values can be present while the flag is false.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Children of this class are specific types of shapes that can be used
 * in formatting pieces of a chart.
 */

public abstract class ShapeAnnotationItem extends AnnotationItem
{

    private static final String VERSION = ModuleVersion.register("$Id: ShapeAnnotationItem.java 168600 2015-12-21 15:54:16Z JordanBlake $");

    /**
     * Fill color only; the border color is held separately in borderColor.
     */
    private String color; // inner fill color

    //Stroke info
    private boolean showBorder;
    private String borderColor;
    private String borderAlpha;
    private String borderThickness;
    /**
     * Defaults to false; dashLen and dashGap are stored apart from this flag.
     */
    private boolean dashed;
    private String dashLen; // for dashed lines
    private String dashGap;


    public ShapeAnnotationItem()
    {
    }

    public String getColor()
    {
        return color;
    }

    public void setColor(String aColor)
    {
        this.color = aColor;
    }

    public boolean isShowBorder()
    {
        return showBorder;
    }

    public void setShowBorder(boolean aShowBorder)
    {
        this.showBorder = aShowBorder;
    }

    public String getBorderColor()
    {
        return borderColor;
    }

    public void setBorderColor(String aBorderColor)
    {
        this.borderColor = aBorderColor;
    }

    public String getBorderAlpha()
    {
        return borderAlpha;
    }

    public void setBorderAlpha(String aBorderAlpha)
    {
        this.borderAlpha = aBorderAlpha;
    }

    public String getBorderThickness()
    {
        return borderThickness;
    }

    public void setBorderThickness(String aBorderThickness)
    {
        this.borderThickness = aBorderThickness;
    }

    public boolean isDashed()
    {
        return dashed;
    }

    public void setDashed(boolean aDashed)
    {
        this.dashed = aDashed;
    }

    public String getDashLen()
    {
        return dashLen;
    }

    public void setDashLen(String aDashLen)
    {
        this.dashLen = aDashLen;
    }

    public String getDashGap()
    {
        return dashGap;
    }

    public void setDashGap(String aDashGap)
    {
        this.dashGap = aDashGap;
    }

}
