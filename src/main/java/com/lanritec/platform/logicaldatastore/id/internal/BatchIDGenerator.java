package com.lanritec.platform.logicaldatastore.id.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.id.IDGenerationPersistanceService;
import com.lanritec.platform.datastore.id.QueryTargetInformation;
import com.lanritec.platform.logicaldatastore.connection.ConnectionBroker;
import com.lanritec.platform.logicaldatastore.id.IDGenerator;

import java.util.HashMap;
import java.util.Map;

/**
 * A single instance shares the in-memory batches for every prefix, so all callers draw from the
 * same batches.
 */
@Singleton
public class BatchIDGenerator implements IDGenerator {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  static final LogHelper oLog = new LogHelper(BatchIDGenerator.class);

  private final IDGenerationPersistanceService dbPersistentService;
  private final ConnectionBroker connectionBroker;
  // Map to hold the in-memory copies of the current batch for each prefix
  private final Map<String, CurrentID> idMap;
  private final IDGeneratorSettings idGeneratorSettings;

  @Inject
  public BatchIDGenerator(
      IDGenerationPersistanceService dbPersistentService,
      ConnectionBroker connectionBroker,
      IDGeneratorSettings idGeneratorSettings) {
    this.idMap = new HashMap<>();
    this.dbPersistentService = dbPersistentService;
    this.connectionBroker = connectionBroker;
    this.idGeneratorSettings = idGeneratorSettings;
  }

  /**
   * Return the next ID for a given prefix. The batch size setting for the prefix defines the number of
   * IDs to prepare in a batch. Once that batch is prepared, the IDs can be provided until the batch
   * is exhausted. When it is, a new batch is prepared and the process begins again.
   */
  @Override
  public synchronized String getID(
      String prefix, QueryTargetInformation queryTargetInformation) {

    // A blank prefix is rejected before any database work or batch reservation happens.
    if (StringUtils.isBlank(prefix)) {
      throw new IllegalArgumentException("Prefix must be provided to generate an ID");
    }

    CurrentID id = getOrCreateCurrentID(prefix, queryTargetInformation);

    return prefix + id.lastIDProvided;
  }

  @Override
  public void registerListener(DataStoreListener dataStoreListener) {
    dbPersistentService.registerListener(dataStoreListener);    
  }

  /**
   * Opens its own connection and closes it afterwards. It does not touch the in-memory batches.
   */
  @Override
  public boolean prepareIdGenerationUpgradeInternal(String prefix, long lastReservedId, QueryTargetInformation queryTargetInformation) {
    try (Connection conn = connectionBroker.getConnection(queryTargetInformation.getDatabaseName(), DataSourcePurpose.STANDARD)) {
      return dbPersistentService.prepareCaseTypeForUpgrade(prefix, lastReservedId, conn, queryTargetInformation);
    }
  }

  /**
   * Advances the number for the prefix and returns the batch holding it. The caller must hold the
   * getID lock.
   */
  private CurrentID getOrCreateCurrentID(String prefix, QueryTargetInformation queryTargetInformation) {
    CurrentID id = idMap.get(prefix);

    // Uses ">=" so the final number of a batch, currentMaximumIDValue itself, is still handed out.
    // The next call after that reserves a new batch.
    if ((id == null) || (id.lastIDProvided >= id.currentMaximumIDValue)) {
      // previous batch exhausted, or batch has not yet been fetched from DB
      id = createNextBatchOfIDs(prefix, queryTargetInformation, id);
    } else {
      id.lastIDProvided++;
    }

    return id;
  }

  /**
   * Reserves a fresh batch in the database and replaces the in-memory entry for the prefix. The
   * first number of the new batch counts as already provided.
   */
  private CurrentID createNextBatchOfIDs(
      String prefix, QueryTargetInformation queryTargetInformation, CurrentID currentId) {

    long batchSize = idGeneratorSettings.getBatchSize(prefix);

    // Connect to the database and reserve enough IDs to fill a full batch of IDs, set the
    // starting ID and maximum ID for this batch in the idMap
    // the ID associated with the end of the reserved batch
    long finalIDInNewBatch;
    // The connection is released even if the reservation throws. In that case the old map entry
    // stays as it was.
    try (Connection conn = connectionBroker.getConnection(queryTargetInformation.getDatabaseName(), DataSourcePurpose.STANDARD)) {
      finalIDInNewBatch = dbPersistentService.reserveBatch(prefix, conn, queryTargetInformation, batchSize);
    }

    // Safety check: the reserved ID should never move backwards; log it if it did.
    if (currentId!=null && finalIDInNewBatch < currentId.currentMaximumIDValue) {
      oLog.error("PyreservedID was changed from [%d] to a lower value [%d]", currentId.currentMaximumIDValue, finalIDInNewBatch);
    }

    // fill in the idMap
    CurrentID id = new CurrentID();
    // reserveBatch returns the last number of the reserved range. For example, a final ID of 5000
    // with a batch size of 1000 makes the batch run from 4001 to 5000.
    id.lastIDProvided = finalIDInNewBatch - batchSize + 1;
    id.currentMaximumIDValue = finalIDInNewBatch;
    idMap.put(prefix, id);
    return id;
  }

  private class CurrentID {
    long lastIDProvided;
    long currentMaximumIDValue;
  }
}
