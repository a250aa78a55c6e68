/*
 * Serializable value holder for one connection pool's report: the identity wrapper, a type label
 * and the managed, active, idle and reserved counts. Each is stored exactly as the caller set it
 * and returned unchanged by the DataSourceInformationBean getters.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.platform.datastore.connection.DataSourceInformationBean;

import java.io.Serializable;

/**
 *</pre> Holder object for reporting data from a managed connection pool.
 * </pre>
 * 
 *
 */
public class ConnectionInformationBeanImpl implements Serializable, DataSourceInformationBean {

	/**
	 * Fixed at 1, so serialized forms stay readable across builds only as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	private DataSourceIdentityWrapper dataSourceIdentity;
  /**
   * The counts are strings, so no numeric check or formatting happens here, and a count never set
   * stays null.
   */
  private String managedConnectionCount;
  private String activeConnectionCount;
  private String idleConnectionCount;
  private String reservedConnectionCount;
  private String type;
  
  public DataSourceIdentityWrapper getDataSourceIdentity()
  {
    return dataSourceIdentity;
  }
  
  public void setDataSourceIdentity(DataSourceIdentityWrapper aDataSourceIdentity)
  {
    this.dataSourceIdentity = aDataSourceIdentity;
  }
  
  public String getManagedConnectionCount()
  {
    return managedConnectionCount;
  }
  
  public String getActiveConnectionCount()
  {
    return activeConnectionCount;
  }
  
  public void setActiveConnectionCount(String aActiveConnectionCount)
  {
    this.activeConnectionCount = aActiveConnectionCount;
  }
  
  public String getIdleConnectionCount()
  {
    return idleConnectionCount;
  }
  
  public void setIdleConnectionCount(String aIdleConnectionCount)
  {
    this.idleConnectionCount = aIdleConnectionCount;
  }
  
  public String getReservedConnectionCount()
  {
    return reservedConnectionCount;
  }
  
  public void setReservedConnectionCount(String aReservedConnectionCount)
  {
    this.reservedConnectionCount = aReservedConnectionCount;
  }
  
  public String getType()
  {
    return type;
  }
  
  public void setType(String aType)
  {
    this.type = aType;
  }

  public void setManagedConnectionCount(String aManagedConnectionCount)
  {
    managedConnectionCount = aManagedConnectionCount;
  }

}
