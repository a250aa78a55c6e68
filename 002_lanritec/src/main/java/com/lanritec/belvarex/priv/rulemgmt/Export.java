package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The Export interface is used to export instances from the data
 * base to a PegaArchive file.
 */
public interface Export
{
  /**
   * Registers this interface's version string with ModuleVersion when the interface is first
   * initialized.
   */
  String VERSION = ModuleVersion.register(
    "$Id: Export.java 0 2019-10-10 14:59:48Z - $");

  String COPYRIGHT = "Copyright (c) 2011  Example Corp.";

  /**
   * Export all the instances of a product from the data base
   */
  boolean exportProduct(String p_name);

  /**
   * Export all the instances of a product from the data base
   * @param p_strProductName product to export
   * @param p_bIncludeLibCompletion boolean, should library completion rules {true|false}
   * @param p_bFileExport export to pega archive if true. Otherwise, don't export to archive
   * @param p_bExportLibPrerequisites flag indicating whether library prerequisites need to
   *        be exported.
   * @return boolean indicating if export was successful or not
   */
  boolean exportProduct(String p_strProductName, boolean p_bIncludeLibCompletion, boolean p_bFileExport,
                        boolean p_bExportLibPrerequisites) throws Exception;

  /**
   * Export all the instances listed in an inventory
   */
  boolean exportInventory(com.lanritec.belvarex.priv.rulemgmt.Inventory p_inventory, boolean p_bCheckVersion);

  /**
   * Export TreeSet of PRKeys in any order
   * @param p_ts java.util.TreeSet instance
   */
  boolean exportKeys(java.util.TreeSet p_ts);

  /**
   * Returns all associated content elements with the rule type .
   * @param instancesPageName page name.
   * @param db Database name.
   * @return Collection of content elements.
   */
  java.util.Set getUseCaseLinks(String instancesPageName, com.lanritec.belvarex.pub.database.Database db);

  /**
   * Add an instance handle to be exported
   * @param page petPageList clipboard page.
   * @return Indicates if pages bound to handles are found.
   */
  boolean exportHandles(com.lanritec.belvarex.pub.clipboard.ClipboardPage page) throws
    com.lanritec.belvarex.pub.database.NotSupportedException;

  /*
   * Add a set of instances based on passed page list
   * @param clipPageList page list
   * @return a boolean representing whether the set was successfully added.
   */
  boolean exportPage(com.lanritec.belvarex.pub.clipboard.ClipboardPage clipPageList);

  /**
   * Closes the exporter, letting it write the content to archive.
   * @throws com.lanritec.belvarex.pub.clipboard.PegaArchiveException The exception.
   * @deprecated please use close()
   */
  @Deprecated
  public void finish() throws com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

  /**
   * Closes the exporter, letting it write the content to archive.
   * It also closes the streams associated with the archive
   * @throws com.lanritec.belvarex.pub.clipboard.PegaArchiveException The exception.
   */
  public void close() throws com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

  /**
   * @return the pegaArchive
   */
  PegaArchive getArchive();

  /**
   * Set true if locks are to be cleared else set false if locks are to be retained during export.
   * @param isClearLocks the isClearLocks to set
   */
  void setClearLocks(boolean isClearLocks);

}
