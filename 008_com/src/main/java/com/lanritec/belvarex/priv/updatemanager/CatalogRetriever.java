package com.lanritec.belvarex.priv.updatemanager;

/**
 * Retrieve a catalog.zip file from the given source.
 */
public interface CatalogRetriever {
  /**
   * Raw keyword placeholder with no ModuleVersion registration, unlike the other interfaces in
   * this package, so nothing is registered when this interface loads.
   */
  String VERSION = "$Id:$";

  /**
   * Retrieve a catalog file.
   * @throws InstallException - if we have any problems retrieving the file.
   */
  void retrieve() throws InstallException;
}
