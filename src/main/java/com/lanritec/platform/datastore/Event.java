package com.lanritec.platform.datastore;

import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;

public interface Event {
  static final String VERSION = "$Id:$";

  /**
   * Provides details of the datasource for which the request is being processed
   */
  public DataSourceIdentity getDataSourceIdentity();

  /**
   * The request the event was raised for.
   */
  public DataStoreRequest getRequest();


}
