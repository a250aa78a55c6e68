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
import java.util.Optional;

/** This class is not for use by customers. It may change at any time without notice.
 *
 * This class represents the new interface to UpdateManager.  It provides entry points to the various methods for
 * running the UpdateManager environment through the scanner
 */
public interface UpdateManagerAPI  {

  // Register this module with the version of this file.
  public static final String VERSION = ModuleVersion.register("$Id: UpdateManagerAPI.java 173494 2016-02-01 05:17:53Z JohnRoe $");

  /**
   * Name of the parameter identifying the source of the DL upload.
   * This is used to indicate the source request for HotFixBootstrap
   */
  public static final String REQUEST_SOURCE_DL_UPLOAD = "REQUEST_SOURCE_DL_UPLOAD";

  /**
   * Name of the parameter identifying the source of the catalog upload.
   * This is used to indicate the source request for filtered Catalog Download
   */
  public static final String REQUEST_SOURCE_CATALOG = "REQUEST_SOURCE_CATALOG";

  /**
   * Name of the parameter identifying the source of the catalog upload.
   * This is used to indicate the source request for HFixCataloger exe file
   */
  public static final String REQUEST_SOURCE_HFIX_CATALOGER = "REQUEST_SOURCE_HFIX_CATALOGER";

  /**
   * Name of the parameter identifying the source location of the Inventory Files.
   * This is used to indicate the directory on the client's system to pick up all the Inventory files from to be sent to Catalog Server during Catalog Download
   * Note: ALL the Inventory Files in the same directory specified as 'Source' will be used for Catalog Download Operation
   */
  public static final String REQUEST_SOURCE_INVENTORY_DIRECTORY = "REQUEST_SOURCE_INVENTORY_DIRECTORY";

  /**
   * Name of the parameter identifying the name given for the package during Hotfix Cataloger:DoCatalog
   */
  public static final String REQUEST_CATALOG_PACKAGENAME = "REQUEST_CATALOG_PACKAGENAME";

  /**
   * Name of the parameter identifying the name given for the catalog file during Hotfix Cataloger:DoCatalog
   */
  public static final String REQUEST_CATALOG_FILENAME = "REQUEST_CATALOG_FILENAME";

  /**
   * Name of the parameter identifying the name given for the inventory file during Hotfix Cataloger:DoCatalog
   */
  public static final String REQUEST_INVENTORY_FILENAME = "REQUEST_INVENTORY_FILENAME";

  /**
   * Name of the parameter identifying the inventory that is available.
   * This is used to indicate the SERIALIZED INVENTORY CONTENTS from an earlier PDC, to force HFix Cataloger
   * to consider then for cataloging instead of scratch-scan.
   * <blockquote><pre><b>
   *     pzSerializedInventory
   * </b></pre></blockquote>
   */
  public static final String SERIALIZED_INVENTORY = "pzSerializedInventory";

  /** Return the unique path for the given SourceType
   * 
   * @param aSourceType the type of the source, such as SourceType.CATALOG
   * @return the  unique path that can be used to access this rule;  or null if no path may be constructed for this sourceType
   */
  public String getPath(String aSourceType);

  /**
   * Refreshes the local catalog using the requestor's thread; retrieval problems surface as
   * InstallException.
   */
  public void refreshCatalog(PRThread aPRThread) throws InstallException;

  /** Get the TimeStamp associated with the local Catalog
   *
   */
  public Date getCatalogLastModifiedDate() throws IOException, PRException;

  public boolean isCatalogOnSystem();

  public boolean isCatalogFiltered();

  /**
   * Loads a catalog.zip file into the system; the thread supplies the request context.
   */
  public void processCatalogZipFile(PRFile zipFile, PRThread aPRThread) throws IOException, PRException;

  /**
   * Builds the scanner results page, like ScannerAPI.populateScannerPage, but may also raise
   * IOException.
   */
  public ClipboardPage populateScannerPage(PRThread aPRThread) throws PRException, IOException;
  public ScannerAPI getScannerAPI(PRThread aPRThread) throws PRException;
  /**
   * The MgmtLog overload lets the caller supply the log that receives the scanner's output.
   */
  public ScannerAPI getScannerAPI(PRThread aPRThread, MgmtLog aMgmtLog) throws PRException;
  public InfrastructureManagerAPI getInfrastructureManagerAPI();
  /**
   * Creates an installer for the hotfixes in the given DL zip file; the optional MgmtLog overload
   * below directs its output.
   */
  public InstallerAPI getInstaller(PRFile aZipfile, PRThread aPRThread) throws InstallException;
  public InstallerAPI getInstaller(PRFile aZipfile, PRThread aPRThread, MgmtLog aMgmtLog) throws InstallException;

  /**
   * Runs the phased install; the overloads below narrow it by optional product, release and hotfix
   * name, or by a given collection of DL files.
   */
  public PhasedInstallerAPI.PhasedInstallResult performPhasedInstall (PRThread aPRThread) throws InstallException;

  /**
   * An empty Optional for product, release or hotfix name means that argument is not given.
   */
  public PhasedInstallerAPI.PhasedInstallResult performPhasedInstall(PRThread aPRThread, Optional<String> productName, Optional<String> releaseName, Optional<String> hotfixName) throws InstallException;

  public PhasedInstallerAPI.PhasedInstallResult performPhasedInstall(Collection<PRFile> aProductsAndReleasesToInstall, PRThread aPRThread) throws InstallException;
  
  
  /**
   * Do the second phase of the hotfix install. This runs tasks that are engine specific such as rule uploads, ddl updates etc.
   * @param aPRThread used for processing the hotfixes.
   * @return the result data structure as returned by the InstallerAPI
   * @throws InstallException for any problem
   */
  public List<HotfixStatus> performSecondPhaseInstall(PRThread aPRThread) throws InstallException;

  
  /**
   * Process the request ddrm. This allows us to operate on ddrm's without committing them to the database.
   * @param aRequest
   * @return ddrm response
   * @throws PRException
   */
  public ResponseOUT processHotFixOperations(RequestIN aRequest) throws PRException;

  /**
   * Puts a List of {HotfixStatus} into a PageList. Used by ResponseIN to put some results from the DRRM onto the interaction page.
   * @param aHotfixes
   * @param aPageList
   */
  public void appendHotfixStatusListToPageList(List<HotfixStatus> aHotfixes, ClipboardProperty aPageList);

  /**
   * Downloads DL files for the requested products; the Multimap allows several releases under one
   * product key.
   */
  Collection<PRFile> downloadDLs(PRThread aPRThread, Multimap<String, String> aProductsAndReleasesForDownload) throws InstallException;
}
