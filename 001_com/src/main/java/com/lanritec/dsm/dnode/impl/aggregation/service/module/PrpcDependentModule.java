/*
 * Binds the aggregation parts that depend on the running platform: singleton loaders and helpers,
 * cluster-backed resources, and properties persisted as dynamic system settings. The node UUID and
 * both caches come from @CheckedProvides methods. Consumers therefore inject a
 * ClusterResourceProvider and must handle ClusterNotAvailableException when the cluster or its
 * cache controller cannot be reached. When distributed caches are unsupported, the cache methods
 * fall back to StandaloneCache objects instead of throwing. The five settings-backed properties
 * share one PrpcSettingsProvider and are built once in the constructor, so each provider method
 * returns the same object every time. The master cache's expiry comes from @CacheExpiryTime, which
 * ConstantsModule binds.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service.module;

import com.google.common.base.Supplier;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.throwingproviders.CheckedProvides;
import com.google.inject.throwingproviders.ThrowingProviderBinder;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregateDataSetFunctionsLoader;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfiguration;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationLoader;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationServiceLockManager;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.ClusterNotAvailableException;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.ClusterResourceProvider;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.DataFlowRunConfigBuilderFactories;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.PrpcContextHelper;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.RunPositionRetriever;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.SharedProperty;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.ToleranceSupplierFactory;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowService;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;
import com.lanritec.dsm.dnode.impl.aggregation.service.AggregateDataSetFunctionsLoaderImpl;
import com.lanritec.dsm.dnode.impl.aggregation.service.AggregationConfigurationLoaderImpl;
import com.lanritec.dsm.dnode.impl.aggregation.service.AggregationServiceImpl;
import com.lanritec.dsm.dnode.impl.aggregation.service.AggregationServiceLockManagerImpl;
import com.lanritec.dsm.dnode.impl.aggregation.service.DataFlowRunConfigBuilderFactoriesImpl;
import com.lanritec.dsm.dnode.impl.aggregation.service.DbRunPositionRetriever;
import com.lanritec.dsm.dnode.impl.aggregation.service.DefaultToleranceSupplierFactory;
import com.lanritec.dsm.dnode.impl.aggregation.service.PrpcContextHelperImpl;
import com.lanritec.dsm.dnode.impl.aggregation.service.StandaloneCache;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.CacheExpiryTime;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.DeleteDfFlag;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.IsInitialized;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.MasterCache;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.MinPartitions;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.NumberOfPartitions;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.PartitionStartTime;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.RunningConfigCache;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.datagrid.cache.Cache;
import com.lanritec.platform.datagrid.cache.CacheConfiguration;
import com.lanritec.platform.datagrid.cache.DistributedCacheController;
import com.lanritec.platform.datagrid.cache.exceptions.CacheOperationNotSupportedException;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrpcDependentModule extends AbstractModule {

    private static final Logger LOGGER = LoggerFactory.getLogger(PrpcDependentModule.class);

    /**
     * Dynamic system setting keys used by the properties built in the constructor.
     */
    private static final String AGGREGATION_SERVICE_INITIALIZED = "cep/aggregation_service/initialized";
    private static final String PRPC_DASS_DF_DELETE_ON_STOP_FLAG = "cep/aggregation_service/delete_df_on_stop";
    private static final String AGGREGATION_SERVICE_MIN_PARTITION_COUNT = "cep/aggregation_service/ih_min_partition_count";
    private static final String NUMBER_OF_PARTITIONS = "interactionHistory/numberOfPartition";
    private static final String IH_PARTITION_START_TIME = "interactionHistory/partitioningStartDate";

    //Default partition count, if there is no fixed property provided in DSS
    private static final int DEFAULT_PARTITION_COUNT = 255;

    /**
     * These fields hold property objects, not values; the value is fetched from the settings
     * provider each time get is called.
     */
    private final BooleanDSSSharedProperty isInitialized;
    private final BooleanDSSSharedProperty deleteDfFlag;
    private final IntegerDSSSharedProperty numberOfPartitions;
    private final IntegerDSSSharedProperty minPartitions;
    private final DateDSSSharedProperty partitionStartTime;

    public PrpcDependentModule() {
        // One settings provider instance serves all five properties.
        PrpcSettingsProvider settingsProvider = new PrpcSettingsProvider();
        this.isInitialized = new BooleanDSSSharedProperty(settingsProvider, AGGREGATION_SERVICE_INITIALIZED, false);
        // The fallback here is true, unlike isInitialized, whose fallback is false.
        this.deleteDfFlag = new BooleanDSSSharedProperty(settingsProvider, PRPC_DASS_DF_DELETE_ON_STOP_FLAG, true);
        // The fallback is -1, unlike minPartitions, whose fallback is DEFAULT_PARTITION_COUNT,
        // 255.
        this.numberOfPartitions = new IntegerDSSSharedProperty(settingsProvider, NUMBER_OF_PARTITIONS, -1);
        this.minPartitions =
                new IntegerDSSSharedProperty(settingsProvider, AGGREGATION_SERVICE_MIN_PARTITION_COUNT, DEFAULT_PARTITION_COUNT);
        // new Date(0) is the Unix epoch, used here as the fallback start time.
        this.partitionStartTime = new DateDSSSharedProperty(settingsProvider, IH_PARTITION_START_TIME, new Date(0));
    }

    @Override
    protected void configure() {
        // Each helper is a singleton, so all consumers within one injector share the same
        // instance.
        bind(AggregationConfigurationLoader.class).to(AggregationConfigurationLoaderImpl.class).in(Singleton.class);
        bind(AggregationServiceLockManager.class).to(AggregationServiceLockManagerImpl.class).in(Singleton.class);
        bind(AggregateDataSetFunctionsLoader.class).to(AggregateDataSetFunctionsLoaderImpl.class)
                .in(Singleton.class);
        bind(PrpcContextHelper.class).to(PrpcContextHelperImpl.class).in(Singleton.class);
        bind(ToleranceSupplierFactory.class).to(DefaultToleranceSupplierFactory.class).in(Singleton.class);
        bind(DataFlowRunConfigBuilderFactories.class).to(DataFlowRunConfigBuilderFactoriesImpl.class).in(Singleton.class);
        bind(RunPositionRetriever.class).to(DbRunPositionRetriever.class).in(Singleton.class);
        // Scans this module for @CheckedProvides methods and binds each one under its
        // ClusterResourceProvider key. Plain @Provides scanning does not pick those methods up, so
        // without this line the three cluster providers below would be missing.
        install(ThrowingProviderBinder.forModule(this));
    }

    /**
     * Reads the local cluster member's UUID. Any failure is logged and rethrown as
     * ClusterNotAvailableException with the original cause, so callers see a single checked
     * exception type.
     */
    @CheckedProvides(ClusterResourceProvider.class)
    @Singleton
    UUID providesNodeUuid() throws ClusterNotAvailableException {
        try {
            Cluster cluster = PRModulesProvider.get().getCluster();
            return cluster.getClusterManager().getLocalMember().getUUID();
        } catch (Exception e) {
            LOGGER.warn("Could not retrieve node UUID", e);
            throw new ClusterNotAvailableException("Could not retrieve UUID", e);
        }
    }

    /**
     * Builds a String-to-UUID cache configured to expire after cacheExpiryTime seconds; with
     * ConstantsModule's value, that is 120 seconds.
     */
    @CheckedProvides(ClusterResourceProvider.class)
    @Singleton
    @MasterCache
    Cache<String, UUID> providesMasterCache(@CacheExpiryTime int cacheExpiryTime) throws ClusterNotAvailableException {
        try {
            DistributedCacheController controller = PRModulesProvider.get().getDistributedCacheController();

            CacheConfiguration cacheConfig = new CacheConfiguration.CacheConfigurationBuilder<String, UUID>
                    (String.class, UUID.class)
                    .setExpiryTimeUnit(CacheConfiguration.ExpiryTimeUnit.Seconds)
                    .setExpiryDuration(cacheExpiryTime)
                    .build();

            // The name is the simple class name "AggregationServiceImpl". Because the cache is
            // fetched with getOrCreate under a fixed name, repeated requests reach the same cache
            // rather than a new one.
            return controller.getOrCreateCache(AggregationServiceImpl.class.getSimpleName(), cacheConfig);
        } catch (CacheOperationNotSupportedException e) {
            LOGGER.error("USING STANDALONE MASTER CACHE");
            return new StandaloneCache<String, UUID> ("MasterCache", String.class, UUID.class);
        } catch (Exception e) {
            LOGGER.warn("Could not retrieve master cache for Aggregation service", e);
            throw new ClusterNotAvailableException("Could not retrieve master cache for Aggregation service", e);
        }
    }

    /**
     * Same shape as the master cache, but holding AggregationConfiguration values under the name
     * "AggregationConfiguration". The expiry unit is set to days, and no duration is set here.
     */
    @CheckedProvides(ClusterResourceProvider.class)
    @Singleton
    @RunningConfigCache
    Cache<String, AggregationConfiguration> providesRunningConfigCache() throws ClusterNotAvailableException {
        try {
            DistributedCacheController controller =
                    PRModulesProvider.get().getDistributedCacheController();
            CacheConfiguration cacheConfig = new CacheConfiguration.CacheConfigurationBuilder<String, AggregationConfiguration>
                    (String.class, AggregationConfiguration.class)
                    .setExpiryTimeUnit(CacheConfiguration.ExpiryTimeUnit.Days)
                    .build();
            return controller.getOrCreateCache(AggregationConfiguration.class.getSimpleName(), cacheConfig);
        } catch (CacheOperationNotSupportedException e) {
            // Falls back to a StandaloneCache named "RunningConfigCache" and logs at error level,
            // so the fallback stands out in the logs.
            LOGGER.error("USING STANDALONE CACHE");
            return new StandaloneCache<String, AggregationConfiguration>("RunningConfigCache", String.class, AggregationConfiguration.class);
        } catch (Exception e) {
            LOGGER.warn("Could not retrieve cache for Aggregation service", e);
            throw new ClusterNotAvailableException("Could not retrieve cache for Aggregation service", e);
        }
    }


    @Provides
    @IsInitialized
    SharedProperty<Boolean> isInitialized() {
        return this.isInitialized;
    }


    /**
     * Exposed only as a Supplier, so injected consumers can read the delete-on-stop flag; this
     * module binds no SharedProperty for it.
     */
    @Provides
    @DeleteDfFlag
    Supplier<Boolean> getDeleteDfFlagSupplier() {
        return deleteDfFlag;
    }

    /**
     * Singleton scope keeps the first ServiceManager.getInstance() result for this injector.
     */
    @Provides
    @Singleton
    ServiceManager getServiceManager() {
        return ServiceManager.getInstance();
    }

    /**
     * Unscoped, so each injection looks the service up again by "DataFlow" and "RealTime". The
     * cast throws ClassCastException if the registered service is not a DataFlowService. Guice
     * rejects a null result because the method is not marked nullable.
     */
    @Provides
    DataFlowService getDataFlowService() {
        return (DataFlowService) ServiceManager.getInstance().getService("DataFlow", "RealTime");
    }

    /**
     * Writable through set, which saves the new count as a string via the settings provider.
     */
    @Provides
    @NumberOfPartitions
    SharedProperty<Integer> getNumberOfPartitions() {
        return numberOfPartitions;
    }

    @Provides
    @MinPartitions
    SharedProperty<Integer> getMinPartitions() {
        return minPartitions;
    }

    /**
     * Writes pass the Date object itself to the settings provider rather than a string.
     */
    @Provides
    @PartitionStartTime
    SharedProperty<Date> getPartitionStartTime() {
        return partitionStartTime;
    }


}
