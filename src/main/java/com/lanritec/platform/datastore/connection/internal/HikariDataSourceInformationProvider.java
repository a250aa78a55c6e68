/*
 * Reports pool statistics for a Hikari-managed data source. getInfo builds a JMX proxy to the
 * Hikari pool MXBean named after the configured pool name. It reads live active, idle and total
 * connection counts from that proxy. It combines these with the maximum pool size and minimum idle
 * taken from the HikariConfig held since construction. Every value is stored as a string in a new
 * DataSourceInformationBeanImpl. The proxy is rebuilt on each call, so each result reflects the
 * pool at that moment.
 */
package com.lanritec.platform.datastore.connection.internal;

import com.lanritec.belvarex.priv.management.MBeanManagement;
import com.lanritec.platform.datastore.ConfigurationException;
import com.lanritec.platform.datastore.connection.DataSourceInformationBean;
import com.lanritec.platform.datastore.connection.DataSourceInformationProvider;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.datastore.connection.internal.jdbc.DataSourceInformationBeanImpl;
import com.lanritec.platform.message.Message;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariPoolMXBean;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.sql.DataSource;

/**
 * This class is responsible for providing connection information of a datasource when
 * it is not provided by the appserver and Hikari is instead used as the connection manager
 */
public class HikariDataSourceInformationProvider extends DataSourceInformationProvider {

  private static final String VERSION = "$Id:$";

  private static final String POOL_LOOKUP_EXCEPTION_MSG = "Connection Pool Lookup exception";
  private static final String BAD_CONFIGURATION = "DataStore-Configuration-Bad";
  private static final String CONFIGURATION_EXCEPTION = "Configuration-Exception";

  /**
   * Source of the pool name used for the MBean lookup and of the configured size limits.
   */
  HikariConfig hikariConfig;

  public HikariDataSourceInformationProvider(HikariConfig hikariConfig) {
    this.hikariConfig = hikariConfig;
  }

  /**
   * Builds the ObjectName from the pool name, so a pool named main maps to
   * com.zaxxer.hikari:type=Pool (main). A malformed name is rethrown as a ConfigurationException
   * carrying the bad-configuration message.
   */
  private HikariPoolMXBean createMBeanServerAndPoolProxy() {
    MBeanServer mBeanServer = MBeanManagement.getMBeanServer();
    ObjectName poolProxy = null;
    try {
      poolProxy = new ObjectName(
          "com.zaxxer.hikari:type=Pool (" + hikariConfig.getPoolName() + ")");
    } catch (MalformedObjectNameException e) {
      throw new ConfigurationException(e,
          new Message(CONFIGURATION_EXCEPTION, BAD_CONFIGURATION, POOL_LOOKUP_EXCEPTION_MSG));
    }
    // Creating the proxy does not check that the MBean is registered. A missing MBean only fails
    // when a getter is invoked in getInfo.
    return JMX.newMXBeanProxy(mBeanServer, poolProxy, HikariPoolMXBean.class);

  }

  /*
   * Query Hikari to get connection information
   */
  @Override
  public DataSourceInformationBean getInfo(DataSourceIdentity dsIdentity, DataSource dataSource) {
    DataSourceInformationBeanImpl connectionInformation = new DataSourceInformationBeanImpl();
    HikariPoolMXBean hikariConfigAndPoolMxBean = createMBeanServerAndPoolProxy();

    connectionInformation.setConnectionPool("Hikari");
    // Active, idle and total counts come from the running pool, while the maximum size and minimum
    // idle below come from configuration.
    connectionInformation
        .setActiveConnectionCount(String.valueOf(hikariConfigAndPoolMxBean.getActiveConnections()));
    connectionInformation.setIdleConnectionCount(
        String.valueOf(hikariConfigAndPoolMxBean.getIdleConnections()));
    connectionInformation.setTotalConnectionCount(
        String.valueOf(hikariConfigAndPoolMxBean.getTotalConnections()));
    connectionInformation.setMaxPoolSize(String.valueOf(hikariConfig.getMaximumPoolSize()));
    connectionInformation.setMinIdle(String.valueOf(hikariConfig.getMinimumIdle()));
    connectionInformation.setDataSourceIdentity(dsIdentity);
    connectionInformation.setConnectionType("URL");
    connectionInformation.setType("Hikari-managed connection pooling [Component]");
    return connectionInformation;
  }

}
