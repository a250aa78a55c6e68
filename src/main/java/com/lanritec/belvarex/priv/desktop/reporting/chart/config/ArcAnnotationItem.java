package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Arc shape annotation; all geometry is held as strings and is never parsed here.
 */
public class ArcAnnotationItem extends ShapeAnnotationItem
{
  public final static String  COPYRIGHT = "Copyright (c) 2015  Example Vendor Ltd.";

  public static final String  VERSION   = ModuleVersion.register("$Id: ArcAnnotationItem.java 0 2019-10-10 14:59:44Z - $");

  private String              radius;

  /**
   * An inner radius lets the arc be drawn as a ring segment rather than a filled wedge.
   */
  private String              innerRadius;

  private String              startAngle;

  private String              endAngle;

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.desktop.reporting.chart.config.AnnotationItem#getType()
   */
  @Override
  public String getType()
  {
    // This identifier distinguishes arcs from other shapes and should stay stable.
    return "arc";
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
   * @return the innerRadius
   */
  public String getInnerRadius()
  {
    return innerRadius;
  }

  /**
   * @param aInnerRadius the innerRadius to set
   */
  public void setInnerRadius(String aInnerRadius)
  {
    innerRadius = aInnerRadius;
  }

  /**
   * @return the startAngle
   */
  public String getStartAngle()
  {
    return startAngle;
  }

  /**
   * @param aStartAngle the startAngle to set
   */
  public void setStartAngle(String aStartAngle)
  {
    startAngle = aStartAngle;
  }

  /**
   * @return the endAngle
   */
  public String getEndAngle()
  {
    return endAngle;
  }

  /**
   * @param aEndAngle the endAngle to set
   */
  public void setEndAngle(String aEndAngle)
  {
    endAngle = aEndAngle;
  }

  
}
