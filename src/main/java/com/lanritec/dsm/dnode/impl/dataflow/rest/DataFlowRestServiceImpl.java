/*
 * Answers inspection requests by querying the persistence services and the service instance
 * supplier, turning each result into a ValuesJsonResponse whose named values Jackson writes as one
 * flat JSON object. Record lists go through records, which turns every record into its text and
 * gives an empty Optional when none is stored. Key/value entries are read straight from Cassandra
 * through the shared session. Apart from statistics and top runs, an empty Optional means the
 * instance, run or records were not found.
 */
package com.lanritec.dsm.dnode.impl.dataflow.rest;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.DdsKeyspace;
import com.lanritec.dsm.dnode.api.dataflow.rest.DataFlowRestService;
import com.lanritec.dsm.dnode.api.dataflow.rest.JsonResponse;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;
import com.lanritec.dsm.dnode.api.dds.service.CassandraSessionCache;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.Warning;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.ErrorsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.LogEventPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.MetricsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.state.cassandra.CassandraKeyValueStoreFactory;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The data flow service's inspection over REST: the row counts of its tables, its service
 * instances and their nodes, and of a run its configuration and runtime data, metrics, partitions,
 * key/value store entries, lifecycle events and warnings, and the runs with the most errors and
 * events. Records are given as their text.
 */
public class DataFlowRestServiceImpl implements DataFlowRestService {

    /** At most this many key/value store entries of a run are given. */
    static final int MAX_KVS_ENTRIES = 1000;
    /**
     * Passed to the run row count so that the work table is counted rather than the run options
     * table.
     */
    static final String RUN_TABLE_ALIAS = "DF_WT";

    private final ServiceInstanceSupplier serviceInstanceSupplier;
    private final RunPersistence runPersistence;
    private final RuntimeDataPersistence runtimeDataPersistence;
    private final PartitionPersistence partitionPersistence;
    private final MetricsPersistence metricsPersistence;
    private final ErrorsPersistence errorsPersistence;
    private final LogEventPersistence logEventPersistence;

    /**
     * Guice supplies the service supplier and every persistence service used below.
     */
    @Inject
    public DataFlowRestServiceImpl(ServiceInstanceSupplier serviceInstanceSupplier, RunPersistence runPersistence,
                                   RuntimeDataPersistence runtimeDataPersistence, PartitionPersistence partitionPersistence,
                                   MetricsPersistence metricsPersistence, ErrorsPersistence errorsPersistence,
                                   LogEventPersistence logEventPersistence) {
        this.serviceInstanceSupplier = serviceInstanceSupplier;
        this.runPersistence = runPersistence;
        this.runtimeDataPersistence = runtimeDataPersistence;
        this.partitionPersistence = partitionPersistence;
        this.metricsPersistence = metricsPersistence;
        this.errorsPersistence = errorsPersistence;
        this.logEventPersistence = logEventPersistence;
    }

    /**
     * A response of named values, written as the fields of one JSON object.
     */
    static final class ValuesJsonResponse extends JsonResponse {

        /**
         * LinkedHashMap keeps the order of the with calls in the JSON; giving a name again
         * replaces its value but keeps its first place.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();

        ValuesJsonResponse with(String name, Object value) {
            values.put(name, value);
            return this;
        }

        /**
         * Jackson writes each map entry as a field of this object instead of as a nested values
         * field.
         */
        @JsonAnyGetter
        public Map<String, Object> getValues() {
            return values;
        }
    }

    @Override
    public Optional<JsonResponse> getStatistics(PublicAPI pegaTools, String serviceInstance) {
        // The counts are over whole tables and are not narrowed to the named instance, which only
        // labels the response and picks the nodes; the response is always present.
        ValuesJsonResponse response = new ValuesJsonResponse()
                .with("serviceInstance", serviceInstance)
                .with("runs", runPersistence.getRowCount(pegaTools, RUN_TABLE_ALIAS))
                .with("runtimeData", runtimeDataPersistence.getRowCount(pegaTools))
                .with("metrics", metricsPersistence.getRowCount(pegaTools))
                .with("errors", errorsPersistence.getRowCount(pegaTools))
                .with("lifecycleEvents", logEventPersistence.getRowCount(pegaTools));
        // An unknown instance name still gives the counts, just without nodes.
        serviceInstanceSupplier.apply(serviceInstance).ifPresent(instance -> response.with("nodes", nodes(instance)));
        return Optional.of(response);
    }

    @Override
    public Optional<JsonResponse> getDataFlowServices(PublicAPI publicAPI) {
        List<String> names = new ArrayList<>();
        for (DataFlowServiceInstance instance : serviceInstanceSupplier.getAll()) {
            names.add(instance.getConfiguration().getDataFlowServiceInstanceName());
        }
        // No instances gives an empty response rather than an empty list.
        return names.isEmpty() ? Optional.empty() : Optional.of(new ValuesJsonResponse().with("serviceInstances", names));
    }

    @Override
    public Optional<JsonResponse> getServiceInstanceDetails(PublicAPI publicAPI, String serviceInstanceName) {
        // Empty when the instance is unknown; thisNode and every node are given as their text.
        return serviceInstanceSupplier.apply(serviceInstanceName).map(instance -> new ValuesJsonResponse()
                .with("serviceInstance", serviceInstanceName)
                .with("thisNode", String.valueOf(instance.getDeployment().getThisNode()))
                .with("nodes", nodes(instance)));
    }

    /**
     * Each server node of the deployment as its text, in the order the deployment returns them.
     */
    private static List<String> nodes(DataFlowServiceInstance instance) {
        List<String> nodes = new ArrayList<>();
        for (MemberInfo member : instance.getDeployment().getServerNodes()) {
            nodes.add(String.valueOf(member));
        }
        return nodes;
    }

    @Override
    public Optional<JsonResponse> getRunDetails(PublicAPI publicAPI, String runId) {
        // The persistence returns a Guava Optional, converted here by hand into the java.util
        // Optional that the interface returns.
        com.google.common.base.Optional<DataFlowRunConfig> runConfig = runPersistence.getRunConfig(publicAPI, runId);
        if (!runConfig.isPresent()) {
            return Optional.empty();
        }
        // dataFlow joins class and rule name; for example, class MyClass and rule MyFlow give
        // MyClass.MyFlow.
        ValuesJsonResponse response = new ValuesJsonResponse()
                .with("runId", runId)
                .with("dataFlow", runConfig.get().getClassName() + "." + runConfig.get().getRuleName())
                .with("serviceInstance", runConfig.get().getServiceInstanceName())
                .with("runConfig", String.valueOf(runConfig.get()));
        // Run state, type and error count are added only when runtime data is stored; a run with a
        // config alone still gets a response.
        runtimeDataPersistence.getForRun(publicAPI, runId).ifPresent(runtimeData -> response
                .with("state", String.valueOf(runtimeData.getState()))
                .with("runType", String.valueOf(runtimeData.getRunType()))
                .with("errorCount", runtimeData.getErrorCount())
                .with("runtimeData", String.valueOf(runtimeData)));
        return Optional.of(response);
    }

    @Override
    public Optional<JsonResponse> getRunMetrics(PublicAPI publicAPI, String runId) {
        // Metrics are collected into a list before the response is built; none stored gives an
        // empty response.
        return records("metrics", runId, metricsPersistence.getForRun(publicAPI, runId).toList(publicAPI));
    }

    @Override
    public Optional<JsonResponse> getRunPartitions(PublicAPI publicAPI, String runId) {
        return records("partitions", runId, partitionPersistence.getForRun(publicAPI, runId).toList(publicAPI));
    }

    /**
     * The entries of the run's table in the decision data store, when the run keeps its state there.
     */
    @Override
    public Optional<JsonResponse> getRunKvsEntries(PublicAPI publicAPI, String runId) {
        // Builds keyspace."<column family>_<run id>", with the run id's disallowed characters
        // changed to underscores; the double quotes keep the table name in Cassandra exactly as
        // built, case included.
        String table = String.format("%s.\"%s_%s\"", new DdsKeyspace("data").getConfiguredKeyspaceName(),
                CassandraKeyValueStoreFactory.COLUMN_FAMILY, CassandraKeyValueStoreFactory.changeDisallowedToUnderscores(runId));
        List<String> entries = new ArrayList<>();
        try {
            // LIMIT caps the read at MAX_KVS_ENTRIES rows, each given as the driver's text of the
            // row.
            ResultSet rows = CassandraSessionCache.getInstance().getSession().execute("SELECT * FROM " + table + " LIMIT " + MAX_KVS_ENTRIES);
            for (Row row : rows) {
                entries.add(String.valueOf(row));
            }
        } catch (RuntimeException e) {
            return Optional.empty();
        }
        // An existing but empty table also gives an empty response here.
        return records("kvsEntries", runId, entries);
    }

    @Override
    public Optional<JsonResponse> getRunLifecycleEvents(PublicAPI publicAPI, String runId) {
        return records("lifecycleEvents", runId, logEventPersistence.getEvents(publicAPI, runId));
    }

    @Override
    public Optional<JsonResponse> getRunWarnings(PublicAPI publicAPI, String runId) {
        // No runtime data means there are no warnings to read, so the response is empty.
        Optional<RuntimeData> runtimeData = runtimeDataPersistence.getForRun(publicAPI, runId);
        if (!runtimeData.isPresent()) {
            return Optional.empty();
        }
        List<String> warnings = new ArrayList<>();
        for (Warning warning : runtimeData.get().getWarnings()) {
            // Each warning becomes "time message: details", or "time message" when details is
            // null.
            warnings.add(warning.getCreationTime() + " " + warning.getMessage()
                    + (warning.getDetails() == null ? "" : ": " + warning.getDetails()));
        }
        return records("warnings", runId, warnings);
    }

    @Override
    public Optional<JsonResponse> getTopRuns(PublicAPI publicAPI, String serviceInstance, int limit) {
        // Always present; the same limit bounds both lists, built as TopRunsWithCountJsonResponse
        // values with their titles.
        return Optional.of(new ValuesJsonResponse()
                .with("serviceInstance", serviceInstance)
                .with("mostErrors", TopRunsWithCountJsonResponse.newBuilder("Runs with the most errors")
                        .withTopRunsWithCount(errorsPersistence.getTopRunsWithMostErrors(publicAPI, limit)).build())
                .with("mostEvents", TopRunsWithCountJsonResponse.newBuilder("Runs with the most lifecycle events")
                        .withTopRunsWithCount(logEventPersistence.getTopRunsWithMostEvents(publicAPI, limit)).build()));
    }

    /**
     * Shared by the per-run lists: an empty list gives an empty Optional, so callers cannot tell
     * an unknown run from one with nothing stored; null records become the text null.
     */
    private static Optional<JsonResponse> records(String name, String runId, List<?> records) {
        if (records.isEmpty()) {
            return Optional.empty();
        }
        List<String> texts = new ArrayList<>();
        for (Object record : records) {
            texts.add(String.valueOf(record));
        }
        return Optional.of(new ValuesJsonResponse().with("runId", runId).with(name, texts));
    }
}
