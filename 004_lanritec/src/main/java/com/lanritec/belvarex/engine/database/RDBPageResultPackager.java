package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.StreamPageImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;

/**
 Packages up the results of hand-coded sql from a prepared statement,
 expecting either a single result set or multiple result sets.
 */
class RDBPageResultPackager implements InternalResultPackager
{
  /* to find classes in the log file */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: RDBPageResultPackager.java,v 1.32 2007/02/23 18:06:20 devuser Exp $");

  /* logging instance variables */
  private static final LogHelper oLog = new LogHelper(
    RDBPageResultPackager.class);

  /* instance variables */
  private int mResultCount = 0;

  /** If we run multiple sql statements that each return results (in
   the case of a stored procedure that batches several sql statements
   together), this gives the sum of the rows returned across all
   statements. */
  private int mResultRowsReturned = 0;
  /* list params */
  private final RDBListSpecificationImpl mListSpec;
  /* the list page */
  private final ClipboardPage mListPage;
  /* the database instance that created this list results package */
  private final DatabaseImpl mDB;
  /* the prepared statement object used to execute this query */
  private DatabasePreparedStatement mStmt = null;
  /* the current result set, if any */
  private DatabaseResultSet mResultSet = null;
  private DatabaseConnection mConnection = null;
  private String mDBName;
  private int mTotalResultCount;
  private boolean mAreMoreResults = false;


  /**
   * @param aListSpec the list specification
   * @param aListPage the page in which to store the list
   * @param aDB the database instance making the request
   */
  RDBPageResultPackager(RDBListSpecificationImpl aListSpec,
                        ClipboardPage aListPage,
                        Database aDB)
  {
    mListSpec = aListSpec;
    mListPage = aListPage;
    mDB = (DatabaseImpl)aDB;
  }

  /**
   * This method has the primary responsibility of putting the result set into
   * the list property.
   *
   * @param aStmt the prepared statement that has been run against the database
   * @param aListInfo information about the list rendered
   *
   * @throws DatabaseException when reading the results from the database fails
   */
  public void packageResults(DatabasePreparedStatement aStmt,
                             ListInformation aListInfo)
    throws DatabaseException
  {
    /* store the prepared statement that called for this list */
    mStmt = aStmt;
    boolean suppressUpdateCountResults=false;
    boolean singleMultisetResultExpected =false;
    try
    {
      // Requestor settings only apply to multi-result calls; single-multiset mode also drops
      // update counts so that only row data is merged.
      if (mListSpec.expectMultipleResultSets())
      {
        ClipboardProperty p =
          ThreadContainer.get().getRequestorPage().getIfPresent(
            ".pyRDBSuppressUpdateCounts");
        if (p!=null)
        {
          suppressUpdateCountResults = StringUtils.interpretBoolean(p.getStringValue());
        }
        p =
          ThreadContainer.get().getRequestorPage().getIfPresent(
            ".pyRDBSingleMultisetResultSet");
        if (p!=null)
        {
          singleMultisetResultExpected = StringUtils.interpretBoolean(p.getStringValue());
          if (singleMultisetResultExpected)
          {
            suppressUpdateCountResults=true;
          }

        }
      }
      // Handle the first result, which is either a result set or an update count.
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Packaging up results for query: " + mListSpec.getQuery(aListInfo));
        oLog.debug("Getting the first result from the prepared statement");
      }
      mResultSet = aStmt.getResultSet();
      if(mResultSet!=null)
      {
        oLog.debug("This prepared statement has a result set");
        handleResultSet(mResultSet,aListInfo,singleMultisetResultExpected);
      }
      else
      {
        // With no result set the first result is an update count; it is read even when suppressed
        // so the debug log can show it.
        int updateCount = mStmt.getUpdateCount();
        if (!suppressUpdateCountResults)
        {
          oLog.debug("This prepared statement has an update count");
          handleResultCount(updateCount,aListInfo);
        }
        else if (oLog.isDebugEnabled())
        {
          oLog.debug("Code-Pega-List Result(1) for update count ignored, count was "+updateCount);
        }
      }
      // Walks the remaining results until the statement reports none, or until the row limit
      // across all sets is reached.
      if(mListSpec.expectMultipleResultSets())
      {
        int rowCount = 0;
        do
        {
          // A last index of zero means no limit; otherwise further results are not fetched once
          // enough rows have been returned.
          if (mListSpec.getIndexOfLastResultToReturn()!=0 &&
              mResultRowsReturned>=mListSpec.getIndexOfLastResultToReturn())
            break;
          if(mStmt.getMoreResults())
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug("There is another result set");
            }
            // The previous result set is closed before getResultSet replaces it, since close()
            // only closes the result set it still holds.
            if (mResultSet != null)
            {
              mResultSet.close();
            }
            /* if there are more results, overwrite the existing result set */
            mResultSet = mStmt.getResultSet();
            handleResultSet(mResultSet,aListInfo,singleMultisetResultExpected);
          }
          else
          {
            /* no further result set; an update count of -1 means there are no more results */
            rowCount = aStmt.getUpdateCount();
            // JDBC marks the end of results by getMoreResults returning false together with an
            // update count of -1; any other count is a real update count.
            if(rowCount != -1)
            {
              if (suppressUpdateCountResults)
              {
                if (oLog.isDebugEnabled())
                {
                  oLog.debug("Code-Pega-List Result("+mResultRowsReturned+") for update count ignored, count was "+rowCount);
                }
              }
              else
              {
                if (oLog.isDebugEnabled())
                {
                  oLog.debug("There is another update count: " + rowCount);
                }
                handleResultCount(rowCount,aListInfo);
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
        } while(true);
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Finished handling results");
        }
      }
      else
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Only expecting one result, so no more results will be " +
            "processed");
        }
      }
      /* now handle any output parameters */
      int index = 1;
      Iterator iter = mListSpec.getInserts().iterator();
      while (iter.hasNext())
      {
        PreparedStatementInsert insert = (PreparedStatementInsert) iter.next();
        if (insert.getType() ==
          PreparedStatementInsert.Type.oOut || insert.getType() ==
          PreparedStatementInsert.Type.oInOut)
        {
          ClipboardProperty property =
            mDB.getRDBProperty(insert.getProperty());
          if (property !=null)
          {
            // Reading a parameter needs a callable statement; OUT or INOUT inserts on a plain
            // prepared statement would make this cast fail.
            property.setValue(
              ((DatabaseCallableStatement)mStmt).
              getString(index));
          }
        }
        index++;
      }
    }
    /* the SQL errors are wrapped in a DatabaseException */
    catch(SQLException ex)
    {
      DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(
        ex,
        30,
        "Problem processing list results",
        mDBName,
        mStmt.getPreparedStatementSQL(),
        mStmt.getInserts());
      oLog.error("Problem getting database results", dbEx);
      throw dbEx;
    }
  }


  /**
   * This method processes a result set.
   *
   * It will stop after reaching the index of last result to return, or, if
   * it is zero, will stop only when the end of the result set is
   * reached.
   *
   * @param aResults    The database result set
   * @param aListInfo   The list information used in generating the list
   * @param aSingleMultisetResultExpected whether the results of a multiple
   *  result set call are to be treated as a single result set
   *
   * @throws DatabaseException when reading the result set fails
   */
  private void handleResultSet(DatabaseResultSet aResults,
                               ListInformation aListInfo,
                               boolean aSingleMultisetResultExpected)
    throws DatabaseException
  {
    try
    {
      /* position the cursor just before the first requested row */
      if(mListSpec.getFirstResultIdx() > 1)
      {
        aResults.absolute(mListSpec.getFirstResultIdx()-1);
      }
      ClipboardProperty resultProperty;
      // Snapshot of the running total, so the reporter below records only the rows added from this
      // result set.
      int initRowCount = mResultRowsReturned;
      // Each result set gets its own Code-Pega-List page under pxResults, unless single-multiset
      // mode asked for all rows to go into one list.
      if(mListSpec.expectMultipleResultSets() && !aSingleMultisetResultExpected)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("We are expecting multiple results--handling the next " +
            "result set");
        }
        resultProperty =
          mListPage.getProperty("pxResults");
        ClipboardPage resultSetPage = ClipboardPageFactory.acquire();
        resultSetPage.putString("pxObjClass",
          "Code-Pega-List");
        resultProperty.add(resultSetPage);
        ClipboardProperty resultSetProperty;
        if (mListSpec.useLightweightList())
        {
          resultSetProperty = resultSetPage.getProperty(
            "pxLightweightResults");
        }
        else
        {
          resultSetProperty = resultSetPage.getProperty(
            "pxResults");
        }
        ResultPageIterator resultIter =
          new ResultPageIterator(mListSpec,
            mListPage instanceof StreamPageImpl,
            aResults,
            null,
            null,
            mDB.getDateFormat(),
            mDB);
        int rowsAffected = 0;
        // Here the limit counts rows across every result set, not within this one, so a later set
        // may add no rows at all.
        while(resultIter.hasNext() &&
          (mListSpec.getIndexOfLastResultToReturn()==0 ||
          (mResultRowsReturned<mListSpec.getIndexOfLastResultToReturn())))
        {
          StringMap resultPage = (StringMap)resultIter.next();
          resultSetProperty.add(resultPage);
          rowsAffected++;
          mResultRowsReturned++;
        }
        // The loop only counts up from zero, so the -1 cases never happen and every set is
        // counted.
        resultSetPage.putString("pxResultCount",
                                ( rowsAffected == -1 ? "-1" : Integer.toString
                                  (rowsAffected)));
        if (rowsAffected != -1)
        {
          /* count this result set */
          mResultCount++;
        }
      }
      else /* a single result set, or several merged into one */
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("We expect a single result set--handling it");
        }
        if (mListSpec.useLightweightList())
        {
          resultProperty = mListPage.getProperty(
            "pxLightweightResults");
        }
        else
        {
          resultProperty = mListPage.getProperty(
            "pxResults");
        }
        /* a non-zero count here means an earlier result set has already
         been handled */
        mResultCount = mListPage.getProperty("pxResultCount").toInteger();
        // A count already on the list page or rows from an earlier result set mean this is not the
        // first set; in single-multiset mode that is an error, otherwise the sets are merged.
        if (mResultCount+mResultRowsReturned>0 )
        {
          if (aSingleMultisetResultExpected)
          {
            oLog.error("multiple RDB results found from a stored procedure when the pxRequestor.pyRDBSingleMultisetResultSet option was set to true.");
            oLog.error("This stored procedure is incompatible with this option "+
                       "since it actually returns multiple result sets");
            // The rows read so far become the reported count, so the stats written before the
            // throw show that data did come back.
            mResultCount = mResultRowsReturned;
            // update stats early to let caller know some results were, in fact, returned.
            recordStats();
            throw new DatabaseException(
                       "multiple RDB results found from a stored procedure when the pxRequestor.pyRDBSingleMultisetResultSet option was set to true.");
          }
          else
          {
            // otherwise, the merging of multiple results managed by mResultRowsReturned
            // is the behaviour we need--but we warn about it, in case it is not
            // intended
            oLog.warn("A stored procedure is returning multiple results and they are being merged.");
            // Folds the earlier count into the running row total and restarts the per-set count,
            // so the loop bound below measures rows across all merged sets.
            mResultRowsReturned += mResultCount;
            mResultCount = 0;
          }
        }
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Creating an iterator to go through database results");
        }
        ResultPageIterator resultIter =
          new ResultPageIterator(mListSpec,
            mListPage instanceof StreamPageImpl,
            aResults,
            null,
            null,
            mDB.getDateFormat(),
            mDB);
        // The bound is inclusive and offset by the first index: with first index 3, a last index
        // of 10 and no rows yet, rows are read until 3 plus the rows returned passes 10, which
        // gives eight rows.
        while(resultIter.hasNext() &&
          (mListSpec.getIndexOfLastResultToReturn()==0 ||
          (mListSpec.getFirstResultIdx()+mResultRowsReturned)<=mListSpec.getIndexOfLastResultToReturn()))
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("Getting the next database row, since the max result " +
              "count is " + (mListSpec.getIndexOfLastResultToReturn() == 0 ?
              "unlimited" : String.valueOf(
              mListSpec.getIndexOfLastResultToReturn()))
                                + " and we have returned " + mResultRowsReturned +
                                " rows so far");
          }
          StringMap resultPage = (StringMap)resultIter.next();
          resultProperty.add(resultPage);
          mResultCount++;
          mResultRowsReturned++;
          if (oLog.isDebugEnabled())
          {
            oLog.debug("Added the result row to the page list of results; " +
              "the result count is " + mResultCount +
              " and the number of rows returned is " + mResultRowsReturned);
          }
        }
        if (oLog.isInfoEnabled())
        {
          oLog.info("Found "+
            mResultCount+" results executing the query.");
        }
        if (mListSpec.findTotalResultCount())
        {
          // Moves the cursor to the last row, so this result set cannot be read any further once
          // the total is taken; getRow gives its row number, which is the full row count.
          aResults.last();
          int lastRowSelected = aResults.getRow();
          mTotalResultCount = lastRowSelected;
          // The total is capped at the requested count; pxMore is set from the uncapped last row,
          // so more rows than were requested means there are more results.
          if (mListSpec.getRequestedResultCount()!=0 &&
              mTotalResultCount>mListSpec.getRequestedResultCount())
          {
            mTotalResultCount = mListSpec.getRequestedResultCount();
          }
          if (mListSpec.getRequestedResultCount()!=0 &&
              lastRowSelected>mListSpec.getRequestedResultCount())
          {
            mAreMoreResults = true;
          }
        }
        else if(resultIter.hasNext())
        {
          mAreMoreResults = true;
        }
      }
      StringBuffer note = StringBufferFactory.acquire(128);
      try
      {
        note.append("RDB operation returned result set with ");
        note.append(mResultRowsReturned-initRowCount);
        note.append(" rows");
        // Needs getConnection to have set mConnection first, as this dereferences it.
        Reporter.Action action = mDB.getReporter().createAction(
          mConnection.getID(),
          mDB.getThread(), Reporter.Operation.oListResultCount,
          mResultRowsReturned-initRowCount, mStmt.getPreparedStatementSQL(), mStmt.getSQLOperation(),
          mDBName, mStmt.getTableName(), mStmt.getInsertList(),
          (mListSpec.getInstanceClass() == null) ? null : mListSpec.
          getInstanceClass().getName(), note.substring(0, note.length()));
        action.record();
      }
      finally
      {
        StringBufferFactory.release(note);
      }
    }
    catch(SQLException ex)
    {
      String msg = "There was a database problem when performing an RDBExecute";
      DatabaseException dbEx =
        ExceptionInformation.createExceptionDueToDBFailure(
          ex,
          30,
          msg,
          mConnection.getDBName(),
          null /* statement */,
          null /* inserts */);
      oLog.error(msg, dbEx);
      throw dbEx;
    }
  }

  /**
   * This method processes the update count if found.
   *
   * @param rowsAffected    The update count
   * @param aListInfo   The list information used in generating the list
   *
   * @throws DatabaseException when recording the result fails
   */
  private void handleResultCount(int rowsAffected, ListInformation aListInfo)
    throws DatabaseException
  {
    ClipboardProperty resultProperty;
    // In multi-result mode each update count becomes its own Code-Pega-List page and adds one to
    // the result count; otherwise the count itself becomes the result count.
    if(mListSpec.expectMultipleResultSets())
    {
      oLog.debug("We are expecting multiple results--handling the next update count");
      resultProperty =
        mListPage.getProperty("pxResults");
      ClipboardPage cpCountPage = ClipboardPageFactory.acquire();
      cpCountPage.putString("pxObjClass",
        "Code-Pega-List");
      cpCountPage.putString("pxResultCount",
                           Integer.toString(rowsAffected));
      resultProperty.add(cpCountPage);
      // increment result count because this resulted in another result page being added
      mResultCount++;
    }
    else
    {
      oLog.debug("We are expecting a single result--handling this result " +
        "count of " + rowsAffected);
      mResultCount = rowsAffected;
    }
    StringBuffer note = StringBufferFactory.acquire(128);
    try
    {
      note.append("RDB operation updated ");
      note.append(rowsAffected);
      note.append(" rows");
      Reporter.Action action = mDB.getReporter().createAction(
        mConnection.getID(),
        mDB.getThread(), Reporter.Operation.oListResultCount,
        rowsAffected, mStmt.getPreparedStatementSQL(), mStmt.getSQLOperation(),
        mDBName, mStmt.getTableName(), mStmt.getInsertList(),
        (mListSpec.getInstanceClass() == null) ? null : mListSpec.
        getInstanceClass().getName(), note.substring(0, note.length()));
      action.record();
    }
    finally
    {
      StringBufferFactory.release(note);
    }
  }

  /**
   * This method stores the statistics of the database query on the list
   * page: <code>pxResultCount</code>, <code>pxTotalResultCount</code>,
   * <code>pxPageCount</code>, <code>pxMore</code> and
   * <code>pxQueryTimeStamp</code>.
   */
  public void recordStats()
    throws DatabaseException
  {
    mListPage.putString("pxResultCount",
                        String.valueOf(mResultCount));
    mListPage.putString("pxTotalResultCount",
                        String.valueOf(mTotalResultCount));
    // Page count rounds up: a total of 45 with a page size of 20 gives 3 pages; a page size of
    // zero gives "0" instead of dividing by zero.
    mListPage.putString("pxPageCount",
                        mListSpec.getPageSize()==0 ? "0" :
                        String.valueOf((int)Math.ceil(mTotalResultCount / (double)mListSpec.getPageSize())));
    mListPage.putString("pxMore",
                        mAreMoreResults ? "true" : "false");
    mListPage.putString("pxQueryTimeStamp",
                        PRDateFormat.formatInternalDateTime(new Date()));
  }

  /**
   * Reports the error on the message page of the list specification.
   *
   * @param ex the exception to report
   */
  public void reportError(Throwable ex)
  {
    DatabaseImpl.reportErrorOnMsgPage(mListSpec.getMsgPage(),
                                      "There was a problem performing a database query: "+
                                      ex.getMessage(), ex);
  }

  /**
   * Close the callable statements and all opened result sets.
   *
   * @throws DatabaseException when closing the result set, prepared statement,
   *                           or the connection
   */
  public void close() throws DatabaseException
  {
    oLog.debug("Closing this result packager");
    try
    {
      /* without a connection, nothing has been opened */
      if(mConnection!=null)
      {
        if(mStmt!=null)
        {
          /* if the stmt is not null, check the results and close any
           open result sets */
          if(mResultSet!=null)
          {
            mResultSet.close();
          }
          mStmt.close();
        }
        mDB.getConnectionStore().returnConnection(mConnection,mDBName);
      }
    }
    catch(SQLException ex)
    {
      throw ExceptionInformation.createExceptionDueToDBFailure(
        ex,
        30,
        "Problem closing connection for a list",
        mDBName,
        mStmt==null ? null : mStmt.getPreparedStatementSQL(),
        mStmt==null ? null : mStmt.getInserts());
    }
  }


  /**
   * If we can get a connection for this list, return the
   * <code>DatabaseConnection</code> object and set the following:
   * <ul>
   *  <li>this.mDBName
   *  <li>this.mConnection
   * </ul>
   *
   * @throws DatabaseException when getting the connection for this
   *  list
   */
  public DatabaseConnection getConnection() throws DatabaseException
  {
    ClassDefinition instanceClass =
      mListSpec.getInstanceClass();
    // With no instance class the database name comes straight from the list spec; otherwise the
    // class map finds the table and its database.
    if(instanceClass==null)
    {
      mDBName = mListSpec.getDBName();
    }
    else
    {
      String listClassName = instanceClass.getName();
      DatabaseTableImpl dbTable = ClassMap.getClassMap().getTableName(
        listClassName, mDB);
      mDBName = dbTable.getDBName();
    }
    mConnection = mDB.getConnectionStore().getConnection(mDBName);
    return mConnection;
  }

  public DatabasePreparedStatement getStmt()
  {
    return mStmt;
  }
}
