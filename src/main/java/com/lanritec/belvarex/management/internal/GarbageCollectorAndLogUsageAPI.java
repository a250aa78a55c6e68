/*
 * Turns garbage-collection log events and database usage statistics into hourly and total figures
 * for the management console, as XML strings or as CSV files. Each public entry point takes a
 * pooled StringBuffer, builds an element tree with the ManagementAPIHelper helpers (initialize,
 * append calls, finish), and on failure hands the buffer and message to processException instead.
 * getGCStats reads the log through GCParser into hourly GCStat buckets made by
 * constructGCSegments, and getLUStats builds hourly LogUsageSegment rows plus a parallel list of
 * cumulative rows. Both leave their results in instance fields, chiefly totalGCStats, startTime
 * and stopTime. The CSV writers read those fields, so on one instance getGCStats must run before
 * generateGCReport or generateCompareReport.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.session.internal.mgmt.PREnvironment;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.monitor.internal.database.LogUsageSegment;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.GCStat;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.util.gc.GCDetail;
import com.lanritec.belvarex.util.gc.GCParser;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/*
 *
 * GarbageCollectorAndLogUsageAPI Management API
 *
 */
public class GarbageCollectorAndLogUsageAPI extends ManagementAPIHelper {

	public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";
	/**
	 * Evaluated once at class load by passing the revision keyword string to
	 * ModuleVersion.register; the field keeps whatever that call returns.
	 */
	public static final String VERSION = ModuleVersion
			.register("$Id: GarbageCollectorAndLogUsageAPI.java,v 1.14 2007/02/05 16:43:09 devuser Exp $");
	/**
	 * Class-wide logger shared by all instances; used for the missing-requestor error, the pulse
	 * warning, date-parse failures and the per-day usage failure.
	 */
	private static final LogHelper oLog = new LogHelper(GarbageCollectorAndLogUsageAPI.class);

	// Root element names of the XML responses
	private static final String REPORT_FOLDER = "GarbageCollectorAndLogUsage/";
	private static final String GARBAGE_COLLECTOR_VIEW = "GarbageCollectorView";
	private static final String LOG_USAGE_VIEW = "LogUsageView";
	private static final String COMPARISON_VIEW = "ComparisonView";
	/**
	 * The three report constants share one value, so the GC, log usage and comparison report
	 * responses all use the same root element name and differ only in the FileURL they carry.
	 */
	private static final String GARBAGE_COLLECTOR_REPORT = "Report";
	private static final String LOG_USAGE_REPORT = "Report";
	private static final String COMPARISON_REPORT = "Report";
	/**
	 * Root element of the response from the static Collect method.
	 */
	private static final String COLLECT = "Collect";

	// Templates for sections/entries in Garbage Collector reports
	private static final String GARBAGE_COLLECTOR_STATISTICS = "GarbageCollectorStatistics";
	/**
	 * Element names written by formatGCSummary inside the summary section of the GC view and the
	 * comparison view.
	 */
	private static final String JVM_START_TIME = "JVMStartTime";
	private static final String START_TIME = "StartTime";
	private static final String STOP_TIME = "StopTime";
	private static final String TOTAL_COLLECTIONS = "TotalNumberOfCollections";
	private static final String TOTAL_MAJOR_COLLECTS = "TotalNumberOfMajorCollects";
	private static final String TOTAL_MINOR_COLLECTS = "TotalNumberOfMinorCollects";
	private static final String TOTAL_STORAGE_FREED = "TotalStorageFreed";
	private static final String MAJOR_STORAGE_FREED = "MajorStorageFreed";
	private static final String MINOR_STORAGE_FREED = "MinorStorageFreed";
	private static final String TOTAL_COLLECTION_TIME = "TotalCollectionTime";
	private static final String MAJOR_COLLECTION_TIME = "MajorCollectionTime";
	private static final String MINOR_COLLECTION_TIME = "MinorCollectionTime";
	/**
	 * Used twice: as the per-interaction attribute element in each LogUsageView hourly entry, and
	 * as the section wrapping the per-interaction totals in formatLUSummary.
	 */
	private static final String PER_INTERACTION = "PerInteraction";
	private static final String ELAPSED_TIME = "ElapsedTime";
	private static final String FINAL_COLLECT_TIME = "FinalCollectTime";
	/**
	 * Holds the cumulative percentage from the final GCStat, formatted with three decimals and no
	 * grouping.
	 */
	private static final String COLLECTION_ELAPSED_TIME_PERCENTAGE = "CollectionElapsedTimePercentage";

	/**
	 * Root element of getStartupInfo; also passed to processException when the node status query
	 * fails.
	 */
	private static final String STARTUP_INFO = "StartupInfo";

	// Used for generating reports for IBM JVM
	private static final String TOTAL_MARK_TIME = "TotalMarkTime";
	/**
	 * Written by formatGCSummary only when the final GCStat reports JVM type JVM_IBM.
	 */
	private static final String TOTAL_SWEEP_TIME = "TotalSweepTime";
	private static final String TOTAL_COMPACT_TIME = "TotalCompactTime";

	/**
	 * Added to the GC summary only when the final GCStat is flagged as covering multiple sessions;
	 * processIBMLine sets that flag on the second verbosegc header it meets.
	 */
	private static final String WARNING = "Warning";
	private static final String WARNING_MSG = "Warning this log file contains Multiple Garbage Collect Sessions";

	/**
	 * Section holding one Entry per hourly GCStat in GarbageCollectorView.
	 */
	private static final String HOURLY_GARBAGE_COLLECTOR_STATISTICS = "HourlyGarbageCollectorStatistics";

	/**
	 * Each hourly entry has a NetSegment child for that hour alone and a Cummulative child for
	 * totals up to that hour; the spelling is part of the XML the console reads.
	 */
	private static final String NET_SEGMENT = "NetSegment";
	private static final String CUMMULATIVE = "Cummulative";
	private static final String HOUR = "Hour";

	/**
	 * Attribute names used on the NetSegment, Cummulative and GarbageCollect elements.
	 */
	private static final String NUMBER_GC = "NumberOfGC";
	private static final String AMOUNT = "Amount";
	private static final String COLLECT_TIME = "CollectTime";
	private static final String PERCENTAGE = "Percentage";
	private static final String TIME = "Time";
	private static final String PERCENT_ELAPSED = "PercentElapsed";
	private static final String INTERACTIONS = "Interactions";
	/**
	 * Scorecard attributes; each is a total divided by the interaction count and is left empty
	 * when that count is zero.
	 */
	private static final String SERVER_RESPONSE_PER_INTERACTION = "ServerResponsePerInteraction";
	private static final String TRAFFIC_WITH_BROWSER_PER_INTERACTION = "TrafficWithBrowserPerInteraction";
	private static final String CPU_PER_INTERACTION = "CPUPerInteraction";
	private static final String GC_PER_INTERACTION = "GCPerInteraction";
	private static final String DB_COMMIT_PER_INTERACTION = "DBCommitPerInteraction";

	// templates for sections/entries in Log Usage reports
	private static final String LOG_USAGE_STATISTICS = "LogUsageStatistics";
	/**
	 * Section holding one Entry per hourly LogUsageSegment in LogUsageView.
	 */
	private static final String HOURLY_LOG_USAGE_STATISTICS = "HourlyLogUsageStatistics";

	/**
	 * Element name for the node whose usage is summarized, taken from the NodeName map entry that
	 * getLUStats stores.
	 */
	private static final String NODE_NAME = "NodeName";
	/**
	 * These names match the CSV column headers written by dumpLogUsage and dumpCompare, so the XML
	 * and the CSV use the same field names.
	 */
	private static final String PXACTIVITYCOUNT = "pxActivityCount";
	private static final String PXCOMMITELAPSED = "pxCommitElapsed";
	private static final String PXCONNECTCOUNT = "pxConnectCount";
	private static final String PXCONNECTELAPSED = "pxConnectElapsed";
	private static final String PXDBINPUTBYTES = "pxDBInputBytes";
	private static final String PXDBOUTPUTBYTES = "pxDBOutputBytes";
	private static final String PXDECLARATIVERULESINVOKEDCOUNT = "pxDeclarativeRulesInvokedCount";
	private static final String PXFLOWCOUNT = "pxFlowCount";
	private static final String PXINPUTBYTES = "pxInputBytes";
	private static final String PXINTERACTIONS = "pxInteractions";
	private static final String PXJAVAASSEMBLECOUNT = "pxJavaAssembleCount";
	private static final String PXJAVACOMPILECOUNT = "pxJavaCompileCount";
	private static final String PXOTHERBROWSEELAPSED = "pxOtherBrowseElapsed";
	private static final String PXOTHERBROWSERETURNED = "pxOtherBrowseReturned";
	private static final String PXOTHERIOCOUNT = "pxOtherIOCount";
	private static final String PXOTHERIOELAPSED = "pxOtherIOElapsed";
	private static final String PXOUTPUTBYTES = "pxOutputBytes";
	private static final String PXRULEBROWSEELAPSED = "pxRuleBrowseElapsed";
	private static final String PXRULEBROWSERETURNED = "pxRuleBrowseReturned";
	private static final String PXRULECOUNT = "pxRuleCount";
	private static final String PXRULEIOELAPSED = "pxRuleIOElapsed";
	private static final String PXSERVICECOUNT = "pxServiceCount";
	private static final String PXTOTALREQCPU = "pxTotalReqCPU";
	private static final String PXTOTALREQTIME = "pxTotalReqTime";
	/**
	 * Attribute carrying a segment's unique requestor count, written on every hourly entry and on
	 * each Day element.
	 */
	private static final String UNIQUE_REQUESTORS = "UniqueRequestors";
	/**
	 * Not a stored statistic: computed as input bytes plus output bytes, in KB in the views and in
	 * raw bytes in LogUsageByDayForNodeID.
	 */
	private static final String TOTAL_CLIENT_IO_BYTES = "TotalClientIOBytes";

	// templates for sections/entries in Comparison reports
	private static final String GARBAGE_COLLECTION_AND_LOG_USAGE_SUMMARY = "GarbageCollectionAndLogUsageSummary";
	/**
	 * Comparison view sections: the summary, then hourly entries with GarbageCollect, LogUsage and
	 * HourlyScorecard children.
	 */
	private static final String HOURLY_STATISTICS = "HourlyStatistics";
	private static final String GARBAGE_COLLECT = "GarbageCollect";
	private static final String LOG_USAGE = "LogUsage";
	private static final String HOURLY_SCORECARD = "HourlyScorecard";

	// Fixed strings
	private static final String[] MONTH_ABBRS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	// JVM types
	private static final int JVM_UNKNOWN = 1;
	/**
	 * JVM_UNKNOWN has the same value as JVM_SUN, so the JVM_UNKNOWN tests in formatGCSummary also
	 * match a GCStat whose type is JVM_SUN and emit the major and minor breakdown for it.
	 */
	private static final int JVM_SUN = 1;
	private static final int JVM_IBM = 2;

	// Garbage Collection Cycle state
	private static final int GC_CYCLE_NONE = 0;
	/**
	 * States of processIBMLine across consecutive lines: a cycle-start line moves NONE to STARTED,
	 * a line with freed storage and time moves STARTED to BREAKDOWN, and a mark/sweep/compact line
	 * moves BREAKDOWN back to NONE.
	 */
	private static final int GC_CYCLE_STARTED = 1;
	private static final int GC_CYCLE_BREAKDOWN = 2;

	/**
	 * One hour in milliseconds (3,600,000); getLUStats cuts its database segments at multiples of
	 * this value counted from the epoch.
	 */
	private static final long LOG_SEGMENT_INTERVAL = 1000 * 3600;

	// instance data for Garbage Collection
	private boolean firstCycle = true;
	/**
	 * Counts verbosegc header lines seen by processIBMLine; a value above 1 marks the current
	 * segment as multi-session. getGCStats does not reset this counter or firstCycle, so both
	 * persist across calls on one instance.
	 */
	private int sessionCount = 0;

	/**
	 * When true, processSUNLine prints each parsed timestamp, storage and time field to standard
	 * output after the line is processed.
	 */
	private boolean traceOption = false;

	/**
	 * All of these hold whole seconds since the epoch, set by getGCStats from the millisecond Date
	 * values through integer division by 1000.
	 */
	private long stopTimeSec = 0;
	private long startTimeSec = 0;
	private long jvmStartTimeSec = 0;
	/**
	 * startTimeSec minus jvmStartTimeSec, computed in getGCStats; processSUNLine subtracts it from
	 * log offsets measured from JVM start. For example a range starting at 17:00:00 with a JVM
	 * start of 16:30:42 gives 1758.
	 */
	private long jvmTimeDiffSec = 0;
	private long currentTimeSec = 0;
	private long startNodeTimeSec = 0;

	/**
	 * Set to false by getGCStats when a start time is available; processIBMLine applies its
	 * start-time filter only while this is false.
	 */
	private boolean useStartNodeTime = true;
	/**
	 * Set to false when a stop time is available; both line processors check the stop time only
	 * while this is false.
	 */
	private boolean useCurrentTime = true;
	/**
	 * Set by the line processors when an event lies past the stop time.
	 */
	private boolean stopReading = false;

	/**
	 * Bucket that processIBMLine and processSUNLine add to; when an event falls past its end they
	 * archive it into totalGCStats and continue in a new GCStat that copies the running totals.
	 */
	private GCStat currentGCSegment;

	/**
	 * Timestamp, in seconds after JVM start, of the last in-range event seen by processSUNLine.
	 */
	private float elapsedTime = 0;

	/**
	 * Segment length in seconds used when the line processors roll to a new segment; getGCStats
	 * resets it to 3600 on every call.
	 */
	private int intervalLengthGC;

	/**
	 * Time in seconds of the latest in-range cycle start seen by processIBMLine while stopTime is
	 * null.
	 */
	private long pendingStopTimeSec = 0;

	/**
	 * Archived GCStat segments in time order, followed by one final GCStat holding only the
	 * cumulative totals; replaced on each getGCStats call and read by dumpGarbageCollect and
	 * dumpCompare.
	 */
	private ArrayList totalGCStats;

	/**
	 * Set by both getGCStats and getLUStats, so after ComparisonView or ComparisonReport they hold
	 * whatever getLUStats parsed last.
	 */
	private Date startTime;
	private Date stopTime;

	/**
	 * Current state of processIBMLine's three-line cycle, one of the GC_CYCLE_ values.
	 */
	private int GCCycleState = GC_CYCLE_NONE;

	/**
	 * Diagnostic-file URL of the most recent CSV written by a generate method; the report entry
	 * points clear it to an empty string before collecting data.
	 */
	private String mFilename;

	// Static instance data
	private static final PRNodeImpl oNode = (PRNodeImpl) PRNodeImpl.getInstance();

	/**
	 * @return   the given string with every backslash doubled
	 */
	private String escapeBackSlashes(String aString) {

		// The pooled buffer is returned to StringBufferFactory by exchangeForString below, so it
		// must not be used after the return.
		StringBuffer sb = StringBufferFactory.acquire(256);

		// Each backslash becomes two and every other character is copied unchanged; for example a
		// path C:\gc\log.txt comes out as C:\\gc\\log.txt. A null argument fails on length().
		for (int i = 0; i < aString.length(); i++) {

			char c = aString.charAt(i);

			// The check is on a single char, so runs of backslashes are doubled one by one: two
			// become four.
			if (c == '\\') {

				sb.append("\\\\");

			} else {

				sb.append(c);

			}

		}

		return StringBufferFactory.exchangeForString(sb);

	}

	/**
	 *
	 * Gets the start time of the server node from the node status table,
	 *  the current server time and the configured GC log file
	 * @return   String containg xml with current server time and start time of
	 *  current node
	 */
	public String getStartupInfo() {

		// Stays null only until the try block assigns it from the query row or from the current
		// time.
		Date startDate = null;
		StringBuffer sb = StringBufferFactory.acquire(3000);
		try {
			// Selects the start and last-pulse timestamps of this node's status row, matching
			// pySysNodeID against the node's unique ID converted to upper case.
			String rdbQuery = new StringBuffer().append("select pyLastPulseDateTime as \"pyLastPulseDateTime\", pyStartedDateTime as \"pyStartedDateTime\" from {Class: System-Status-Nodes} where (pySysNodeID = '").append(oNode.getNodeUniqueID().toUpperCase()).append("')").toString();
			ClipboardPage onePage = null;
			// The query runs through the requestor bound to the current thread; without one a
			// NullPointerException is thrown, which the DatabaseException handler below does not
			// catch, so it reaches the caller.
			PRThreadImpl theThread = (PRThreadImpl) ThreadContainer.get();
			if (theThread == null) {
				oLog.error("Must be invoked in context of an active requestor");
				throw new NullPointerException("No active PRThread in ThreadContainer");
			}

			Database db = theThread.getDatabase();
			// Results of executeRDB land in the pxResults list of this temporary page.
			ClipboardPage systemInfoPage = theThread.createPage("Code-Pega-List", "systemInfo");
			systemInfoPage.putString("pyMaxRecords", "0");
			db.executeRDB(rdbQuery, systemInfoPage);

			// Clears the local references once the query has run; the page keeps the results.
			theThread = null;
			db = null;

			// use the last result row
			ClipboardProperty resultList = systemInfoPage.getProperty("pxResults");
			// The loop stops with onePage set to the last row; with no rows onePage stays null.
			Iterator li = resultList.iterator();
			while (li.hasNext()) {
				onePage = ((ClipboardProperty) li.next()).getPageValue();
				if (li.hasNext() == false) {
					break;
				}
			}

			// Without a row the start time falls back to the current time and a warning is logged,
			// so the console still gets a response.
			if (onePage != null) {
				startDate = onePage.getDate("pyStartedDateTime");

			} else { // we did not get results back from the node status table
				startDate = new Date();
				oLog.warn("Unable to determine the system start time from the system pulse.  Please verify that the system pulse is running.");
			}

		} catch (DatabaseException e) {
			// The cause's message is appended after a space, so both levels of the failure appear
			// in the error element.
			String msg = e.getMessage();
			if (e.getCause() != null) {
				msg = new StringBuffer().append(msg).append(" ").append(e.getCause().getMessage()).toString();
			}
			// processException writes the error response into sb, and the method returns it
			// without building the time elements.
			processException(sb, msg, STARTUP_INFO);
			return StringBufferFactory.exchangeForString(sb);
		}

		// format the start time
		Calendar calendar = Calendar.getInstance();
		// Uses the default time zone and locale, so Day and Hour are local to the server.
		calendar.setTime(startDate);
		// Calendar.MONTH is zero-based and indexes the table directly; March gives index 2, which
		// is "Mar".
		String sMonth = MONTH_ABBRS[calendar.get(Calendar.MONTH)];

		// Builds StartTime and CurrentServerTime as separate Month, Day, Year, Hour and Minute
		// elements, matching the MMMddyyyyHHmm pieces that the report methods parse back.
		initialize(sb, STARTUP_INFO);
		appendElementStart(sb, START_TIME);
		appendSimpleElement(sb, "Month", sMonth);
		appendSimpleElement(sb, "Day", calendar.get(Calendar.DATE));
		appendSimpleElement(sb, "Year", calendar.get(Calendar.YEAR));
		appendSimpleElement(sb, "Hour", calendar.get(Calendar.HOUR_OF_DAY));
		appendSimpleElement(sb, "Minute", calendar.get(Calendar.MINUTE));
		appendElementEnd(sb, START_TIME);

		// now format the current server time
		calendar.setTime(new Date());
		// The same Calendar is reused after being set to the current time, so the fields below
		// describe now, not the start date.
		appendElementStart(sb, "CurrentServerTime");
		appendSimpleElement(sb, "Month", MONTH_ABBRS[calendar.get(Calendar.MONTH)]);
		appendSimpleElement(sb, "Day", calendar.get(Calendar.DATE));
		appendSimpleElement(sb, "Year", calendar.get(Calendar.YEAR));
		appendSimpleElement(sb, "Hour", calendar.get(Calendar.HOUR_OF_DAY));
		appendSimpleElement(sb, "Minute", calendar.get(Calendar.MINUTE));
		appendElementEnd(sb, "CurrentServerTime");

		// add the log file name
		String logFile = com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getFSSetting("garbagecollection/logfile", "", false, true);
		// Backslashes in the path are doubled before it goes into the response.
		appendSimpleElement(sb, "GCLogFile", escapeBackSlashes(logFile));

		finish(sb, STARTUP_INFO);
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Simple utility routine to invoke System.gc. Intended to provide a somewhat
	 * consistent API for the management console
	 * @return   String containing XML output
	 */
	public static String Collect() {

		// System.gc only requests a collection; the Status element below is written as true
		// whatever the JVM does.
		System.gc();

		StringBuffer sb = StringBufferFactory.acquire(3000);

		// indicate status to the console
		initialize(sb, COLLECT);
		// The value is the constant string "true"; no outcome of the collection is checked.
		appendSimpleElement(sb, "Status", Boolean.toString(true));

		finish(sb, COLLECT);

		return StringBufferFactory.exchangeForString(sb);

	}

	/**
	 * Calls method that generates the Garbage Collector report file.
	 *
	 *
	 * @param aLogFile - the name of the log file to open
	 * @param aJVMStartTime - the start time of the JVM
	 * @param aStartTime - the displayed from time
	 * @param aStopTime - the displayed to time
	 * @return   String containing the XML output
	 */
	public String GarbageCollectorReport(String aLogFile, String aJVMStartTime, String aStartTime, String aStopTime) {
		// The helper calls below are reached only inside the try, so any failure from parsing or
		// writing becomes an error element in the same buffer.
		StringBuffer sb = StringBufferFactory.acquire(3000);
		try {
			// Cleared so the field only shows a name if generateGCReport runs in this call.
			mFilename = "";
			String garbageCollectFileNameBase = null;
			// Parses the whole requested range of the log and refills totalGCStats, which
			// generateGCReport writes out; a missing log file name arrives here as a PRException.
			HashMap gcStats = getGCStats(aLogFile, aJVMStartTime, aStartTime, aStopTime);
			if (gcStats != null && gcStats.size() > 0) {
				// generate a Report name for links
				garbageCollectFileNameBase = new StringBuffer().append("GarbageCollectReport_").append(System.currentTimeMillis()).append(".csv").toString();

				// Generate report file
				generateGCReport(garbageCollectFileNameBase);

			}
			initialize(sb, GARBAGE_COLLECTOR_REPORT);
			// The FileURL is the relative path under SystemManagement/GarbageCollectorAndLogUsage
			// where generateGCReport wrote the CSV, named with the current time in milliseconds.
			appendSimpleElement(sb, "FileURL", new StringBuffer().append("?path=/SystemManagement/GarbageCollectorAndLogUsage/").append(garbageCollectFileNameBase).toString());
			finish(sb, GARBAGE_COLLECTOR_REPORT);
		} catch (Exception e) {
			// Appends the cause's message after the exception's own, because getGCStats wraps the
			// original message and cause in a PRException.
			String msg = e.getMessage();
			if (e.getCause() != null) {
				msg = new StringBuffer().append(msg).append(" ").append(e.getCause().getMessage()).toString();
			}
			processException(sb, msg, GARBAGE_COLLECTOR_REPORT);
		}

		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Calls method that gathers garbage collector stats.
	 *
	 *
	 * @param aLogFile - the name of the log file to open
	 * @param aJVMStartTime - the start time of the JVM
	 * @param aStartTime - the displayed from time
	 * @param aStopTime - the displayed to time
	 * @return   String containing the XML output
	 */
	public String GarbageCollectorView(String aLogFile, String aJVMStartTime, String aStartTime, String aStopTime) {
		// Output is a GarbageCollectorView root with a summary section followed by hourly entries,
		// or an error element from processException if anything throws.
		StringBuffer sb = StringBufferFactory.acquire(3000);
		try {
			// The statistics section is opened before the data is fetched, so a failure in
			// getGCStats leaves processException to handle a partly built buffer.
			initialize(sb, GARBAGE_COLLECTOR_VIEW);
			appendElementStart(sb, GARBAGE_COLLECTOR_STATISTICS);
			HashMap gcStats = getGCStats(aLogFile, aJVMStartTime, aStartTime, aStopTime);
			if (gcStats != null && gcStats.size() > 0) {
				// build the formatters
				DecimalFormat amountFormat = new DecimalFormat();
				// Groups integer digits in threes under the default locale, for example 1234567 as
				// 1,234,567.
				amountFormat.setGroupingSize(3);

				// Always shows three decimals, so 0.5 seconds appears as 0.500.
				DecimalFormat collectTimeFormat = new DecimalFormat();
				collectTimeFormat.setMaximumFractionDigits(3);
				collectTimeFormat.setMinimumFractionDigits(3);

				// Always two decimals; used for elapsed seconds in the summary.
				DecimalFormat timeFormat = new DecimalFormat();
				timeFormat.setMaximumFractionDigits(2);
				timeFormat.setMinimumFractionDigits(2);

				// Three decimals without grouping, so 1234.5 appears as 1234.500.
				DecimalFormat percentFormat = new DecimalFormat();
				percentFormat.setMinimumFractionDigits(3);
				percentFormat.setMaximumFractionDigits(3);
				percentFormat.setGroupingUsed(false);

				// Writes the summary from the final cumulative GCStat stored under
				// mGCFinalGCStats.
				formatGCSummary(sb, gcStats, amountFormat, collectTimeFormat, percentFormat, timeFormat);

				appendElementEnd(sb, GARBAGE_COLLECTOR_STATISTICS);

				// Build the list of segments
				appendElementStart(sb, HOURLY_GARBAGE_COLLECTOR_STATISTICS);
				appendElementStart(sb, "Entries");

				// The last array element is the cumulative-only GCStat appended by getGCStats, so
				// the loop stops one short of the end.
				Object[] sTotalGCStats = (Object[]) gcStats.get("mGCStatsArray");

				for (int i = 0; i < sTotalGCStats.length - 1; i++) {

					GCStat gcStat = (GCStat) sTotalGCStats[i];

					appendElementWithAtts(sb, "Entry");

					// An asterisk marks an hour whose net segment time is below 3600 seconds; a
					// segment that starts at 16:20 and so covers 2400 seconds is shown with a
					// trailing asterisk.
					appendAttribute(sb, HOUR, new StringBuffer().append(gcStat.getSegmentStartTimeString()).append(gcStat.getNetSegmentTime() < 3600 ? "*" : "").toString());
					appendElementGTNL(sb);

					appendElementWithAtts(sb, NET_SEGMENT);
					appendAttribute(sb, NUMBER_GC, gcStat.getNetGCCount());
					appendAttribute(sb, AMOUNT, amountFormat.format(gcStat.getNetAmount()));
					appendAttribute(sb, COLLECT_TIME, collectTimeFormat.format(gcStat.getNetTime()));
					appendAttribute(sb, PERCENTAGE, percentFormat.format(gcStat.getNetPercent()));
					appendElementWithAttsEnd(sb);

					// Cumulative counters come from the totals that each new segment copied from
					// the one before it.
					appendElementWithAtts(sb, CUMMULATIVE);
					appendAttribute(sb, NUMBER_GC, gcStat.getCumGCCount());
					appendAttribute(sb, AMOUNT, amountFormat.format(gcStat.getCumAmount()));
					appendAttribute(sb, COLLECT_TIME, collectTimeFormat.format(gcStat.getCumTime()));
					// Time is the cumulative segment time minus this segment's own net time, the
					// same value as the Time(s) column of dumpGarbageCollect.
					appendAttribute(sb, TIME, collectTimeFormat.format(gcStat.getCumSegmentTime() - gcStat.getNetSegmentTime()));
					appendAttribute(sb, PERCENTAGE, percentFormat.format(gcStat.getCumPercent()));
					appendElementWithAttsEnd(sb);

					appendElementEnd(sb, "Entry");

				}
				appendElementEnd(sb, "Entries");
				appendElementEnd(sb, HOURLY_GARBAGE_COLLECTOR_STATISTICS);
			}

			finish(sb, GARBAGE_COLLECTOR_VIEW);
		} catch (Exception e) {
			String msg = e.getMessage();
			if (e.getCause() != null) {
				msg = new StringBuffer().append(msg).append(" ").append(e.getCause().getMessage()).toString();
			}
			processException(sb, msg, GARBAGE_COLLECTOR_VIEW);
		}

		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * The log usage of a node day by day: for each day from the start date to the stop date
	 * (dates as MMMddyyyy, for example Jan012007) the totals of its usage snapshots.
	 *
	 * @param aNodeID - the node whose usage is reported
	 * @param aStartDate - the first day
	 * @param aStopDate - the last day
	 * @return   String containing XML output
	 */
	public String LogUsageByDayForNodeID(String aNodeID, String aStartDate, String aStopDate) {
		// Output has one Day element per calendar day of the range, inclusive at both ends.
		StringBuffer sb = StringBufferFactory.acquire(3000);
		try {
			// Dates use the default locale's month abbreviations; Jan012007 parses to midnight
			// local time on that day.
			SimpleDateFormat df = new SimpleDateFormat("MMMddyyyy");
			Date start = df.parse(aStartDate);
			Date stop = df.parse(aStopDate);
			initialize(sb, "LogUsageByDay");
			appendElementStart(sb, "Days");
			// The segment SQL is prepared before any LogUsageSegment is built and released in the
			// finally block below, even when a segment query throws.
			LogUsageSegment.initSQL(false);
			try {
				// Each pass records the day's start, moves the calendar one day ahead, and queries
				// up to one millisecond before the next midnight.
				java.util.Calendar day = java.util.Calendar.getInstance();
				day.setTime(start);
				// The loop also runs for the stop day, because it ends only once the day is after
				// stop; Jan012007 to Jan032007 gives three Day elements.
				while (!day.getTime().after(stop)) {
					// Adding DAY_OF_MONTH on the Calendar moves to the next local midnight, so a
					// day with a clock change still spans midnight to midnight.
					long dayStart = day.getTimeInMillis();
					day.add(java.util.Calendar.DAY_OF_MONTH, 1);
					// The interval is dayStart up to the next day's start minus 1 ms, so
					// consecutive days do not share an endpoint.
					LogUsageSegment seg = new LogUsageSegment(aNodeID, dayStart, day.getTimeInMillis() - 1);
					appendElementWithAtts(sb, "Day");
					appendAttribute(sb, "Date", df.format(new Date(dayStart)));
					// The values are written with String.valueOf, without the grouped formatting
					// used by the hourly views.
					appendAttribute(sb, UNIQUE_REQUESTORS, String.valueOf(seg.getUniqueUsers()));
					appendAttribute(sb, PXINTERACTIONS, String.valueOf(seg.getInteractions()));
					appendAttribute(sb, PXACTIVITYCOUNT, String.valueOf(seg.getActivityCount()));
					appendAttribute(sb, PXSERVICECOUNT, String.valueOf(seg.getServiceCount()));
					appendAttribute(sb, PXFLOWCOUNT, String.valueOf(seg.getFlowCount()));
					appendAttribute(sb, PXRULECOUNT, String.valueOf(seg.getRuleCount()));
					appendAttribute(sb, PXTOTALREQCPU, String.valueOf(seg.getReqCPU()));
					appendAttribute(sb, PXTOTALREQTIME, String.valueOf(seg.getReqTime()));
					// Raw byte total, not divided by 1024 as it is in LogUsageView.
					appendAttribute(sb, TOTAL_CLIENT_IO_BYTES, String.valueOf(seg.getInputBytes() + seg.getOutputBytes()));
					appendElementWithAttsEnd(sb);
				}
			} finally {
				// closeSQL runs even when a segment query fails; an exception from it passes to
				// the catch below like any other.
				LogUsageSegment.closeSQL();
			}
			appendElementEnd(sb, "Days");
			finish(sb, "LogUsageByDay");
		} catch (Exception e) {
			// Unlike the other entry points, this one logs the full exception with the node ID
			// before writing the error element.
			String msg = "Exception getting log usage by day for node " + aNodeID + ": " + e.getMessage();
			oLog.error(msg, e);
			processException(sb, msg, "LogUsageByDay");
		}
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Calls method that gathers log usage stats
	 *
	 *
	 * @param aNodename - the name of the node for which we are pulling stats
	 * @param aStartTime - the displayed from time
	 * @param aStopTime - the displayed to time
	 * @return   String containing XML output
	 */
	public String LogUsageView(String aNodename, String aStartTime, String aStopTime) {

		// check to see if we were passed a null node name
		if (aNodename == null || aNodename.length() == 0) {
			// An empty or null node name falls back to the local host name, and to a fixed
			// placeholder if the host name cannot be resolved.
			try {
				aNodename = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				aNodename = "Unknown Node Name";
			}
		}

		// The buffer is filled only inside the try, so any failure from getLUStats or formatting
		// ends as an error element from processException.
		StringBuffer sb = StringBufferFactory.acquire(3000);
		try {
			initialize(sb, LOG_USAGE_VIEW);
			appendElementStart(sb, LOG_USAGE_STATISTICS);

			// The last argument is passed to LogUsageSegment.initSQL; false selects the same SQL
			// used by the day-by-day report.
			HashMap hm = getLUStats(aNodename, aStartTime, aStopTime,false);

			if (hm != null && hm.size() > 0) {

				// Net hourly segments in time order; the cumulative rows are read separately by
				// formatLUSummary.
				Object[] LogUsageSegments = (Object[]) hm.get("LogUsageSegments");

				// build the formatters
				DecimalFormat amountFormat = new DecimalFormat();
				// Unlike the GC view, this amount format allows up to three decimals, so
				// per-interaction averages such as 2.5 keep their fraction.
				amountFormat.setGroupingSize(3);
				amountFormat.setMaximumFractionDigits(3);
				amountFormat.setMinimumFractionDigits(0);

				DecimalFormat collectTimeFormat = new DecimalFormat();
				collectTimeFormat.setMaximumFractionDigits(3);
				collectTimeFormat.setMinimumFractionDigits(3);

				DecimalFormat timeFormat = new DecimalFormat();
				timeFormat.setMaximumFractionDigits(2);
				timeFormat.setMinimumFractionDigits(2);

				DecimalFormat percentFormat = new DecimalFormat();
				percentFormat.setMinimumFractionDigits(3);
				percentFormat.setMaximumFractionDigits(3);
				percentFormat.setGroupingUsed(false);

				// Writes the range, node name, totals and per-interaction totals from the last
				// cumulative row.
				formatLUSummary(sb, hm, amountFormat, timeFormat);

				appendElementEnd(sb, LOG_USAGE_STATISTICS);
				appendElementStart(sb, HOURLY_LOG_USAGE_STATISTICS);
				appendElementStart(sb, "Entries");

				// iterate over entries
				LogUsageSegment seg = null;

				// One Entry per hourly segment, each with a NetSegment child and a PerInteraction
				// child.
				for (int i = 0; i < LogUsageSegments.length; i++) {
					seg = (LogUsageSegment) LogUsageSegments[i];
					appendElementWithAtts(sb, "Entry");
					appendAttribute(sb, HOUR, seg.getSegmentStartTimeString());
					appendAttribute(sb, UNIQUE_REQUESTORS, amountFormat.format(seg.getUniqueUsers()));
					appendElementGTNL(sb);

					appendElementWithAtts(sb, NET_SEGMENT);
					appendAttribute(sb, PXACTIVITYCOUNT, amountFormat.format(seg.getActivityCount()));
					appendAttribute(sb, PXCOMMITELAPSED, timeFormat.format(seg.getCommitElapsed()));
					appendAttribute(sb, PXCONNECTCOUNT, amountFormat.format(seg.getConnectCount()));
					appendAttribute(sb, PXCONNECTELAPSED, timeFormat.format(seg.getConnectElapsed()));
					// Byte counts are divided by 1024 in integer arithmetic before formatting, so
					// 2047 bytes shows as 1.
					appendAttribute(sb, PXDBINPUTBYTES, amountFormat.format(seg.getDBInputBytes() / 1024));
					appendAttribute(sb, PXDBOUTPUTBYTES, amountFormat.format(seg.getDBOutputBytes() / 1024));
					appendAttribute(sb, PXDECLARATIVERULESINVOKEDCOUNT, amountFormat.format(seg.getDeclarativeRulesInvokedCount()));
					appendAttribute(sb, PXINPUTBYTES, amountFormat.format(seg.getInputBytes() / 1024));
					appendAttribute(sb, PXINTERACTIONS, amountFormat.format(seg.getInteractions()));
					appendAttribute(sb, PXJAVAASSEMBLECOUNT, amountFormat.format(seg.getJavaAssembleCount()));
					appendAttribute(sb, PXJAVACOMPILECOUNT, amountFormat.format(seg.getJavaCompileCount()));
					appendAttribute(sb, PXOTHERBROWSEELAPSED, timeFormat.format(seg.getOtherBrowseElapsed()));
					appendAttribute(sb, PXOTHERBROWSERETURNED, amountFormat.format(seg.getOtherBrowseReturned()));
					// This count is also divided by 1024, the same way as the byte fields.
					appendAttribute(sb, PXOTHERIOCOUNT, amountFormat.format(seg.getOtherIOCount() / 1024));
					appendAttribute(sb, PXOTHERIOELAPSED, timeFormat.format(seg.getOtherIOElapsed()));
					appendAttribute(sb, PXOUTPUTBYTES, amountFormat.format(seg.getOutputBytes() / 1024));
					appendAttribute(sb, PXRULEBROWSEELAPSED, timeFormat.format(seg.getRuleBrowseElapsed()));
					appendAttribute(sb, PXRULEBROWSERETURNED, amountFormat.format(seg.getRuleBrowseReturned()));
					appendAttribute(sb, PXRULECOUNT, amountFormat.format(seg.getRuleCount()));
					appendAttribute(sb, PXRULEIOELAPSED, timeFormat.format(seg.getRuleIOElapsed()));
					appendAttribute(sb, PXSERVICECOUNT, amountFormat.format(seg.getServiceCount()));
					appendAttribute(sb, PXFLOWCOUNT, amountFormat.format(seg.getFlowCount()));
					appendAttribute(sb, PXTOTALREQCPU, timeFormat.format(seg.getReqCPU()));
					appendAttribute(sb, PXTOTALREQTIME, timeFormat.format(seg.getReqTime()));
					appendAttribute(sb, TOTAL_CLIENT_IO_BYTES, amountFormat.format((seg.getInputBytes() + seg.getOutputBytes()) / 1024));
					appendElementWithAttsEnd(sb);

					// Interaction count as a double for getPerInt, which returns 0 when it is 0.
					double intCount = seg.getInteractions();

					appendElementWithAtts(sb, PER_INTERACTION);
					// Each value is the segment total divided by its interactions; 30 activities
					// over 12 interactions gives 2.5.
					appendAttribute(sb, PXACTIVITYCOUNT, amountFormat.format(getPerInt(seg.getActivityCount(), intCount)));
					appendAttribute(sb, PXCOMMITELAPSED, timeFormat.format(getPerInt(seg.getCommitElapsed(), intCount)));
					appendAttribute(sb, PXCONNECTCOUNT, amountFormat.format(getPerInt(seg.getConnectCount(), intCount)));
					appendAttribute(sb, PXCONNECTELAPSED, timeFormat.format(getPerInt(seg.getConnectElapsed(), intCount)));
					// The division by 1024 happens before the average, so the per-interaction
					// value works from truncated KB.
					appendAttribute(sb, PXDBINPUTBYTES, amountFormat.format(getPerInt(seg.getDBInputBytes() / 1024, intCount)));
					appendAttribute(sb, PXDBOUTPUTBYTES, amountFormat.format(getPerInt(seg.getDBOutputBytes() / 1024, intCount)));
					appendAttribute(sb, PXDECLARATIVERULESINVOKEDCOUNT, amountFormat.format(getPerInt(seg.getDeclarativeRulesInvokedCount(), intCount)));
					appendAttribute(sb, PXINPUTBYTES, amountFormat.format(getPerInt(seg.getInputBytes() / 1024, intCount)));
					appendAttribute(sb, PXINTERACTIONS, amountFormat.format(getPerInt(seg.getInteractions(), intCount)));
					appendAttribute(sb, PXJAVAASSEMBLECOUNT, amountFormat.format(getPerInt(seg.getJavaAssembleCount(), intCount)));
					appendAttribute(sb, PXJAVACOMPILECOUNT, amountFormat.format(getPerInt(seg.getJavaCompileCount(), intCount)));
					appendAttribute(sb, PXOTHERBROWSEELAPSED, timeFormat.format(getPerInt(seg.getOtherBrowseElapsed(), intCount)));
					appendAttribute(sb, PXOTHERBROWSERETURNED, amountFormat.format(getPerInt(seg.getOtherBrowseReturned(), intCount)));
					appendAttribute(sb, PXOTHERIOCOUNT, amountFormat.format(getPerInt(seg.getOtherIOCount() / 1024, intCount)));
					appendAttribute(sb, PXOTHERIOELAPSED, timeFormat.format(getPerInt(seg.getOtherIOElapsed(), intCount)));
					appendAttribute(sb, PXOUTPUTBYTES, amountFormat.format(getPerInt(seg.getOutputBytes() / 1024, intCount)));
					appendAttribute(sb, PXRULEBROWSEELAPSED, timeFormat.format(getPerInt(seg.getRuleBrowseElapsed(), intCount)));
					appendAttribute(sb, PXRULEBROWSERETURNED, amountFormat.format(getPerInt(seg.getRuleBrowseReturned(), intCount)));
					appendAttribute(sb, PXRULECOUNT, amountFormat.format(getPerInt(seg.getRuleCount(), intCount)));
					appendAttribute(sb, PXRULEIOELAPSED, timeFormat.format(getPerInt(seg.getRuleIOElapsed(), intCount)));
					appendAttribute(sb, PXSERVICECOUNT, amountFormat.format(getPerInt(seg.getServiceCount(), intCount)));
					appendAttribute(sb, PXFLOWCOUNT, amountFormat.format(getPerInt(seg.getFlowCount(), intCount)));
					appendAttribute(sb, PXTOTALREQCPU, timeFormat.format(getPerInt(seg.getReqCPU(), intCount)));
					appendAttribute(sb, PXTOTALREQTIME, timeFormat.format(getPerInt(seg.getReqTime(), intCount)));
					appendElementWithAttsEnd(sb);

					appendElementEnd(sb, "Entry");
				}
				appendElementEnd(sb, "Entries");
				appendElementEnd(sb, HOURLY_LOG_USAGE_STATISTICS);

			}

			finish(sb, LOG_USAGE_VIEW);
		} catch (Exception e) {
			String msg = e.getMessage();
			if (e.getCause() != null) {
				msg = new StringBuffer().append(msg).append(" ").append(e.getCause().getMessage()).toString();
			}
			processException(sb, msg, LOG_USAGE_VIEW);
		}

		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Calls method that generates the Log Usage report
	 *
	 *
	 * @param aNodename - the name of the node for which we are pulling stats
	 * @param aStartTime - the displayed from time
	 * @param aStopTime - the displayed to time
	 * @return   String containing XML output
	 */
	public String LogUsageReport(String aNodename, String aStartTime, String aStopTime) {

		// check to see if we were passed a null node name
		if (aNodename == null || aNodename.length() == 0) {
			// Same node-name fallback as LogUsageView.
			try {
				aNodename = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				aNodename = "Unknown Node Name";
			}
		}

		StringBuffer sb = StringBufferFactory.acquire(3000);
		try {
			// Cleared so the field only names a file if generateLUReport runs in this call.
			mFilename = "";
			// The hourly and cumulative arrays returned here are written by generateLUReport as
			// two column groups per row.
			HashMap hm = getLUStats(aNodename, aStartTime, aStopTime,false);
			String fileNameBase = null;
			if (hm != null && hm.size() > 0) {
				// File name is LogUsageReport_ followed by the current time in milliseconds and
				// .csv.
				fileNameBase = new StringBuffer().append("LogUsageReport_").append(System.currentTimeMillis()).append(".csv").toString();

				// Generate the report
				generateLUReport(fileNameBase, hm);

			}
			// Uses the LogUsageView root name for the report response; the only content is the
			// FileURL element.
			initialize(sb, LOG_USAGE_VIEW);
			appendSimpleElement(sb, "FileURL", new StringBuffer().append("?path=/SystemManagement/GarbageCollectorAndLogUsage/").append(fileNameBase).toString());
			finish(sb, LOG_USAGE_VIEW);
		} catch (Exception e) {
			String msg = e.getMessage();
			if (e.getCause() != null) {
				msg = new StringBuffer().append(msg).append(" ").append(e.getCause().getMessage()).toString();
			}
			processException(sb, msg, LOG_USAGE_VIEW);
		}
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Calls method that gathers all data needed for comparison view
	 *
	 *
	 * @param aLogFile - the name of the log file to open
	 * @param aNodename - the name of the node for which we are pulling stats
	 * @param aJVMStartTime - the start time of the JVM
	 * @param aStartTime - the displayed from time
	 * @param aStopTime - the displayed to time
	 * @return   String containing XML output
	 */
	public String ComparisonView(String aLogFile, String aNodename, String aJVMStartTime, String aStartTime, String aStopTime) {
		// check to see if we were passed a null node name
		if (aNodename == null || aNodename.length() == 0) {
			// Same node-name fallback as the other log usage entry points.
			try {
				aNodename = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				aNodename = "Unknown Node Name";
			}
		}

		// Built before the try block; a DecimalFormat instance is not shared between threads here
		// because each call builds its own.
		DecimalFormat amountFormat = new DecimalFormat();
		amountFormat.setGroupingSize(3);
		amountFormat.setMaximumFractionDigits(3);
		amountFormat.setMinimumFractionDigits(0);

		DecimalFormat collectTimeFormat = new DecimalFormat();
		collectTimeFormat.setMaximumFractionDigits(3);
		collectTimeFormat.setMinimumFractionDigits(3);

		DecimalFormat timeFormat = new DecimalFormat();
		timeFormat.setMaximumFractionDigits(2);
		timeFormat.setMinimumFractionDigits(2);

		DecimalFormat percentFormat = new DecimalFormat();
		percentFormat.setMinimumFractionDigits(3);
		percentFormat.setMaximumFractionDigits(3);
		percentFormat.setGroupingUsed(false);

		// Everything from here on runs in the try, so a missing log file or a database error
		// becomes an error element in the response.
		StringBuffer sb = StringBufferFactory.acquire(3000);
		try {

			// get a Hashmap relating to log file garbage collector
			// parameters
			HashMap gcStats = getGCStats(aLogFile, aJVMStartTime, aStartTime, aStopTime);

			// get a Hashmap relating to log usage parameters
			HashMap luStats = getLUStats(aNodename, aStartTime, aStopTime,false);

			// get newly created arrays
			Object[] sTotalGCStats = (Object[]) gcStats.get("mGCStatsArray");
			// Both arrays are in time order; the GC one ends with the cumulative-only entry.
			Object[] LogUsageSegments = (Object[]) luStats.get("LogUsageSegments");

			// The summary section holds the GC summary, the log usage summary and the combined
			// per-interaction figures in that order.
			initialize(sb, COMPARISON_VIEW);
			appendElementStart(sb, GARBAGE_COLLECTION_AND_LOG_USAGE_SUMMARY);

			// Format garbage collector summary
			formatGCSummary(sb, gcStats, amountFormat, collectTimeFormat, percentFormat, timeFormat);

			// Format Log usage summary
			formatLUSummary(sb, luStats, amountFormat, timeFormat);

			// Format Misc summary
			formatMiscSummary(sb, luStats, gcStats, amountFormat);

			appendElementEnd(sb, GARBAGE_COLLECTION_AND_LOG_USAGE_SUMMARY);
			// Append Hourly Statistics section and entries
			appendElementStart(sb, HOURLY_STATISTICS);
			appendElementStart(sb, "Entries");

			LogUsageSegment LUSeg = null;
			GCStat mGCStat = null;
			// Number of hourly GC segments, excluding the final cumulative entry; the loop counts
			// it down once per log usage row.
			int mGCStatsLength = sTotalGCStats.length - 1;

			// iterate over entries
			for (int i = 0; i < LogUsageSegments.length; i++) {
				// Rows are paired by index: while hourly GC segments remain, row i uses GC segment
				// i. With 3 GC segments and 5 usage rows, rows 0 to 2 use real segments and rows 3
				// and 4 use empty ones.
				if (mGCStatsLength > 0) {
					mGCStat = (GCStat) sTotalGCStats[i];
					mGCStatsLength--;
				} else {
					// A fresh GCStat supplies the GC columns when the log usage range has more
					// hours than the GC segments.
					mGCStat = new GCStat();
					mGCStatsLength--;
				}

				// The log usage side drives the row count, so the hourly rows always cover every
				// usage segment.
				LUSeg = (LogUsageSegment) LogUsageSegments[i];
				int intxn = LUSeg.getInteractions();

				appendElementWithAtts(sb, "Entry");
				appendAttribute(sb, HOUR, LUSeg.getSegmentStartTimeString());
				appendAttribute(sb, UNIQUE_REQUESTORS, amountFormat.format(LUSeg.getUniqueUsers()));

				appendElementGTNL(sb);

				appendElementWithAtts(sb, GARBAGE_COLLECT);
				appendAttribute(sb, NUMBER_GC, mGCStat.getNetGCCount());
				appendAttribute(sb, AMOUNT, amountFormat.format(mGCStat.getNetAmount()));
				appendAttribute(sb, COLLECT_TIME, collectTimeFormat.format(mGCStat.getNetTime()));
				appendAttribute(sb, PERCENTAGE, percentFormat.format(mGCStat.getNetPercent()));
				appendElementWithAttsEnd(sb);

				appendElementWithAtts(sb, LOG_USAGE);
				appendAttribute(sb, PXACTIVITYCOUNT, amountFormat.format(LUSeg.getActivityCount()));
				appendAttribute(sb, PXCOMMITELAPSED, timeFormat.format(LUSeg.getCommitElapsed()));
				appendAttribute(sb, PXCONNECTCOUNT, amountFormat.format(LUSeg.getConnectCount()));
				appendAttribute(sb, PXCONNECTELAPSED, timeFormat.format(LUSeg.getConnectElapsed()));
				appendAttribute(sb, PXDBINPUTBYTES, amountFormat.format(LUSeg.getDBInputBytes() / 1024));
				appendAttribute(sb, PXDBOUTPUTBYTES, amountFormat.format(LUSeg.getDBOutputBytes() / 1024));
				appendAttribute(sb, PXDECLARATIVERULESINVOKEDCOUNT, amountFormat.format(LUSeg.getDeclarativeRulesInvokedCount()));
				appendAttribute(sb, PXINPUTBYTES, amountFormat.format(LUSeg.getInputBytes() / 1024));
				appendAttribute(sb, PXINTERACTIONS, amountFormat.format(LUSeg.getInteractions()));
				appendAttribute(sb, PXJAVAASSEMBLECOUNT, amountFormat.format(LUSeg.getJavaAssembleCount()));
				appendAttribute(sb, PXJAVACOMPILECOUNT, amountFormat.format(LUSeg.getJavaCompileCount()));
				appendAttribute(sb, PXOTHERBROWSEELAPSED, timeFormat.format(LUSeg.getOtherBrowseElapsed()));
				appendAttribute(sb, PXOTHERBROWSERETURNED, amountFormat.format(LUSeg.getOtherBrowseReturned()));
				appendAttribute(sb, PXOTHERIOCOUNT, amountFormat.format(LUSeg.getOtherIOCount() / 1024));
				appendAttribute(sb, PXOTHERIOELAPSED, timeFormat.format(LUSeg.getOtherIOElapsed()));
				appendAttribute(sb, PXOUTPUTBYTES, amountFormat.format(LUSeg.getOutputBytes() / 1024));
				appendAttribute(sb, PXRULEBROWSEELAPSED, timeFormat.format(LUSeg.getRuleBrowseElapsed()));
				appendAttribute(sb, PXRULEBROWSERETURNED, amountFormat.format(LUSeg.getRuleBrowseReturned()));
				appendAttribute(sb, PXRULECOUNT, amountFormat.format(LUSeg.getRuleCount()));
				appendAttribute(sb, PXRULEIOELAPSED, timeFormat.format(LUSeg.getRuleIOElapsed()));
				appendAttribute(sb, PXSERVICECOUNT, amountFormat.format(LUSeg.getServiceCount()));
				appendAttribute(sb, PXFLOWCOUNT, amountFormat.format(LUSeg.getFlowCount()));
				appendAttribute(sb, PXTOTALREQCPU, timeFormat.format(LUSeg.getReqCPU()));
				appendAttribute(sb, PXTOTALREQTIME, timeFormat.format(LUSeg.getReqTime()));
				appendElementWithAttsEnd(sb);

				appendElementWithAtts(sb, HOURLY_SCORECARD);
				appendAttribute(sb, UNIQUE_REQUESTORS, amountFormat.format(LUSeg.getUniqueUsers()));
				appendAttribute(sb, INTERACTIONS, amountFormat.format(LUSeg.getInteractions()));
				// The intxn > 0 check avoids dividing by zero; when there are no interactions the
				// attribute is written as an empty string.
				appendAttribute(sb, SERVER_RESPONSE_PER_INTERACTION, intxn > 0 ? collectTimeFormat.format(LUSeg.getReqTime() / intxn) : "");
				// Bytes are converted to whole KB before the division: 3000 + 2144 bytes is 5 KB,
				// and over 2 interactions that gives 2.5.
				appendAttribute(sb, TRAFFIC_WITH_BROWSER_PER_INTERACTION, intxn > 0 ? amountFormat.format(((double) ((LUSeg.getOutputBytes() + LUSeg.getInputBytes()) / 1024)) / intxn) : "");
				appendAttribute(sb, CPU_PER_INTERACTION, intxn > 0 ? collectTimeFormat.format(LUSeg.getReqCPU() / intxn) : "");
				// GC amount freed in this hour divided by the hour's interactions, taken from the
				// GC segment paired with this row.
				appendAttribute(sb, GC_PER_INTERACTION, intxn > 0 ? amountFormat.format(((double) mGCStat.getNetAmount()) / intxn) : "");
				appendAttribute(sb, DB_COMMIT_PER_INTERACTION, intxn > 0 ? collectTimeFormat.format(LUSeg.getCommitElapsed() / intxn) : "");
				appendElementWithAttsEnd(sb);

				appendElementEnd(sb, "Entry");

			}

			appendElementEnd(sb, "Entries");
			appendElementEnd(sb, HOURLY_STATISTICS);

			finish(sb, COMPARISON_VIEW);
		} catch (Exception e) {
			String msg = e.getMessage();
			if (e.getCause() != null) {
				msg = new StringBuffer().append(msg).append(" ").append(e.getCause().getMessage()).toString();
			}
			processException(sb, msg, COMPARISON_VIEW);
		}
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Calls method to generate the Comparison report
	 *
	 *
	 * @param aLogFile - the name of the log file to open
	 * @param aNodename - the name of the node for which we are pulling stats
	 * @param aJVMStartTime - the start time of the JVM
	 * @param aStartTime - the displayed from time
	 * @param aStopTime - the displayed to time
	 * @return   String containing XML output
	 */
	public String ComparisonReport(String aLogFile, String aNodename, String aJVMStartTime, String aStartTime, String aStopTime) {
		// check to see if we were passed a null node name
		if (aNodename == null || aNodename.length() == 0) {
			try {
				// Same node-name fallback as ComparisonView.
				aNodename = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				aNodename = "Unknown Node Name";
			}
		}

		StringBuffer sb = StringBufferFactory.acquire(3000);
		try {
			// fills totalGCStats, which the comparison report reads
			getGCStats(aLogFile, aJVMStartTime, aStartTime, aStopTime);
			HashMap luStats = getLUStats(aNodename, aStartTime, aStopTime,false);

			// File name is ComparisonReport_ followed by the current time in milliseconds and
			// .csv; unlike the other reports it is always written.
			String fileNameBase = new StringBuffer().append("ComparisonReport_").append(System.currentTimeMillis()).append(".csv").toString();
			// dumpCompare pairs these log usage rows with totalGCStats from the getGCStats call
			// just made.
			generateCompareReport(fileNameBase, luStats);
			initialize(sb, COMPARISON_REPORT);
			appendSimpleElement(sb, "FileURL", new StringBuffer().append("?path=/SystemManagement/GarbageCollectorAndLogUsage/").append(fileNameBase).toString());
			finish(sb, COMPARISON_REPORT);
		} catch (Exception e) {
			String msg = e.getMessage();
			if (e.getCause() != null) {
				msg = new StringBuffer().append(msg).append(" ").append(e.getCause().getMessage()).toString();
			}
			processException(sb, msg, COMPARISON_REPORT);
		}
		return StringBufferFactory.exchangeForString(sb);
	}

	/*************************** Private methods and classes to do work ************************/

	private HashMap getGCStats(String aLogFile, String aJVMStartTime, String aStartTime, String aStopTime) throws PRException {

		// **Note: dates are passed as Strings in the format MMMddyyyyHHmm (ex. Jan0120071630)

		HashMap gcStats = new HashMap();
		// A new list on every call, so reports only ever show segments from the latest parse.
		totalGCStats = new ArrayList();

		// Resets the segment length and filter flags so values from an earlier call on this
		// instance do not carry over.
		intervalLengthGC = 3600; // default to hourly intervals
		useStartNodeTime = true;
		useCurrentTime = true;

		Date currentTime = new Date();

		String pattern = "MMMddyyyyHHmm";
		SimpleDateFormat df = new SimpleDateFormat(pattern);

		// The node's process start time is the default for both the JVM start time and the range
		// start.
		String startedTimeStamp = oNode.getPage("pxProcess").getString("pxProcessStartedWall");
		// pxProcessStartedWall is in the internal date-time format, parsed by PRDateFormat.
		Date startedTime = PRDateFormat.parseInternalDateTime(startedTimeStamp);

		// if a log file name was not passed in, pull it from the config file
		if (aLogFile == null || aLogFile.length() == 0) {
			// With no name passed, the configured garbagecollection/logfile setting is used; if
			// that is also missing or empty the call fails with a PRException.
			aLogFile = com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getFSSetting("garbagecollection/logfile", null, false, true);
			if (aLogFile == null || aLogFile.length() == 0) {
				throw new PRException("Log file name not specified");
			}
		}
		// Used in two ways: as the Date that GCDetail resolves event times against, and in seconds
		// for the filter fields.
		Date jvmStartTime;

		// check to see if jvm start time was passed
		if (aJVMStartTime == null || aJVMStartTime.length() == 0) {

			// default to the node start time
			jvmStartTime = startedTime;

		} else {
			try {
				// Minute precision only: Jan0120071630 parses to 16:30:00 local time on that day.
				jvmStartTime = df.parse(aJVMStartTime);
			} catch (Exception e) {
				// default to the node start time
				oLog.error(new StringBuffer().append("Failed to parse JVM start time: ").append(aJVMStartTime).append(", using node start time").toString());
				jvmStartTime = startedTime;
			}
		}

		// check to see if a start time was passed
		if (aStartTime == null || aStartTime.length() == 0) {
			// Parse failures fall back quietly after logging, so a bad start time widens the range
			// back to the node start instead of failing.
			startTime = startedTime;
		} else {
			try {
				startTime = df.parse(aStartTime);
			} catch (Exception e) {
				startTime = startedTime;
				oLog.error(new StringBuffer().append("Failed to parse start time: ").append(aStartTime).append(", using node start time").toString());
			}
		}

		// check to see if a stop time is passed
		if (aStopTime == null || aStopTime.length() == 0) {
			// Without a stop time the range ends at the moment of this call.
			stopTime = currentTime;
		} else {
			try {
				stopTime = df.parse(aStopTime);
			} catch (Exception e) {
				oLog.error(new StringBuffer().append("Failed to parse stop time: ").append(aStopTime).append(", using current time").toString());
				stopTime = currentTime;
			}
		}

		// convert to seconds since 1970 as we will need these to compare data entry times for filtering
		jvmStartTimeSec = jvmStartTime.getTime();
		// Integer division drops the milliseconds; a start at 16:30:42.900 becomes the second for
		// 16:30:42.
		jvmStartTimeSec = jvmStartTimeSec / 1000;

		// Node start in milliseconds, kept for the exact-second adjustment below.
		long mNodeStartTime = startedTime.getTime();
		// Node start truncated to whole minutes and converted to seconds: 16:30:42 gives the
		// second value for 16:30:00.
		long mCompareTime = mNodeStartTime / (1000 * 60);
		mCompareTime = mCompareTime * 60;

		// The node start time may have been used in place of the jvm start time, if
		// no JVM start date was passed in.  If so, need to adjust the jvm start time
		// so computation of actual time of garbage collection event works correctly
		if (mCompareTime == jvmStartTimeSec) {
			// When a passed JVM start string parses to the same minute as the node start, the
			// seconds of the node start are restored. The jvmStartTime Date used for event times
			// keeps its minute value.
			jvmStartTimeSec = mNodeStartTime / (1000);
		}

		// Node start in seconds; also replaces startTimeSec when startTime is null.
		startNodeTimeSec = startedTime.getTime();
		startNodeTimeSec = startNodeTimeSec / 1000;

		if (startTime != null) {
			// startTime and stopTime are fields, so these seconds describe the range of this call
			// as long as getLUStats has not run since.
			startTimeSec = startTime.getTime();
			startTimeSec = startTimeSec / 1000;
		}

		currentTimeSec = currentTime.getTime();
		currentTimeSec = currentTimeSec / 1000;

		if (stopTime != null) {
			stopTimeSec = stopTime.getTime();
			stopTimeSec = stopTimeSec / 1000;
		}

		// If a user supplied a start time, indicate that it should be used for filtering
		if (startTime == null) {
			startTimeSec = startNodeTimeSec;
		} else {
			// A known start time switches processIBMLine to filtering events before startTimeSec.
			useStartNodeTime = false;
		}

		// adjust start time by difference between jvm time and 1970 time to
		// facilitate comparison to collection time stamps
		jvmTimeDiffSec = startTimeSec - jvmStartTimeSec;

		// If a user supplied a stop time, indicate that it should be used for filtering
		if (stopTime == null) {
			stopTimeSec = currentTimeSec;
		} else {
			// A known stop time switches the line processors to stopping at stopTimeSec.
			useCurrentTime = false;
		}

		// construct segment GCStat objects from start time to stop time
		ArrayList statList = constructGCSegments(startTime, stopTime);
		// Buckets from constructGCSegments; if the stop time is not after the start time the list
		// is empty, next() below throws NoSuchElementException, and the catch rethrows it as a
		// PRException.
		Iterator statIterator = statList.iterator();

		GCParser parser = null;

		try {

			// One parser per call on the named file; cleanup in the finally block releases it
			// whether parsing succeeds or throws.
			parser = GCParser.getParserInstance(aLogFile);

			//Now parse the log file

			long segStart = 0;
			long segEnd = 0;
			GCDetail gc;

			// points at the first statistics segment
			GCStat currentSegment = (GCStat) statIterator.next();

			// Events are read in file order, and the segment pointer only moves forward, so the
			// logic relies on the log being in time order.
			while ((gc = parser.getNextEvent()) != null) {

				// The event is resolved into a wall-clock Date using the JVM start Date, and
				// compared in milliseconds with the segment bounds.
				Date gcDate = gc.getEventTime(jvmStartTime);
				long gcDateMS = gcDate.getTime();

				// Refreshed for each event because the inner loop may have moved on to a later
				// segment.
				segStart = currentSegment.getSegmentStartTime();
				segEnd = currentSegment.getSegmentEndTime();

				// Closes every segment the event has passed, so quiet hours are still archived
				// with zero counts. An event at 17:15 against segments 16:30 to 17:00 and 17:00 to
				// 18:00 closes the first with 1800 seconds and counts into the second.
				while (gcDateMS >= segEnd && statIterator.hasNext()) {

					// we have fallen outside our current time segment
					// so add the next one, adjusting the length of the previous one
					GCStat nextSegment = (GCStat) statIterator.next();
					// Segment bounds are milliseconds, so the duration is converted to seconds as
					// a float.
					float segDuration = (segEnd - segStart);
					segDuration = segDuration / 1000.0F;

					currentSegment.addNetSegmentTime(segDuration);

					// set the cumulative stats on the new object according to the
					// current object
					nextSegment.setCumStats(currentSegment);

					// compute percentage of gc/no gc for old object before archiving
					currentSegment.updatePercent();

					// The closed segment is archived only after its percentage is computed,
					// because the view and CSV read the stored value.
					totalGCStats.add(currentSegment);

					currentSegment = nextSegment;

					segStart = currentSegment.getSegmentStartTime();
					segEnd = currentSegment.getSegmentEndTime();

				}

				// check to see if we ran off the end of the statList
				if (gcDateMS >= segEnd && !statIterator.hasNext()) {
					// An event past the last segment ends the parse; the rest of the file is not
					// read.
					break;
				}

				// events from before the current segment are not counted
				if (gcDateMS < segStart) {
					// Events before the first segment's start are handed back to the parser and
					// skipped without counting.
					parser.recycleGCEvent(gc);
					continue;
				}

				// The garbage amount is narrowed to int before it is added.
				currentSegment.addNetAmount((int) gc.getGarbageAmount());
				currentSegment.addNetCount(1);
				currentSegment.addNetTime((float) gc.getDuration());
				currentSegment.addNetMarkTime((float) gc.getMarkTime());
				currentSegment.addNetSweepTime((float) gc.getSweepTime());
				currentSegment.addNetCompactionTime((float) gc.getCompactTime());

				// Only the exact type string "major" counts as major; any other type, including
				// null, is added to the minor totals.
				if ("major".equals(gc.getCollectionType())) {

					currentSegment.addNetMajorAmount((int) gc.getGarbageAmount());
					currentSegment.addNetMajorCollectCount(1);
					currentSegment.addNetMajorCollectTime((float) gc.getDuration());

				} else {

					currentSegment.addNetMinorAmount((int) gc.getGarbageAmount());
					currentSegment.addNetMinorCollectCount(1);
					currentSegment.addNetMinorCollectTime((float) gc.getDuration());

				}

				// The event object goes back to the parser once its values have been copied into
				// the segment.
				parser.recycleGCEvent(gc);
			}

			// if we reached the end of the data needing update, then
			// need to make sure the final segment object has its duration
			// computed and is added to the total list
			if (!totalGCStats.contains(currentSegment)) {

				// Reached when the file ended or the break above fired; the current segment is not
				// yet archived, so it gets its duration and percentage here. Later segments from
				// statList that no event reached never enter the list, and with no events at all
				// segStart and segEnd are still 0, giving a zero duration.
				float segDuration = (segEnd - segStart);
				segDuration = segDuration / 1000.0F;

				currentSegment.addNetSegmentTime(segDuration);
				currentSegment.updatePercent();
				totalGCStats.add(currentSegment);

			}

			// Create the final gc stats object containing cumulative stats
			GCStat newGCSegment = new GCStat();
			// The final entry carries only the cumulative totals copied from the last segment;
			// views drop it with length - 1 and dumpGarbageCollect prints it as the Total row.
			newGCSegment.setCumStats(currentSegment);
			newGCSegment.updatePercent();
			totalGCStats.add(newGCSegment);

			// Start time plus the cumulative segment seconds; a start of 16:30:00 with 5400
			// seconds counted gives 18:00:00.
			Date finishDate = new Date(startTimeSec * 1000 + (long) (newGCSegment.getCumSegmentTime() * 1000));
			// Formatted in the server's default time zone and locale, with the zone name at the
			// end.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH:mm:ss z");

			// The map keys are the contract with formatGCSummary, GarbageCollectorView and
			// ComparisonView.
			gcStats.put("mFinishDate", sdf.format(finishDate));
			// Snapshot of the list as an array; totalGCStats itself stays in the field for the CSV
			// writers.
			gcStats.put("mGCStatsArray", totalGCStats.toArray());
			gcStats.put("mGCFinalGCStats", newGCSegment);

			Date dispStartDate = new Date(startTimeSec * 1000);
			Date dispStopDate = new Date(stopTimeSec * 1000);

			gcStats.put("mGCStartTime", sdf.format(dispStartDate));
			gcStats.put("mGCStopTime", sdf.format(dispStopDate));
			gcStats.put("mJVMStartTime", sdf.format(new Date(jvmStartTimeSec * 1000)));

			return gcStats;

		} catch (Exception e) {

			// Passes on the caught exception's message and its cause, not the exception itself, so
			// an exception without a cause arrives with a null cause.
			throw new PRException(e.getMessage(), e.getCause());

		} finally {

			// Cleanup runs on success and on failure; the parser is null only if getParserInstance
			// itself threw.
			if (parser != null) {

				parser.cleanup();

			}

		}

	}

	/**
	 * Splits the range into buckets aligned to local clock hours. A start at 16:20 and an end at
	 * 18:45 give 16:20 to 17:00, 17:00 to 18:00 and 18:00 to 18:45; an end not after the start
	 * gives an empty list.
	 */
	private ArrayList constructGCSegments(Date aStartDate, Date aEndDate) {

		ArrayList result = new ArrayList();
		// Only the first segment can start mid-hour; every later one starts at a top of the hour.
		Date currentDate = aStartDate;
		Calendar c = Calendar.getInstance();

		// start the iteration at the given date
		c.setTime(currentDate);

		// An end exactly on the hour, such as 18:00, makes the last bucket end at 18:00 and the
		// next test false, so no zero-length bucket is added.
		while (aEndDate.after(currentDate)) {

			// always create a new segment starting at the current date
			GCStat stat = new GCStat();
			// Bounds and lengths are stored in milliseconds since the epoch.
			stat.setSegmentStartTime(currentDate.getTime());

			// roll the calendar to the start of the next hour
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);

			// Clearing minutes, seconds and milliseconds before adding an hour moves to the next
			// top of the hour, even when the current date is mid-hour.
			c.add(Calendar.HOUR, 1);
			currentDate = c.getTime();

			result.add(stat);

			// check to see if rolling past stop date
			if (currentDate.after(aEndDate)) {

				// if so, set the stop date at the end date and break out of loop
				stat.setSegmentEndTime(aEndDate.getTime());
				// The last bucket is clipped to the end date, so its length can be less than an
				// hour.
				stat.setSegmentLength(stat.getSegmentEndTime() - stat.getSegmentStartTime());
				break;

			} else {

				// A bucket that fits before the end date ends exactly at the next top of the hour.
				stat.setSegmentEndTime(currentDate.getTime());
				stat.setSegmentLength(stat.getSegmentEndTime() - stat.getSegmentStartTime());

			}

		}

		return result;

	}

	/**
	 * Also overwrites the startTime and stopTime fields, so after ComparisonView or
	 * ComparisonReport those fields reflect this method's parsing.
	 */
	private HashMap getLUStats(String aNodeName, String aStartTime, String aStopTime, boolean forGCCompare) throws PRException {
		// **Note: dates are passed as Strings in the format MMMddyyyyHHmm (ex. Jan0120071630)

		String pattern = "MMMddyyyyHHmm";
		SimpleDateFormat df = new SimpleDateFormat(pattern);

		HashMap LUStats = new HashMap();

		Date currentTime = new Date();

		// The same fallback rules as getGCStats: node start for a missing or bad start, current
		// time for a missing or bad stop.
		String startedTimeStamp = oNode.getPage("pxProcess").getString("pxProcessStartedWall");
		Date startedTime = PRDateFormat.parseInternalDateTime(startedTimeStamp);

		// check to see if a start time was passed
		if (aStartTime == null || aStartTime.length() == 0) {
			startTime = startedTime;
		} else {
			try {
				startTime = df.parse(aStartTime);
			} catch (Exception ex) {
				startTime = startedTime;
				oLog.error(new StringBuffer().append("Failed to parse start time: ").append(aStartTime).append(", using node start time").toString());
			}
		}

		// check to see if a stop time is passed
		if (aStopTime == null || aStopTime.length() == 0) {
			stopTime = currentTime;
		} else {
			try {
				stopTime = df.parse(aStopTime);
			} catch (Exception ex) {
				stopTime = currentTime;
				oLog.error(new StringBuffer().append("Failed to parse stop time: ").append(aStopTime).append(", using current time").toString());
			}
		}

		// In preparation for millisecond conversion...
		long viewMinTime;
		long viewMaxTime;

		// These will define the actual segments that will be processed
		long segmentMinTime;
		long segmentMaxTime;

		// Millisecond bounds of the requested range.
		viewMinTime = startTime.getTime();
		viewMaxTime = stopTime.getTime();

		// Both ends start at the range start; the first segment's end is pushed forward below.
		segmentMinTime = viewMinTime;
		segmentMaxTime = viewMinTime;

		// Determine the length of the initial segment, which runs from the start time
		// to the end of the hour containing the start time.
		if (viewMinTime % LOG_SEGMENT_INTERVAL > 0) {
			// Boundaries are whole hours counted from the epoch. A start 20 minutes past such a
			// boundary leaves a remainder of 1,200,000 ms, so the first segment gets 2,400,000 ms
			// more and ends on the next boundary.
			segmentMaxTime += LOG_SEGMENT_INTERVAL - (viewMinTime % LOG_SEGMENT_INTERVAL);
		} else {
			// A start exactly on a boundary gets a full first hour.
			segmentMaxTime += LOG_SEGMENT_INTERVAL;	// Start time is the beginning of a new interval.
		}

		// Initialize the arraylist - step thru the database retrievals, but collate by individual hour.

		ArrayList logUsageSegments = new ArrayList();

		try {
			// initSQL prepares the segment queries, and closeSQL in the finally block releases
			// them even when a segment query throws.
			LogUsageSegment.initSQL(forGCCompare);
			// The first segment is always added and is not clipped to the stop time, so a range of
			// 16:20 to 16:45 still gives one segment ending at the next hour boundary.
			logUsageSegments.add(new LogUsageSegment(aNodeName, segmentMinTime, segmentMaxTime));

			// Are there additional segments to get?
			while (segmentMaxTime < viewMaxTime) {

				// Each following segment starts where the previous one ended, so the segments
				// share their endpoints.
				segmentMinTime = segmentMaxTime;			// Set the min as the previous segment's max.
				segmentMaxTime += LOG_SEGMENT_INTERVAL;		// Move to the next hour.

				// The last segment is clipped to the range end, so it can be shorter than an hour.
				if (segmentMaxTime > viewMaxTime) {			// If this potential max is too long,
					segmentMaxTime = viewMaxTime;			// Use the report's max instead.
				}

				logUsageSegments.add(new LogUsageSegment(aNodeName, segmentMinTime, segmentMaxTime));
			}
		} catch (DatabaseException ex) {
			// Database and SQL failures both become PRException with the original as the cause;
			// callers turn them into error elements.
			throw new PRException("Database exception processing log usage statistics", ex);
		} catch (SQLException ex) {
			throw new PRException("SQL exception processing log usage statistics", ex);
		} finally {
			try {
				// An SQLException from closeSQL is also thrown as a PRException, and that replaces
				// any exception already leaving the try block.
				LogUsageSegment.closeSQL();
			} catch (SQLException ex) {
				throw new PRException("SQL exception processing log usage statistics", ex);
			}
		}

		// Create the array of Cumulative objects.

		ArrayList cumLogUsageSegments = new ArrayList(logUsageSegments.size());
		// The first cumulative entry is the same object as the first net segment.
		cumLogUsageSegments.add(logUsageSegments.get(0));

		for (int lu_idx = 1; lu_idx < logUsageSegments.size(); lu_idx++) {
			// Each later cumulative entry is built from the previous cumulative entry and the
			// current net segment, so the last one covers the whole range and is what the
			// summaries read.
			cumLogUsageSegments.add(new LogUsageSegment(
					(LogUsageSegment) (cumLogUsageSegments.get(lu_idx - 1)),
					(LogUsageSegment) (logUsageSegments.get(lu_idx))));
		}

		// add parameters to hashmap and return

		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH:mm:ss z");
		// These keys are read by formatLUSummary, formatMiscSummary, dumpLogUsage, dumpCompare and
		// the view methods.
		LUStats.put("NodeName", aNodeName);
		LUStats.put("LogUsageStartTime", sdf.format(startTime));
		LUStats.put("LogUsageStopTime", sdf.format(stopTime));
		LUStats.put("LogUsageSegments", logUsageSegments.toArray());
		LUStats.put("CumulativeLogUsageSegments", cumLogUsageSegments.toArray());

		return LUStats;
	}

	// Parses one line of IBM verbose GC output
	private void processIBMLine(String buffer) throws PRException {
		// Parses cycle-start timestamps in the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");

		Date dt = null;

		long thisTimeSec = 0;

		// Lines are trimmed first, so leading spaces do not stop the startsWith checks.
		buffer = buffer.trim();

		// Check to see if this is the start of a new cycle
		int idx = buffer.indexOf("GC cycle started");

		// A cycle start needs both the <GC prefix and the phrase after position 0; the timestamp
		// is the text after the phrase and one more character.
		if (buffer.startsWith("<GC") && idx > 0) {

			// record start time
			String timestamp = buffer.substring(idx + "GC cycle started".length() + 1).trim();

			// A timestamp that fails to parse aborts the whole line processing with a PRException
			// carrying the line.
			try {

				dt = sdf.parse(timestamp);

			} catch (Exception ex) {

				throw new PRException(new StringBuffer().append("Failed to convert to date").append(buffer).toString(), ex);

			}
			// Seconds since the epoch, compared with startTimeSec and stopTimeSec for filtering.
			thisTimeSec = dt.getTime() / 1000;

			// See if we are still in the time frame
			if (!useStartNodeTime && startTimeSec > 0 && thisTimeSec < startTimeSec)
				return;
			// A cycle after the stop time is not counted and sets stopReading; a cycle before a
			// known start time returns without changing any state.
			if (!useCurrentTime && stopTimeSec > 0 && thisTimeSec > stopTimeSec) {
				stopReading = true;
				return;
			}

			// With no start time, the first in-range cycle becomes the start; firstCycle keeps
			// this from happening twice.
			if (firstCycle && startTime == null) {

				startTimeSec = thisTimeSec;
				firstCycle = false;

			}

			// With no stop time, the latest in-range cycle time is kept.
			if (stopTime == null) {

				pendingStopTimeSec = thisTimeSec;

			}

			// check to see if rolling past stop date
			if (currentGCSegment.getSegmentEndTime() < dt.getTime()) {

				// Rolls through as many segments as needed: a segment ending at 17:00 and a cycle
				// at 18:10 close the 17:00 segment at its full length and the 17:00 to 18:00 one,
				// then continue in 18:00 to 19:00.
				while (currentGCSegment.getSegmentEndTime() < dt.getTime()) {

					// Tops up the closing segment's net time to its full length in seconds: a 3600
					// s segment with 2400 s counted gets 1200 more.
					currentGCSegment.addNetSegmentTime((currentGCSegment.getSegmentLength() / 1000) - currentGCSegment.getNetSegmentTime());

					// create a new GC segment
					GCStat newGCSegment = new GCStat();
					// The new segment copies the JVM type, the multi-session flag and the running
					// totals, including mark, sweep and compaction time, so cumulative figures
					// continue without a gap.
					newGCSegment.setJVMType(currentGCSegment.getJVMType());
					newGCSegment.setMultipleSessions(currentGCSegment.isMultipleSessions());
					newGCSegment.setCumAmount(currentGCSegment.getCumAmount());
					newGCSegment.setCumGCCount(currentGCSegment.getCumGCCount());
					newGCSegment.setCumSegmentTime(currentGCSegment.getCumSegmentTime());
					newGCSegment.setCumTime(currentGCSegment.getCumTime());
					newGCSegment.setCumMarkTime(currentGCSegment.getCumMarkTime());
					newGCSegment.setCumSweepTime(currentGCSegment.getCumSweepTime());
					newGCSegment.setCumCompactionTime(currentGCSegment.getCumCompactionTime());

					// compute times before archiving current segment
					newGCSegment.setSegmentLength(intervalLengthGC * 1000);
					// The new segment starts exactly where the old one ended and lasts
					// intervalLengthGC seconds, stored in milliseconds.
					newGCSegment.setSegmentStartTime(currentGCSegment.getSegmentEndTime());
					newGCSegment.setSegmentEndTime(currentGCSegment.getSegmentEndTime() + (intervalLengthGC * 1000));

					// Counts the new segment's time from its start to this cycle, in whole
					// seconds: a cycle at 17:10 gives 600.
					newGCSegment.addNetSegmentTime((dt.getTime() - currentGCSegment.getSegmentEndTime()) / 1000);
					currentGCSegment.updatePercent();
					totalGCStats.add(currentGCSegment);
					currentGCSegment = newGCSegment;

				}

			} else {

				// Within the segment, net time is set to the seconds since the segment start by
				// adding the difference from what is already counted; long division truncates the
				// milliseconds.
				currentGCSegment.addNetSegmentTime(((dt.getTime() - currentGCSegment.getSegmentStartTime()) / 1000) - currentGCSegment.getNetSegmentTime());

			}

			// The next <GC line is read as the storage and time line.
			GCCycleState = GC_CYCLE_STARTED;

			// If following line is already in an entry
		} else if (buffer.startsWith("<GC") && GCCycleState == GC_CYCLE_STARTED) {

			// get the freed storage
			idx = buffer.indexOf("freed");

			// The tokenizer made for the freed field is reused for the time search below when
			// present.
			StringTokenizer tkz = null;
			// This loop body runs once and leaves through the break at its end.
			for (String oneToken = ""; ; ) {

				if (idx > 0) {

					// The first token after the word freed and one more character is read as a
					// byte count.
					tkz = new StringTokenizer(buffer.substring(idx + "freed".length() + 1).trim(), " ");
					if (tkz.hasMoreTokens()) {

						oneToken = tkz.nextToken();

					}

					try {

						// The byte count is divided by 1000 and narrowed to int before it is
						// added: 52428800 becomes 52428.
						long lclFreedStorage = Long.parseLong(oneToken);
						currentGCSegment.addNetAmount((int) (lclFreedStorage / 1000));

					} catch (Exception ex) {

						throw new PRException(new StringBuffer().append("Failed to convert freed storage to long").append(oneToken).toString(), ex);

					}

				}

				// get the collection time
				idx = buffer.indexOf("in");

				// indexOf finds the first occurrence of the two letters anywhere in the line, and
				// the count is added only when that index is above 0.
				if (idx > 0) {

					// if we haven't allocated a new tokenizer, do so now
					if (tkz == null) {

						// Only built when no freed field was found, from the text after the first
						// occurrence of the letters.
						tkz = new StringTokenizer(buffer.substring(idx + "in".length() + 1).trim(), " ");

					}

					// Skips tokens until one equals "in" or none remain; the token after "in" is
					// the collection time.
					for (; ; ) {

						if (oneToken.equals("in") || !tkz.hasMoreTokens()) {

							break;

						}
						oneToken = tkz.nextToken();

					}

					// Without an "in" token no time is added, but the cycle is still counted
					// below.
					if (oneToken.equals("in")) {

						// grab the next token from the buffer, adding it to the collect time
						oneToken = tkz.nextToken();

						try {

							// The time is in milliseconds and stored in seconds: 125 becomes
							// 0.125.
							float lclGCTime = Float.parseFloat(oneToken);
							currentGCSegment.addNetTime(lclGCTime / 1000F);

						} catch (Exception ex) {

							throw new PRException(new StringBuffer().append("Failed to convert GC cycle time to msec").append(oneToken).toString(), ex);

						}

					}

					// The next <GC line is read as the mark, sweep and compact breakdown.
					GCCycleState = GC_CYCLE_BREAKDOWN;

					// Note: Count of number of GCs is found in breakdown line
					currentGCSegment.addNetCount(1);

				}
				break;

			}

		} else if (buffer.startsWith("<GC") && GCCycleState == GC_CYCLE_BREAKDOWN) {

			// scan buffer for mark, sweep and compact times
			StringTokenizer tkz = new StringTokenizer(buffer, " ");

			// Scans every token of the line; each label is followed by its value in milliseconds.
			for (String oneToken = ""; ; ) {

				if (tkz.hasMoreTokens()) {

					oneToken = tkz.nextToken();

				} else {

					break;

				}

				// now we want to parse up the contents, grabbing type
				if (oneToken.equals("mark:")) {

					// The value token directly after mark: is stored in seconds, so 42 becomes
					// 0.042; a missing token makes nextToken throw, which ends the line
					// processing.
					oneToken = tkz.nextToken();

					try {

						float markTime = Float.parseFloat(oneToken);
						markTime = markTime / 1000F;
						currentGCSegment.addNetMarkTime(markTime);

					} catch (Exception ex) {

						throw new PRException(new StringBuffer().append("Failed to convert GC mark time to msec ").append(oneToken).toString(), ex);

					}

				}

				if (oneToken.equals("sweep:")) {

					oneToken = tkz.nextToken();

					try {

						float sweepTime = Float.parseFloat(oneToken);
						sweepTime = sweepTime / 1000F;
						currentGCSegment.addNetSweepTime(sweepTime);

					} catch (Exception ex) {

						throw new PRException(new StringBuffer().append("Failed to convert GC sweep time to msec ").append(oneToken).toString(), ex);

					}

				}

				if (oneToken.equals("compact:")) {

					oneToken = tkz.nextToken();

					try {

						float compactTime = Float.parseFloat(oneToken);
						compactTime = compactTime / 1000F;
						currentGCSegment.addNetCompactionTime(compactTime);

					} catch (Exception ex) {

						throw new PRException(new StringBuffer().append("Failed to convert GC compact time to msec ").append(oneToken).toString(), ex);

					}

				}

			}

			// The breakdown line completes the cycle, so the next <GC line must be a new cycle
			// start.
			GCCycleState = GC_CYCLE_NONE;

		} else if (buffer.startsWith("[ JVM")) {

			// Each header mentioning verbosegc counts as one session.
			int index = buffer.indexOf("verbosegc");

			if (index >= 0) {
				sessionCount = sessionCount + 1;
			}
			// From the second session on, the current segment is flagged, and the flag is copied
			// into each later segment, reaching the final totals and the summary warning.
			if (index >= 0 && sessionCount > 1) {
				currentGCSegment.setMultipleSessions(true);
			}

		}

	}

	/**
	 * Reads one line by whitespace tokens: the first token holds the offset in seconds from JVM
	 * start, the token ending with ")," holds the storage change, and the token after it holds the
	 * collection time.
	 */
	private void processSUNLine(String buffer) throws Exception {

		// put the string in a stringtokenizer with " " delimiter
		StringTokenizer tkz = new StringTokenizer(buffer, " ");
		String oneToken = "";
		int tknIdx = 0;
		String tStamp = "";
		String cResult = "";
		String cTime = "";
		String stgBefore = "";
		String stgAfter = "";
		String freedStg = "";

		// Toggle that indicates we want to check the token for collection time
		boolean nextTime = false;

		// toggle that indicates whether this was a major/full collection or minor/scavenge collection
		boolean majorCollection = false;
		//note: can be full, tenured, etc found by checking for full and tenured

		if (buffer.indexOf("Full") >= 0) {
			// A line mentioning Full or Tenured anywhere counts as a major collection; all others
			// count as minor.
			majorCollection = true;
		}
		if (buffer.indexOf("Tenured") >= 0) {
			majorCollection = true;
		}

		// tknIdx counts every token, including the skipped ones, so the timestamp is only
		// recognized as the very first token.
		while (tkz.hasMoreTokens()) {

			// increment token counter
			tknIdx++;

			// get the next token and inspect it
			oneToken = tkz.nextToken();

			// Tokens such as GC or Full-style labels ending in GC carry no value and are skipped.
			if (oneToken.endsWith("GC")) {

				continue;

			}

			// If the token is secs] this is the last one
			if (oneToken.equals("secs]")) {

				// This token ends the entry, so any text after it on the line is ignored.
				break;

			}

			// first token, grab the timestamp
			if (tknIdx == 1 && oneToken.endsWith(":")) {

				// Drops the trailing colon: 1234.567: gives 1234.567 seconds after JVM start.
				tStamp = oneToken.substring(0, oneToken.length() - 1);

				// See if we are still in the time frame
				try {

					// Parse and range errors here are wrapped with the timestamp text and end the
					// line processing.
					float fct = Float.parseFloat(tStamp);

					// Turn the float into a long for comparison
					long compare = (long) fct;

					// Calculate time based on JVM start time plus offset
					if (useCurrentTime || jvmStartTimeSec + compare <= stopTimeSec) {

						// Kept only if JVM start plus the truncated offset is at or after
						// startTimeSec; earlier lines return without counting. The stop check is
						// skipped while useCurrentTime is true.
						if (jvmStartTimeSec + compare >= startTimeSec) {


							// check to see if rolling past stop date
							if (currentGCSegment.getSegmentEndTime() < fct) {

								// Rolls forward while the segment end is before the event offset,
								// archiving each closed segment with its percentage computed.
								while (currentGCSegment.getSegmentEndTime() < fct) {

									// The closing segment's net time is topped up to its full
									// length in seconds.
									currentGCSegment.addNetSegmentTime((currentGCSegment.getSegmentLength() / 1000) - currentGCSegment.getNetSegmentTime());

									// create a new GC segment
									GCStat newGCSegment = new GCStat();
									// Unlike processIBMLine, this copy carries the major and minor
									// totals instead of mark, sweep and compaction times.
									newGCSegment.setJVMType(currentGCSegment.getJVMType());
									newGCSegment.setMultipleSessions(currentGCSegment.isMultipleSessions());
									newGCSegment.setCumAmount(currentGCSegment.getCumAmount());
									newGCSegment.setCumMajorCollectAmount(currentGCSegment.getCumMajorCollectAmount());
									newGCSegment.setCumMinorCollectAmount(currentGCSegment.getCumMinorCollectAmount());
									newGCSegment.setCumGCCount(currentGCSegment.getCumGCCount());
									newGCSegment.setCumMajorCollectCount(currentGCSegment.getCumMajorCollectCount());
									newGCSegment.setCumMinorCollectCount(currentGCSegment.getCumMinorCollectCount());
									newGCSegment.setCumSegmentTime(currentGCSegment.getCumSegmentTime());
									newGCSegment.setCumTime(currentGCSegment.getCumTime());
									newGCSegment.setCumMajorCollectTime(currentGCSegment.getCumMajorCollectTime());
									newGCSegment.setCumMinorCollectTime(currentGCSegment.getCumMinorCollectTime());

									// compute times before archiving current segment
									newGCSegment.setSegmentLength(intervalLengthGC * 1000);
									// Start is the previous start plus its stored length; the end
									// is the previous end plus intervalLengthGC.
									newGCSegment.setSegmentStartTime(currentGCSegment.getSegmentStartTime() + currentGCSegment.getSegmentLength());
									newGCSegment.setSegmentEndTime(currentGCSegment.getSegmentEndTime() + intervalLengthGC);

									// Net time is the offset minus the time already counted and
									// minus jvmTimeDiffSec: an offset of 2000 with 0 counted and a
									// difference of 1758 adds 242.
									newGCSegment.addNetSegmentTime(fct - newGCSegment.getCumSegmentTime() - jvmTimeDiffSec);
									currentGCSegment.updatePercent();
									totalGCStats.add(currentGCSegment);
									currentGCSegment = newGCSegment;

								}

							} else {
								// Same net-time formula when the event is inside the current
								// segment.
								currentGCSegment.addNetSegmentTime(fct - currentGCSegment.getCumSegmentTime() - jvmTimeDiffSec);
							}

							// Remembers the latest in-range offset.
							elapsedTime = fct;

						} else {

							return;

						}
					} else {

						// A line past the stop time is not counted and sets stopReading.
						stopReading = true;
						return;

					}
				} catch (Exception ex) {

					throw new PRException(new StringBuffer().append("Failed to calculate collection time: ").append(tStamp).toString(), ex);

				}

				// increment number of GCs
				currentGCSegment.addNetCount(1);

				// Every in-range timestamped line counts once, split into major or minor by the
				// Full and Tenured check above.
				if (majorCollection) {

					currentGCSegment.addNetMajorCollectCount(1);

				} else {

					currentGCSegment.addNetMinorCollectCount(1);

				}

				continue;

				// token contains the result data prior to collection
			} else if (oneToken.endsWith("),")) {

				// Example from a log: 1279361K->415475K(1699072K),
				cResult = oneToken;

				// calculate the amount of storage freed - token format is 1279361K->415475K(1699072K)
				int idx = cResult.indexOf("->");

				// Without an arrow no storage is added, but the next token is still read as the
				// collection time.
				if (idx > 0) {

					// idx - 1 drops the unit letter before the arrow, leaving 1279361.
					stgBefore = cResult.substring(0, idx - 1);

					stgAfter = cResult.substring(idx + 2);

					idx = stgAfter.indexOf("(");

					if (idx > 0) {

						// idx - 1 drops the unit letter before the bracket, leaving 415475, so
						// this example frees 863886.
						stgAfter = stgAfter.substring(0, idx - 1);

					}

					// convert them to int, could be overflows
					try {

						// Values above the int range make parseInt throw, which ends the line with
						// a PRException naming the token.
						int before = Integer.parseInt(stgBefore);
						int after = Integer.parseInt(stgAfter);
						// Storage is added only when it did not grow; a rise from before to after
						// adds nothing.
						if (before >= after) {

							if (traceOption) {

								freedStg = Integer.toString(before - after);

							}

							// Freed storage goes into the net total and into the major or minor
							// total.
							int free = before - after;

							currentGCSegment.addNetAmount(free);

							if (majorCollection) {

								currentGCSegment.addNetMajorAmount(free);

							} else {

								currentGCSegment.addNetMinorAmount(free);

							}

						}

					} catch (Exception ex) {

						throw new PRException(new StringBuffer().append("Failed to calculate freed storage: ").append(cResult).toString(), ex);

					}

				}

				// set toggle so the next token is read as the collection time
				nextTime = true;
				continue;

				// token contains the time in seconds
			} else if (nextTime == true) {

				// The token right after the storage token is the collection time in seconds, for
				// example 0.1234.
				cTime = oneToken;

				try {

					// Added unchanged to the net time and to the major or minor time.
					float fct = Float.parseFloat(cTime);
					currentGCSegment.addNetTime(fct);

					if (majorCollection) {

						currentGCSegment.addNetMajorCollectTime(fct);

					} else {

						currentGCSegment.addNetMinorCollectTime(fct);

					}

				} catch (Exception ex) {

					throw new PRException(new StringBuffer().append("Failed to calculate collection time: ").append(cTime).toString(), ex);

				}

				// reset toggle
				nextTime = false;
				continue;

			}

		}

		// Trace output goes to standard output, not to the class logger.
		if (traceOption) {

			System.out.println(new StringBuffer().append("Timestamp: ").append(tStamp).toString());
			System.out.println(new StringBuffer().append("Result: ").append(cResult).toString());
			System.out.println(new StringBuffer().append("Storage before GC: ").append(stgBefore).toString());
			System.out.println(new StringBuffer().append("Storage after GC: ").append(stgAfter).toString());
			System.out.println(new StringBuffer().append("Freed Storage: ").append(freedStg).toString());
			System.out.println(new StringBuffer().append("Collection time: ").append(cTime).toString());

		}

	}

	/**
	 * Writes totalGCStats, so it shows whatever the latest getGCStats call on this instance left
	 * there.
	 */
	private void generateGCReport(String aFilename) throws PRException {

		// The diagnostic file URL matches the relative path that GarbageCollectorReport returns in
		// FileURL.
		mFilename = new StringBuffer().append("file://diagnostic:/SystemManagement/GarbageCollectorAndLogUsage/").append(aFilename).toString();

		// createPRWriter comes from the helper base class; dumpGarbageCollect closes the writer
		// after the last row.
		PRWriter prw = createPRWriter(mFilename);

		dumpGarbageCollect(prw);

	}

	/**
	 * Writes the net and cumulative arrays from the given map; no instance statistics are read.
	 */
	private void generateLUReport(String aFilename, HashMap luStats) throws PRException {

		mFilename = new StringBuffer().append("file://diagnostic:/SystemManagement/GarbageCollectorAndLogUsage/").append(aFilename).toString();

		PRWriter prw = createPRWriter(mFilename);

		dumpLogUsage(prw, luStats);

	}

	/**
	 * Combines the given log usage rows with totalGCStats from the latest getGCStats call.
	 */
	private void generateCompareReport(String aFilename, HashMap luStats) throws PRException {

		mFilename = new StringBuffer().append("file://diagnostic:/SystemManagement/GarbageCollectorAndLogUsage/").append(aFilename).toString();

		PRWriter prw = createPRWriter(mFilename);

		dumpCompare(prw, luStats);

	}

	/**
	 * Two header rows: a group row (Net, Cumulative) and a column row, then one line per archived
	 * segment and a Total line.
	 */
	private void dumpGarbageCollect(PRWriter aWriter) throws PRException {

		try {

			// Write out column headers
			aWriter.write("Net,,,,,Cumulative,,,,,\n");
			aWriter.write("Hour,#GC,Amount(k),Collect Time(s),%,#GC,Amount(k),Collect Time(s),Time(s),%\n");

			// The last list entry is the cumulative-only GCStat from getGCStats.
			int listSize = totalGCStats.size();
			GCStat outputStat = null;

			for (int i = 0; i < listSize; i++) {

				outputStat = (GCStat) totalGCStats.get(i);

				// Hourly rows get five net values; the last row gets Total and four empty fields,
				// so the cumulative columns stay aligned.
				if (i < listSize - 1) {

					aWriter.write(outputStat.getSegmentStartTimeString());
					aWriter.write(",");
					aWriter.write(Integer.toString(outputStat.getNetGCCount()));
					aWriter.write(",");
					aWriter.write(Long.toString(outputStat.getNetAmount()));
					aWriter.write(",");
					aWriter.write(Float.toString(outputStat.getNetTime()));
					aWriter.write(",");
					aWriter.write(Float.toString(outputStat.getNetPercent()));

				} else {

					// Total plus four empty fields fills the same five columns as an hourly row's
					// net values.
					aWriter.write("Total,,,,");

				}
				aWriter.write(",");
				aWriter.write(Integer.toString(outputStat.getCumGCCount()));
				aWriter.write(",");
				aWriter.write(Long.toString(outputStat.getCumAmount()));
				aWriter.write(",");
				aWriter.write(Float.toString(outputStat.getCumTime()));
				aWriter.write(",");
				// Time(s) is cumulative segment time minus this segment's own net time, the same
				// value as the Time attribute in GarbageCollectorView.
				aWriter.write(Float.toString(outputStat.getCumSegmentTime() - outputStat.getNetSegmentTime()));
				aWriter.write(",");
				aWriter.write(Float.toString(outputStat.getCumPercent()));
				aWriter.write("\n");

			}

			// The writer is closed only after every row is written.
			aWriter.close();

		} catch (IOException e) {

			// IO failures and all other failures get separate messages, both with the original as
			// the cause.
			throw new PRException("IOException writing garbage collector report file", e);

		} catch (Exception e) {

			throw new PRException("Exception writing garbage collector report file", e);

		}

	}

	/**
	 * Each row has the hour, then 24 net values, then 24 cumulative values for the same index,
	 * matching the two header groups.
	 */
	public void dumpLogUsage(PRWriter aWriter, HashMap luStats) throws PRException {

		Object[] LogUsageSegments = (Object[]) luStats.get("LogUsageSegments");
		// Built by getLUStats with the same length as the net array, so index i is valid in both.
		Object[] CumulativeLogUsageSegments = (Object[]) luStats.get("CumulativeLogUsageSegments");

		try {

			// The group row marks where the net and cumulative column groups begin.
			aWriter.write("Net,,,,,,,,,,,,,,,,,,,,,,,,,Cumulative,,,,,,,,,,,,,,,,,,,,,,,,\n");
			aWriter.write("Hour,");

			// The 24 column names are written twice, once per group.
			for (int headerIdx = 1; headerIdx <= 2; ++headerIdx) {
				aWriter.write("UniqueRequestors,");
				aWriter.write("pxActivityCount,");
				aWriter.write("pxCommitElapsed,");
				aWriter.write("pxConnectCount,");
				aWriter.write("pxConnectElapsed,");
				aWriter.write("pxDBInputBytes,");
				aWriter.write("pxDBOutputBytes,");
				aWriter.write("pxDeclarativeRulesInvokedCount,");
				aWriter.write("pxInputBytes,");
				aWriter.write("pxInteractions,");
				aWriter.write("pxJavaAssembleCount,");
				aWriter.write("pxJavaCompileCount,");
				aWriter.write("pxOtherBrowseElapsed,");
				aWriter.write("pxOtherBrowseReturned,");
				aWriter.write("pxOtherIOCount,");
				aWriter.write("pxOtherIOElapsed,");
				aWriter.write("pxOutputBytes,");
				aWriter.write("pxRuleBrowseElapsed,");
				aWriter.write("pxRuleBrowseReturned,");
				aWriter.write("pxRuleCount,");
				aWriter.write("pxRuleIOElapsed,");
				aWriter.write("pxServiceCount,");
				aWriter.write("pxTotalReqCPU,");
				aWriter.write("pxTotalReqTime,");
			}

			aWriter.write("\n");

			// One CSV line per hourly segment.
			int listSize = LogUsageSegments.length;
			LogUsageSegment logUsageSegment = null;

			for (int i = 0; i < listSize; i++) {

				logUsageSegment = (LogUsageSegment) LogUsageSegments[i];

				aWriter.write(logUsageSegment.getSegmentStartTimeString());
				aWriter.write(",");

				// first pass writes the net segment, second pass the cumulative one
				for (int logUsageFieldIdx = 1; logUsageFieldIdx <= 2; ++logUsageFieldIdx) {
					aWriter.write(Integer.toString(logUsageSegment.getUniqueUsers()));
					aWriter.write(",");
					aWriter.write(Integer.toString(logUsageSegment.getActivityCount()));
					aWriter.write(",");
					aWriter.write(Double.toString(logUsageSegment.getCommitElapsed()));
					aWriter.write(",");
					aWriter.write(Integer.toString(logUsageSegment.getConnectCount()));
					aWriter.write(",");
					aWriter.write(Double.toString(logUsageSegment.getConnectElapsed()));
					aWriter.write(",");
					// Byte counts are divided by 1024 with integer division before writing, so
					// values are whole KB.
					aWriter.write(Long.toString(logUsageSegment.getDBInputBytes() / 1024));
					aWriter.write(",");
					aWriter.write(Long.toString(logUsageSegment.getDBOutputBytes() / 1024));
					aWriter.write(",");
					aWriter.write(Integer.toString(logUsageSegment.getDeclarativeRulesInvokedCount()));
					aWriter.write(",");
					aWriter.write(Integer.toString(logUsageSegment.getInputBytes() / 1024));
					aWriter.write(",");
					aWriter.write(Integer.toString(logUsageSegment.getInteractions()));
					aWriter.write(",");
					aWriter.write(Integer.toString(logUsageSegment.getJavaAssembleCount()));
					aWriter.write(",");
					aWriter.write(Integer.toString(logUsageSegment.getJavaCompileCount()));
					aWriter.write(",");
					aWriter.write(Double.toString(logUsageSegment.getOtherBrowseElapsed()));
					aWriter.write(",");
					aWriter.write(Integer.toString(logUsageSegment.getOtherBrowseReturned()));
					aWriter.write(",");
					aWriter.write(Integer.toString(logUsageSegment.getOtherIOCount() / 1024));
					aWriter.write(",");
					aWriter.write(Double.toString(logUsageSegment.getOtherIOElapsed()));
					aWriter.write(",");
					aWriter.write(Integer.toString(logUsageSegment.getOutputBytes() / 1024));
					aWriter.write(",");
					aWriter.write(Double.toString(logUsageSegment.getRuleBrowseElapsed()));
					aWriter.write(",");
					aWriter.write(Integer.toString(logUsageSegment.getRuleBrowseReturned()));
					aWriter.write(",");
					aWriter.write(Integer.toString(logUsageSegment.getRuleCount()));
					aWriter.write(",");
					aWriter.write(Double.toString(logUsageSegment.getRuleIOElapsed()));
					aWriter.write(",");
					aWriter.write(Integer.toString(logUsageSegment.getServiceCount()));
					aWriter.write(",");
					aWriter.write(Double.toString(logUsageSegment.getReqCPU()));
					aWriter.write(",");
					aWriter.write(Double.toString(logUsageSegment.getReqTime()));
					aWriter.write(",");

					// After the first pass the reference switches to the cumulative entry, so the
					// second pass writes the same fields for the running totals.
					logUsageSegment = (LogUsageSegment) CumulativeLogUsageSegments[i];

				}

				aWriter.write("\n");

			}

			// The writer is closed after the last row.
			aWriter.close();

		} catch (IOException e) {

			throw new PRException("IOException writing log usage report file", e);

		} catch (Exception e) {

			throw new PRException("Exception writing log usage reprot file", e);

		}

	}

	/**
	 * Row count follows the log usage segments; the GC columns come from totalGCStats by index and
	 * must line up with the header groups Garbage Collect, Log-Usage and Scorecard.
	 */
	public void dumpCompare(PRWriter aWriter, HashMap luStats) throws PRException {

		Object[] LogUsageSegments = (Object[]) luStats.get("LogUsageSegments");

		try {

			// Write out column headers

			aWriter.write(",,Garbage Collect,,,,Log-Usage,,,,,,,,,,,,,,,,,,,,,,,Scorecard,,,,,,\n");
			aWriter.write("Hour,");
			aWriter.write("UniqueRequestors,");
			aWriter.write("Collect,");
			aWriter.write("Amount,");
			aWriter.write("CollectTime,");
			aWriter.write("PercentElapsed,");
			aWriter.write("pxActivityCount,");
			aWriter.write("pxCommitElapsed,");
			aWriter.write("pxConnectCount,");
			aWriter.write("pxConnectElapsed,");
			aWriter.write("pxDBInputBytes,");
			aWriter.write("pxDBOutputBytes,");
			aWriter.write("pxDeclarativeRulesInvokedCount,");
			aWriter.write("pxInputBytes,");
			aWriter.write("pxInteractions,");
			aWriter.write("pxJavaAssembleCount,");
			aWriter.write("pxJavaCompileCount,");
			aWriter.write("pxOtherBrowseElapsed,");
			aWriter.write("pxOtherBrowseReturned,");
			aWriter.write("pxOtherIOCount,");
			aWriter.write("pxOtherIOElapsed,");
			aWriter.write("pxOutputBytes,");
			aWriter.write("pxRuleBrowseElapsed,");
			aWriter.write("pxRuleBrowseReturned,");
			aWriter.write("pxRuleCount,");
			aWriter.write("pxRuleIOElapsed,");
			aWriter.write("pxServiceCount,");
			aWriter.write("pxTotalReqCPU,");
			aWriter.write("pxTotalReqTime,");
			aWriter.write("UniqueRequestors,");
			aWriter.write("Interactions,");
			aWriter.write("ServerResponsePerInteraction,");
			aWriter.write("TrafficWithBrowserPerInteraction,");
			aWriter.write("CPUPerInteraction,");
			aWriter.write("GCPerInteraction,");
			aWriter.write("DBCommitPerInteraction,");
			aWriter.write("\n");

			int listLUSize = LogUsageSegments.length;
			// Includes the final cumulative-only GCStat.
			int listGCSize = totalGCStats.size();
			LogUsageSegment logUsageSegment = null;
			GCStat outputGCStat = null;

			for (int i = 0; i < listLUSize; i++) {

				logUsageSegment = (LogUsageSegment) LogUsageSegments[i];
				int intxn = logUsageSegment.getInteractions();

				// Row i uses GC entry i while i is below the last index; from there on it uses the
				// final cumulative entry.
				if (i < listGCSize - 1) {
					outputGCStat = (GCStat) totalGCStats.get(i);
				} else {
					outputGCStat = (GCStat) totalGCStats.get(listGCSize - 1);
				}

				aWriter.write(logUsageSegment.getSegmentStartTimeString());
				aWriter.write(",");
				aWriter.write(Integer.toString(logUsageSegment.getUniqueUsers()));
				aWriter.write(",");

				// GC columns are written for rows up to the last list index, so the row at that
				// index shows the final entry's net values; later rows get zeros. With 4 entries
				// and 5 rows, rows 0 to 2 are hourly, row 3 uses the final entry and row 4 is
				// zero.
				if (i < listGCSize) {

					aWriter.write(Integer.toString(outputGCStat.getNetGCCount()));
					aWriter.write(",");
					aWriter.write(Long.toString(outputGCStat.getNetAmount()));
					aWriter.write(",");
					aWriter.write(Float.toString(outputGCStat.getNetTime()));
					aWriter.write(",");
					aWriter.write(Float.toString(outputGCStat.getNetPercent()));
					aWriter.write(",");

				} else {

					// Four zero fields keep the log usage columns aligned when no GC entry matches
					// the row.
					aWriter.write("0,0,0,0,");

				}

				aWriter.write(Integer.toString(logUsageSegment.getActivityCount()));
				aWriter.write(",");
				aWriter.write(Double.toString(logUsageSegment.getCommitElapsed()));
				aWriter.write(",");
				aWriter.write(Integer.toString(logUsageSegment.getConnectCount()));
				aWriter.write(",");
				aWriter.write(Double.toString(logUsageSegment.getConnectElapsed()));
				aWriter.write(",");
				aWriter.write(Long.toString(logUsageSegment.getDBInputBytes() / 1024));
				aWriter.write(",");
				aWriter.write(Long.toString(logUsageSegment.getDBOutputBytes() / 1024));
				aWriter.write(",");
				aWriter.write(Integer.toString(logUsageSegment.getDeclarativeRulesInvokedCount()));
				aWriter.write(",");
				aWriter.write(Integer.toString(logUsageSegment.getInputBytes() / 1024));
				aWriter.write(",");
				aWriter.write(Integer.toString(logUsageSegment.getInteractions()));
				aWriter.write(",");
				aWriter.write(Integer.toString(logUsageSegment.getJavaAssembleCount()));
				aWriter.write(",");
				aWriter.write(Integer.toString(logUsageSegment.getJavaCompileCount()));
				aWriter.write(",");
				aWriter.write(Double.toString(logUsageSegment.getOtherBrowseElapsed()));
				aWriter.write(",");
				aWriter.write(Integer.toString(logUsageSegment.getOtherBrowseReturned()));
				aWriter.write(",");
				aWriter.write(Integer.toString(logUsageSegment.getOtherIOCount() / 1024));
				aWriter.write(",");
				aWriter.write(Double.toString(logUsageSegment.getOtherIOElapsed()));
				aWriter.write(",");
				aWriter.write(Integer.toString(logUsageSegment.getOutputBytes() / 1024));
				aWriter.write(",");
				aWriter.write(Double.toString(logUsageSegment.getRuleBrowseElapsed()));
				aWriter.write(",");
				aWriter.write(Integer.toString(logUsageSegment.getRuleBrowseReturned()));
				aWriter.write(",");
				aWriter.write(Integer.toString(logUsageSegment.getRuleCount()));
				aWriter.write(",");
				aWriter.write(Double.toString(logUsageSegment.getRuleIOElapsed()));
				aWriter.write(",");
				aWriter.write(Integer.toString(logUsageSegment.getServiceCount()));
				aWriter.write(",");
				aWriter.write(Double.toString(logUsageSegment.getReqCPU()));
				aWriter.write(",");
				aWriter.write(Double.toString(logUsageSegment.getReqTime()));
				aWriter.write(",");
				aWriter.write(Integer.toString(logUsageSegment.getUniqueUsers()));
				aWriter.write(",");
				aWriter.write(Integer.toString(logUsageSegment.getInteractions()));
				aWriter.write(",");
				// Scorecard values are empty when the row has no interactions, matching the empty
				// attributes in ComparisonView.
				aWriter.write(intxn > 0 ? Double.toString(logUsageSegment.getReqTime() / intxn) : "");
				aWriter.write(",");
				// Bytes are converted to whole KB before the average: 5144 bytes is 5 KB, and over
				// 2 interactions that gives 2.5.
				aWriter.write(intxn > 0 ? Double.toString(((double) ((logUsageSegment.getOutputBytes() + logUsageSegment.getInputBytes()) / 1024) / intxn)) : "");
				aWriter.write(",");
				aWriter.write(intxn > 0 ? Double.toString(logUsageSegment.getReqCPU() / intxn) : "");
				aWriter.write(",");
				// Rows past the GC list still divide the final entry's net amount, since
				// outputGCStat holds that entry.
				aWriter.write(intxn > 0 ? Double.toString(((double) outputGCStat.getNetAmount()) / intxn) : "");
				aWriter.write(",");
				aWriter.write(intxn > 0 ? Double.toString(logUsageSegment.getCommitElapsed() / intxn) : "");
				aWriter.write(",");
				aWriter.write("\n");
			}
			aWriter.close();

		} catch (IOException e) {
			throw new PRException("IOException writing comparison report", e);
		} catch (Exception e) {
			throw new PRException("Exception writing comparison report", e);
		}

	}

	/**
	 * Writes the range, node name, totals and a per-interaction section, all from the last
	 * cumulative log usage row.
	 */
	private void formatLUSummary(StringBuffer sb, HashMap hm, DecimalFormat amountFormat, DecimalFormat timeFormat) {

		// get the cumulative log usage data
		Object[] CumLogUsageSegments = (Object[]) hm.get("CumulativeLogUsageSegments");

		// The last cumulative entry holds the totals for the whole range; getLUStats always stores
		// at least one.
		LogUsageSegment LogSegmentsTotal = (LogUsageSegment) CumLogUsageSegments[CumLogUsageSegments.length - 1];

		appendSimpleElement(sb, START_TIME, (String) hm.get("LogUsageStartTime"));
		appendSimpleElement(sb, STOP_TIME, (String) hm.get("LogUsageStopTime"));
		appendSimpleElement(sb, NODE_NAME, (String) hm.get("NodeName"));
		appendSimpleElement(sb, PXACTIVITYCOUNT, amountFormat.format(LogSegmentsTotal.getActivityCount()));
		appendSimpleElement(sb, PXCOMMITELAPSED, timeFormat.format(LogSegmentsTotal.getCommitElapsed()));
		appendSimpleElement(sb, PXCONNECTCOUNT, amountFormat.format(LogSegmentsTotal.getConnectCount()));
		appendSimpleElement(sb, PXCONNECTELAPSED, timeFormat.format(LogSegmentsTotal.getConnectElapsed()));
		appendSimpleElement(sb, PXDBINPUTBYTES, amountFormat.format(LogSegmentsTotal.getDBInputBytes() / 1024));
		appendSimpleElement(sb, PXDBOUTPUTBYTES, amountFormat.format(LogSegmentsTotal.getDBOutputBytes() / 1024));
		appendSimpleElement(sb, PXDECLARATIVERULESINVOKEDCOUNT, amountFormat.format(LogSegmentsTotal.getDeclarativeRulesInvokedCount()));
		appendSimpleElement(sb, PXINPUTBYTES, amountFormat.format(LogSegmentsTotal.getInputBytes() / 1024));
		appendSimpleElement(sb, PXINTERACTIONS, amountFormat.format(LogSegmentsTotal.getInteractions()));
		appendSimpleElement(sb, PXJAVAASSEMBLECOUNT, amountFormat.format(LogSegmentsTotal.getJavaAssembleCount()));
		appendSimpleElement(sb, PXJAVACOMPILECOUNT, amountFormat.format(LogSegmentsTotal.getJavaCompileCount()));
		appendSimpleElement(sb, PXOTHERBROWSEELAPSED, timeFormat.format(LogSegmentsTotal.getOtherBrowseElapsed()));
		appendSimpleElement(sb, PXOTHERBROWSERETURNED, amountFormat.format(LogSegmentsTotal.getOtherBrowseReturned()));
		appendSimpleElement(sb, PXOTHERIOCOUNT, amountFormat.format(LogSegmentsTotal.getOtherIOCount() / 1024));
		appendSimpleElement(sb, PXOTHERIOELAPSED, timeFormat.format(LogSegmentsTotal.getOtherIOElapsed()));

		appendSimpleElement(sb, PXOUTPUTBYTES, amountFormat.format(LogSegmentsTotal.getOutputBytes() / 1024));
		appendSimpleElement(sb, PXRULEBROWSEELAPSED, timeFormat.format(LogSegmentsTotal.getRuleBrowseElapsed()));
		appendSimpleElement(sb, PXRULEBROWSERETURNED, amountFormat.format(LogSegmentsTotal.getRuleBrowseReturned()));
		appendSimpleElement(sb, PXRULECOUNT, amountFormat.format(LogSegmentsTotal.getRuleCount()));
		appendSimpleElement(sb, PXRULEIOELAPSED, timeFormat.format(LogSegmentsTotal.getRuleIOElapsed()));
		appendSimpleElement(sb, PXSERVICECOUNT, amountFormat.format(LogSegmentsTotal.getServiceCount()));
		appendSimpleElement(sb, PXFLOWCOUNT, amountFormat.format(LogSegmentsTotal.getFlowCount()));
		appendSimpleElement(sb, PXTOTALREQCPU, timeFormat.format(LogSegmentsTotal.getReqCPU()));
		appendSimpleElement(sb, PXTOTALREQTIME, timeFormat.format(LogSegmentsTotal.getReqTime()));

		// Interaction total as a double for getPerInt, which yields 0 when it is 0.
		double intCount = LogSegmentsTotal.getInteractions();

		appendElementStart(sb, PER_INTERACTION);
		// Each value is the range total divided by the total interactions; pxInteractions itself
		// is not repeated in this section.
		appendSimpleElement(sb, PXACTIVITYCOUNT, amountFormat.format(getPerInt(LogSegmentsTotal.getActivityCount(), intCount)));
		appendSimpleElement(sb, PXCOMMITELAPSED, timeFormat.format(getPerInt(LogSegmentsTotal.getCommitElapsed(), intCount)));
		appendSimpleElement(sb, PXCONNECTCOUNT, timeFormat.format(getPerInt(LogSegmentsTotal.getConnectCount(), intCount)));
		appendSimpleElement(sb, PXCONNECTELAPSED, timeFormat.format(getPerInt(LogSegmentsTotal.getConnectElapsed(), intCount)));
		appendSimpleElement(sb, PXDBINPUTBYTES, amountFormat.format(getPerInt(LogSegmentsTotal.getDBInputBytes() / 1024, intCount)));
		appendSimpleElement(sb, PXDBOUTPUTBYTES, amountFormat.format(getPerInt(LogSegmentsTotal.getDBOutputBytes() / 1024, intCount)));
		appendSimpleElement(sb, PXDECLARATIVERULESINVOKEDCOUNT, amountFormat.format(getPerInt(LogSegmentsTotal.getDeclarativeRulesInvokedCount(), intCount)));
		appendSimpleElement(sb, PXINPUTBYTES, amountFormat.format(getPerInt(LogSegmentsTotal.getInputBytes() / 1024, intCount)));

		appendSimpleElement(sb, PXJAVAASSEMBLECOUNT, amountFormat.format(getPerInt(LogSegmentsTotal.getJavaAssembleCount(), intCount)));
		appendSimpleElement(sb, PXJAVACOMPILECOUNT, amountFormat.format(getPerInt(LogSegmentsTotal.getJavaCompileCount(), intCount)));
		appendSimpleElement(sb, PXOTHERBROWSEELAPSED, amountFormat.format(getPerInt(LogSegmentsTotal.getOtherBrowseElapsed(), intCount)));
		appendSimpleElement(sb, PXOTHERBROWSERETURNED, amountFormat.format(getPerInt(LogSegmentsTotal.getOtherBrowseReturned(), intCount)));
		appendSimpleElement(sb, PXOTHERIOCOUNT, amountFormat.format(getPerInt(LogSegmentsTotal.getOtherIOCount() / 1024, intCount)));
		appendSimpleElement(sb, PXOTHERIOELAPSED, timeFormat.format(getPerInt(LogSegmentsTotal.getOtherIOElapsed(), intCount)));

		appendSimpleElement(sb, PXOUTPUTBYTES, amountFormat.format(getPerInt(LogSegmentsTotal.getOutputBytes() / 1024, intCount)));
		appendSimpleElement(sb, PXRULEBROWSEELAPSED, timeFormat.format(getPerInt(LogSegmentsTotal.getRuleBrowseElapsed(), intCount)));
		appendSimpleElement(sb, PXRULEBROWSERETURNED, amountFormat.format(getPerInt(LogSegmentsTotal.getRuleBrowseReturned(), intCount)));
		appendSimpleElement(sb, PXRULECOUNT, amountFormat.format(getPerInt(LogSegmentsTotal.getRuleCount(), intCount)));
		appendSimpleElement(sb, PXRULEIOELAPSED, timeFormat.format(getPerInt(LogSegmentsTotal.getRuleIOElapsed(), intCount)));
		appendSimpleElement(sb, PXSERVICECOUNT, amountFormat.format(getPerInt(LogSegmentsTotal.getServiceCount(), intCount)));
		appendSimpleElement(sb, PXFLOWCOUNT, amountFormat.format(getPerInt(LogSegmentsTotal.getFlowCount(), intCount)));
		appendSimpleElement(sb, PXTOTALREQCPU, timeFormat.format(getPerInt(LogSegmentsTotal.getReqCPU(), intCount)));
		appendSimpleElement(sb, PXTOTALREQTIME, timeFormat.format(getPerInt(LogSegmentsTotal.getReqTime(), intCount)));
		appendElementEnd(sb, PER_INTERACTION);

	}

	/**
	 * Reads only the final cumulative GCStat; the type tests decide which breakdown lines appear.
	 */
	private void formatGCSummary(StringBuffer sb, HashMap gcStats, DecimalFormat amountFormat, DecimalFormat collectTimeFormat, DecimalFormat percentFormat, DecimalFormat timeFormat) {

		// get the cumulative stats out of the final entry
		GCStat finalStats = (GCStat) gcStats.get("mGCFinalGCStats");
		// Type set on the segments the line processors build and copied into each new segment.
		int jvmtype = finalStats.getJVMType();

		appendSimpleElement(sb, JVM_START_TIME, (String) gcStats.get("mJVMStartTime"));
		appendSimpleElement(sb, START_TIME, (String) gcStats.get("mGCStartTime"));
		appendSimpleElement(sb, STOP_TIME, (String) gcStats.get("mGCStopTime"));
		appendSimpleElement(sb, TOTAL_COLLECTIONS, amountFormat.format(finalStats.getCumGCCount()));

		// Major and minor counts, amounts and times are written only for the type value shared by
		// JVM_UNKNOWN and JVM_SUN.
		if (jvmtype == JVM_UNKNOWN) {

			appendSimpleElement(sb, TOTAL_MAJOR_COLLECTS, amountFormat.format(finalStats.getCumMajorCollectCount()));
			appendSimpleElement(sb, TOTAL_MINOR_COLLECTS, amountFormat.format(finalStats.getCumMinorCollectCount()));

		}

		appendSimpleElement(sb, TOTAL_STORAGE_FREED, amountFormat.format(finalStats.getCumAmount()));

		if (jvmtype == JVM_UNKNOWN) {

			appendSimpleElement(sb, MAJOR_STORAGE_FREED, amountFormat.format(finalStats.getCumMajorCollectAmount()));
			appendSimpleElement(sb, MINOR_STORAGE_FREED, amountFormat.format(finalStats.getCumMinorCollectAmount()));

		}

		appendSimpleElement(sb, TOTAL_COLLECTION_TIME, collectTimeFormat.format(finalStats.getCumTime()));

		if (jvmtype == JVM_UNKNOWN) {

			appendSimpleElement(sb, MAJOR_COLLECTION_TIME, collectTimeFormat.format(finalStats.getCumMajorCollectTime()));
			appendSimpleElement(sb, MINOR_COLLECTION_TIME, collectTimeFormat.format(finalStats.getCumMinorCollectTime()));

		}

		// Mark, sweep and compact totals are written only for JVM_IBM.
		if (jvmtype == JVM_IBM) {

			appendSimpleElement(sb, TOTAL_MARK_TIME, collectTimeFormat.format(finalStats.getCumMarkTime()));
			appendSimpleElement(sb, TOTAL_SWEEP_TIME, collectTimeFormat.format(finalStats.getCumSweepTime()));
			appendSimpleElement(sb, TOTAL_COMPACT_TIME, collectTimeFormat.format(finalStats.getCumCompactionTime()));

		}

		// Total seconds covered by the segments, with two decimals.
		appendSimpleElement(sb, ELAPSED_TIME, timeFormat.format(finalStats.getCumSegmentTime()));
		appendSimpleElement(sb, FINAL_COLLECT_TIME, (String) gcStats.get("mFinishDate"));
		appendSimpleElement(sb, COLLECTION_ELAPSED_TIME_PERCENTAGE, percentFormat.format(finalStats.getCumPercent()));

		// The multi-session flag makes the summary carry the fixed warning text.
		if (finalStats.isMultipleSessions()) {

			appendSimpleElement(sb, WARNING, WARNING_MSG);

		}

	}

	/**
	 * Adds interaction-based figures that combine the log usage totals with the final GC
	 * statistics; ComparisonView places them after the two summaries.
	 */
	private void formatMiscSummary(StringBuffer sb, HashMap luhm, HashMap gchm, DecimalFormat aAmountFormat) {

		// log usage data
		Object[] CumLogUsageSegments = (Object[]) luhm.get("CumulativeLogUsageSegments");
		// Last cumulative row, holding the totals for the range.
		LogUsageSegment LogSegmentsTotal = (LogUsageSegment) CumLogUsageSegments[CumLogUsageSegments.length - 1];

		// garbage collect data
		GCStat finalStats = (GCStat) gchm.get("mGCFinalGCStats");

		// Every figure below is empty when there are no interactions, avoiding a division by zero.
		int intxn = LogSegmentsTotal.getInteractions();
		appendSimpleElement(sb, INTERACTIONS, LogSegmentsTotal.getInteractions());
		appendSimpleElement(sb, SERVER_RESPONSE_PER_INTERACTION, intxn > 0 ? aAmountFormat.format(LogSegmentsTotal.getReqTime() / intxn) : "");
		appendSimpleElement(sb, TRAFFIC_WITH_BROWSER_PER_INTERACTION, intxn > 0 ? aAmountFormat.format(((double) ((LogSegmentsTotal.getOutputBytes() + LogSegmentsTotal.getInputBytes()) / 1024)) / intxn) : "");
		appendSimpleElement(sb, CPU_PER_INTERACTION, intxn > 0 ? aAmountFormat.format((LogSegmentsTotal.getReqCPU() / intxn)) : "");
		// Uses the net amount of the final cumulative-only GCStat, not its cumulative amount.
		appendSimpleElement(sb, GC_PER_INTERACTION, intxn > 0 ? aAmountFormat.format(((double) finalStats.getNetAmount()) / intxn) : "");
		appendSimpleElement(sb, DB_COMMIT_PER_INTERACTION, intxn > 0 ? aAmountFormat.format((LogSegmentsTotal.getCommitElapsed() / intxn)) : "");
	}

	/**
	 * Average per interaction, with zero interactions giving 0 instead of a division by zero: 10
	 * over 4 gives 2.5 and 7 over 0 gives 0.
	 */
	private double getPerInt(double aStatistic, double aInteractionCount) {

		// The test is an exact comparison with 0, which interaction counts converted from int
		// always satisfy when there were none.
		if (aInteractionCount == 0) {

			return 0;

		}

		return aStatistic / aInteractionCount;

	}

}
