package com.lanritec.decision.dsm.batch;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Writes the records of a batch run. Records are added with
 * {@link #addBatch(ClipboardPage)}; once completed, {@link #executeBatch()}
 * sends them on. 
 */
public interface BatchWriter 
{ 
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: BatchWriter.java 0 2019-10-10 14:59:39Z - $");
  
  /**
   * Adds anoter record to execute in a batch 
   * @param record Adds the page to make a batch of
   * @throws DatabaseException Lets the exception percolate up. 
   */
  public void addBatch(ClipboardPage record) throws DatabaseException;
  
  /**
   * Execute the batch
   * @throws DatabaseException Lets the exception percolate up. 
   */
  public void executeBatch() throws DatabaseException;
  
  /**
   * Release any resources batch writer needs to release. 
   */
  public void release();  
}
