package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A subclass of AnnotationItem, adding new properties to render a rectangle shape on the chart canvas. The rectangle
 * is drawn from the origin - X,Y (super class) to the destination To X, To Y, with an optional corner <b>radius</b>.
 * Rectangle shapes inherited the properties needed to decorate from {@link ShapeAnnotationItem}.
 */
public class RectangleAnnotationItem
    extends ShapeAnnotationItem
{

    public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";

    /**
     * Version.
     */
    public static final String VERSION = ModuleVersion.register("$Id: RectangleAnnotationItem.java 0 2019-10-10 14:59:44Z - $");

    /**
     * The destination X value/pixel of the rectangle.
     */
    private String toX;

    /**
     * The destination Y value/pixel of the rectangle.
     */
    private String toY;

    /**
     * The border-radius of the rectangle's corner.
     */
    private String radius;

    @Override
    public String getType()
    {
        // This is the type key for rectangles, drawn from the origin to toX/toY.
        return "rectangle";
    }

    public String getToX()
    {
        return toX;
    }

    public void setToX(String aToX)
    {
        toX = aToX;
    }

    public String getToY()
    {
        return toY;
    }

    public void setToY(String aToY)
    {
        toY = aToY;
    }

    public String getRadius()
    {
        return radius;
    }

    /**
     * The corner radius is optional and stays null unless set.
     */
    public void setRadius(String aRadius)
    {
        radius = aRadius;
    }
}
