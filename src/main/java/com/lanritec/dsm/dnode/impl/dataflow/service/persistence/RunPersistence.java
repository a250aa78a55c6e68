/*
 * Storage contract for runs: implementations store work objects and run configs and answer
 * QueryBuilder queries, whose filters the builder collects and getRuns, getIds or getCount apply.
 * getRunsByType shows the usual path: it maps a public run type to runtime run types with
 * runTypesOf, adds an application filter when one is given, and then asks for ids. Single lookups
 * mostly return a Guava Optional, while getRunInternal returns a java.util one.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence;

import com.google.common.base.Optional;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunConfigUpdate;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObject;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the runs of data flows: each run's work object (Pega-DM-DDF-Work, keyed by pyID) and its
 * run options page (the {@link DataFlowRunConfig}, keyed by pyWorkObjectID), and lets the runs be
 * queried together with their runtime data.
 */
public interface RunPersistence {

    /**
     * The work object of the config's run; a new one, whose generated id becomes the run id, when
     * the config has no run id, else the stored one with its run config updated to this config.
     */
    WorkObject getOrCreate(PublicAPI tools, DataFlowRunConfig runConfig, String idPrefix);

    Optional<WorkObject> getWorkObject(PublicAPI tools, String runId);

    /**
     * Guava Optional, like getWorkObject; the REST service converts it into a java.util Optional.
     */
    Optional<DataFlowRunConfig> getRunConfig(PublicAPI tools, String runId);

    /**
     * Applies the update to the stored run config and returns the config as it then stands.
     */
    DataFlowRunConfig update(PublicAPI tools, RunConfigUpdate runConfigUpdate);

    /**
     * Deletes the run's work object and run config.
     */
    void delete(PublicAPI tools, String runId);

    /**
     * Ids of the managed real-time runs that have no runtime data yet.
     */
    DataObservable<String> getRunsWithoutRuntimeData(PublicAPI tools);

    DataObservable<DataFlowRunConfig> getRunConfigsMarkedForDeletion(PublicAPI tools);

    DataObservable<ClipboardPage> getWorkObjects(PublicAPI tools);

    /**
     * Unlike the lookups above, this returns a java.util Optional, so callers must use that type's
     * API.
     */
    java.util.Optional<DataFlowRunInternal> getRunInternal(PublicAPI tools, String runId);

    /**
     * A new query over the runs; with no filter set it matches every run.
     */
    QueryBuilder queryRuns();

    /**
     * Number of rows of the work table (alias DF_WT) or else of the run options table.
     */
    long getRowCount(PublicAPI tools, String tableAlias);

    /**
     * Ids of the runs of an application (all applications when it is blank) of the given type.
     */
    default DataObservable<String> getRunsByType(String applicationName, DataFlowRun.DataFlowRunType runType) {
        // Example: REAL_TIME with application "App" matches RESUMABLE_STREAMABLE runs of App; a
        // null or whitespace-only name adds no application filter and so matches every
        // application.
        QueryBuilder query = queryRuns().withRunTypes(runTypesOf(runType));
        if (applicationName != null && !applicationName.trim().isEmpty()) {
            query.withApplicationNames(applicationName);
        }
        return query.getIds();
    }

    /**
     * The runtime run types a run of the given type may have.
     */
    static RuntimeData.RunType[] runTypesOf(DataFlowRun.DataFlowRunType runType) {
        // BATCH_RUN and any other type fall to the default of both batch types; a null runType
        // throws a NullPointerException at the switch.
        switch (runType) {
            case REAL_TIME:
                return new RuntimeData.RunType[]{RuntimeData.RunType.RESUMABLE_STREAMABLE};
            case SINGLE_CASE:
                return new RuntimeData.RunType[]{RuntimeData.RunType.SINGLE_CASE};
            case BATCH_RUN:
            default:
                return new RuntimeData.RunType[]{RuntimeData.RunType.RESUMABLE_BATCH, RuntimeData.RunType.NON_RESUMABLE_BATCH};
        }
    }

    /**
     * Collects the filters of a query over the runs. Each filter matches a run whose value is one
     * of those given; filters are joined with AND; a filter never set matches every run. Intentions
     * are filtered by exclusion.
     */
    abstract class QueryBuilder {

        /**
         * Each field stays null until its setter is called; a setter replaces the earlier array,
         * so calling withRunStates twice keeps only the second set of states.
         */
        protected String[] runIds;
        protected RuntimeData.InitializationState[] initializationStates;
        protected RuntimeData.FinalizationState[] finalizationStates;
        protected RunState[] runStates;
        protected RuntimeData.RunType[] runTypes;
        protected Intention[] notWithIntentions;
        protected String[] serviceInstanceNames;
        protected String[] applicationNames;
        protected String sortByProperty;
        /**
         * Ascending unless sortBy is called.
         */
        protected SortType sortType = SortType.ASC;

        public QueryBuilder withRunIds(String... runIds) {
            // The array is kept as given, not copied, so changing it after the call changes the
            // filter.
            this.runIds = runIds;
            return this;
        }

        public QueryBuilder withInitializationStates(RuntimeData.InitializationState... states) {
            this.initializationStates = states;
            return this;
        }

        public QueryBuilder withFinalizationStates(RuntimeData.FinalizationState... states) {
            this.finalizationStates = states;
            return this;
        }

        public QueryBuilder withRunStates(RunState... runStates) {
            this.runStates = runStates;
            return this;
        }

        public QueryBuilder withRunTypes(RuntimeData.RunType... runTypes) {
            this.runTypes = runTypes;
            return this;
        }

        public QueryBuilder notWithIntentions(Intention... intentions) {
            this.notWithIntentions = intentions;
            return this;
        }

        public QueryBuilder withServiceInstances(String... serviceInstanceNames) {
            this.serviceInstanceNames = serviceInstanceNames;
            return this;
        }

        /**
         * Copies the collection into an array and delegates, so later changes to the collection
         * are not seen by the query.
         */
        public QueryBuilder withServiceInstances(Collection<String> serviceInstanceNames) {
            return withServiceInstances(serviceInstanceNames.toArray(new String[0]));
        }

        public QueryBuilder withApplicationNames(String... applicationNames) {
            this.applicationNames = applicationNames;
            return this;
        }

        /**
         * Sets property and direction together; the last call wins.
         */
        public QueryBuilder sortBy(String property, SortType sortType) {
            this.sortByProperty = property;
            this.sortType = sortType;
            return this;
        }

        /**
         * Subclasses run the query from the filters collected above: getRuns gives runs, getIds
         * their ids and getCount their number.
         */
        public abstract DataObservable<DataFlowRunInternal> getRuns();

        public abstract DataObservable<String> getIds();

        public abstract long getCount(PublicAPI tools);

        /**
         * Whether a filter needs the run options joined to the runtime data.
         */
        protected boolean needsJoinedDataForFilters() {
            // Only instance name and application name filters need the join; a filter given with
            // no values counts as not set, so withApplicationNames() with no arguments needs no
            // join.
            return (serviceInstanceNames != null && serviceInstanceNames.length > 0)
                    || (applicationNames != null && applicationNames.length > 0);
        }

        /**
         * The values as the strings stored: enum constants by name; none for a filter not set.
         */
        protected static List<String> joinValues(Object[] values) {
            // Null elements are skipped and enums give name() rather than toString(); for example,
            // {RunState.PENDING_NODES, null} becomes ["PENDING_NODES"].
            List<String> joined = new ArrayList<>();
            if (values == null) {
                return joined;
            }
            for (Object value : values) {
                if (value != null) {
                    joined.add(value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
                }
            }
            return joined;
        }
    }
}
