/*
 * Supplies the retry limit for distributed-map operations from the environment configuration, read
 * under cluster/dmap/operation/maxretries with a default of 3.
 */
package com.lanritec.platform.datagrid.map.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.MapConfig;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;

import java.io.Serializable;

import javax.inject.Inject;

public class MapConfiguration implements MapConfig, Serializable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 1L;

  protected static final EnvironmentSetting<Integer> CLUSTER_DMAP_MAX_NUM_OP_RETRIES = EnvironmentSettings.env(
      "cluster/dmap/operation/maxretries", 3, EnvironmentSettings.describe("Max number of times a distributed map operation is retried"));

  /**
   * Transient, so it is not written when the object is serialized; only an injected instance
   * carries it.
   */
  transient private Configuration config;

  @Inject
  public MapConfiguration(Configuration config)
  {
    this.config = config;
  }

  public int getMaxRetriesForDMap()
  {
    // Nothing is cached here; each call asks the configuration for the value.
    return config.get(CLUSTER_DMAP_MAX_NUM_OP_RETRIES);
  }
}
