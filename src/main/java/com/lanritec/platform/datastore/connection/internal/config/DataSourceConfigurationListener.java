/*
 * A single-method callback, so an implementation can be given as a lambda.
 */
package com.lanritec.platform.datastore.connection.internal.config;

import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;

/**
 * Told by a physical data store of each data source configuration it builds.
 */
public interface DataSourceConfigurationListener {

  String VERSION = "$Id:$";

  void onNew(DataSourceConfiguration configuration);
}
