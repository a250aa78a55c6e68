/*
 * Manages one real-time data flow run for a single aggregation configuration: it starts the run,
 * stops it with retries and polling, reports whether it is running, and deletes it. Every method
 * looks the run up through the injected DataFlowService by the same dataFlowRunId, which is fixed
 * in the constructor. deleteDataFlow calls stopDFIfRunning before deleting, and stopDFIfRunning
 * blocks until the run has left its running states. runDataFlow builds a factory page from
 * serviceConfig, the stored run positions and the aggregation configuration, wraps it in a run
 * configuration and activates it.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfiguration;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationServiceConfiguration;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationServiceDataFlowHelper;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.DataFlowRunConfigBuilderFactories;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.RunPositionRetriever;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowService;
import com.lanritec.dsm.dnode.api.dataflow.service.ResilienceConfig;
import com.lanritec.dsm.dnode.impl.dataflow.model.TaskStatus;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObjectStatus;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationServiceDataFlowHelper}.
 */
public class AggregationServiceDataFlowHelperImpl implements AggregationServiceDataFlowHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(AggregationServiceDataFlowHelperImpl.class);
    private final DataFlowService service;
    private final DataFlowRunConfigBuilderFactories runConfigBuilderFactories;
    /**
     * Set once in the constructor and used by every lookup, activate, deactivate and delete call,
     * so two instances whose names give the same truncated ID act on the same run.
     */
    private final String dataFlowRunId;
    /**
     * Supplies the cache size, flush time, flush message count and thread count that runDataFlow
     * copies into the run.
     */
    private final AggregationServiceConfiguration serviceConfig;
    private final RunPositionRetriever runPositionRetriever;

    /**
     * The configuration name and service configuration are per-instance arguments supplied through
     * assisted injection; the other dependencies come from the injector.
     */
    @Inject
    AggregationServiceDataFlowHelperImpl(DataFlowService service,
        DataFlowRunConfigBuilderFactories runConfigBuilderFactories, @Assisted String aggConfigName,
        @Assisted AggregationServiceConfiguration serviceConfig,
        RunPositionRetriever runPositionRetriever) {
        this.service = service;
        this.runConfigBuilderFactories = runConfigBuilderFactories;
        this.dataFlowRunId = computeDataFlowRunId(aggConfigName);
        this.serviceConfig = serviceConfig;
        this.runPositionRetriever = runPositionRetriever;
    }

    /**
     * Prefixes the name and keeps at most 32 characters: "Aggregates_" is 11 characters, so a
     * 25-character name gives 36 characters, cut to 32, which keeps only its first 21 characters.
     * Names that differ only after that point map to the same run ID.
     */
    private String computeDataFlowRunId(String aggConfigName) {
        String dfRunId = "Aggregates_" + aggConfigName;
        dfRunId = dfRunId.substring(0, dfRunId.length() > 32 ? 32 : dfRunId.length());
        return dfRunId;
    }

    /**
     * Returns whether a run with this ID exists, not whether it was running; an existing idle run
     * returns true without any deactivate call.
     */
    @Override
    public boolean stopDFIfRunning(PublicAPI tools) {
        LOGGER.info("Stopping pre-aggregation dataflow [{}]", dataFlowRunId);
        DataFlowRun dataFlowRun = service.getById(tools, dataFlowRunId);
        if(dataFlowRun != null && dataFlowRun.getStatus(tools).isRunningState()) {
            // One initial deactivate plus at most 5 retries, each after a one-second pause, so at
            // most 6 attempts; retries is only decremented while the status is ERROR.
            int retries = 5;
            TaskStatus status = service.deactivate(tools, dataFlowRunId);
            // if an error is returned, try again.
            while (status == TaskStatus.ERROR && retries-- > 0) {
                try {
                    LOGGER.info("Reattempting to stop pre-aggregations dataflow [{}]", dataFlowRunId);
                    Thread.sleep(1000);
                } catch(InterruptedException e) {
                    // Restores the interrupt flag before rethrowing, so callers further up can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    throw Throwables.propagate(e);
                }
                status = service.deactivate(tools, dataFlowRunId);
            }
            // Still ERROR after every retry: the method throws here and does not wait for the run
            // to stop.
            if(status==TaskStatus.ERROR) {
                throw new IllegalStateException("Could not stop pre-aggregations data flow: " + dataFlowRunId);
            }
            // A successful deactivate only requests the stop, so this polls until the run is no
            // longer in a running state.
            waitForDFStop(tools, dataFlowRun);
        }
        return dataFlowRun != null;
    }

    @Override
    public void deleteDataFlow(PublicAPI tools) {
        LOGGER.info("Deleting pre-aggregation dataflow [{}]", dataFlowRunId);
        DataFlowRun dataFlowRun = service.getById(tools, dataFlowRunId);
        if(dataFlowRun != null) {
            // stopDFIfRunning repeats the lookup and blocks until the run has stopped, so the
            // delete below only happens on a stopped run.
            stopDFIfRunning(tools);
            service.delete(tools, dataFlowRunId);
        }
    }

    /**
     * Polls the given run once a second with no time limit. It returns only when the status leaves
     * the running states, and it throws if the thread is interrupted. While the status is
     * IN_PROGRESS it requests the stop again; other running states are just waited out.
     */
    private void waitForDFStop(PublicAPI tools, DataFlowRun dataFlowRun) {
        WorkObjectStatus status;
        while(true) {
            status = dataFlowRun.getStatus(tools);
            if(!status.isRunningState()) {
                break;
            }
            if(status == WorkObjectStatus.IN_PROGRESS) {
                // Still in progress, request the stop again
                service.deactivate(tools, dataFlowRunId);
            }
            try {
                LOGGER.debug("Waiting for aggregations dataflow [{}] to stop", dataFlowRunId);
                Thread.sleep(1000);
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before the unchecked exception ends the wait.
                throw new RuntimeException("Thread interrupted");
            }
        }
    }

    @Override
    public boolean isDFRunning(PublicAPI tools) {
        DataFlowRun dataFlowRun = service.getById(tools, dataFlowRunId);
        // Returns false when no run with this ID exists.
        return dataFlowRun != null && dataFlowRun.getStatus(tools).isRunningState();
    }

    @Override
    public void runDataFlow(PublicAPI tools, Date startDate, AggregationConfiguration aggConfig, Supplier<Integer> toleranceSupplier) {
        // A null configuration fails here, before any page is created or any positions are read.
        Preconditions.checkNotNull(aggConfig, "Cannot start aggregation dataflow with no aggregation configuration");
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Starting pre-aggregation dataflow [{}] with start date [{}]", dataFlowRunId, PRDateFormat.formatInternalDateTime(startDate));
        }

        // Configure the factory for data flows
        ClipboardPage dataFlowFactoryPage = tools.createPage("Embed-Decision-DataFlowFactory-Aggregations", "");
        dataFlowFactoryPage.putString("pyDataFlowFactoryClass", AggregationDataFlowFactory.class.getCanonicalName());
        // Set the cache size
        dataFlowFactoryPage.getProperty("pyCacheSize").setValue(serviceConfig.getCacheSize());
        // Set the start date
        dataFlowFactoryPage.getProperty("pyStartDate").setValue(startDate);
        // Set the last positions
        Map<String, String> positions = runPositionRetriever.getRunPositions(tools, dataFlowRunId);
        // Positions are keyed by the run ID; each entry becomes a page holding pyKey and pyValue,
        // appended to pyPositions. An empty map leaves pyPositions untouched.
        if (!positions.isEmpty()) {
            ClipboardProperty positionsProperty = dataFlowFactoryPage.getProperty("pyPositions");
            for (Map.Entry<String, String> positionEntry : positions.entrySet()) {
                ClipboardPage positionPage = tools.createPage("@baseclass", "");
                positionPage.putString("pyKey", positionEntry.getKey());
                positionPage.putString("pyValue", positionEntry.getValue());
                positionsProperty.add(positionPage);
            }
        }

        // Convert the configuration to a page
        ClipboardProperty property = dataFlowFactoryPage.getProperty("pyAggConfig");
        // The aggregation configuration travels to the run as a clipboard page built by the
        // configuration itself.
        property.setValue(aggConfig.toClipboardPage(tools));
        // The flush time threshold comes from the service configuration, and 0 is passed as the
        // maximum number of failed records.
        ResilienceConfig resilienceConfig = runConfigBuilderFactories
                .createResilienceConfigBuilder(tools)
                .withTimeFlushThreshold(serviceConfig.getFlushTime())
                .withMaxFailedRecords(0)
                .build();

        // Build the dataflow run configuration
        DataFlowRunConfig runConfig = runConfigBuilderFactories.createDataFlowRunConfigBuilder(tools, aggConfig.getBaseDataSetClass())
                .isRealTimeRun(true)
                .withAccessGroup(aggConfig.getAccessGroup())
                .withCacheSize(serviceConfig.getCacheSize())
                .withEventStrategyForceExpire(false)
                .withNumberOfRequestors(serviceConfig.getThreadCount())
                .withRunId(dataFlowRunId)
                .useDetailedMetrics(aggConfig.useDetailedMetrics())
                .withBatchSize(serviceConfig.getFlushMessageCount())
                .withDataFlowFactoryPage(dataFlowFactoryPage)
                .withResilienceConfig(resilienceConfig)
                .withEventStrategyTolerance(toleranceSupplier.get())
                .build();

        // Runs only after the factory page and both configurations are fully built; the tolerance
        // supplier is called once, while the run configuration is built.
        service.activate(tools, runConfig);
    }

}
