/*
 * Abstract base for chart annotations, keeping id, position and alpha as strings; each subclass
 * supplies getType to name its kind, as CircleAnnotationItem does with "circle".
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class AnnotationItem {
    private static final String VERSION = ModuleVersion.register("$Id: AnnotationItem.java 168600 2015-12-21 15:54:16Z DevUserBravo $");

  private String id;
  private String x;
  private String y;
  /**
   * Alpha starts as the string "100".
   */
  private String alpha = "100";

  public AnnotationItem() {
  }

  public String getId() {
    return id;
  }
  public void setId(String aId) {
    this.id = aId;
  }

  /**
   * Subclasses return a fixed type name.
   */
  public abstract String getType();

  public String getX() {
    return x;
  }

  public void setX(String aX) {
    this.x = aX;
  }

  public String getY() {
    return y;
  }

  public void setY(String aY) {
    this.y = aY;
  }

  public String getAlpha() {
    return alpha;
  }
  public void setAlpha(String aAlpha) {
    alpha = aAlpha;
  }
}
