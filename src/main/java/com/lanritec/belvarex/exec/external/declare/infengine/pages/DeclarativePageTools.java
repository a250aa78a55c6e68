/*
 * Declares tool queries listing tenant-qualified instance names and summarizing the cache as a
 * StringMap.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Set;

public abstract interface DeclarativePageTools
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageTools.java 92238 2014-06-05 17:32:33Z HarperIvey $");

  public abstract Set getAllTenantizedDPInstanceNames();

  public abstract StringMap getCacheSummary();
}
