/*
 * Turns stored partition records into Partition models from two sources. A ClipboardPage supplies
 * the date and integer fields through typed getters. A StringMap holds every value as text, which
 * is parsed here. Both paths read the same keys, turn the Partition.EMPTY marker in values into an
 * empty string, and set the remaining fields in the same order.
 */
package com.lanritec.dsm.dnode.impl.dataflow.util;

import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Converters from {@code ClipboardPage} and {@code StringMap} to {@code Partition}
 */
public final class PartitionClipboardPageSerializer {

    public static final String PRPC_CLASS = "Data-Decision-DDF-Run-Partition";

    public static final String ID_KEY = "pxWorkID";
    public static final String VALUES_KEY = "pxValues";
    public static final String DESCRIPTION_KEY = "pxDescription";
    public static final String STATUS_KEY = "pxStatus";
    public static final String ERRORS_COUNT_KEY = "pxErrorCount";
    public static final String NODE_KEY = "pxNode";
    public static final String UPDATE_DATETIME_KEY = "pxUpdateDateTime";
    public static final String ERROR_KEY = "pxErrorMessage";
    public static final String LAST_IDS_KEY = "pxLastIDs";
    public static final String ERROR_STACK_TRACE_KEY = "pxErrorStackTrace";
    public static final String RECORDS_PROCESSED_KEY = "pxRecordsProcessed";
    public static final String SESSION_ID = "pySessionID";

    private PartitionClipboardPageSerializer() {
    }

    /**
     * The values string is dereferenced for the EMPTY check, so a null value there throws. Status
     * text is mapped through JobStatus.fromName, and the update time and counts come straight from
     * the page's typed getters.
     */
    public static Partition toPartition(ClipboardPage page) {
        String values = page.getString(VALUES_KEY);
        // A values text equal to Partition.EMPTY, ignoring case, becomes an empty string; any
        // other text is kept unchanged.
        return Partition.builder(page.getString(ID_KEY), values.equalsIgnoreCase(Partition.EMPTY) ? "" : values, page.getString(DESCRIPTION_KEY))
                .withLastIds(page.getString(LAST_IDS_KEY))
                .onNode(page.getString(NODE_KEY))
                .withSessionId(page.getString(SESSION_ID))
                .withStatus(JobStatus.fromName(page.getString(STATUS_KEY)))
                .withErrorMessage(page.getString(ERROR_KEY))
                .withErrorStackTrace(page.getString(ERROR_STACK_TRACE_KEY))
                .withLastUpdateTime(page.getDate(UPDATE_DATETIME_KEY))
                .withRecordsProcessed(page.getInteger(RECORDS_PROCESSED_KEY))
                .withErrorsCount(page.getInteger(ERRORS_COUNT_KEY)).build();
    }

    /**
     * Unlike the page variant, the update time is parsed with the platform's date-time utilities
     * and the counts with Integer.parseInt. A non-numeric records-processed or error-count string
     * therefore throws NumberFormatException, e.g. "12" parses to 12 but "12.0" fails.
     */
    public static Partition toPartition(PublicAPI tools, StringMap map) {
        String values = map.getString(VALUES_KEY);
        // Applies the same EMPTY mapping as the page variant.
        return Partition.builder(map.getString(ID_KEY), values.equalsIgnoreCase(Partition.EMPTY) ? "" : values, map.getString(DESCRIPTION_KEY))
                .withLastIds(map.getString(LAST_IDS_KEY))
                .onNode(map.getString(NODE_KEY))
                .withSessionId(map.getString(SESSION_ID))
                .withStatus(JobStatus.fromName(map.getString(STATUS_KEY)))
                .withErrorMessage(map.getString(ERROR_KEY))
                .withErrorStackTrace(map.getString(ERROR_STACK_TRACE_KEY))
                .withLastUpdateTime(tools.getDateTimeUtils().parseDateTimeStamp(map.getString(UPDATE_DATETIME_KEY)))
                .withRecordsProcessed(Integer.parseInt(map.getString(RECORDS_PROCESSED_KEY)))
                .withErrorsCount(Integer.parseInt(map.getString(ERRORS_COUNT_KEY))).build();
    }
}
