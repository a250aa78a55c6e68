/*
 * Deprecated data source identity described by a connection URL and a user name.
 */
package com.lanritec.platform.datastore.connection.config.jdbc;

import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;

@Deprecated
public interface UrlDataSourceIdentity extends DataSourceIdentity {
  String VERSION = "$Id:$";
  String url();
  String user();
}
