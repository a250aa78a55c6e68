/*
 * Builds the data store overview entry for a search connection: getInfo fills a fresh
 * DataSourceInformationBeanImpl with fixed labels for pool, connection type and type, adds the
 * given identity, and returns it.
 */
package com.lanritec.platform.datastore.connection.internal.search;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.DataSourceInformationBean;
import com.lanritec.platform.datastore.connection.DataSourceInformationProvider;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.datastore.connection.internal.jdbc.DataSourceInformationBeanImpl;

import javax.sql.DataSource;

/**
 * Describes a connection to the search data store for the data store overview: it is not a pooled
 * database connection but goes through the search broker, so no pool figures are given.
 */
public class SearchInformationProvider extends DataSourceInformationProvider {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public DataSourceInformationBean getInfo(DataSourceIdentity dsIdentity, DataSource dataSource) {
    // A new bean is made on every call. The DataSource argument is never read, and any bean field
    // other than the four set here keeps the bean's default.
    DataSourceInformationBeanImpl connectionInformation = new DataSourceInformationBeanImpl();
    connectionInformation.setConnectionPool("Search broker");
    connectionInformation.setConnectionType("Search");
    connectionInformation.setType("Search data store [Component]");
    connectionInformation.setDataSourceIdentity(dsIdentity);
    return connectionInformation;
  }
}
