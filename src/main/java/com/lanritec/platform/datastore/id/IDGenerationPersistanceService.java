/*
 * Declares the storage operations ID generation uses: reserving a batch of IDs for a prefix
 * against a target table, registering a data store listener, and preparing a prefix for upgrade
 * from a last assigned ID.
 */
package com.lanritec.platform.datastore.id;

import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.connection.Connection;

/**
 * Persistence operations used by ID generation.
 */
public interface IDGenerationPersistanceService {
  long reserveBatch(String prefix, Connection connection, QueryTargetInformation queryTargetInformation, long batchSize);
  void registerListener(DataStoreListener dataStoreListener);
  boolean prepareCaseTypeForUpgrade(String prefix, long lastAssignedID, Connection connection, QueryTargetInformation queryTargetInformation);
}
