package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListInformationAPI;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DataStoreResultPageIterator;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSet;
import com.lanritec.belvarex.data.internal.store.DataStoreRowSet;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.data.internal.store.DatabaseCallableStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseConfigurationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.Transaction;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.data.internal.store.rdbms.ResultPageIteratorImpl;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;

/**
 * Package up the results from a RDB query.
 */
public class RDBPageResultPackager implements InternalResultPackager {
	private static final String VERSION = ModuleVersion.register("$Id: RDBPageResultPackager.java 204240 2016-07-20 05:14:20Z devuser $");

	private static final LogHelper oLog = new LogHelper(RDBPageResultPackager.class);

	protected int mResultCount = 0;
	protected int mResultRowsReturned = 0;
	protected final ReportDefinitionListSpecification mListSpec;
	protected final ClipboardPage mListPage;
	protected final EngineDatabase mDB;
	protected DataStorePreparedStatement mStmt = null;
	protected DataStoreResultSet mResultSet = null;

	//Row set
	protected DataStoreRowSet mRowSet = null;

	protected DataStoreConnection mConnection = null;		// DB Connection

	protected String mDBName;

	protected int mTotalResultCount;
	protected boolean mAreMoreResults = false;
	private DatabaseConfigurationImpl dbConfig;
	
	private TraceUtils traceUtils = new TraceUtils();

	/**
	 * Create an object that will package up the results from the given prepared statement to a Code-Pega-List clipboard page
	 * @param aListSpec the specification associated with the data tap configuration being used
	 * @param aListPage a Code-Pega-List clipboard page--this is where the results will be added
	 * @param aDB the database object being used to create a connection
	 */
	public RDBPageResultPackager(ReportDefinitionListSpecification aListSpec, ClipboardPage aListPage, Database aDB) {
		mListSpec = aListSpec;
		mListPage = aListPage;
		mDB = (EngineDatabase) aDB;
	}

	/**
	 * Package up the results from the given statement into the page list associated with the result packager.
	 * @param aStmt the prepared statement to get the results from
	 * @param aListInfo the specification holding what scope the list should be run within. Used for caching list information.
	 * @throws DatabaseException
	 */
	public void packageDataStoreResults(DataStorePreparedStatement aStmt, ListInformationAPI.I aListInfo) throws DatabaseException {
		mStmt = aStmt;
		boolean suppressUpdateCountResults = false;
		boolean singleMultisetResultExpected = false;
		try {
			// examine the requestor page for properties that alter update counts
			if (mListSpec.expectMultipleResultSets()) {
				ClipboardProperty p = ThreadContainer.get().getRequestorPage().getIfPresent(".pyRDBSuppressUpdateCounts");
				if (p != null) {
					suppressUpdateCountResults = StringUtils.interpretBoolean(p.getStringValue());
				}
				p = ThreadContainer.get().getRequestorPage().getIfPresent(".pyRDBSingleMultisetResultSet");
				if (p != null) {
					singleMultisetResultExpected = StringUtils.interpretBoolean(p.getStringValue());
					// A single multiset result implies update counts are suppressed, so counts
					// interleaved with the rows never become separate Code-Pega-List entries.
					if (singleMultisetResultExpected) {
						suppressUpdateCountResults = true;
					}
				}
			}

			if (oLog.isDebugEnabled()) {
				oLog.debug("Packaging up results for query: " + mListSpec.getQuery(aListInfo));
				oLog.debug("Getting the first result from the prepared statement");
			}

			// Get the first result and handle it appropriately
			mResultSet = mStmt.getResultSet();
			if (mResultSet != null) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("This prepared statement has a result set");
				}
				// Implementing virtual page list and row set concept.
				if(mListSpec.isVirtualList() && aStmt instanceof DatabasePreparedStatementImpl){
					handleRowSet(aListInfo, singleMultisetResultExpected);
				}else{
					handleResultSet(mResultSet, aListInfo, singleMultisetResultExpected);
				}
			} else {
				// With no result set the first result is an update count, read through the
				// implementation class. A statement of another implementation would fail this
				// cast.
				int updateCount = ((DatabasePreparedStatementImpl) mStmt).getUpdateCount();
				if (!suppressUpdateCountResults) {
					if (oLog.isDebugEnabled()) {
						oLog.debug("This prepared statement has an update count");
					}
					handleResultCount(updateCount, aListInfo);
				} else {
					if (oLog.isDebugEnabled()) {
						oLog.debug("Code-Pega-List Result(1) for update count ignored, count was " + updateCount);
					}
				}
			}

			// After handling the first result, walk through any additional results and process as appropriate
			if (mListSpec.expectMultipleResultSets()) {
				// Keep going until we reach the last row to return (if specified) or until all the results are processed
				while ((mListSpec.getIndexOfLastResultToReturn() == 0 || mResultRowsReturned < mListSpec.getIndexOfLastResultToReturn())) {
					// greater than zero is update count, -1 is no more results
					if (((DatabasePreparedStatementImpl) mStmt).getMoreResults()) {
						if (oLog.isDebugEnabled()) {
							oLog.debug("There is another result set");
						}
						// Close the previous result set before fetching the next one, so only one
						// result set is open per statement. close() later closes whatever
						// mResultSet holds last.
						if (mResultSet != null) {
							mResultSet.close();
						}
						mResultSet = mStmt.getResultSet();
						handleResultSet(mResultSet, aListInfo, singleMultisetResultExpected);
					} else {
						int updateCount = ((DatabasePreparedStatementImpl) mStmt).getUpdateCount();
						if (updateCount != -1) {
							if (suppressUpdateCountResults) {
								if (oLog.isDebugEnabled()) {
									oLog.debug("Code-Pega-List Result(" + mResultRowsReturned + ") for update count ignored, count was " + updateCount);
								}
							} else {
								if (oLog.isDebugEnabled()) {
									oLog.debug("There is another update count: " + updateCount);
								}
								handleResultCount(updateCount, aListInfo);
							}
						} else {
							if (oLog.isDebugEnabled()) {
								oLog.debug("There are no more results");
							}
							break;
						}
					}
				}
				if (oLog.isDebugEnabled()) {
					oLog.debug("Finished handling results");
				}
			} else {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Only expecting one result, so no more results will be processed");
				}
			}

			/* Process output inserts */

			// Get an Iterator for the list of inserts
			Iterator insertIter = mListSpec.getInserts().iterator();
			// Parameter indexes are 1-based and count every insert, not only outputs, so the index
			// must advance for IN parameters too. Example: inserts IN, OUT, IN, INOUT read output
			// parameters 2 and 4.
			int insertIdx = 1;
			while (insertIter.hasNext()) {
				PreparedStatementInsert insert = (PreparedStatementInsert) insertIter.next();
				if ((insert.getType() == PreparedStatementInsert.Type.oOut) || (insert.getType() == PreparedStatementInsert.Type.oInOut)) {

					// Get property from clipboard corresponding to the output parameter
					ClipboardProperty property = mDB.getRDBProperty(insert.getProperty());
					// Output parameters with no matching clipboard property are skipped silently.
					if (property != null) {
						setPropertyFromStoredProcOutputParam(insert, insertIdx, property);
					}
				}
				insertIdx++;
			}
		} catch (SQLException ex) {
			DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem processing list results", mDBName, mStmt.getPreparedStatementSQL(),
					mStmt.getInserts());
			oLog.error("Problem getting database results", dbEx);
			throw dbEx;
		} catch (Exception ex) {
			// DatabaseException passes through unchanged. Any other checked or runtime exception
			// is wrapped as PRRuntimeException.
			if (ex instanceof DatabaseException) {
				throw (DatabaseException) ex;
			} else {
				throw new PRRuntimeException(ex);
			}
		}
	}

	/**
	 * Package up the results from the given statement into the page list associated with the result packager.
	 * @param aStmt the prepared statement to get the results from
	 * @param aListInfo the specification holding what scope the list should be run within. Used for caching list information.
	 * @throws DatabaseException
	 */
	public void packageResults(DatabasePreparedStatement aStmt, ListInformationAPI.I aListInfo) throws DatabaseException{
		packageDataStoreResults((DatabasePreparedStatementImpl) aStmt, aListInfo);
	}
	/**
	 * Set an output parameter on the property passed in using the stored proc output parameter defined by the aInsert param and 
	 * the current result set.
	 * @param aInsert
	 * @param aInsertIdx
	 * @param aProperty
	 * @throws SQLException
	 * @throws BadTableMappingException
	 */
	private void setPropertyFromStoredProcOutputParam(PreparedStatementInsert aInsert, int aInsertIdx, ClipboardProperty aProperty) throws SQLException, BadTableMappingException {
		// VARCHAR columns are read with getString. Every other type goes through getObject, and
		// SQL NULL becomes an empty string.
		if (aInsert.getColumn().getType() == Types.VARCHAR) {
			aProperty.setValue(((DatabaseCallableStatement) mStmt).getString(aInsertIdx));
		} else {
			Object val = ((DatabaseCallableStatement) mStmt).getObject(aInsertIdx);
			if (val == null) {
				aProperty.setValue("");
			} else if (val instanceof String) {
				aProperty.setValue(val);
			} else if (val instanceof Boolean) {
				aProperty.setValue((Boolean) (val) ? "true" : "false");
			} else if (val instanceof Timestamp) {
				// Timestamps are rendered with the database's date format, not toString, so the
				// clipboard value matches how other dates from this database are formatted.
				aProperty.setValue(mDB.getDateFormat().format(new Date(((Timestamp) val).getTime())));
			} else if (val instanceof Byte || val instanceof Short || val instanceof BigDecimal || val instanceof Integer || val instanceof Long || val instanceof Float || val instanceof Double) {
				aProperty.setValue(val.toString());
			} else {
				aProperty.setValue(val.toString());
			}
		}
	}

	private void populateColumnOrder(DatabaseResultSet aResults) throws SQLException {
		String aShowColumnOrder = mListPage.getString("pyShowColumnOrder");
		// Column order is written only when pyShowColumnOrder is "true" in any case. Each call
		// appends, so a merged second result set adds its columns again.
		if ("true".equalsIgnoreCase(aShowColumnOrder)) {
			ClipboardProperty columnOrder = mListPage.getProperty("pxColumnOrder");
			ResultSetMetaData resultMetaData = aResults.getMetaData();
			int count = resultMetaData.getColumnCount();
			String colName;
			ClipboardPage cpCountPage = null;
			// JDBC metadata columns are 1-based, so the loop runs 1..count inclusive.
			for (int i = 1; i <= count; i++) {
				colName = resultMetaData.getColumnName(i);
				cpCountPage = ClipboardPageFactoryImpl.acquire();
				cpCountPage.putString("pxObjClass", "Code-Pega-List");
				cpCountPage.putString("ColumnName", colName);
				columnOrder.add(cpCountPage);
			}
		}
	}

	private void handleResultSet(DataStoreResultSet aResults, ListInformationAPI.I aListInfo, boolean aSingleMultisetResultExpected) throws DatabaseException {
		try {

			boolean didWeReachRow = true;

			// Figure out if we should skip to the first result, or if that is already taken care of by setting the fetch size of the prepared statement
			if (mListSpec.getFirstResultIdx() > 1) {
				// The row limit check at 345 assumes a cursor placed just before the first
				// requested row. jumpToRow always reports true, so didWeReachRow never blocks
				// iteration.
				didWeReachRow = jumpToRow(aResults, mListSpec.getFirstResultIdx());
			}

			int initRowCount = mResultRowsReturned;
			// Multiple result sets get one Code-Pega-List page each, unless the caller asked for a
			// single multiset result, in which case rows merge into one list.
			if (mListSpec.expectMultipleResultSets() && !aSingleMultisetResultExpected) {

				// Each result set is stored on its own Code-Pega-List page
				handleResultSetWhenMultipleExpected((DatabaseResultSet)aResults);

			} else {
				// If there is more than one result of the same type, the results will be combined into a single result set
				if (oLog.isDebugEnabled()) {
					oLog.debug("We expect a single result set--handling it");
				}

				// Create a result object (either a lightweight list or a Code-Pega-List of properties) for storing the results of the query
				ClipboardProperty resultProperty;
				if (mListSpec.useLightweightList()) {
					resultProperty = mListPage.getProperty("pxLightweightResults");
				} else {
					resultProperty = mListPage.getProperty("pxResults");
				}

				//populate the page with column order
                if (aResults instanceof DatabaseResultSet) {
                    populateColumnOrder((DatabaseResultSet)aResults);
                }
                
				// Check to see if the query executer or database worker has already added results to the page--this can indicate multiple results, so check for that as well
				mResultCount = mListPage.getProperty("pxResultCount").toInteger();
				if (mResultCount + mResultRowsReturned > 0) {
					if (aSingleMultisetResultExpected) {
						oLog.error("multiple RDB results found from a stored procedure when the pxRequestor.pyRDBSingleMultisetResultSet option was set to true.");
						oLog.error("This stored procedure is incompatible with this option since it actually returns multiple result sets");
						// do not add additional results into the code pega list pages
						mResultCount = mResultRowsReturned;
						recordStats();
						throw new DatabaseException("multiple RDB results found from a stored procedure when the pxRequestor.pyRDBSingleMultisetResultSet option was set to true.");
					} else {
						oLog.warn("A stored procedure is returning multiple results and they are being merged.");
						// When merging, the earlier page count is folded into mResultRowsReturned
						// and mResultCount restarts at 0, so the row limit below counts all merged
						// rows.
						mResultRowsReturned += mResultCount;
						mResultCount = 0;
					}
				}

				if (oLog.isDebugEnabled()) {
					oLog.debug("Creating an iterator to go through database results");
				}

				// Get all the selected columns from the DB results and add them to the page
				ResultPageIterator resultIter = null;
				if (didWeReachRow) {
					resultIter = DataStoreResultPageIterator.getResultPageIter(mListSpec, aResults, (DatabaseImpl) mDB);
					// A last index of 0 means unlimited. Otherwise rows stop once firstIdx +
					// returned exceeds the last index. Example: first 11 and last 20 allow exactly
					// 10 rows, returned 0 through 9.
					while (resultIter.hasNext() && (mListSpec.getIndexOfLastResultToReturn() == 0 || (mListSpec.getFirstResultIdx() + mResultRowsReturned <= mListSpec.getIndexOfLastResultToReturn()))) {
						if (oLog.isDebugEnabled()) {
							oLog.debug("Getting the next database row, since the max result count is " + (mListSpec.getIndexOfLastResultToReturn() == 0 ? "unlimited" : String.valueOf(mListSpec.getIndexOfLastResultToReturn())) + " and we have returned " + mResultRowsReturned + " rows so far");
						}
						StringMap resultPage = (StringMap) resultIter.next();
						resultProperty.add(resultPage);
						mResultCount++;
						mResultRowsReturned++;
						if (oLog.isDebugEnabled()) {
							oLog.debug("Added the result row to the page list of results; the result count is " + mResultCount + " and the number of rows returned is " + mResultRowsReturned);
						}
					}
				}

				// Log progress
				if (oLog.isInfoEnabled()) {
					oLog.info("Found " + mResultCount + " results executing the query.");
				}

				// Process the total count, if specified
				if (mListSpec.findTotalResultCount()) {
					oLog.warn("Getting the total number of results might be slow in some situations.");
					// If we don't know the total count or we know we are not
					// at the end of the result set, find the true last row in the result set
					int lastRowSelected = ((ListInformation) aListInfo).getTotalCount();
					if (lastRowSelected < 0) {
						lastRowSelected = getTotalCount(aResults);
					}

					// Calculate the total count, which will be the real last row selected minus the real first row selected
					mTotalResultCount = lastRowSelected - mListSpec.getStartIndex() + 1;
					// The total is capped at the max rows from the database minus the start index.
					// Example: max 30 and start 11 give 19.
					if (mListSpec.getMaxRowsFromDB(aListInfo) != 0 && mTotalResultCount > mListSpec.getMaxRowsFromDB(aListInfo) - mListSpec.getStartIndex()) {
						mTotalResultCount = mListSpec.getMaxRowsFromDB(aListInfo) - mListSpec.getStartIndex();
					}

					// Figure out if we are more results than max result count
					if (mListSpec.getMaxRowsFromDB(aListInfo) != 0 && lastRowSelected > mListSpec.getMaxRowsFromDB(aListInfo) - 1) {
						mAreMoreResults = true;
					}
				} else {
					// See if there are more results based on the iterator
					if (resultIter != null && resultIter.hasNext()) {
						mAreMoreResults = true;
					}
				}
			}
			StringBuilder note = StringBuilderFactory.acquire(128);
			try {
				note.append("RDB operation returned result set with ");
				// Statistics report only the rows added by this call, not the running total across
				// result sets.
				note.append((mResultRowsReturned - initRowCount));
				note.append(" rows");
				String tableNameWithPrefix = traceUtils.getTableNameWithKeyspace(mStmt);
				// mConnection must already be set, from getDataStoreConnection or getConnection,
				// before results are packaged. Otherwise this call fails.
				IAction action = mDB.getReporter().createAction(mConnection.getID(), mDB.getThread(), PREngineProvider.getMon().opFinder().getListResultCount(), (mResultRowsReturned - initRowCount),
						mStmt.getPreparedStatementSQL(), mStmt.getSQLOperation(), mDBName, tableNameWithPrefix,
						mStmt.getInsertList(), (mListSpec.getInstanceClass() == null ? null : (mListSpec.getInstanceClass()).getName()), note.substring(0, note.length()));
				action.record();
			} finally {
				StringBuilderFactory.release(note);
			}
		} catch (SQLException ex) {
			String msg = "There was a database problem when performing an RDBExecute";
			DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, msg, mConnection.getDBName(),
					null, null);
			oLog.error("There was a database problem when performing an RDBExecute", dbEx);
			throw dbEx;
		}
	}

	/*
	 * Handle a single result's set of results when the results are being handled *AND* more results are expected.
	 */
	private void handleResultSetWhenMultipleExpected(DatabaseResultSet aResults) throws SQLException, DatabaseException {

		if (oLog.isDebugEnabled()) {
			oLog.debug("We are expecting multiple results--handling the next result set");
		}

		// Create a property for storing a result set
		ClipboardProperty resultProperty = mListPage.getProperty("pxResults");
		ClipboardPage resultSetPage = ClipboardPageFactoryImpl.acquire();

		// Add the Code-Pega-List page to the standard pxResults property
		resultSetPage.putString("pxObjClass", "Code-Pega-List");
		resultProperty.add(resultSetPage);

		// Add the results from the result set to the Code-Pega-List page--this is either a group of properties or a lightweight list
		ClipboardProperty resultSetProperty;
		if (mListSpec.useLightweightList()) {
			resultSetProperty = resultSetPage.getProperty("pxLightweightResults");
		} else {
			resultSetProperty = resultSetPage.getProperty("pxResults");
		}

		// Create an iterator for processing the result set on a per row basis
		ResultPageIterator resultIter = new ResultPageIteratorImpl(mListSpec, false, aResults, null, null, mDB.getDateFormat(), mDB);

		// Iterate through the result set, and for each row, add the result page to the Code-Pega-List page
		int rowsAffected = 0;
		// This loop stops at the last index without the first-index offset used at 345. In
		// multi-result mode the limit counts rows across all result sets.
		while (resultIter.hasNext() && (mListSpec.getIndexOfLastResultToReturn() == 0 || (mResultRowsReturned < mListSpec.getIndexOfLastResultToReturn()))) {
			StringMap resultPage = (StringMap) resultIter.next();
			resultSetProperty.add(resultPage);
			rowsAffected += 1;
			mResultRowsReturned++;
		}

		// Set the result count on the Code-Pega-List page
		resultSetPage.putString("pxResultCount", Integer.toString(rowsAffected));
		if (rowsAffected != -1) {
			mResultCount++;
		}
	}

	private void handleResultCount(int rowsAffected, ListInformationAPI.I aListInfo) throws DatabaseException {
		// If there are multiple results, package them into a Code-Pega-List to make it easy to distinguish which result is which
		if (mListSpec.expectMultipleResultSets()) {

			if (oLog.isDebugEnabled()) {
				oLog.debug("We are expecting multiple results--handling the next update count");
			}
			// Create a list for storing the results of the query
			ClipboardProperty resultProperty = mListPage.getProperty("pxResults");

			// Create the Code-Pega-List page for the results and add it to the result property
			ClipboardPage cpCountPage = ClipboardPageFactoryImpl.acquire();
			cpCountPage.putString("pxObjClass", "Code-Pega-List");
			// In multi-result mode each update count becomes its own page, and mResultCount counts
			// entries. In single mode mResultCount holds the update count itself.
			cpCountPage.putString("pxResultCount", Integer.toString(rowsAffected));
			resultProperty.add(cpCountPage);
			mResultCount++;
		} else {
			if (oLog.isDebugEnabled()) {
				oLog.debug("We are expecting a single result--handling this result count of " + rowsAffected);
			}
			mResultCount = rowsAffected;
		}
		StringBuilder note = StringBuilderFactory.acquire(128);
		try {
			note.append("RDB operation updated ");
			note.append(rowsAffected);
			note.append(" rows");
			IAction action = mDB.getReporter().createAction(
				mConnection.getID(),mDB.getThread(), PREngineProvider.getMon().opFinder().getListResultCount(), rowsAffected,
				mStmt.getPreparedStatementSQL(), mStmt.getSQLOperation(), mDBName, mStmt.getTableName(), mStmt.getInsertList(),
				(mListSpec.getInstanceClass() == null ? null : (mListSpec.getInstanceClass()).getName()),
				note.substring(0, note.length())
				);
			action.record();
		} finally {
			StringBuilderFactory.release(note);
		}
	}

	// Handles virtual list results through a row set
	private void handleRowSet(ListInformationAPI.I aListInfo, boolean aSingleMultisetResultExpected) throws DatabaseException {
		try {
			int pageSize = 0;
			// A page size of 0 falls back to the requested result count for the row-set window.
			pageSize = (mListSpec.getPageSize() == 0) ? mListSpec.getRequestedResultCount() : mListSpec.getPageSize();
			String sqlString = mStmt.getPreparedStatementSQL();
			mRowSet = mStmt.getRowSet(mListSpec.getFirstResultIdx(), mListSpec.getIndexOfLastResultToReturn(), pageSize, mDB, mListPage.getProperty("pyMapping"), sqlString);

			VirtualPageList vList = new VirtualPageListImpl(mRowSet);
			ClipboardProperty resultsProp = mListPage.getProperty(".pxResults");
			((ClipboardPropertyAPI) resultsProp).adoptVirtualPageList(mDB.getThread(), vList);
			StringBuilder note = StringBuilderFactory.acquire(128);
			try {
				note.append("RDB operation returned result set with ");
				note.append(mRowSet.size());
				note.append(" rows");
				IAction action = mDB.getReporter().createAction(
					mConnection.getID(), mDB.getThread(), PREngineProvider.getMon().opFinder().getListResultCount(), mRowSet.size(),
					mStmt.getPreparedStatementSQL(), mStmt.getSQLOperation(), mDBName, mStmt.getTableName(), mStmt.getInsertList(),
					(mListSpec.getInstanceClass() == null ? null : (mListSpec.getInstanceClass()).getName()), note.substring(0, note.length())
					);
				action.record();
		} finally {
				StringBuilderFactory.release(note);
			}

			// set result count
			mListPage.putString("pxResultCount", Integer.toString(mRowSet.size()));
			mResultCount = mRowSet.size();
			// For a virtual list the row-set size is both the result count and rows returned,
			// which replaces any earlier values.
			mResultRowsReturned = mRowSet.size();

			if (mListSpec.findTotalResultCount()) {
				// Collect timing for the total record count.
				CpuTimer startTime = CpuTimerFactory.acquire();
				// The total comes from mResultSet's size when present, otherwise from the row-set
				// size.
				int lastRowSelected = getTotalCount(mResultCount);

				// Record the time taken for the total record count.
				calculateTimeTakenToGetTotalResultCountAndUpdateSpecification(startTime);

				// Calculate the total count, which will be the real last row selected minus the real first row selected
				mTotalResultCount = lastRowSelected - mListSpec.getStartIndex() + 1;

				if (mListSpec.getMaxRowsFromDB(aListInfo) != 0 && mTotalResultCount > mListSpec.getMaxRowsFromDB(aListInfo) - mListSpec.getStartIndex()) {
					mTotalResultCount = mListSpec.getMaxRowsFromDB(aListInfo) - mListSpec.getStartIndex();
				}

				// Figure out if we are more results than max result count
				if (mListSpec.getMaxRowsFromDB(aListInfo) != 0 && lastRowSelected > mListSpec.getMaxRowsFromDB(aListInfo) - 1) {
					mAreMoreResults = true;
				}
			} else {
				// This advances mResultSet only to probe whether another row exists. The probed
				// row is not packaged.
				if (((DatabaseResultSet) mResultSet).next()) {
					mAreMoreResults = true;
				}
			}
		} catch (SQLException ex) {
			String msg = "There was a database problem when performing an RDBExecute";
			DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, msg, mConnection.getDBName(), null, null);
			oLog.error("There was a database problem when performing an RDBExecute", dbEx);
			throw dbEx;
		}
	}

    private void calculateTimeTakenToGetTotalResultCountAndUpdateSpecification(CpuTimer startTime) {
        CpuTimer endTime = CpuTimerFactory.acquire();

        // The delta is written into startTime itself, so its wall time becomes the elapsed time.
        // It is converted from seconds to milliseconds, for example 0.25 s to 250.
        startTime.delta(endTime, startTime);
        double timeTakenToGetTotalResultCount = startTime.getWallSeconds() * 1000;
        mListSpec.setTotalResultCountTime(timeTakenToGetTotalResultCount);

        // Both timers go back to the factory pool. startTime must not be used after this method.
        CpuTimerFactory.release(startTime);
        CpuTimerFactory.release(endTime);
    }

	public void recordStats() throws DatabaseException {

		// Update the pxResultCount, pxTotalResultCount, and pxPageCount parameters from the query
		mListPage.putString("pxResultCount", String.valueOf(mResultCount));
		mListPage.putString("pxTotalResultCount", String.valueOf(mTotalResultCount));
		// The page count rounds up and is 0 when the page size is 0. Example: total 41 and page
		// size 20 give 3.
		mListPage.putString("pxPageCount", (mListSpec.getPageSize() == 0 ? "0" : String.valueOf((int) Math.ceil(((double) mTotalResultCount / mListSpec.getPageSize())))));
		mListPage.putString("pxMore", mAreMoreResults ? "true" : "false");
		mListPage.putString("pxQueryTimeStamp", PRDateFormat.formatInternalDateTime(new Date()));
	}

	public void reportError(Throwable ex) {
		DatabaseImpl.reportErrorOnMsgPage(mListSpec.getMsgPage(), "There was a problem performing a database query: " + ex.getMessage(), ex);
	}

	public void close() throws DatabaseException {
		if (oLog.isDebugEnabled()) {
			oLog.debug("Closing this result packager");
		}
		try {
			// Nothing is closed without a connection. The result set is closed before its
			// statement, and the connection goes back to the transaction under the same database
			// name it was taken with.
			if (mConnection != null) {

				// close the statement and/or result set
				if (mStmt != null) {
					if (mResultSet != null) {
						mResultSet.close();
					}
					mStmt.close();
				}

				{
					((Transaction)mDB.getConnectionStore()).returnDataStoreConnection(mConnection, mDBName);
				}
			}
		} catch (SQLException ex) {
			throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem closing connection for a list", mDBName, (mStmt == null ? null : mStmt.getPreparedStatementSQL()), (mStmt == null ? null : mStmt.getInserts()));
		} catch (Exception ex) {
			if (ex instanceof DatabaseException) {
				throw (DatabaseException) ex;
			} else {
				throw new PRRuntimeException(ex);
			}
		}
	}

	public DatabaseConnection getConnection() throws DatabaseException {
		return (DatabaseConnection) getDataStoreConnection();
	}

	public DataStoreConnection getDataStoreConnection() throws DatabaseException {
		// Read-only lists bypass the transaction and take a connection from the connection manager
		// with no commit or rollback. The override name replaces the resolved database name.
		if (mListSpec.runAsReadOnlyUser()) {
			return getConnection(true, mListSpec.getOverrideDbName());
		}
		// This resolves and caches mDBName as a side effect before the connection is requested.
		getDbName();
		Transaction transaction = (Transaction)mDB.getConnectionStore();

		mConnection = transaction.getDataStoreConnection(mDBName);

		if (mListSpec instanceof RDBListSpecificationImpl) {
			// Only RDBListSpecificationImpl sets the schema, and it uses the spec's DB name as the
			// schema name.
			mConnection.setSchemaName(mListSpec.getDBName());
		}

		return mConnection;
	}

	private DataStoreConnection getConnection(boolean readOnly, String dbName) throws DatabaseException {
		if (!readOnly) {
			return getDataStoreConnection();
		}

		// Get the new connection that doesn't support rollback or commit
		mDBName = dbName;
		mConnection = ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null)).getDataStoreConnection(mDBName, mDB.getThread(), false, false, readOnly);

		return mConnection;
	}

	private String getDbName() throws ConfigurationException, DatabaseException {
		// The name is resolved once and cached. A forced name wins, then the spec's name when no
		// class is given, then the table mapping of the instance class, which may use the reports
		// database.
		if (mDBName == null) {
			String listClassName;
			ClassDefinition instanceClass = mListSpec.getInstanceClass();
			if (org.apache.commons.lang3.StringUtils.isNotBlank(mListSpec.getForcedDbName())) {
				mDBName = mListSpec.getForcedDbName();
			} else if (instanceClass == null) {
				mDBName = mListSpec.getDBName();
			} else {
				listClassName = instanceClass.getName();

				// Find a database table name and thus a database to use.
				DataStoreTable dbTable = DataProviderBridge.get().getClassMap().getDataStoreTableName(listClassName, mDB);
				mDBName = dbTable.getDBName(mListSpec.useReportsDb());
			}
		}
		return mDBName;
	}

	public DatabasePreparedStatement getStmt() {
		return (DatabasePreparedStatement)mStmt;
	}

	public int getTotalCount(int aCurrentCount) throws SQLException, DatabaseException {
		if (mResultSet != null) {
			return mResultSet.getSize();
		} else {
			return aCurrentCount;
		}
	}

	public int getTotalCount(DataStoreResultSet aResults) throws SQLException,
			DatabaseException {
		return aResults.getSize();
	}

	/**
	 * Skip to a given row in a result set
	 * @param aResultSet the result set to intialize
	 * @param aStartRow the row in the result set we need to jump to
	 * @return if the row is available in the result set
	 * @throws SQLException
	 */
	public boolean jumpToRow(DataStoreResultSet aResultSet, int aStartRow) throws SQLException {
		// absolute(n - 1) leaves the cursor on the row before aStartRow, so the next call to
		// next() returns it. Example: start 11 positions at row 10.
		aResultSet.absolute( (aStartRow - 1) );
		return true;
	}

	public DataStoreConnection getCurrentConnection() {
		return mConnection;
	}
	
	protected DatabaseConfigurationImpl getDatabaseConfiguration() throws DatabaseException {
		return (DatabaseConfigurationImpl) ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, mDB.getThread())).getDBConfig(getDbName());
	}
}
