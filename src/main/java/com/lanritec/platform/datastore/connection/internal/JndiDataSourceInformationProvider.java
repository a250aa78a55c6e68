/*
 * Describes a DataSource supplied by the application server. getInfo labels the pool with the
 * guessed server environment and records fixed connection-type and type labels plus the identity.
 * It fills pool limits through setAppServerValues. Limits are filled only when the DataSource is a
 * DBCP 1 BasicDataSource or a Tomcat DBCP2 BasicDataSource. For any other class the max-active,
 * max-idle and max-wait fields are left unset.
 */
package com.lanritec.platform.datastore.connection.internal;

import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.platform.datastore.connection.DataSourceInformationBean;
import com.lanritec.platform.datastore.connection.DataSourceInformationProvider;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.datastore.connection.internal.jdbc.DataSourceInformationBeanImpl;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * This class is responsible for providing connection information of a datasource from the
 * app server
 */
public class JndiDataSourceInformationProvider extends DataSourceInformationProvider {

  private static final String VERSION = "$Id:$";

  @Override
  public DataSourceInformationBean getInfo(DataSourceIdentity aDsIdentity, DataSource dataSource) {
    DataSourceInformationBeanImpl connectionInformation = new DataSourceInformationBeanImpl();
    // The label is the fixed prefix followed by whatever WebEnvironment.guessServerEnvironment
    // returns.
    connectionInformation
        .setConnectionPool("App Server: " + WebEnvironment.guessServerEnvironment());

    // Must run before the bean is returned, since it only adds fields to the same instance.
    setAppServerValues(dataSource, connectionInformation);

    connectionInformation.setConnectionType("Datasource");
    connectionInformation.setType("AppServer Connection Pooling [Component]");
    connectionInformation.setDataSourceIdentity(aDsIdentity);

    return connectionInformation;
  }

  /*
   * Query appserver datasource class to retrieved pooled limits
   */
  private void setAppServerValues(DataSource dataSource,
      DataSourceInformationBeanImpl connectionInformation) {

    // retrieve connection information for basic datasource only. Apps using custom DataSource or
    // BasicDataSourceFactory class will not have this information displayed
    if (dataSource instanceof org.apache.commons.dbcp.BasicDataSource) {
      // DBCP 1 exposes maxActive and maxWait directly; maxWait is in milliseconds.
      final BasicDataSource basicDataSource = (BasicDataSource) dataSource;
      connectionInformation.setMaxActive(String.valueOf(basicDataSource.getMaxActive()));
      connectionInformation.setMaxIdle(String.valueOf(basicDataSource.getMaxIdle()));
      connectionInformation.setMaxWait(String.valueOf(basicDataSource.getMaxWait()));
    }  else if (dataSource instanceof org.apache.tomcat.dbcp.dbcp2.BasicDataSource){
      final org.apache.tomcat.dbcp.dbcp2.BasicDataSource basicDataSource = (org.apache.tomcat.dbcp.dbcp2.BasicDataSource) dataSource;
      connectionInformation.setMaxActive(String.valueOf(basicDataSource.getMaxTotal()));
      connectionInformation.setMaxIdle(String.valueOf(basicDataSource.getMaxIdle()));
      connectionInformation.setMaxWait(String.valueOf(basicDataSource.getMaxWaitMillis()));
    }
  }
}
