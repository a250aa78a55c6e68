/*
 * Declares a Java type code that exposes only its name, plus a registered version string.
 */
package com.lanritec.belvarex.generation.external.assembly.translator;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface TypeCodesJava
{
  static final String VERSION =
    ModuleVersion.register("$Id: TypeCodesJava.java 28680 2012-06-04 11:39:03Z JordanMiller $");
  
  public String getName();

}
