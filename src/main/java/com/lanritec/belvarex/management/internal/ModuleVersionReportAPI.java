/*
 * Passes each module version report request unchanged to the same-named class in the parent
 * management package and returns its String answer, adding no state, checks or formatting. The
 * Report overloads match the delegate's overloads one to one, so the argument types decide which
 * report runs: one module, several modules, or several filtered by a date.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Module version report operations of the ModuleVersionReport bean, handed on to the management
 * API that reports the registered module versions.
 */
public class ModuleVersionReportAPI
{
  public static final String VERSION = ModuleVersion.register("$Id$");

  public static String ReportAll()
  {
    return com.lanritec.belvarex.management.ModuleVersionReportAPI.ReportAll();
  }

  public static String Report(String aModule)
  {
    return com.lanritec.belvarex.management.ModuleVersionReportAPI.Report(aModule);
  }

  public static String Report(String[] modules)
  {
    return com.lanritec.belvarex.management.ModuleVersionReportAPI.Report(modules);
  }

  /**
   * The modules changed after (filterAfter true) or up to (false) the date.
   */
  public static String Report(String[] modules, String aDate, Boolean filterAfter)
  {
    return com.lanritec.belvarex.management.ModuleVersionReportAPI.Report(modules, aDate, filterAfter);
  }
}
