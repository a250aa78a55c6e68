/*
 * Builds one clipboard page that summarizes a hotfix scan, combining the scan result with stored
 * hotfix statuses, hotfix history and installed product releases. It first collects the
 * uncommitted hotfixes from the status records, then copies the history, then walks every scanned
 * hotfix to fill the critical-missing, committed and installed lists. After that it writes the
 * counters, product entries and a catalog-filter flag. Each list entry is a page taken from a list
 * property with getPageValue(-1) and filled by the shared helpers at the bottom, so every hotfix
 * entry carries the same detail layout.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.archive.IInstalledProdsMgmtConstants;
import com.lanritec.belvarex.deploy.external.util.HotfixHistory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.CodeInstallInfo;
import com.lanritec.belvarex.priv.updatemanager.ProductReleasePair;
import com.lanritec.belvarex.priv.updatemanager.RuleInstallInfo;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.updatemanager.api.CatalogManager;
import com.lanritec.belvarex.updatemanager.util.ClipboardUtils;
import com.lanritec.belvarex.updatemanager.util.ReleaseInformationProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Converts ScannerResult instances to ClipboardPages.
 */
public class ScannerResultPageGeneratorImpl implements ScannerResultPageGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: ScannerResultPageGeneratorImpl.java 136451 2015-05-15 15:50:49Z builder $");
  
  /**
   * One static logger serves all instances, for skipped history records, missing status
   * information and catalog lookup failures.
   */
  protected static final LogHelper oLog = new LogHelper(ScannerResultPageGeneratorImpl.class);

  /**
   * Returns a newly acquired page on every call; nothing is kept on the generator between calls.
   */
  @Override
  public ClipboardPage convertScanResultToPage(ScannerResult result, List<HotfixHistory> hotfixHistory, List<HotfixHistory> hotfixStatuses, List<ProductReleasePair> productInstallInfo,  PRThread thread)
  {

    // Every input except the scan-result iterator's contents must be non-null, but empty lists are
    // accepted and simply produce no entries.
    if ( result == null || thread == null || hotfixHistory == null || productInstallInfo == null || hotfixStatuses == null)
    {
      throw new IllegalStateException("Cannot generate scanner result page, as required parameters are null");
    }

    int criticalMissingCount = 0;
    int uncommittedCount = 0;
    int committedCount = 0;

    ClipboardPage resultPage = ClipboardPageFactory.acquire();
    resultPage.putString("pxObjClass", "Data-UpdateManager-ScannerResult" );
    Date now = new Date();
    resultPage.getProperty("pxCreateDateTime").setValue(now);
    resultPage.getProperty("pxUpdateDateTime").setValue(now);
    resultPage.getProperty("pxSaveDateTime").setValue(now);
    // Joins major and minor version with a dash and the build label after a space; major 7, minor
    // 1 and label X give "7-1 X".
    resultPage.putString("pxPRPCVersion", BuildInfo.getMajorVersion() + "-" + BuildInfo.getMinorVersion() + " " + BuildInfo.getLabel() );

    // Must run before the loop below, because the loop decides committed versus uncommitted by
    // looking up IDs in this returned list.
    List<String> uncommittedHotfixList = getUncommittedHotfixInfo(hotfixStatuses, result, resultPage, thread);
    uncommittedCount = uncommittedHotfixList.size();

    recordHotfixHistoryInfo(hotfixHistory, result, resultPage, thread);

    /**
     * Iterate over installed hotfixes and check if they are committed
     */
    Iterator<HotFixInstallInfo> it = result.iterator();

    while (it.hasNext())
    {
      HotFixInstallInfo info = it.next();

      // NOT_INSTALLED hotfixes are counted and listed only when critical and never reach the
      // installed lists. PARTIALLYINSTALLED ones are also counted as missing when critical, yet
      // still go on to be listed as installed, the same as SUPERSEDED and INSTALLED. Any other
      // status throws and aborts the whole page.
      switch (info.getStatus()) {
        case NOT_INSTALLED:
        {
          if ( info.isCritical() ){
            criticalMissingCount++;
            addInstalledDetails(resultPage.getProperty("pxHotfixesCriticalMissing").getPageValue(-1), info, thread);
          }
          // Skips the committed and installed bookkeeping after the switch, which a plain break
          // would run.
          continue; // so that it does not get added to installed or uncommitted lists
        }
        case SUPERSEDED:{
          // Nothing further to do
          break;
        }
        case PARTIALLYINSTALLED:
        {
          if ( info.isCritical() ){
            criticalMissingCount++;
            addInstalledDetails(resultPage.getProperty("pxHotfixesCriticalMissing").getPageValue(-1), info, thread);
          }
          // Fall through
        }
        case INSTALLED:
        {
         // No further handling
          break;
        }
        default:
        {
          throw new IllegalStateException("Hotfix " + info.getID() + " did not have a legal install state. Install state: " + info.getStatus());
        }
      }
     
      // A hotfix counts as committed exactly when its ID is absent from the uncommitted list. For
      // example, if A, B and C are installed and only B has an APPLIED status, then A and C are
      // committed (count 2), B is uncommitted (count 1), and all three appear in the installed
      // list.
      if ( !uncommittedHotfixList.contains(info.getID()) )
      {
        committedCount++;
        addInstalledDetails(resultPage.getProperty("pxHotfixesCommitted").getPageValue(-1), info, thread);
      }
      addInstalledDetails(resultPage.getProperty("pxHotfixesInstalled").getPageValue(-1), info, thread);
    }


    // The total is the sum of the two counters rather than the size of the installed list, so an
    // APPLIED status for a hotfix the scan reports as NOT_INSTALLED still adds one here.
    resultPage.getProperty("pxInstalledHotfixCount").setValue(uncommittedCount + committedCount);
    resultPage.getProperty("pxCriticalMissingCount").setValue(criticalMissingCount);
    resultPage.getProperty("pxUncommittedHotfixCount").setValue(uncommittedCount);
    resultPage.getProperty("pxCommittedHotfixCount").setValue(committedCount);

    // One product entry per release pair, in list order; duplicate pairs give duplicate entries.
    for (ProductReleasePair prp :productInstallInfo)
    {
      ClipboardPage priPage = resultPage.getProperty("pxProductInstallInfo").getPageValue(-1);
      priPage.putString("pxProductName", prp.productName);
      priPage.putString("pxProductVersion", prp.releaseName);
    }

    boolean isCatalogFiltered;
    try
    {
      // A lookup failure is logged and treated as an unfiltered catalog, so the page is still
      // returned.
      isCatalogFiltered = CatalogManager.getCatalogInstance().isCatalogFiltered();
    }
    catch (PRException | IOException e)
    {
      isCatalogFiltered = false;
      oLog.error("Could not determine if catalog was filtered", e);
    }

    resultPage.getProperty("pxIsCatalogFiltered").setValue(isCatalogFiltered);

    return resultPage;
  }


  /**
   * Adds one history entry per history record whose ID the scan also knows, in list order; records
   * unknown to the scan are only debug-logged. Repeated IDs yield repeated entries.
   */
  private void recordHotfixHistoryInfo(List<HotfixHistory> hotfixHistory, ScannerResult result, ClipboardPage resultPage, PRThread thread) {
    for (HotfixHistory historyInstance : hotfixHistory) {

      HotFixInstallInfo info = result.getHotFixInformation(historyInstance.getID());

      if ( info == null ){
        oLog.debug("History for hotfix " + historyInstance.getID() + " was found in the database but not in the scan result.");
        continue;
      }

      ClipboardPage hotfixPage = resultPage.getProperty("pxHotfixHistory").getPageValue(-1);

      hotfixPage.putString("pxHotfixID", historyInstance.getID());
      hotfixPage.putString("pxHotfixDescription", historyInstance.getDescription());
      hotfixPage.putString("pxHotfixStatus", historyInstance.getAction());
      // The constant is the receiver of equals, so a null action gives "false" instead of an
      // exception.
      hotfixPage.putString("pxIsUncommitted", IInstalledProdsMgmtConstants.ProductStatus.APPLIED.getValue().equals(historyInstance.getAction()) ? "true" : "false");
      hotfixPage.putString("pxUpdateOpName", historyInstance.getCreatedBy());
      hotfixPage.getProperty("pxUpdateDateTime").setValue(historyInstance.getCreatedDateTime());
      hotfixPage.getProperty("pxSaveDateTime").setValue(historyInstance.getSaveDateTime());

      addHotfixDetails(hotfixPage, info, thread);
    }
  }


  /**
   * Besides returning the IDs, this fills the page's uncommitted list as a side effect. Status
   * records without scan information are logged and skipped, so they never count as uncommitted.
   */
  private List<String> getUncommittedHotfixInfo(List<HotfixHistory> hotfixStatuses,
                                                ScannerResult result, ClipboardPage resultPage,
                                                PRThread thread) {


    List<String> uncommittedHotfixList = new ArrayList<>();

    for (HotfixHistory statusInstance : hotfixStatuses) {
      HotFixInstallInfo info = result.getHotFixInformation(statusInstance.getID());

      if (info == null)
      {
        oLog.warnForced("Hotfix " + statusInstance.getID() + " was found in the hotfix product but has no information.");
        continue;
      }

      // The action is dereferenced here, so each status record whose ID appears in the scan must
      // carry a non-null action.
      if ( statusInstance.getAction().equals(IInstalledProdsMgmtConstants.ProductStatus.APPLIED.getValue()) )
      {
        // The ID comes from the scan information, which is what the caller's contains check
        // compares against.
        uncommittedHotfixList.add(info.getID());
        addInstalledDetails(resultPage.getProperty("pxHotfixesUncommitted").getPageValue(-1), info, thread);
      }

    }
    return uncommittedHotfixList;
  }

  /**
   * Fills the given page with the install status and details of a hotfix.
   *
   * @param installedPage CBP for installed hotfixes.
   * @param info The hotfix details to be added.
   * @param thread The thread on which the pages were created.
   */
  private void addInstalledDetails(ClipboardPage installedPage, HotFixInstallInfo info, PRThread thread)
  {
    installedPage.putString("pxHotfixStatus", info.getStatus().getValue());
    installedPage.putString("pxIsCritical", info.isCritical() ? "True" : "false");

    // The status and critical flag come first; the shared detail fields and change lists follow
    // through addHotfixDetails.
    addHotfixDetails(installedPage, info, thread);
  }

  /**
   * Adds detailed information on a hotfix to the given page. These pages are all
   * subpages of the top level ScannerResult page and are accessed accordingly.
   */
  private void addHotfixDetails(ClipboardPage hotfixPage, HotFixInstallInfo details, PRThread thread) {
    hotfixPage.putString("pxHotfixID", details.getID());
    hotfixPage.putString("pxHotfixDescription", details.getDescription());
    String productName = details.getProductName();
    String productVersion = details.getProductVersion();
    // Product name and version are combined into one display label by the release formatter
    // instead of being stored separately.
    hotfixPage.putString("pxProductLabel", ReleaseInformationProvider.formatReleaseForDisplay(productName,productVersion));

    for (CodeInstallInfo code : details.getCodeChanges()){
      // Jar changes and other code changes go to separate helpers; the continue keeps a jar from
      // also being added as an ordinary code change.
      if ( code.isJar() ) {
        ClipboardUtils.addJarChange(hotfixPage, code);
        continue;
      }
      ClipboardUtils.addCodeChange(hotfixPage, code);
    }
    for (RuleInstallInfo rule : details.getRuleChanges()){
      ClipboardUtils.addRuleChange(hotfixPage, rule);
    }
    for (RuleInstallInfo schema : details.getSchemaChanges()){
      // Only schema changes take the thread; the other change kinds are written from the page and
      // change record alone.
      ClipboardUtils.addSchemaChange(hotfixPage, schema, thread);
    }
    for (RuleInstallInfo dataNRR : details.getDataNRRChanges()){
      ClipboardUtils.addDataNRRChange(hotfixPage, dataNRR);
    }
  }
}
