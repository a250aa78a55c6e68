/*
 * Describes one chart axis, built either empty or from a clipboard page. The page constructor
 * reads only the grid, the axis color and the visibility flag; label, min, max, grid-line flags
 * and label orientation come only through setters. The color has no setter, so it is set only by
 * the page constructor.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class Axis {
    private static final String VERSION = ModuleVersion.register("$Id: Axis.java 151053 2015-08-28 11:17:26Z DevUserAlpha $");
    private boolean gridLabels;
  private String gridLabelOrientation;
  private boolean showGridLines;
  private Grid grid;
  private Number min;
  private Number max;
  private String label;
  /**
   * Boxed so it stays null when the page has no .pyIsVisible, unlike the primitive flags, which
   * default to false.
   */
  private Boolean isVisible;
  private ConditionalColor color;

  /**
   * Creates an empty Axis object.
   */
  public Axis() {
  }
  /**
   * Each property is fetched with getIfPresent; the grid and the color need a present, non-empty
   * property, while visibility needs only presence, so an empty .pyIsVisible still goes through
   * toBoolean. Properties that are missing leave their fields null.
   */
  public Axis(ClipboardPage pgAxis) {
    ClipboardProperty prGrid = pgAxis.getIfPresent(".pyGrid");
    if (null != prGrid && !prGrid.isEmpty()) {
      this.grid = new Grid(prGrid.getPageValue());
    }
    ClipboardProperty prAxisColor = pgAxis.getIfPresent(".pyAxisColor");
    if (null != prAxisColor && !prAxisColor.isEmpty()) {
      this.color = new ConditionalColor(prAxisColor.getPageValue());
    }
    ClipboardProperty prIsVisible = pgAxis.getIfPresent(".pyIsVisible");
    if (null != prIsVisible) {
      this.isVisible = prIsVisible.toBoolean();
    }
  }
  public ConditionalColor getColor() {
    return color;
  }
  /**
   * Can return null when the axis was created without a .pyIsVisible property.
   */
  public Boolean getVisible() {
    return isVisible;
  }
  public String getLabel() {
    return label;
  }
  public void setLabel(String aLabel) {
    this.label = aLabel;
  }
  public Number getMax() {
    return max;
  }
  public void setMax(Number aMax) {
    this.max = aMax;
  }
  public Number getMin() {
    return min;
  }
  public void setMin(Number aMin) {
    this.min = aMin;
  }
  public boolean isShowGridLines() {
    return showGridLines;
  }
  public void setShowGridLines(boolean aGridLines) {
    this.showGridLines = aGridLines;
  }
  public String getGridLabelOrientation() {
    return gridLabelOrientation;
  }
  public void setGridLabelOrientation(String aGridLabelOrientation) {
    this.gridLabelOrientation = aGridLabelOrientation;
  }
  public boolean isGridLabels() {
    return gridLabels;
  }
  public void setGridLabels(boolean aGridLabels) {
    this.gridLabels = aGridLabels;
  }
    public Grid getGrid() {
        return grid;
    }

    public void setGrid(Grid grid) {
        this.grid = grid;
    }
}
