/*
 * Captures the operation, one key set and two features, and supplies both strategies of
 * DatabaseOperationsUtil.DatabaseOperationLogic: a blob read and a native SQL read. Both push
 * matching pages into the subscriber they are given. Only the exposed path passes the metrics
 * feature's metrics on.
 */
package com.lanritec.dsm.dnode.impl.dataset.database;

import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.dataset.operation.features.MetricsFeature;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataset.database.features.NativeSQLFeature;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.dsm.dnode.util.DatabaseAPIUtils;

import java.util.Collections;

/**
 * The read by one set of keys of {@link DatabaseBrowseByKeysOperation}: from the class's blob, or by a query over
 * its exposed columns with the operation's projections, every record whose key properties equal the keys.
 */
class DatabaseBrowseByKeysOperationClosure implements DatabaseOperationsUtil.DatabaseOperationLogic<ClipboardPage> {

  private final DatabaseBrowseByKeysOperation operation;
  private final MetricsFeature metricsFeature;
  private final LookupKeys keys;
  private final NativeSQLFeature nativeSQLFeature;

  DatabaseBrowseByKeysOperationClosure(DatabaseBrowseByKeysOperation operation, MetricsFeature metricsFeature,
      LookupKeys keys, NativeSQLFeature nativeSQLFeature) {
    this.operation = operation;
    this.metricsFeature = metricsFeature;
    this.keys = keys;
    this.nativeSQLFeature = nativeSQLFeature;
  }

  @Override
  public void executeBlobLogic(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber) {
    // The blob path receives the class name, the keys and an empty map as its last argument, and
    // no metrics.
    DatabaseOperationsUtil.readBlob(tools, DatabaseBrowseByKeysOperation.access$000(operation), subscriber, keys,
        Collections.emptyMap());
  }

  @Override
  public void executeExposedLogic(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber) {
    String className = DatabaseBrowseByKeysOperation.access$000(operation);
    // The builder comes from the native SQL feature; the where conditions are added to it next.
    NativeSQLBuilder query = nativeSQLFeature.getNativeSQLBuilder(tools, DatabaseBrowseByKeysOperation.access$100(operation));
    // Key properties are mapped to the class's column names before the conditions are built;
    // setWhereConditions returns the builder that is used from here on.
    query = DatabaseAPIUtils.setWhereConditions(query, keys, DatabaseAPIUtils.getPropertyToColumnMap(tools, className));
    // Reads with the util's ALL_RECORDS and DEFAULT_BATCH_SIZE settings and reports to the metrics
    // feature's metrics.
    DatabaseOperationsUtil.readFromDatabase(tools, subscriber, query, className, DatabaseOperationsUtil.ALL_RECORDS,
        DatabaseOperationsUtil.DEFAULT_BATCH_SIZE, metricsFeature.getMetrics());
  }
}
