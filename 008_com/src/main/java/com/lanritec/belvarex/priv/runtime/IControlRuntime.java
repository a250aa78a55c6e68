/*
 * Declares runtime helpers for controls: including show-me content, checking editability and
 * expression targets, and executing or processing navigation rules with a template, variant and
 * parameter page.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * Runtime methods for controls.
 */
public interface IControlRuntime
{
  static final String VERSION = ModuleVersion.register("$Id: IControlRuntime.java 28678 2012-06-04 11:27:29Z MorganPike $");

  /**
   * Four flag names, all plain strings; the Map-based overloads below take their flags as String
   * to Boolean entries instead of separate boolean arguments.
   */
  static final String B_IS_REMOVE_NAV_PAGE = "bIsRemoveNavPage";
  static final String B_IS_DEFER_LOAD = "bIsDeferLoad";
  static final String B_IS_GRID = "bIsGrid";
  static final String B_LOCALIZE = "bLocalize";

  public void includeShowMe( boolean aFlag );

  public boolean isControlEditable( boolean aCellEditable, String aName );

  public boolean isExpTarget(String aName);

  /**
   * Takes grid, defer-load, remove-nav-page and skip-localization as positional booleans and no
   * work page, unlike the two overloads that follow.
   */
  public void executeNavRule(String aTemplate, String aNavVariant, String aParamPage, boolean aGrid, boolean aDeferLoad,
                             boolean aRemoveNavPage, boolean aSkipLocalization);

  public void executeNavRule(String aTemplate, String aNavVariant, String aParamPage, String aWorkPage, Map<String, Boolean> aOptions);

  public void processNavRule(String aTemplate, String aNavVariant, String aParamPage, String aWorkPage, Map<String, Boolean> aOptions);
}
