package com.lanritec.decision.dsm.batch;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * This is factory class for {@link BatchReader}s.
 */
public class BatchReaders
{
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: BatchReaders.java 0 2019-10-10 14:59:39Z - $");
  
  /**
   * Get a batch {@link BatchReader} over the records
   * @param sql The sql query to execute
   * @param recordClass The record class of the results
   * @return The {@link BatchReader} to iterate
   */
  public static BatchReader newRDBBatchRaader(String sql, String recordClass)
  {
    return new RDBBatchReader(sql, recordClass);
  }
  
  /**
   * Get a batch {@link  BatchReader} over a data collection
   * @param dataCollection The data collection to read from
   * @return The {@link BatchReader} to iterate
   */
  public static BatchReader newDataCollectionBatchReader(ClipboardPage dataCollection)
  {
    return newDataCollectionBatchReader(dataCollection, null);
  }
  
  /**
   * Get a batch {@link  BatchReader} over a data collection
   * @param dataCollection The data collection to read from
   * @param mainPage the initial page
   * @return The {@link BatchReader} to iterate
   */
  public static BatchReader newDataCollectionBatchReader(ClipboardPage dataCollection, ClipboardPage mainPage)
  {
    // Every call throws, so data-collection readers cannot be obtained through this factory.
    throw new UnsupportedOperationException();
  }
}
