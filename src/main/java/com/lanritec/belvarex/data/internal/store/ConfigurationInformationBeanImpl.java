package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.logicaldatastore.connection.config.ConfigurationInformationBean;

/** Used to transport ConfigurationInformation to support logging of Datastore connection information */
public class ConfigurationInformationBeanImpl implements ConfigurationInformationBean
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(ConfigurationInformationBeanImpl.class);

  private DataSourceIdentityWrapper dataSourceIdentity;

  /**
   * This is stored as text, not as a number.
   */
  private String reservedConnectionCount;

  /** the database resource id , such as "rules", "work" */
  private String dbName;

  private String type;
  private String reasonForFallback;
  private String dbCount;

  public String getDbName()
  {
    return dbName;
  }

  public String getType()
  {
    return type;
  }

  /**
   * Sets datastore type.
   */
  public void setType(String aType)
  {
    this.type = aType;
  }

  /**
   * Sets database resource id.
   */
  public void setDbName(String aDbName)
  {
    this.dbName = aDbName;
  }

  /**
   * Gets Data source identity.
   *
   * @return DataSourceIdentityWrapper
   */
  public DataSourceIdentityWrapper getDataSourceIdentityWrapper()
  {
    return dataSourceIdentity;
  }

  /**
   * Sets DataSourceIdentityWrapper.
   */
  public void setDataSourceIdentityWrapper(DataSourceIdentityWrapper aDataSourceIdentityWrapper)
  {
    this.dataSourceIdentity = aDataSourceIdentityWrapper;
  }

  /**
   * Gets reserved connection count.
   *
   * @return reserved connection count.
   */
  public String getReservedConnectionCount()
  {
    return reservedConnectionCount;
  }

  /**
   * Sets reserved connection count.
   */
  public void setReservedConnectionCount(String aReservedConnectionCount)
  {
    this.reservedConnectionCount = aReservedConnectionCount;
  }

  /**
   * Gets reason for fallback to default datastore.
   */
  public String getReasonForFallback()
  {
    return reasonForFallback;
  }

  /**
   * Sets reason for fallback to default datastore.
   */
  public void setReasonForFallback(String aReasonForFallback)
  {
    this.reasonForFallback = aReasonForFallback;
  }

  /**
   * Gets count of database objects of which this ConfigurationInformation is associated.
   */
  public String getDbCount()
  {
    return dbCount;
  }

  /**
   * Sets count of database objects of which this ConfigurationInformation is associated.
   */
  public void setDbCount(String aDbCount)
  {
    this.dbCount = aDbCount;
  }

}
