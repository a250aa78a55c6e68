package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Circle or ellipse annotation; a separate y radius allows an ellipse.
 */
public class CircleAnnotationItem extends ShapeAnnotationItem
{
  public final static String  COPYRIGHT = "Copyright (c) 2015  Example Vendor Ltd.";

  public static final String  VERSION   = ModuleVersion.register("$Id: CircleAnnotationItem.java 0 2019-10-10 14:59:44Z - $");

  private String              radius;

  /**
   * Held as a string, never parsed here, and null when not set.
   */
  private String              yRadius;

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.desktop.reporting.chart.config.AnnotationItem#getType()
   */
  @Override
  public String getType()
  {
    // Type identifier for this shape.
    return "circle";
  }

  /**
   * @return the radius
   */
  public String getRadius()
  {
    return radius;
  }

  /**
   * @param aRadius the radius to set
   */
  public void setRadius(String aRadius)
  {
    radius = aRadius;
  }

  /**
   * @return the yRadius
   */
  public String getYRadius()
  {
    return yRadius;
  }

  /**
   * @param aYRadius the yRadius to set
   */
  public void setYRadius(String aYRadius)
  {
    yRadius = aYRadius;
  }

  
}
