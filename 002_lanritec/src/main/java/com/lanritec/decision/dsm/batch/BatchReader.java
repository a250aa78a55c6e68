package com.lanritec.decision.dsm.batch;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Iterator;

/**
 * The interface to read data for a batch run
 */
public interface BatchReader extends Iterator<ClipboardPage>
{
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: BatchReader.java 0 2019-10-10 14:59:39Z - $");

  /**
   * Get the next result from the batch reader
   * @return The next record as a page.
   */
  @Override
  public ClipboardPage next();
  
  /** 
   * Release the batch reader. Call this method 
   * to release all resources 
   */
  public void release();
}
