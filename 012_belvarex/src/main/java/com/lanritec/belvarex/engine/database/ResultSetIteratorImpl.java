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

/**
 * Iterates result rows as string maps while reading one row ahead, so hasNext can answer without
 * touching the result set. At most one prefetched row is held besides the one just returned.
 */
final class ResultSetIteratorImpl implements ResultSetIterator
{
static public final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
static public final String VERSION = ModuleVersion.register("$Id: ResultSetIteratorImpl.java,v 1.11 2006/05/03 21:07:24 jdoe Exp $");

private static final LogHelper oLog = new LogHelper(ResultSetIteratorImpl.class);

private             DatabaseResultSet		mResultSet;
private final	    DatabaseImpl	                mDB;
private             DatabasePreparedStatement       mStmt;
// So here is the deal: we have to get the next row of the result before the old one is iterated through ... why? because
// we don't know if the old one was the last one until we call next again
// (to determine if it was the last one), we have to save the result of next() ... i.e, we hold at most two rows of data
// worth of info at one time (the row right after the one that the user asked for)
private StringMap mNextPageToReturn = null;
private String[]	    		mColumnNames;
private int				mColumnCount;
private final int				mMaxResultCount;
private int				mReturnedResultCount = 0;
private final DateFormat	 		mDateFormat;
private final PALCount			mResultCounter;

/**
 * Reads the first row straight away; column names are fetched only when a row exists, so an empty
 * result leaves mNextPageToReturn null and hasNext false.
 */
ResultSetIteratorImpl(DatabaseResultSet aResultSet, DatabasePreparedStatement aStmt, int aMaxResultCount,
						 PALCount aListCounter, PALCount aResultCounter, DateFormat aDateFormat, Database aDB) throws DatabaseException
	{
	try
		{
		mDB = (DatabaseImpl)aDB;
		mResultSet = aResultSet;
		mStmt = aStmt;
		mDateFormat = aDateFormat;
		mMaxResultCount = aMaxResultCount;
		mResultCounter = aResultCounter;
		// read the first result
		if (mResultSet.next())
			{
			// The result counter counts every row read from the database, including the prefetched
			// one that may never be returned when the cap is reached.
			if (mResultCounter != null) mResultCounter.increment();
			if (aListCounter != null) aListCounter.increment();
			// only get the columns if we have at least one row
			ResultSetMetaData resultMetaData = mResultSet.getMetaData();
			mColumnCount = resultMetaData.getColumnCount();
			mColumnNames = new String[mColumnCount];
			// JDBC metadata columns are 1-based while mColumnNames is 0-based, hence colIdx + 1.
			for (int colIdx = 0; colIdx < mColumnCount; colIdx++) mColumnNames[colIdx] = resultMetaData.getColumnName(colIdx + 1);
			mNextPageToReturn = getPage();
			}
		}
	catch (SQLException ex)
		{
		throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem getting list results",  aStmt.getConnection().getDBName(), aStmt.getPreparedStatementSQL(), aStmt.getInserts());
		}
	}

public boolean hasNext()
	{
	// A cap of 0 means unlimited. With a cap of 3, after three next() calls this is false even if
	// more rows remain in the result set.
	return (mNextPageToReturn != null && (mMaxResultCount == 0 || mReturnedResultCount < mMaxResultCount));
	}

public StringMap next() throws DatabaseException
	{
	try
		{
		StringMap  ret = mNextPageToReturn;
		// Same test as hasNext, so calling next past the end or past the cap throws
		// NoSuchElementException rather than returning null.
		if (ret == null || (mMaxResultCount != 0 && mReturnedResultCount >= mMaxResultCount)) { throw new NoSuchElementException("we have already gone through all the results"); }
		// now we have a result to give back ... but we may not know if it is the last one
		if (mResultSet.next()) // the next next is not null, then we have a page ready
			{
			if (mResultCounter != null) mResultCounter.increment();
			mNextPageToReturn = getPage();
			}
		else
			{
			mNextPageToReturn = null;
			}

		// Counted only after the prefetch succeeds; a SQLException while reading ahead leaves the
		// count unchanged.
		mReturnedResultCount++;
		return ret;
		}
	catch (SQLException ex)
		{
		throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem getting list results",  mStmt.getConnection().getDBName(), null, null);
		}
	}


/**
 * The result set must already be positioned on a row. A column that fails with SQLException is
 * logged and left out, so the map may hold fewer entries than mColumnCount.
 */
private StringMap getPage() throws SQLException, DatabaseException
	{
	// given a validly positioned result set, get a page
	StringMap instancePage = new HashStringMap();
	for (int columnIdx=0; columnIdx < mColumnCount; columnIdx ++)
		{
		try // fail gracefully
			{
			String columnName = mColumnNames[columnIdx];
			if (columnName == null || columnName.trim().equals(""))
				{
				// Blank or null column names get a positional key, e.g. index 4 becomes
				// UNKNOWN_COLUMN_4, so they still land in the map under a distinct name.
				columnName = "UNKNOWN_COLUMN_"+columnIdx;
				}
			// skip these two columns; deleted will never be set if not pulled from the original table, and the stream column
			// will never be set
			if (columnName.equalsIgnoreCase("pzDeleted") || columnName.equalsIgnoreCase("pzPVStream")) continue;
			PageDatabaseMapper.setResultStringFromResultSet(mResultSet, columnIdx, columnName, instancePage, mDateFormat, mDB);
			}
		catch (SQLException dbEx)
			{
			// fail gracefully;
			oLog.warn("There was a problem accessing a database column; the column will be ignored: " + dbEx.getMessage());
			}
		}
	return instancePage;
	}


/**
 * Closes the result set and statement, then hands the connection back to the store. The connection
 * is read from the statement before the statement is closed. A second call throws
 * IllegalStateException because mResultSet is nulled only after a full close.
 */
public void close ()
	{
	// assume that if someone closes this thing, they want all resources associated with it to be freed up

	if (mResultSet == null) { throw new IllegalStateException("Trying to close a result set iterator that has already been closed"); }
	try
		{
		mResultSet.close();
		DatabaseConnection con = mStmt.getConnection();
		mStmt.close();
		// return the connection
		mDB.getConnectionStore().returnConnection(con, con.getDBName());
		// Not reached if any close step throws, so a failed close can be retried.
		mResultSet = null;
		}
	catch (SQLException ex)
		{
		DatabaseException dbEx = new DatabaseException (ex, "Problem closing a result set");
		throw new PRRuntimeException(dbEx);
		}
	}
}
