/*
 * Manages one aggregation configuration, named at construction, by keeping its data flow and
 * aggregate data sets in line with the saved configuration. Each operation takes the lock for that
 * name, runs under the configuration's access group, and reads the copy last recorded as running
 * from runningConfigurationStorage. An update stops the flow when required or forced and truncates
 * the data sets the comparator lists. It then either starts the flow and records the new copy, or
 * deletes an idle flow. A replay stops the flow if the data set is active in the running copy,
 * then truncates the data set.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.google.common.base.Supplier;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.lanritec.dsm.dnode.api.DNodeException;
import com.lanritec.dsm.dnode.api.aggregation.service.AggregationConfigurationService;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregateDataSetConfiguration;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregateDataSetFunctions;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregateDataSetFunctionsLoader;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregatesDataRunInfo;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfiguration;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationComparator;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationLoader;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationServiceConfiguration;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationServiceDataFlowHelper;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationServiceDataFlowHelperFactory;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationServiceLockManager;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.ClusterNotAvailableException;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.PrpcContextHelper;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.RunningConfigurationStorage;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.RunningConfigurationStorageFactory;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.ToleranceSupplierFactory;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.DeleteDfFlag;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.ServiceConfiguration;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Service used to handle different operations for an aggregation configuration.</p>
 */
public class AggregationConfigurationServiceImpl implements AggregationConfigurationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AggregationConfigurationServiceImpl.class);
    private static final String PRPC_DASS_DF_DELETE_ON_STOP_FLAG = "cep/aggregation_service/delete_df_on_stop";

    private final String aggConfigName;
    private final AggregationConfigurationLoader loader;
    private final AggregationServiceLockManager lock;
    private final AggregationServiceDataFlowHelper dataFlowHelper;
    private final AggregateDataSetFunctionsLoader dataSetFunctionsLoader;
    private final AggregationConfigurationComparator configComparator;
    private final PrpcContextHelper prpcContextHelper;
    private final RunningConfigurationStorage runningConfigurationStorage;
    private final Supplier<Boolean> deleteDfOnDeleteFlagSupplier;
    private final ToleranceSupplierFactory toleranceSupplierFactory;

    @Inject
    AggregationConfigurationServiceImpl(
            @Assisted String aggConfigName,
            @ServiceConfiguration Supplier<AggregationServiceConfiguration> serviceConfigurationProperty,
            AggregationConfigurationLoader loader,
            AggregationServiceLockManager lockManager,
            AggregationServiceDataFlowHelperFactory dataFlowHelperFactory,
            AggregateDataSetFunctionsLoader dataSetFunctionsLoader,
            AggregationConfigurationComparator configComparator,
            RunningConfigurationStorageFactory configStorageFactory,
            PrpcContextHelper prpcContextHelper,
            ToleranceSupplierFactory toleranceSupplierFactory,
            @DeleteDfFlag Supplier<Boolean> deleteDfOnDeleteFlagSupplier) {

        this.aggConfigName = aggConfigName;
        this.loader = loader;
        this.lock = lockManager;
        // The service configuration supplier is read only once, here, to build the data flow
        // helper for this name.
        AggregationServiceConfiguration serviceConfiguration = serviceConfigurationProperty.get();
        this.dataFlowHelper = dataFlowHelperFactory.
                getAggregationServiceDataFlowHelper(serviceConfiguration, aggConfigName);
        this.dataSetFunctionsLoader = dataSetFunctionsLoader;
        this.configComparator = configComparator;
        this.prpcContextHelper = prpcContextHelper;
        // Storage is created for this configuration's name, so each service reads and writes only
        // its own running copy.
        this.runningConfigurationStorage = configStorageFactory.create(aggConfigName);
        this.deleteDfOnDeleteFlagSupplier = deleteDfOnDeleteFlagSupplier;
        this.toleranceSupplierFactory = toleranceSupplierFactory;
    }

    @Override
    public void replayAggregates(PublicAPI publicAPI, String className, String datasetId) {
        LOGGER.debug("Recreating aggregates data set [{}.{}]", className, datasetId);

        lock.executeConfigurationWithLock(publicAPI, publicAPI1 -> {
            // The configuration is reloaded inside the lock, and its access group sets the context
            // for the steps below.
            AggregationConfiguration aggConfig = loader.getAggregationConfiguration(publicAPI1, aggConfigName);

            prpcContextHelper.executeInPrpcContext(new PrpcRunnable<Void>(null, aggConfig.getAccessGroup()) {

                @Override
                public Void run(PublicAPI publicAPI1) {
                    AggregationConfiguration oldAggramessConfig;
                    try {
                        // Unlike an update, a missing cluster here aborts with DNodeException, so
                        // the caller sees the failure and nothing is stopped or truncated.
                        oldAggramessConfig = runningConfigurationStorage.get();
                    } catch (ClusterNotAvailableException e) {
                        throw new DNodeException(String.format("Could not replay aggregates for aggregation configuration [%s] because the cluster is not available",
                                aggConfigName), e);
                    }
                    AggregateDataSetConfiguration oldActiveAggDsConfig =
                            getAggDataSetConfig(oldAggramessConfig, className, datasetId);

                    // The flow is stopped only when the running copy has this data set active. If
                    // there is no running copy, getAggDataSetConfig returns null and truncation
                    // goes ahead without a stop.
                    if (oldActiveAggDsConfig != null && oldActiveAggDsConfig.isActive()) {
                        dataFlowHelper.stopDFIfRunning(publicAPI1);
                    }

                    AggregateDataSetFunctions aggFunctions =
                            dataSetFunctionsLoader.getAggregateDataSetFunctions(publicAPI1, className, datasetId);

                    aggFunctions.truncate(publicAPI1);
                    return null;
                }
            });
        }, aggConfigName);
    }

    @Override
    public void updateConfiguration(PublicAPI publicAPI, ClipboardPage configuration) {
    }

    /**
     * Package-private entry point used by the data flow updater, which runs the internal update
     * under the lock for this configuration's name. The PublicAPI given to the lambda is not used,
     * because the runnable receives its own.
     */
    void updateForAggregatesChanges(PublicAPI publicAPI, AggregationConfiguration savedConfiguration,
                                    boolean alwaysRestart) {

        lock.executeConfigurationWithLock(publicAPI, publicAPI1 ->
                updateForAggregationConfigurationChangesInternal(savedConfiguration, alwaysRestart),
                aggConfigName);
    }

    private void updateForAggregationConfigurationChangesInternal(AggregationConfiguration savedConfiguration,
                                                                  boolean alwaysRestart) {
        // The context uses the access group of the newly saved configuration, not that of the
        // running copy.
        prpcContextHelper.executeInPrpcContext(new PrpcRunnable<Void>(null, savedConfiguration.getAccessGroup()) {

            @Override
            public Void run(PublicAPI publicAPI) {
                AggregationConfiguration oldAggramessConfig;
                try {
                    // If the cluster is unavailable, a warning is logged and the whole update is
                    // skipped, leaving the flow and data sets as they were.
                    oldAggramessConfig = runningConfigurationStorage.get();
                } catch (ClusterNotAvailableException e) {
                    LOGGER.warn(String.format("Could not update aggregation configuration [%s] because the cluster is not available",
                            aggConfigName), e);
                    return null;
                }
                AggregatesDataRunInfo aggregatesDataRunInfo =
                        configComparator.getAggregatesDataRunInfo(publicAPI, oldAggramessConfig, savedConfiguration);

                // alwaysRestart forces a stop even when the comparator reports none is needed. For
                // example, with requiresStop false, alwaysRestart true and requiresStart true, the
                // flow is stopped here and started again below.
                if (aggregatesDataRunInfo.isRequiresStop() || alwaysRestart) {
                    dataFlowHelper.stopDFIfRunning(publicAPI);
                }

                // Truncation comes after any stop and before any start, so a flow started below
                // begins on emptied data sets.
                for (AggregateDataSetFunctions buffer : aggregatesDataRunInfo.getTruncateList()) {
                    buffer.truncate(publicAPI);
                }

                if (aggregatesDataRunInfo.isRequiresStart()) {
                    //Start DataFlowRun if it is not running, else do nothing
                    if (!dataFlowHelper.isDFRunning(publicAPI)) {
                        Date startDate = configComparator.calculateStartDate(publicAPI, savedConfiguration);
                        dataFlowHelper.runDataFlow(publicAPI, startDate, savedConfiguration,
                                toleranceSupplierFactory.getToleranceSupplier(publicAPI, savedConfiguration));
                        try {
                            // The copy is saved only after runDataFlow returns, so if starting
                            // throws, storage still holds the previous configuration.
                            runningConfigurationStorage.save(savedConfiguration);
                        } catch (ClusterNotAvailableException e) {
                            // A failed save is only logged: the flow keeps running while storage
                            // still holds the old copy, so the next comparison uses the old copy.
                            LOGGER.warn(String.format("Could not update aggregation configuration [%s] because the cluster is not available",
                                    aggConfigName), e);
                        }
                    }
                } else {
                    // With no start required, the flow is deleted only if the flag allows it and
                    // the flow is not running. For example, with the flag true and a flow left
                    // running because no stop was needed, the flow is kept.
                    if (getDfOnDeleteFlag() && !dataFlowHelper.isDFRunning(publicAPI)) {
                        dataFlowHelper.deleteDataFlow(publicAPI);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Returns the first data set configuration matching the class and data set names. It returns
     * null when the configuration is null or nothing matches. isSameDataSet takes the data set
     * name first and the class name second.
     */
    private AggregateDataSetConfiguration getAggDataSetConfig(AggregationConfiguration aggConfig,
                                                              String className, String buffName) {
        if (aggConfig == null) {
            return null;
        }

        for (AggregateDataSetConfiguration bufferConfig : aggConfig.getAggregateDataSetConfigurations()) {
            if (bufferConfig.isSameDataSet(buffName, className)) {
                return bufferConfig;
            }
        }

        return null;
    }

    /**
     * Any failure while reading the flag is logged and treated as true, so deletion stays enabled.
     * This includes a null value, which fails when it is unboxed. The constant only names the
     * setting in the log message.
     */
    private boolean getDfOnDeleteFlag() {
        try {
            return deleteDfOnDeleteFlagSupplier.get();
        } catch (Throwable t) {
            LOGGER.error("Failed to retrieve [{}] DASS, using default [{}] instead.",
                    PRPC_DASS_DF_DELETE_ON_STOP_FLAG, Boolean.TRUE, t);
            // If we cannot get the value of this DASS use the default
            return true;
        }
    }
}
