package com.lanritec.platform.datagrid.map;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Provides with means to project the specific implementations of DistributedMap.
 * 
 */
public interface DistributedMapProvider
{
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Retrieves the DistributedMap implementation as identified by the mapName
   * 
   * @param mapName
   *          Name of the distributed map as defined in the ConfigurationFile
   * @param objectClass
   *          Relevant class that is to be stored in the map
   * @param maxObjectSize
   * @return DistributedMap instance
   */
  public <T extends Serializable> DistributedMap getDistributedMap(String mapName, Class<T> objectClass, int maxObjectSize);
}
