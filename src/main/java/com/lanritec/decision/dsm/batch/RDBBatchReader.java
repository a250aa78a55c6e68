package com.lanritec.decision.dsm.batch;

import com.lanritec.decision.dsm.strategy.clipboard.DSMPegaAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RDBListSpecification;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * The RDB implementation to read data for a batch run
 */
public final class RDBBatchReader implements BatchReader
{
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: RDBBatchReader.java 0 2019-10-10 14:59:39Z - $");
  
  private final String recordClass;
  private final DSMPegaAPI pega;
  private ResultSetIterator resultSetIterator;
  
  /**
   * Constructor
   * @param sql SQL to get the records
   * @param recordClass The record class to convert recods into
   */
  public RDBBatchReader(String sql, String recordClass)
  {
    this.recordClass = recordClass;
    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    this.pega = new DSMPegaAPI((PegaAPI) tools);
    
    // A pyMaxRecords of "0" lifts the row limit, so the query returns every matching row.
    ClipboardPage query = tools.createPage("Code-Pega-List", "");
    // we want all records
    query.putString("pyMaxRecords", "0");
    PegaDatabase db = (PegaDatabase) tools.getDatabase();
    RDBListSpecification listSpec;
    try
    {
      listSpec = db.createRDBListSpec(sql, query);
    }
    catch (DatabaseException e)
    {
      throw new PRRuntimeException("Cannot create rdb list specification for sql batch execution. SQL=" + sql, e);
    }
    ResultSetPackager resultSetPackager = listSpec.getResultSetPackager();
    try
    {
      db.list(listSpec, resultSetPackager, true);
    }
    catch (DatabaseException e)
    {
      // If listing fails, the packager is closed, and any close error is dropped so the listing
      // error is the one reported.
      try
      {
        resultSetPackager.close();
      }
      catch (DatabaseException ignore) { /*let the other exception win this time */}
      throw new PRRuntimeException("Cannot list the database", e);
    }
    try
    {
      this.resultSetIterator = resultSetPackager.getResults();
    }
    catch (DatabaseException e)
    {
      try
      {
        resultSetPackager.close();
      }
      catch (DatabaseException ignore) { /*let the other exception win this time */}
      throw new PRRuntimeException("Cannot get the result list iterator", e);
    }
  }
  
  /**
   * Summary          : Returns true if there is another record to read.
   * @return true if another record to read
   */
  @Override
  public boolean hasNext()
  {
    // This does not release the iterator at the end; callers must still call release().
    return resultSetIterator.hasNext();
  }
  
  /**
   * Summary          : Returns the next record.
   * @return the next pega object
   */
  @Override
  public ClipboardPage next()
  {
    try
    {
      return convertToPage(this.resultSetIterator.next(), this.recordClass);
    }
    catch (DatabaseException e)
    {
      throw new PRRuntimeException("Cannot get the next record for batch iterator", e);
    }
  }
  
  /** 
   * Release the batch reader. Call this method 
   * to release all resources 
   */
  @Override
  public void release()
  {
    // The iterator is null only if the constructor threw before assigning it.
    if (this.resultSetIterator != null)
      this.resultSetIterator.close();
  }

  @Override
  public void remove()
  {
    throw new UnsupportedOperationException("RDBBatchIterator does not support remove");
  }
  
  private ClipboardPage convertToPage(StringMap map, String className)
  {
    ClipboardPage page = this.pega.createPage(className, "");
    for (Object key : map.keySet())
    {
      // Every column becomes a string property named after its key, whatever the column's database
      // type.
      page.putString((String) key, map.getString((String) key)); 
    }
    return page;
  }
}
