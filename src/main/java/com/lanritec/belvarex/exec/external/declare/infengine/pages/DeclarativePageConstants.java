/*
 * Declares string helpers for data page keys: building a directory key from a definition key and a
 * page name, reading each part back, and telling reference or parameterized names apart.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface DeclarativePageConstants
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageConstants.java 79025 2014-01-22 06:11:31Z AlexMorgan $");

  public abstract String refGetDirKey(String aDefKey, String aPageName);

  public abstract String getDefKey(String aDirKey);

  public abstract String refGetPageName(String aRefDirKey);

  public abstract boolean isRefPage(String aDirKey);

  public abstract boolean isParameterizedDPName(String aName);
}
