/*
 * Supplies a suggested application context name and version, which DeclarativeContext keeps for
 * use during rule import.
 */
package com.lanritec.belvarex.exec.external.declare.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ImportABVContext
{
  public static final String VERSION = ModuleVersion.register("$Id: ImportABVContext.java 171653 2016-01-19 19:50:54Z DeveloperC $");
  public String getSuggestedAppCtxtName();
  public String getSuggestedAppCtxtVersion();
}
