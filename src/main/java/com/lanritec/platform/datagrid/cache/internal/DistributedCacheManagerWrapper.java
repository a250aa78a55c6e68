/*
 * Holds the injected builder factory and hands it back through get(); the distributed cache
 * controller reads it once in its constructor.
 */
package com.lanritec.platform.datagrid.cache.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.cache.provider.DistributedCacheBuilderFactoryInternal;

import javax.inject.Inject;

/**
 * Simple wrapper for {@link DistributedCacheBuilderFactoryInternal}.
 */
public class DistributedCacheManagerWrapper
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private DistributedCacheBuilderFactoryInternal manager;

  @Inject
  public DistributedCacheManagerWrapper(DistributedCacheBuilderFactoryInternal manager)
  {
    this.manager = manager;
  }

  public DistributedCacheBuilderFactoryInternal get()
  {
    // Returns the same reference that was passed to the constructor.
    return manager;
  }
}
