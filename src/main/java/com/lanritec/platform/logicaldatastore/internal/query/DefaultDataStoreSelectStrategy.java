/*
 * Accepts only those physical executors whose data store ID matches the one fixed at construction.
 */
package com.lanritec.platform.logicaldatastore.internal.query;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;

class DefaultDataStoreSelectStrategy implements DataStoreSelectStrategy {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PhysicalQueryExecutor.DataStoreID dataStoreID;

  DefaultDataStoreSelectStrategy(PhysicalQueryExecutor.DataStoreID dataStoreID) {
    this.dataStoreID = Preconditions.checkNotNull(dataStoreID);
  }

  @Override
  public boolean accept(PhysicalQueryExecutor physicalQueryExecutor) {
    // A reference comparison is enough because DataStoreID values are enum constants, and a null
    // ID from the executor just fails the match.
    return dataStoreID == physicalQueryExecutor.getDataStoreID();
  }

}
