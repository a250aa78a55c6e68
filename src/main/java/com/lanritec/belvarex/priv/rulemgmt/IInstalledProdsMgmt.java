package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Date;
import java.util.List;

/**
 * Methods for managing products that have been installed via an HFix or ML.
 */
public interface IInstalledProdsMgmt
{
  /**
   * Installs are recorded so they can be rolled back; commit makes pending changes final.
   */
  public static final String COPYRIGHT = "Copyright (c) 2012  Example Corp.";
  public static final String VERSION = ModuleVersion.register ("$Id: IInstalledProdsMgmt.java 0 2019-10-10 14:59:48Z - $");

  /**
   * Commit all outstanding changes made by the installed products/hotfix management components
   * @throws DatabaseException
   */
  public void commit() throws DatabaseException;

  /**
   * Roll back to the named backup
   * @param p_backupName
   * @throws DatabaseException
   */
  public void rollback(String p_backupName) throws DatabaseException;
  
  /**
   * Rollback everything installed from date to now().
   * @param date
   * @throws DatabaseException
   */
  public void rollback(Date date) throws DatabaseException;

  /**
   * rollback using date from thread
   *
   * @throws DatabaseException exception raised
   */
  public void rollback() throws DatabaseException;

  /**
   * Save an entry to the HotFixProducts data table.
   * @param productID
   * @param isCommitted
   * @param productName
   * @param productVersion
   * @param changes
   * @param db
   * @param currentUserID
   * @param description
   * @return String containing handle of installed product entry
   * @throws DatabaseException
   */
  String saveHotFixProductRollbackInformation(String productID, boolean isCommitted, String productName, String productVersion,
                                                       String description, List<ClipboardPage> changes, Database db,
                                                       String currentUserID, String currentUserName) throws DatabaseException;

  /*
   * Variant that also takes a product name.
   */
  String saveHotFixProductRollbackInformation(String productID, boolean isCommitted, String productName, String productVersion,
                                                       String description, List<ClipboardPage> changes, Database db,
                                                       String parentProductID, String currentUserID, String currentUserName) throws DatabaseException;

  /*
   * Search for data in the instances folder, based on given information, to determine if this is a valid combination to roll-back to.
   *
   */
  String findLegacyHotFixProductRollbackInformation(String hotfixID, boolean isCommitted, String productName,
                                                    String productVersion, String description, List<ClipboardPage> changes, Database db,
                                                    String currentUserID, String currentUserName) throws DatabaseException;


  /**
   * Saves the ML information to be able to roll-back to it.
   * 
   * @param productName - the product name
   * @param version - the product version
   * @param description - a description of the ML
   * @param pagesToStore - a list of pages to save
   * @param db - the database handle
   * @param currentUser - the current user
   */
  void saveMLDataRollbackInformation(String productName, String version, String description, List<ClipboardPage> pagesToStore, 
                                          Database db, String currentUser, String currentUserName) throws DatabaseException;
  
  /**
   * Rollback the latest ML on the thread.
   * 
   * @param thread - the PR thread
   * @throws DatabaseException - the exception to throw.
   */
  void rollbackLatestML(PRThread thread) throws DatabaseException;
  
  /**
   * Return the factory for restorable components.
   */
  public RestorableComponentFactory getRestorableComponentFactory();
}
