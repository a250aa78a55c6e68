package com.lanritec.belvarex.pub.presence;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The interface PresenceDistributedRecordProcessor is used to provide a callback for processing the presence user records
 */
public interface PresenceDistributedRecordProcessor
{
  public static final String VERSION = ModuleVersion.register("$Id: PresenceDistributedRecordProcessor.java 0 2019-10-10 14:59:55Z - $");

  /**
   * Process the given user presence record.
   * 
   * @param aRecord
   *          the PresenceRecord instance to be processed
   * 
   * @return the return code to indicate whether to continue to process more records or stop.
   */
  <T extends PresenceRecord> boolean process(T aRecord);
}
