/*
 * Serializable holder for one data source's settings: its identity and purpose, the database name,
 * a prefix, type strings and pool limits. Each field has a plain getter and setter with no
 * validation, no defaults and no checks between fields. A null or malformed value is stored
 * exactly as given, so any parsing or range checks fall to whoever reads the bean.
 */
package com.lanritec.platform.logicaldatastore.connection.internal.config;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.logicaldatastore.connection.config.ConfigurationInformationBean;

import java.io.Serializable;

public class ConfigurationInformationBeanImpl implements Serializable, ConfigurationInformationBean {

  /**
   * Java serialization compares this value on read, so changing it makes earlier serialized
   * instances fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  // 1. Static & Constants
  // ------------------------------------------------------------------------------------------------------------------

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(ConfigurationInformationBeanImpl.class);

  // 3. Instance variables & Properties
  // ---------------------------------------------------------------------------------------------------------
  private DataSourceIdentity dataSourceIdentity;

  /**
   * Counts are kept as strings, so "5", "" or "abc" are all accepted. Readers must parse them and
   * also check that the minimum does not exceed the maximum.
   */
  private String minConnectionCount;

  private String maxConnectionCount;

  /**
   * Also held as text, with no unit or numeric check.
   */
  private String maxConnectionTimeout;

  private String type;

  private String connectionType;

  private String dbName;

  /**
   * The purpose must itself be serializable, or null, for default serialization of this bean to
   * succeed.
   */
  private DataSourcePurpose dataSourcePurpose;

  private String prefix;

  // 4. Public API Methods (incl Getters/Setters)
  // ------------------------------------------------------------------------------------------------

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getConnectionType() {
    return connectionType;
  }

  public void setConnectionType(String aConnectionType) {
    connectionType = aConnectionType;
  }

  public DataSourceIdentity getDataSourceIdentity() {
    return dataSourceIdentity;
  }

  public String getType() {
    return type;
  }

  public void setType(String aType) {
    this.type = aType;
  }

  public void setDataSourceIdentity(DataSourceIdentity aDataSourceIdentity) {
    dataSourceIdentity = aDataSourceIdentity;
  }

  public String getMinConnectionCount() {
    return minConnectionCount;
  }

  public void setMinConnectionCount(String aMinConnectionCount) {
    minConnectionCount = aMinConnectionCount;
  }

  public String getMaxConnectionCount() {
    return maxConnectionCount;
  }

  public void setMaxConnectionCount(String aMaxConnectionCount) {
    maxConnectionCount = aMaxConnectionCount;
  }

  public String getMaxConnectionTimeout() {
    return maxConnectionTimeout;
  }

  public void setMaxConnectionTimeout(String aMaxConnectionTimeout) {
    maxConnectionTimeout = aMaxConnectionTimeout;
  }

  public String getDbName() {
    return dbName;
  }

  public void setDbName(String aDbName) {
    dbName = aDbName;
  }

  public DataSourcePurpose getDataSourcePurpose() {
    return dataSourcePurpose;
  }

  public void setDataSourcePurpose(DataSourcePurpose dsKey) {
    dataSourcePurpose = dsKey;
  }

}
