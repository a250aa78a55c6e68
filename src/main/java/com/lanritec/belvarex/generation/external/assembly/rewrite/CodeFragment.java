/*
 * Declares what a code fragment exposes: its code text, the package imports it needs, and a map
 * from variable names to type names.
 */
package com.lanritec.belvarex.generation.external.assembly.rewrite;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Set;

public interface CodeFragment
{
  static final String VERSION =
    ModuleVersion.register("$Id: CodeFragment.java 28680 2012-06-04 11:39:03Z JordanMiller $");
  
  public String getCode();

  public Set<String> getPackageImports();

  public Map<String, String> getVariableNameTypeMap();

}
