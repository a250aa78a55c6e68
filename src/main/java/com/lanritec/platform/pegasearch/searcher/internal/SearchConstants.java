/*
 * Holds the shared literals, limits and date-time parsers of the search code in one holder that
 * cannot be instantiated. It covers step page names, hit caps, tenant and access-mode strings,
 * query-joining fragments, error message templates, strategy ranks, queue processor names and
 * property names. Every formatter is fixed to the GMT zone, so each one can format an Instant as
 * well as parse text that carries no zone of its own.
 */
package com.lanritec.platform.pegasearch.searcher.internal;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.List;

public class SearchConstants
{
    private final static String    VERSION                       = ModuleVersion.register("$Id: SearchConstants.java 204333 2016-07-20 12:15:03Z SamRivers $");

    /**
     * The private constructor stops anyone from creating an instance, since every member is
     * static.
     */
    private SearchConstants()
    {
    }

    public static final String     V6_DEVELOPER_STEPPAGE         = "Data-Find-Search";

    public static final String     V6_USER_STEPPAGE              = "Pega-Search-Work-Param";

    public static final String     V7_STEPPAGE                   = "Embed-ReportContent";

    public static final String     SCORE_FIELD                   = "_score";

    /**
     * Hit caps per kind of content: rules and data allow 5000 each, work 1000 and help 50, while
     * MAX_RESULTS is a separate general cap of 50.
     */
    public static final int        MAX_RULES                     = 5000;

    public static final int        MAX_DATA                      = 5000;

    public static final int        MAX_WORK                      = 1000;

    public static final int        MAX_HELP                      = 50;

    public static final int        MAX_RESULTS                   = 50;

    public static final int        DEFAULT_SEARCH_TIMEOUT        = -1;

    public static final int        FUZZY_PREFIX_LENGTH           = 0;

    public static final int        FUZZY_MAX_EXPANSIONS          = 50;

    public static final int        ATTACHMENT_COUNT              = 10;

    public static final String     AUTOADDEDTENANTID             = "AutoAddedTenantId";

    public static final String     AUTOADDEDTENANTSHAREDID       = "AutoAddedTenantSharedId";

    public static final String     AUTOADDEDTENANTMISSING        = "AutoAddedMissingTenantId";

    public static final String     READMODE                      = "Read";

    public static final String     NOTREADANDDISCOVERMODE        = "NotReadAndDiscover";

    public static final String     DISCOVERORREADMODE            = "DiscoverOrRead";

    public static final String     UPDATEMODE                    = "Update";

    public static final String     DELETEMODE                    = "Delete";

    /**
     * The joining fragments keep their surrounding spaces, so terms joined with them stay separate
     * tokens. For example, a, OR_SEPERATOR and b wrapped in the two braces give (a OR b).
     */
    public static final String     AND_SEPERATOR                 = " AND ";

    public static final String     OR_SEPERATOR                  = " OR ";

    public static final String     OPEN_BRACE                    = "(";

    public static final String     CLOSED_BRACE                  = ")";

    public static final String     MSG_ERROR_TRACE               = "Error trace: ";

    /**
     * These templates are for String.format and take the query first and the index second; the two
     * variants with a cause differ only in the reason they append.
     */
    public static final String     MSG_FAILED_SEARCH_REQ_MASTER_NOT_AVAILABLE = "Search request failed. Query: [%s], Index [%s]. Possible cause: Master node is not reachable.";

    public static final String     MSG_FAILED_SEARCH_REQ_INDEX_NOT_AVAILABLE = "Search request failed. Query: [%s], Index [%s]. Possible cause: Index is not available.";

    public static final String     MSG_FAILED_SEARCH_REQ         = "Search request failed. Query: [%s], Index [%s]";

    /**
     * Three distinct ranks, 0 to 2, one for each search strategy; no two strategies share a value.
     */
    public static final int        CASE_ARCHIVAL_STRATEGY_ORDER  = 0;

    public static final int        SRS_STRATEGY_ORDER            = 1;

    public static final int        LEGACY_SEARCH_STRATEGY_ORDER  = 2;

    public static final String     SRS_DEFAULT_START_UP_MODEL    = "SRSStartUp";

    /**
     * Application name and version pair for the default rule model; the data pair below differs
     * only in its name.
     */
    public static final DataModelPublicationAPI.ApplicationData SRS_DEFAULT_RULES   = new DataModelPublicationAPI.ApplicationData("PlatformDefaultRules", "01.01.01");

    public static final DataModelPublicationAPI.ApplicationData SRS_DEFAULT_DATA    = new DataModelPublicationAPI.ApplicationData("PlatformDefaultData", "01.01.01");

    public static final String     INCREMENTAL_QUEUE_PROCESSOR_NAME = "pySASIncrementalIndexer";

    public static final String     BATCH_QUEUE_PROCESSOR_NAME       = "pySASBatchIndexProcessor";

    public static final String     CONTROL_QUEUE_PROCESSOR_NAME     = "pySASBatchIndexClassesProcessor";

    public static final String     RULE_COLLAPSE_PROPERTY           = "_ruleCollapse";

    public static final String     WORK_BASE_CLASS                  = "Work-";

    public static final String     FILTER_VALUE_PROPERTY            = ".pyFilterValue";

    public static final String     FILTER_VALUE_LIST_PROPERTY       = ".pyFilterValueList";

    public static final String     USE_TOKENIZER_PROPERTY           = "pyUseTokenizer";

    /**
     * Renders an instant as UTC text ending in Z, and the two formatters below split out its time
     * and date parts. All three carry the GMT zone, because a pattern formatter cannot format an
     * Instant without one.
     */
    public static final DateTimeFormatter SRS_DATETIME_FORMATTER = DateTimeFormatter.ISO_INSTANT.withZone(ZoneId.of("GMT"));

    /**
     * The Z here is a quoted literal, not a parsed offset, so the suffix is accurate only because
     * the zone is fixed to GMT.
     */
    public static final DateTimeFormatter SRS_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss'Z'").withZone(ZoneId.of("GMT"));

    public static final DateTimeFormatter SRS_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.of("GMT"));

    /**
     * Accepted date shapes: ISO dashed, a compact eight-digit form, and US month/day/year with
     * every mix of padded and unpadded month and day.
     */
    public static final List<DateTimeFormatter> POSSIBLE_DATE_FORMATTERS = ImmutableList.of(
            DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.of("GMT")),
            DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.of("GMT")),
            DateTimeFormatter.ofPattern("MM/dd/yyyy").withZone(ZoneId.of("GMT")),
            DateTimeFormatter.ofPattern("MM/d/yyyy").withZone(ZoneId.of("GMT")),
            DateTimeFormatter.ofPattern("M/dd/yyyy").withZone(ZoneId.of("GMT")),
            DateTimeFormatter.ofPattern("M/d/yyyy").withZone(ZoneId.of("GMT")));

    /**
     * Accepted date-time shapes. The first appends the millisecond part as a value of width 3
     * rather than a pattern letter, so the fourteen digits of yyyyMMddHHmmss followed directly by
     * three millisecond digits parse as one adjacent run. The second expects a literal T, a dot
     * before the milliseconds and a trailing GMT, and the rest read 12-hour times with an AM/PM
     * marker.
     */
    public static final ImmutableList<DateTimeFormatter> POSSIBLE_DATETIME_FORMATS = ImmutableList.of(
            new DateTimeFormatterBuilder().appendPattern("yyyyMMddHHmmss").appendValue(ChronoField.MILLI_OF_SECOND, 3).toFormatter().withZone(ZoneId.of("GMT")),
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'.'SSS 'GMT'").withZone(ZoneId.of("GMT")),
            DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a").withZone(ZoneId.of("GMT")),
            DateTimeFormatter.ofPattern("MM/d/yyyy hh:mm a").withZone(ZoneId.of("GMT")),
            DateTimeFormatter.ofPattern("M/dd/yyyy hh:mm a").withZone(ZoneId.of("GMT")),
            DateTimeFormatter.ofPattern("M/d/yyyy hh:mm a").withZone(ZoneId.of("GMT")));

    /**
     * Time shapes with and without colons, both on the 24-hour clock.
     */
    public static final ImmutableList<DateTimeFormatter> POSSIBLE_TIME_FORMATTERS = ImmutableList.of(
            DateTimeFormatter.ofPattern("HHmmss").withZone(ZoneId.of("GMT")),
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.of("GMT")));
}
