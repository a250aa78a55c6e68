/*
 * Guice module that settles the cluster protocol, runtime and provider mode when it is
 * constructed, then binds the cluster services from those choices. The constructors write the
 * choices into a ClusterConfiguration built from the environment Configuration. configure binds
 * that same object, the management and remote-execution singletons, and one ClusterProvider class
 * picked by protocol and, for Hazelcast, by provider mode. A mini-boot flag leaves out the Cluster
 * binding. The provided ClusterMembershipManager comes from whichever ClusterProvider was bound.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.hazelcast.config.InvalidConfigurationException;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.cluster.ClusterConfig;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.cluster.internal.ClusterAlertEvent;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.cluster.internal.ClusterImpl;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.platform.cluster.internal.ClusterRemoteExecutionAdapter;
import com.lanritec.platform.cluster.internal.HazelcastAWSClientClusterProvider;
import com.lanritec.platform.cluster.internal.HazelcastAWSServerClusterProvider;
import com.lanritec.platform.cluster.internal.HazelcastClientClusterProvider;
import com.lanritec.platform.cluster.internal.HazelcastEmbeddedClusterProvider;
import com.lanritec.platform.cluster.internal.HazelcastServerClusterProvider;
import com.lanritec.platform.cluster.internal.StandaloneClusterProvider;
import com.lanritec.platform.cluster.internal.util.ClusterMembershipManager;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.cluster.management.internal.DefaultClusterManager;
import com.lanritec.platform.environment.configuration.Configuration;

public class ClusterModule extends AbstractModule{

    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id$");
    /**
     * Provider mode set by the three-argument constructor unless the configuration reports the
     * cloud flag.
     */
    private static final ClusterConfig.ClusterProviderMode DEFAULT_MODE = ClusterConfig.ClusterProviderMode.SERVER;

    final ClusterConfiguration clusterConfiguration;
    /**
     * True for a mini boot. In that case configure binds no Cluster.
     */
    boolean criticalComponentsOnly = false;

    /**
     * Used alone, this constructor resolves the protocol and sets the runtime to EMBEDDED, but
     * does not set the provider mode.
     */
    public ClusterModule(Configuration envConfiguration) {
        clusterConfiguration = new ClusterConfiguration(envConfiguration);

        // Without a configured protocol, an initialized embedded environment runs standalone;
        // otherwise Hazelcast is used.
        final ClusterConfig.ClusterProtocol clusterProtocol;

        if(null == clusterConfiguration.getClusterProtocol()){

            EmbeddedEnvironment envEmbedded = EmbeddedEnvironment.getInstance();
            if (envEmbedded != null && envEmbedded.isInitialized()) {
                clusterProtocol = ClusterConfig.ClusterProtocol.STANDALONE;
            } else {
                clusterProtocol = ClusterConfig.ClusterProtocol.HAZELCAST;
            }

        } else {
            clusterProtocol = clusterConfiguration.getClusterProtocol();
        }
        // Written back so that later reads, including the switch in configure, see the resolved
        // protocol. Example: with no protocol configured and an initialized embedded environment,
        // the result is STANDALONE.
        clusterConfiguration.setClusterProtocol(clusterProtocol);
        // Runtime starts as EMBEDDED; the three-argument constructor may replace it.
        clusterConfiguration.setRuntime(ClusterConfig.Runtime.EMBEDDED);
    }

    public ClusterModule(Configuration envConfiguration, boolean miniBoot,
            ClusterConfig.Runtime runtime) {
        // Runs the protocol resolution first, so the settings below override the runtime it set.
        this(envConfiguration);
        criticalComponentsOnly = miniBoot;

        // A null runtime keeps the EMBEDDED default.
        if (null != runtime) {
            clusterConfiguration.setRuntime(runtime);
        }
        ClusterConfig.ClusterProviderMode mode = DEFAULT_MODE;
        // Cloud configurations use AWS_SERVER instead of SERVER, so with Hazelcast the AWS server
        // provider is bound.
        if (clusterConfiguration.isPegaCloud()) {
            mode = ClusterConfig.ClusterProviderMode.AWS_SERVER;
        }
        clusterConfiguration.setClusterProviderMode(mode);
    }

    public ClusterConfig.ClusterProtocol getClusteringProtocol() {
        return clusterConfiguration.getClusterProtocol();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    protected void configure() {

        // Binds the already-resolved instance, so every injection sees the protocol and mode
        // chosen in the constructors.
        bind(ClusterConfiguration.class).toInstance(clusterConfiguration);

        // Eager singletons are built when the injector is created, even if nothing consumes them.
        bind(ClusterManager.class).to(DefaultClusterManager.class).asEagerSingleton();
        bind(ClusterAlertEvent.class).asEagerSingleton();
        bind(ClusterRemoteExecutionAdapter.class).in(Singleton.class);
        // Linked to the singleton adapter, so both keys give one shared
        // ClusterRemoteExecutionAdapter.
        bind(ClusterRemoteExecutor.class).to(ClusterRemoteExecutionAdapter.class);

        if (! criticalComponentsOnly) {
            bind(Cluster.class).to(ClusterImpl.class).asEagerSingleton();
        }

        // Any protocol other than HAZELCAST, such as STANDALONE, falls through to the standalone
        // provider.
        switch (clusterConfiguration.getClusterProtocol()) {
            case HAZELCAST:
                defineBindingsForClusterServices(ClusterConfig.ClusterProtocol.HAZELCAST, getHazelcastProvider());
                break;
            default:
                defineBindingsForClusterServices(ClusterConfig.ClusterProtocol.STANDALONE, StandaloneClusterProvider.class);
                break;
        }
    }

    /**
     * Maps the provider mode to a Hazelcast provider class. A mode not listed here throws
     * InvalidConfigurationException while configure runs, which makes injector creation fail.
     * Example: AWS_SERVER returns HazelcastAWSServerClusterProvider.
     */
    private Class<? extends ClusterProvider> getHazelcastProvider() {
        switch (clusterConfiguration.getClusterProviderMode()) {
            case AWS_CLIENT:
                return HazelcastAWSClientClusterProvider.class;
            case CLIENT:
                return HazelcastClientClusterProvider.class;
            case EMBEDDED:
                return HazelcastEmbeddedClusterProvider.class;
            case SERVER:
                return HazelcastServerClusterProvider.class;
            case AWS_SERVER:
                return HazelcastAWSServerClusterProvider.class;
            default:
                throw new InvalidConfigurationException("Invalid ClusterProvider Configuration");
        }
    }

    protected void defineBindingsForClusterServices(ClusterConfig.ClusterProtocol annotation, Class<? extends ClusterProvider> service) {

        Names.named(annotation.name());
        // The chosen provider is an eager singleton, built when the injector is created, and it is
        // the instance that getMembershipManager receives.
        bind(ClusterProvider.class).to(service).asEagerSingleton();


        if (criticalComponentsOnly) {
            return;
        }
    }


    /**
     * Not scoped, so each injection asks the provider again; whether the same manager comes back
     * depends on the provider.
     */
    @Provides
    public ClusterMembershipManager getMembershipManager(ClusterProvider provider) {
        return provider.getMembershipManager();
    }
}
