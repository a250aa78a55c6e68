package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A subclass of AnnotationItem, adding new properties to render a polygon shape on the chart canvas. The <b>polygon</b>
 * is drawn using a center point in origin - X,Y (super class) by the specified number of side and radius. Polygon
 * shapes inherited the properties needed to decorate from {@link ShapeAnnotationItem}.
 */
public class PolygonAnnotationItem
    extends ShapeAnnotationItem
{

    public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";

    /**
     * Version.
     */
    public static final String VERSION = ModuleVersion.register("$Id: PolygonAnnotationItem.java 0 2019-10-10 14:59:44Z - $");

    /**
     * Number of vertices or sides of the polygon shape.
     */
    private String sides;

    /**
     * The radius of a polygon.
     */
    private String radius;

    @Override
    public String getType()
    {
        // This is the type key for polygons, which are centered on the superclass origin.
        return "polygon";
    }

    public String getSides()
    {
        return sides;
    }

    /**
     * The sides and radius are kept as unparsed strings; nothing here validates that they are
     * numeric.
     */
    public void setSides(String aSides)
    {
        sides = aSides;
    }

    public String getRadius()
    {
        return radius;
    }

    public void setRadius(String aRadius)
    {
        radius = aRadius;
    }
}
