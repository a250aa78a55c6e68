package com.lanritec.belvarex.generation.internal.vtable.dao.impl;

import com.lanritec.belvarex.generation.internal.vtable.dao.CacheQueryListener;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is intended to fix up database rows that have 0 checksums. While a query runs, it records, per table,
 * the classes of the rows that have a zero checksum. Then for each table it selects batches of rules of those
 * classes and writes the updated checksums back to the database.
 * <p><br>
 * This will go until there are no more rows that are missing checksums.</p>
 */
public class ChecksumBatchDriver implements CacheQueryListener<VirtualTableCacheDataAccessor>
{
  private static final String VERSION = ModuleVersion.register("$Id: ChecksumBatchDriver.java 115074 2014-12-02 17:56:05Z DevUserTwo $");

  public static LogHelper oLog = new LogHelper("com.lanritec.belvarex.generation.internal.vtable.dao.ChecksumBatchDriver");

  /** Qualified table name to the classes that have rows with missing checksums in that table */
  private Map<String, Set<String>> mMissingChecksums = new HashMap<String, Set<String>>();

  /** VTable configuration */
  private VirtualTableConfig mConfig;

  /** Table locator for the rule tables */
  private final VirtualTableDbTableLocator mTableLocator;

  /** Batch size */
  private int mMaxRows;

  /**
   * Constructor
   * @param aConfig
   * @param aTableLocator
   */
  public ChecksumBatchDriver(VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator)
  {
    // This is the largest number of rows each select returns and each update writes. It is read
    // once, when the driver is built.
    mMaxRows = aConfig.getChecksumBatchSize();
    mConfig = aConfig;
    mTableLocator = aTableLocator;
  }

  /**
   * Fix the checksums in the rule tables.
   * @param aThread
   */
  public void fixChecksums(IPRThread aThread)
  {
    // The count is the number of distinct tables that had at least one zero-checksum row, not the
    // number of rows.
    oLog.infoForced("Fixing checksums in %d tables", mMissingChecksums.size());

    for(Map.Entry<String, Set<String>> entry : mMissingChecksums.entrySet())
    {
      // Create the query collector and select. 
      ChecksumUpdateCollector collector = new ChecksumUpdateCollector();
      Set<String> classes = entry.getValue();
      String tableName = entry.getKey();
      // The selector is built once per table and re-queried after each update. Each query only
      // returns rows that still have a zero checksum among the recorded classes.
      ChecksumBatchSelect<List<ChecksumData>> selector = new ChecksumBatchSelect<List<ChecksumData>>(collector, mConfig, mTableLocator, tableName, classes, mMaxRows);

      // Get a first batch of rules
      List<ChecksumData> rulesToBeUpdated = selector.query(aThread);

      // One updater per table is reused across every batch for that table.
      ChecksumBatchUpdater updater = new ChecksumBatchUpdater(mConfig, tableName);
      // The loop ends only when a select comes back empty. If an update leaves rows at zero, the
      // same rows are selected again and the loop never ends.
      while(!rulesToBeUpdated.isEmpty())
      {
        oLog.infoForced("Updating %d rules across %d classes in table %s", rulesToBeUpdated.size(), classes.size(), tableName);
        updater.update(aThread, rulesToBeUpdated);
        // The collector's list is cleared before the next select, so each batch holds only freshly
        // fetched rows.
        collector.mUpdates.clear();
        rulesToBeUpdated = selector.query(aThread);
      }
    }

    oLog.infoForced("Checksums have been fixed");
  }

  /**
   * Called for each row fetched; records the row's class under its table if the row has a zero checksum.
   */
  public void notify(VirtualTableCacheDataAccessor aAccessor, String aQualifiedTableName)
  {
    // A failure to read one row is logged and skipped, so it never aborts the load query that is
    // calling this listener.
    try
    {
      // Do we have a zero checksum for this entry? If so then append to the missing list
      if (aAccessor.getChecksum() == 0)
      {
        Set<String> classNames = mMissingChecksums.get(aQualifiedTableName);
        if (classNames == null)
          mMissingChecksums.put(aQualifiedTableName, classNames = new HashSet<String>());
        
        classNames.add(aAccessor.getInstanceClass());
      }
    }
    catch (Exception e)
    {
      oLog.warn("Unable to check row for missing checksum", e);
    }
  }

  /**
   * Do we have any tables that had rows with missing checksums.
   * @return <b>true</b> if we have missing checksums, <b>false</b> otherwise
   */
  public boolean hasMissingChecksums()
  {
    // This is true once any row with a zero checksum has been seen, in any table.
    return mMissingChecksums.size() > 0;
  }
}
