/*
 * Builds and describes one SQL list query from settings on a clipboard list page, for engine code
 * that runs the query and packages the rows. The constructor normalizes the SQL text and hands it
 * to a subclass's parseAndSetValues. That method reports what it found through the protected
 * setters, and the constructor then binds input values, picks the class or database name to
 * connect to, and works out pagination limits. After construction most state is final and is read
 * through the interface getters and the packager factories. The mutable members are the blob-skip
 * flag, the read-only-user flag, the override database name and the total-count timing.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.InternalListSpecification;
import com.lanritec.belvarex.data.external.access.ListInformationAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.database.RowSetPackager;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class ReportDefinitionListSpecification implements
		InternalListSpecification {

	private static final String VERSION = ModuleVersion.register("$Id: ReportDefinitionListSpecification.java 204240 2016-07-20 05:14:20Z exampleuser $"); //$NON-NLS-1$

	/**
	 * One shared counter array, built once when the class loads, returned by getPALCounters for
	 * every instance.
	 */
	private static final PALStatistic[] oPALCounters = {PREngineProvider
			.getMon().getPALStatFinder().getRDBIOCount() };

	protected static final LogHelper oLog = new LogHelper(
			ReportDefinitionListSpecification.class);

	protected final EngineDatabase mDB;

	/**
	 * Exactly one of mConnectClass and mConnectDBName is non-null: the class when the parsed SQL
	 * named no database, otherwise the database name.
	 */
	private final ClassDefinition mConnectClass;
	private final ClassDefinition mBestClass;
	protected final String mConnectDBName;

	/**
	 * The SQL text returned by parseAndSetValues, and the query the list actually runs through
	 * getQuery.
	 */
	private final String mPostSQL;

	/**
	 * Insert descriptors in the order the subclass supplied them, with input values already
	 * resolved; mInsertColumns holds their columns at matching positions.
	 */
	protected final List mInsertVals;

	/**
	 * 1-based record number of the last row handed back to the caller, or 0 when no limit applies;
	 * see calculateLastResultToReturn.
	 */
	private final int mLastResultToReturn;
	/**
	 * Row limit passed to the database read, which may be one past the last returned row so the
	 * reader can tell whether more rows follow; 0 means no limit.
	 */
	private final int mMaxResultsToRead;
	private final boolean mExpectMultipleResultSets;

	private final ClipboardPage mMsgPage;
	protected final ClipboardPage mListPage;

	private final boolean mUseLightweightList;
	private final boolean mUseVirtualList;
	protected final boolean mUseReportsDb;
	private final String mForcedDbName;
	private final boolean mTrackChanges;

	private boolean mSkipBlobColumn = false;

	protected final List mInsertColumns = new ArrayList();

	private final int mFirstResultIdx;
	private final boolean mGetTotalResultCount;
	/**
	 * Holds -1 until setTotalResultCountTime records how long the total-count step took.
	 */
	private double mGetTotalResultCountTime;

	private final int mPageSize;
	private final int mPageIndex;
	private final int mRequestedResultCount;

	private final boolean mIsRuleResolved;
	private final String mRuleResolveOnApp;
	private final String mRuleResolveOnAppVer;

	private final int mListQueryTimeoutInterval;

	/**
	 * The next five fields are set only by the protected setters while parseAndSetValues runs, and
	 * the constructor reads them straight after that call.
	 */
	private boolean isMultiSet;
	private String msgPageName;
	private String dbName;
	private List insertProperties;
	private ClassDefinitionImpl bestClassValue;

	private final int mStartIndex;

	private final int mRowCount;

	private List<PerformanceQueries> pQueriesList;

	private boolean useReadOnlyUser = false;
	private String overrideDbName = null;
    
	public ReportDefinitionListSpecification(String aSQL,
			ClipboardPage aListPage, Database aDB) throws DatabaseException {
		this(aSQL, aListPage, aDB, false, false, null);
	}

	ReportDefinitionListSpecification(String aSQL, ClipboardPage aListPage,
			Database aDB, boolean disableMT) throws DatabaseException {
		this(aSQL, aListPage, aDB, disableMT, false, null);
	}

	ReportDefinitionListSpecification(String aSQL, ClipboardPage aListPage,
			Database aDB, boolean disableMT, boolean disableRowLevelSecurity)
			throws DatabaseException {
		this(aSQL, aListPage, aDB, disableMT, disableRowLevelSecurity, null);
	}

	ReportDefinitionListSpecification(String aSQL, ClipboardPage aListPage,
			Database aDB, boolean disableMT, boolean disableRowLevelSecurity,
			ISQLSelectQueryCreator aSQLQueryCreator) throws DatabaseException {
		this(aSQL, aListPage, aDB, disableMT, disableRowLevelSecurity,
				aSQLQueryCreator, null);
	}

	ReportDefinitionListSpecification(String aSQL, ClipboardPage aListPage,
			Database aDB, boolean disableMT, boolean disableRowLevelSecurity,
			ISQLSelectQueryCreator sqlQueryCreator, ParameterPage aParamPage)
			throws DatabaseException {
		// Removes results left on the page by an earlier run before any new settings are read, so
		// stale rows and counts never survive into this query.
		mDB = (EngineDatabase) aDB;
		mListPage = aListPage;
		aListPage.remove("pxResults"); //$NON-NLS-1$
		aListPage.remove("pxLightweightResults"); //$NON-NLS-1$
		aListPage.remove("pxResultCount"); //$NON-NLS-1$
		mUseLightweightList = StringUtils.interpretBoolean(mListPage
				.getString("pyReturnLightweightResults")); //$NON-NLS-1$
		mUseReportsDb = StringUtils.interpretBoolean(mListPage
				.getString("pyUseReportsDatabase")); //$NON-NLS-1$
		mForcedDbName = mListPage
				.getString("pyForceDBName"); //$NON-NLS-1$
		mTrackChanges = StringUtils.interpretBoolean(mListPage
				.getString("pyApplyDeclarativesForRDB")); //$NON-NLS-1$

		mIsRuleResolved = StringUtils.interpretBoolean(mListPage
				.getString("pyRuleResolveResults")); //$NON-NLS-1$
		mRuleResolveOnApp = mListPage
				.getString("pyResolveOnApp"); //$NON-NLS-1$
		mRuleResolveOnAppVer = mListPage
				.getString("pyResolveOnAppVer"); //$NON-NLS-1$

		mListQueryTimeoutInterval = mListPage
				.getInteger("pyQueryTimeoutInterval"); //$NON-NLS-1$

		// Flattens line breaks and escapes backslashes before the SQL reaches the subclass parser.
		aSQL = parseQuery(aSQL);

		// see if there's a class specification on the list page. Do this
		// before
		// we parse the SQL so we can pass a ClassDefinition (potentially) to
		// the
		// parser/value filler-inner
		ClipboardPage listPage = aListPage;
		ClipboardProperty classInSpec = listPage
				.getIfPresent("pyObjClass"); //$NON-NLS-1$
		EngineClassDefinition.I queryClass = null;
		if (classInSpec != null) {
			queryClass = DataProviderBridge.get()
					.getClass(classInSpec.getStringValue());

			if (queryClass == null) {
				oLog.error(
						"The class specified on the list page for RDBExecute is invalid: %s", //$NON-NLS-1$
						classInSpec.getStringValue());
				throw new BadInputException(
						"The class specified on the list page for RDBExecute is invalid: " + classInSpec.getStringValue()); //$NON-NLS-1$
			}
		}

		// Prepare the SQL string
		mPostSQL = parseAndSetValues(aSQL, disableMT, disableRowLevelSecurity,
				queryClass, sqlQueryCreator);

		// A mapped virtual list is used only for a single result set with full, not lightweight,
		// results.
		if (mListPage.containsKey("pyMapping") //$NON-NLS-1$
				&& !isMultiSet && !mUseLightweightList) {
			mUseVirtualList = true;
		} else {
			mUseVirtualList = false;
		}

		// create msgpage
		if (msgPageName == null) {
			// msgPageName is whatever parseAndSetValues passed to setMsgPageName; if it passed
			// nothing, errors and SQL text are written to the list page itself.
			mMsgPage = aListPage;
		} else {
			mMsgPage = mDB.getThread().getPage(msgPageName);
		}
		// clear the old message page variables
		clearRDBMsgPage(mMsgPage);

		// Pre- and post-parse SQL are written after the message page is cleared, so they are the
		// only SQL fields left on it.
		boolean showSQLInListPage = mDB.getPrePostSQLVisibility();
		if (showSQLInListPage) {
			mMsgPage.putString(
					"pxSQLStatementPre", aSQL); //$NON-NLS-1$
			mMsgPage.putString(
					"pxSQLStatementPost", //$NON-NLS-1$
					mPostSQL);
		}

		// A database name from the parsed SQL wins over any class. Without one, the pyObjClass
		// lookup is the only source, and its absence fails here.
		if (dbName == null) {
			// then it's not set... use class spec'd elsewhere
			if (queryClass == null) {
				oLog.error("There is no table or class directive in the user SQL, and no class specified on the list page."); //$NON-NLS-1$
				DatabaseImpl
						.reportErrorOnMsgPage(
								mMsgPage,
								"There is no table or class directive in the user SQL, and no class specified on the list page.", //$NON-NLS-1$
								null);
				throw new BadInputException(
						"there is no table or class directive in the user SQL, and no class specified on the list page"); //$NON-NLS-1$
			}
			// remember the stored class.
			mConnectClass = queryClass;
			mConnectDBName = null;
		} else {
			mConnectClass = null;
			mConnectDBName = dbName;
		}

		// insertProperties must be set to a non-null list during parseAndSetValues, because its
		// size is read here without a null check.
		mInsertVals = new ArrayList(insertProperties.size());
		Iterator insertIter = insertProperties.iterator();
		while (insertIter.hasNext()) {
			PreparedStatementInsert insert = (PreparedStatementInsert) insertIter
					.next();
			// Only input and in-out parameters get a value bound here; other types are kept as
			// they came from the parser.
			if (insert.getType() == PreparedStatementInsert.Type.oIn
					|| insert.getType() == PreparedStatementInsert.Type.oInOut) {
				String reference = insert.getProperty();
				// Each input value comes from the first matching case: the requestor's tenant
				// hash, then a "Param." reference read from the parameter page, then a property
				// reference resolved against the list page. With no reference, the descriptor's
				// value is left as it was.
				if (insert.isTenantIdHash()) {
					insert.setVal(mDB.getThread().getRequestor()
							.getTenantIDHash());
				} else if (aParamPage != null && reference != null
						&& reference.startsWith("Param.")) { //$NON-NLS-1$
					// Strips the six-character "Param." prefix, so "Param.CustomerID" looks up
					// "CustomerID" on the parameter page.
					String subReference = reference.substring(6);
					String valueFromParameterPage = aParamPage.getString(subReference);
					insert.setVal(valueFromParameterPage);
				} else if (reference != null) {
					insert.setVal(mDB.getRDBProperty(reference, mListPage)
							.getStringValue());
				}
			}
			mInsertVals.add(insert);
			mInsertColumns.add(insert.getColumn());
		}
		// Must be set before the pagination steps below, because calculatePageIndex checks it to
		// reject paging with multiple result sets.
		mExpectMultipleResultSets = isMultiSet;

		//
		// handle pagination
		//

		mRequestedResultCount = calculateRequestedResultCount(aListPage);
		// These steps depend on their order. Page size reads mPageIndex, the row count checks
		// against mFirstResultIdx, and both limit calculations read every value set before them.
		mPageIndex = calculatePageIndex(listPage);
		mPageSize = calculatePageSize(listPage, mRequestedResultCount);
		mStartIndex = calculateStartIndex(listPage);
		boolean getTotalResultCount = false;
		getTotalResultCount = StringUtils.interpretBoolean(listPage
				.getString("pyReturnTotalResultCount")); //$NON-NLS-1$
		mGetTotalResultCount = getTotalResultCount;
		mGetTotalResultCountTime = -1;

		int firstRow;
		// firstRow is 1-based. With page index 3, page size 10 and the default start index 1, it
		// is 10 * 2 + 1 = 21. Without paging it is the start index, or 1 when that was given as 0.
		if (mStartIndex > 0) {
			// Start index starts from 1
			firstRow = (mPageIndex > 0 ? mPageSize * (mPageIndex - 1)
					+ mStartIndex : mStartIndex);
		} else {
			firstRow = (mPageIndex > 0 ? (mPageSize * (mPageIndex - 1)) + 1
					: 1);
		}
		mFirstResultIdx = firstRow;
		mRowCount = calculateRowCount(listPage);
		ClipboardProperty sqlCameFromWhatProperty = listPage
				.getIfPresent("pySQLSourcePropertyName"); //$NON-NLS-1$
		// The database read limit applies only to browse SQL or when the page does not name its
		// SQL source property; any other source reads without a limit (0).
		if (sqlCameFromWhatProperty == null
				|| "pyBrowseSQL".equals(sqlCameFromWhatProperty.getStringValue())) { //$NON-NLS-1$
			mMaxResultsToRead = calculateMaxResultsToReadFromDB();
		} else {
			mMaxResultsToRead = 0;
		}
		int lastResultToReturn = calculateLastResultToReturn();
		mLastResultToReturn = lastResultToReturn;

		// Copies whatever parseAndSetValues passed to setBestClassValue; null if it passed
		// nothing.
		mBestClass = bestClassValue;

		// Runs last, so performance queries are built only once parsing and validation have
		// succeeded.
		preparePerformanceQueries(aListPage);
	}

	/**
	 * Subclasses parse the normalized SQL and return the SQL to run. They must report their
	 * findings through setInsertProperties, and where they apply, setDbName, setMsgPageName,
	 * setMultiSet and setBestClassValue.
	 */
	protected abstract String parseAndSetValues(String aSQL,
			boolean disableMT, boolean disableRowLevelSecurity,
			EngineClassDefinition.I queryClass,
			ISQLSelectQueryCreator sqlQueryCreator) throws DatabaseException;

	/**
	 * Validate the start index from aListPage, if not defined defaulted to 1
	 */
	private int calculateStartIndex(ClipboardPage aListPage)
			throws BadInputException {
		int startIndex = 1;
		String requestedStartIndex = aListPage
				.getString("pyStartIndex"); //$NON-NLS-1$
		// An empty value keeps the default of 1. A negative or non-numeric value is rejected,
		// while 0 is accepted.
		if (requestedStartIndex.length() > 0) {
			try {
				startIndex = Integer.parseInt(requestedStartIndex);
				if (startIndex < 0) {
					throw new BadInputException(
							null,
							"pzDatabaseBadInputBadStartIndex", new String[] { requestedStartIndex }, 30, //$NON-NLS-1$
							null, null);
				}
			} catch (NumberFormatException ex) {
				throw new BadInputException(null, "pzDatabaseBadInputBadStartIndex", new String[] { requestedStartIndex }, //$NON-NLS-1$
						30, null, null);
			}
		}

		return startIndex;
	}

	/**
	 * Validate the row count from aListPage, if not defined defaulted to 0
	 */
	private int calculateRowCount(ClipboardPage aListPage)
			throws BadInputException {
		int rowCount = 0;
		String requestedRowCount = aListPage
				.getString("pyRowCount"); //$NON-NLS-1$
		// Besides being non-negative, the rows requested from the first result must fit within the
		// requested result count. With first result 1 and a maximum of 50, a row count of 60 fails
		// because 60 + 1 - 1 > 50.
		if (requestedRowCount.length() > 0) {
			try {
				rowCount = Integer.parseInt(requestedRowCount);
				if (rowCount < 0) {
					throw new BadInputException(
							null,
							"pzDatabaseBadInputBadRowCount", new String[] { requestedRowCount }, 30, //$NON-NLS-1$
							null, null);
				}
				if (rowCount + mFirstResultIdx - 1 > mRequestedResultCount) {
					throw new BadInputException(
							null,
							"pzDatabaseBadInputBadRowCount", new String[] { requestedRowCount }, 30, //$NON-NLS-1$
							null, null);
				}
			} catch (NumberFormatException ex) {
				throw new BadInputException(null, "pzDatabase-BadInput-BadRowCount", //$NON-NLS-1$
						new String[] { requestedRowCount },
						30, null, null);
			}
		}

		return rowCount;
	}

	/**
	 * The property is absent: 50. An empty string: 0, meaning every row. A negative or unparseable
	 * value: a warning, then 50.
	 */
	private int calculateRequestedResultCount(ClipboardPage aListPage) {
		int requestedResultCount = 50;
		ClipboardProperty maxResultCountProperty = aListPage
				.getIfPresent("pyMaxRecords"); //$NON-NLS-1$
		if (maxResultCountProperty != null) {
			String maxResultVal = maxResultCountProperty.getStringValue();
			if (maxResultVal.length() == 0) {
				requestedResultCount = 0; // empty string: get all rows
			} else {
				try {
					requestedResultCount = Integer.parseInt(maxResultVal);
					if (requestedResultCount < 0) {
						// db list doesn't allow negative result count
						oLog.warn("The \"result count\" property (pxResultCount) on the list specification page is negative: \"" //$NON-NLS-1$
								+ maxResultVal
								+ "\"; assuming a maximum result count of " //$NON-NLS-1$
								+ 50 + "."); //$NON-NLS-1$
						requestedResultCount = 50;
					}
				} catch (NumberFormatException ex) {
					oLog.warn("The \"result count\" property (pxResultCount) on the list specification page is invalid: \"" + maxResultVal + "\"; assuming a maximum result count of " + 50 + ".", ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					requestedResultCount = 50;
				}
			}
		}
		return requestedResultCount;
	}

	/**
	 * Validate the page index from aListPage, if not defined defaulted to 0.
	 * Paging is not allowed when multiple result sets are expected.
	 */
	private int calculatePageIndex(ClipboardPage aListPage)
			throws BadInputException {
		int pageIndex = 0;
		String requestedPageIndex = aListPage
				.getString("pyPageIndex"); //$NON-NLS-1$
		// An empty value means no paging (0). A positive index combined with multiple result sets
		// is rejected, as is any negative or non-numeric value.
		if (requestedPageIndex.length() > 0) {
			try {
				pageIndex = Integer.parseInt(requestedPageIndex);
				if (pageIndex < 0) {
					throw new BadInputException(
							null,
							"Database-BadInput-BadPageIndex", new String[] { requestedPageIndex }, 30, //$NON-NLS-1$
							null, null);
				} else if (pageIndex > 0 && mExpectMultipleResultSets) {
					throw new BadInputException(null,
							"Database-BadInput-NoMultisetWithPaging", null, //$NON-NLS-1$
							30, null, null);
				}
			} catch (NumberFormatException ex) {
				throw new BadInputException(null,
						"Database-BadInput-BadPageIndex", new String[] { requestedPageIndex }, //$NON-NLS-1$
						30, null, null);
			}
		}
		return pageIndex;
	}

	/**
	 * A page size is read only when paging is on. It must then be present, positive and, unless
	 * every row was requested, no larger than the requested result count. For example, size 100
	 * with a maximum of 50 fails.
	 */
	private int calculatePageSize(ClipboardPage aListPage,
			int aRequestedResultCount) throws BadInputException {
		int pageSize = 0;
		if (mPageIndex > 0) {
			// For pagination the page size is required
			String requestedPageSize = aListPage
					.getString("pyPageSize"); //$NON-NLS-1$
			if (requestedPageSize.length() > 0) {
				try {
					pageSize = Integer.parseInt(requestedPageSize);
					if (pageSize <= 0) {
						throw new BadInputException(
								null,
								"Database-BadInput-BadPageSize", new String[] { requestedPageSize }, 30, //$NON-NLS-1$
								null, null);
					}
				} catch (NumberFormatException ex) {
					throw new BadInputException(null,
							"Database-BadInput-BadPageSize", new String[] { requestedPageSize }, //$NON-NLS-1$
							30, null, null);
				}

				if (aRequestedResultCount != 0
						&& pageSize > aRequestedResultCount) {
					throw new BadInputException(null,
							"Database-BadInput-BadPageSize", new String[] { requestedPageSize }, //$NON-NLS-1$
							30, null, null);
				}
			} else {
				throw new BadInputException(null,
						"Database-BadInput-BadPageSize", new String[] { requestedPageSize }, //$NON-NLS-1$
						30, null, null);
			}
		}

		return pageSize;
	}

	/**
	 * last result to return is the record number of the last record in the
	 * result set to be returned.
	 */
	private int calculateLastResultToReturn() {
		int lastResultToReturn = 0;
		// With paging, the last row is the end of the page, capped by the row-count window or by
		// the requested count. Page 3 of size 10 starting at 21 ends at 30; with a maximum of 25
		// it ends at 25.
		if (mPageSize > 0) {
			lastResultToReturn = mFirstResultIdx + mPageSize - 1;
			if (mRowCount > 0
					&& lastResultToReturn > mStartIndex + mRowCount - 1) {
				lastResultToReturn = mStartIndex + mRowCount - 1;
			} else if (mRowCount == 0 && mRequestedResultCount > 0
					&& lastResultToReturn > mRequestedResultCount) {
				// Make sure the last record to return is not beyond the total
				// requested result count
				lastResultToReturn = mRequestedResultCount;
			}
		} else {
			// Without paging the cap is the requested count, unless a row count gives an earlier
			// end. Start 5 with 10 rows and a maximum of 50 ends at 14; a maximum of 0 returns 0,
			// with no limit.
			if (mRowCount > 0
					&& mRequestedResultCount > mStartIndex + mRowCount - 1) {
				lastResultToReturn = mStartIndex + mRowCount - 1;
			} else {
				lastResultToReturn = mRequestedResultCount;
			}
		}
		return lastResultToReturn;
	}

	/**
	 * calculate how many rows to read from the database -get this from looking
	 * at how many pages we want to produce
	 */
	private int calculateMaxResultsToReadFromDB() {
		// How many extra rows should we read from the database to determine if
		// there
		// are more rows to follow (in addition to the last result we want to
		// return).
		final int EXTRA_ROWS_TO_READ_SO_WE_CAN_DETERMINE_IF_THERE_ARE_MORE_ROWS = 1;

		int maxResultsToRead = 0;
		// Without paging the read goes one row past the last returned row. Start 5 with 10 rows
		// reads 15, and a maximum of 50 reads 51, so the caller can detect more rows. A maximum of
		// 0 leaves the read unlimited.
		if (mPageIndex == 0) {
			if (mRowCount > 0) {
				maxResultsToRead = mStartIndex + mRowCount;
			} else if (mRequestedResultCount > 0) {
				// The Integer.MAX_VALUE guard stops the extra row from overflowing to a negative
				// limit.
				if (mRequestedResultCount < Integer.MAX_VALUE) {
					maxResultsToRead = mRequestedResultCount
							+ EXTRA_ROWS_TO_READ_SO_WE_CAN_DETERMINE_IF_THERE_ARE_MORE_ROWS;
				} else {
					maxResultsToRead = mRequestedResultCount;
					oLog.infoForced("Requested result count is equal to the MAX VALUE of an Integer");
				}
			}
		} else {
			// When a total count is wanted with paging, the read limit ignores the page bounds and
			// covers the whole requested window plus one row, as in the unpaged case.
			if (mGetTotalResultCount) {
				if (mRowCount > 0) {
					maxResultsToRead = mStartIndex + mRowCount;
				} else if (mRequestedResultCount > 0) {
					if (mRequestedResultCount < Integer.MAX_VALUE) {
						maxResultsToRead = mRequestedResultCount + 1;
					} else {
						maxResultsToRead = mRequestedResultCount;
						oLog.infoForced("Requested result count is equal to the MAX VALUE of an Integer");
					}
				}
			} else {
				// Paging without a total count reads exactly up to the last row of the page,
				// capped like calculateLastResultToReturn, with no extra look-ahead row.
				maxResultsToRead = mFirstResultIdx + mPageSize - 1;
				// Make sure not to read the rows after the last requested row
				if (mRowCount > 0
						&& maxResultsToRead > mStartIndex + mRowCount - 1) {
					maxResultsToRead = mStartIndex + mRowCount - 1;
				} else if (mRowCount == 0 && mRequestedResultCount > 0
						&& maxResultsToRead > mRequestedResultCount) {
					// do not read beyond the requested result count
					maxResultsToRead = mRequestedResultCount;
				}
			}
		}
		return maxResultsToRead;
	}

	@Override
	public ClassDefinition getInstanceClass() {
		return mConnectClass;
	}

	@Override
	public String getDBName() {
		return mConnectDBName;
	}

	@Override
	public Iterator getOutputProperties() {
		// Gathers the distinct, non-empty field names from the pyLines entries of the pyListDef
		// page. A HashSet is used, so duplicates collapse and the order is not kept. Returns null
		// when the page has no pyListDef.
		ClipboardProperty listDefProperty = mListPage.getIfPresent("pyListDef"); //$NON-NLS-1$
		if (listDefProperty != null) {
			ClipboardPage listDefPage = listDefProperty.getPageValue();
			ClipboardProperty listProperties = listDefPage
					.getProperty("pyLines"); //$NON-NLS-1$
			Iterator propertyIter = listProperties.iterator();
			HashSet hs = new HashSet();
			while (propertyIter.hasNext()) {
				ClipboardPage propertyPage = ((ClipboardProperty) propertyIter
						.next()).getPageValue();
				String qualifiedPropertyName = propertyPage
						.getString("pyLinesFieldName"); //$NON-NLS-1$
				if (!qualifiedPropertyName.equals("")) { //$NON-NLS-1$
					hs.add(qualifiedPropertyName);
				}
			}
			return hs.iterator();
		} else {
			return null;
		}
	}

	public int getIndexOfLastResultToReturn() {
		return mLastResultToReturn;
	}

	@Override
	public int getMaxRowsFromDB(ListInformationAPI.I aListInfo) {
		return mMaxResultsToRead;
	}

	@Override
	public boolean checkSecurity() {
		return false;
	}

	@Override
	public List getQueryConditionColumnList(ListInformationAPI.I aListInfo)
			throws DatabaseException {
		// Returns the live column list built in the constructor, in the same order as the insert
		// descriptors.
		return mInsertColumns;
	}

	@Override
	public String getBlobNeedColumnsMessage() {
		return null;
	}

	@Override
	public String getQuery(ListInformationAPI.I aListInfo)
			throws DatabaseException {
		((ListInformation) aListInfo).mQuery = mPostSQL;
		return mPostSQL;
	}

	@Override
	public List getQueryInserts(ListInformationAPI.I aListInfo)
			throws DatabaseException {
		((ListInformation) aListInfo).mQueryInserts = mInsertVals;
		return mInsertVals;
	}

	/**
	 * Clears the SQL text and the error, SQL code and vendor fields from a previous run, so no
	 * stale diagnostics stay on the message page.
	 */
	private static void clearRDBMsgPage(ClipboardPage aMsgPage) {
		aMsgPage.remove("pxSQLStatementPre"); //$NON-NLS-1$
		aMsgPage.remove("pxSQLStatementPost"); //$NON-NLS-1$
		aMsgPage.remove("pxRDBError"); //$NON-NLS-1$
		aMsgPage.remove("pxRDBSQLCode"); //$NON-NLS-1$
		aMsgPage.remove("pxRDBSQLVendorError1"); //$NON-NLS-1$
		aMsgPage.remove("pxRDBSQLVendorError2"); //$NON-NLS-1$
		aMsgPage.remove("pxRDBSQLVendorMessage1"); //$NON-NLS-1$
		aMsgPage.remove("pxRDBSQLVendorMessage2"); //$NON-NLS-1$
	}

	@Override
	public PALStatistic getPALTimer() {
		return PREngineProvider.getMon().getPALStatFinder().getRDBIOElapsed();
	}

	@Override
	public PALStatistic[] getPALCounters() {
		return oPALCounters;
	}

	boolean expectMultipleResultSets() {
		return mExpectMultipleResultSets;
	}

	public RDBPageResultPackager getRDBPageResultPackager()
			throws DatabaseException {
		return new RDBPageResultPackager(this, mListPage, mDB);
	}

	@Override
	public ClassDefinition getResultClass() {
		return mBestClass;
	}

	ClipboardPage getMsgPage() {
		return mMsgPage;
	}

	@Override
	public boolean useLightweightList() {
		return mUseLightweightList;
	}

	@Override
	public void addDBTraceEvent() {
	}

	Collection getInserts() {
		return mInsertVals;
	}

	@Override
	public DatabaseTable getTable() {
		DataStoreTable qDBStore = null;
		// A storage table is looked up only for SQLListSpecImpl instances, by name from the
		// connect class. Any failure, including a null connect class when a database name was
		// used, is logged and yields null.
		if (this instanceof SQLListSpecImpl) {
			try {
				ClassDefinitionImpl specifiedClass = (ClassDefinitionImpl) DataProviderBridge
						.get().getClass(mConnectClass.getName());
				qDBStore = (DataStoreTable) specifiedClass.getDBStorage(mDB);
				return qDBStore;
			} catch (Exception Ex) {
				oLog.warn("Could not connect to DB to retrieve Datastore Table.");
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public String getSQLOperation() {
		return DatabasePreparedStatementImpl.sSQLSelect;
	}

	@Override
	public PALCount getListCounter(int aCounterType) {
		// No thread means no statistics, so null is returned.
		PRThread prThread = mDB.getThread();
		if (prThread == null) {
			return null;
		} else {
			// Counter types 0 and 1 select the with-stream statistic; every other value selects
			// the without-stream statistic.
			if (aCounterType != 1 && aCounterType != 0) {
				return (PALCount) ((IPAL) prThread.getPAL())
						.getStatVal(PREngineProvider.getMon()
								.getPALStatFinder().getRDBWithoutStreamCount());
			} else {
				return (PALCount) ((IPAL) prThread.getPAL())
						.getStatVal(PREngineProvider.getMon()
								.getPALStatFinder().getRDBWithStreamCount());
			}
		}
	}

	@Override
	public PALCount getResultCounter(int aCounterType) {
		PRThread prThread = mDB.getThread();
		if (prThread == null) {
			return null;
		} else {
			// Same type split as getListCounter, but for row-level counters.
			if (aCounterType != 1 && aCounterType != 0) {
				return (PALCount) ((IPAL) prThread.getPAL())
						.getStatVal(PREngineProvider.getMon()
								.getPALStatFinder()
								.getRDBRowWithoutStreamCount());
			} else {
				return (PALCount) ((IPAL) prThread.getPAL())
						.getStatVal(PREngineProvider.getMon()
								.getPALStatFinder().getRDBRowWithStreamCount());
			}
		}
	}

	@Override
	public boolean trackChanges() {
		return mTrackChanges;
	}

	public int getFirstResultIdx() {
		return mFirstResultIdx;
	}

	@Override
	public boolean jumpToArbitraryResult() {
		// True when results must start past the first row or when a total count has to be
		// computed.
		return (mFirstResultIdx > 1 || mGetTotalResultCount);
	}

	boolean findTotalResultCount() {
		return mGetTotalResultCount;
	}

	double getTotalResultCountTime() {
		return mGetTotalResultCountTime;
	}

	void setTotalResultCountTime(double totalResultCountTime) {
		mGetTotalResultCountTime = totalResultCountTime;
	}

	int getPageSize() {
		return mPageSize;
	}

	int getPageIndex() {
		return mPageIndex;
	}

	int getRequestedResultCount() {
		return mRequestedResultCount;
	}

	@Override
	public boolean isVirtualList() {
		return mUseVirtualList;
	}

	@Override
	public boolean readStreamAndColumns() {
		return mListPage.getBoolean("pzReadBothStreamAndColumns"); //$NON-NLS-1$
	}

	public boolean useReportsDb() {
		return mUseReportsDb;
	}

	public String getForcedDbName() {
		return mForcedDbName;
	}

	@Override
	public int getQueryTimeoutInterval() {
		return mListQueryTimeoutInterval;
	}

	@Override
	public List getPostQueryConditionList(ListInformationAPI.I aListInfo)
			throws DatabaseException {
		return Collections.EMPTY_LIST;
	}

	/**
	 * Replaces line breaks with single spaces and escapes backslashes that
	 * are not followed by a brace.
	 */
	private static String parseQuery(String aSQL) {
		// Each CR or LF becomes one space, so a CRLF pair becomes two spaces. Each backslash that
		// replaceBackslash approves is written as four backslash characters; every other character
		// is copied unchanged.
		StringBuilder strippedQuery = StringBuilderFactory.acquire(aSQL
				.length());
		for (int i = 0; i < aSQL.length(); i++) {
			char thisChar = aSQL.charAt(i);
			if (thisChar == '\n' || thisChar == '\r') {
				strippedQuery.append(" "); //$NON-NLS-1$
			} else if ((thisChar == '\\')
					&& (replaceBackslash(i, aSQL.length(), aSQL))) {
				strippedQuery.append("\\\\\\\\"); //$NON-NLS-1$
			} else {
				strippedQuery.append(thisChar);
			}
		}
		return StringBuilderFactory.exchangeForString(strippedQuery);
	}

	private static boolean replaceBackslash(int index, int length, String sql) {
		// A backslash with a following character is kept as it is only when that character is a
		// brace. A trailing backslash at the end of the string is always replaced.
		if (index <= (length - 2)) {
			char nextChar = sql.charAt(index + 1);
			if (nextChar == '{' || nextChar == '}') {
				// a backslash before a brace is left as is
				return false;
			}
		}

		return true;
	}

	public ResultSetPackager getResultSetPackager() {
		return new ResultSetPackagerImpl(this, mListPage, mDB);
	}

	public RowSetPackager getRowSetPackager() {
		return new RowSetPackagerImpl(this, mListPage, mDB);
	}

	public ResultIteratorResultPackager getResultIteratorResultPackager() {
		return new ResultIteratorResultPackagerImpl(this, mDB, false);
	}

	public RDBSoftPageResultPackagerImpl getRDBSoftPageResultPackager(
			ClipboardProperty aMappings) throws DatabaseException {
		return new RDBSoftPageResultPackagerImpl(this, mListPage, aMappings, mDB);
	}

	protected void setBestClassValue(ClassDefinitionImpl aBestClassValue) {
		bestClassValue = aBestClassValue;
	}

	protected void setInsertProperties(List aInsertProperties) {
		insertProperties = aInsertProperties;
	}

	protected void setDbName(String aDbName) {
		dbName = aDbName;
	}

	protected void setMsgPageName(String aMsgPageName) {
		msgPageName = aMsgPageName;
	}

	protected void setMultiSet(boolean aIsMultiSet) {
		isMultiSet = aIsMultiSet;
	}

	public int getStartIndex() {
		return mStartIndex;
	}

	public List<PerformanceQueries> getPerforamceQueries() {
		return pQueriesList;
	}

	private void preparePerformanceQueries(ClipboardPage aListPage)
			throws DatabaseException {
		ClipboardProperty performanceSettingProperty = aListPage
				.getProperty("pzPerformanceSettings"); //$NON-NLS-1$
		// The list is always created, so getPerforamceQueries never returns null once construction
		// succeeds, even when there are no settings.
		pQueriesList = new LinkedList<PerformanceQueries>();
		int size = performanceSettingProperty.size();
		if (size > 0) {
			// Database information and the SQL generator come from the base connection's database,
			// and are fetched only when at least one setting exists.
			DatabaseInformation dbInfo = mDB
					.getDBInfo(((JdbcConnectionManager) DataProviderBridge
							.get().getConnectionManager(true, true, null))
							.getBaseDBName());
			SQLGenerator stmtGenerator = SQLSelector
					.getSQLGenerator((DatabaseInformationImpl) dbInfo);
			// Settings are read with 1-based indexes; settings for which the generator returns
			// null are dropped.
			for (int i = 1; i <= size; i++) {
				String settings = performanceSettingProperty.getStringValue(i);
				PerformanceQueries pQueries = stmtGenerator
						.generatePerformanceQueries(settings);
				if (pQueries != null)
					pQueriesList.add(pQueries);
			}
		}
	}

	public boolean isBlobColumnSkipped() {
		return mSkipBlobColumn;

	}

	public void setBlobColumnSkipped(boolean read) {
		mSkipBlobColumn = read;

	}

	public void setAsReadOnlyUser() {
		useReadOnlyUser = true;

	}

	@Override
	public String getOverrideDbName() {
		return overrideDbName;
	}

	public void setOverrideDbName(String aOverrideDbName) {
		overrideDbName = aOverrideDbName;
	}

	@Override
	public boolean runAsReadOnlyUser() {
		return useReadOnlyUser;
	}

}
