package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Date;
import java.util.List;

/**
 * Manages the installed-product records and the data needed to roll back products, hotfixes and ML
 * changes.
 */
public interface IInstalledProdsMgmt
{   
  String VERSION = ModuleVersion.register("$Id: IInstalledProdsMgmt.java 157150 2015-10-06 14:58:43Z DevGolf $");
  /**
   * Commit any pending changes to pr_data_installedproducts
   */
  public void commit() throws DatabaseException;
  
  /**
   * Rollback to the indicated product version, undoing all changes made after the product
   * was installed and removing any product that was not yet installed at that point.
   */
  public void rollback(String sProduct) throws DatabaseException;

  /**
   * Rollback to the indicated date, undoing all changes made after that date and removing
   * any product that was not yet installed at that date.
   */
  public void rollback(Date dt) throws DatabaseException;

  /**
   * Rollback the latest ML
   * @throws DatabaseException
   */
  public void rollback() throws DatabaseException;
  
  /**
   * Create the rollback data for the HotFixProduct foe the given inventory. All Changes are Captured in the DATA_REVERT table.
   * @throws DatabaseException
   */
  public String saveHotFixProductRollbackInformation( String poInventoryClassFileInfo, boolean bFixImportedFromRuntimeEnv, String pbasenamesuffix, String poVersion, String pPriorPegaActivePZINS, List<ClipboardPage> plInstances, Database poInvtoryDBAccessObj, String psInstId ,String psInvtName) throws DatabaseException;
  
  /**
   * Create the rollback data for the HotFixProduct foe the given inventory. All Changes are Captured in the DATA_REVERT table.
   * @throws DatabaseException
   */
  public String saveHotFixProductRollbackInformation( String poInventoryClassFileInfo, boolean bFixImportedFromRuntimeEnv, String pbasenamesuffix, String poVersion, String pPriorPegaActivePZINS, List<ClipboardPage> plInstances, Database poInvtoryDBAccessObj, String psInstId ,String psConverterPegaActivePZINS,String psInvtName) throws DatabaseException;
 
  /**
   * Findings Related historic Hotfixes which were applied using previous version of the installer.
   * After a check let us update the legacy records to confirm to new version of the Installer.
   * @param poInventoryClassFileInfo
   * @param bFixImportedFromRuntimeEnv
   * @param pbasenamesuffix
   * @param poVersion
   * @param pPriorPegaActivePZINS
   * @param plInstances
   * @param poInvtoryDBAccessObj
   * @param psInstId
   * @param psInvtName
   * @return
   * @throws DatabaseException
   */
  public String findLegacyHotFixProductRollbackInformation( String poInventoryClassFileInfo, boolean bFixImportedFromRuntimeEnv, String pbasenamesuffix, String poVersion, String pPriorPegaActivePZINS, List<ClipboardPage> plInstances, Database poInvtoryDBAccessObj, String psInstId  , String psInvtName ) throws DatabaseException;
 
  
  /**
   * Data migration like java updates for Class Updates.
   * @param pPriorPegaActivePZINS
   * @param poVersion
   * @param pProdName
   * @param plInstances
   * @param poInvtoryDBAccessObj
   * @param psInstId
   * @param InstalledProdInstalltime
   * @throws DatabaseException
   */
  public void saveMLDataRollbackInformation( String pPriorPegaActivePZINS, String poVersion, String pProdName, List<ClipboardPage> plInstances, Database poInvtoryDBAccessObj, String psInstId, String InstalledProdInstalltime ) throws DatabaseException;
  
  /**
   * Rollback the ML when user chooses to rollback from ServiceInst page
   * @param oThread
   * @throws DatabaseException
   */
  public void rollbackLatestML( PRThread oThread ) throws DatabaseException;
  
  /**
   * Returns the restorable component factory
   * @return the restorable component factory
   */
  public RestorableComponentFactory getRestorableComponentFactory();
}
