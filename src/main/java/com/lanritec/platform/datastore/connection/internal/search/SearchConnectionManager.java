/*
 * Hands out search connections, building each one at most once per data source identity and
 * caching it for the life of the manager. get is the only method that fills the cache, and
 * getConnectionInfo reads its keys. Listener registration and shutdown leave the cache untouched.
 */
package com.lanritec.platform.datastore.connection.internal.search;

import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.DataStoreRequest;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.connection.ConnectionManager;
import com.lanritec.platform.datastore.connection.DataSourceInformationBean;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.datastore.connection.internal.config.search.SearchConfigurationImpl;
import com.lanritec.platform.search.SearchBroker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * ConnectionManager that creates and caches one search connection per data source identity.
 */
public class SearchConnectionManager implements ConnectionManager {
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");

  // dsidentity -> search connection
  private ConcurrentHashMap<DataSourceIdentity, SearchConnectionImpl> connectionMap = new ConcurrentHashMap<>();

  private final SearchBroker searchBroker;

  @Inject
  public SearchConnectionManager(SearchBroker searchBroker) {
    this.searchBroker = searchBroker;
  }

  @Override
  public Connection get(DataSourceConfiguration configuration, DataStoreRequest request) {
    // computeIfAbsent on a ConcurrentHashMap runs the factory atomically per key, so concurrent
    // first requests for one identity share a single connection. A later call with a different
    // configuration object but the same identity gets the cached connection, and the request
    // argument is not used.
    return connectionMap.computeIfAbsent(configuration.identity(), dataSourceIdentity -> {
      // The configuration must be a SearchConfigurationImpl; otherwise the cast throws
      // ClassCastException and nothing is cached.
      SearchConfigurationImpl searchConfig = (SearchConfigurationImpl) configuration;
      return new SearchConnectionImpl(searchConfig, searchBroker);
    });
  }

  @Override
  public void registerListener(DataStoreListener aDataStoreListener) {
    // do nothing
  }

  @Override
  public void removeListener(DataStoreListener aDataStoreListener) {
    // do nothing
  }

  @Override
  public List<DataSourceInformationBean> getConnectionInfo() {
    List<DataSourceInformationBean> listDsInfo = new ArrayList<>();
    for (DataSourceIdentity dsIdentity : connectionMap.keySet()) {
      listDsInfo.add(new SearchInformationProvider().getInfo(dsIdentity, null));
    }
    return listDsInfo;
  }

  @Override
  public void shutdown() {

  }
}
