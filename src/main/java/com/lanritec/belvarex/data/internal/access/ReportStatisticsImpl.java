/*
 * Collects per-report execution statistics in one shared in-memory map, writes them to the
 * database in batches and deletes old rows. Settings are read once when the class loads. They
 * decide whether collection is on, how many entries trigger a save, how old rows must be before
 * they are purged, and which requestor types are counted. addReportStats merges each clipboard
 * page's numbers into the entry for its key. Once the map reaches the threshold, it queues a batch
 * activity. saveReportStats swaps the map out under the write lock and saves the detached entries
 * one row at a time.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ReportInfoEntry;
import com.lanritec.belvarex.data.external.access.ReportStatistics;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Singleton: the only instance is built in the static initializer and the constructor is private.
 */
public class ReportStatisticsImpl
  implements ReportStatistics
{
  private static final String VERSION = ModuleVersion.register("$Id: ReportStatisticsImpl.java 193794 2016-05-20 05:06:49Z devuserone $");
  /**
   * Raw setting strings, kept as text and parsed when used, so a non-numeric value falls back to
   * its default with a logged message instead of failing class loading.
   */
  private static final String CACHE_SIZE;
  private static final String ENABLE_STATISTICS;
  private static final String ENABLE_STATISTICS_EMBEDDEDREPORTS;
  private static final String PURGE_DAYS;
  /**
   * Upper-cased, comma-split requestor types with no trimming, so "user,batch" gives [USER, BATCH]
   * and "user, batch" gives [USER, " BATCH"]; an empty list turns the filter off.
   */
  private static final List<String> ENABLED_REQUESTORS;
  private static ReportStatisticsImpl gInstance;
  /**
   * This reference is replaced by saveReportStats, so code reading it should hold cacheLock's read
   * lock to avoid adding to a map that has already been detached.
   */
  public static ConcurrentHashMap<String, ReportInfoEntry> ReportStatsCache;
  /**
   * Many adders share the read lock while only the map swap takes the write lock, so no add can
   * land in a map after the swap has taken it.
   */
  private static final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();
  protected static final LogHelper oLog;
  
  /**
   * Runs once per class load, so later changes to these settings are not seen until the class is
   * loaded again.
   */
  static
  {
    String cacheSize = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RulesEngine", "reporting/reportstatistics/cachesize");
    CACHE_SIZE = cacheSize == null ? "100" : cacheSize;
    String enableStats = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RulesEngine", "reporting/enablestatistics");
    ENABLE_STATISTICS = enableStats == null ? "true" : enableStats;
    String enableStatsEmbeddedReports = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RulesEngine", "reporting/enablestatisticsForEmbeddedReports");
    ENABLE_STATISTICS_EMBEDDEDREPORTS = enableStatsEmbeddedReports == null ? "true" : enableStatsEmbeddedReports;
    String purgeDays = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RulesEngine", "reporting/reportstatistics/minimumDaysToPurgeFromDatabase");
    PURGE_DAYS = purgeDays == null ? "30" : purgeDays;
    String enabledrequestortypes = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RulesEngine", "reporting/reportstatistics/enabledRequestorTypes");
    ENABLED_REQUESTORS = StringUtils.isBlank(enabledrequestortypes) ? new ArrayList() : Arrays.asList(enabledrequestortypes.toUpperCase().split(","));
    
    gInstance = new ReportStatisticsImpl();
    
    ReportStatsCache = new ConcurrentHashMap(100);
    
    oLog = new LogHelper(ReportStatisticsImpl.class);
  }
  
  public static ReportStatisticsImpl getInstance()
  {
    return gInstance;
  }
  
  private ReportStatisticsImpl() {}
  
  public void addReportStats(ClipboardPage cp)
  {
    // Only the literal "false", in any case, stops collection; an unset value defaults to "true"
    // and any other text also leaves it on.
    if ((ENABLE_STATISTICS != null) && (ENABLE_STATISTICS.equalsIgnoreCase("false"))) {
      return;
    }
    // Skips a run only when all three hold: the page is not from the report viewer, the mode is
    // "embedded", and embedded collection is set to "false".
    if ((!cp.getBoolean("pyIsReportViewer")) && 
      (cp.getString("pxModeOfExecution").equals("embedded")) && (
      (ENABLE_STATISTICS_EMBEDDEDREPORTS != null) && (ENABLE_STATISTICS_EMBEDDEDREPORTS.equalsIgnoreCase("false")))) {
      return;
    }
    String requestorType = ((IPRThread)ThreadContainer.get()).getRequestor().getTypeName();
    // A blank requestor type, or an empty list, lets the call through; otherwise the type must
    // match a list entry exactly, and list entries are upper case.
    if ((!StringUtils.isBlank(requestorType)) && (!ENABLED_REQUESTORS.isEmpty()) && (!ENABLED_REQUESTORS.contains(requestorType))) {
      return;
    }
    // Snapshots every counter from the page into a new entry before the page is removed from the
    // clipboard.
    ReportInfoEntry reportInfo = new ReportInfoEntryImpl(cp.getString("pxCreateSystemID"), cp.getString("pxReportOperator"), cp.getString("pxReportInsKey"), cp.getString("pxSessionId"), cp.getString("pxObjClass"), cp.getDouble("pxExecutionTime"), cp.getInteger("pxReportExecutionCount"), cp.getInteger("pxErrorCount"), cp.getInteger("pxRowsRetrieved"), cp.getString("pxModeOfExecution"), cp.getString("pyClassName"), cp.getString("pyStreamName"));
    
    cp.removeFromClipboard();
    
    // Parts are joined with no separator, e.g. session "S1", system "N", key "K", mode "embedded"
    // gives "S1NKembedded".
    String key = reportInfo.getPxSessionId() + reportInfo.getPxCreateSystemID() + reportInfo.getPxReportInsKey() + reportInfo.getPxModeOfExecution();
    
    // Aggregate into an existing entry for the same key, if one is already cached
    cacheLock.readLock().lock();
    try
    {
    ConcurrentHashMap<String, ReportInfoEntry> tempMap = ReportStatsCache;
    // The first entry for a key is stored as is; later ones only add their counts to it. The lock
    // on the entry is needed because many threads can hold the read lock at once and update the
    // same entry.
    ReportInfoEntry repInfoEntry = tempMap.putIfAbsent(key, reportInfo);
    if (repInfoEntry != null) {
      synchronized (repInfoEntry)
      {
        repInfoEntry.addExecTime(reportInfo.getPxExecutionTime());
        repInfoEntry.addReportExecCount(reportInfo.getPxReportExecutionCount());
        repInfoEntry.addRowCount(reportInfo.getPxRowsRetrieved());
        repInfoEntry.addErrorCount(reportInfo.getPxErrorCount());
      }
    }
    }
    finally
    {
      cacheLock.readLock().unlock();
    }
    cp.removeFromClipboard();
    
    int cacheSize;
    try
    {
      // Parsed on every call; a bad value logs an error each time and uses 100.
      cacheSize = Integer.parseInt(CACHE_SIZE);
    }
    catch (NumberFormatException e)
    {
      cacheSize = 100;
      oLog.error("Using default value of 100 as reporting/reportstatistics/cachesize is not a number");
    }
    // Checked outside the lock, so the size is approximate. Every call made while the map is at or
    // above the threshold queues another batch activity, until a save swaps the map out.
    if (ReportStatsCache.size() >= cacheSize)
    {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Queuing an activity to save Report Statistics into Database within a new batch requestor ");
      }
      IPRThread thread = (IPRThread)ThreadContainer.get();
      thread.getRequestor().queueBatchActivity("Log-ReportStatistics", "pzSaveReportStatUsage", null, null, null, true);
    }
  }
  
  /**
   * Entries are removed from the shared view before they are written, so entries that fail to save
   * are not put back and are lost.
   */
  public void saveReportStats()
  {
    boolean hasErrors = false;
    ConcurrentHashMap<String, ReportInfoEntry> tempReportStatCache;
    cacheLock.writeLock().lock();
    try
    {
      // Returning here still releases the write lock through the finally block.
      if (ReportStatsCache.isEmpty()) {
        return;
      }
      // Swap in a fresh cache so new entries keep accumulating while the old ones are saved
      tempReportStatCache = ReportStatsCache;
      ReportStatsCache = new ConcurrentHashMap(100);
    }
    finally
    {
      cacheLock.writeLock().unlock();
    }
    
    if (oLog.isDebugEnabled()) {
      oLog.debug("Cache switch completed. Inserting records into DB");
    }
    IPRThread thread = (IPRThread)ThreadContainer.get();
    Database db = thread.getDatabase();
    
    // One page is reused for all rows; each loop pass overwrites every property before saving.
    ClipboardPage reportSatsPage = thread.createPage("Log-ReportStatistics", "");
    

    for (ReportInfoEntry element : tempReportStatCache.values())
    {
      reportSatsPage.putString("pxSessionId", element.getPxSessionId());
      reportSatsPage.putString("pxCreateSystemID", element.getPxCreateSystemID());
      reportSatsPage.putString("pxReportInsKey", element.getPxReportInsKey());
      // The timestamp is taken at save time, not at report run time, and it is this column that
      // the purge compares against.
      reportSatsPage.putString("pxCreateDateTime", ThreadContainer.get().getDateTimeUtils().getCurrentTimeStamp());
      reportSatsPage.putString("pxReportOperator", element.getPxReportOperator());
      reportSatsPage.putString("pxObjClass", element.getPxObjClass());
      reportSatsPage.putString("pxTotalElapsedTime", String.valueOf(element.getPxExecutionTime()));
      reportSatsPage.putString("pxReportExecutionCount", String.valueOf(element.getPxReportExecutionCount()));
      reportSatsPage.putString("pxErrorCount", String.valueOf(element.getPxErrorCount()));
      reportSatsPage.putString("pxRowsRetrieved", String.valueOf(element.getPxRowsRetrieved()));
      reportSatsPage.putString("pxModeOfExecution", String.valueOf(element.getPxModeOfExecution()));
      reportSatsPage.putString("pyClassName", String.valueOf(element.getPyClassName()));
      reportSatsPage.putString("pyStreamName", String.valueOf(element.getPyStreamName()));
      try
      {
        // A failed save is logged and the loop moves on to the next entry; hasErrors only affects
        // the closing log message.
        db.save(reportSatsPage, false, false);
        if (oLog.isDebugEnabled()) {
          oLog.debug("Record Saved in DB : " + reportSatsPage.toString());
        }
      }
      catch (DatabaseException e)
      {
        hasErrors = true;
        oLog.error("Failed to insert Report Statistics Data:  +" + reportSatsPage.toString(), e);
      }
    }
    // The shared page is removed once the loop ends, after the last save.
    reportSatsPage.removeFromClipboard();
    if (oLog.isDebugEnabled()) {
      if (hasErrors) {
        oLog.debug("Error occured while inserting records to DB");
      } else {
        oLog.info("Report Usage Statistics Records Inserted to DB Successfully");
      }
    }
    tempReportStatCache = null;
  }
  
  public void purgeReportStatsShutDown()
  {
    int purgeDays;
    try
    {
      // A non-numeric setting falls back to 30 days with an info message.
      purgeDays = Integer.parseInt(PURGE_DAYS);
    }
    catch (NumberFormatException e)
    {
      purgeDays = 30;
      oLog.info("Using default value of 30 as reporting/reportstatistics/minimumDaysToPurgeFromDatabase is not a number");
    }
    IPRThread aThreadCtxt = (IPRThread)ThreadContainer.get();
    Database aDb = aThreadCtxt.getDatabase();
    DatabaseTable adbTable = null;
    String adbName = null;
    try
    {
      // Errors in the table lookup are only logged; adbTable then stays null and adbName stays
      // null.
      adbTable = DataProviderBridge.get().getClassMap().getTableName("Log-ReportStatistics", (EngineDatabase)aDb);
    }
    catch (ConfigurationException ce)
    {
      oLog.error("Configuration Error occured while fetching the Log-ReporStatistics table name", ce);
    }
    catch (DatabaseException dbEx)
    {
      oLog.error("Error occured while fetching the Log-ReporStatistics table name", dbEx);
    }
    if (adbTable != null) {
      adbName = adbTable.getDBName();
    }
    DatabaseConnectionImpl conn = null;
    try
    {
      conn = (DatabaseConnectionImpl)((EngineDatabase)aDb).getConnectionStore().getConnection(adbName);
      SQLGenerator sqlGen = SQLSelector.getSQLGenerator((DatabaseInformationImpl)aDb.getDBInfo(adbName));
      // Deletes rows of the statistics class whose pxCreateDateTime is older than the day count,
      // which is passed as a string.
      sqlGen.purgeTableContainingClass(conn, "Log-ReportStatistics", "pxCreateDateTime", Integer.toString(purgeDays));
    }
    catch (DatabaseException dbEx)
    {
      oLog.error("Database Error occured while calling the  sppr_purge_table store proc", dbEx);
    }
    catch (SQLException sqlEx)
    {
      oLog.error("SQL Error occured while calling the  sppr_purge_table store proc", sqlEx);
    }
    finally {
      // The borrowed connection is returned even when the purge throws; it is skipped only if
      // borrowing itself failed.
      if (conn != null) {
        ((EngineDatabase)aDb).getConnectionStore().returnConnection(conn, adbName);
      }
    }
  }
  
  public void purgeReportStats()
  {
    // Both purge entry points run the same logic.
    purgeReportStatsShutDown();
  }
  
  public boolean isEnabledReportStats()
  {
    // Boolean.valueOf gives true only for "true", in any case; an unset setting defaults to
    // "true".
    return Boolean.valueOf(ENABLE_STATISTICS).booleanValue();
  }
}
