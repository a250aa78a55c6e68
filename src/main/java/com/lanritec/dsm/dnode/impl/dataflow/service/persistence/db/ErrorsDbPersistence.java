/*
 * Stores the errors caught during data flow runs as pages of a configurable class, keyed by run id
 * in pxWorkID, and reads, counts and trims them with native SQL built through PersistenceDbUtils.
 * writeErrors switches the database into batch mode, fills one page per error record in
 * saveErrorReport, raises an alert for each record, commits every 250 saves and once at the end,
 * and then restores the earlier batch mode. trimErrorsTo keeps the newest rows of each run: for
 * every distinct run id it finds the creation time of the limit-th newest row and deletes the rows
 * older than it. Failures while writing are logged rather than thrown.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.dsm.dnode.api.ExceptionWithInputRecord;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowStage;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.model.TopRunsWithCount;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.ErrorRecord;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.ErrorsPersistence;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.ClipboardPageAdapter;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for saving/reading errors.
 */
@SuppressWarnings("squid:S1192")
public class ErrorsDbPersistence implements ErrorsPersistence {
    private static final Logger log = LoggerFactory.getLogger(ErrorsDbPersistence.class);

    private static final String WORK_ID = "pxWorkID";
    private static final String CREATE_DATETIME = "pxCreateDateTime";
    private static final String ERROR_MESSAGE = "pxErrorMessage";
    private static final String TABLE_ALIAS = "DF_Error";
    private static final String COUNT = "pyCount";
    private static final String INSERTION_KEY = "pzInsKey";
    public static final String STAGE_ERRORS_CLASS = "Data-Decision-DDF-Error";


    // Number of saved errors after which the batch is committed.
    private static final int ERRORS_BATCH_SIZE_TO_COMMIT = 250;

    private final PersistenceDbUtils utils;
    /**
     * Also used directly as the class of the pages created for new errors and in the FROM clause
     * of the top-runs query.
     */
    private final String errorsClassName;

    public ErrorsDbPersistence(final PublicAPI tools) {
        this(tools, STAGE_ERRORS_CLASS);
    }

    @VisibleForTesting
    public ErrorsDbPersistence(final PublicAPI tools,
                               final String className) {
        utils = new PersistenceDbUtils(tools, className);
        this.errorsClassName = className;
    }

    /**
     * The class name is always the default here, whatever class the injected utils were built for.
     */
    @VisibleForTesting
    ErrorsDbPersistence(final PersistenceDbUtils utils) {
        this.utils = utils;
        this.errorsClassName = STAGE_ERRORS_CLASS;
    }

    @Override
    public void deleteForRun(final PublicAPI tools,
                             final String runId) {
        // Removes every error row whose pxWorkID equals runId.
        final INativeSQLBuilder builder = utils.getDeleteBuilder()
            .where(utils.equalFilter(WORK_ID, runId))
            .filterLogic(WORK_ID);
        utils.executeBuilder(tools, builder);
    }

    /**
     * Method stores stage errors in DB using batch mode.
     *
     * @param tools        - public API instance.
     * @param errorRecords - all errors caught in run so far
     */
    @Override
    public void writeErrors(final PublicAPI tools,
                            final List<ErrorRecord> errorRecords) {
        log.debug("Metrics contain errors, will save them");

        // The database comes from the regular API, the same API later used to create the error
        // pages.
        PegaAPI pega = ClipboardPageAdapter.getRegularAPI((PegaAPI) tools);
        final PegaDatabase db = (PegaDatabase)pega.getDatabase();

        // Recorded so the finally block can put batch mode back as the caller had it, whether or
        // not the saves succeed.
        boolean originalBatchMode = db.getIsBatchMode();

        try {
            // Batch mode stays on for all the saves in saveErrorReport, which commits in chunks.
            db.setIsBatchMode(Boolean.TRUE);
            saveErrorReport(db, pega, errorRecords);
        } catch (DatabaseException e) {
            log.error("Unable to save error to database", e);
        } catch (Throwable t) {
            // Any other failure, including runtime exceptions, is also logged and swallowed, so
            // errors that could not be saved are lost without the caller being told.
            log.error("Unexpected error occurred when saving errors to database", t);
        } finally {
            try {
                db.setIsBatchMode(originalBatchMode);
            } catch (DatabaseException e) {
                log.error("Unable to restore batch mode to [{}]", originalBatchMode, e);
            }
        }
    }

    private void saveErrorReport(final PegaDatabase db,
                                 final PegaAPI regularAPI,
                                 final List<ErrorRecord> errors) throws DatabaseException {
        // A single page is refilled for each record, and a copy of it is handed to saveDeferred on
        // every iteration.
        final ClipboardPage errorPage = regularAPI.createPage(errorsClassName, "");

        for (int i = 0; i < errors.size(); i++) {
            final ErrorRecord errorRecord = errors.get(i);
            // The alert is raised before the row is saved, so it is still raised if saving fails
            // later.
            raiseDataFlowErrorAlert(errorRecord);

            errorPage.putString(WORK_ID, errorRecord.getRunId());
            // The node id is cut to its first 32 characters before it is stored.
            errorPage.putString("pxCreateSystemID", sanitizeNodeName(ServiceHelper.getPrpcNodeId()));
            errorPage.putString("pxErrorID", UUID.randomUUID().toString());
            errorPage.putString(ERROR_MESSAGE, getFirstNonEmptyErrorMessage(errorRecord.getError()));
            errorPage.putString("pxStackTrace", ExceptionUtils.getFullStackTrace(errorRecord.getError()));
            final Optional<DataFlowStage> stage = errorRecord.getStage();
            // When the record has no stage, all four stage fields are stored as empty strings.
            errorPage.putString("pxStageID", stage.isPresent() ? stage.get().getId() : "");
            errorPage.putString("pxStageName", stage.isPresent() ? stage.get().getMetrics().getStageName() : "");
            errorPage.putString("pxDataFlowName", stage.isPresent() ? stage.get().getMetrics().getDataFlowKeys().getName() : "");
            errorPage.putString("pxDataFlowClass", stage.isPresent() ? stage.get().getMetrics().getDataFlowKeys().getClassName() : "");

            if (errorRecord.getInputRecord().isPresent()) {
                try {
                    // If the input record cannot be converted, the failure is only logged and the
                    // error row is still saved.
                    errorPage.putPage("pxInputRecord", ClipboardPageAdapter.adapt(regularAPI, errorRecord.getInputRecord().get()));
                } catch (ExceptionWithInputRecord e){
                    log.error("Failing to convert clipboard page to generate error report. Page was previously logged", e);
                }
            }
            // The creation time comes from the record's own timestamp rather than the time of
            // saving, and trimming orders rows by this value.
            errorPage.getProperty(CREATE_DATETIME).setValue(new Date(errorRecord.getTimestamp()));

            log.debug("Writing stage error: [{}] {}", errorPage.getString(ERROR_MESSAGE), errorPage.getString("pxStackTrace"));
            db.saveDeferred(errorPage.copy(), Boolean.TRUE, Boolean.FALSE);

            // Example: with 600 records, commits happen after the 250th and the 500th saves, and
            // the commit after the loop flushes the remaining 100. With an empty list, only that
            // final commit runs.
            if ((i + 1) % ERRORS_BATCH_SIZE_TO_COMMIT == 0) {
                db.commitBatch();
            }
        }
        db.commitBatch();
    }

    /**
     * Limits the errors stored for each run to <t>rowLimitPerRun</t>, deleting the oldest ones.
     * A limit of zero deletes all errors.
     *
     * @param tools           public API instance.
     * @param rowLimitPerRun  maximum number of rows to keep per run.
     */
    @Override
    public void trimErrorsTo(final PublicAPI tools,
                             final int rowLimitPerRun) {
        // A negative limit throws IllegalArgumentException before anything is deleted.
        Preconditions.checkArgument(rowLimitPerRun >= 0, "Cannot limit the number of errors per run to " + rowLimitPerRun + ".");

        if (rowLimitPerRun == 0) {
            deleteAllErrors(tools);
            return;
        }

        // Each distinct run id costs one select and at most one delete.
        final List<String> runIds = getUniqueRunIds(tools);

        log.debug("Will attempt limit the error count in the table for [{}] runs to [{}] rows per run.",
                runIds.size(), rowLimitPerRun);

        for (final String runId : runIds) {
            limitErrorsForRunTo(tools, runId, rowLimitPerRun);
        }
    }


    /**
     * @param tools
     * @return Total number of rows in the error table.
     */
    @Override
    public long getRowCount(final PublicAPI tools) {
        // The count arrives as a string and is parsed into a long. When there is no result row,
        // the method returns 0.
        final INativeSQLBuilder builder = utils.selectCountAllBuilder(TABLE_ALIAS, COUNT);

        return Optional.fromNullable(utils.executeSelectWithSingleResult(tools,
                builder,
                row -> Long.parseLong(row.getString(COUNT))))
                .or(0L);
    }

    /**
     * @param tools
     * @param limit
     * @return List containing the specified number of topmost runs based on the count of errors,
     * ordered descending by error count.
     * runs with equal error counts may be ordered differently on subsequent invocations of the method.
     */
    @Override
    public List<TopRunsWithCount> getTopRunsWithMostErrors(final PublicAPI tools,
                                                            final int limit) {

        // Orders by error count, highest first, and keeps at most limit rows. Each row becomes a
        // TopRunsWithCount built from the run id and its parsed count.
        final INativeSQLBuilder builder = utils.getNativeSQLBuilder()
                .select(
                        utils.projectionField(TABLE_ALIAS,
                                WORK_ID),
                        utils.count(TABLE_ALIAS,
                                COUNT, INSERTION_KEY))
                .from(errorsClassName, TABLE_ALIAS)
                .orderBy(new SortType[]{SortType.DESC},
                        utils.count(TABLE_ALIAS,
                                COUNT, INSERTION_KEY))
                .setLimitSize(limit);

        return utils.executeSelect(tools, builder, row -> {
            if (null != row) {
                return new TopRunsWithCount(row.getString(WORK_ID), Long.parseLong(row.getString(COUNT)));
            } else {
                return null;
            }
        });
    }

    private void limitErrorsForRunTo(final PublicAPI tools,
                                     final String runId,
                                     final int rowLimit) {
        // Example: with limit 3 and creation times t1<t2<t3<t4<t5, the cutoff is t3, and deleting
        // the rows older than t3 removes t1 and t2. A run with only 2 rows gets no cutoff and
        // keeps everything. Rows that share the cutoff time are all kept, so more than limit rows
        // can remain.
        final java.util.Optional<String> dateTimeOffsetOptional = getCreateDatetimeWithOffset(tools, runId, rowLimit);

        log.debug("Selected date time: [{}]", dateTimeOffsetOptional);
        if (!dateTimeOffsetOptional.isPresent()) {
            log.debug("[{}] - Did not find a create date, not enough error stored in the table to limit it to [{}]", runId, rowLimit);
            return;
        }

        deleteRowsOlderThan(tools, runId, dateTimeOffsetOptional.get());
    }

    /**
     * @param tools
     * @param runId
     * @return the list of error messages stored for a specific run.
     */
    @VisibleForTesting
    public List<String> selectErrorMessagesForRun(final PublicAPI tools,
                                                  final String runId) {

        // Returns the pxErrorMessage value of every row whose pxWorkID matches the run, with null
        // rows mapped to null.
        final INativeSQLBuilder builder = utils.selectBuilder(TABLE_ALIAS, ERROR_MESSAGE)
                .where(utils.equalFilter(WORK_ID, runId))
                .filterLogic(WORK_ID);

        return utils.executeSelect(tools, builder, row -> row == null ? null : row.getString(ERROR_MESSAGE));
    }

    private List<String> getUniqueRunIds(final PublicAPI tools) {
        // Distinct pxWorkID values, which makes one entry per run that has stored errors.
        final INativeSQLBuilder builder = utils.selectDistinctBuilder(TABLE_ALIAS, WORK_ID);

        return utils.executeSelect(tools, builder, row -> row == null ? null : row.getString(WORK_ID));
    }

    private java.util.Optional<String> getCreateDatetimeWithOffset(final PublicAPI tools,
                                                                   final String runId,
                                                                   final int limit) {

        // Reads the run's creation times newest first, capped at limit rows. limit is at least 1
        // here because trimErrorsTo handles zero separately.
        final INativeSQLBuilder builder = utils.selectBuilder(TABLE_ALIAS, CREATE_DATETIME)
                .where(utils.equalFilter(WORK_ID, runId))
                .orderBy(new SortType[]{SortType.DESC},
                        utils.projectionField(TABLE_ALIAS, CREATE_DATETIME))
                .setLimitSize(limit)
                .filterLogic(WORK_ID);


        // Atomic holders let the anonymous subscriber update values that the enclosing method
        // reads afterwards.
        final AtomicInteger numberOfResults = new AtomicInteger();
        final AtomicReference<String> lastResult = new AtomicReference<>();

        utils.executeSelectInBatch(builder, row -> row == null ? null : row.getString(CREATE_DATETIME))
                .subscribe(tools, new DataSubscriber<String>() {
                    @Override
                    public void onNext(PublicAPI tools, String next) {
                        // only the element at position limit is kept, then reading stops
                        if (numberOfResults.incrementAndGet() == limit) {
                            lastResult.set(next);
                            unsubscribe(tools);
                        }
                    }
                });

        // Reaching limit means the run has at least limit rows. Otherwise, the method returns
        // empty and nothing is trimmed.
        if (numberOfResults.get() == limit) {
            return java.util.Optional.ofNullable(lastResult.get());
        } else {
            return java.util.Optional.empty();
        }

    }

    private void deleteRowsOlderThan(final PublicAPI tools,
                                     final String runId,
                                     final String dateTimeOffSet) {
        // The strictly-less-than filter keeps the row at the cutoff time itself, along with every
        // newer row.
        final INativeSQLBuilder builder = utils.getDeleteBuilder()
                .where(utils.equalFilter(WORK_ID, runId))
                .where(utils.lessThanFilter(CREATE_DATETIME, dateTimeOffSet))
                .filterLogic(WORK_ID + " AND " + CREATE_DATETIME);

        utils.executeBuilder(tools, builder);
    }

    private void deleteAllErrors(final PublicAPI tools) {
        // The delete has no filter at all, and it is reached only when trimErrorsTo is given a
        // limit of zero.
        final INativeSQLBuilder builder = utils.getDeleteBuilder();

        utils.executeBuilder(tools, builder);
    }

    private static String sanitizeNodeName(String node) {
        // only 32 chars of node is stored
        return StringUtils.left(node, 32);
    }

    void raiseDataFlowErrorAlert(final ErrorRecord errorRecord) {
        // getRootCause returns null when the error has no cause, and in that case the error itself
        // is reported.
        final Optional<Throwable> optRootCause = Optional.fromNullable(ExceptionUtils.getRootCause(errorRecord.getError()));

        final Throwable rootCause = optRootCause.or(errorRecord.getError());
        // The message is built lazily through the supplier and ends with the root cause's toString
        // in brackets.
        AlertUtils.alertIfNecessary(AlertUtils.KeyPerformanceIndicator.DATA_FLOW_ERROR,
                () -> generateAlertMessageFromErrorRecord(errorRecord) + ": [" + rootCause.toString() + "]", 0L,
                rootCause);
    }

    /**
     * Example: timestamp 12345, run R1, and a stage of class C in flow F named S give "At [12345]
     * run [R1] with data flow [C.F] encountered an error on stage [S]". Without a stage, both the
     * flow and the stage read "unknown", and the timestamp is printed as the raw number.
     */
    String generateAlertMessageFromErrorRecord(final ErrorRecord errorRecord) {
        final String dataFlowName = errorRecord
                .getStage()
                .transform(stage -> stage.getDataFlowKeys().getClassName() + "." + stage.getDataFlowKeys().getName())
                .or("unknown");

        final String stageName = errorRecord
                .getStage()
                .transform(
                        stage -> stage.getMetrics().getStageName())
                .or("unknown");

        return String.format("At [%s] run [%s] with data flow [%s] encountered an error on stage [%s]",
                errorRecord.getTimestamp(),
                errorRecord.getRunId(),
                dataFlowName,
                stageName);
    }

    // skips wrapping exceptions whose message is missing or only repeats the cause
    @SuppressWarnings("squid:S00112")
    private static String getFirstNonEmptyErrorMessage(Throwable top) {
        Throwable toCheck = top;

        // Example: a wrapper whose message is "java.io.IOException: disk full" and whose cause is
        // that IOException is skipped, and "disk full" is returned. The loop stops at the last
        // throwable in the chain even if its message is null, so the result can be null.
        while (
            toCheck.getCause() != null && (toCheck.getMessage() == null || toCheck.getMessage().startsWith(toCheck.getCause().getClass().getName()))
        ) {
            toCheck = toCheck.getCause();
        }
        return toCheck.getMessage();
    }
}
