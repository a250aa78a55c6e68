/*
 * Guice module that picks one of two discovery implementations from a configuration flag read once
 * in the constructor. The ServiceDiscovery and MemberTransformer bindings are switched together,
 * so the transformer always matches the kind of data the chosen discovery produces: registry
 * service definitions or cluster members. The UUID helper is bound as a singleton in either case
 * and works over whichever discovery was chosen.
 */
package com.lanritec.platform.servicediscovery.internal;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.servicediscovery.internal.transformer.ClusterMemberToMember;
import com.lanritec.platform.servicediscovery.internal.transformer.MemberTransformer;
import com.lanritec.platform.servicediscovery.internal.transformer.ServiceDefinitionToMember;

public class ServiceDiscoveryModule extends AbstractModule
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private boolean useServiceRegistryBasedDiscovery;

  private static final EnvironmentSetting<String> SERVICE_REGISTRY_BASED_DISCOVERY = EnvironmentSettings.env(
    "cluster/database/serviceregistry/enabled", "true",
    EnvironmentSettings.describe("Service Registry Based Discovery"));

  public ServiceDiscoveryModule(final Configuration envConfiguration)
  {
    // The flag is read here rather than in configure(), so later configuration changes do not
    // alter the bindings.
    this.useServiceRegistryBasedDiscovery = isUseServiceBasedDiscovery(envConfiguration);
  }

  @Override
  protected void configure()
  {
    if (this.useServiceRegistryBasedDiscovery)
    {
      bind(ServiceDiscovery.class).to(ServiceRegistryBasedDiscovery.class).in(Singleton.class);
      bind(MemberTransformer.class).to(ServiceDefinitionToMember.class).in(Singleton.class);
    } else
    {
      bind(ServiceDiscovery.class).to(ClusterBasedDiscovery.class).in(Singleton.class);
      bind(MemberTransformer.class).to(ClusterMemberToMember.class).in(Singleton.class);
    }
    bind(PegaServiceDiscoveryUtils.class).to(PegaServiceDiscoveryUtilsImpl.class).in(Singleton.class);
  }

  private boolean isUseServiceBasedDiscovery(Configuration envConfiguration)
  {
    // Boolean.valueOf returns true only for "true" in any case; a value such as "yes" or "1"
    // selects cluster-based discovery, while the default "true" selects the registry.
    return Boolean.valueOf(envConfiguration.get(SERVICE_REGISTRY_BASED_DISCOVERY));
  }
}
