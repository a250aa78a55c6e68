package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Naming helpers for data page directory keys and reference pages.
 */
public abstract interface DeclarativePageConstants
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageConstants.java 79025 2014-01-22 06:11:31Z AlexMorgan $");

  /**
   * Builds a directory key from two strings; callers must pass them in the same order each time or
   * keys will not match.
   */
  public abstract String refGetDirKey(String paramString1, String paramString2);

  public abstract String getDefKey(String paramString);

  public abstract String refGetPageName(String paramString);

  public abstract boolean isRefPage(String paramString);

  /**
   * True when a name carries the parameterized postfix defined in DeclarativePageConstantsAPI.
   */
  public abstract boolean isParameterizedDPName(String paramString);
}
