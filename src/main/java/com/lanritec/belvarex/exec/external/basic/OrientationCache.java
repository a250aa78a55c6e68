/*
 * Maps a BasicLocale to an AWT ComponentOrientation, the layout direction such as left-to-right or
 * right-to-left, through its single method.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.exec.external.util.BasicLocale;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.awt.ComponentOrientation;

public interface OrientationCache
{
  public static final String VERSION = ModuleVersion.register("$Id: OrientationCache.java 28680 2012-06-04 11:39:03Z JohnDoe $");

  public abstract ComponentOrientation getOrientation(BasicLocale aLocale);
}
