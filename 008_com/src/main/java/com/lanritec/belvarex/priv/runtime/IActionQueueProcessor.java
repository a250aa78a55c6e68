package com.lanritec.belvarex.priv.runtime;

import java.util.Iterator;

/**
 * Process action queue items as part of an open DataSyncContext.
 */
public interface IActionQueueProcessor
{
  /**
   * Version string is not registered with ModuleVersion here.
   */
  static final String VERSION = "$Id:$";

  /**
   * Called with an open data sync context; the iterator supplies the queued actions to run.
   */
  void process(IDataSyncContext aContext, Iterator<IAction> aqueueItems);
}
