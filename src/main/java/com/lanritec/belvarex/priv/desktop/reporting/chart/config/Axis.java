/*
 * Holds the settings of one chart axis. The page-based constructor fills only grid, color and
 * visibility from the clipboard page, each guarded so that an absent entry leaves the field null.
 * Label, range, grid-line and grid-label settings are set afterwards through setters. Color and
 * visibility have getters but no setters, so they come only from that constructor.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class Axis
{
  public final static String COPYRIGHT = "Copyright (c) 2015  Example Vendor Ltd.";

  public static final String VERSION   = ModuleVersion
      .register("$Id: Axis.java 0 2019-10-10 14:59:44Z - $");

  private boolean            gridLabels;

  private String             gridLabelOrientation;

  private boolean            showGridLines;

  private Grid               grid;

  /**
   * Stays null until setMin is called; Number lets integer and decimal bounds share one field.
   */
  private Number             min;

  private Number             max;

  private String             label;

  /**
   * Boxed so null can mean visibility was never given, as distinct from an explicit false.
   */
  private Boolean            isVisible;

  private ConditionalColor   color;

  /**
   * Leaves every object field null and every flag false, for callers that fill the axis through
   * setters.
   */
  public Axis()
  {
  }

  public Axis(ClipboardPage pgAxis)
  {
    // Grid is built only when the lookup yields a property that is not empty; otherwise it stays
    // null and getGrid returns null.
    ClipboardProperty prGrid = pgAxis.getIfPresent(".pyGrid");
    if (null != prGrid && !prGrid.isEmpty())
      grid = new Grid(prGrid.getPageValue());

    ClipboardProperty prAxisColor = pgAxis.getIfPresent(".pyAxisColor");
    if (null != prAxisColor && !prAxisColor.isEmpty())
      color = new ConditionalColor(prAxisColor.getPageValue());

    // Unlike the two lookups above, only null is checked here, so an empty property still reaches
    // toBoolean and sets the flag.
    ClipboardProperty prIsVisible = pgAxis.getIfPresent(".pyIsVisible");
    if (null != prIsVisible)
      isVisible = prIsVisible.toBoolean();
  }

  public ConditionalColor getColor()
  {
    return color;
  }

  public Boolean getVisible()
  {
    return isVisible;
  }

  /**
   * @return the label
   */
  public String getLabel()
  {
    return label;
  }

  /**
   * @param aLabel
   *          the label to set
   */
  public void setLabel(String aLabel)
  {
    label = aLabel;
  }

  /**
   * @return the max
   */
  public Number getMax()
  {
    return max;
  }

  /**
   * @param aMax
   *          the max to set
   */
  public void setMax(Number aMax)
  {
    max = aMax;
  }

  /**
   * @return the min
   */
  public Number getMin()
  {
    return min;
  }

  /**
   * @param aMin
   *          the min to set
   */
  public void setMin(Number aMin)
  {
    min = aMin;
  }

  /**
   * @return the gridLines
   */
  public boolean isShowGridLines()
  {
    return showGridLines;
  }

  /**
   * @param aGridLines
   *          the gridLines to set
   */
  public void setShowGridLines(boolean aGridLines)
  {
    showGridLines = aGridLines;
  }

  /**
   * @return the gridLabelOrientation
   */
  public String getGridLabelOrientation()
  {
    return gridLabelOrientation;
  }

  /**
   * @param aGridLabelOrientation
   *          the gridLabelOrientation to set
   */
  public void setGridLabelOrientation(String aGridLabelOrientation)
  {
    gridLabelOrientation = aGridLabelOrientation;
  }

  /**
   * @return the gridLabels
   */
  public boolean isGridLabels()
  {
    return gridLabels;
  }

  /**
   * @param aGridLabels
   *          the gridLabels to set
   */
  public void setGridLabels(boolean aGridLabels)
  {
    gridLabels = aGridLabels;
  }

  public Grid getGrid() {
    return grid;
  }

  public void setGrid(Grid grid) {
    this.grid = grid;
  }

}
