package com.lanritec.belvarex.priv.runtime.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A centralized Cache Manager to keep track of all the available caches at any given time
 */
public interface ICacheManager
{

    public static final String VERSION = ModuleVersion
            .register("$Id: ICacheManager.java 0 2019-10-10 14:59:49Z - $");


  
  /**
   * Retrieves an existing instance of {@link IDataSyncCache} and creates a new one if one is not found in memory
   * 
   * @return {@link IDataSyncCache}
   */
  public IDataSyncCache getDataSyncCache();
  
  /**
   * Looks up a cache by its name.
   */
  public ICache getCache(String cacheName);

}
