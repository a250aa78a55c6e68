package com.lanritec.belvarex.generation.external.assembly.translator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A Pega property type, linked to the Java type used to hold it in generated code.
 */
public interface TypeCodesPega
{
  static final String VERSION =
    ModuleVersion.register("$Id: TypeCodesPega.java 28680 2012-06-04 11:39:03Z JordanMiller $");
  
  /** Gets the type name of this type. */
  public String getName();

  /** Gets the type name for this particular type, with proper capitalization. */
  public String getCasedName();

  /** Gets the Java equivalent of this type. */
  public TypeCodesJava getJavaType();

}
