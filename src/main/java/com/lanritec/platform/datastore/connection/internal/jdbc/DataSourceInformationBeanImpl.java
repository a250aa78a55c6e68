/*
 * A mutable bean that a provider fills through setters and readers take through getters. The
 * setters accept any text without checks, and nothing is derived, so the total need not equal
 * active plus idle unless the provider makes it so. Only type and the active and idle counts
 * override DataSourceInformationBean; the other getters are reachable only through this class.
 */
package com.lanritec.platform.datastore.connection.internal.jdbc;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.DataSourceInformationBean;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;

import java.io.Serializable;

/**
 * Reported state of the connection pool of one data source, filled by a data source information
 * provider. Counts and limits are held as text; a value the pool does not give stays null.
 */
public class DataSourceInformationBeanImpl implements Serializable, DataSourceInformationBean {

  /**
   * Fixed at 1, so serialized forms stay readable across builds as long as the fields stay
   * compatible.
   */
  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private String connectionPool;
  private String type;
  private String connectionType;
  private String activeConnectionCount;
  private String idleConnectionCount;
  private String totalConnectionCount;
  /**
   * The pool limits are text too, for example "20"; their units and meaning come from the pool
   * that reported them.
   */
  private String maxPoolSize;
  private String minIdle;
  private String maxActive;
  private String maxIdle;
  private String maxWait;
  /**
   * Transient, so it is not serialized and a deserialized copy has a null identity.
   */
  private transient DataSourceIdentity dataSourceIdentity;

  /**
   * @return Name of the pool implementation.
   */
  public String getConnectionPool() {
    return connectionPool;
  }

  /**
   * Takes the value as given, and null clears it.
   */
  public void setConnectionPool(String aConnectionPool) {
    this.connectionPool = aConnectionPool;
  }

  @Override
  public String getType() {
    return type;
  }

  public void setType(String aType) {
    this.type = aType;
  }

  /**
   * @return How the data source is reached: "URL" or "Datasource".
   */
  public String getConnectionType() {
    return connectionType;
  }

  public void setConnectionType(String aConnectionType) {
    this.connectionType = aConnectionType;
  }

  @Override
  public String getActiveConnectionCount() {
    return activeConnectionCount;
  }

  /**
   * A count as text, for example "3"; callers that need a number must parse it.
   */
  public void setActiveConnectionCount(String aActiveConnectionCount) {
    this.activeConnectionCount = aActiveConnectionCount;
  }

  @Override
  public String getIdleConnectionCount() {
    return idleConnectionCount;
  }

  public void setIdleConnectionCount(String aIdleConnectionCount) {
    this.idleConnectionCount = aIdleConnectionCount;
  }

  public String getTotalConnectionCount() {
    return totalConnectionCount;
  }

  public void setTotalConnectionCount(String aTotalConnectionCount) {
    this.totalConnectionCount = aTotalConnectionCount;
  }

  public String getMaxPoolSize() {
    return maxPoolSize;
  }

  public void setMaxPoolSize(String aMaxPoolSize) {
    this.maxPoolSize = aMaxPoolSize;
  }

  public String getMinIdle() {
    return minIdle;
  }

  public void setMinIdle(String aMinIdle) {
    this.minIdle = aMinIdle;
  }

  public String getMaxActive() {
    return maxActive;
  }

  public void setMaxActive(String aMaxActive) {
    this.maxActive = aMaxActive;
  }

  public String getMaxIdle() {
    return maxIdle;
  }

  public void setMaxIdle(String aMaxIdle) {
    this.maxIdle = aMaxIdle;
  }

  public String getMaxWait() {
    return maxWait;
  }

  public void setMaxWait(String aMaxWait) {
    this.maxWait = aMaxWait;
  }

  public DataSourceIdentity getDataSourceIdentity() {
    return dataSourceIdentity;
  }

  public void setDataSourceIdentity(DataSourceIdentity aDataSourceIdentity) {
    this.dataSourceIdentity = aDataSourceIdentity;
  }
}
