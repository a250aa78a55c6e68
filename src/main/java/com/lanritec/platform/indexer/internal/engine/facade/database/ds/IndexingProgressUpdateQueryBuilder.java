/*
 * Builds one SQL UPDATE statement for a single indexing-progress row, acting as a visitor that
 * each update type calls in turn. Each visit method appends one SET fragment to a shared list, and
 * build then wraps the fragments joined by ", " between "UPDATE table SET " and a WHERE clause on
 * app id and entity name. Call the visit methods first and build last. The builder field is never
 * cleared, so each instance is meant to produce one query.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database.ds;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.belvarex.priv.biindexing.IndexingProgress;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.facade.database.ProgressUpdateVisitor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * <p>Builder for "Log-Indexing-Progress" table record update SQL query.</p>
 */
class IndexingProgressUpdateQueryBuilder implements ProgressUpdateVisitor {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Initial capacity of the fragment list only; the list grows if more fragments are added.
     */
    private static final int ALLOCATION_SIZE = 8;
    private static final Joiner QUERY_JOINER = Joiner.on(", ");
    private static final LogHelper logger = new LogHelper(IndexingProgressUpdateQueryBuilder.class);
    /**
     * ORs the new error bits into the stored mask so that bits already set are kept; for example,
     * errors 4 yields "pyErrorMsg = pyErrorMsg | 4".
     */
    private static final Function<Integer, String> ERROR_APPENDER_FOR_STANDARD_SQL
            = errors -> String.format("%1$s = %1$s | %2$d", "pyErrorMsg", errors);
    /**
     * Same bitwise merge as the standard form, but written with the BITOR function, for example
     * "pyErrorMsg = BITOR(pyErrorMsg, 4)".
     */
    private static final Function<Integer, String> ERROR_APPENDER_FOR_DB2
            = errors -> String.format("%1$s = BITOR(%1$s, %2$d)", "pyErrorMsg", errors);

    /**
     * Error appender for the Oracle database family, which has no bitwise OR operator.
     * Oracle appends errors by using this query:
     * "<code>pyErrorMsg = pyErrorMsg + error - BITAND(pyErrorMsg, error)</code>"
     * <p>
     * Adding the error bits and then subtracting the bits that were already set gives the same result
     * as a bitwise OR of the current value and the new error bits.
     * </p>
     */
    private static final Function<Integer, String> ERROR_APPENDER_FOR_ORACLE
            = errors -> String.format(
            "%1$s = %1$s + %2$d - BITAND(%1$s, %2$d)", "pyErrorMsg", errors
    );

    /**
     * Receives the final query text during build.
     */
    private final StringBuilder stringBuilder = new StringBuilder();
    private final DateTimeUtils dateTimeUtils;
    /**
     * Product family code that getErrorAppender uses to pick the error-merge syntax.
     */
    private final int databaseProductFamily;

    /**
     * SET fragments in call order; one visit may add several assignments within a single fragment.
     */
    private final List<String> parts = new ArrayList<>(ALLOCATION_SIZE);

    IndexingProgressUpdateQueryBuilder(final DateTimeUtils dateTimeUtils, final int databaseProductFamily) {
        this.dateTimeUtils = dateTimeUtils;
        this.databaseProductFamily = databaseProductFamily;
    }

    @Override
    public void visitCounterUpdate(IndexingProgress progress) {
        // Counters are increased by this batch's amounts rather than overwritten; for example, 3
        // succeeded gives "pySucceed = pySucceed + 3".
        parts.add(
                String.format("%s = %s + %d, %s = %s + %d, %s = %s + %d",
                        "pySucceed", "pySucceed", progress.getSucceeded(),
                        "pyFailed", "pyFailed", progress.getFailed(),
                        "pyProcessed", "pyProcessed", progress.getProcessed()
                )
        );
    }

    @Override
    public void visitCancelCounterUpdate(IndexingProgress progress) {
        // Adds the cancelled count and also clears the pending flag in the same fragment.
        parts.add(
                String.format("%s = %s + %d, %s = 0",
                        "pyCancelled", "pyCancelled", progress.getCancelled(),
                        "pyIsPending"
                )
        );
    }

    @Override
    public void visitSetPendingUpdate(IndexingProgress progress) {
        // The boolean is stored as 1 or 0.
        parts.add(String.format("%s = %d", "pyIsPending", (progress.isPending() ? 1 : 0)));
    }

    @Override
    public void visitEnqueuedUpdate(IndexingProgress progress) {
        parts.add(String.format("%s = %d", "pyEnqueued", progress.getEnqueued()));
    }

    @Override
    public void visitEnqueuedGreaterUpdate(IndexingProgress progress) {
        // greatest keeps the larger of the stored and new values, so this update never lowers the
        // column; for example, stored 10 and new 7 leaves 10.
        parts.add(String.format("%s = greatest(%s, %d)", "pyEnqueued", "pyEnqueued", progress.getEnqueued()));
    }

    @Override
    public void visitErrorMessageUpdate(IndexingProgress progress) {
        Function<Integer, String> errorsAppender = getErrorAppender();
        // The summed category codes become the bits merged into the stored mask; for example,
        // codes 1 and 4 give 5.
        parts.add(errorsAppender.apply(joinErrors(progress.getErrors())));
    }

    @Override
    public void visitCreationTimeUpdate(IndexingProgress progress) {
        parts.add(String.format("%s = '%s'", "pxCreateDateTime", toPegaTime(progress.getStartTime())));
    }

    @Override
    public void visitProcessingStartTimeUpdate(IndexingProgress progress) {
        // A zero start time is written as SQL null instead of a formatted time. Both branches
        // reset the pending flag.
        if (0L == progress.getProcessingStartTime()) {
            parts.add(String.format("%s = null, %s = 0", "pyProcessingStartTime", "pyIsPending"));
        } else {
            parts.add(String.format("%s = '%s', %s = 0", "pyProcessingStartTime", toPegaTime(progress.getProcessingStartTime()), "pyIsPending"));
        }
    }

    @Override
    public void visitUpdateTimeUpdate(IndexingProgress progress) {
        // A zero current time is written as null, which mirrors the start-time handling.
        if (0L == progress.getCurrentTime()) {
            parts.add("pxUpdateDateTime = null");
        } else {
            parts.add(String.format("%s = '%s'", "pxUpdateDateTime", toPegaTime(progress.getCurrentTime())));
        }
    }

    String build(String groupId, String entityName, String fullTableName) {
        // Throws IllegalStateException when no visit method has run, because "UPDATE t SET  WHERE
        // ..." would be invalid SQL.
        Preconditions.checkState(!parts.isEmpty(), "You have to invoke at least one set method to build valid sql query.");
        stringBuilder.append(getBeginning(fullTableName));
        QUERY_JOINER.appendTo(stringBuilder, parts);
        stringBuilder.append(getEnding(groupId, entityName));
        String query = stringBuilder.toString();
        if (logger.isDebugEnabled()) {
            logger.debug("[Indexer] Update progress query: %s", query);
        }
        return query;
    }

    private String getBeginning(String fullTableName) {
        return String.format("UPDATE %s SET ", fullTableName);
    }

    private String getEnding(String groupId, String entityName) {
        // Key values are escaped before quoting, so a value such as a'b becomes 'a''b' in the
        // clause.
        return String.format(" WHERE %s = '%s' AND %s = '%s'", "pzAppId", escapeSqlLiteral(groupId), "pzEntityName",
                escapeSqlLiteral(entityName));
    }

    // Doubles single quotes so the value cannot terminate the surrounding SQL string literal.
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private int joinErrors(final Set<ErrorCategory> errors) {
        // An empty set sums to 0, and every appender leaves the mask unchanged for 0 (x | 0 = x,
        // and x + 0 - 0 = x).
        return errors.stream().mapToInt(ErrorCategory::getBitmaskCode).sum();
    }

    // Selects the bitwise OR form supported by the given database product family code.
    private Function<Integer, String> getErrorAppender() {
        // An unlisted code throws IndexerException during the visit, so the failure occurs before
        // build is reached.
        switch (databaseProductFamily) {
            case 0:
            case 1:
            case 6:
                return ERROR_APPENDER_FOR_STANDARD_SQL;
            case 2:
            case 3:
                return ERROR_APPENDER_FOR_DB2;
            case 4:
                return ERROR_APPENDER_FOR_ORACLE;
            default:
                throw new IndexerException("Indexing progress errors update is not supported for database product family: " + databaseProductFamily);
        }
    }

    /**
     * Converts epoch milliseconds to a Date, formats it as a timestamp, and then reformats it;
     * callers wrap the result in single quotes.
     */
    private String toPegaTime(final long timestamp) {
        return dateTimeUtils.formatDateTime(
                dateTimeUtils.formatDateTimeStamp(Date.from(Instant.ofEpochMilli(timestamp))),
                null, null, null
        );
    }
}
