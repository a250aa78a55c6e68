/*
 * Hands out Hazelcast-backed DistributedMap objects using an injected HazelcastProvider and
 * MapConfig. Each request builds a new HazelcastDistributedMap around the provider's
 * HazelcastInstance. Wrappers asked for under the same name share the cluster data but are
 * separate objects.
 */
package com.lanritec.platform.datagridhz.map.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapProvider;
import com.lanritec.platform.datagrid.map.MapConfig;
import com.lanritec.platform.hazelcast.HazelcastProvider;

import java.io.Serializable;

import javax.inject.Inject;

public class HazelcastDistributedMapProvider implements DistributedMapProvider
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private HazelcastProvider provider;

  private MapConfig config;

  @Inject
  public HazelcastDistributedMapProvider(HazelcastProvider provider, MapConfig config)
  {
    this.provider = provider;
    this.config = config;
  }

  @Override
  public <T extends Serializable> DistributedMap getDistributedMap(final String mapName,
                                                                   final Class<T> objectClass,
                                                                   final int maxObjectSize)
  {
    // A new wrapper is built on every call, and it reads its retry count from config at that
    // moment.
    return new HazelcastDistributedMap<>(provider.getHazelcastInstance(), mapName, objectClass, maxObjectSize, config);
  }
}
