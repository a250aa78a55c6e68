/*
 * Declares the update manager's entry points: keeping the hotfix catalog on the system, handing
 * out ScannerAPI, InstallerAPI and InfrastructureManagerAPI objects, running phased installs and
 * downloading hotfix DLs. The collection downloadDLs returns has the type that the two-argument
 * performPhasedInstall accepts. The statuses an install returns can be copied into a clipboard
 * page list with appendHotfixStatusListToPageList.
 */
package com.lanritec.belvarex.priv.updatemanager;

import com.google.common.collect.Multimap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.reqres.ResponseOUT;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface UpdateManagerAPI
{
  /**
   * The VERSION variable is set to an id tag for this file
   */
  public static final String VERSION = ModuleVersion.register("$Id: UpdateManagerAPI.java 0 2019-10-10 14:59:52Z - $");
  
  /**
   * Each REQUEST_ constant holds its own name as its value, so the string and the constant name
   * match.
   */
  public static final String REQUEST_SOURCE_DL_UPLOAD = "REQUEST_SOURCE_DL_UPLOAD";
  
  public static final String REQUEST_SOURCE_CATALOG = "REQUEST_SOURCE_CATALOG";
  
  public static final String REQUEST_SOURCE_HFIX_CATALOGER = "REQUEST_SOURCE_HFIX_CATALOGER";
  
  public static final String REQUEST_SOURCE_INVENTORY_DIRECTORY = "REQUEST_SOURCE_INVENTORY_DIRECTORY";
  
  public static final String REQUEST_CATALOG_PACKAGENAME = "REQUEST_CATALOG_PACKAGENAME";
  
  public static final String REQUEST_CATALOG_FILENAME = "REQUEST_CATALOG_FILENAME";
  
  public static final String REQUEST_INVENTORY_FILENAME = "REQUEST_INVENTORY_FILENAME";
  
  /**
   * Unlike the request keys above, this value is not the constant's own name.
   */
  public static final String SERIALIZED_INVENTORY = "pzSerializedInventory";
  
  public String getPath(String fileName);
  
  public void refreshCatalog(String destination, PRThread thread) throws IOException, PRException;
  
  public Date getCatalogLastModifiedDate() throws IOException, PRException;
  
  public boolean isCatalogOnSystem();
  
  public boolean isCatalogFiltered();
  
  public void processCatalogZipFile(PRFile hotfixCatalogZip, PRThread thread) throws IOException, PRException;
  
  public ClipboardPage populateScannerPage(PRThread thread) throws PRException, IOException;
  
  public ScannerAPI getScannerAPI(PRThread thread) throws PRException;
  
  /**
   * The two getScannerAPI overloads differ only in the MgmtLog passed, and the getInstaller pair
   * below differs in the same way.
   */
  public ScannerAPI getScannerAPI(PRThread thread, MgmtLog log) throws PRException;
  
  /**
   * getInstaller takes the hotfix zip as a PRFile and reports failure as InstallException rather
   * than PRException.
   */
  public InstallerAPI getInstaller(final PRFile zipFile, PRThread thread) throws InstallException;
  
  public InstallerAPI getInstaller(final PRFile zipFile, PRThread thread, MgmtLog log) throws InstallException;
  
  public InfrastructureManagerAPI getInfrastructureManagerAPI();
  
  public ResponseOUT processHotFixOperations(final RequestIN request) throws PRException;
  
  public PhasedInstallerAPI.PhasedInstallResult performPhasedInstall(final PRThread thread) throws InstallException;
  
  /**
   * This overload installs the given DL files, and downloadDLs produces a collection of exactly
   * this type.
   */
  public PhasedInstallerAPI.PhasedInstallResult performPhasedInstall(final Collection<PRFile> installDLs, final PRThread thread) throws InstallException;

  public List<HotfixStatus> performSecondPhaseInstall(final PRThread thread) throws InstallException;
  
  public void appendHotfixStatusListToPageList(final List<HotfixStatus> statuses, final ClipboardProperty pageList);

  /**
   * Downloads selected available hotfixes.
   * 
   * @param thread the PRThread handling the request.
   * @param hotfixMap map of product to hotfixes
   * @return the downloaded files
   * @throws InstallException if any hotfix fails to download
   */
  public Collection<PRFile> downloadDLs(final PRThread thread, final Multimap<String, String> hotfixMap) throws InstallException;
}
