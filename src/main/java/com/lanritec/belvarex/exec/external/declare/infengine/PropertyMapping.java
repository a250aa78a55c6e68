/*
 * Pairs a from property with a to property, each read through its own getter.
 */
package com.lanritec.belvarex.exec.external.declare.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface PropertyMapping
{
  public static final String VERSION = ModuleVersion.register("$Id: PropertyMapping.java 28680 2012-06-04 11:39:03Z DeveloperA $");

  public String getFromProperty();

  public String getToProperty();

}
