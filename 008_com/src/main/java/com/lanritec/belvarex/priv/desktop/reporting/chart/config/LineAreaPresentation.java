/*
 * Adds line and area chart options to XYPresentation: whether to interpolate, whether to show
 * anchor points, and whether to draw a spline area, plus a line thickness. The three flags start
 * false and each setter stores its value unchanged.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class LineAreaPresentation extends XYPresentation
{
  private static final String VERSION = ModuleVersion.register("$Id: LineAreaPresentation.java 183591 2016-03-24 11:16:41Z AlexSmith $");

  private boolean interpolate, showAnchors, splineAreaChart;
  /**
   * Starts at 1. The setter accepts any int without a check, including zero or a negative value.
   */
  private int lineThickness = 1;
  
  public boolean isSplineAreaChart()
  {
    return splineAreaChart;
  }
  
  public void setSplineAreaChart(boolean isSplineAreaChart)
  {
    this.splineAreaChart = isSplineAreaChart;
  }

  public boolean isShowAnchors()
  {
    return showAnchors;
  }

  public void setShowAnchors( boolean aShowAnchors )
  {
    showAnchors = aShowAnchors;
  }

  public boolean isInterpolate()
  {
    return interpolate;
  }

  public void setInterpolate( boolean aInterpolate )
  {
    interpolate = aInterpolate;
  }

  public int getLineThickness()
  {
    return lineThickness;
  }

  public void setLineThickness( int aLineThickness )
  {
    lineThickness = aLineThickness;
  }
}
