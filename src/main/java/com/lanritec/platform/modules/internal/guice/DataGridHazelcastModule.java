/*
 * Supplies the Hazelcast-backed data grid bindings inside a private Guice module: everything is
 * bound here, but only the exposed keys are visible to the rest of the injector. The cache builder
 * factory is never exposed, so only bindings made inside this module can inject it. The registrar,
 * map provider and atomic counter provider are linked to Hazelcast implementations as singletons
 * and then exposed.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.PrivateModule;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.DataGridRegistrar;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounterProvider;
import com.lanritec.platform.datagrid.cache.internal.DistributedCacheManagerWrapper;
import com.lanritec.platform.datagrid.cache.provider.DistributedCacheBuilderFactoryInternal;
import com.lanritec.platform.datagrid.map.DistributedMapProvider;
import com.lanritec.platform.datagridhz.atomiccounter.internal.HazelcastDistributedAtomicCounterProvider;
import com.lanritec.platform.datagridhz.cache.internal.HazelcastCacheBuilderFactory;
import com.lanritec.platform.datagridhz.map.internal.HazelcastDistributedMapProvider;
import com.lanritec.platform.datagridhz.service.internal.HazelcastService;

public class DataGridHazelcastModule extends PrivateModule
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  protected void configure()
  {
    bind(DistributedCacheBuilderFactoryInternal.class).to(HazelcastCacheBuilderFactory.class);
    bind(DataGridRegistrar.class).to(HazelcastService.class).in(Singleton.class);
    // Bound as its own concrete class inside the private module and then exposed, so outside code
    // receives this single instance, and that instance can use the private bindings above.
    bind(DistributedCacheManagerWrapper.class).in(Singleton.class);
    expose(DistributedCacheManagerWrapper.class);
    expose(DataGridRegistrar.class);

    bind(DistributedMapProvider.class).to(HazelcastDistributedMapProvider.class).in(Singleton.class);
    expose(DistributedMapProvider.class);

    bind(DistributedAtomicCounterProvider.class).to(HazelcastDistributedAtomicCounterProvider.class).in(Singleton.class);
    expose(DistributedAtomicCounterProvider.class);

  }

}
