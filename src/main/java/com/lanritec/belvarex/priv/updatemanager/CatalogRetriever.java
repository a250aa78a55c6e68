/*
 * Declares a single retrieve step for the hotfix catalog, which reports failure by throwing
 * InstallException instead of returning a status.
 */
package com.lanritec.belvarex.priv.updatemanager;

public interface CatalogRetriever
{
  public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor Corp.";
  
  public static final String VERSION = "$Id: CatalogRetriever.java 0 2019-10-10 14:59:51Z - $";

  /**
   * Retrieves the hotfix catalog.
   */
  public void retrieve() throws InstallException;
}
