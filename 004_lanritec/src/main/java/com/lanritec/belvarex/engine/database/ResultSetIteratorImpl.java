/*
 * Wraps a database result set as an iterator of string maps, one map per row, keyed by column
 * name. The constructor moves to the first row, caches the column names from its metadata and
 * builds that row's map. next() then hands out the map it already built and reads one row ahead,
 * so hasNext() only checks that map and the return limit. close() must be called once to close the
 * result set and statement and return the connection to the database's connection store.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.NoSuchElementException;

final class ResultSetIteratorImpl implements ResultSetIterator
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Co.";
  public static final String VERSION = ModuleVersion.register("$Id: ResultSetIteratorImpl.java,v 1.12 2006/10/02 18:01:57 dev1 Exp $");
  
  // Logging for the class
  private static final LogHelper oLog = new LogHelper(ResultSetIteratorImpl.class);
  
  private DatabaseResultSet mResultSet;
  private DatabasePreparedStatement mStmt;
  /**
   * Null when the result set had no rows or its last row has been handed out, which is what ends
   * iteration.
   */
  private StringMap mNextPageToReturn = null; // the next page we plan to return from next()
  private String[] mColumnNames;
  private int mColumnCount;
  
  private final DateFormat mDateFormat;
  private final DatabaseImpl mDB;
  // keep track of max number of results
  private final int mMaxResultCount;
  private int mReturnedResultCount = 0;
  
  
  
  private final PALCount mResultCounter;

  ResultSetIteratorImpl(final DatabaseResultSet aResultSet, DatabasePreparedStatement aStmt, int aMaxResultCount,
                        PALCount aListCounter, // incremented once when the result set has a first row
                        PALCount aResultCounter, // LISTRESULT counter is incremented every time a row is returned in THIS resultset
                        DateFormat aDateFormat,
                        final Database aDB) throws DatabaseException
  {
    super();
    try
    {
      mDB = (DatabaseImpl) aDB;
      mResultSet = aResultSet;
      mStmt = aStmt;
      mDateFormat = aDateFormat;
      mMaxResultCount = aMaxResultCount;
      mResultCounter = aResultCounter;
      // Advancing here fetches the first row up front; on an empty result set the names stay null,
      // the count stays zero and hasNext() is false from the start.
      if (mResultSet.next())
      {
        if (mResultCounter != null)
        {
          // The result counter rises for every row fetched, including a row read ahead but never
          // returned when the limit stops iteration: with a limit of 2 and three rows it ends at
          // 3.
          mResultCounter.increment();
        }
        if (aListCounter != null)
        {
          aListCounter.increment();
        }
        ResultSetMetaData resultMetaData = mResultSet.getMetaData();
        mColumnCount = resultMetaData.getColumnCount();
        mColumnNames = new String[mColumnCount];
        for (int colIdx = 0; colIdx < mColumnCount; colIdx++)
        {
          // JDBC column positions start at 1, so position colIdx + 1 fills array slot colIdx.
          mColumnNames[colIdx] = resultMetaData.getColumnName(colIdx + 1);
        }
        mNextPageToReturn = getPage();
      }
    }
    catch (SQLException ex)
    {
      // Constructor failures report the statement's database name, SQL and inserts; next() passes
      // null for the SQL and the inserts.
      throw ExceptionInformation.createExceptionDueToDBFailure(ex, 
                                                               30, 
                                                               "Problem getting list results",
                                                               aStmt.getConnection().getDBName(), 
                                                               aStmt.getPreparedStatementSQL(), 
                                                               aStmt.getInserts());
    }
  }

  public boolean hasNext()
  {
    return ((mNextPageToReturn != null) && (mMaxResultCount == 0 || mReturnedResultCount < mMaxResultCount));
  }

  public StringMap next() throws DatabaseException
  {
    try
    {
      StringMap ret = mNextPageToReturn;
      // Mirrors hasNext(), so calling next() past the last row or past the limit throws
      // NoSuchElementException instead of returning null.
      if (ret == null || (mMaxResultCount != 0 && mReturnedResultCount >= mMaxResultCount))
      {
        throw new NoSuchElementException("we have already gone through all the results");
      }

      // Reading the following row now lets hasNext() answer without touching the database.
      if (mResultSet.next())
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

      mReturnedResultCount++;
      return ret;
    }
    catch (SQLException ex)
    {
      throw ExceptionInformation.createExceptionDueToDBFailure(ex, 
                                                               30, 
                                                               "Problem getting list results",
                                                               mStmt.getConnection().getDBName(), null, null);
    }
  }

  private StringMap getPage() throws SQLException, DatabaseException
  {
    // read the current row
    // create the next return value
    StringMap instancePage = new HashStringMap();

    for (int columnIdx = 0; columnIdx < mColumnCount; columnIdx += 1)
    {
      try
      {
        String columnName = mColumnNames[columnIdx];
        if  (columnName == null || columnName.trim().equals(""))  {
          // A blank or missing name becomes a positional key, so a nameless third column is stored
          // as UNKNOWN_COLUMN_2.
          columnName = "UNKNOWN_COLUMN_" + (columnIdx);
        }

        // the pzDeleted and pzPVStream columns are not copied to the page
        if (!columnName.equalsIgnoreCase("pzDeleted") && !columnName.equalsIgnoreCase("pzPVStream")) {
	      	// The skip test ignores case, so a column named PZDELETED is left out as well.
	      	PageDatabaseMapper.setResultStringFromResultSet(mResultSet, 
	                                                      columnIdx, 
	                                                      columnName, 
	                                                      instancePage, 
	                                                      mDateFormat, 
	                                                      mDB);
        }
      }
      catch (SQLException dbEx)
      {
        // A column that fails to read is logged and left out, so the row still comes back with its
        // other columns; a DatabaseException is not caught here and ends the read.
        oLog.warn("There was a problem accessing a database column; the column will be ignored: "
                  + dbEx.getMessage());
      }
    }

    return instancePage;
  }

	public void close () {
		if (mResultSet == null) {
			throw new IllegalStateException("Trying to close a result set iterator that has already been closed");
		}
		try {
			mResultSet.close();
			// The connection is looked up before the statement is closed and is then handed back
			// to the store under its own database name.
			DatabaseConnection connection = mStmt.getConnection();
			mStmt.close();
			mDB.getConnectionStore().returnConnection(connection, connection.getDBName());
			// Clearing the result set marks the iterator closed, so a second close() throws
			// IllegalStateException; if an earlier step fails, the field stays set.
			mResultSet = null;
		}
		catch (SQLException ex) {
			DatabaseException dbEx = new DatabaseException(ex, "Problem closing a result set");
			// close() declares no checked exceptions, so the SQL failure is wrapped in a
			// DatabaseException inside the unchecked PRRuntimeException.
			throw new PRRuntimeException(dbEx);
		}
	}
}
