package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A subclass of AnnotationItem, adding new properties to render an image on the chart canvas.
 */
public class ImageAnnotationItem
    extends AnnotationItem
{

    public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";

    /**
     * Version.
     */
    public static final String VERSION = ModuleVersion.register("$Id: ImageAnnotationItem.java 0 2019-10-10 14:59:44Z - $");

    /**
     * The source URL of the image.
     */
    private String url;

    /**
     * Factor By which the image width should be scaled - individually horizontally.
     */
    private Integer xScale;

    /**
     * Factor By which the image height should be scaled - individually vertically.
     */
    private Integer yScale;

    @Override
    public String getType()
    {
        // The returned tag is the type key for this annotation kind; changing it would change how
        // the item is identified once rendered.
        return "image";
    }

    public Integer getyScale()
    {
        return yScale;
    }

    public void setyScale(Integer aYScale)
    {
        yScale = aYScale;
    }

    public Integer getxScale()
    {
        return xScale;
    }

    /**
     * Both scale factors are nullable Integers, so null means no factor was set, which is
     * different from zero.
     */
    public void setxScale(Integer aXScale)
    {
        xScale = aXScale;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String aUrl)
    {
        url = aUrl;
    }
}
