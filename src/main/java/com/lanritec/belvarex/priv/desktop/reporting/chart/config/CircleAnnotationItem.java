/*
 * A circle annotation that adds a radius and a separate y radius, both kept as strings, and
 * reports its type as "circle".
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class CircleAnnotationItem extends ShapeAnnotationItem{
    private static final String VERSION = ModuleVersion.register("$Id: CircleAnnotationItem.java 168600 2015-12-21 15:54:16Z DevUserBravo $");
private String radius;
private String yRadius;
 
public CircleAnnotationItem() {
  super();  
}

/**
 * Returns the fixed type name used for every circle annotation.
 */
@Override
public String getType(){
  return "circle";  
}

public String getRadius() {
  return radius;
}

public void setRadius(String aRadius) {
  this.radius = aRadius;
}

public String getYRadius() {
	return yRadius;
}

public void setYRadius(String aYRadius) {
	this.yRadius = aYRadius;
}

}
