package com.lanritec.belvarex.priv.runtime;

/**
 * Minimal interface for handling DataSync requests.
 * 
 */
public interface IDataSyncHandler
{
  /**
   * Handler that runs one data sync request from start to finish.
   */
  static final String COPYRIGHT = "Copyright (c) 2018  Example Software Inc.";
  static final String VERSION = "$Id:$";

  /**
   * Execute a full process of running the DataSync.
   */
  public void handle();
}
