/*
 * Builds the log usage report as CSV bytes. fetchLogUsageReport validates and orders the two times
 * and puts them with the node id on a temporary bind page. It then builds a SELECT over Log-Usage
 * whose aliases keep the column names, and runs it into a list page. Each result row becomes one
 * CSV line in COLUMNS order, and the bytes are wrapped in a file report DTO. The bind page is
 * removed even when the query fails.
 */
package com.lanritec.belvarex.management.internal.utils;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.OperationsValidationException;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaFileReportsDTO;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;

/**
 * The log usage report: the usage snapshots (Log-Usage) that the nodes saved between a start and a
 * stop time, of one node or of all ("ALL"), as CSV, one line a snapshot of a requestor.
 */
public class LogUsageReportUtil
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Compared ignoring case, so "all" also selects every node.
     */
    static final String ALL_NODES = "ALL";
    /**
     * This order drives the select list, the header line and the cells of every row, so a column
     * must be added here only.
     */
    static final String[] COLUMNS = {"pxSystemNodeID", "pxSystemNode", "pxSystemName", "pxSnapshotTime", "pxSnapshotType",
            "pxRequestorID", "pxRequestorType", "pyUserIdentifier", "pxApplication", "pxRequestorStart"};

    /**
     * The class keeps no state, so the one shared instance can serve any caller.
     */
    private static final LogUsageReportUtil INSTANCE = new LogUsageReportUtil();

    public static LogUsageReportUtil getInstance()
    {
        return INSTANCE;
    }

    public PegaFileReportsDTO fetchLogUsageReport(String aNodeId, String aStartTime, String aStopTime) throws PRException
    {
        Date start = parseTime("start", aStartTime);
        Date stop = parseTime("stop", aStopTime);
        // Equal times pass, and the query's >= and <= make the range inclusive at both ends.
        if (stop.before(start))
        {
            throw new OperationsValidationException(PegaManagementResultBase.Status.INVALIDINPUT, "The stop time is before the start time");
        }
        PRThread thread = ThreadContainer.get();
        // The page is named pyBindVariables because the query's {pyBindVariables.…} references
        // read their values from it.
        ClipboardPage bindPage = thread.createPage("Log-Usage", "pyBindVariables");
        bindPage.getProperty("pyStart").setValue(new Timestamp(start.getTime()));
        bindPage.getProperty("pyStop").setValue(new Timestamp(stop.getTime()));
        // Set even for ALL; the query refers to it only when filtering by node.
        bindPage.putString("pyNodeId", aNodeId);

        StringBuilder select = new StringBuilder("SELECT ");
        for (int i = 0; i < COLUMNS.length; i++)
        {
            // Each column is aliased to itself in double quotes so the result keeps the exact
            // name, e.g. "SELECT pxSystemNodeID AS \"pxSystemNodeID\", pxSystemNode AS
            // \"pxSystemNode\", …".
            select.append(i == 0 ? "" : ", ").append(COLUMNS[i]).append(" AS \"").append(COLUMNS[i]).append('"');
        }
        select.append(" FROM {Class:Log-Usage} WHERE pxSnapshotTime >= {pyBindVariables.pyStart} AND pxSnapshotTime <= {pyBindVariables.pyStop}");
        // Only a specific node narrows the query; for ALL, snapshots of every node come back.
        if (!ALL_NODES.equalsIgnoreCase(aNodeId))
        {
            select.append(" AND pxSystemNodeID = {pyBindVariables.pyNodeId}");
        }
        select.append(" ORDER BY pxSnapshotTime");

        // The rows are read from this page's .pxResults below; unlike the bind page, it is not
        // removed here.
        ClipboardPage results = thread.createPage("Code-Pega-List", "");
        results.putString("pyObjClass", "Log-Usage");
        try
        {
            thread.getDatabase().executeRDB(select.toString(), results);
        }
        finally
        {
            // Runs whether or not executeRDB throws, so a failed query leaves no bind page on the
            // clipboard.
            bindPage.removeFromClipboard();
        }

        // The header is the column names joined by commas, matching the cell order of each row.
        StringBuilder csv = new StringBuilder(String.join(",", COLUMNS)).append('\n');
        ClipboardProperty rows = results.getProperty(".pxResults");
        for (Iterator it = rows.iterator(); it.hasNext();)
        {
            // Each element of .pxResults is a property holding one row page, whose values are read
            // by column name.
            ClipboardPage row = ((ClipboardProperty) it.next()).getPageValue();
            for (int i = 0; i < COLUMNS.length; i++)
            {
                csv.append(i == 0 ? "" : ",").append(quote(row.getString(COLUMNS[i])));
            }
            csv.append('\n');
        }
        PegaFileReportsDTO report = new PegaFileReportsDTO();
        // The name holds the node id as given plus the current time in milliseconds, so repeated
        // reports get distinct names.
        report.setFilePath("LogUsageReport_" + aNodeId + "_" + System.currentTimeMillis() + ".csv");
        report.setSrcContent(csv.toString().getBytes(StandardCharsets.UTF_8));
        return report;
    }

    private static Date parseTime(String aName, String aTime) throws OperationsValidationException
    {
        // A blank value and one the parser returns null for both end in the same INVALIDINPUT
        // error naming which time failed.
        Date time = StringUtils.isBlank(aTime) ? null : PREngineProvider.getExec().getDateTimeUtils().parseDateTimeString(aTime);
        if (time == null)
        {
            throw new OperationsValidationException(PegaManagementResultBase.Status.INVALIDINPUT, "Invalid " + aName + " time: " + aTime);
        }
        return time;
    }

    private static String quote(String aValue)
    {
        if (aValue == null)
        {
            return "";
        }
        // Null becomes an empty cell; a value containing a comma or quote is wrapped in quotes
        // with inner quotes doubled, e.g. a"b,c becomes "a""b,c"; any other value is written
        // unchanged.
        return aValue.indexOf(',') < 0 && aValue.indexOf('"') < 0 ? aValue : '"' + aValue.replace("\"", "\"\"") + '"';
    }
}
