package com.lanritec.platform.logicaldatastore.id;

import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.id.QueryTargetInformation;

/**
 * Generates string IDs made of a caller-supplied prefix followed by a number. The number sequence
 * is kept separately for each prefix.
 */
public interface IDGenerator {
  String VERSION = "$Id:$";

  /**
   * Returns the prefix with the next number for that prefix appended.
   */
  String getID(String prefix, QueryTargetInformation queryTargetInformation);
  void registerListener(DataStoreListener dataStoreListener);

  /*
   * Attempts to prepare for reserved IDs for the specified prefix for simple ID generation. Takes
   * the last reserved ID for this prefix and attempts to perform the setup necessary for that case
   * type/prefix. Returns true if the prefix was prepared.
   */
  boolean prepareIdGenerationUpgradeInternal(
      String prefix, long lastReservedId, QueryTargetInformation queryTargetInformation);
}
