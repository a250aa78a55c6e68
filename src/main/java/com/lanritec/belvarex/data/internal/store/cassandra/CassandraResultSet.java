package com.lanritec.belvarex.data.internal.store.cassandra;

import com.datastax.driver.core.PagingState;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSet;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSetMetaData;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstraction representation of a Cassandra result set.
 * Supports forward-only traversal; paging states are recorded in the {@link CassandraPagingCache}.
 *
 */
public class CassandraResultSet implements DataStoreResultSet
{

//region Version
	/** Version stamp. */
	private static final String VERSION = ModuleVersion.register("$Id:$");
	//endregion
//region Static fields
	/** Logging */
	private static final LogHelper oLog = new LogHelper(CassandraResultSet.class);
//endregion
//region fields
	/** Cassandra resultset */
	private ResultSet mResultSet = null;

	/** running count of index of rows traversed */
	private int runningCount = 0;

	/** Row iterator - the driver supports this natively! */
	Iterator<Row> rowIterator = null;

	/** Holds current row during traversal so we can return the correct row value while calling next() */
	Row currentRow = null;

	/** Holds last non-null row traversed */
	Row lastRow = null;

	private Map<Integer, Object> mParams;
	private String mStmt;

	/** the page size; 0 disables paging state tracking */
	private int mPageSize;

	/** the number of the current page */
	private int currentPage;

	private CassandraPagingCache pagingCache;

	//endregion

//------------------------------------------------------------------------
// Constructor

	public CassandraResultSet(ResultSet aResultSet, int aOffset, String aStmt, Map<Integer, Object> aParams, int aPageSize)
	{
		// Paging uses the offset only to find the starting page; rows are not skipped here.
		mResultSet = aResultSet;
		mStmt = aStmt;
		rowIterator = aResultSet.iterator();
		pagingCache = CassandraPagingCache.getInstance();
		mParams = aParams;
		mPageSize = aPageSize;
		runningCount = aOffset;

		if (mPageSize > 0) {
			// Integer division picks the page just before the offset: offset 40 with page size 20
			// gives page 2, and the next row then records page 3.
			currentPage = runningCount / mPageSize;
		}
	}

	public CassandraResultSet(ResultSet aResultSet, int aOffset, String aStmt, Map<Integer, Object> aParams)
	{
		this(aResultSet, aOffset, aStmt, aParams, 0);
	}

//------------------------------------------------------------------------
// Interface Methods


	public void close() throws SQLException
	{
	}

	public boolean next() throws SQLException
	{
		// We use the result set's isExhausted to know if there are no more pages;
		// and we check if our rows iterator is exhausted to know if there are no more rows in this page.
		if ( mResultSet.isExhausted() == false && rowIterator.hasNext() )
		{
			Row row = rowIterator.next();

			if ( row != null )
			{
				lastRow = row;
			}
			currentRow = row;

			runningCount++;

			// The first row of each page records the driver's paging state: with page size 20,
			// rows 1, 21 and 41 record pages 1, 2 and 3.
			if (mPageSize != 0 && (runningCount - 1) % mPageSize == 0) {
				currentPage++;
				PagingState pagingState = mResultSet.getExecutionInfo().getPagingState();
				pagingCache.addPagingState(currentPage, pagingState, mStmt, mParams);
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Uses up the rest of the rows, so later next() calls return false; the count includes the
	 * starting offset.
	 */
	public int getSize() throws SQLException
	{
		//invoke last to loop through the resultset
		last();
		return runningCount;
	}

	public boolean last() throws SQLException
	{
		while ( rowIterator.hasNext() )
		{
			next();
		}

		return true;
	}

	public int getRow() throws SQLException
	{
		// return the running count associated with the actual row of the resultset
		return runningCount;
	}


	/**
	 * Rows are counted the same way as runningCount, including the offset; asking for the current
	 * row returns true with no move.
	 */
	public boolean absolute(int aRow) throws SQLException
	{
		// cannot move up a result set...
		if (aRow < runningCount)
		{
			throw new IllegalStateException("Unable to jump backwards");
		}

		// move down the result set until we arrive at the requested row
		boolean hasNext;

		while( runningCount < aRow )
		{
			hasNext = next();
			if ( hasNext == false )
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Callers use 1-based indexes, JDBC style; they are shifted to the driver's 0-based index.
	 */
	public String getString(int aColumnIndex) throws SQLException
	{
		// according to documentation, index used in these getters is one based, but Cassandra is 0 based
		return currentRow.getString(aColumnIndex - 1);
	}

	public String getString(String aColumnName) throws SQLException
	{
		return currentRow.getString(aColumnName);
	}

	public java.sql.Timestamp getTimestamp( int aColumnIndex ) throws SQLException
	{
		// Converted to java.sql.Timestamp through epoch milliseconds; a null column value throws
		// NullPointerException.
		return new java.sql.Timestamp( currentRow.getTimestamp(aColumnIndex - 1).getTime() );
	}

	public java.sql.Timestamp getTimestamp( String aColumnName ) throws SQLException
	{
		return new java.sql.Timestamp( currentRow.getTimestamp(aColumnName ).getTime());
	}

	public double getDouble( String aColumnName ) throws SQLException
	{
		return currentRow.getDouble( aColumnName );
	}

	public Object getObject( int aColumnIndex ) throws SQLException
	{
		// according to documentation, index used in these getters is one based, but Cassandra is 0 based
		return currentRow.getObject( aColumnIndex - 1 );
	}

	public Blob getBlob(int aColumnIndex) throws SQLException
	{
		throw new UnsupportedOperationException("Operation not supported");
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
		throw new UnsupportedOperationException("Operation not supported");
	}

	public java.sql.ResultSet getResultSet() throws SQLException
	{
		throw new UnsupportedOperationException("Operation not supported");
	}

	@Override
	public DataStoreResultSetMetaData getDataStoreMetaData() throws SQLException
	{
		return new CassandraResultSetMetaData(mResultSet);
	}

	public DataStorePreparedStatement getStatement() throws SQLException
	{
		throw new UnsupportedOperationException("Operation not supported");
	}

	@Override
	public byte[] getBytes(int aStreamPosition) throws SQLException
	{
		throw new UnsupportedOperationException("Operation not supported");
	}

	@Override
	public Date getDate(int aColumnIndex) throws SQLException
	{
		// The driver's local date becomes a java.sql.Date at local midnight of the same day.
		com.datastax.driver.core.LocalDate day = currentRow.getDate(aColumnIndex - 1);
		return new Date(day.getYear() - 1900, day.getMonth() - 1, day.getDay());
	}
//endregion
}
