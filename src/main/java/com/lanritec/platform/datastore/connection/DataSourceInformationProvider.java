/*
 * Returns a DataSourceInformationBean for a data source identity and its DataSource; each subclass
 * decides how the pool behind it is read.
 */
package com.lanritec.platform.datastore.connection;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;

import javax.sql.DataSource;

/**
 * Reads the state of the connection pool behind a data source; there is one kind per way of
 * pooling (the application server's, or the node's own).
 */
public abstract class DataSourceInformationProvider {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public abstract DataSourceInformationBean getInfo(DataSourceIdentity dsIdentity, DataSource dataSource);
}
