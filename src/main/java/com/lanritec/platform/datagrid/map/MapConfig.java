package com.lanritec.platform.datagrid.map;

/**
 * MapConfig exposes hazelcast relevant configuration settings to the clients/consumers. Each of the properties should have a default value so that the
 * platform/feature will run with a default setting.
 * 
 */
public interface MapConfig
{
  /**
   * Returns the max number of times a distributed map operation is attempted.
   * 
   * @return
   */
  int getMaxRetriesForDMap();
}
