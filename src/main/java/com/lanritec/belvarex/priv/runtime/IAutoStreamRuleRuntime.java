/*
 * Declares stream methods shared through IHarnessRuntime: a show-me harness insert and section
 * streaming by name, class and parameter page.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Common runtime methods used by Harness and Section.
 */
public interface IAutoStreamRuleRuntime
{
  static final String VERSION = ModuleVersion.register("$Id: IAutoStreamRuleRuntime.java 28678 2012-06-04 11:27:29Z MorganPike $");

  void includeShowMeHarnessInsert();

  String getSectionStream( String aSectionName, String aSectionClassName, boolean isInlineWhen, String aParameterPage );

  /**
   * Takes an int context where the overload above takes an inline-when flag.
   */
  String getSectionStream( String aSectionName, String aSectionClassName, int aContext, String aParameterPage );
}
