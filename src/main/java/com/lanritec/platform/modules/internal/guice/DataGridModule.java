/*
 * Picks one data grid backend when the module is constructed and binds it when Guice configures
 * the module, then adds controller bindings that every backend shares. The constructor reads the
 * provider from the environment configuration and derives it from the cluster protocol only when
 * that provider is UNDEFINED. configure() then installs the Redis module, binds the standalone
 * classes directly, or installs the Hazelcast private module. Because the choice is stored in a
 * field, configure() relies on the constructor having already run.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterConfig;
import com.lanritec.platform.datagrid.DataGridConfiguration;
import com.lanritec.platform.datagrid.DataGridConfiguration.DataGridProvider;
import com.lanritec.platform.datagrid.DataGridRegistrar;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounterController;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounterProvider;
import com.lanritec.platform.datagrid.atomiccounter.internal.DistributedAtomicCounterControllerImpl;
import com.lanritec.platform.datagrid.atomiccounter.internal.StandAloneAtomicCounterProvider;
import com.lanritec.platform.datagrid.cache.DistributedCacheController;
import com.lanritec.platform.datagrid.cache.internal.DistributedCacheControllerImpl;
import com.lanritec.platform.datagrid.cache.internal.standalone.StandaloneDistributedCacheBuilderFactory;
import com.lanritec.platform.datagrid.cache.internal.standalone.StandaloneService;
import com.lanritec.platform.datagrid.cache.provider.DistributedCacheBuilderFactoryInternal;
import com.lanritec.platform.datagrid.map.DistributedMapController;
import com.lanritec.platform.datagrid.map.DistributedMapProvider;
import com.lanritec.platform.datagrid.map.MapConfig;
import com.lanritec.platform.datagrid.map.internal.DistributedMapControllerImpl;
import com.lanritec.platform.datagrid.map.internal.MapConfiguration;
import com.lanritec.platform.datagrid.map.internal.StandAloneMapProvider;
import com.lanritec.platform.environment.configuration.Configuration;

public class DataGridModule extends AbstractModule
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Provider chosen in the constructor and read once by configure().
   */
  private DataGridProvider dataGridProvider;

  private DataGridConfiguration dataGridConfiguration;
  private Configuration envConfiguration;

  ClusterConfig.ClusterProtocol mClusteringProtocol;

  public DataGridModule(Configuration envConfiguration, ClusterConfig.ClusterProtocol mClusteringProtocol)
  {
    this.mClusteringProtocol = mClusteringProtocol;
    this.envConfiguration = envConfiguration;
    this.dataGridConfiguration = new DataGridConfiguration(envConfiguration);

    // Example: a configuration that names no provider, combined with protocol HAZELCAST, is
    // overridden to HAZELCAST; with any other protocol it is overridden to STANDALONE.
    if(this.dataGridConfiguration.getDatagridProvider().equals(DataGridConfiguration.DataGridProvider.UNDEFINED))
    {
      this.dataGridConfiguration.overrideDatagridProvider(convertClusterProtocolToDatagridProvider(mClusteringProtocol));
    }
    // Read back from the configuration after any override, so the field matches what the
    // configuration object reports.
    this.dataGridProvider = this.dataGridConfiguration.getDatagridProvider();
  }

  private DataGridProvider convertClusterProtocolToDatagridProvider(
          ClusterConfig.ClusterProtocol mClusteringProtocol)
  {
    // Switching on a null enum throws NullPointerException, so a null protocol fails here, and
    // only when no provider was configured.
    switch (mClusteringProtocol)
    {
      case HAZELCAST: return DataGridProvider.HAZELCAST;
      default:        return DataGridProvider.STANDALONE;
    }
  }

  @Override
  protected void configure()
  {
    // Any value other than REDIS and STANDALONE, including HAZELCAST, falls through to the
    // Hazelcast module.
    switch (dataGridProvider)
    {
      case REDIS:       install(new DataGridRedisModule(envConfiguration)); break;
      // Binds the same builder factory, registrar, map provider and counter provider keys that
      // DataGridHazelcastModule binds, but directly in this module rather than through a private
      // module.
      case STANDALONE:
        bind(DistributedCacheBuilderFactoryInternal.class).to(StandaloneDistributedCacheBuilderFactory.class);
        bind(DataGridRegistrar.class).to(StandaloneService.class).in(Singleton.class);
        bind(DistributedMapProvider.class).to(StandAloneMapProvider.class).in(Singleton.class);
        bind(DistributedAtomicCounterProvider.class).to(StandAloneAtomicCounterProvider.class).in(Singleton.class);
        break;
      default: install(new DataGridHazelcastModule());
    }

    // Placed after the switch so every backend gets these controllers. The concrete class is made
    // a singleton first and the interface is linked to it, so both keys share one instance.
    bind(DistributedCacheControllerImpl.class).in(Singleton.class);
    bind(DistributedCacheController.class).to(DistributedCacheControllerImpl.class);

    bind(MapConfig.class).to(MapConfiguration.class).in(Singleton.class);
    bind(DistributedMapController.class).to(DistributedMapControllerImpl.class).in(Singleton.class);

    bind(DistributedAtomicCounterController.class).to(DistributedAtomicCounterControllerImpl.class).in(Singleton.class);

  }

}
