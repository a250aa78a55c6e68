/*
 * Defers saves on the thread's database and commits them together. The constructor puts the
 * database into batch mode and keeps the earlier mode, addBatch defers each page, executeBatch
 * commits the deferred pages, and release puts the earlier mode back, so release belongs after the
 * last commit.
 */
package com.lanritec.decision.dsm.batch;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * A {@link BatchWriter} that saves results using PegaDatabase.saveDeferred(). 
 */
public class ObjSaveBatchWriter implements BatchWriter
{
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: ObjSaveBatchWriter.java 0 2019-10-10 14:59:39Z - $");

  private final PegaDatabase database;
  // batch mode setting to restore on release
  private boolean wasInBatch;   
  
  /**
   * Constructor
   * @throws DatabaseException If we can't set the database mode
   */
  public ObjSaveBatchWriter() throws DatabaseException
  {
    this.database = (PegaDatabase) ThreadContainer.get().getPublicAPI().getDatabase();
    // The value returned here is the mode in force before the switch, which release restores.
    wasInBatch = this.database.setIsBatchMode(true);  
  }
  
  @Override
  public void addBatch(ClipboardPage page) throws DatabaseException
  {
    this.database.saveDeferred(page, true, false); 
  }

  @Override
  public void executeBatch() throws DatabaseException
  {
    this.database.commitBatch();  
  }

  @Override
  public void release()
  {
    try
    {
      this.database.setIsBatchMode(wasInBatch);
    }
    catch (DatabaseException e)
    {
      // The checked database error is wrapped unchecked because release declares no checked
      // exception.
      throw new PRRuntimeException("Can't reset database batch mode", e);
    }
  }
}
