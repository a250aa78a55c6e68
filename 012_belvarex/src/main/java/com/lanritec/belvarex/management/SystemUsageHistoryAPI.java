/*
 * Builds an XML report of monthly system usage over a date range by running vendor-specific SQL
 * against the usage log and operator tables. listSystemUsage first creates one empty
 * DataForOneMonth for each month in a static map keyed by year and two-digit month. It then stores
 * the report dates on a query parameter page and, on SQL Server only, creates helper views and
 * class mappings. Four queries run next, and each result row is routed by its Year and Month into
 * the entry created earlier; named-user rows are split into regular and occasional users. Finally
 * one Entry element per month is written in key order. All report state lives in static fields
 * that each call resets before use.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <code>SystemUsageHistoryAPI</code> is an API which returns XML data describing the
 * usage history of the system.
 *
 */
public class SystemUsageHistoryAPI extends ManagementAPIHelper
{

	/**
	 * Copyright notice for the class.
	 */
	public static final String  COPYRIGHT   = "Copyright (c) 2005 Example Software Corp.";
	/**
	 * Version identifier.
	 */
	public static final String  VERSION     = com.lanritec.belvarex.priv.ModuleVersion.register( "$Id: SystemUsageHistoryAPI.java,v 1.8 2006/06/15 18:09:50 devuser Exp $" );

	/**
	 * Logs query failures and warns about operators whose usage cannot be classified in the normal
	 * way.
	 */
	private static final LogHelper oLog = new LogHelper(SystemUsageHistoryAPI.class);

	/**
	 * Element and attribute names written into the XML; YEAR and MONTH are also the column names
	 * read back from each SQL result row in query.
	 */
	private static final String SYSTEM_USAGE_HISTORY = "SystemUsageHistory";
	private static final String USAGE_DATA = "UsageData";
	private static final String YEAR = "Year";
	private static final String MONTH = "Month";
	private static final String REGULAR_NAMED_USERS = "RegularNamedUsers";
	private static final String OCCASIONAL_NAMED_USERS = "OccasionalNamedUsers";
	private static final String BPM_INVOCATIONS = "BPMInvocations";
    private static final String RULE_INVOCATIONS = "RuleInvocations";
    private static final String USERS_IN_PEAK_HOUR = "UsersInPeakHour";

    /**
     * The two recognised values of the usage/historyreport/nameduserquerytype setting;
     * listSystemUsage runs the peak-day SQL for any value other than AVERAGE_DAILY_USAGE.
     */
    private static final String PEAK_DAY_USAGE = "PEAK_DAY_USAGE";
    private static final String AVERAGE_DAILY_USAGE = "AVERAGE_DAILY_USAGE";

	/**
	 * Number of report months in each calendar year, keyed by the year as a string; filled by
	 * primeDataBeforeSQL and exposed read-only through getYearHeaderInfo.
	 */
	private static TreeMap mYearCount = null;
	/**
	 * Page holding the report start and end dates in internal and JDBC formats. The SQL
	 * placeholders and the SQL Server view text read these dates, so the page must be filled
	 * before createDatabaseViews or query runs.
	 */
	private static ClipboardPage mQueryParameterPage = null;
	/**
	 * Set by listSystemUsage to one of the two mode constants before any query runs; the vendor
	 * query builders choose the named-user SQL from it and throw for any other value, including
	 * the initial null.
	 */
	private static String mNamedUserCountQuery = null;
	/**
	 * One DataForOneMonth per report month, keyed by the four-digit year followed by the two-digit
	 * month. Because every key has the same width, the TreeMap's string order is also
	 * chronological order.
	 */
	private static TreeMap mReportData = null;
	/**
	 * Usage-hours value at or above which a named operator counts as regular; it is parsed again
	 * from settings on every report run.
	 */
	private static float mRegularUserThreshold = 0.0f;

	/**
	 * <p>Return statistics about the system's usage history from the first day
	 * of the month 13 months ago up to the current time. The current month is
	 * a partial month, going up to the current day.</p>
	 */
	public static String ListSystemUsage()
	{
		// The report ends at the current moment, so the latest month is a partial one.
		GregorianCalendar endDate = new GregorianCalendar();
		GregorianCalendar startDate = new GregorianCalendar();
		// Stepping back 13 months and then moving to day 1 at midnight yields 14 monthly entries.
		// For a run in month index 10, the start is day 1 of month index 9 in the previous year: 3
		// months of that year plus 11 of this one.
		startDate.add(Calendar.MONTH, -13);
		startDate.set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), 1, 0, 0, 0);
		return SystemUsageHistoryAPI.listSystemUsage(startDate, endDate);
	}

	/**
	 * Package-private entry point taking explicit bounds. Its steps run in a fixed order: read
	 * settings, prime the months, fill the parameter page, create views, run the queries, drop
	 * views, write the XML. Each query result is looked up among the primed months, and the views
	 * read their dates from the parameter page, so neither step can move earlier.
	 */
	static String listSystemUsage(GregorianCalendar startDate,
	                               GregorianCalendar endDate)
	{
		// Equal start and end dates are accepted and produce a single month.
		if(startDate.after(endDate)){
			throw new IllegalArgumentException("Start month must be greater than or equal to End month.");
		}

		// Pooled buffer with a 3000-character starting size; exchangeForString at the end hands
		// its contents back as a String.
		StringBuffer sb = StringBufferFactory.acquire( 3000 );

		String namedUserQueryType = Settings.getSetting("usage/historyreport/nameduserquerytype", PEAK_DAY_USAGE);
		String regularUserThresholdDefault;
		// Only the exact PEAK_DAY_USAGE value gets the default threshold 4; every other value,
		// AVERAGE_DAILY_USAGE included, gets 83.
		if (namedUserQueryType.equals(PEAK_DAY_USAGE)) {
			regularUserThresholdDefault = "4";
		}
		else {
			regularUserThresholdDefault = "83";
		}
		// The threshold is read as text and parsed further down; a non-numeric setting makes
		// Float.parseFloat throw NumberFormatException out of this method.
		String regularUserThreshold = Settings.getSetting("usage/historyreport/regularuserthreshold", regularUserThresholdDefault);

		// New maps on each call discard the previous report's data, so views obtained earlier from
		// getData or getYearHeaderInfo keep showing the old maps.
		mReportData = new TreeMap();
		mYearCount = new TreeMap();
		// The cast requires the current thread's context object to be a PRThreadImpl, which
		// supplies both the database and createPage below.
		PRThreadImpl theThread = (PRThreadImpl)ThreadContainer.get();
		Database theDB = theThread.getDatabase();

		// Must run before the queries, because getDataForOneMonth throws for any month that was
		// not primed here.
		primeDataBeforeSQL(startDate, endDate);
		// Create a Query Parameter Page to use as the primary page for querying
		// Add whatever parameters are needed.
		mQueryParameterPage = theThread.createPage("","QueryParameterPage");
		// The Oracle and DB2 SQL reads these internal-format values through their
		// {QueryParameterPage.ReportStartDate DateTime} and ReportEndDate placeholders.
		mQueryParameterPage.putString("ReportStartDate", PRDateFormat.formatInternalDateTime(startDate.getTime()));
		mQueryParameterPage.putString("ReportEndDate", PRDateFormat.formatIDT(endDate.getTime().getTime()));

		// These dates are useful for writing the SQL, not for
		// repeating in the output XML.
		Timestamp jdbcStartDate = null;
		Timestamp jdbcEndDate = null;
		jdbcStartDate = new Timestamp(startDate.getTime().getTime());
		jdbcEndDate = new Timestamp(endDate.getTime().getTime());
		// Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff text; createDatabaseViews splices
		// it into the SQL Server view definitions as {ts '...'} literals.
		mQueryParameterPage.putString("ReportStartDateInJDBCFormat", jdbcStartDate.toString());
		mQueryParameterPage.putString("ReportEndDateInJDBCFormat", jdbcEndDate.toString());

		// Determine how the system will determine named users:
		// peak usage in any 1 day or peak average over multiple days
		if (namedUserQueryType.equals(AVERAGE_DAILY_USAGE)) {
			mNamedUserCountQuery = AVERAGE_DAILY_USAGE;
		}
		else {
			mNamedUserCountQuery = PEAK_DAY_USAGE;
		}
		mRegularUserThreshold = Float.parseFloat(regularUserThreshold);

		// Create SQL Views to assist querying
		try {
			// Run the SQL-based report process.
			createDatabaseViews(theDB);
			// The four queries fill separate fields of each month, so their order does not change
			// the result. query converts its own failures to PRRuntimeException.
			query(theDB, "NamedUserCount");
			query(theDB, "BPMInvocationCount");
			query(theDB, "RuleInvocationCount");
			query(theDB, "PeakUserCount");
		} catch (DatabaseException dbe){
			// The message goes into sb through processException; the XML is still built afterwards
			// from whatever the primed months hold.
			String msg = "DatabaseException occured. Problem obtaining results from database: " + dbe.getMessage();
			processException(sb, SYSTEM_USAGE_HISTORY, msg);
		} finally {
			// Drop Database Views
			try {
				// Runs on both success and failure. On SQL Server the IF EXISTS guards let it
				// follow a partial creation; for other vendors it does nothing.
				dropDatabaseViews(theDB);
			} catch (DatabaseException dbe){
				String msg = "DatabaseException occured. Problem obtaining results from database" + dbe.getMessage();
				processException(sb, SYSTEM_USAGE_HISTORY, msg);
			}
		}

		// Build XML report
		initialize(sb, SYSTEM_USAGE_HISTORY);

		// Each month's values become attributes of an Entry element inside a single UsageData
		// element.
		appendElementStart(sb, USAGE_DATA);

		// Walks the months in ascending key order. Months for which the SQL returned no rows still
		// appear, with zero counts.
		SortedMap data = getData();
		Iterator dataItr = data.keySet().iterator();
		while(dataItr.hasNext()){
			DataForOneMonth monthdata = (DataForOneMonth)data.get((String)dataItr.next());

			// The month is written as an abbreviated name from getMonthLabel and the year as plain
			// digits.
			String month = monthdata.getMonthLabel();
			String year = Integer.toString(monthdata.getYear());

			appendElementWithAtts(sb, "Entry");

			appendAttribute(sb, YEAR, year);
			appendAttribute(sb, MONTH, month);
			appendAttribute(sb, REGULAR_NAMED_USERS, monthdata.getRegularNamedUsers());
			appendAttribute(sb, OCCASIONAL_NAMED_USERS, monthdata.getOccasionalNamedUsers());
			appendAttribute(sb, BPM_INVOCATIONS, monthdata.getBPMInvocations());
            appendAttribute(sb, RULE_INVOCATIONS, monthdata.getRuleInvocations());
            appendAttribute(sb, USERS_IN_PEAK_HOUR, monthdata.getPeakUsers());

			appendElementWithAttsEnd(sb);
		}

		appendElementEnd(sb, USAGE_DATA);

		finish(sb, SYSTEM_USAGE_HISTORY);
		// Returns the pooled buffer and hands back its contents as the finished XML string.
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Builds the key by joining the Year and Month strings of a SQL row, for example the year
	 * digits followed by "03" for the third month, matching the keys made by primeDataBeforeSQL. A
	 * month given without zero padding, or a row outside the primed range, throws.
	 */
	private static DataForOneMonth getDataForOneMonth(String aYear, String aMonth)
		throws PRRuntimeException
	{
		// Report data is keyed by year followed by the two-digit month (YYYYMM).
		String hashKey = aYear + aMonth;

		if (!mReportData.containsKey(hashKey)){
			throw new PRRuntimeException("Report SQL returned an unexpected Date <" + hashKey + ">");
		} else {
			return (DataForOneMonth)mReportData.get(hashKey);
		}
	}

	/**
	 * Before the first report run the field is null, so Collections.unmodifiableSortedMap throws
	 * NullPointerException. After a run, callers get a read-only view of that run's map rather
	 * than a copy.
	 */
	static SortedMap getYearHeaderInfo() {
		return Collections.unmodifiableSortedMap(mYearCount);
	}

	/**
	 * Read-only view of the month entries from the most recent run; listSystemUsage iterates it to
	 * write the XML.
	 */
	static SortedMap getData() {
		return Collections.unmodifiableSortedMap(mReportData);
	}

	/**
	 * A configured custom query always wins. Only without one does the vendor name choose the
	 * built-in SQL.
	 */
	private static String getQueryString(String queryName, String dbVendor)
		throws DatabaseException, PRRuntimeException
	{
		// Give Precedence to User suppled rules
		String query = getCustomQuery(dbVendor, queryName);
		// Vendor names come from DatabaseInformation.getProductName. Oracle and SQL Server must
		// match exactly, while DB2 matches on its prefix; any other vendor without a custom query
		// throws.
		if (query == null){
			if (dbVendor.equals("Oracle")){
				query = getOracleQuery(queryName);
			} else if (dbVendor.equals("Microsoft SQL Server")){
				query = getSQLServerQuery(queryName);
			} else if (dbVendor.startsWith("DB2")){
				query = getDB2Query(queryName);
			} else {
				throw new PRRuntimeException("No SQL Implementation for database implementation " + dbVendor);
			}
		}
		return query;
	}
	/**
	 * Retrieve an appropriate Oracle database query based on the specified queryName.  Some
	 * queries are determined at run-time, so queryName doesn't necessarily return the
	 * appropriate query.  Extra parameters may be required to return the appropriate query,
	 * but at this time, all requried data is pre-loaded into member variables.
	 */
	private static String getOracleQuery(String queryName) throws PRRuntimeException, DatabaseException {
		// Every Oracle query returns Year and Month plus either Operator and UsageHours or Count.
		// The aliases are double-quoted so Oracle keeps their case, which lets query() read them
		// by those exact names.
		String s;
		if (queryName.equals("NamedUserCount")){
			if (mNamedUserCountQuery == AVERAGE_DAILY_USAGE) {
				// Average mode works in three levels. The innermost keeps one row per
				// named-license browser snapshot with its truncated hour. The middle counts
				// distinct requestors per operator and hour, so two sessions in one hour count as
				// two effective hours. The outer level sums those counts per month.
				s = "SELECT to_char(MonthDate, 'YYYY') as \"Year\", " +
                    "      to_char(MonthDate, 'MM') as \"Month\", " +
                    "      Operator as \"Operator\", " +
                    "      SUM(EffectiveHoursForThisHour) as \"UsageHours\"" +
                    " FROM " +
                    "     ( " +
                    "      SELECT trunc(HourDate, 'MON') as MonthDate, " +
                    "             Operator, " +
                    "             count(unique(RequestorID)) as EffectiveHoursForThisHour " +
                    "        FROM " +
                    "            ( " +
                    "             SELECT log_usage.pyUserIdentifier as Operator, " +
                    "                    log_usage.pxRequestorId as RequestorId, " +
                    "                    trunc(pxSnapshotTime, 'HH24') as HourDate " +
                    "               FROM {Table:pr4_log_usage} log_usage, {Table: pr_operators} operators " +
                    "              WHERE log_usage.pxRequestorType='BROWSER' " +
                    "                AND (log_usage.pyUserIdentifier IS NOT NULL OR log_usage.pyUserIdentifier <> 'Guest Content' OR log_usage.pyUserIdentifier <> 'System') " +
                    "                AND log_usage.pxSnapshotTime >= {QueryParameterPage.ReportStartDate DateTime} " +
                    "                AND log_usage.pxSnapshotTime <= {QueryParameterPage.ReportEndDate DateTime} " +
                    "                AND (log_usage.pxInteractions > 0 OR log_usage.pxSnapshotType = 'INITIALIZE') " +
                    "                AND log_usage.pyUserIdentifier = operators.pyUserIdentifier " +
                    "                AND operators.pyLicenseType = 'NAMED' " +
                    "            ) " +
                    "        GROUP BY HourDate, Operator " +
                    "    ) " +
                    " GROUP BY MonthDate, Operator";
			}
			else if (mNamedUserCountQuery == PEAK_DAY_USAGE) {
                // Peak-day mode computes the same hourly counts, sums them per day, and keeps the
                // month's largest day. For example, hourly counts 2 and 1 on one day and 1 on
                // another day give a UsageHours of 3.
                s = "SELECT Year as \"Year\", " +
                    "      Month as \"Month\", " +
                    "      Operator as \"Operator\", " +
                    "      MAX(UsageHoursForDay) as \"UsageHours\" " +
                    " FROM " +
                    " ( " +
                    "   SELECT Operator, " +
                    "          to_char(DayDate, 'YYYY') as Year, " +
                    "          to_char(DayDate, 'MM') as Month, " +
                    "          SUM(EffectiveHoursForThisHour) as UsageHoursForDay " +
                    "     FROM " +
                    "     ( " +
                    "       SELECT trunc(HourDate, 'DD') as DayDate, " +
                    "              Operator, " +
                    "                             count(unique(RequestorID)) as EffectiveHoursForThisHour " +
                    "                   FROM " +
                    "                   ( " +
                    "                       SELECT log_usage.pyUserIdentifier as Operator, " +
                    "                  log_usage.pxRequestorId as RequestorId, " +
                    "                  trunc(pxSnapshotTime, 'HH24') as HourDate " +
                    "             FROM {Table:pr4_log_usage} log_usage, {Table: pr_operators} operators " +
                    "            WHERE log_usage.pxRequestorType='BROWSER' " +
                    "              AND (log_usage.pyUserIdentifier IS NOT NULL OR log_usage.pyUserIdentifier <> 'Guest Content' OR log_usage.pyUserIdentifier <> 'System') " +
                    "              AND log_usage.pxSnapshotTime >= {QueryParameterPage.ReportStartDate DateTime} " +
                    "              AND log_usage.pxSnapshotTime <= {QueryParameterPage.ReportEndDate DateTime} " +
                    "              AND (log_usage.pxInteractions > 0 OR log_usage.pxSnapshotType = 'INITIALIZE') " +
                    "              AND log_usage.pyUserIdentifier = operators.pyUserIdentifier " +
                    "              AND operators.pyLicenseType = 'NAMED' " +
                    "         ) " +
                    "         GROUP BY HourDate, Operator " +
                    "     ) " +
                    "     GROUP BY DayDate, Operator " +
                    " ) " +
                    " GROUP BY Operator, Year, Month";
            }// mNamedUserCountQuery == PEAK_DAY_USAGE
			else {
				// Reached only when mNamedUserCountQuery is not one of the two constants, which in
				// practice means listSystemUsage has not run first.
				throw new PRRuntimeException("Unhandled value for mNamedUserCountQuery");
			}
		} else if (queryName.equals("BPMInvocationCount")){
			// Flow counts are summed per requestor and month, over requestors that started within
			// the range. Requestors with a positive total are counted here and those with a zero
			// total in RuleInvocationCount, so a requestor lands in at most one of the two for a
			// month.
			s = "SELECT Year as \"Year\", " +
			    "      Month as \"Month\", " +
			    "      count(RequestorID) as \"Count\" " +
			    " FROM " +
			    " ( " +
			    "   SELECT Year, " +
			    "          Month, " +
			    "          RequestorID, " +
			    "          SUM(FlowCount) as FlowCount " +
			    "     FROM " +
			    "     ( " +
			    "       SELECT pxRequestorID as RequestorID, " +
			    "              to_char(trunc(log_usage.pxRequestorStart, 'YEAR'), 'YYYY') as Year, " +
			    "              to_char(trunc(log_usage.pxRequestorStart, 'MONTH'), 'MM') as Month, " +
			    "              pxFlowCount as FlowCount " +
			    "         FROM {Table:pr4_log_usage} log_usage, {Table: pr_operators} operators " +
			    "        WHERE log_usage.pxRequestorStart >= {QueryParameterPage.ReportStartDate DateTime} " +
			    "          AND log_usage.pxRequestorStart <= {QueryParameterPage.ReportEndDate DateTime} " +
			    "          AND log_usage.pyUserIdentifier = operators.pyUserIdentifier " +
			    "          AND operators.pyLicenseType = 'INVOCATION' " +
			    "     ) " +
			    "     GROUP BY RequestorID, Year, Month " +
			    " ) " +
			    " WHERE FlowCount > 0 " +
			    " GROUP BY Year, Month";
		} else if (queryName.equals("RuleInvocationCount")){
			// Same shape as BPMInvocationCount, but it counts only requestors whose summed flow
			// count is exactly zero.
			s = "SELECT Year as \"Year\", " +
			    "      Month as \"Month\", " +
			    "      count(RequestorID) as \"Count\" " +
			    " FROM " +
			    " ( " +
			    "   SELECT Year, " +
			    "          Month, " +
			    "          RequestorID, " +
			    "          SUM(FlowCount) as FlowCount " +
			    "     FROM " +
			    "     ( " +
			    "       SELECT pxRequestorID as RequestorID, " +
			    "              to_char(trunc(log_usage.pxRequestorStart, 'YEAR'), 'YYYY') as Year, " +
			    "              to_char(trunc(log_usage.pxRequestorStart, 'MONTH'), 'MM') as Month, " +
			    "              pxFlowCount as FlowCount " +
			    "         FROM {Table:pr4_log_usage} log_usage, {Table: pr_operators} operators " +
			    "        WHERE log_usage.pxRequestorStart >= {QueryParameterPage.ReportStartDate DateTime} " +
			    "          AND log_usage.pxRequestorStart <= {QueryParameterPage.ReportEndDate DateTime} " +
			    "          AND log_usage.pyUserIdentifier = operators.pyUserIdentifier " +
			    "          AND operators.pyLicenseType = 'INVOCATION' " +
			    "     ) " +
			    "     GROUP BY RequestorID, Year, Month " +
			    " ) " +
			    " WHERE FlowCount = 0 " +
			    " GROUP BY Year, Month";
		} else if (queryName.equals("PeakUserCount")){
		    // Highest number of distinct browser requestors in any one hour, per month, from pr4_log_usage.
		    s = "SELECT to_char(trunc(MonthYear, 'YEAR'), 'YYYY') as \"Year\", " +
		        "      to_char(trunc(MonthYear, 'MONTH'), 'MM') as \"Month\", " +
		        "      Max(Users) as \"Count\" " +
		        " FROM " +
			    " ( " +
			    "    SELECT Hour as Hour, " +
			    "           count(distinct(RequestorID)) as Users, " +
			    "           trunc(Hour, 'MONTH') as MonthYear " +
			    "      FROM " +
			    "      ( " +
			    "         SELECT pxRequestorID as RequestorID, "+
			    "                trunc(pxSnapshotTime, 'HH24') as Hour " +
			    "           FROM {Table:pr4_log_usage} log_usage " +
			    "          WHERE log_usage.pxRequestorType='BROWSER' " +
			    "            AND log_usage.pxSnapshotTime >= {QueryParameterPage.ReportStartDate DateTime} " +
			    "            AND log_usage.pxSnapshotTime <= {QueryParameterPage.ReportEndDate DateTime} " +
			    "      ) " +
			    "      GROUP BY Hour " +
			    " ) " +
			    " GROUP BY MonthYear";
			    } else {
			// Only NamedUserCount, BPMInvocationCount, RuleInvocationCount and PeakUserCount have
			// Oracle SQL.
			throw new PRRuntimeException("No Oracle SQL for " + queryName);
		}
		return s;
	}

	/**
	 * Retrieve a custom database query from the Rule-Connect-SQL named in the configuration
	 * for the specified database type and query type.  Returns null if none is configured.
	 */
	private static String getCustomQuery(String databaseType, String queryType) throws DatabaseException, PRRuntimeException
	{
		// For SQL Server and NamedUserCount, for example, the setting path is
		// usage/historyreport/customquery/Microsoft SQL Server/NamedUserCount. When that setting
		// is absent, the built-in SQL is used.
		String configurationKey = "usage/historyreport/customquery/" + databaseType + "/" + queryType;
		String ruleConnectSQLKey = Settings.getSetting(configurationKey);
		if (ruleConnectSQLKey == null){
			// No custom query defined
			return null;
		}

		// The rule record is opened by class, by access type (set to the vendor name) and by
		// request type (set to the setting's value).
		PRThread borrowedThread = ThreadContainer.get();
		DatabaseImpl db = (DatabaseImpl)borrowedThread.getDatabase();
		StringMap rdbKeys = new HashStringMap();
		rdbKeys.putString("pxObjClass", "Rule-Connect-SQL");
		rdbKeys.putString("pyClassName", "Rule-Connect-SQL");
		rdbKeys.putString("pyRWAccess", databaseType);
		rdbKeys.putString("pyRequestType", ruleConnectSQLKey);
		ClipboardPage rdbRulePage = db.open(rdbKeys, false);
		// A setting that names a rule which cannot be opened is an error; there is no fallback to
		// the built-in SQL.
		if (rdbRulePage == null){
			throw new PRRuntimeException("Unable to read Rule-Connect-SQL for key specified in configuration file: " + ruleConnectSQLKey);
		}
		// The rule's pyOpenSQL text is used as the query without changes.
		return rdbRulePage.getProperty("pyOpenSQL").toString();
	}

	/**
	 * The SQL Server queries read the helper views made by createDatabaseViews, through their
	 * mapped classes. The date range is already fixed inside the views, so these statements carry
	 * no date placeholders.
	 */
	private static String getSQLServerQuery(String queryName) throws PRRuntimeException
	{
		String s;
		if (queryName.equals("NamedUserCount")){
			if (mNamedUserCountQuery == AVERAGE_DAILY_USAGE) {
				// Average mode sums the per-day hours over the month; the peak branch below keeps
				// the month's largest single day.
				s = "SELECT Year, Month, Operator, SUM(UsageHoursForDay) as 'UsageHours' " +
					" FROM {Class: DATA-ADMIN-DB-VIEW-MSSQL-pr_view_operator_hours_by_day} " +
					" GROUP BY Year, Month, Operator";
			}
			else if (mNamedUserCountQuery == PEAK_DAY_USAGE) {
				s = "SELECT Year, Month, Operator, MAX(UsageHoursforDay) as UsageHours " +
					" FROM {Class: DATA-ADMIN-DB-VIEW-MSSQL-pr_view_operator_hours_by_day} " +
					" GROUP BY Year, Month, Operator";
			}
			else {
				throw new PRRuntimeException("Unhandled value for mNamedUserCountQuery");
			}
		} else if (queryName.equals("BPMInvocationCount")){
			// Counts requestors per month by their total flow count: a positive total is counted
			// here, a zero total in RuleInvocationCount.
			s = "SELECT Year, " +
				"      Month, " +
				"      count(RequestorID) as 'Count' " +
				" FROM {Class: DATA-ADMIN-DB-VIEW-MSSQL-pr_view_invocation_users}" +
				" WHERE RequestorTotalFlowCount > 0" +
				" GROUP BY Year, Month";
		} else if (queryName.equals("RuleInvocationCount")){
			s = "SELECT Year, " +
				"      Month, " +
				"      count(RequestorID) as 'Count' " +
				" FROM {Class: DATA-ADMIN-DB-VIEW-MSSQL-pr_view_invocation_users}" +
				" WHERE RequestorTotalFlowCount = 0" +
				" GROUP BY Year, Month";
		} else if (queryName.equals("PeakUserCount")){
			// OperatorCount in the view is the number of distinct requestors per year, month, day
			// and hour; this query keeps the month's busiest hour.
			s = "SELECT Year, " +
				"       Month, " +
				"       MAX(OperatorCount) as 'Count' " +
				" FROM {Class: DATA-ADMIN-DB-VIEW-MSSQL-pr_view_operator_counts_by_hour} " +
				" GROUP BY Year, Month";
		} else {
			throw new PRRuntimeException("No MSSQL SQL for " + queryName);
		}
		return s;
	}

	/**
	 * DB2 works with dates formatted as 'YYYY-MM-DD HH24:MI:SS' text. Its first 13 characters give
	 * the hour, 10 give the day and 7 the year-month; left 4 and right 2 of the year-month then
	 * give Year and Month.
	 */
	private static String getDB2Query(String queryName) throws PRRuntimeException
	{
		String s;
		if (queryName.equals("NamedUserCount")){
			if (mNamedUserCountQuery == AVERAGE_DAILY_USAGE) {
				// Average mode, with the same three levels as the Oracle version: snapshots,
				// distinct requestors per operator and hour, then the sum per month.
				s = "SELECT \\{fn left(MonthDate, 4)\\} as \"Year\", " +
					"      \\{fn right(MonthDate, 2)\\} as \"Month\"," +
					"\t    Operator as \"Operator\"," +
					"\t    SYSIBM.SUM(EffectiveHoursForThisHour) as \"UsageHours\" " +
					" FROM TABLE " +
					" ( " +
					"   SELECT \\{fn left(HourDate, 7)\\} as MonthDate, " +
					"          Operator, " +
					"          SYSIBM.count(distinct(RequestorID)) as EffectiveHoursForThisHour " +
					"     FROM TABLE " +
					"     ( " +
					"       SELECT log_usage.pyUserIdentifier as Operator, " +
					"   \t\t    log_usage.pxRequestorID as RequestorID, " +
					"   \t\t    \\{fn left(VARCHAR_FORMAT(pxSnapshotTime, 'YYYY-MM-DD HH24:MI:SS'),13)\\} as HourDate " +
					"         FROM {Table:pr4_log_usage} log_usage, {Table: pr_operators} operators " +
					"        WHERE log_usage.pxRequestorType='BROWSER' " +
					"          AND (log_usage.pyUserIdentifier IS NOT NULL OR log_usage.pyUserIdentifier <> 'Guest Content' OR log_usage.pyUserIdentifier <> 'System') " +
					"          AND log_usage.pxSnapshotTime >= {QueryParameterPage.ReportStartDate DateTime} " +
					"          AND log_usage.pxSnapshotTime <= {QueryParameterPage.ReportEndDate DateTime} " +
					"          AND (log_usage.pxInteractions > 0 OR log_usage.pxSnapshotType = 'INITIALIZE') " +
					"          AND log_usage.pyUserIdentifier = operators.pyUserIdentifier " +
					"          AND operators.pyLicenseType = 'NAMED' " +
					"     ) AS TABLE1 " +
					"     GROUP BY Operator, HourDate " +
					" ) AS TABLE2 " +
					" GROUP BY Operator, MonthDate";
			}
			else if (mNamedUserCountQuery == PEAK_DAY_USAGE) {
                // Peak-day mode adds a day level between the hourly counts and the month, keeping
                // the month's largest daily sum.
                s = "SELECT \\{fn left(MonthDate, 4)\\} as \"Year\", " +
                    "      \\{fn right(MonthDate, 2)\\} as \"Month\"," +
                    "\t    Operator as \"Operator\"," +
                    "\t    SYSIBM.MAX(UsageHoursForDay) as \"UsageHours\" " +
                    " FROM TABLE " +
                    " ( " +
                    "   SELECT \\{fn left(DayDate, 7)\\} as MonthDate, " +
                    "          Operator as Operator, " +
                    "          SYSIBM.SUM(EffectiveHoursForThisHour) as UsageHoursForDay " +
                    "     FROM TABLE " +
                    "     ( " +
                    "       SELECT \\{fn left(HourDate, 10)\\} as DayDate, " +
                    "              Operator, " +
                    "              SYSIBM.count(distinct(RequestorID)) as EffectiveHoursForThisHour " +
                    "         FROM TABLE " +
                    "         ( " +
                    "           SELECT log_usage.pyUserIdentifier as Operator, " +
                    "   \t\t\t    log_usage.pxRequestorID as RequestorID, " +
                    "   \t\t\t    \\{fn left(SYSIBM.VARCHAR_FORMAT(pxSnapshotTime, 'YYYY-MM-DD HH24:MI:SS'),13)\\} as HourDate " +
                    "             FROM {Table:pr4_log_usage} log_usage, {Table: pr_operators} operators " +
                    "            WHERE log_usage.pxRequestorType='BROWSER' " +
                    "              AND (log_usage.pyUserIdentifier IS NOT NULL OR log_usage.pyUserIdentifier <> 'Guest Content' OR log_usage.pyUserIdentifier <> 'System') " +
                    "              AND log_usage.pxSnapshotTime >= {QueryParameterPage.ReportStartDate DateTime} " +
                    "              AND log_usage.pxSnapshotTime <= {QueryParameterPage.ReportEndDate DateTime} " +
                    "              AND (log_usage.pxInteractions > 0 OR log_usage.pxSnapshotType = 'INITIALIZE') " +
                    "              AND log_usage.pyUserIdentifier = operators.pyUserIdentifier " +
                    "              AND operators.pyLicenseType = 'NAMED' " +
                    "         ) AS TABLE1 " +
                    "         GROUP BY Operator, HourDate " +
                    "     ) AS TABLE2 " +
                    "     GROUP BY Operator, DayDate " +
                    " ) AS TABLE3 " +
                    " GROUP BY Operator, MonthDate";
			}
			else {
				throw new PRRuntimeException("Unhandled value for mNamedUserCountQuery");
			}

		} else if (queryName.equals("BPMInvocationCount")){
			// Month is built from the last two DIGITS of MONTH(pxSnapshotTime), so it is
			// zero-padded like the primed keys. These DB2 queries filter on snapshot time rather
			// than requestor start.
			s = "SELECT Year as \"Year\", " +
				"      Month as \"Month\", " +
				"      SYSIBM.count(RequestorID) as \"Count\" " +
				" FROM TABLE " +
				" ( " +
				"   SELECT RequestorID, " +
				"          Year, " +
				"          Month, " +
				"          SYSIBM.SUM(FlowCount) as RequestorTotalFlowCount " +
				"     FROM TABLE " +
				"     ( " +
				"        SELECT pxRequestorID as RequestorID, " +
				"               SYSIBM.YEAR(pxSnapshotTime) as Year, " +
				"               char(\\{fn right(SYSIBM.DIGITS(SYSIBM.MONTH(pxSnapshotTime)),2)\\},2) as Month, " +
				"               pxFlowCount as FlowCount " +
				"          FROM {Table:pr4_log_usage} log_usage, {Table: pr_operators} operators " +
				"         WHERE pxSnapshotTime >= {QueryParameterPage.ReportStartDate DateTime} " +
				"           AND pxSnapshotTime <= {QueryParameterPage.ReportEndDate DateTime} " +
				"           AND log_usage.pyUserIdentifier = operators.pyUserIdentifier " +
				"           AND operators.pyLicenseType = 'INVOCATION' " +
				"     ) as TABLE1 " +
				"     GROUP BY RequestorID, Year, Month " +
				" ) as TABLE2 " +
				" WHERE RequestorTotalFlowCount > 0 " +
				" GROUP BY Year, Month";
		} else if (queryName.equals("RuleInvocationCount")){
			// Same as BPMInvocationCount except that it keeps requestors whose
			// RequestorTotalFlowCount is zero.
			s = "SELECT Year as \"Year\", " +
				"      Month as \"Month\", " +
				"      SYSIBM.count(RequestorID) as \"Count\" " +
				" FROM TABLE " +
				" ( " +
				"   SELECT RequestorID, " +
				"          Year, " +
				"          Month, " +
				"          SYSIBM.SUM(FlowCount) as RequestorTotalFlowCount " +
				"     FROM TABLE " +
				"     ( " +
				"        SELECT pxRequestorID as RequestorID, " +
				"               SYSIBM.YEAR(pxSnapshotTime) as Year, " +
				"               SYSIBM.char(\\{fn right(SYSIBM.DIGITS(SYSIBM.MONTH(pxSnapshotTime)),2)\\},2) as Month, " +
				"               pxFlowCount as FlowCount " +
				"          FROM {Table:pr4_log_usage} log_usage, {Table: pr_operators} operators " +
				"         WHERE pxSnapshotTime >= {QueryParameterPage.ReportStartDate DateTime} " +
				"           AND pxSnapshotTime <= {QueryParameterPage.ReportEndDate DateTime} " +
				"           AND log_usage.pyUserIdentifier = operators.pyUserIdentifier " +
				"           AND operators.pyLicenseType = 'INVOCATION' " +
				"     ) as TABLE1 " +
				"     GROUP BY RequestorID, Year, Month " +
				" ) as TABLE2 " +
				" WHERE RequestorTotalFlowCount = 0 " +
				" GROUP BY Year, Month";
		} else if (queryName.equals("PeakUserCount")){
			// Counts distinct browser requestors in each year, month, day and hour group, then
			// keeps the largest count for each month.
			s = "SELECT Year as \"Year\", " +
			    "      Month as \"Month\", " +
			    "      MAX(OperatorCount) as \"Count\" " +
			    " FROM TABLE " +
			    " ( " +
			    "   SELECT Year, " +
			    "          Month, " +
			    "          SYSIBM.count(distinct(RequestorID)) as OperatorCount " +
			    "     FROM TABLE " +
			    "     ( " +
			    "       SELECT SYSIBM.YEAR(pxSnapshotTime) as Year, " +
			    "              SYSIBM.char(\\{fn right(SYSIBM.DIGITS(SYSIBM.MONTH(pxSnapshotTime)),2)\\},2) as Month, " +
			    "              SYSIBM.DAY(pxSnapshotTime) as Day, " +
			    "              SYSIBM.HOUR(pxSnapshotTime) as Hour, " +
			    "              log_usage.pxRequestorID as RequestorID " +
			    "         FROM {Table:pr4_log_usage} log_usage " +
			    "        WHERE log_usage.pxSnapshotTime >= {QueryParameterPage.ReportStartDate DateTime} " +
			    "          AND log_usage.pxSnapshotTime <= {QueryParameterPage.ReportEndDate DateTime} " +
				"          AND log_usage.pxRequestorType='BROWSER' " +
			    "      ) AS TABLE1 " +
			    "      GROUP BY Year, Month, Day, Hour " +
			    " ) AS TABLE2 " +
			    " GROUP BY Year, Month";
		} else {
			throw new PRRuntimeException("No DB2 SQL for " + queryName);
		}
		return s;
	}

	/**
	 * Runs one named query and routes each result row into the primed month entries. It depends on
	 * mQueryParameterPage, mNamedUserCountQuery and mReportData having been set by
	 * listSystemUsage.
	 */
	private static void query(Database mDB, String queryName) {
		PRThreadImpl theThread = (PRThreadImpl)ThreadContainer.get();

		try {
			// A new list page for each query; executeRDB fills its pxResults.
			ClipboardPage listPage = theThread.createPage("Code-Pega-List","RegularUsersHistory");
			listPage.putString("pyMaxRecords", "0");

			// Pick the SQL for the database vendor
			DatabaseInformation dbInfo = mDB.getDBInfo("BelvaRex");
			String dbVendor = dbInfo.getProductName();
			String rdbQuery = getQueryString(queryName, dbVendor);

			mDB.executeRDB(rdbQuery, listPage);
			ClipboardProperty resultList = listPage.getProperty("pxResults");

			// Process result list
			for (Iterator li=resultList.iterator(); li.hasNext();){
				ClipboardProperty cp = (ClipboardProperty)li.next();
				ClipboardPage onePage = cp.getPageValue();
				// The query name decides which columns are read from each row; NamedUserCount rows
				// carry one operator each, while the other queries carry one count per month.
				if (queryName.equals("NamedUserCount")){
					processNamedUserForMonth(onePage.getString(YEAR), onePage.getString(MONTH), onePage.getString("Operator"), onePage.getString("UsageHours"));
				} else if (queryName.equals("BPMInvocationCount")){
					// Count must be an integer string; a failure from Integer.valueOf is wrapped
					// by the catch below.
					setBPMInvocations(onePage.getString(YEAR), onePage.getString(MONTH), Integer.valueOf(onePage.getString("Count")).intValue());
				} else if (queryName.equals("RuleInvocationCount")){
					setRuleInvocations(onePage.getString(YEAR), onePage.getString(MONTH), Integer.valueOf(onePage.getString("Count")).intValue());
				} else if (queryName.equals("PeakUserCount")){
					setPeakUsers(onePage.getString(YEAR), onePage.getString(MONTH), Integer.valueOf(onePage.getString("Count")).intValue());
				} else {
				    throw new PRRuntimeException("Unrecognized queryName while processing SQL results: " + queryName);
				}
			}
		} catch (DatabaseException dbe) {
			// A DatabaseException is logged before being wrapped; any other exception is wrapped
			// without logging, including a PRRuntimeException for an unexpected month.
			oLog.error(dbe);
			throw new PRRuntimeException(dbe);
		} catch (Exception e) {
			throw new PRRuntimeException(e);
		}
	}

    /*
     * Counts one named operator for the given month as either a regular or an occasional user.
     */
	private static void processNamedUserForMonth(String aYear, String aMonth, String aOperator, String aUsageHours)
		throws PRRuntimeException, DatabaseException
	{
		// The month is looked up first, so a row for an unprimed month throws before any operator
		// record is read.
		DataForOneMonth monthData = getDataForOneMonth(aYear, aMonth);

		// Starts as regular and stays regular when no operator record exists.
		boolean bIsRegularUser = true;

		PRThread borrowedThread = ThreadContainer.get();
		DatabaseImpl db = (DatabaseImpl)borrowedThread.getDatabase();
		// The operator record is looked up by the identifier in upper case.
		ClipboardPage operator = db.open("Data-Admin-Operator-Id", aOperator.toUpperCase(), false);
		if (operator != null) {
			float fUsageHours = -1.0f;
			try {
				// Always check the pyAllowRuleCheckOut property.  If the property is not true, then
				// check the usage hours.
				fUsageHours = Float.parseFloat(aUsageHours);
			} catch (NumberFormatException nfEx) {
				oLog.warn("Unable to parse usage hours for " + aOperator + "; assuming regular user", nfEx);
				// If the usage hours can't be parsed, treat the operator as a regular user.
				fUsageHours = mRegularUserThreshold;
			}
			// Regular when the record's pyAllowRuleCheckOut is true or the hours reach the
			// threshold. With threshold 4 and checkout false, UsageHours "3.5" counts as
			// occasional and "4" as regular.
			bIsRegularUser = operator.getBoolean("pyAllowRuleCheckOut") || fUsageHours >= mRegularUserThreshold;
		} else {
			oLog.warn("No operator ID for " + aOperator + "; assuming a regular user");
		}

		// Each result row adds exactly one to one of the two counters, so regular plus occasional
		// equals the operator rows returned for the month.
		if (bIsRegularUser) {
			monthData.incRegularNamedUsers();
		} else {
			monthData.incOccasionalNamedUsers();
		}
	}

    /**
     * The invocation and peak setters overwrite the month's value rather than adding to it.
     */
    private static void setBPMInvocations(String aYear, String aMonth, int BPMInvocations)
                    throws PRRuntimeException
    {
        DataForOneMonth monthData = getDataForOneMonth(aYear, aMonth);
        monthData.setBPMInvocations(BPMInvocations);
    }

    private static void setRuleInvocations(String aYear, String aMonth, int RuleInvocations)
                    throws PRRuntimeException
    {
        DataForOneMonth monthData = getDataForOneMonth(aYear, aMonth);
        monthData.setRuleInvocations(RuleInvocations);
    }

    private static void setPeakUsers(String aYear, String aMonth, int PeakUsers)
                    throws PRRuntimeException
    {
        DataForOneMonth monthData = getDataForOneMonth(aYear, aMonth);
        monthData.setPeakUsers(PeakUsers);
    }

	/**
	 * <p>Creates an empty entry for every month of the report range and records
	 * how many months of each year the report covers.</p>
	 * @param startDate GregorianCalendar representing the report start date
	 * @param endDate GregorianCalendar representing the report end date
	 */
	private static void primeDataBeforeSQL(GregorianCalendar startDate, GregorianCalendar endDate) {

		// Mapped by Date (a string formatted like YYYYMM), holding the data for that month.
		GregorianCalendar incDate = (GregorianCalendar)startDate.clone();
		// Steps one month at a time from a clone of the start, so startDate itself is not changed.
		// With the start on day 1, the end month is always included, because its first day is not
		// after endDate.
		while(!incDate.after(endDate)){
			String year = Integer.toString(incDate.get(Calendar.YEAR));
			// Calendar.MONTH is zero-based, so 1 is added, and a single digit is padded: month
			// index 2 becomes "03".
			String month = Integer.toString(incDate.get(Calendar.MONTH) + 1);
			if (month.length() == 1){
				month = "0" + month;
			}

			String key = year + month;
			// Each entry starts at zero, so a month with no SQL rows still reports zero counts.
			mReportData.put(key, new DataForOneMonth(year, month));
			incDate.add(Calendar.MONTH, 1);
		}

		// Pre-emptively set the total number of months expected for a given year.
		int reportYear = startDate.get(Calendar.YEAR);
		int monthsToReportInYear = 0;
		// Each year from the start year to the end year gets its month count. Start index 9 and
		// end index 10 of the next year give 3 and then 11.
		while (reportYear <= endDate.get(Calendar.YEAR)) {
			if (reportYear == startDate.get(Calendar.YEAR)) {
				if (endDate.get(Calendar.YEAR) == startDate.get(Calendar.YEAR)) {
					// Report range start and end dates are in the same year
					monthsToReportInYear = endDate.get(Calendar.MONTH) - startDate.get(Calendar.MONTH) + 1;
				} else {
					// For the start year, counts from the start month through December: start
					// index 9 gives 12 - 9 = 3.
					monthsToReportInYear = 12 - startDate.get(Calendar.MONTH);
				}
			}
			else if ( reportYear == endDate.get(Calendar.YEAR) ) { // Must be at end of report range
				// For the end year, counts from January through the end month: end index 10 gives
				// 11.
				monthsToReportInYear = endDate.get(Calendar.MONTH) + 1;
			}
			else {
				// A year strictly between the start and end years is fully covered.
				monthsToReportInYear = 12; // Must be in the middle of the report range
			}
			mYearCount.put(Integer.toString(reportYear), com.lanritec.belvarex.priv.util.IntegerPool.get(monthsToReportInYear));
			reportYear = reportYear + 1;
		}
	}

	/**
	 * Only SQL Server gets helper views; Oracle and DB2 nest everything inside their own queries.
	 */
	private static void createDatabaseViews(Database mDB)
		throws DatabaseException
	{
		DatabaseInformation dbInfo = mDB.getDBInfo("BelvaRex");
		String dbVendor = dbInfo.getProductName();

		if (dbVendor.equals("Microsoft SQL Server")){
			// Useful for other queries
			String pr_view_named_users = "create view pr_view_named_users" +
									" as " +
									" SELECT log_usage.pyUserIdentifier as 'Operator', " +
									"        substring(convert(char(20),log_usage.pxSnapshotTime,20),1,13) as 'HourDate', " +
									"        log_usage.pxRequestorID as 'RequestorID' " +
									"   FROM pr4_log_usage log_usage, pr_operators operators " +
									"  WHERE log_usage.pxRequestorType='BROWSER' " +
									"    AND (log_usage.pyUserIdentifier IS NOT NULL OR log_usage.pyUserIdentifier <> 'Guest Content' OR log_usage.pyUserIdentifier <> 'System') " +
									"    AND pxSnapshotTime >= {ts '" + mQueryParameterPage.getProperty("ReportStartDateInJDBCFormat") + "'}" +
									"     AND pxSnapshotTime <= {ts '" + mQueryParameterPage.getProperty("ReportEndDateInJDBCFormat") + "'}" +
									"     AND (log_usage.pxInteractions > 0 OR log_usage.pxSnapshotType = 'INITIALIZE')" +
									"     AND log_usage.pyUserIdentifier = operators.pyUserIdentifier" +
									"     AND operators.pyLicenseType = 'NAMED'";

			// Counts distinct requestors per operator and hour text; DayDate is the first 10
			// characters of that hour text.
			String pr_view_effective_hours_by_hour = "create view pr_view_effective_hours_by_hour" +
									" as " +
								    " SELECT Operator, " +
									" \t     substring(HourDate, 1, 10) as 'DayDate', " +
									" \t     count(distinct(RequestorID)) as EffectiveHoursForThisHour " +
									" \tFROM pr_view_named_users " +
									" \tGROUP BY Operator, HourDate";

			// Sums the hourly counts per operator and day, and cuts Year and Month out of the
			// 'yyyy-mm-dd' DayDate text.
			String pr_view_operator_hours_by_day = "create view pr_view_operator_hours_by_day" +
									" as " +
									" SELECT Operator, " +
									"        substring(DayDate, 1, 4) as 'Year', " +
									"        substring(DayDate, 6, 2) as 'Month', " +
									"        SUM(EffectiveHoursForThisHour) as 'UsageHoursForDay' " +
									"   FROM pr_view_effective_hours_by_hour " +
									"   GROUP BY Operator, DayDate";

			// Convert style 1 gives mm/dd/yy, so its first two characters are a zero-padded month
			// that matches the primed keys.
			String pr_view_log_usage_invocation_users = "create view pr_view_log_usage_invocation_users" +
									" as " +
									"  SELECT pxRequestorID as RequestorID, " +
									"         datename(year, log_usage.pxSnapshotTime) as 'Year', " +
									"         substring(convert(char(6),log_usage.pxSnapshotTime,1),1,2) as 'Month', " +
									"         pxFlowCount as 'FlowCount' " +
									"    FROM pr4_log_usage log_usage, pr_operators operators " +
									"   WHERE pxSnapshotTime >= {ts '" +  mQueryParameterPage.getProperty("ReportStartDateInJDBCFormat") + "' }" +
									"      AND pxSnapshotTime <= {ts '" + mQueryParameterPage.getProperty("ReportEndDateInJDBCFormat") + "' }" +
									"      AND log_usage.pyUserIdentifier = operators.pyUserIdentifier" +
									"      AND operators.pyLicenseType = 'INVOCATION'";


			// Totals flow counts per requestor and month; the BPM and rule queries split
			// requestors on whether this total is zero.
			String pr_view_invocation_users = "create view pr_view_invocation_users" +
									" as " +
									"  SELECT RequestorID, " +
									"         Year, " +
									"         Month, " +
									"         SUM(FlowCount) as RequestorTotalFlowCount " +
									"    FROM pr_view_log_usage_invocation_users " +
									"    GROUP BY RequestorID, Year, Month";

			// One row per browser snapshot, tagged with year, month, day and hour so the next view
			// can group by hour.
			String pr_view_log_usage_by_hour = "create view pr_view_log_usage_by_hour" +
									" as " +
									"  SELECT datename(year, log_usage.pxSnapshotTime) as 'Year', " +
									"         substring(convert(char(6),log_usage.pxSnapshotTime,1),1,2) as 'Month', " +
									"         datename(day, log_usage.pxSnapshotTime) as 'Day', " +
									"         datepart(hour, log_usage.pxSnapshotTime) as 'Hour', " +
									"         log_usage.pxRequestorID as RequestorID " +
									"    FROM pr4_log_usage log_usage " +
									"   WHERE log_usage.pxSnapshotTime >= {ts '" +  mQueryParameterPage.getProperty("ReportStartDateInJDBCFormat") + "' }" +
									"      AND log_usage.pxSnapshotTime <= {ts '" + mQueryParameterPage.getProperty("ReportEndDateInJDBCFormat") + "' }" +
									"      AND log_usage.pxRequestorType='BROWSER'";

			// Distinct requestors per hour; PeakUserCount keeps each month's maximum.
			String pr_view_operator_counts_by_hour = "create view pr_view_operator_counts_by_hour" +
									" as " +
									"  SELECT Year, " +
									"          Month, " +
									"          count(distinct(RequestorID)) as 'OperatorCount' " +
									"    FROM pr_view_log_usage_by_hour " +
									"    GROUP BY Year, Month, Day, Hour";

			// List order matters: each view is created after the view it selects from.
			ArrayList sqlList = new ArrayList();
			sqlList.add(pr_view_named_users);
			sqlList.add(pr_view_effective_hours_by_hour);
			sqlList.add(pr_view_operator_hours_by_day);
			sqlList.add(pr_view_log_usage_invocation_users);
			sqlList.add(pr_view_invocation_users);
			sqlList.add(pr_view_log_usage_by_hour);
			sqlList.add(pr_view_operator_counts_by_hour);
			// The schema changes run against the BelvaRex database with the username and password
			// from settings.
			mDB.executeDBSchemaUpdates(sqlList, "BelvaRex",
				Settings.getSetting("database/databases/belvarex/username"),
				Settings.getSetting("database/databases/belvarex/password"));

			// Each view also gets a class and a table mapping, so the {Class: ...} references in
			// getSQLServerQuery can name it.
			createClass(mDB, "MSSQL", "pr_view_named_users");
			createClass(mDB, "MSSQL", "pr_view_effective_hours_by_hour");
			createClass(mDB, "MSSQL", "pr_view_operator_hours_by_day");
			createClass(mDB, "MSSQL", "pr_view_log_usage_invocation_users");
			createClass(mDB, "MSSQL", "pr_view_invocation_users");
			createClass(mDB, "MSSQL", "pr_view_log_usage_by_hour");
			createClass(mDB, "MSSQL", "pr_view_operator_counts_by_hour");
		}
	}

	private static void dropDatabaseViews(Database mDB)
		throws DatabaseException
	{
		// Mirrors createDatabaseViews: only SQL Server has views to drop.
		DatabaseInformation dbInfo = mDB.getDBInfo("BelvaRex");
		String dbVendor = dbInfo.getProductName();

		if (dbVendor.equals("Microsoft SQL Server")){

			ArrayList sqlList = new ArrayList();
			// Each drop is guarded by an existence check, so views missing after a failed creation
			// cause no error.
			sqlList.add("IF EXISTS (SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME = 'pr_view_named_users') drop view pr_view_named_users");
			sqlList.add("IF EXISTS (SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME = 'pr_view_effective_hours_by_hour') drop view pr_view_effective_hours_by_hour");
			sqlList.add("IF EXISTS (SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME = 'pr_view_operator_hours_by_day') drop view pr_view_operator_hours_by_day");
			sqlList.add("IF EXISTS (SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME = 'pr_view_log_usage_invocation_users') drop view pr_view_log_usage_invocation_users");
			sqlList.add("IF EXISTS (SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME = 'pr_view_invocation_users') drop view pr_view_invocation_users");
			sqlList.add("IF EXISTS (SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME = 'pr_view_log_usage_by_hour') drop view pr_view_log_usage_by_hour");
			sqlList.add("IF EXISTS (SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME = 'pr_view_operator_counts_by_hour') drop view pr_view_operator_counts_by_hour");

			mDB.executeDBSchemaUpdates(sqlList, "BelvaRex",
				Settings.getSetting("database/databases/belvarex/username"),
				Settings.getSetting("database/databases/belvarex/password"));
		}
	}

	private static void createClass(Database mDB, String dbType, String viewName)
		throws DatabaseException
	{
		// For example, type MSSQL and view pr_view_invocation_users give the class
		// Data-Admin-DB-View-MSSQL-pr_view_invocation_users.
		String className = "Data-Admin-DB-View-" + dbType + "-" + viewName;
		ClipboardPage classPage = ClipboardPageFactory.acquire();
		classPage.putString("pxObjClass", "Rule-Obj-Class");
		classPage.putString("pyDerivesFrom", "@baseclass");
		classPage.putString("pyLabel", "Created by SystemUsageHistoryAPI.java:createClass");
		classPage.putString("pyClassName", className);
		// The class record is saved before its table mapping is created.
		mDB.save(classPage, false, false);

		createClassMapping(mDB, className, viewName);
	}

	private static void createClassMapping(Database mDB, String className, String viewName)
		throws DatabaseException
	{
		// Maps the class to the view name in the BelvaRex database.
		ClipboardPage classMappingPage = ClipboardPageFactory.acquire();
		classMappingPage.putString("pxObjClass", "Data-Admin-DB-Table");
		classMappingPage.putString("pyClassName", className);
		classMappingPage.putString("pyTableName", viewName);
		classMappingPage.putString("pyDatabaseName", "BelvaRex");
		mDB.save(classMappingPage, false, false);
	}

	/**
	 * Convenience class for storing and manipulating the data for a
	 * single month of the report.
	 */
	public static final class DataForOneMonth {

		/**
		 * Year is the full year and month is 1-based (1 to 12); every counter starts at zero.
		 */
		private int mYear = 0;
		private int mMonth = 0;
		private int mRegularNamedUsers = 0;
		private int mOccasionalNamedUsers = 0;
		private int mBPMInvocations = 0;
		private int mRuleInvocations = 0;
		private int mPeakUsers = 0;

		/**
		 * Takes the key parts made by primeDataBeforeSQL, so "03" parses to 3.
		 */
		public DataForOneMonth(String aYear, String aMonth)
		{
			mYear = Integer.parseInt(aYear);
			mMonth = Integer.parseInt(aMonth);
		}

		/**
		 * Sets every value at once instead of accumulating them through the setters and increment
		 * methods.
		 */
		public DataForOneMonth(int aYear,
			int aMonth,
			int aRegularNamedUsers,
			int aOccasionalNamedUsers,
			int aBPMInvocations,
			int aRuleInvocations,
			int aPeakUsers)
		{
			mYear = aYear;
			mMonth = aMonth;
			mRegularNamedUsers = aRegularNamedUsers;
			mOccasionalNamedUsers = aOccasionalNamedUsers;
			mBPMInvocations = aBPMInvocations;
			mRuleInvocations = aRuleInvocations;
			mPeakUsers = aPeakUsers;
		}

		public int getBPMInvocations()
		{
			return mBPMInvocations;
		}

		public String getMonthLabel(){

			// The day is set to 1 so the chosen month cannot roll over into the next one; the text
			// is the default-locale abbreviated month name.
			GregorianCalendar scratchDate = new GregorianCalendar();
			scratchDate.set(mYear, mMonth - 1, 1);

			Date d = scratchDate.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("MMM");
			return sdf.format(d);
		}

		public int getOccasionalNamedUsers()
		{
			return mOccasionalNamedUsers;
		}

		public int getPeakUsers()
		{
			return mPeakUsers;
		}

		public int getRegularNamedUsers()
		{
			return mRegularNamedUsers;
		}

		public int getRuleInvocations()
		{
			return mRuleInvocations;
		}

		public int getYear()
		{
			return mYear;
		}

		public int getMonth()
		{
			return mMonth;
		}

		public void setBPMInvocations(int invocations)
		{
			mBPMInvocations = invocations;
		}

		public void setPeakUsers(int peakUsers)
		{
			mPeakUsers = peakUsers;
		}

		public void setRuleInvocations(int ruleInvocations)
		{
			mRuleInvocations = ruleInvocations;
		}

		/**
		 * Called once per named operator row that is classed as occasional.
		 */
		public void incOccasionalNamedUsers()
		{
			mOccasionalNamedUsers++;
		}

		/**
		 * Called once per named operator row that is classed as regular.
		 */
		public void incRegularNamedUsers()
		{
			mRegularNamedUsers++;
		}
	}
}
