/*
 * Adds up the performance statistics rows in pr_perf_stats for one node over a time window, and
 * merges those windows into longer totals. initSQL must run before any query-based constructor,
 * because each one binds and runs the single static PreparedSQL statement. closeSQL releases that
 * statement and its borrowed connection once all segments are built. The two-segment constructor
 * adds every total field by field, so callers can fold consecutive segments into one running
 * total. The getters then expose the sums and the covered interval.
 */
package com.lanritec.belvarex.monitor.internal.database;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * Sums Log-Usage performance statistics over a snapshot segment.
 */
public class LogUsageSegment
{
	//////////////////////////////////////////////////////////////
	// Static Constants
	//////////////////////////////////////////////////////////////  
	public static final String COPYRIGHT = "Copyright (c) 2004  Example Software Ltd.";
	public static final String VERSION = ModuleVersion.register("$Id: LogUsageSegment.java,v 1.13 2007/04/26 15:21:44 devuser Exp $");

    static Class logUsageSegmentClass;
	/**
	 * The class object is cached in logUsageSegmentClass and looked up by name through loadClass,
	 * which runs during static initialization.
	 */
	private static final LogHelper oLog = new LogHelper(logUsageSegmentClass == null ? (logUsageSegmentClass = loadClass("com.lanritec.belvarex.monitor.internal.database.LogUsageSegment")) : logUsageSegmentClass);

	//////////////////////////////////////////////////////////////
	// Member Variables/Fields
	//////////////////////////////////////////////////////////////

	// Segment (Snapshot total) Statistics
	private int ActivityCount = 0;
	private double CommitElapsed = 0.0;
	private int ConnectCount = 0;
	private double ConnectElapsed = 0.0;
	/**
	 * These two are long, so the merging constructor adds them in 64-bit arithmetic; the query
	 * constructor fills them through getInt.
	 */
	private long DBInputBytes = 0;
	private long DBOutputBytes = 0;
	private int DeclarativeRulesInvokedCount = 0;
	private int InputBytes = 0;
	private int Interactions = 0;
	private int JavaAssembleCount = 0;
	private int JavaCompileCount = 0;
	private double OtherBrowseElapsed = 0.0;
	private int OtherBrowseReturned = 0;
	private int OtherIOCount = 0;
	private double OtherIOElapsed = 0.0;
	private int OutputBytes = 0;
	private double ProcessCPU = 0.0;
	private double ReqCPU = 0.0;
	private double ReqTime = 0.0;
	private double RuleBrowseElapsed = 0.0;
	private int RuleBrowseReturned = 0;
	private int RuleCount = 0;
	private double RuleIOElapsed = 0.0;
	private int ServiceCount = 0;
	private int FlowCount = 0;
	private int UniqueUsers = 0;
	/**
	 * The node and both interval bounds are final and set once per constructor; StartTime and
	 * EndTime are epoch milliseconds, as passed to Timestamp and Date.
	 */
	private final String NodeName;
	private final long StartTime;
	private final long EndTime;
	
	//////////////////////////////////////////////////////////////
	// Static Member Variables/Fields
	//////////////////////////////////////////////////////////////
	private static DatabasePreparedStatement PreparedSQL = null;
	
	/**
	 * Prepares the shared totals query on a connection for the Log-Usage table
	 */
	public static void initSQL(boolean forGCCompare) throws SQLException, DatabaseException {
		// Gets the thread's database from ThreadContainer and casts it to DatabaseImpl so its
		// connection store can be reached.
		DatabaseImpl mDB = (DatabaseImpl)ThreadContainer.get().getDatabase();
		
		// The Log-Usage class map picks which database name to borrow a connection for, even
		// though the query text names pr_perf_stats directly.
		DatabaseTable dbTable = PREngineProvider.getData().getClassMap().getTableName("Log-Usage", mDB);
		String mDBName = dbTable.getDBName();
		
		DatabaseConnection connection = mDB.getConnectionStore().getConnection(mDBName);
		// Overwrites the shared static statement, so initSQL and closeSQL must be called in pairs.
		// forGCCompare true builds the query without the guest-content and batch filters.
		PreparedSQL = connection.prepareStatement(formSQLQuery(forGCCompare), null, null, null);
	}
	
	/**
	 * Closes the shared totals query and returns its connection
	 */
	public static void closeSQL() throws SQLException, DatabaseException {
		// The null check makes closeSQL do nothing when initSQL never ran or the statement is
		// already closed.
		if (PreparedSQL != null) {
			PreparedSQL.close();
			
			DatabaseImpl mDB = (DatabaseImpl)ThreadContainer.get().getDatabase();
			DatabaseTable dbTable = PREngineProvider.getData().getClassMap().getTableName("Log-Usage", mDB);
			String mDBName = dbTable.getDBName();
			// The statement is closed first, then the connection it carries is given back to the
			// store under the same database name it was borrowed with.
			mDB.getConnectionStore().returnConnection(PreparedSQL.getConnection(), mDBName);
			
			// Clearing the field means a repeated closeSQL does nothing; any later query-based
			// constructor needs a fresh initSQL first.
			PreparedSQL = null;
		}
	}
	
	//////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////
	/**
	 * Constructor
	 */
	public LogUsageSegment(String nodeName, long startTime, long endTime) throws SQLException, DatabaseException {
		
		// Set node name & snapshot time interval
		NodeName = nodeName;
		// Both bounds are kept exactly as given and later become the inclusive BETWEEN limits of
		// the query.
		StartTime = startTime;
		EndTime = endTime;

		// Use Prepared Statement to run SQL to sum values over timeperiod

		PreparedSQL.setString(1,NodeName);
		// Parameter positions follow the placeholders in formSQLQuery: 1 is pxSystemNode, and 2
		// and 3 are the low and high pxSnapshotTime bounds. BETWEEN includes both ends, so a row
		// stamped exactly at a shared boundary is counted in both adjacent segments.
		PreparedSQL.setTimestamp(2,new Timestamp(StartTime));
		PreparedSQL.setTimestamp(3,new Timestamp(EndTime));
		
		// Runs the shared statement; only one query can use it at a time, since every instance
		// binds the same static PreparedSQL.
		DatabaseResultSetAPI logUsageResult = PreparedSQL.executeQuery();
		ResultSet logUsageTotals = logUsageResult.getResultSet();

		// An aggregate with no GROUP BY returns one row even when nothing matches; the SUMs are
		// then SQL NULL, which JDBC getInt and getDouble read as 0. Without a row, every field
		// keeps its initial zero.
		if (logUsageTotals.next()) {

			// Segment (Snapshot total) Statistics
			ActivityCount = logUsageTotals.getInt("ActivityCountTotal");
			CommitElapsed = logUsageTotals.getDouble("CommitElapsedTotal");
			ConnectCount = logUsageTotals.getInt("ConnectCountTotal");
			ConnectElapsed = logUsageTotals.getDouble("ConnectElapsedTotal");
			// The column alias names must match those built in formSQLQuery; renaming one side
			// alone makes the lookup throw SQLException.
			DBInputBytes = logUsageTotals.getInt("DBInputBytesTotal");
			DBOutputBytes = logUsageTotals.getInt("DBOutputBytesTotal");
			DeclarativeRulesInvokedCount = logUsageTotals.getInt("DeclRulesInvokedCountTotal");
			InputBytes = logUsageTotals.getInt("InputBytesTotal");
			Interactions = logUsageTotals.getInt("InteractionsTotal");
			JavaAssembleCount = logUsageTotals.getInt("JavaAssembleCountTotal");
			JavaCompileCount = logUsageTotals.getInt("JavaCompileCountTotal");
			OtherBrowseElapsed = logUsageTotals.getDouble("OtherBrowseElapsedTotal");
			OtherBrowseReturned = logUsageTotals.getInt("OtherBrowseReturnedTotal");
			OtherIOCount = logUsageTotals.getInt("OtherIOCountTotal");
			OtherIOElapsed = logUsageTotals.getDouble("OtherIOElapsedTotal");
			OutputBytes = logUsageTotals.getInt("OutputBytesTotal");
			ProcessCPU = logUsageTotals.getDouble("ProcessCPUTotal");
			ReqCPU = logUsageTotals.getDouble("ReqCPUTotal");
			ReqTime = logUsageTotals.getDouble("ReqTimeTotal");
			RuleBrowseElapsed = logUsageTotals.getDouble("RuleBrowseElapsedTotal");
			RuleBrowseReturned = logUsageTotals.getInt("RuleBrowseReturnedTotal");
			RuleCount = logUsageTotals.getInt("RuleCountTotal");
			RuleIOElapsed = logUsageTotals.getDouble("RuleIOElapsedTotal");
			ServiceCount = logUsageTotals.getInt("ServiceCountTotal");
			FlowCount = logUsageTotals.getInt("FlowCountTotal");
			// This is the number of distinct pxRequestorID values seen within this one window.
			UniqueUsers = logUsageTotals.getInt("UniqueUsers");
		}
		
		// Only the result set is closed; the prepared statement stays open so the next segment can
		// reuse it.
		logUsageResult.close();
	}

	/**
	 * Constructor
	 */
	public LogUsageSegment(LogUsageSegment runningTotal, LogUsageSegment nextSegment) {

		// Set node name & calculated snapshot segment time interval
		NodeName = runningTotal.NodeName;
		// The merged segment runs from the first segment's start to the second's end, and the node
		// name comes from runningTotal. For example, 0–300000 merged with 300000–600000 gives
		// 0–600000, so getLength returns 600000. Nothing checks that the nodes match or that the
		// intervals touch.
		StartTime = runningTotal.StartTime;
		EndTime = nextSegment.EndTime;

		// Segment (Snapshot total) Statistics
		ActivityCount = runningTotal.ActivityCount + nextSegment.ActivityCount;
		CommitElapsed = runningTotal.CommitElapsed + nextSegment.CommitElapsed;
		ConnectCount = runningTotal.ConnectCount + nextSegment.ConnectCount;
		ConnectElapsed = runningTotal.ConnectElapsed + nextSegment.ConnectElapsed;
		DBInputBytes = runningTotal.DBInputBytes + nextSegment.DBInputBytes;
		DBOutputBytes = runningTotal.DBOutputBytes + nextSegment.DBOutputBytes;
		DeclarativeRulesInvokedCount = runningTotal.DeclarativeRulesInvokedCount + nextSegment.DeclarativeRulesInvokedCount;
		InputBytes = runningTotal.InputBytes + nextSegment.InputBytes;
		Interactions = runningTotal.Interactions + nextSegment.Interactions;
		JavaAssembleCount = runningTotal.JavaAssembleCount + nextSegment.JavaAssembleCount;
		JavaCompileCount = runningTotal.JavaCompileCount + nextSegment.JavaCompileCount;
		OtherBrowseElapsed = runningTotal.OtherBrowseElapsed + nextSegment.OtherBrowseElapsed;
		OtherBrowseReturned = runningTotal.OtherBrowseReturned + nextSegment.OtherBrowseReturned;
		OtherIOCount = runningTotal.OtherIOCount + nextSegment.OtherIOCount;
		OtherIOElapsed = runningTotal.OtherIOElapsed + nextSegment.OtherIOElapsed;
		OutputBytes = runningTotal.OutputBytes + nextSegment.OutputBytes;
		ProcessCPU = runningTotal.ProcessCPU + nextSegment.ProcessCPU;
		ReqCPU = runningTotal.ReqCPU + nextSegment.ReqCPU;
		ReqTime = runningTotal.ReqTime + nextSegment.ReqTime;
		RuleBrowseElapsed = runningTotal.RuleBrowseElapsed + nextSegment.RuleBrowseElapsed;
		RuleBrowseReturned = runningTotal.RuleBrowseReturned + nextSegment.RuleBrowseReturned;
		RuleCount = runningTotal.RuleCount + nextSegment.RuleCount;
		RuleIOElapsed = runningTotal.RuleIOElapsed + nextSegment.RuleIOElapsed;
		ServiceCount = runningTotal.ServiceCount + nextSegment.ServiceCount;
		FlowCount = runningTotal.FlowCount + nextSegment.FlowCount;
		// Distinct-user counts are added, so a requestor active in both segments counts twice in
		// the merged total.
		UniqueUsers = runningTotal.UniqueUsers + nextSegment.UniqueUsers;
	}

	
	//////////////////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////////////////  
	private static String formSQLQuery(boolean forGCCompare) throws SQLException, DatabaseException
	{
		// Built per call from fixed text; the only variable part is the optional filter chosen by
		// forGCCompare.
		StringBuffer sql = new StringBuffer();

		sql.append("SELECT ");
		sql.append("  SUM(pxActivityCount) as \"ActivityCountTotal\",");
		sql.append("  SUM(pxCommitElapsed) as \"CommitElapsedTotal\",");
		sql.append("  SUM(pxConnectCount) as \"ConnectCountTotal\",");
		sql.append("  SUM(pxConnectElapsed) as \"ConnectElapsedTotal\",");
		sql.append("  SUM(pxDBInputBytes) as \"DBInputBytesTotal\",");
		sql.append("  SUM(pxDBOutputBytes) as \"DBOutputBytesTotal\",");
		sql.append("  SUM(pxDeclarativeRulesInvokedCount) as \"DeclRulesInvokedCountTotal\",");
		sql.append("  SUM(pxInputBytes) as \"InputBytesTotal\",");
		sql.append("  SUM(pxInteractions) as \"InteractionsTotal\",");
		sql.append("  SUM(pxJavaAssembleCount) as \"JavaAssembleCountTotal\",");
		sql.append("  SUM(pxJavaCompileCount) as \"JavaCompileCountTotal\",");
		sql.append("  SUM(pxOtherBrowseElapsed) as \"OtherBrowseElapsedTotal\",");
		sql.append("  SUM(pxOtherBrowseReturned) as \"OtherBrowseReturnedTotal\",");
		sql.append("  SUM(pxOtherIOCount) as \"OtherIOCountTotal\",");
		sql.append("  SUM(pxOtherIOElapsed) as \"OtherIOElapsedTotal\",");
		sql.append("  SUM(pxOutputBytes) as \"OutputBytesTotal\",");
		sql.append("  SUM(pxProcessCPU) as \"ProcessCPUTotal\",");
		sql.append("  SUM(pxTotalReqCPU) as \"ReqCPUTotal\",");
		sql.append("  SUM(pxTotalReqTime) as \"ReqTimeTotal\",");
		sql.append("  SUM(pxRuleBrowseElapsed) as \"RuleBrowseElapsedTotal\",");
		sql.append("  SUM(pxRuleBrowseReturned) as \"RuleBrowseReturnedTotal\",");
		sql.append("  SUM(pxRuleCount) as \"RuleCountTotal\",");
		sql.append("  SUM(pxRuleIOElapsed) as \"RuleIOElapsedTotal\",");
		sql.append("  SUM(pxServiceCount) as \"ServiceCountTotal\",");
		sql.append("  SUM(pxFlowCount) as \"FlowCountTotal\",");
		// Counts distinct requestors instead of summing, so UniqueUsers is a per-window distinct
		// count.
		sql.append("  COUNT(DISTINCT(pxRequestorID)) as \"UniqueUsers\" ");
		sql.append("FROM ");
		sql.append("  pr_perf_stats ");
		sql.append("WHERE ");
		sql.append("     (pxSystemNode = ?)");	  
		// The IS NULL branch keeps rows with no pyUserIdentifier, because a comparison with NULL
		// is not true in SQL and <> alone would drop them.
		if (!forGCCompare)
			sql.append(" AND (pyUserIdentifier IS NULL OR pyUserIdentifier <> 'Guest Content') AND (pxRequestorType <> 'BATCH')");
		// The BETWEEN placeholders are bound second and third, after the node name.
		sql.append(" AND (pxSnapshotTime BETWEEN ? AND ?)");
	  
		return sql.toString();
	}

	/**
	 * Extract/Format a displayable snapshot segment start time to use in a table header
	 */
	public String getSegmentStartTimeString() {

		Date dispStartTime = new Date(StartTime);
		// The pattern shows only time of day and zone, formatted in the JVM default time zone, so
		// segments on different days can produce the same header text.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss z");

		return sdf.format(dispStartTime);

	}

	/**
	 * Time Interval Length in Milliseconds
	 */
	public long getLength() {

		// Returns the raw difference in milliseconds; for a merged segment it spans every folded
		// window, including any gaps between them.
		return EndTime - StartTime;
	}

	/**
	 * Time Interval Length in Milliseconds
	 */
	public long getInterval() {

		// Returns the same value as getLength.
		return getLength();
	}

	public int getActivityCount() {
		return ActivityCount;
	}

	public double getCommitElapsed() {
		return CommitElapsed;
	}

	public int getConnectCount() {
		return ConnectCount;
	}

	public double getConnectElapsed() {
		return ConnectElapsed;
	}

	/**
	 * Returns the long total, which can exceed the int range after merging.
	 */
	public long getDBInputBytes() {
		return DBInputBytes;
	}

	public long getDBOutputBytes() {
		return DBOutputBytes;
	}

	public int getDeclarativeRulesInvokedCount() {
		return DeclarativeRulesInvokedCount;
	}

	public int getInputBytes() {
		return InputBytes;
	}

	public int getInteractions() {
		return Interactions;
	}

	public int getJavaAssembleCount() {
		return JavaAssembleCount;
	}

	public int getJavaCompileCount() {
		return JavaCompileCount;
	}

	public double getOtherBrowseElapsed() {
		return OtherBrowseElapsed;
	}

	public int getOtherBrowseReturned() {
		return OtherBrowseReturned;
	}

	public int getOtherIOCount() {
		return OtherIOCount;
	}

	public double getOtherIOElapsed() {
		return OtherIOElapsed;
	}

	public int getOutputBytes() {
		return OutputBytes;
	}

	public double getProcessCPU() {
		return ProcessCPU;
	}

	public double getReqCPU() {
		return ReqCPU;
	}

	public double getReqTime() {
		return ReqTime;
	}

	public double getRuleBrowseElapsed() {
		return RuleBrowseElapsed;
	}

	public int getRuleBrowseReturned() {
		return RuleBrowseReturned;
	}

	public int getRuleCount() {
		return RuleCount;
	}

	public double getRuleIOElapsed() {
		return RuleIOElapsed;
	}

	public int getServiceCount() {
		return ServiceCount;
	}
	
	public int getFlowCount() {
		return FlowCount;
	}	

	/**
	 * After merging this is a sum of per-window distinct counts, not a distinct count over the
	 * whole interval.
	 */
	public int getUniqueUsers() {
		return UniqueUsers;
	}

	/**
	 * Epoch milliseconds; for a merged segment this is the earliest segment's start.
	 */
	public long getStartTime() {
		return StartTime;
	}

	/**
	 * Epoch milliseconds; for a merged segment this is the last folded segment's end.
	 */
	public long getEndTime() {
		return EndTime;
	}

	// Resolves a class by name for the static logger.
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Converting to NoClassDefFoundError, an Error, lets the failure leave the static
			// initializer of oLog without a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
