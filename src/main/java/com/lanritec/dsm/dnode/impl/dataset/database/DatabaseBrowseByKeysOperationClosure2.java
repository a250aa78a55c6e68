/*
 * Counterpart of the single-key closure for a collection of key sets. The blob path loops over the
 * sets and feeds every read through one relay subscriber that forwards only records and errors to
 * the caller. The exposed path builds a single query from the whole collection. No state changes
 * after construction.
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

import java.util.Collection;
import java.util.Collections;

/**
 * The read by many sets of keys of {@link DatabaseBrowseByKeysOperation}: from the blob one read per set of keys,
 * or one query over the exposed columns whose conditions take any of the sets.
 */
class DatabaseBrowseByKeysOperationClosure2 implements DatabaseOperationsUtil.DatabaseOperationLogic<ClipboardPage> {

  private final DatabaseBrowseByKeysOperation operation;
  private final Collection<LookupKeys> lookupKeys;
  private final NativeSQLFeature nativeSQLFeature;
  private final MetricsFeature metricsFeature;

  DatabaseBrowseByKeysOperationClosure2(DatabaseBrowseByKeysOperation operation, Collection<LookupKeys> lookupKeys,
      NativeSQLFeature nativeSQLFeature, MetricsFeature metricsFeature) {
    this.operation = operation;
    this.lookupKeys = lookupKeys;
    this.nativeSQLFeature = nativeSQLFeature;
    this.metricsFeature = metricsFeature;
  }

  @Override
  public void executeBlobLogic(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber) {
    String className = DatabaseBrowseByKeysOperation.access$000(operation);
    // Each read completes its own subscriber; the caller's subscriber is completed once, after the last read.
    DataSubscriber<ClipboardPage> records = new DataSubscriber<ClipboardPage>() {
      @Override
      public void onNext(PublicAPI tools, ClipboardPage next) {
        // Records from every read pass straight through to the caller's subscriber.
        subscriber.onNext(tools, next);
      }

      @Override
      public void onError(PublicAPI tools, Throwable t) {
        // Errors are forwarded as they are; the loop below stops only when the caller is no longer
        // subscribed.
        subscriber.onError(tools, t);
      }
    };
    for (LookupKeys keys : lookupKeys) {
      // Checked before each read, so an unsubscribe partway through skips the remaining sets; an
      // empty collection reads nothing.
      if (!subscriber.isSubscribed()) {
        break;
      }
      // Each set gets its own blob read, so a key set listed twice is read twice.
      DatabaseOperationsUtil.readBlob(tools, className, records, keys, Collections.emptyMap());
    }
  }

  @Override
  public void executeExposedLogic(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber) {
    String className = DatabaseBrowseByKeysOperation.access$000(operation);
    NativeSQLBuilder query = nativeSQLFeature.getNativeSQLBuilder(tools, DatabaseBrowseByKeysOperation.access$100(operation));
    // The collection overload takes every set at once; unlike the blob path, an unsubscribe cannot
    // skip individual sets here.
    query = DatabaseAPIUtils.setWhereConditions(query, lookupKeys, DatabaseAPIUtils.getPropertyToColumnMap(tools, className));
    DatabaseOperationsUtil.readFromDatabase(tools, subscriber, query, className, DatabaseOperationsUtil.ALL_RECORDS,
        DatabaseOperationsUtil.DEFAULT_BATCH_SIZE, metricsFeature.getMetrics());
  }
}
