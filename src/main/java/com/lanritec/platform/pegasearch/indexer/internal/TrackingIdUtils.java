package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

public class TrackingIdUtils {
  
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Every tracking id is the caller's prefix followed by this separator and a suffix.
   */
  private static final String SEPARATOR = "-";
  

  /**
   * 
   * @param trackingId random prefix - unique per service request execution.
   * @return tracking id - non structured String
   */
  public static String trackingIdForDummyDocument(String trackingId) {
    // Suffix "d" marks the dummy document; for example prefix "abc" gives "abc-d".
    return new StringBuilder().append(trackingId).append(SEPARATOR).append("d").toString();
  }

  /**
   * 
   * @param trackingId random prefix - unique per service request execution.
   * @return tracking id - non structured String
   */
  public static String trackingIdForPoisonDocument(String trackingId) {
    // Suffix "p" marks the poison document; for example prefix "abc" gives "abc-p".
    return new StringBuilder().append(trackingId).append(SEPARATOR).append("p").toString();
  }

  /**
   * For indexing service logging
   * 
   * @param trackingId random prefix - unique per service request execution.
   * @return tracking id - non structured String
   */
  public static String trackingIdWithClassCounter(String trackingId, int classCounter) {
    // With prefix "abc" and counter 3 this gives "abc-3", the same form as the bulk counter
    // variant, so the two cannot be told apart by the id alone.
    return trackingId + SEPARATOR + classCounter;
  }

  /**
   * 
   * @param trackingId random prefix - unique per service request execution.
   * @return tracking id - non structured String
   */
  public static String trackingIdWithBulkCounter(String trackingId, int bulkCounter) {
    return trackingId + SEPARATOR + bulkCounter;
  }


}
