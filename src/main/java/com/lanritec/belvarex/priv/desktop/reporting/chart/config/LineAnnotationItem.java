package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A subclass of AnnotationItem, adding new properties to render a line shape on the chart canvas. The <b>line</b> is
 * drawn using two data points, with initial X,Y being from (origin - super class) and the To X, Y attributes being end
 * point. Line shapes inherited the properties needed to decorate from {@link ShapeAnnotationItem}.
 */
public class LineAnnotationItem
    extends ShapeAnnotationItem
{

    public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";

    /**
     * Version.
     */
    public static final String VERSION = ModuleVersion.register("$Id: LineAnnotationItem.java 0 2019-10-10 14:59:44Z - $");

    /**
     * The X value/pixel of the destination point.
     */
    private String toX;

    /**
     * The Y value/pixel of the destination point.
     */
    private String toY;

    /**
     * The thickness of the line annotation.
     */
    private String thickness;

    @Override
    public String getType()
    {
        // This is the type key for line annotations. The start point comes from the superclass
        // origin and toX/toY give the end point.
        return "line";
    }

    public String getToX()
    {
        return toX;
    }

    /**
     * The coordinates are kept as strings, so they may hold either a value or a pixel reference,
     * and nothing parses them here.
     */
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

    public String getThickness()
    {
        return thickness;
    }

    public void setThickness(String aThickness)
    {
        thickness = aThickness;
    }
}
