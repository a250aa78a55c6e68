/*
 * Builds read operations for a database-backed data set that look up records by key values, either
 * one key set at a time or a whole batch in one query. Each read picks up the native SQL and
 * metrics features registered in the constructor and hands a closure object to
 * DatabaseOperationsUtil. That utility then runs the closure's exposed or blob path when a
 * subscriber attaches. Projections narrow the selected properties and are fixed per instance, so
 * withProjections and withParameters return a new operation rather than changing this one.
 */
package com.lanritec.dsm.dnode.impl.dataset.database;

import com.google.common.collect.Iterables;
import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseByKeysOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.features.MetricsFeature;
import com.lanritec.dsm.dnode.api.metrics.PerformanceMetrics;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.impl.dataset.database.features.DatabaseNativeSQLFeature;
import com.lanritec.dsm.dnode.impl.dataset.database.features.NativeSQLFeature;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link BrowseByKeysOperation} for database data sets
 */
public class DatabaseBrowseByKeysOperation extends BrowseByKeysOperation {

  private static final Logger log = LoggerFactory
          .getLogger(DatabaseBrowseByKeysOperation.class);
  private static final int ALL_RECORDS = 0;
  private static final int DEFAULT_BATCH_SIZE = 250;

  private final String className;
  private final String[] projections;

  /**
   * With no projections, an empty array is passed, which the delegated constructor stores as is.
   */
  public DatabaseBrowseByKeysOperation(final String className, final List<String> keyProperties) {
    this(className, keyProperties, new String[0]);
  }

  /**
   * Every instance registers a native SQL feature for its class and a metrics feature with
   * non-measuring metrics, so the feature(...).get() calls in the read methods find both present.
   */
  public DatabaseBrowseByKeysOperation(final String className, final List<String> keyProperties, final String... projections) {
    super(keyProperties);
    this.className = className;
    this.projections = projections;
    addFeature(new DatabaseNativeSQLFeature(className));
    addFeature(new MetricsFeature(PerformanceMetrics.NonMeasuringMetrics.INSTANCE));
  }

  @Override
  public DataObservable<ClipboardPage> readByKeys(final LookupKeys keys) {
    if (log.isDebugEnabled()) {
      log.debug("Will perform database read by single key operation [{}]", keys);
    }
    // The force flag from the native SQL feature is passed on, so the exposed path can be chosen
    // even when the class is not mapped to an external table.
    NativeSQLFeature nativeSQLFeature = feature(NativeSQLFeature.class).get();
    MetricsFeature metricsFeature = feature(MetricsFeature.class).get();
    return DatabaseOperationsUtil.observableForDatabaseOperation(new DatabaseBrowseByKeysOperationClosure(this,
            metricsFeature, keys, nativeSQLFeature), className, nativeSQLFeature.forceExposedLogic());
  }

  @Override
  public DataObservable<ClipboardPage> readByMultipleKeys(final Collection<LookupKeys> lookupKeys) {
    if (log.isDebugEnabled()) {
      log.debug("Will perform database read by multiple keys operation [{}]", lookupKeys);
    }
    // An empty collection yields null here and returns an empty observable, so no database work is
    // done for zero keys.
    final LookupKeys oneKeys = Iterables.getFirst(lookupKeys, null);

    if (oneKeys != null) {
      NativeSQLFeature nativeSQLFeature = feature(NativeSQLFeature.class).get();
      final MetricsFeature metricsFeature = feature(MetricsFeature.class).get();
      return DatabaseOperationsUtil.observableForDatabaseOperation(new DatabaseBrowseByKeysOperationClosure2(this,
              lookupKeys, nativeSQLFeature, metricsFeature), className, nativeSQLFeature.forceExposedLogic());
    } else {
      return DataObservables.empty();
    }

  }

  @Override
  public boolean isOptimiziedForMultipleKeys() {
    return true;
  }

  @Override
  public DatabaseBrowseByKeysOperation withProjections(final String... propertiesToSelect) {
    // The copy gets fresh default features from the constructor, and this operation's current
    // metrics feature is then added to it.
    DatabaseBrowseByKeysOperation databaseBrowseByKeysOperation = new DatabaseBrowseByKeysOperation(this.className, getKeyProperties(), propertiesToSelect);
    databaseBrowseByKeysOperation.addFeature(feature(MetricsFeature.class).get());
    return databaseBrowseByKeysOperation;
  }

  @Override
  public BrowseByKeysOperation withParameters(final ClipboardPage parameters) {
    // The property is read from index 1 to size inclusive; for a list of size 2, indexes 1 and 2
    // become the projections. Without the property, the superclass handles the parameters.
    ClipboardProperty projectionPropertiesProperty = parameters.getIfPresent("pyProjectionProperties");
    if (projectionPropertiesProperty != null) {
      List<String> properties = new ArrayList<>();
      for (int i = 1; i <= projectionPropertiesProperty.size(); i++) {
        properties.add(projectionPropertiesProperty.getStringValue(i));
      }
      return this.withProjections(properties.toArray(new String[properties.size()]));
    }
    return super.withParameters(parameters);
  }

  /**
   * Package-level read access to the class name of a given operation.
   */
  static String access$000(DatabaseBrowseByKeysOperation operation) {
    return operation.className;
  }

  /**
   * Package-level read access to the projections array of a given operation, returned without
   * copying.
   */
  static String[] access$100(DatabaseBrowseByKeysOperation operation) {
    return operation.projections;
  }

}
