package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * A <tt>Map</tt> with accessors for string keys and values.
 */
public interface StringMap extends Map
{
  /**
   * Adds typed String accessors to a raw Map; plain Map methods remain available with any key or
   * value type.
   */
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: StringMap.java 69724 2013-09-24 19:19:02Z SamTaylor $");

  public String getString(String key);

  public void putString(String key, String value);

  /**
   * Redeclared so every implementation supplies its own string form.
   */
  @Override
  public String toString();
} // end interface StringMap
