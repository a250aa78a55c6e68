/*
 * Stores per-node metrics rows for data flow runs in a database class that defaults to
 * "Data-Decision-DDF-Run-Metrics". Each row is keyed by run id in pxWorkID and by pxNode, and
 * holds a metrics JSON in pxMetrics and a timestamp in pxMetricsUpdateTime. All SQL is built with
 * INativeSQLBuilder through PersistenceDbUtils. Single writes run at once, while batch writes
 * build one statement with "[:n]" placeholders and bind a value map per row through an
 * INativeSQLBatchExecutor. Guarded updates overwrite a row only when the incoming time is later or
 * the stored time is null. clearAndUpsertUnreachableMetrics defers a merge and optional deletes,
 * then commits them together or rolls back.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.impl.dataflow.model.Metrics;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.MetricsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.util.MetricsClipboardPageSerializer;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.database.INativeSQLBatchExecutor;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsDbPersistence implements MetricsPersistence {

    private static final Logger log = LoggerFactory.getLogger(MetricsDbPersistence.class);

    private static final String METRICS_CLASS = "Data-Decision-DDF-Run-Metrics";
    private static final String TABLE_ALIAS = "DF_MT";
    /**
     * Joiner for filterLogic expressions, which combine filters by the names given when they were
     * built.
     */
    private static final String AND = " AND ";
    private static final String COUNT = "pyCount";

    private final PersistenceDbUtils utils;
    private final String className;

    public MetricsDbPersistence(final PublicAPI tools) {
        this(tools, METRICS_CLASS);
    }

    @VisibleForTesting
    public MetricsDbPersistence(final PublicAPI tools, final String className) {
        this.utils = new PersistenceDbUtils(tools, className);
        this.className = className;
    }

    @Override
    public void deleteForRun(final PublicAPI tools, final String runId) {
        // Matches on run id alone, so rows for every node of the run are removed.
        final INativeSQLBuilder builder = utils.getDeleteBuilder()
                .where(utils.equalFilter("pxWorkID", runId))
                .filterLogic("pxWorkID");

        utils.executeBuilder(tools, builder);
    }

    @Override
    public void insert(final PublicAPI tools, final Metrics metrics) {
        // Always adds a row; nothing checks whether a row already exists for this run and node.
        final INativeSQLBuilder builder = utils.getInsertBuilder()
                .insertForColumnsWithValues(
                        utils.insert("pxWorkID", metrics.getRunId()),
                        utils.insert("pxNode", metrics.getNode()),
                        utils.insert("pxMetrics", metrics.getMetricsJson()),
                        utils.insert("pxMetricsUpdateTime", String.valueOf(metrics.getLastUpdateTime()))
        );

        utils.executeBuilder(tools, builder);

        log.debug("Inserted metrics record for run [{}] and node [{}]", metrics.getRunId(), metrics.getNode());
    }

    @Override
    public boolean update(final PublicAPI tools, final Metrics metrics) {
        // Example: with a stored time of 100, an incoming time of 150 matches and replaces the
        // row, while a stored time of 200 does not; a null stored time matches through the
        // updateTimeNull filter.
        final INativeSQLBuilder builder = utils.getUpdateBuilder()
                .updateForColumns(
                        utils.update("pxMetrics", metrics.getMetricsJson()),
                        utils.update("pxMetricsUpdateTime", String.valueOf(metrics.getLastUpdateTime()))
                ).where(
                        utils.equalFilter("pxWorkID", metrics.getRunId()),
                        utils.equalFilter("pxNode", metrics.getNode()),
                        utils.lessThanFilter("pxMetricsUpdateTime", String.valueOf(metrics.getLastUpdateTime())),
                        utils.isNullFilter("updateTimeNull", "pxMetricsUpdateTime")
                )
                .filterLogic("pxWorkID" + AND + "pxNode" + AND + "(pxMetricsUpdateTime OR updateTimeNull)");
        // A result of false covers both a stale incoming time and a missing row for this run and
        // node.
        final int rowCount = utils.executeUpdate(tools, builder);

        return rowCount > 0;
    }

    @Override
    public void update(final PublicAPI tools, final List<Metrics> metrics) {
        try {
            final EngineDatabase database = (EngineDatabase) tools.getDatabase();
            // Placeholders [:1] to [:6] are bound per metric in the loop below, and [:2] and [:5]
            // both receive the same update time.
            final INativeSQLBuilder builder = utils.getUpdateBuilder()
                    .updateForColumns(
                            utils.update("pxMetrics", "[:1]"),
                            utils.update("pxMetricsUpdateTime", "[:2]")
                    ).where(
                            utils.equalFilter("pxWorkID", "[:3]"),
                            utils.equalFilter("pxNode", "[:4]"),
                            utils.lessThanFilter("pxMetricsUpdateTime", "[:5]"),
                            utils.isNullFilter("updateTimeNull", "pxMetricsUpdateTime", "[:6]")
                    )
                    .filterLogic("pxWorkID" + AND + "pxNode" + AND + "(pxMetricsUpdateTime OR updateTimeNull)")
                    .setQueryOnlyMode(true)
                    .setNoLoggingMode(true);

            // The builder is run through utils.executeBuilder before the batch is created from it,
            // the same order the other batch helpers follow.
            utils.executeBuilder(tools, builder);

            final INativeSQLBatchExecutor batchExecutor = database.createNativeSQLBatch(builder);

            for (final Metrics metric : metrics) {
                final Map<String, String> preparedValues = new HashMap<>();

                preparedValues.put("[:1]", metric.getMetricsJson());
                preparedValues.put("[:2]", String.valueOf(metric.getLastUpdateTime()));
                preparedValues.put("[:3]", metric.getRunId());
                preparedValues.put("[:4]", metric.getNode());
                preparedValues.put("[:5]", String.valueOf(metric.getLastUpdateTime()));
                // [:6] belongs to the null-time filter and is bound to an empty string for every
                // row.
                preparedValues.put("[:6]", "");
                batchExecutor.addToBatch(preparedValues);
            }

            // Entry i of updated matches metrics.get(i) because rows were added in list order, so
            // a count above 0 means that metric was newer; the i < size check keeps the lookup in
            // range.
            final int[] updated = batchExecutor.executeBatch(true);

            if (log.isDebugEnabled()) {
                for (int i = 0; i < updated.length; i++) {
                    if (updated[i] > 0 && i < metrics.size()) {
                        final Metrics m = metrics.get(i);

                        log.debug("Successfully updated metrics for run [{}] for node [{}] with last updated time [{}]",
                                m.getRunId(),
                                m.getNode(),
                                m.getLastUpdateTime());
                    }
                }
            }
        } catch (final DatabaseException e) {
            // A DatabaseException is rethrown unchecked, so a failed batch reaches the caller
            // instead of being logged.
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void clearAndUpsertUnreachableMetrics(final PublicAPI tools,
                                                 final String runId,
                                                 final Metrics combinedUnreachableMetrics,
                                                 final boolean alreadyInserted,
                                                 final String... nodeIds) {
        try {
            final EngineDatabase database = (EngineDatabase) tools.getDatabase();

            final INativeSQLBatchExecutor mergeBatchExecutor = getUpdateOrInsertBatchExecutor(tools,
                                                                                                    alreadyInserted,
                                                                                                    combinedUnreachableMetrics);

            // Deferred statements run only at the commit below, so the merge and the node deletes
            // succeed or fail as one unit.
            database.saveDeferredForNativeSQL(mergeBatchExecutor);

            // With no node ids, only the merge is committed.
            if (nodeIds.length > 0) {
                final INativeSQLBatchExecutor deleteBatchExecutor = getDeleteNodeEntrySqlBatchExecutor(tools,
                                                                                                              runId,
                                                                                                              nodeIds);
                database.saveDeferredForNativeSQL(deleteBatchExecutor);
            }

            database.commit();
        } catch (final DatabaseException saveAndDeleteException) {
            // If the rollback also fails, its exception is attached as suppressed so the original
            // cause still leads the thrown error.
            try {
                tools.getDatabase().rollback();
            } catch (final DatabaseException rollBackException) {
                saveAndDeleteException.addSuppressed(rollBackException);
            }
            throw new IllegalStateException("Could not clear and save new unreachable node metrics for run " + runId, saveAndDeleteException);
        }
    }

    private INativeSQLBatchExecutor getUpdateOrInsertBatchExecutor(
            final PublicAPI tools,
            final boolean alreadyInserted,
            final Metrics combinedUnreachableMetrics) {
        final EngineDatabase database = (EngineDatabase) tools.getDatabase();

        final INativeSQLBuilder builder;
        // alreadyInserted selects an update keyed on run and node, with no time guard unlike
        // update(tools, metrics); otherwise a new row is inserted.
        if (alreadyInserted) {
            // update the existing entry
            builder = utils.getUpdateBuilder()
                    .updateForColumns(
                            utils.update("pxMetrics", "[:1]"),
                            utils.update("pxMetricsUpdateTime", "[:2]")
                    )
                    .where(
                            utils.equalFilter("pxWorkID", "[:3]"),
                            utils.equalFilter("pxNode", "[:4]")
                    )
                    .filterLogic("pxWorkID" + AND + "pxNode")
                    .setQueryOnlyMode(true)
                    .setNoLoggingMode(true);
        } else {
            // insert a new one
            builder = utils.getInsertBuilder()
                    .insertForColumnsWithValues(
                            utils.insert("pxWorkID", "[:3]"),
                            utils.insert("pxNode", "[:4]"),
                            utils.insert("pxMetrics", "[:1]"),
                            utils.insert("pxMetricsUpdateTime", "[:2]")
                    )
                    .setNoLoggingMode(true)
                    .setQueryOnlyMode(true);
        }

        utils.executeBuilder(tools, builder);

        // Both statement shapes use keys [:1] to [:4] for the same fields, so this one value map
        // serves either branch.
        final Map<String, String> preparedValues = new HashMap<>();
        preparedValues.put("[:1]", combinedUnreachableMetrics.getMetricsJson());
        preparedValues.put("[:2]", String.valueOf(combinedUnreachableMetrics.getLastUpdateTime()));
        preparedValues.put("[:3]", combinedUnreachableMetrics.getRunId());
        preparedValues.put("[:4]", combinedUnreachableMetrics.getNode());
        final INativeSQLBatchExecutor updateOrInsertBatchExecutor = database.createNativeSQLBatch(builder);
        updateOrInsertBatchExecutor.addToBatch(preparedValues);
        return updateOrInsertBatchExecutor;
    }

    private INativeSQLBatchExecutor getDeleteNodeEntrySqlBatchExecutor(PublicAPI tools, String runId, String ... nodeIds) {
        final EngineDatabase database = (EngineDatabase) tools.getDatabase();

        final INativeSQLBuilder deleteBuilder = utils.getDeleteBuilder()
                .where(utils.equalFilter("pxWorkID", "[:1]"), utils.equalFilter("pxNode", "[:2]"))
                .filterLogic("pxWorkID" + AND + "pxNode")
                .setNoLoggingMode(true)
                .setQueryOnlyMode(true);

        utils.executeBuilder(tools, deleteBuilder);

        final INativeSQLBatchExecutor deleteBatchExecutor = database.createNativeSQLBatch(deleteBuilder);

        // One bound row per node id, each deleting that node's entry for the run; duplicate ids
        // add repeated deletes.
        for (final String nodeId : nodeIds) {
            final Map<String, String> preparedValues = new HashMap<>();
            preparedValues.put("[:1]", runId);
            preparedValues.put("[:2]", nodeId);
            deleteBatchExecutor.addToBatch(preparedValues);

        }
        return deleteBatchExecutor;
    }

    @Override
    public DataObservable<Metrics> getForRun(final PublicAPI tools, final String runId) {
        // Rows with null pxMetrics are left out here; getNodesWithNullMetrics lists those nodes
        // instead.
        final INativeSQLBuilder builder = utils.selectAllBuilder(TABLE_ALIAS)
                .where(utils.equalFilter("pxWorkID", runId), utils.isNotNullFilter("pxMetrics"))
                .filterLogic("pxWorkID" + AND + "pxMetrics");

        // Results come back as a DataObservable rather than a list; each row is mapped by
        // MetricsClipboardPageSerializer.
        return utils.executeSelectInBatch(builder,
                new Function<ClipboardPage, Metrics>() {
                    @Nullable
                    @Override
                    public Metrics apply(@Nullable final ClipboardPage input) {
                        return MetricsClipboardPageSerializer.toMetrics(input);
                    }
                });
    }

    @Override
    public List<String> getNodesWithNullMetrics(final PublicAPI tools, final String runId) {
        final INativeSQLBuilder builder = utils.selectBuilder(TABLE_ALIAS, "pxNode")
                                        .where(utils.equalFilter("pxWorkID", runId), utils.isNullFilter("pxMetrics"))
                                        .filterLogic("pxWorkID" + AND + "pxMetrics");

        // await collects the observable into a list; null pages map to null, and those are
        // filtered out below.
        final List<String> results = utils.executeSelectInBatch(builder,
                (ClipboardPage clipboardPage) ->
                        clipboardPage == null ? null : clipboardPage.getString("pxNode")
        ).await(tools);

        // A null result becomes an empty list, so callers never receive null.
        if (results == null) {
            return Collections.emptyList();
        }
        return results.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public Metrics get(final PublicAPI tools, final String runId, final String node) {
        // Both keys are matched, so at most the single row for this run and node is read.
        final INativeSQLBuilder builder = utils.selectAllBuilder(TABLE_ALIAS)
                .where(utils.equalFilter("pxWorkID", runId),
                        utils.equalFilter("pxNode", node))
                .filterLogic("pxWorkID" + AND + "pxNode");

        return utils.executeSelectWithSingleResult(tools,
                builder,
                new Function<StringMap, Metrics>() {
                    @Nullable
                    @Override
                    public Metrics apply(@Nullable final StringMap input) {
                        return MetricsClipboardPageSerializer.toMetrics(input);
                    }
                });
    }

    @Override
    public long getRowCount(final PublicAPI tools) {
        final INativeSQLBuilder builder = utils.selectCountAllBuilder(TABLE_ALIAS, COUNT);

        // The single result row's count column is parsed into a long.
        return Optional.of(
                utils.executeSelectWithSingleResult(tools,
                    builder,
                    (StringMap page) -> Long.parseLong(page.getString(COUNT)))
        ).or(0L);
    }
}
