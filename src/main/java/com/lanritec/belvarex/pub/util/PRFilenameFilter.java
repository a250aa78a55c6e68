package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Callback used to select files by name when listing a PRFile directory.
 */
public interface PRFilenameFilter
{
  /** Source control version ID, registered with ModuleVersion. */
  String VERSION = ModuleVersion.register( "$Id: PRFilenameFilter.java 69724 2013-09-24 19:19:02Z DeveloperB $" );  // @SUPPRESS CheckStyleBlanksCheck

  /**
   * Filter for file names.
   *
   * @param aFile Directory path and name of the File object
   * @param aFileName File name of the File object
   * @return True if File object fits condition of the filter, False otherwise
   */
  boolean accept( PRFile aFile, String aFileName )  // @SUPPRESS MethodParamCheck
  ;
}
