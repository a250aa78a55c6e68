/*
 * Fans each batch call out to a list of writers, so one record stream can reach several targets:
 * addBatch, executeBatch and release each loop over the writers in list order. The list is kept by
 * reference as given.
 */
package com.lanritec.decision.dsm.batch;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;

/**
 * Class Description    : Composite writer
 */
public final class CompositeBatchWriter implements BatchWriter
{
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: CompositeBatchWriter.java 0 2019-10-10 14:59:39Z - $");

  List<BatchWriter> writers;
  
  /**
   * Constructor
   * @param writers list of BatchWriter
   */
  public CompositeBatchWriter(List<BatchWriter> writers)
  {
    this.writers = writers;   
  }

  @Override
  public void addBatch(ClipboardPage record) throws PRRuntimeException, DatabaseException
  {
    // If one writer throws, the loop stops and later writers in the list get no call for that
    // record.
    for (BatchWriter writer : this.writers) 
    {
      writer.addBatch(record);
    }
  }
   

  @Override
  public void executeBatch() throws PRRuntimeException, DatabaseException
  {
    for (BatchWriter writer : this.writers) 
    {
      writer.executeBatch();
    }
  }

  @Override
  public void release()
  {
    // An exception from one writer's release ends the loop before later writers are reached.
    for (BatchWriter writer : this.writers) 
    {
      writer.release();
    }
  }
 
}
