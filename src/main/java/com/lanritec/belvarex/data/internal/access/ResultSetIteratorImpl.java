/*
 * Wraps a database result set as an iterator of StringMap rows that always reads one row ahead.
 * The constructor moves to the first row, builds the column names from the metadata and loads that
 * row as the pending page. Each next() call hands back the pending page and then reads the
 * following row, while hasNext() checks the pending page against the optional result limit.
 * Calling close() once releases the result set and statement, ends any transaction flagged through
 * setInTransaction, and returns the connection to the database's connection store.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.NoSuchElementException;

final class ResultSetIteratorImpl implements ResultSetIterator
{
  private static final String VERSION = ModuleVersion.register ("$Id: ResultSetIteratorImpl.java 191442 2016-05-06 13:18:56Z devuser1 $");
  private static final LogHelper oLog = new LogHelper (ResultSetIteratorImpl.class);

  /**
   * Set to null by close(), which is how a second close() call is detected.
   */
  private DatabaseResultSet mResultSet;
  private DatabasePreparedStatement mStmt;
  /* the page to be returned on the next next() call */
  private StringMap mNextPageToReturn = null;
  /* the column names (labels where available) of the list results */
  private String[] mColumnNames;
  /* the number of columns in the list results we are iterating over */
  private int mColumnCount;
  /* the format used to parse date and time fields */
  private final DateFormat mDateFormat;
  /* the database being used */
  private final EngineDatabase mDB;
  /**
   * Zero means no limit, e.g. with 5 the iterator stops after the fifth row is returned even if
   * the result set has more rows.
   */
  private final int mMaxResultCount;
  /**
   * Counts rows handed out by next() and absolute(); it is compared against mMaxResultCount.
   */
  private int mReturnedResultCount = 0;
  /* flag for whether a transaction is open on this result set */
  private boolean inTransaction = false;
  /**
   * Incremented for each row read from the result set, including the look-ahead row. With a limit
   * of 2 and three rows available, it reaches 3 while only 2 rows are returned.
   */
  private final PALCount mResultCounter;

  ResultSetIteratorImpl (DatabaseResultSet aResultSet,
                         DatabasePreparedStatement aStmt,
                         int aMaxResultCount,
                         PALCount aListCounter,
                         PALCount aResultCounter,
                         DateFormat aDateFormat,
                         Database aDB) throws DatabaseException
  {
    try
    {
      mDB = (EngineDatabase) aDB;
      mResultSet = aResultSet;
      mStmt = aStmt;
      mDateFormat = aDateFormat;
      mMaxResultCount = aMaxResultCount;
      mResultCounter = aResultCounter;
      /* initialize the column array */
      if (mResultSet.next ())
      {

        // Both counters are optional and are skipped when null. The list counter is bumped only
        // here, once per non-empty result, while the result counter is bumped per row read.
        if (mResultCounter != null)
        {
          mResultCounter.increment();
        }
        if (aListCounter != null)
        {
          aListCounter.increment();
        }
        // Metadata is read only when there is a first row. An empty result leaves mColumnCount at
        // 0 and mNextPageToReturn null, so hasNext() is false at once.
        ResultSetMetaData resultMetaData = mResultSet.getMetaData ();
        mColumnCount = resultMetaData.getColumnCount();
        mColumnNames = new String[mColumnCount];
        for (int colIdx = 0; colIdx < mColumnCount; colIdx++)
        {
          // JDBC columns are 1-based, hence colIdx + 1. The label (an alias, if any) wins, and the
          // plain column name is used when the label is blank.
          String columnLabel = resultMetaData.getColumnLabel (colIdx + 1);
          mColumnNames[colIdx] = StringUtils.isBlank (columnLabel) ? resultMetaData.getColumnName (colIdx + 1) : columnLabel;
        }
        /* load the first row of data into mNextPageToReturn */
        mNextPageToReturn = getPage();
      }
    }
    catch (SQLException ex)
    {
      // Reports the failure with the statement's database name, SQL and insert values.
      throw ExceptionInformation.createExceptionDueToDBFailure (ex, 30, "Problem getting list results", aStmt.getConnection().getDBName(), aStmt.getPreparedStatementSQL(), aStmt.getInserts());
    }
  }

  @Override
  public boolean hasNext()
  {
    // A pending page must exist and the limit must not be reached, e.g. limit 3 with 3 already
    // returned gives false.
    return (mNextPageToReturn != null && (mMaxResultCount == 0 || mReturnedResultCount < mMaxResultCount));
  }

  @Override
  public StringMap next() throws DatabaseException
  {
    try
    {
      StringMap ret = mNextPageToReturn;
      // Uses the same test as hasNext(), so calling next() after hasNext() is false throws
      // NoSuchElementException.
      if (ret == null || (mMaxResultCount != 0 && mReturnedResultCount >= mMaxResultCount))
      {
        throw new NoSuchElementException ("we have already gone through all the results");
      }
      // Advances before returning so the next row is already loaded; past the end the pending page
      // becomes null, which ends iteration.
      if (mResultSet.next ())
      {
        if (mResultCounter != null)
        {
          mResultCounter.increment();
        }
        mNextPageToReturn = getPage();
      }
      else
      {
        mNextPageToReturn = null;
      }
      ++mReturnedResultCount;
      return ret;
    }
    catch (SQLException ex)
    {
      // Unlike the constructor, this error report passes no SQL or insert values.
      throw ExceptionInformation.createExceptionDueToDBFailure (ex, 30, "Problem getting list results", mStmt.getConnection().getDBName(), null, null);
    }
  }

  @Override
  public StringMap absolute (int aRowNumber) throws DatabaseException
  {
    try
    {
      // The map returned is the row that was already pending, not the row at aRowNumber. That row
      // is loaded as the pending page and comes back on the following call.
      StringMap ret = mNextPageToReturn;
      if (ret == null || (mMaxResultCount != 0 && mReturnedResultCount >= mMaxResultCount))
      {
        throw new NoSuchElementException ("we have already gone through all the results");
      }
      // If the positioning fails, the pending page becomes null and iteration ends; the call still
      // counts as one returned result.
      if (mResultSet.absolute (aRowNumber))
      {
        if (mResultCounter != null)
        {
          mResultCounter.increment();
        }
        mNextPageToReturn = getPage();
      }
      else
      {
        mNextPageToReturn = null;
      }
      ++mReturnedResultCount;
      return ret;
    }
    catch (SQLException ex)
    {
      throw ExceptionInformation.createExceptionDueToDBFailure (ex, 30, "Problem getting list results", mStmt.getConnection().getDBName(), null, null);
    }
  }


  /**
   * Gets a page of results based on the current result set row
   *
   * @return the StringMap with the page's contents
   * @throws SQLException if there's a problem reading the row
   */
  private StringMap getPage() throws SQLException, DatabaseException
  {
    // A new map is built for every row, so maps already returned are not changed by later reads.
    StringMap instancePage = new HashStringMap();
    /* populate instancePage with the properties */
    for (int columnIdx = 0; columnIdx < mColumnCount; columnIdx++)
    {
      try
      {
        /* set the column name */
        String columnName = mColumnNames[columnIdx];
        // A blank name gets a made-up key from its index, e.g. index 3 becomes UNKNOWN_COLUMN_3.
        if (columnName == null || columnName.trim ().equals (""))
        {
          columnName = "UNKNOWN_COLUMN_" + columnIdx;
        }
        // These two columns are never copied into the row map; the match ignores case.
        if (!columnName.equalsIgnoreCase ("pzDeleted") && !columnName.equalsIgnoreCase ("pzPVStream"))
        {
          PageDatabaseMapperImpl.getInstance().setResultStringFromResultSet(mResultSet, columnIdx, columnName, instancePage, mDateFormat, mDB, false);
        }
      }
      catch (SQLException dbEx)
      {
        // A failure on one column is logged and that key is left out, so the rest of the row is
        // still returned.
        oLog.warn ("There was a problem accessing a database column; the column will be ignored: " + dbEx.getMessage());
      }
    }
    return instancePage;
  }

  @Override
  public void close()
  {
    // A second close() throws instead of doing nothing.
    if (mResultSet == null)
    {
      throw new IllegalStateException ("Trying to close a result set iterator that has already been closed");
    }
    try
    {
      // The connection is fetched before the statement is closed because it is still needed
      // afterwards to end the transaction and to be returned to the store.
      DatabaseConnection connection = mStmt.getConnection();
      mResultSet.close();
      mStmt.close();
      // The transaction is ended before the connection goes back to the store.
      endTransactionIfNecessary(connection);
      mDB.getConnectionStore().returnConnection(connection, connection.getDBName());
      // The iterator is marked closed only after every step succeeds; if one throws, the field
      // stays set.
      mResultSet = null;
    }
    catch (SQLException ex)
    {
      // Exceptions are wrapped in the unchecked PRRuntimeException because close() declares no
      // checked exceptions.
      DatabaseException dbEx = new DatabaseException (ex, "Problem closing a result set");
      throw new PRRuntimeException (dbEx);
    }
    catch (DatabaseException e)
    {
      throw new PRRuntimeException (e);
    }
  }

  /**
   * Makes close() end the connection's transaction before returning the connection.
   */
  void setInTransaction ()
  {
    inTransaction = true;
  }

  /**
   * If we have a transaction associated with this iterator, ends it and returns
   * the connection to auto commit.
   */
  private void endTransactionIfNecessary (DatabaseConnection connection) throws DatabaseException
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug ("Ending transaction, inTransaction = [" + inTransaction + "]");
    }
    if (inTransaction && connection != null)
    {
      try
      {
        DatabaseImpl.commitOrRollbackAndRestoreAutoCommitAndEndTransaction (true, (DataStoreConnection) connection);
        // Clearing the flag keeps a later call from ending the same transaction again.
        inTransaction = false;
      }
      catch (SQLException ex)
      {
        throw ExceptionInformation.createExceptionDueToDBFailure (ex, 0, "Problem restoring auto-commit for a connection", connection.getDBName(), null, null);
      }
    }
  }

}
