/*
 * Holds a map of database configurations and a managed-connection counter; both lookups go to the
 * map by DB name, and the constructor is package-private.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;

/**
 * A kind of nested class to track the DBs
 * and connections and corresponding managers
 * 
 *
 */
public class ConnectionDetails 
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(ConnectionDetails.class);
  
  private final DatabaseConfigurationMap configMap = new DatabaseConfigurationMap();
	public DatabaseConfigurationMap getConfigMap()
  {
    return configMap;
  }

  /**
   * Static, so every ConnectionDetails instance reads and increments the same count.
   */
  private static int mManagedConnectionCount = 0;
	public int getManagedConnectionCount()
	{
	  return mManagedConnectionCount;
	}
	
	public void incrementManagedConnectionCount()
	{
	  mManagedConnectionCount++;
	}

	ConnectionDetails()
	{
	}
	
	public DataStoreConfiguration getDataStoreConfig(String aDBName) throws BadDatabaseDefinitionException
	{
	  return configMap.getDBConfig(aDBName);
	}
	
	public DataStoreType getDataStoreTypeForConfig(String aDBName) throws BadDatabaseDefinitionException
  {
    DataStoreConfiguration dsc = configMap.getDBConfig(aDBName);
    return dsc.getType();
  }
}
