/*
 * Deprecated data source configuration that adds a password accessor to the shared
 * DataSourceConfiguration contract.
 */
package com.lanritec.platform.datastore.connection.config.jdbc;

import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;

@Deprecated
public interface UrlConfiguration extends DataSourceConfiguration {
  String VERSION = "$Id:$";

  String password();
}
