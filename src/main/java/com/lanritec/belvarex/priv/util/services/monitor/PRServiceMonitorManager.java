package com.lanritec.belvarex.priv.util.services.monitor;

/**
 * 
 * INTERNAL USE ONLY.  THIS INTERFACE IS NOT PART OF R2R.
 * 
 * This interface is used internally to save and purge service monitor data.
 * 
 */
public interface PRServiceMonitorManager
{
   /** The copyright */
   public static final String COPYRIGHT =  "Copyright (c) 2017  Acme Software Ltd.";

  // Revision history
  /** The version */
  public static final String VERSION = "$Id: PRServiceMonitorManager.java 0 2019-10-10 14:59:52Z - $";

  /** 
   * The filters that can be applied when purging records.
   */
  public static enum PurgeType { PACKAGE, SERVICE_INS_ID, SERVICE_INS_KEY, AGE }
  
  
  /**
   * Saves the specified monitor data.
   * @param data the data to save
   */
  void save(PRServiceMonitorData data);
  
  
  /**
   * Purges records from the datatable (for instance if the user decided not to monitor anymore).
   * @param type The type of filter to apply.
   * @param value The value to use with the filter
   */
  void purge(PurgeType type, String value);

}
