package com.lanritec.platform.datagrid.map;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Provides with means to project the specific implementations of DistributedMap.
 * 
 */
public interface DistributedMapController
{
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * A default map name; the validator's list uses both DEFAULT and default, which differ in case.
   */
  public static final String DEFAULT_MAP_NAME = "DEFAULT";

  public static final String SEPARATOR = "#";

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
  public <T extends Serializable> DistributedMap getOrCreateDistributedMap(String mapName, Class<T> objectClass, int maxObjectSize);

  /**
   * Builds the lookup key used by the controller and validator, e.g. PresenceMap with String gives
   * PresenceMap#java.lang.String.
   */
  default String getMapName(String mapName, Class objectClass)
  {
    // Appends objectClass.getName(), so nested classes keep their $ form in the name.
    return mapName + SEPARATOR + objectClass.getName();
  }
}
