/*
 * Helpers that bridge the older data-source identity and configuration types and the platform
 * ones: filtering platform configurations by identity, translating an identity, and merging
 * configuration lists.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.jdbc.JndiDataSourceIdentity;
import com.lanritec.platform.datastore.connection.config.jdbc.UrlDataSourceIdentityImpl;
import com.lanritec.platform.logicaldatastore.connection.config.DataSourceConfigurationKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionBrokerUtils 
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(ConnectionBrokerUtils.class);
  
  public Map<String, DataSourceConfiguration> filterConfigsByIdentity(Map<DataSourceConfigurationKey, DataSourceConfiguration> configs, com.lanritec.platform.datastore.connection.config.DataSourceIdentity identity)
  {
    Map<String, DataSourceConfiguration> filteredConfigs = new ConcurrentHashMap<>();
    
    // leverage equality of identity
    for (Map.Entry<DataSourceConfigurationKey, DataSourceConfiguration> config : configs.entrySet()) 
    {
      // Only STANDARD-purpose entries with an equal identity are kept, keyed by DB name; for
      // example {(A,STANDARD,X)->c1, (A,other purpose,X)->c2, (B,STANDARD,Y)->c3} filtered by X
      // gives {A->c1}.
      if (config.getValue().identity().equals(identity) && config.getKey().getDataSourcePurpose().equals(DataSourcePurpose.STANDARD))
      {
        filteredConfigs.put(config.getKey().getDataAdminDbName(), config.getValue());
      }
    }
    return filteredConfigs;
  }
  
  public com.lanritec.platform.datastore.connection.config.DataSourceIdentity oldToNewIdentity (DataSourceIdentity identity)
  {
    // Only the two RDBMS types translate; a null URL is logged but still passed on, and any other
    // type throws IllegalStateException.
    if (identity.getType().equals(DataStoreType.RDBMS_VIA_URL))
    {
      if (identity.getURL() == null) 
      {
        oLog.error("URL for DataSourceIdentity should not be null. Username: " + identity.getUserName());
      }
      return new UrlDataSourceIdentityImpl(identity.getURL(),identity.getUserName());
    }
    else if (identity.getType().equals(DataStoreType.RDBMS_VIA_DATA_SOURCE))
    {
      return new JndiDataSourceIdentity(identity.getDataSourceJNDIName());
    }
    else
    {
      throw new IllegalStateException("Data store type is not RDBMS.");
    }
  }
  
  public List<DataStoreConfiguration> mergeOldAndNewConfigs(List<DataStoreConfiguration> oldConfigs, List<DataStoreConfiguration> newConfigs){
    // Presence is a substring test on the text of the whole new list, so an old config whose
    // toString appears anywhere in it counts as present; the result is newConfigs itself with the
    // remaining old configs appended, e.g. new [n1], old [o1, o2] with only o1's text found gives
    // [n1, o2].
    String newConfigsAsString = newConfigs.toString();
    List<DataStoreConfiguration> mergedConfigs = newConfigs;
    //exclude duplicating already existed(from old configs) in new once
    for(DataStoreConfiguration dsc : oldConfigs)
      if(!newConfigsAsString.contains(dsc.toString()))
        mergedConfigs.add(dsc);
    
    return mergedConfigs;
  }
  
}
