package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.ListInformationAPI;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseCallableStatement;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.Transaction;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseRowSet;
import com.lanritec.belvarex.data.internal.store.rdbms.ResultPageIteratorImpl;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RDBSoftPageResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;

/**
 * Packages JDBC results, update counts and stored procedure output parameters onto a list page,
 * and can serve filtered results as a virtual page list through a row set.
 */
public class RDBSoftPageResultPackagerImpl extends RDBPageResultPackager implements RDBSoftPageResultPackager
{
  private static final String VERSION = ModuleVersion.register("$Id: RDBSoftPageResultPackagerImpl.java 191442 2016-05-06 13:18:56Z AlexSample $");

  private static final LogHelper oLog = new LogHelper(RDBSoftPageResultPackagerImpl.class);

  /** Has someone requested the first batch of results? */
  private boolean mRowSetEstablished = false;

  private ListInformationAPI.I mListInfo;

  private final ClipboardProperty mMappings;

  public RDBSoftPageResultPackagerImpl(ReportDefinitionListSpecification aListSpec, ClipboardPage aListPage,
                                       final ClipboardProperty aMappingsProperty, Database aDB)
  {
    super(aListSpec, aListPage, aDB);

    mMappings = aMappingsProperty;
  }


  /**
   * Runs through the first result, any further results, and then the output parameters, in that
   * order.
   */
  public void packageResults(DatabasePreparedStatement aStmt, ListInformationAPI.I aListInfo) throws DatabaseException
  {
    this.mStmt = (DatabasePreparedStatementImpl)aStmt;
    mListInfo = aListInfo;
    boolean suppressUpdateCountResults = false;
    boolean singleMultisetResultExpected = false;

    try
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Packaging up results for query: " + this.mListSpec.getQuery(aListInfo));
        oLog.debug("Getting the first result from the prepared statement");
      }
      this.mResultSet = (DatabaseResultSet)this.mStmt.getResultSet();
      if (this.mResultSet != null)
      {
        oLog.debug("This prepared statement has a result set");
        // The cursor is advanced once on the first result set before any later sets are read.
        this.mResultSet.next();
      }
      else
      {
        int updateCount = ((DatabasePreparedStatementImpl)this.mStmt).getUpdateCount();
        if (!suppressUpdateCountResults)
        {
          oLog.debug("This prepared statement has an update count");
          handleResultCount(updateCount, aListInfo);
        }
        else
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("Code-Pega-List Result(1) for update count ignored, count was " + updateCount);
          }
        }
      }
      if (this.mListSpec.expectMultipleResultSets())
      {
        // The loop keeps pulling result sets and update counts until the last requested index is
        // reached. A last index of 0 means no limit. The loop also exits through the break once
        // the driver has neither another result set nor an update count.
        while ((this.mListSpec.getIndexOfLastResultToReturn() == 0) ||
               (this.mResultRowsReturned < this.mListSpec.getIndexOfLastResultToReturn()))
        {
          if (((DatabasePreparedStatementImpl)this.mStmt).getMoreResults())
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug("There is another result set");
            }
            // The previous result set is closed before the next one is fetched, so only one is
            // open at a time and close() releases whichever is current.
            if (this.mResultSet != null)
            {
              this.mResultSet.close();
            }
            this.mResultSet = (DatabaseResultSet)this.mStmt.getResultSet();
            handleResultSet((DatabaseResultSet)this.mResultSet, aListInfo, singleMultisetResultExpected);
          }
          else
          {
            int updateCount = ((DatabasePreparedStatementImpl)this.mStmt).getUpdateCount();
            // Per JDBC, an update count of -1 together with getMoreResults() returning false means
            // the statement has no more results.
            if (updateCount != -1)
            {
              if (suppressUpdateCountResults)
              {
                if (oLog.isDebugEnabled())
                {
                  oLog.debug("Code-Pega-List Result(" + this.mResultRowsReturned + ") for update count ignored, count was " + updateCount);
                }
              }
              else
              {
                if (oLog.isDebugEnabled())
                {
                  oLog.debug("There is another update count: " + updateCount);
                }
                handleResultCount(updateCount, aListInfo);
              }
            }
            else
            {
              if (oLog.isDebugEnabled())
              {
                oLog.debug("There are no more results");
              }

              break;
            }
          }
        }

        if (oLog.isDebugEnabled())
        {
          oLog.debug("Finished handling results");
        }
      }
      else if (oLog.isDebugEnabled())
      {
        oLog.debug("Only expecting one result, so no more results will be processed");
      }
      // JDBC parameter indexes are 1-based and count every insert, so the index advances even for
      // inputs that are skipped. Only out and in-out parameters are copied back onto their
      // properties.
      int insertIdx = 1;
      Iterator insertIter = this.mListSpec.getInserts().iterator();
      do
      {
        if (!insertIter.hasNext())
          break;
        PreparedStatementInsert insert = (PreparedStatementInsert)insertIter.next();
        if ((insert.getType() == PreparedStatementInsert.Type.oOut) ||
            (insert.getType() == PreparedStatementInsert.Type.oInOut))
        {
          ClipboardProperty property = this.mDB.getRDBProperty(insert.getProperty());
          // Output parameters that map to no property are skipped, but they still take up an
          // index.
          if (property != null)
          {
            setPropertyFromStoredProcOutputParam(insert, insertIdx, property);
          }
        }
        insertIdx++;
      }
      while (true);

    }
    catch (SQLException ex)
    {
      DatabaseException dbEx=  ExceptionInformation.createExceptionDueToDBFailure(ex,
                                       30, "Problem processing list results",
                                       mDBName, mStmt.getPreparedStatementSQL(), mStmt.getInserts());
      oLog.error("Problem getting database results", dbEx);
      throw dbEx;
    }
  }

  /**
   * Fetches soft results as a row set filtered by the given criteria columns and values. It uses
   * the list info stored by packageResults, so packageResults must run first.
   */
  public void getNextSoftResults(final String[] aCriteriaCols,
                                 final String[] aCriteriaValues,
                                 final ClipboardProperty resultsProp)
    throws DatabaseException
  {
    handleRowSet(mListInfo, false, aCriteriaCols, aCriteriaValues, resultsProp);
  }

  /** For the specified insert, set a property for it from the appropriate stored procedure parameter value
   * @param aInsert the insert corresponding to the stored procedure parameter
   * @param aInsertIdx the getter index corresponding to the stored procedure parameter
   * @param aProperty the property to set
   * @throws SQLException if there is an error getting the stored procedure parameter value
   */
  private void setPropertyFromStoredProcOutputParam(PreparedStatementInsert aInsert, int aInsertIdx, ClipboardProperty aProperty)
          throws SQLException, BadTableMappingException
  {
    // VARCHAR columns are read as strings directly. Other column types go through getObject and
    // are converted to text by their runtime type.
    if (aInsert.getColumn().getType() == Types.VARCHAR)
    {
      aProperty.setValue(((DatabaseCallableStatement) mStmt).getString(aInsertIdx));
    } else
    {
      Object val = ((DatabaseCallableStatement) mStmt).getObject(aInsertIdx);
      if (val == null)
      {
        // A null output value becomes an empty string, not a missing value.
        aProperty.setValue("");
      } else
      {
        if (val instanceof String)
        {
          aProperty.setValue((String) val);
        } else if (val instanceof Boolean)
        {
          aProperty.setValue(((Boolean) val) ? "true" : "false");
        } else if (val instanceof java.sql.Timestamp)
        {
          // Timestamps are formatted with the database's date format, so they come out in the same
          // form as dates read from result rows.
          aProperty.setValue(mDB.getDateFormat().format(new Date(((java.sql.Timestamp) val).getTime())));
        } else if ((val instanceof Byte) ||
                (val instanceof Short) ||
                (val instanceof java.math.BigDecimal) ||
                (val instanceof Integer) ||
                (val instanceof Long) ||
                (val instanceof Float) ||
                (val instanceof Double))
        {
          aProperty.setValue(val.toString());
        } else
        {
          //might need to check pys_column_mapping for this class to see
          //if it is a Java class we need to treat specially
          aProperty.setValue(val.toString());
        }
      }
    }
  }

  /**
   * <p/>
   * Handles a result set from the database
   * <p/>
   * If we expect multiple result sets and they are not to be treated as one,
   * the rows of this result set are placed on a new page in the list's results.
   * <p/>
   * Otherwise, the method treats aResults as a single result set. If a first
   * row index has been provided we jump to that row, and the rows are added to
   * the list's result property until the last result index to return is reached.
   * <p/>
   * Various list information values are updated here, like the total number
   * of list results, the number of results returned, and if any more
   * results exist for this query.
   * <p/>
   * <p/>
   *
   * @param aResults               the database results to treat as a single result
   *                               set for this query
   * @param aListInfo              a LIST container which has information about the
   *                               list query
   * @param aSingleMultisetResultExpected whether the result handling should assume that multisets are expected but handle the result
   *            as if there are not in this case
   * @throws DatabaseException if there is an error retrieving the result data
   */
  private void handleResultSet(DatabaseResultSet aResults, ListInformationAPI.I aListInfo, boolean aSingleMultisetResultExpected) throws DatabaseException
  {
    String msg;
    DatabaseException dbEx;
    try
    {
      boolean didWeReachRow = true;
      if (this.mListSpec.getFirstResultIdx() > 1)
      {
        didWeReachRow = jumpToRow(aResults, this.mListSpec.getFirstResultIdx());
      }
      int initRowCount = this.mResultRowsReturned;
      // Rows go straight onto the list when a single result set is expected, or when multiple sets
      // are expected but should be treated as one. Otherwise each result set gets its own nested
      // page.
      if (!((this.mListSpec.expectMultipleResultSets()) && (!aSingleMultisetResultExpected)))
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("We expect a single result set--handling it");
        }
        ClipboardProperty resultProperty;
        if (this.mListSpec.useLightweightList())
        {
          resultProperty = this.mListPage.getProperty("pxLightweightResults");
        }
        else
        {
          resultProperty = this.mListPage.getProperty("pxResults");
        }
        this.mResultCount = this.mListPage.getProperty("pxResultCount").toInteger();

        // A nonzero count here means an earlier result set was already packaged into this single
        // list. Depending on the option, the new rows are either rejected or merged, with the
        // running counts carried into mResultRowsReturned.
        if ((this.mResultCount + mResultRowsReturned) > 0)
        {
          if (aSingleMultisetResultExpected)
          {
            oLog.error("multiple RDB results found from a stored procedure when the " +
                       "pxRequestor.pyRDBSingleMultisetResultSet" + " option was set to true.");
            oLog.error("This stored procedure is incompatible with this option since it actually returns multiple result sets");
            // The stats are recorded before throwing, so the list page still shows how many rows
            // were packaged before the incompatible result arrived.
            mResultCount = mResultRowsReturned;
            recordStats();
            throw new DatabaseException("multiple RDB results found from a stored procedure when the " + "pxRequestor.pyRDBSingleMultisetResultSet" + " option was set to true.");
          }
          else
          {
            oLog.warn("A stored procedure is returning multiple results and they are being merged.");
            // When merging, the earlier rows move into mResultRowsReturned and mResultCount
            // restarts at 0. This keeps the row limit check below applied across all merged sets,
            // while the count covers only rows added from now on.
            mResultRowsReturned += this.mResultCount;
            mResultCount = 0;
          }
        }

        if (oLog.isDebugEnabled())
        {
          oLog.debug("Creating an iterator to go through database results");
        }
        ResultPageIterator resultIter = null;
        // If jumping to the first requested row ran past the end, no iterator is created.
        // resultIter then stays null, and the total count and more-results checks below rely on
        // that null.
        if (didWeReachRow)
        {
          resultIter = new ResultPageIteratorImpl(mListSpec, false, aResults, null, null, mDB.getDateFormat(), mDB);
          // A last index of 0 means no limit. Otherwise rows are taken while firstIdx + returned
          // <= lastIdx. For example, with a first index of 1 and a last index of 10, at most 10
          // rows are added.
          while ((resultIter.hasNext()) &&
                 ((mListSpec.getIndexOfLastResultToReturn() == 0) || (mListSpec.getFirstResultIdx() +
                                                                      this.mResultRowsReturned <= (this.mListSpec.getIndexOfLastResultToReturn()))))
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug("Getting the next database row, since the max result count is " +
                         (mListSpec.getIndexOfLastResultToReturn() == 0 ? "unlimited" : String.valueOf(this.mListSpec.getIndexOfLastResultToReturn())) +
                         " and we have returned " + this.mResultRowsReturned + " rows so far");
            }

            StringMap resultPage = (StringMap)resultIter.next();
            resultProperty.add(resultPage);
            this.mResultCount += 1;
            this.mResultRowsReturned += 1;

            if (oLog.isDebugEnabled())
            {
              oLog.debug("Added the result row to the page list of results; the result count is " + this.mResultCount + " and the number of rows returned is " + this.mResultRowsReturned);
            }

          }

        }
        if (oLog.isInfoEnabled())
        {
          oLog.info("Found " + this.mResultCount + " results executing the query.");
        }

        if (this.mListSpec.findTotalResultCount())
        {
          // When no iterator exists or it has run out, the result set is reported as being at its
          // end.
          int lastRowSelected=getTotalCount(aResults, mResultCount, resultIter == null || !resultIter.hasNext());
          // The last row number is turned into a count relative to the start index. If the last
          // row is 50 and the start index is 1, the count is 50. If the start index is 11, the
          // count is 40.
          this.mTotalResultCount = lastRowSelected - this.mListSpec.getStartIndex() + 1;//temporary result, for all results in the page spec, not the total number of results in the entire RDB
          //if maxrow is to be applied to total # of records instead of records per fetch
          if ((this.mListSpec.getMaxRowsFromDB(aListInfo) != 0) && (this.mTotalResultCount > (this.mListSpec.getMaxRowsFromDB(aListInfo) - this.mListSpec.getStartIndex())))
          {
            mTotalResultCount = this.mListSpec.getMaxRowsFromDB(aListInfo) - this.mListSpec.getStartIndex();
          }
          // Reaching row number (limit - 1) or beyond counts as hitting the limit, so the list
          // reports that more results exist.
          if ((this.mListSpec.getMaxRowsFromDB(aListInfo) != 0) && (lastRowSelected > (this.mListSpec.getMaxRowsFromDB(aListInfo) - 1)))
          {
            //there are more results i.e. more rows were found than the maximum number of results specified
            mAreMoreResults = true;
          }
        }
        else if ((resultIter != null) && (resultIter.hasNext()))
        {
          mAreMoreResults = true;
        }
      }
      else
      {
        handleResultSetWhenMultipleExpected(aResults);
      }

      // The StringBuilder comes from a shared factory and is released in the finally block even if
      // recording fails.
      StringBuilder note = StringBuilderFactory.acquire(128);
      try
      {
        note.append("RDB operation returned result set with ");
        note.append(this.mResultRowsReturned - initRowCount);
        note.append(" rows");
        IAction action = mDB.getReporter().createAction(mConnection.getID(), mDB.getThread(),
                                                      PREngineProvider.getMon().opFinder().getListResultCount(),
                                                      this.mResultRowsReturned - initRowCount,
                                                      mStmt.getPreparedStatementSQL(),
                                                      mStmt.getSQLOperation(),
                                                      mDBName,
                mStmt.getTableName(), mStmt.getInsertList(),
                                                      ((this.mListSpec.getInstanceClass() == null) ? null : this.mListSpec.getInstanceClass().getName()), note.substring(0, note.length()));
        action.record();
      }
      finally
      {
        StringBuilderFactory.release(note);
      }
    }
    catch (SQLException ex)
    {
      msg = "There was a database problem when performing an RDBExecute";

      dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "There was a database problem when performing an RDBExecute", mConnection.getDBName(), null, null);

      oLog.error(msg, dbEx);

      throw dbEx;
    }
  }

  /**
   * Puts all of the rows from this resultSet into a new page in the list
   *
   * @param aResults the result set containing the results to place on the list page
   * @throws SQLException if there is a problem accessing the query results
   * @throws DatabaseException if there is a problem getting data from the result set
   */
  private void handleResultSetWhenMultipleExpected(DatabaseResultSet aResults) throws SQLException, DatabaseException
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("We are expecting multiple results--handling the next result set");
    }

    ClipboardProperty resultProperty = this.mListPage.getProperty("pxResults");
    ClipboardPage resultSetPage = ClipboardPageFactoryImpl.acquire();

    // Each result set's rows go on their own Code-Pega-List page under pxResults, and the page
    // carries its own pxResultCount.
    resultSetPage.putString("pxObjClass", "Code-Pega-List");
    resultProperty.add(resultSetPage);

    ClipboardProperty resultSetProperty;
    if (this.mListSpec.useLightweightList())
    {
      resultSetProperty = resultSetPage.getProperty("pxLightweightResults");
    }
    else
    {
      resultSetProperty = resultSetPage.getProperty("pxResults");
    }

    ResultPageIterator resultIter = new ResultPageIteratorImpl(mListSpec, false, aResults, null, null, mDB.getDateFormat(), mDB);
    int rowsAffected = 0;
    // Here the row limit is checked against the rows returned across all result sets, without the
    // first index offset that is used in handleResultSet.
    while ((resultIter.hasNext()) &&
           ((this.mListSpec.getIndexOfLastResultToReturn() == 0) || (this.mResultRowsReturned < this.mListSpec.getIndexOfLastResultToReturn())))
    {
      StringMap resultPage = (StringMap)resultIter.next();
      resultSetProperty.add(resultPage);
      rowsAffected += 1;
      this.mResultRowsReturned += 1;
    }

    resultSetPage.putString("pxResultCount", Integer.toString(rowsAffected));
    // This check is always true, since rowsAffected counts up from 0. Each nested page therefore
    // adds one to mResultCount, which counts result sets rather than rows.
    if (rowsAffected != -1)
    {
      this.mResultCount += 1;
    }
  }

  /**
   * Place the count of rows affected as a property on the page list.
   *
   * @param rowsAffected the number of rows affected
   * @param aListInfo
   */
  private void handleResultCount(int rowsAffected, ListInformationAPI.I aListInfo) throws DatabaseException
  {
    // With multiple results expected, each update count becomes its own Code-Pega-List page.
    // Otherwise the count replaces mResultCount as the single result.
    if (this.mListSpec.expectMultipleResultSets())
    {
      oLog.debug("We are expecting multiple results--handling the next update count");
      ClipboardProperty resultProperty = this.mListPage.getProperty("pxResults");
  
      ClipboardPage cpCountPage = ClipboardPageFactoryImpl.acquire();
      cpCountPage.putString("pxObjClass", "Code-Pega-List");
      cpCountPage.putString("pxResultCount", Integer.toString(rowsAffected));
      resultProperty.add(cpCountPage);
      this.mResultCount += 1;
    }
    else
    {
      oLog.debug("We are expecting a single result--handling this result count of " + rowsAffected);
      this.mResultCount = rowsAffected;
    }

    //report the results
    StringBuilder note = StringBuilderFactory.acquire(128);
    try
    {
      note.append("RDB operation updated ");
      note.append(rowsAffected);
      note.append(" rows");
      IAction action = mDB.getReporter().createAction(mConnection.getID(), mDB.getThread(),
                                                    PREngineProvider.getMon().opFinder().getListResultCount(),
                                                    rowsAffected,
                                                    mStmt.getPreparedStatementSQL(),
                                                    mStmt.getSQLOperation(),
                                                    mDBName,
                mStmt.getTableName(), mStmt.getInsertList(),
                                                    ((this.mListSpec.getInstanceClass() == null) ? null : this.mListSpec.getInstanceClass().getName()), note.substring(0, note.length()));
      action.record();
    }
    finally
    {
      StringBuilderFactory.release(note);
    }
  }

  private void handleRowSet(ListInformationAPI.I aListInfo, boolean aSingleMultisetResultExpected,
                            final String[] aCriteriaColumns, final String[] aCriteriaValues,
                            final ClipboardProperty resultsProp)
          throws DatabaseException
  {
    String msg;
    DatabaseException dbEx;
    try
    {
      // A page size of 0 falls back to the requested result count as the fetch size of the row
      // set.
      int pageSize = this.mListSpec.getPageSize() == 0 ? this.mListSpec.getRequestedResultCount() : this.mListSpec.getPageSize();

      String sqlString = mStmt.getPreparedStatementSQL();

      this.mRowSet = ((DatabasePreparedStatementImpl) this.mStmt).
        getRowSet(this.mListSpec.getFirstResultIdx(), this.mListSpec.getIndexOfLastResultToReturn(), pageSize,
                  mDB, mMappings, aCriteriaColumns, aCriteriaValues, sqlString);

      // The row set is wrapped as a virtual page list that the results property adopts, so rows
      // are exposed through the property rather than copied page by page.
      VirtualPageList vList = new VirtualPageListImpl((DatabaseRowSet) mRowSet);
      ((ClipboardPropertyAPI) resultsProp).adoptVirtualPageList(mDB.getThread(), vList, mMappings, false);


      StringBuilder note = StringBuilderFactory.acquire(128);
      try
      {
        note.append("RDB operation returned result set with ");
        note.append(this.mRowSet.size());
        note.append(" rows");
        IAction action = mDB.getReporter().createAction(mConnection.getID(), mDB.getThread(),
                                                     PREngineProvider.getMon().opFinder().getListResultCount(),
                                                     this.mRowSet.size(), mStmt.getPreparedStatementSQL(),mStmt.getSQLOperation(), mDBName,
                mStmt.getTableName(), mStmt.getInsertList(),
                                                     ((this.mListSpec.getInstanceClass() == null) ? null : this.mListSpec.getInstanceClass().getName()), note.substring(0, note.length()));
        action.record();
      }
      finally
      {
        StringBuilderFactory.release(note);
      }

      // The row set size becomes the result count, the rows returned and pxResultCount all at
      // once, replacing any earlier values.
      this.mListPage.putString("pxResultCount", Integer.toString(this.mRowSet.size()));
      this.mResultCount = this.mRowSet.size();
      this.mResultRowsReturned = this.mRowSet.size();

      if (this.mListSpec.findTotalResultCount())
      {
        // This calls a getTotalCount overload that takes only the current count; that overload is
        // not defined in this class.
        int lastRowSelected=getTotalCount(mResultCount);
        this.mTotalResultCount = lastRowSelected - this.mListSpec.getStartIndex() + 1;//temporary result, for all results in the page spec, not the total number of results in the entire RDB
        //if maxrow is to be applied to total # of records instead of records per fetch
        if ((this.mListSpec.getMaxRowsFromDB(aListInfo) != 0) && (this.mTotalResultCount > (this.mListSpec.getMaxRowsFromDB(aListInfo) - this.mListSpec.getStartIndex())))
        {
          mTotalResultCount = this.mListSpec.getMaxRowsFromDB(aListInfo) - this.mListSpec.getStartIndex();
        }
        if ((this.mListSpec.getMaxRowsFromDB(aListInfo) != 0) && (lastRowSelected > (this.mListSpec.getMaxRowsFromDB(aListInfo) - 1)))
        {
          //there are more results i.e. more rows were found than the maximum number of results specified
          mAreMoreResults = true;
        }
      }
    }
    catch (SQLException ex)
    {
      msg = "There was a database problem when performing an RDBExecute";

      dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "There was a database problem when performing an RDBExecute", mConnection.getDBName(), null, null);

      oLog.error(msg, dbEx);

      throw dbEx;
    }
  }


  public void recordStats() throws DatabaseException
  {
    this.mListPage.putString("pxResultCount", String.valueOf(this.mResultCount));
    this.mListPage.putString("pxTotalResultCount", String.valueOf(this.mTotalResultCount));
    // The page count rounds up, so 45 total results at a page size of 20 give 3 pages. A page size
    // of 0 means no paging, and the count is reported as "0" rather than dividing by zero.
    this.mListPage.putString("pxPageCount", this.mListSpec.getPageSize() == 0 ? "0" : String.valueOf((int)Math.ceil((double)this.mTotalResultCount / this.mListSpec.getPageSize())));
    this.mListPage.putString("pxMore", this.mAreMoreResults ? "true" : "false");
    this.mListPage.putString("pxQueryTimeStamp", PRDateFormat.formatInternalDateTime(new Date()));
  }

  public void reportError(Throwable ex)
  {
    //add an error to the list message page
    DatabaseImpl.reportErrorOnMsgPage(this.mListSpec.getMsgPage(), "There was a problem performing a database query: " + ex.getMessage(), ex);
  }

  /**
   * The result set is closed before its statement, and the connection is handed back to the
   * transaction last. Each step runs only if the connection, statement and result set it depends
   * on exist.
   */
  public void close() throws DatabaseException
  {
    oLog.debug("Closing this result packager");
    try
    {
      if (mConnection != null)
      {
        if (mStmt != null)
        {
          if (mResultSet != null)
          {
            mResultSet.close();
          }

          this.mStmt.close();
        }

        ((Transaction) mDB.getConnectionStore()).returnDataStoreConnection(mConnection, this.mDBName);
      }
    }
    catch (SQLException ex)
    {
      // Any SQLException raised while closing the result set, closing the statement or returning
      // the connection becomes a DatabaseException. Statement details are added only when a
      // statement exists.
      throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem closing connection for a list",
                                                      this.mDBName, (mStmt == null) ? null : mStmt.getPreparedStatementSQL(),
                                                      (mStmt == null) ? null : mStmt.getInserts());
    }
    catch (Exception ex)
    {
      if (ex instanceof DatabaseException)
      {
        throw (DatabaseException)ex;
      }
      else
      {
        throw new PRRuntimeException(ex);
      }
    }
  }

  public DatabasePreparedStatement getStmt()
  {
    return (DatabasePreparedStatement)mStmt;
  }

  /** Get the total count by scrolling to the end of the result set
   * @param aResults the result set to scroll
   * @param aCurrentCount the number of rows already fetched from <code>aResults</code>
   * @param aAtEndOfResultSet true if we have reached the end of the result set due to fetching
   * @return the row number of the last row in the result set
   * @throws SQLException if there is a problem fetching
   */
  public int getTotalCount(DatabaseResultSet aResults, int aCurrentCount, boolean aAtEndOfResultSet) throws SQLException
  {
    // The cursor is moved to the last row and that row's number is taken as the total, so the
    // result set must be scrollable. The current count and end-of-set flag are not used.
    aResults.last();
    return aResults.getRow();
  }

  public DataStoreConnection getCurrentConnection()
  {
    return this.mConnection;
  }
}
