/*
 * Stores data flow runs as database records and queries the runtime data of runs through native
 * SQL. A run has three kinds of record: its work object, its run options and its runtime data,
 * each reached through its own PersistenceDbUtils helper. getOrCreate resolves a run: a blank run
 * id creates a new work object, an existing run is loaded and its config merged under a lock, and
 * a missing run is created inside a named lock that checks again for the record first. Run options
 * are found in two steps: a query reads the record's class from the run id, then the record is
 * opened by run id and that class; delete uses the same two steps. RunDbQueryBuilder, returned by
 * queryRuns, turns its inherited filter fields into SQL over the runtime data table, joining a
 * run-options subquery when the filters or the result need those columns.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.impl.core.PegaObjectBrowser;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunConfigUpdate;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.WorkObject;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.util.Functions;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.ClipboardPageAdapter;
import com.lanritec.belvarex.data.internal.sqlapi.NativeSQLBuilderImpl;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists all run configs in a DB table.
 */
public class RunDbPersistence implements RunPersistence {

    private static final Logger log = LoggerFactory.getLogger(RunDbPersistence.class);

    /**
     * Serves two roles: a key in the maps passed to open, and the column read back by
     * getRunOptionsClassKey to learn the class of a run-options record.
     */
    private static final String OBJ_CLASS_KEY = "pxObjClass";
    /**
     * Column alias for every count query here; the value is read back as a string and turned into
     * a number with Long.parseLong.
     */
    private static final String COUNT = "pyCount";


    /**
     * Each helper is bound to one record class: run options, the runtime data class given to the
     * constructor, and the work table. Query code picks the helper whose table it selects from.
     */
    private final PersistenceDbUtils runOptionsUtils;
    private final PersistenceDbUtils runtimeDataUtils;
    private final PersistenceDbUtils workTableUtils;

    /**
     * Kept so the query builder can name the runtime data class in its FROM clauses, which lets a
     * test constructor point the queries at a different class.
     */
    private final String runTimeDataClassName;

    public RunDbPersistence(PublicAPI tools) {
        this(tools, "Data-Decision-DDF-RuntimeData");
    }

    /**
     * Only runtimeDataUtils and the FROM clauses of RunDbQueryBuilder use the given class name;
     * the run-options and work classes stay fixed.
     */
    @VisibleForTesting
    public RunDbPersistence(PublicAPI tools, String runtimeDataClassName) {
        this.runOptionsUtils = new PersistenceDbUtils(tools, "Data-Decision-DDF-RunOptions");
        this.runtimeDataUtils = new PersistenceDbUtils(tools, runtimeDataClassName);
        this.workTableUtils = new PersistenceDbUtils(tools, "Pega-DM-DDF-Work");
        this.runTimeDataClassName = runtimeDataClassName;
    }

    @Override
    public WorkObject getOrCreate(PublicAPI tools, DataFlowRunConfig runConfig, String idPrefix) {
        String runId = runConfig.getRunId();
        // A blank id means a new run. The run id is then read from "pyID" of the created page, and
        // the run config is loaded later from the database by the supplier rather than from
        // runConfig.
        if (StringUtils.isBlank(runId)) {
            final ClipboardPage workObject = createWorkObject(tools, runConfig, idPrefix);
            return WorkObject.from(workObject, new RunConfigFromDbSupplier(this, workObject.getString("pyID"), null));
        } else {
            Optional<WorkObject> workObjectOptional = getWorkObject(tools, runId);
            if (workObjectOptional.isPresent()) {
                // The work object exists, so runConfig is merged into the stored run options under
                // the update lock, and the merged page is used directly.
                final ClipboardPage runOptionsPage = this.update(tools, RunConfigUpdate.with(runId).silentlyUpdateRunConfig(runConfig)).getPage();
                return WorkObject.from(workObjectOptional.get().getPage(), runOptionsPage);
            } else {
                // No work object yet, so creation runs under a lock named after the run id to stop
                // two callers from creating the same run.
                return createWorkObjectWithLock(tools, runConfig, runId, idPrefix);
            }
        }
    }

    private ClipboardPage createWorkObject(PublicAPI tools, DataFlowRunConfig runConfig, String idPrefix) {
        return new WorkObjectCreator(runConfig).withIdPrefix(idPrefix).create(tools);
    }

    private WorkObject createWorkObjectWithLock(PublicAPI tools, final DataFlowRunConfig runConfig, final String runId, String idPrefix) {
        // The lambda cannot assign a local variable, so the page it picks is passed out through
        // this reference.
        final AtomicReference<ClipboardPage> workObject = new AtomicReference<>();

        boolean locked = ServiceHelper.executeWithLock(tools, pega -> {
            // Checked again inside the lock because another caller may have created the work
            // object between the first lookup and getting the lock; in that case its page is
            // reused.
            Optional<WorkObject> workObjectOptional = getWorkObject(pega, runId);
            if (workObjectOptional.isPresent()) {
                workObject.set(workObjectOptional.get().getPage());
            } else {
                workObject.set(createWorkObject(tools, runConfig, idPrefix));
            }
        }, "WorkObjectCreation-" + runId);

        // Not getting the lock, or ending with no page, both raise IllegalStateException instead
        // of returning a partial work object.
        if (locked && workObject.get() != null) {
            return WorkObject.from(workObject.get(), new RunConfigFromDbSupplier(this, runId, null));
        } else {
            throw new IllegalStateException("Could not acquire lock to create the work object for run id [" + runId + "]");
        }
    }


    /**
     * Returns absent only when no work record exists. A work record with no run options is treated
     * as a broken state and raises IllegalStateException. A DatabaseException is logged and
     * rethrown unchecked.
     */
    @Override
    public Optional<WorkObject> getWorkObject(PublicAPI tools, String runId) {
        try {
            Optional<ClipboardPage> workObjectPageOptional = getWorkObjectAsClipboardPage(tools, runId);
            if (workObjectPageOptional.isPresent()) {
                Optional<ClipboardPage> runOptionsPageOpt = getRunOptionsAsClipboardPage(tools, runId);
                if (runOptionsPageOpt.isPresent()) {
                    return Optional.of(WorkObject.from(workObjectPageOptional.get(), runOptionsPageOpt.get()));
                } else {
                    throw new IllegalStateException("Loaded a work object [" + runId + "] while no run config was present.");
                }
            } else {
                return Optional.absent();
            }
        } catch (DatabaseException e) {
            log.warn("Exception while trying to get work object with id [{}]", runId, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Absent covers both cases: no class key was found for the run, or no record was found under
     * that key.
     */
    @Override
    public Optional<DataFlowRunConfig> getRunConfig(PublicAPI tools, String runId) {
        try {
            Optional<ClipboardPage> runConfigPageOpt = getRunOptionsAsClipboardPage(tools, runId);
            if (runConfigPageOpt.isPresent()) {
                return Optional.of(DataFlowRunConfig.from(runConfigPageOpt.get()));
            } else {
                return Optional.absent();
            }
        } catch (DatabaseException e) {
            log.error("Could not retrieve run config page of run [{}] from the database", runId, e);
            throw Throwables.propagate(e);
        }
    }

    private Optional<ClipboardPage> getWorkObjectAsClipboardPage(final PublicAPI tools, final String runId) throws DatabaseException {
        // The "statusUpdated" entry is removed from every loaded work page, so no caller of
        // getWorkObject sees it.
        final ClipboardPage workObject = tools.getDatabase().open(getWorkKeys(runId), false);
        if(workObject != null){
            workObject.remove("statusUpdated");
        }
        return Optional.fromNullable(workObject);
    }

    private Optional<ClipboardPage> getRunOptionsAsClipboardPage(final PublicAPI tools, final String runId) throws DatabaseException {
        return getRunOptionsAsClipboardPage(tools, runId, getRunOptionsClassKey(tools, runId));
    }

    /**
     * Selects the class column of the run-options row whose pyWorkObjectID equals runId. The
     * filter logic names the one filter. Returns null when no row matches, because the mapper
     * turns a null record into null.
     */
    private String getRunOptionsClassKey(PublicAPI tools, final String runId) {
        INativeSQLBuilder builder = runOptionsUtils.selectBuilder("DF_OPT", OBJ_CLASS_KEY)
                .where(runOptionsUtils.equalFilter("pyWorkObjectID", runId))
                .filterLogic("pyWorkObjectID");
        return runOptionsUtils.executeSelectWithSingleResult(tools, builder, record -> record == null ? null : record.getString(OBJ_CLASS_KEY));
    }

    private Optional<ClipboardPage> getRunOptionsAsClipboardPage(final PublicAPI tools, final String runId, String runOptionsClass) throws DatabaseException {
        // A blank class means no run-options record is known, so the database open is skipped.
        if (StringUtils.isBlank(runOptionsClass)) {
            return Optional.absent();
        }
        return Optional.fromNullable(tools.getDatabase().open(getWorkRunOptionsKeys(runId, runOptionsClass), false));
    }

    @Override
    public DataFlowRunConfig update(PublicAPI tools, RunConfigUpdate runConfigUpdate) {
        final AtomicReference<DataFlowRunConfig> result = new AtomicReference<>();
        final String id = runConfigUpdate.getId();
        // The closure writes the updated config into result. The lock is named per run id, so
        // updates to different runs do not block each other. The third argument is one minute in
        // milliseconds, which is 60000 after the int cast.
        boolean success = ServiceHelper.executeWithLock(tools, new RunDbPersistenceClosure(this, id, runConfigUpdate, result),
                "UPDATING_RC_" + id, (int) TimeUnit.MINUTES.toMillis(1L), 1L
        );
        // Throws IllegalStateException with the run id in the message when the lock was not
        // obtained; otherwise it returns whatever the closure stored, which is null if it stored
        // nothing.
        Preconditions.checkState(success, "Cannot obtain lock to update the run configuration for %s", id);
        return result.get();
    }

    @Override
    public void delete(PublicAPI tools, String runId) {
        try {
            // The work record is removed first. Each lockAndDelete commits on its own, so the two
            // deletions are separate commits.
            lockAndDelete(tools, getWorkKeys(runId), runId);

            String runOptionsClassKey = getRunOptionsClassKey(tools, runId);
            // The run-options class is looked up only after the work record is gone; a blank class
            // means there is no options record to delete.
            if (StringUtils.isNotBlank(runOptionsClassKey)) {
                lockAndDelete(tools, getWorkRunOptionsKeys(runId, runOptionsClassKey), runId);
            }
        } catch (DatabaseException e) {
            // A database failure from either step is wrapped as IllegalStateException naming the
            // work class and run id.
            throw new IllegalStateException(String.format("Unable to delete work object [%s %s]", "Pega-DM-DDF-Work", runId), e);
        }
    }

    private StringMap getWorkKeys(String runId) {
        // Work records are keyed by their own id plus the fixed work class.
        StringMap keys = new HashStringMap(2);
        keys.putString("pyID", runId);
        keys.putString(OBJ_CLASS_KEY, "Pega-DM-DDF-Work");
        return keys;
    }

    private StringMap getWorkRunOptionsKeys(String runId, String className) {
        // Run-options records are keyed by the owning run id plus the class that
        // getRunOptionsClassKey found, not by a fixed class.
        StringMap keys = new HashStringMap(2);
        keys.putString("pyWorkObjectID", runId);
        keys.putString(OBJ_CLASS_KEY, className);
        return keys;
    }


    @Override
    public DataObservable<String> getRunsWithoutRuntimeData(PublicAPI tools) {
        // Correlated subquery: it selects runtime data rows whose pyRunID equals the outer
        // DF_OPT.pyWorkObjectID, so it returns rows only for runs that have runtime data.
        INativeSQLBuilder subQueryBuilder = runtimeDataUtils.selectBuilder("DF_RT", "pyRunID")
                .where(NativeSQL.filter("pyRunID", "pyRunID", OperatorType.EQ, "DF_OPT.pyWorkObjectID", false))
                .filterLogic("pyRunID");

        // Outer query: ids of managed real-time runs whose id is NOT IN the subquery, meaning runs
        // with no runtime data row. Each filter name used in the filter logic must match the name
        // of a filter given to where.
        INativeSQLBuilder builder = runOptionsUtils.selectBuilder("DF_OPT", "pyWorkObjectID")
                .where(runOptionsUtils.equalFilter("pyIsManaged", "true"),
                        runOptionsUtils.equalFilter("pyRunType", DataFlowRun.DataFlowRunType.REAL_TIME.name()),
                        NativeSQL.subQueryFilter("SUBQUERY", "DF_OPT.pyWorkObjectID", OperatorType.NOTIN, "DF_RT"))
                .addSubQuery(subQueryBuilder)
                .filterLogic("pyIsManaged" + " AND " + "pyRunType" + " AND " + "SUBQUERY");


        // Rows are streamed in batches, each mapped to its run id.
        return runOptionsUtils.executeSelectInBatch(builder, (ClipboardPage record) -> record == null ? null : record.getString("pyWorkObjectID"));
    }

    @Override
    public DataObservable<DataFlowRunConfig> getRunConfigsMarkedForDeletion(PublicAPI tools) {
        // Browses every run-options record, drops null records, converts each to a config, and
        // keeps only the non-null configs flagged to be deleted after execution.
        return Functions.observable(PegaObjectBrowser.getBuilderWithWhereClause("Data-Decision-DDF-RunOptions")
                .build(tools))
                .filter(Objects::nonNull)
                .transform((publicAPI, record) -> DataFlowRunConfig.from(record))
                .filter(record -> record != null && record.isDeleteRunAfterExecution());
    }

    @Override
    public DataObservable<ClipboardPage> getWorkObjects(PublicAPI tools) {
        // Streams every work record without filtering.
        final PegaObjectBrowser browser = PegaObjectBrowser.getBuilderWithWhereClause("Pega-DM-DDF-Work").build(tools);

        return DataObservables.create(browser.execute(tools));
    }

    @Override
    public java.util.Optional<DataFlowRunInternal> getRunInternal(PublicAPI tools, final String runId) {
        // Uses the same joined query as getRuns with a single run-id filter, so a run is found
        // only if it has both runtime data and run options; otherwise the result is empty.
        return java.util.Optional.ofNullable(queryRuns().withRunIds(runId).getRuns().firstOrNull(tools));
    }

    @Override
    public QueryBuilder queryRuns() {
        // A new builder on every call, so filters set on one query never leak into another.
        return new RunDbQueryBuilder(runtimeDataUtils, runOptionsUtils, runTimeDataClassName);
    }

    @Override
    public long getRowCount(PublicAPI tools, String tableAlias) {
        // "DF_WT" counts the work table; any other alias, including null, counts the run-options
        // table.
        INativeSQLBuilder builder = "DF_WT".equals(tableAlias)
                ? workTableUtils.selectCountAllBuilder("DF_WT", COUNT)
                : runOptionsUtils.selectCountAllBuilder("DF_OPT", COUNT);

        return Optional.of(runOptionsUtils.executeSelectWithSingleResult(tools, builder, record -> Long.parseLong(record.getString(COUNT))))
                .or(0L);
    }


    private void lockAndDelete(PublicAPI tools, StringMap workItemKeys, String runId)
            throws DatabaseException {
        // The record is opened through the database's locking open variant. A record that is not
        // found is only logged, so deleting a missing run is not an error.
        final ClipboardPage workObjectWithLock = tools.getDatabase().open(workItemKeys, true, false, true, null);
        if (workObjectWithLock != null) {
            // After the database delete, the page is also removed from the thread's clipboard and
            // the change is committed right away.
            tools.getDatabase().delete(workObjectWithLock, true);
            tools.getThread().removePage(workObjectWithLock);
            commit(tools, runId);
            log.info("Deleted work object [{}]", workItemKeys);
        } else {
            log.error("Attempted to delete work item that doesn't exist [{}]", workItemKeys);
        }
    }

    private void save(PublicAPI tools, ClipboardPage page) {
        // The run id is used only in the failure log: work pages carry it in pyID, run-options
        // pages in pyWorkObjectID.
        String runId = page.getClassName().equals("Pega-DM-DDF-Work")
                ? page.getString("pyID")
                : page.getString("pyWorkObjectID");
        try {
            // The page is adapted to the regular API before saving. The cast means tools must be a
            // PegaAPI instance, or a ClassCastException is thrown.
            final ClipboardPage adaptedWorkObject = ClipboardPageAdapter.adapt(ClipboardPageAdapter.getRegularAPI((PegaAPI) tools), page);
            tools.getDatabase().save(adaptedWorkObject, false, false);
        } catch (DatabaseException e) {
            log.error("Failed to save page [" + page.getClassName() + "] of run [" + runId + "]", e);
            Throwables.propagate(e);
        }
    }

    private void commit(PublicAPI tools, String runId) {
        // Auto-populate is switched off only for the commit. The caller's setting is restored in
        // the finally block, even when the commit fails.
        boolean originalAutoPopulateDisabledStatus = tools.getThread().getDisableAutoPopulate();
        try {
            tools.getThread().setDisableAutoPopulate(true);
            tools.getDatabase().commit();
        } catch (DatabaseException e) {
            // A failed commit is only logged, not rethrown, so lockAndDelete still goes on to log
            // the deletion.
            log.error("Error committing work object [{} {}]", "Pega-DM-DDF-Work", runId, e);
        } finally {
            tools.getThread().setDisableAutoPopulate(originalAutoPopulateDisabledStatus);
        }
    }

    /**
     * Static package-visible entry point that forwards to the private two-step run-options lookup,
     * so code outside this class in the same package can reach it.
     */
    static Optional<ClipboardPage> access$100(RunDbPersistence persistence, PublicAPI tools, String runId) throws DatabaseException {
        return persistence.getRunOptionsAsClipboardPage(tools, runId);
    }

    /**
     * Static package-visible entry point that forwards to the private save.
     */
    static void access$200(RunDbPersistence persistence, PublicAPI tools, ClipboardPage page) {
        persistence.save(tools, page);
    }

    /**
     * Builds the SQL for run queries from the filter and sort fields it inherits from
     * QueryBuilder: run ids, states, run types, excluded intentions, service instances,
     * applications and the sort property.
     */
    private static class RunDbQueryBuilder extends QueryBuilder {


        private final PersistenceDbUtils runtimeDataUtils;
        private final PersistenceDbUtils runOptionsUtils;
        private final String runTimeDataClassName;

        RunDbQueryBuilder(PersistenceDbUtils runtimeDataUtils, PersistenceDbUtils runOptionsUtils, String runTimeDataClassName) {
            this.runtimeDataUtils = runtimeDataUtils;
            this.runOptionsUtils = runOptionsUtils;
            this.runTimeDataClassName = runTimeDataClassName;
        }



        /**
         * Selects the runtime data of the runs (aliased DF_RT), inner joined with the
         * run options (aliased DF_OPT) on the run id, with every field selected explicitly.
         */
        @Override
        public DataObservable<DataFlowRunInternal> getRuns() {
            // Runtime data filters are collected first; their names are joined into the filter
            // logic passed to the main query.
            List<Filter> filters = new ArrayList<>();
            StringBuilder filterLogic = new StringBuilder();
            addFilters(filters, filterLogic);

            // The options subquery returns the join key plus the three columns copied into each
            // DataFlowRunInternal.
            INativeSQLBuilder subqueryBuilder = this.getNativeSQLBuilder()
                    .select(runOptionsUtils.projectionField("DF_OPT", "pyWorkObjectID"),
                            runOptionsUtils.projectionField("DF_OPT", "pyServiceInstanceName"),
                            runOptionsUtils.projectionField("DF_OPT", "pyRuleName"),
                            runOptionsUtils.projectionField("DF_OPT", "pyAppliesTo")
                    )
                    .from("Data-Decision-DDF-RunOptions", "DF_OPT");

            // Narrows the subquery only when service-instance or application filters are set;
            // otherwise every options row is joined.
            addSubQueryFilters(subqueryBuilder);

            // Unlike getIds and getCount, this always joins the options subquery, because every
            // result needs pyServiceInstanceName, pyAppliesTo and pyRuleName. The join condition
            // is DF_RT.pyRunID = DF_OPT.pyWorkObjectID, so runtime data rows with no options row
            // are dropped.
            INativeSQLBuilder builder = this.getNativeSQLBuilder()
                    .select(runtimeDataUtils.projectionField("DF_RT", "pyRunID"),
                            runtimeDataUtils.projectionField("DF_RT", "pyActivationTime"),
                            runtimeDataUtils.projectionField("DF_RT", "pxUpdateDateTime"),
                            runtimeDataUtils.projectionField("DF_RT", "pyVersion"),
                            runtimeDataUtils.projectionField("DF_RT", "pyErrorCount"),
                            runtimeDataUtils.projectionField("DF_RT", "pyInitializationStatus"),
                            runtimeDataUtils.projectionField("DF_RT", "pyInitializationNode"),
                            runtimeDataUtils.projectionField("DF_RT", "pyFinalizationStatus"),
                            runtimeDataUtils.projectionField("DF_RT", "pyFinalizationNode"),
                            runtimeDataUtils.projectionField("DF_RT", "pyState"),
                            runtimeDataUtils.projectionField("DF_RT", "pyIntention"),
                            runtimeDataUtils.projectionField("DF_RT", "pyPreviousState"),
                            runtimeDataUtils.projectionField("DF_RT", "pyUIStatus"),
                            runtimeDataUtils.projectionField("DF_RT", "pyRunType"),
                            runtimeDataUtils.projectionField("DF_RT", "pyCheckedForResources"),

                            runOptionsUtils.projectionField("DF_OPT", "pyServiceInstanceName"),
                            runOptionsUtils.projectionField("DF_OPT", "pyAppliesTo"),
                            runOptionsUtils.projectionField("DF_OPT", "pyRuleName")
                    )
                    .from(runTimeDataClassName, "DF_RT")
                    .where(filters.toArray(new Filter[0]))
                    .addInnerJoinSubReport(subqueryBuilder, "DF_OPT", "JOIN", NativeSQL.filter("JOIN", prefix("DF_RT", "pyRunID"), OperatorType.EQ, prefix("DF_OPT", "pyWorkObjectID"), false))
                    .filterLogic(filterLogic.toString());
            // Sorting is added last, after the filters, and may add the sort column to the
            // projection.
            addSorting(builder);

            return runtimeDataUtils.executeSelectInBatch(builder, this::dataFlowRunInternalFromPage);
        }

        private void addSubQueryFilters(INativeSQLBuilder subQueryBuilder) {

            // Leaves the subquery without a WHERE clause when no joined-data filter is needed.
            if (!needsJoinedDataForFilters()) {
                return;
            }

            StringBuilder filterLogic = new StringBuilder();
            List<Filter> filters = new ArrayList<>();

            if (serviceInstanceNames != null && serviceInstanceNames.length > 0) {
                // Each list becomes an IN filter on the options table. With both set, the logic is
                // "pyServiceInstanceName AND pxApplication".
                filters.add(runOptionsUtils.inFilter("pyServiceInstanceName", joinValues(serviceInstanceNames).toArray(new String[0])));
                and(filterLogic, "pyServiceInstanceName");
            }
            if (applicationNames != null && applicationNames.length > 0) {
                filters.add(runOptionsUtils.inFilter("pxApplication", joinValues(applicationNames).toArray(new String[0])));
                and(filterLogic, "pxApplication");

            }
            // If the joined-data check passes while both arrays are empty, where gets no filters
            // and the filter logic is empty.
            subQueryBuilder.where(filters.toArray(new Filter[0]))
                    .filterLogic(filterLogic.toString());

        }

        /**
         * Adds " AND " only before the second and later names, so one name gives "a" and two give
         * "a AND b".
         */
        private void and(StringBuilder builder, String name) {
            if (builder.length() > 0) {
                builder.append(" AND ");
            }
            builder.append(name);
        }


        /**
         * Takes the three run-options columns from the joined row and leaves all runtime columns
         * to RuntimeData.fromPage.
         */
        private DataFlowRunInternal dataFlowRunInternalFromPage(ClipboardPage page) {
            return DataFlowRunInternal.newBuilder()
                    .withDataFlowClassName(page.getString("pyAppliesTo"))
                    .withDataFlowRuleName(page.getString("pyRuleName"))
                    .withServiceInstanceName(page.getString("pyServiceInstanceName"))
                    .withRuntimeData(RuntimeData.fromPage(page))
                    .build();
        }

        @Override
        public DataObservable<String> getIds() {
            List<Filter> filters = new ArrayList<>();
            StringBuilder filterLogic = new StringBuilder();
            addFilters(filters, filterLogic);

            INativeSQLBuilder builder = this.getNativeSQLBuilder()
                    .select(runtimeDataUtils.projectionField("DF_RT", "pyRunID"))
                    .from(runTimeDataClassName, "DF_RT");

            // The join is added only when the filters need run-options columns, so a plain id
            // query reads the runtime data table alone.
            if (needsJoinedDataForFilters()) {

                INativeSQLBuilder subqueryBuilder = this.getNativeSQLBuilder()
                        .select(runOptionsUtils.projectionField("DF_OPT", "pyWorkObjectID"))
                        .from("Data-Decision-DDF-RunOptions", "DF_OPT");

                addSubQueryFilters(subqueryBuilder);

                builder.addInnerJoinSubReport(subqueryBuilder, "DF_OPT", "JOIN", NativeSQL.filter("JOIN", prefix("DF_RT", "pyRunID"), OperatorType.EQ, prefix("DF_OPT", "pyWorkObjectID"), false));
            }

            // The runtime data filters are applied after the optional join so their names resolve
            // against the outer query.
            builder.where(filters.toArray(new Filter[0]))
                    .filterLogic(filterLogic.toString());
            addSorting(builder);
            return runtimeDataUtils.executeSelectInBatch(builder, (ClipboardPage record) -> record == null ? null : record.getString("pyRunID"));
        }

        /**
         * Builds the same filters and optional join as getIds, but as a count query.
         */
        @Override
        public long getCount(PublicAPI tools) {
            List<Filter> filters = new ArrayList<>();
            StringBuilder filterLogic = new StringBuilder();
            addFilters(filters, filterLogic);

            INativeSQLBuilder builder = runtimeDataUtils.selectCountAllBuilder("DF_RT", COUNT);

            if (needsJoinedDataForFilters()) {

                INativeSQLBuilder subqueryBuilder = this.getNativeSQLBuilder()
                        .select(runOptionsUtils.projectionField("DF_OPT", "pyWorkObjectID"))
                        .from("Data-Decision-DDF-RunOptions", "DF_OPT");

                addSubQueryFilters(subqueryBuilder);

                builder.addInnerJoinSubReport(subqueryBuilder, "DF_OPT", "JOIN", NativeSQL.filter("JOIN", prefix("DF_RT", "pyRunID"), OperatorType.EQ, prefix("DF_OPT", "pyWorkObjectID"), false));
            }

            builder.where(filters.toArray(new Filter[0]))
                    .filterLogic(filterLogic.toString());

            // A missing row counts as zero; otherwise the count column is parsed as a long.
            return runtimeDataUtils.executeSelectWithSingleResult(tools, builder, record -> record == null ? 0L : Long.parseLong(record.getString(COUNT)));
        }

        /**
         * Example: prefix("DF_RT", "pyRunID") gives "DF_RT.pyRunID", the qualified form the join
         * condition needs.
         */
        private String prefix(final String prefix, final String name) {
            return prefix + "." + name;
        }

        /**
         * Each property name is both the filter name and its token in the logic. Example: run ids
         * {a} and run states {x, y} give an equality filter on pyRunID and an IN filter on
         * pyState, with logic "pyRunID AND pyState". Unset fields add nothing.
         */
        private void addFilters(List<Filter> filters, StringBuilder filterLogic) {
            addFilter(filters, filterLogic, "pyRunID", joinValues(runIds).toArray(new String[0]));
            addFilter(filters, filterLogic, "pyInitializationStatus", joinValues(this.initializationStates).toArray(new String[0]));
            addFilter(filters, filterLogic, "pyFinalizationStatus", joinValues(finalizationStates).toArray(new String[0]));
            addFilter(filters, filterLogic, "pyState", joinValues(runStates).toArray(new String[0]));
            addFilter(filters, filterLogic, "pyRunType", joinValues(this.runTypes).toArray(new String[0]));

            addNotFilter(filters, filterLogic, "pyIntention", joinValues(notWithIntentions).toArray(new String[0]));
        }

        private void addFilter(List<Filter> filters, StringBuilder filterLogic, String propertyName, String[] values) {
            if (values == null || values.length == 0) {
                return;
            }

            // One value gives an equality filter and several give an IN filter; null or empty adds
            // no filter and no logic.
            Filter filter = values.length == 1
                    ? runtimeDataUtils.equalFilter(propertyName, values[0])
                    : runtimeDataUtils.inFilter(propertyName, values);

            filters.add(filter);
            if (filterLogic.length() > 0) {
                filterLogic.append(" AND ");
            }
            filterLogic.append(propertyName);
        }

        private void addNotFilter(List<Filter> filters, StringBuilder filterLogic, String propertyName, String[] values) {
            if (values == null || values.length == 0) {
                return;
            }

            // Two filters are added: the NOT IN filter and an IS NULL filter named propertyName
            // plus "_IsNull". Their logic is ORed inside parentheses, for example "(pyIntention OR
            // …)", so rows with the property unset still match.
            Filter filter = runtimeDataUtils.notInFilter(propertyName, values);
            filters.add(filter);
            // Include if not set
            Filter nullFilter = runtimeDataUtils.isNullFilter(propertyName + "_IsNull", propertyName, "");
            filters.add(nullFilter);
            if (filterLogic.length() > 0) {
                filterLogic.append(" AND ");
            }
            // The parentheses keep the OR from binding with the surrounding AND terms.
            filterLogic.append("(").append(propertyName).append(" OR ").append(nullFilter.getLogic()).append(")");
        }


        private void addSorting(INativeSQLBuilder builder) {
            // A blank sort property means no ORDER BY. Otherwise the column is also added to the
            // selected fields, so it appears in the returned rows, and the order uses the
            // inherited sortType.
            if (StringUtils.isNotBlank(sortByProperty)) {
                builder.select(runtimeDataUtils.projectionField("DF_RT", sortByProperty));
                builder.orderBy(new SortType[]{sortType}, runtimeDataUtils.projectionField("DF_RT", sortByProperty));
            }

        }


        private INativeSQLBuilder getNativeSQLBuilder() {
            return NativeSQLBuilderImpl.getInstance();
        }

    }


}
