/*
 * Callers receive getValue's result as an Object and must cast it by the alias's type; beyond that
 * one method, the interface adds only a version constant to GeneratedJava.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The Java generated for a property alias rule (Rule-Obj-Property-Alias): getValue computes the
 * alias's value on the step page, as a BigDecimal, Boolean, Date, Double, Integer or String after
 * the alias's type.
 */
public interface PropertyAlias
  extends GeneratedJava
{
  public static final String VERSION = ModuleVersion.register("$Id: PropertyAlias.java $");

  public Object getValue();
}
