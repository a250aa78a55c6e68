package com.lanritec.belvarex.priv.util.services.monitor;

/**
 * 
 * INTERNAL USE ONLY.  THIS INTERFACE IS NOT PART OF R2R.
 * 
 * This interface is used internally to mark service monitor data that is saved.
 * 
 */
public interface PRServiceMonitorData
{
   /** The copyright */
   public static final String COPYRIGHT =  "Copyright (c) 2017  Acme Software Ltd.";

  // Revision history
  /** The version */
  public static final String VERSION = "$Id: PRServiceMonitorData.java 0 2019-10-10 14:59:52Z - $";

}
