package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.external.util.HotfixHistory;
import com.lanritec.belvarex.deploy.internal.tracking.ProductInfoReader;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.LogMessage;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.priv.updatemanager.ProductReleasePair;
import com.lanritec.belvarex.priv.updatemanager.ScannerAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.updatemanager.scan.csv.HotfixCSVColumn;
import com.lanritec.belvarex.updatemanager.scan.csv.HotfixCSVEntry;
import com.lanritec.belvarex.updatemanager.scan.csv.HotfixCSVRenderer;
import com.lanritec.belvarex.updatemanager.util.CSVHelper;
import com.lanritec.belvarex.updatemanager.util.MiscUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 *         The implementation of ScannerAPI
 *         Functions offered:
 *         <li> Start the scan
 *         <li> Get the result of the scan
 *         <li> Format the scan results suitably
 *
 *         This class can be constructed with the current thread, and optionally
 *         a management log.  You can then use it to run a scan.  Once the scan is
 *         complete, the results may be formatted into a ClipboardPage, and that page
 *         may be exported as zipped CSV files.
 */
public class ScannerAPIImpl implements ScannerAPI
{
  /** Standard "Version" member. */
  private static final String VERSION = ModuleVersion.register("$Id: ScannerAPIImpl.java 173494 2016-02-01 05:17:53Z RobinGray $");
  
  private static final LogHelper oLog = new LogHelper(ScannerAPIImpl.class);

  static final String UNCOMMITTED = "Uncommitted";
  static final String COMMITTED = "Committed";
  static final String CRITICAL_MISSING = "Critical Missing";
  
  private volatile ScannerResult mScanResult;
  
  /** The latest status message from the scanning process. */
  private volatile LogMessage mLatestMessage;

  private final ScannerService mService;

  /**
   * management log to write the status of the current move operation to
   */
  private transient IMgmtLog mMoveLog = null;
  
    /**
     * Construct using the current thread.  Use information in the thread to read
     * the installed products, and create a new management log.  
     * @param aThread
     * @throws PRException if the scanner service cannot be created.
     */
  public ScannerAPIImpl(PRThread aThread) throws PRException {
    this(aThread, null);
  }

  /**
   * Construct with the passed thread and management log.
   * @param aThread -- provides the database to read the installed products from
   * @param aMoveLog -- management log to use; a new one is created if null
   * @throws PRException
   */
  public ScannerAPIImpl(PRThread aThread, MgmtLog aMoveLog) throws PRException {
      try {
        // An IOException from creating the service is wrapped so callers deal only with
        // PRException.
        mService = ScannerServiceFactory.createScannerService();
      } 
      
      catch (IOException e) {
        throw new PRException(e);
      }
      
      final List<ProductReleasePair> oProductInstallInfoList = ProductInfoReader
          .getProductInstallInfoList(aThread.getDatabase());
      
      mService.setProductInfoList(oProductInstallInfoList);
          
      // Without a supplied log a new management log is created; a supplied one must also be an
      // IMgmtLog or the cast fails.
      if (aMoveLog == null ) 
        mMoveLog = (IMgmtLog)PREngineProvider.getDeploy().getRuleMgmtUtils().createManagementLog(null);
      else 
        mMoveLog = (IMgmtLog)aMoveLog;
            
  }

    /* (non-Javadoc)
	 * @see com.lanritec.belvarex.updatemanager.scan.ScannerAPI#getLogMessage()
	 */
  public LogMessage getLogMessage() {
     return mService.getLogMessage();
  }
  
  
  /**
   * Run the scan operation and store its result.
   * 
   * To access progress, use the method getLogMessage.
   */
  public void startScan() {
 
    // Store the returned scan result.
    mScanResult = mService.performSystemScan();
    
  }

  /**
   * Format the Scan Results into a clipboard page suitable for rendering.
   * @throws PRException - if the scan has not been run, then an exception is thrown.
   */
  public ClipboardPage populateScannerPage(PRThread aThread) throws PRException
  {
    // check if the scanner has been run
    if (mScanResult == null)
      throw new PRException("Scan has not been run");
    
    // Histories and product info are read fresh from the thread here, not taken from the stored
    // scan result.
    final List<HotfixHistory> uninstallHistory = ScannerServiceFactory.getLogReader(aThread).getHistory();
    
    final List<HotfixHistory> installHistory = PREngineProvider.getDeploy().getHotFixProdsMgmt().getHotfixStatuses(aThread.getDatabase());
   
    final List<ProductReleasePair> productInstallInfoList = ProductInfoReader.getProductInstallInfoList(aThread.getDatabase());
    
    return ScannerServiceFactory.getResultPageGenerator().convertScanResultToPage(
        mScanResult, uninstallHistory, installHistory, productInstallInfoList, aThread);
    
  }

  /**
   * Process a newly created scanner page.  If the page contains information, we need to convert that information to a file, then return
   * the file.
   * When this file is returned to the user RequestorFileDownload, this file will be deleted from the file system.
   * @param aScannerResult -- scanner page to convert to external format
   * @return the zip file containing the CSV files describing the information in the scanner result.
   * @throws InstallException
   */
  public PRFile convertScanResultsToCSV(final ClipboardPage aScannerResult, final PRThread aThread)
      throws InstallException
  {
    final DateTimeUtils oDTU = aThread.getDateTimeUtils();
    final String sTimestamp = oDTU.getCurrentTimeStamp();
    
    final PRFile oHotfixCSVFile = generateHotfixCSV(sTimestamp, aScannerResult, aThread);
    final PRFile oProductInfoCSVFile = generateProductInfoCSV(sTimestamp, aScannerResult, aThread);
    // Both CSV files share one timestamp so their names match the zip they are packed into.
    final PRFile oZipFile = CSVHelper.zipResults(sTimestamp, new PRFile[] { oHotfixCSVFile, oProductInfoCSVFile });

    mMoveLog.logMessage("File successfully written to " + oZipFile.getAbsolutePath());
    
    final String sExportPath = PREngineProvider.getExec().getStaticContentConfig().getServiceExportRoot();
    final String sDirectoryName = "scanResultsDir";
    final String sDirectorySQLFullPath = sExportPath + sDirectoryName;
    final PRFile oDirectoryFilePath = new PRFile(sDirectorySQLFullPath);

    // The export directory is removed once its CSV files are inside the zip; the zip path is
    // handed to the download below, and the thread page flag asks for that file to be deleted
    // after download.
    MiscUtils.delete(oDirectoryFilePath);
    
    aThread.getRequestorPage().putString("pyFileDownload", oZipFile.getAbsolutePath());
    aThread.getThreadPage().putString("FileDownload_PostAction", "delete");
    
     return oZipFile;
  }

    
  PRFile generateHotfixCSV(String aTimestamp, ClipboardPage aScannerResult, PRThread aThread)
      throws InstallException
  {
    
    if ( oLog.isDebugEnabled() ) {
      oLog.debug(aScannerResult.getXML());
    }
    
    final String sHotfixFileName = "Hotfix_" + aTimestamp + ".csv";
    mMoveLog.logMessage("hotfix CSV file name is " + sHotfixFileName);
    
    final String sExportPath = PREngineProvider.getExec().getStaticContentConfig().getServiceExportRoot();
    final String sDirectoryName = "scanResultsDir";
    final String sDirectorySQLFullPath = sExportPath + sDirectoryName;
    final PRFile oDirectoryFilePath = new PRFile(sDirectorySQLFullPath);
    // Both generators create the directory, so either may run first.
    oDirectoryFilePath.mkdirs();
    
    final String sHotfixFileSQLFullPath = sExportPath + sDirectoryName + '/' + sHotfixFileName;
    final PRFile oHotfixFile = new PRFile(sHotfixFileSQLFullPath);
    
    final List<HotfixCSVColumn> hotfixDetail = new ArrayList<>();
    final List<HotfixCSVColumn> hotfixEntryDetail = new ArrayList<>();
    
    try {
      // hotfixDetail
      hotfixDetail.add( new HotfixCSVColumn("Embed-Scan-HotfixDetail", "pxHotfixID", aThread) );
      hotfixDetail.add( new HotfixCSVColumn("Embed-Scan-HotfixDetail", "pxHotfixDescription", aThread) );
      hotfixDetail.add( new HotfixCSVColumn("Embed-Scan-HotfixDetail", "pxProductLabel", aThread) );
      hotfixDetail.add( new HotfixCSVColumn("Embed-Scan-HotfixDetail", "pxHotfixState", aThread) );
      hotfixDetail.add( new HotfixCSVColumn("Embed-Scan-HotfixDetail", "pxHotfixStatus", aThread) );
      hotfixDetail.add( new HotfixCSVColumn("Embed-Scan-HotfixDetail", "pxInstallStatus", aThread) );
    } catch(DatabaseException e) {
      throw new InstallException("Error getting pyLabel values", e);
    }
    
    // hotfixEntryDetail
    hotfixEntryDetail.add( new HotfixCSVColumn("Instance", Arrays.asList("pxClassName", "pxKey", "pxDADTKey")) );
    hotfixEntryDetail.add( new HotfixCSVColumn("Container", Arrays.asList("pxJarName", "pxRuleSet")) );
    hotfixEntryDetail.add( new HotfixCSVColumn("Package", Arrays.asList("pxPackageName", "pxTableName")) );
    hotfixEntryDetail.add( new HotfixCSVColumn("Revision", Arrays.asList("pxModule", "pxHash", "pxSaveDateTime")) );
    hotfixEntryDetail.add( new HotfixCSVColumn("Modified", Arrays.asList("pxModifiedDate", "pxUpdateDateTime")) );
    
    // Detail columns come first, then entry columns, which fixes the CSV column order.
    final List<HotfixCSVColumn> hotfixColumns = Stream.of(hotfixDetail, hotfixEntryDetail)
      .flatMap(List::stream)
      .collect(Collectors.toList());
    
    final HotfixCSVRenderer csv = new HotfixCSVRenderer(hotfixColumns);
    
      final List<ClipboardProperty> oClipboardProperties = new ArrayList<>();
      oClipboardProperties.add(aScannerResult.getProperty("pxHotfixesCriticalMissing"));
      oClipboardProperties.add(aScannerResult.getProperty("pxHotfixesInstalled"));
      oClipboardProperties.add(aScannerResult.getProperty("pxHotfixesUncommitted"));

      // Critical missing must be processed first because its IDs feed the skip tests of the two
      // later lists; reordering these calls changes which state a hotfix is reported under.
      final Set<String> criticalMissingHotfixes =
          processScannerListAndReturnIds(
              csv, 
              hotfixDetail,
              hotfixEntryDetail, 
              aScannerResult.getProperty("pxHotfixesCriticalMissing"), 
              CRITICAL_MISSING);
      
      Predicate<String> onCriticalMissingList = criticalMissingHotfixes::contains;
      
      final Set<String> uncommittedMissingHotfixes =
          processScannerListAndReturnIds(
              csv, 
              hotfixDetail,
              hotfixEntryDetail, 
              aScannerResult.getProperty("pxHotfixesUncommitted"), 
              UNCOMMITTED, 
              onCriticalMissingList);
      
      // Installed hotfixes that already appear as critical missing or uncommitted are skipped, so
      // each hotfix ID is written under only one state, with critical missing taking precedence
      // over uncommitted and uncommitted over committed.
      processScannerListAndReturnIds(
          csv, 
          hotfixDetail,
          hotfixEntryDetail, 
          aScannerResult.getProperty("pxHotfixesInstalled"), 
          COMMITTED,
          onCriticalMissingList
            .or(uncommittedMissingHotfixes::contains));
    
    // The writer is closed before the stream, flushing the CSV before the file is released; any
    // failure becomes an InstallException without the original cause.
    try (final PROutputStream os = new PROutputStream(oHotfixFile)) 
    {
      try (final OutputStreamWriter writer = new OutputStreamWriter(os))
      {
        csv.render(writer);
      }
    } 
    catch (Exception e)
    {
        // file could not be written.
        throw new InstallException("Could not write file " + oHotfixFile.getAbsolutePath());   
    } 

    return oHotfixFile;
  }
  
  private Set<String> processScannerListAndReturnIds( final HotfixCSVRenderer csv, 
      List<HotfixCSVColumn> hotfixDetail,
      List<HotfixCSVColumn> hotfixEntryDetail, 
      final ClipboardProperty scannerProperty,
      final String hotfixState) {

    // Skips nothing, used for the first list where there is nothing earlier to defer to.
    return processScannerListAndReturnIds(csv, hotfixDetail, 
        hotfixEntryDetail , scannerProperty, hotfixState, __ -> false);
  }
  
  private Set<String> processScannerListAndReturnIds( final HotfixCSVRenderer csv, 
      List<HotfixCSVColumn> hotfixDetail,
      List<HotfixCSVColumn> hotfixEntryDetail, 
      final ClipboardProperty scannerProperty,
      final String hotfixState,
      Predicate<String> shouldSkip )
  {
    final Set<String> ids = new HashSet<>();
    
    // Clipboard page lists are indexed from 1, so the range runs 1 to size inclusive; a list of 3
    // pages yields indexes 1, 2, 3. An empty list adds no rows and returns an empty set.
    IntStream.range(1, scannerProperty.size() + 1)
    .mapToObj(scannerProperty::getPageValue)
    .forEachOrdered(hotFixesPage -> {
      String hotfixID = hotFixesPage.getProperty("pxHotfixID").getStringValue();
      // The ID is recorded even when the hotfix is skipped, so later lists still see it in their
      // skip test.
      ids.add(hotfixID); // always add to ID list, it is used in other checks
      
      if(shouldSkip.test(hotfixID)) {
        return;
      }
      
      final Map<String, String> hotfixInfoMap = new HashMap<>();
      hotfixInfoMap.put("pxHotfixID", hotfixID);
      hotfixInfoMap.put("pxHotfixDescription", hotFixesPage.getString("pxHotfixDescription"));
      hotfixInfoMap.put("pxProductLabel", hotFixesPage.getString("pxProductLabel"));
      hotfixInfoMap.put("pxHotfixState", hotfixState);
      hotfixInfoMap.put("pxHotfixStatus", hotFixesPage.getString("pxHotfixStatus"));

      // Each change page becomes its own CSV row, so a hotfix with no changes of any of these five
      // kinds produces no rows at all, though its ID is still returned.
      Stream.of("pxCodeChanges", "pxJarChanges", "pxRuleChanges", "pxDataNRRChanges", "pxSchemaChanges")
      .forEachOrdered(changeType -> {
        ClipboardProperty changesPage = hotFixesPage.getProperty(changeType);
        IntStream.range(1, changesPage.size() + 1)
        .mapToObj(changesPage::getPageValue)
        .forEachOrdered(changePage -> {
          final HotfixCSVEntry entry = new HotfixCSVEntry();
          // A fresh copy per change keeps one row's install status from leaking into the next row
          // built from the same hotfix.
          final Map<String, String> hotfixEntryInfoMap = new HashMap<>(hotfixInfoMap);
          hotfixEntryInfoMap.put("pxInstallStatus", changePage.getString("pxInstallStatus"));
          entry.putAllFromMap(hotfixDetail, hotfixEntryInfoMap);
          entry.putAllFromPage(hotfixEntryDetail, changePage);
          csv.addEntry(entry);
        });
      });
    });
    
    return ids;
  }
  
  PRFile generateProductInfoCSV(String aTimestamp, ClipboardPage aScannerResult, PRThread aThread)
      throws InstallException
  {
    final String sProductInfoFileName = "ProductInstallInfo_" + aTimestamp + ".csv";
    mMoveLog.logMessage("productInstallInfo CSV file name is " + sProductInfoFileName);
    
    final String sExportPath = PREngineProvider.getExec().getStaticContentConfig().getServiceExportRoot();
    final String sDirectoryName = "scanResultsDir";
    final String sDirectorySQLFullPath = sExportPath + sDirectoryName;
    final PRFile oDirectoryFilePath = new PRFile(sDirectorySQLFullPath);
    oDirectoryFilePath.mkdirs();
    
    final String sProductInfoFileSQLFullPath = sExportPath + sDirectoryName + '/' + sProductInfoFileName;
    final PRFile oProductInfoFile = new PRFile(sProductInfoFileSQLFullPath);
    
    final List<HotfixCSVColumn> productInstallInfoLabels = new ArrayList<>();
    try {
      productInstallInfoLabels.add( new HotfixCSVColumn("Embed-Scan-ProductInfoDetail", "pxProductName", aThread) );
      productInstallInfoLabels.add( new HotfixCSVColumn("Embed-Scan-ProductInfoDetail", "pxProductVersion", aThread) );
    } catch(DatabaseException e) {
      throw new InstallException("Error getting pyLabel values", e);
    }
    
    final HotfixCSVRenderer csv = new HotfixCSVRenderer(productInstallInfoLabels);
    
    final ClipboardProperty oProductInstallInfo = aScannerResult.getProperty("pxProductInstallInfo");
    IntStream.range(1, oProductInstallInfo.size() + 1)
    .mapToObj(oProductInstallInfo::getPageValue)
    .forEachOrdered(productInfoPage -> {
      final HotfixCSVEntry entry = new HotfixCSVEntry();
      entry.putAllFromPage(productInstallInfoLabels, productInfoPage);
      csv.addEntry(entry);
    });
    
    try (final PROutputStream os = new PROutputStream(oProductInfoFile)) 
    {
      try (final OutputStreamWriter writer = new OutputStreamWriter(os))
      {
        csv.render(writer);
      }
    } 
    catch (Exception e)
    {
        // file could not be written.
        throw new InstallException("Could not write file " + oProductInfoFile.getAbsolutePath());   
    }
    
    return oProductInfoFile;
  }

  
}
