/*
 * Abstract base for statement wrappers: subclasses supply the JDBC-style setters, execution,
 * result access and closing, while the base keeps the SQL text, operation name, table name, owning
 * thread and recorded insert values, and reads alert settings from the engine settings at
 * construction. Two protected checks raise alerts, one when the SQL text is longer than a
 * configured threshold and one when an operation time exceeds the shared op-time threshold, the
 * latter also bumping the owning thread's PAL counter.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseSettingsHolder;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for database- and driver-specific wrappers of {@link java.sql.PreparedStatement}, so that
 * high-level objects can use common logic for prepared SQL statements.
 */
public abstract class DataStorePreparedStatement
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	// logging
	protected static final LogHelper oLog = new LogHelper(DataStorePreparedStatement.class);

	/**
	 * Read from the settings at construction and exposed to subclasses; defaults to false.
	 */
	protected boolean gIncludeSQLInTraceList;
	protected boolean gAlertDBQueryLengthEnabled;
    protected int gAlertDBQueryLengthThreshold;

	/**
	 * Assigned here and again in the constructor from the same setting, so the constructor's value
	 * is what remains; null whenever the setting is off, so users must check for null.
	 */
	protected StringBuilder mJavaReplay = PREngineProvider.getExec().getSettings().getAsBoolean("database/createReplayJava", false) ? new StringBuilder() : null;
    protected final IPRThread mThread;
    protected final String mSQLOperation;
    /**
     * Not set by the base class, so it stays 0 unless a subclass assigns it.
     */
    protected int mQueryTimeoutInterval;

	public DataStorePreparedStatement(String sql, String aOp, String aTable, IPRThread aThread)
	{
		mSQL = sql;
        mTableName = aTable;
        mSQLOperation = aOp;
        mThread = aThread;

		gIncludeSQLInTraceList = PREngineProvider.getExec().getSettings().getAsBoolean("alerts/database/includeSQLInTraceList", false);

		gAlertDBQueryLengthEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("alerts/database/querylength/enabled", false);
        // Threshold in characters of mSQL, 2500 when the setting is absent.
        gAlertDBQueryLengthThreshold = PREngineProvider.getExec().getSettings().getAsInt("alerts/database/querylength/threshold", 2500);

		mJavaReplay = PREngineProvider.getExec().getSettings().getAsBoolean("database/createReplayJava", false) ? new StringBuilder() : null;
	}

	/**
	 * @see java.sql.PreparedStatement#setClob(int, String)
	 */
    public abstract void setClob(int aIndex, String aValue) throws SQLException;

    public abstract com.lanritec.belvarex.data.internal.store.DataStoreConnection getConnection();

    /** @return The SQL String that is associated with this PreparedStatement object. */
    public abstract String getPreparedStatementSQL();

	/** @return Returns an array of Strings containing the inserts that have been applied to the prepared SQL. */
	public abstract String[] getInserts();

	public abstract void setDate(int i, java.sql.Date d) throws SQLException;
	public abstract void setDouble(int i, Double d) throws SQLException;
	public abstract void setBigDecimal(int i, BigDecimal d) throws SQLException;
	public abstract void setLong(int i, long l) throws SQLException;
	public abstract void setBoolean(int i, boolean b) throws SQLException;
	public abstract void setNull(int i, int nullType) throws SQLException;
	public abstract void setInt(int i, int j) throws SQLException;
	public abstract void setQueryTimeoutInterval(int i) throws SQLException;

	/** @see java.sql.PreparedStatement#execute() */
	public abstract boolean execute() throws SQLException;
	/**
	 * Subclasses that support asynchronous execution override this; the base always throws.
	 */
	public void executeAsync() {
        throw new UnsupportedOperationException("Execute async not supported");
    }

	/** @see java.sql.PreparedStatement#setString(int, String). */
	public abstract void setString(int i, String s) throws SQLException;

	/** @see java.sql.PreparedStatement#setMaxRows(int). */
	public abstract void setMaxRows(int max) throws SQLException;

	/** @see java.sql.PreparedStatement#close(). */
	public abstract void close() throws SQLException;

	/**
	 * Package-private and not final, unlike mSQL.
	 */
	String mTableName;

	protected final String mSQL;
	/**
	 * Starts empty; subclasses record insert values here, and getInsertList and dumpInserts read
	 * it.
	 */
	protected List<String> mInserts = new ArrayList<>();

	/**
	 * @return The unmodifiable list of inserts associated with this statement
	 */
	public final List getInsertList() {
		// The view is backed by the live list, so inserts added later are visible through it but
		// cannot be added through it.
		return Collections.unmodifiableList(mInserts);
	}

	public abstract DataStoreResultSet getResultSet() throws SQLException;
	public abstract DataStoreRowSet getRowSet(int rows, int columns, int minColIndex, EngineDatabase aDatabase, ClipboardProperty aSchema, String aConcatenateSep) throws SQLException, DatabaseException;

	public final String getSQLOperation() {
		return mSQLOperation;
	}

	public final String getTableName() {
		return mTableName;
	}

	/**
	 * Appends each insert, wrapped in angle brackets, to the target.
 	 * @param aTarget The StringBuilder to hold the result.
	 */
	public final void dumpInserts(StringBuilder aTarget) {
		// An empty list leaves the target untouched; inserts "a" and "b" append "<a> <b> ",
		// trailing space included.
		if ( !mInserts.isEmpty() ) {
			Iterator insertIter = mInserts.iterator();
			while ( insertIter.hasNext() )
				aTarget.append("<").append(insertIter.next()).append("> ");
		}
	}

	public abstract DataStoreResultSet executeDataStoreQuery() throws com.lanritec.belvarex.pub.database.DatabaseException, SQLException;

	/**
	 *  ps method
	 *
	 *  @param aIndex			parameter index to be set
	 *  @param aByteArray		byte array for the parameter
	 *  @see java.sql.PreparedStatement#setBytes(int, byte[])
	 */
	public abstract void setBytes(int aIndex,byte[] aByteArray) throws SQLException;

	/**
	 *  Does nothing by default; subclasses may override.
	 */
	public void setFetchSize(int aSize) throws SQLException {

	}

	/**
	 * check query length for alerts
	 */
    protected void checkQueryLengthForAlert() {
        // if query length is enabled, compare statement length to threshold
        if (gAlertDBQueryLengthEnabled) {
            // Both the setting and alert-level logging must be on; e.g. a 3000-character statement
            // with the default threshold of 2500 alerts, while one of exactly 2500 does not.
            if ( oLog.isAlertEnabled() ) {
                int queryLength = mSQL.length();
                if (queryLength > gAlertDBQueryLengthThreshold) {
                    // Compose a message for the alert
                    NumberFormat nf = NumberFormat.getInstance();
                    // Whole numbers with grouping, so 2500 prints as "2,500" in locales that group
                    // with commas.
                    nf.setMaximumFractionDigits(0);
                    nf.setGroupingUsed(true);
                    oLog.alert("PEGA0033", 
                    		StringUtils.concat(0, "Database statement length exceeded the defined threshold value of ",
                                nf.format(gAlertDBQueryLengthThreshold), " : ",
                                nf.format(queryLength), "\tSQL: ", mSQL),
                                queryLength, gAlertDBQueryLengthThreshold, null, null);
                }
            }
        }
    }

    protected void checkOperationTimeForAlert(String aOpName, double aTimeMS) {
        // The threshold is cast to long before comparing, dropping any fractional part, while the
        // time is compared as a double.
        if (aTimeMS > (long)DatabaseSettingsHolder.alertSettings.opTimeThreshold) {
            if (oLog.isAlertEnabled()) {
                // Compose a message for the alert
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(0);
                nf.setGroupingUsed(true);
                StringBuilder warning = StringBuilderFactory.acquire(4096)
                        .append(aOpName).append(" took more than the threshold of ")
                        .append((long)DatabaseSettingsHolder.alertSettings.opTimeThreshold).append(" ms: ")
                        .append(nf.format(aTimeMS)).append(" ms")
                        .append("\tSQL: ").append(mSQL);
                // Insert values are appended only when DatabaseImpl.suppressInserts() is false.
                if ( !DatabaseImpl.suppressInserts() ) {
                    warning.append("\tinserts: ");
                    dumpInserts(warning);
                }
                oLog.alert("PEGA0005", StringBuilderFactory.exchangeForString(warning), (long)aTimeMS, DatabaseSettingsHolder.alertSettings.opTimeThreshold, null, null);
            }

            // Log PAL stat
            if ( mThread != null ) {
                IPAL pal = (IPAL)mThread.getPAL();
                ((PALCount)pal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getOpExceedingThresholdCount())).increment();
            }
        }
    }
}
