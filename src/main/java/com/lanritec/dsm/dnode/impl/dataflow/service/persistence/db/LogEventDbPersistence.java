/*
 * Stores data flow run events as rows of a database class and reads them back. The class is named
 * by the constructor's className and defaults to "Log-Decision-DataFlow-Event". Events are written
 * as clipboard pages through the engine database, while deletes, counts and queries are built with
 * INativeSQLBuilder through a PersistenceDbUtils bound to the same class. Rows are grouped by
 * pyRunID and ordered by pyEventMillis, the raw millisecond timestamp. getEvents rebuilds messages
 * from the JSON that saveRunEvent writes to pyContent, so both must keep using that column.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.lanritec.dsm.dnode.impl.dataflow.message.DataFlowMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.DataFlowRunMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.TopRunsWithCount;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.LogEventPersistence;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves data flow events to DB
 */
public class LogEventDbPersistence implements LogEventPersistence {

    private static final Logger log = LoggerFactory.getLogger(LogEventDbPersistence.class);

    /**
     * Alias of the count column; the same name is used in the SQL and when reading the value back
     * from each result row.
     */
    private static final String COUNT = "pyCount";
    /**
     * Table alias shared by the row-count and top-runs queries.
     */
    private static final String TABLE_ALIAS = "DF_Events";

    private final PersistenceDbUtils utils;
    private final String className;

    public LogEventDbPersistence(final PublicAPI tools) {
        this(tools, "Log-Decision-DataFlow-Event");
    }

    /**
     * className picks both the class of the pages created on save and the table that every builder
     * from utils addresses, so tests can point the whole object at another class.
     */
    @VisibleForTesting
    public LogEventDbPersistence(final PublicAPI tools, final String className) {
        this.utils = new PersistenceDbUtils(tools, className);
        this.className = className;
    }

    @Override
    public void deleteForRun(final PublicAPI tools, final String runId) {
        // filterLogic refers to filters by the name given as the first argument, so "A" here must
        // match the "A" passed below.
        final Filter filter = NativeSQL.filter("A", "pyRunID", OperatorType.EQ, runId, true);
        INativeSQLBuilder builder = utils.getDeleteBuilder()
            .where(filter)
            .filterLogic("A");

        // Runs through the engine data provider directly, while deleteOlderThan goes through
        // utils.executeBuilder.
        PREngineProvider.getData().executeNativeSQL(builder, tools.getThread());
    }

    @Override
    public void deleteAll(final PublicAPI tools) {
        // No where clause is added, so every row of the class is deleted.
        INativeSQLBuilder builder = utils.getDeleteBuilder();

        PREngineProvider.getData().executeNativeSQL(builder, tools.getThread());
    }

    @Override
    public void deleteOlderThan(final PublicAPI tools, final int days) {
        // The allowed range is 0 to 365 days; with 0 the cutoff is the current time, so every
        // event stamped at or before now goes.
        Preconditions.checkArgument(days >= 0, "Cannot delete events given a negative number of days");
        Preconditions.checkArgument(days <= 365,
                "Cannot delete events given an amount of days larger than: 365");

        // Cutoff example: days = 7 at now = 1,000,000,000,000 ms gives 1,000,000,000,000 −
        // 604,800,000 = 999,395,200,000, and rows with pyEventMillis at or below that are deleted.
        INativeSQLBuilder builder = utils.getDeleteBuilder()
                .where(utils.lessThanOrEqualFilter("pyEventMillis",
                            Long.toString(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days))))
                .filterLogic("pyEventMillis");

        utils.executeBuilder(tools, builder);
    }

    @Override
    public void saveRunEvent(final PublicAPI tools, final DataFlowRunMessage event) {
        // A new page of className is created for every event rather than reusing one.
        final ClipboardPage eventPage = getPage(tools);

        eventPage.putString("pyEventType", event.getMessageType());
        eventPage.putString("pySenderID", event.getSenderNodeId());
        // Both a formatted timestamp and the raw millis are stored; the raw pyEventMillis is what
        // ordering and age-based deletes use.
        eventPage.putString("pyEventTimeStamp", formatDate(event.getTimestamp()));
        eventPage.putString("pyEventMillis", String.valueOf(event.getTimestamp()));
        // The full JSON is kept in pyContent so that getEvents can rebuild the message with
        // DataFlowMessage.fromJson.
        eventPage.putString("pyContent", event.asJson());
        eventPage.putString("pyGUID", event.getMessageId());
        eventPage.putString("pyRunID", event.getRunId());
        save(tools, eventPage);
    }

    private String formatDate(final long timestamp) {
        return PRDateFormat.formatInternalDateTime(new Date(timestamp));
    }

    /**
     * A DatabaseException is logged and swallowed, so the caller of saveRunEvent gets no sign that
     * the save failed.
     */
    private void save(final PublicAPI tools, final ClipboardPage eventPage) {
        try {
            tools.getDatabase().save(eventPage, false, false);
        } catch (final DatabaseException e) {
            log.error("Failed to save data flow event to the database", e);
        }
    }

    private ClipboardPage getPage(final PublicAPI tools) {
        return tools.createPage(className, null);
    }

    @Override
    public List<DataFlowMessage> getEvents(final PublicAPI tools, final String runId) {
        // Only content and millis are selected, sorted ascending on millis so that events come
        // back oldest first.
        final INativeSQLBuilder builder = utils.getNativeSQLBuilder()
                .select(utils.projectionField("L", "pyContent"), utils.projectionField("L", "pyEventMillis"))
                .from(className, "L")
                .where(utils.equalFilter("pyRunID", runId))
                .filterLogic("pyRunID")
                .orderBy(new SortType[] {SortType.ASC}, utils.projectionField("L", "pyEventMillis"));

        final List<DataFlowMessage> result = utils.executeSelect(tools,
                builder,
                (StringMap input) -> {
                    // Missing rows and blank content map to null instead of failing; those nulls
                    // are removed at the end of the method.
                    if (input == null) {
                        return null;
                    }

                    final String json = input.getString("pyContent");
                    if (StringUtils.isBlank(json)) {
                        return null;
                    }
                    return DataFlowMessage.fromJson(json);
                });

        // A null result from the query helper becomes an empty list, so callers never receive
        // null.
        if (result == null) {
            return Collections.emptyList();
        }
        return result.stream().filter(Objects::nonNull).collect(Collectors.toList());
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

    @Override
    public List<TopRunsWithCount> getTopRunsWithMostEvents(final PublicAPI tools, final int limit) {
        // Counts pzInsKey per pyRunID and sorts descending on that count, so the runs with the
        // most events come first and limit caps how many are returned.
        final INativeSQLBuilder builder = utils.getNativeSQLBuilder()
                .select(
                        utils.projectionField(TABLE_ALIAS, "pyRunID"),
                        utils.count(TABLE_ALIAS, COUNT, "pzInsKey"))
                .from(className, TABLE_ALIAS)
                .orderBy(new SortType[] {SortType.DESC}, utils.count(TABLE_ALIAS, COUNT, "pzInsKey"))
                .setLimitSize(limit);

        // Null rows map to null, and unlike in getEvents the list is returned without filtering
        // them out.
        return utils.executeSelect(tools, builder,
                (StringMap input) -> null != input
                    ? new TopRunsWithCount(input.getString("pyRunID"), Long.valueOf(
                        Long.parseLong(input.getString(COUNT))
                    ))
                    : null
        );
    }
}
