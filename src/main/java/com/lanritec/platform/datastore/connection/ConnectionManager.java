/*
 * One manager serves each kind of physical data store. get hands out a connection for a data
 * source configuration and a request, and registered listeners hear about work on its connections.
 * getConnectionInfo reports each pool, and shutdown releases everything.
 */
package com.lanritec.platform.datastore.connection;

import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.DataStoreRequest;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;

import java.util.List;

/**
 * Opens connections to the data sources of one kind of physical data store, tells listeners of
 * what happens on them, and reports on its pools.
 */
public interface ConnectionManager {
  String VERSION = "$Id:$";

  /**
   * Returns a connection to the data source of the given configuration for the request.
   */
  Connection get(DataSourceConfiguration config, DataStoreRequest request);

  void registerListener(DataStoreListener aDataStoreListener);

  void removeListener(DataStoreListener aDataStoreListener);

  /**
   * Information on each data source this manager holds connections to.
   */
  List<DataSourceInformationBean> getConnectionInfo();

  /**
   * Closes every connection and pool this manager holds.
   */
  void shutdown();
}
