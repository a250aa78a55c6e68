/*
 * Declares module version reporting for a named node, either as a ClipboardPage or as downloadable
 * bytes, along with class loading by name and cleanup of old files in a directory.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IModuleVersionReportAPI {
  public static final String VERSION =
      ModuleVersion.register("$Id$");
  
  public ClipboardPage generateModuleVersionReport(String nodeName);
  
  /**
   * Returns the module version report for the given node
   * @return PegaManagementBytesResult containing requested report
   */
  public PegaManagementBytesResult downloadModuleVersionReport(String nodeName);
  
  public ClipboardPage loadClass(String className,String nodeName);
  
  /**
   * The days argument sets the age cutoff for removal.
   */
  public void cleanFilesOlderThan(String dirName, int days);
}
