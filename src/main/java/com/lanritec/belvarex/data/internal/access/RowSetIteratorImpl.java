/*
 * Walks a DatabaseRowSet and returns rows as StringMap pages or as String arrays. It reads one row
 * ahead: the constructor and next() move the row set forward and cache that row in
 * mNextPageToReturn, so hasNext() only checks the cache and the limit. mReturnedResultCount counts
 * rows handed out by next, prev, absolute and absoluteString. When it reaches mMaxResultCount (0
 * means no limit), hasNext and hasPrev return false and the fetching methods throw. Each row
 * fetched from the row set increments the optional result counter, and close must be called only
 * once.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseRowSet;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RowSetIterator;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.List;
import java.util.NoSuchElementException;

final class RowSetIteratorImpl implements RowSetIterator
{
    private static final String VERSION = ModuleVersion.register ("$Id: RowSetIteratorImpl.java 51932 2013-04-15 11:21:44Z DevUserB $");

    private static final LogHelper oLog = new LogHelper(RowSetIteratorImpl.class);

    /**
     * Set to null by close(); any later use of the row set fails.
     */
    private DatabaseRowSet mRowSet;

    /**
     * Lookahead row that next() will return; null once the row set is exhausted.
     */
    private StringMap mNextPageToReturn = null;
    private String[] mNextArrayToReturn = null;

    private StringMap mPrevPageToReturn = null;
    private String[] mPrevArrayToReturn = null;
    private final DateFormat mDateFormat;
    private final EngineDatabase mDB;
    private final int mMaxResultCount;
    /**
     * Rows handed out so far. It is reset to 0 only by a successful remove().
     */
    private int mReturnedResultCount = 0;
    private final PALCount mResultCounter;

    RowSetIteratorImpl( DatabaseRowSet aRowSet, int aMaxResultCount, PALCount aListCounter, PALCount aResultCounter, DateFormat aDateFormat, Database aDB) throws DatabaseException
    {
        super();
        try
        {
            mDB = (EngineDatabase) aDB;
            mRowSet = aRowSet;
            mDateFormat = aDateFormat;
            mMaxResultCount = aMaxResultCount;
            mResultCounter = aResultCounter;

            // Reads the first row eagerly, so the first call to hasNext() already knows whether
            // the row set is empty. The list counter is incremented only here, once per iterator
            // that has at least one row.
            if( mRowSet.next() )
            {
                if (mResultCounter != null)
                {
                    mResultCounter.increment();
                }

                if (aListCounter != null)
                {
                    aListCounter.increment();
                }

                mNextPageToReturn = getPage();
            }
        }
        catch( SQLException ex )
        {
            // The SQLException is converted into a DatabaseException by ExceptionInformation, and
            // the same conversion is used in every method below.
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem creating a list from a rowset", null, null, null);
        }
    }

    @Override
    public boolean hasNext()
    {
        // With mMaxResultCount 3, after three next() calls the count is 3 and this returns false
        // even if more rows remain.
        return ( mNextPageToReturn != null && (mMaxResultCount == 0 || mReturnedResultCount < mMaxResultCount) );
    }

    @Override
    public StringMap next() throws DatabaseException
    {
        try
        {
            StringMap ret = mNextPageToReturn;

            // NoSuchElementException is unchecked and is not caught below, because only
            // SQLException is handled.
            if( ret == null || ( mMaxResultCount != 0 && mReturnedResultCount >= mMaxResultCount) ) throw new NoSuchElementException( "we have already gone through all the results" );

            // The row set is moved forward to refill the lookahead before the previously cached
            // row is returned.
            if( mRowSet.next() )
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
            // Counted only after the row set was read without error.
            mReturnedResultCount++;
            return ret;
        }
        catch( SQLException ex )
        {
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem getting list results", null, null, null);
        }
    }

    public boolean hasPrev()
    {
        return ( mPrevPageToReturn != null && (mMaxResultCount == 0 || mReturnedResultCount < mMaxResultCount) );
    }

    @Override
    public StringMap prev() throws DatabaseException
    {
        try
        {
            // Mirrors next(), but moves the row set backwards and caches the row found there in
            // mPrevPageToReturn.
            StringMap ret = mPrevPageToReturn;

            if( ret == null  || ( mMaxResultCount != 0 && mReturnedResultCount >= mMaxResultCount) ) throw new NoSuchElementException( "we have already gone through all the results" );

            // On reaching the start, mPrevPageToReturn is cleared and mNextPageToReturn keeps its
            // old value.
            if( mRowSet.prev() )
            {
                if (mResultCounter != null)
                {
                    mResultCounter.increment();
                }

                mPrevPageToReturn = getPage();
            }
            else
            {
                mPrevPageToReturn = null;
            }
            mReturnedResultCount++;
            return ret;
        }
        catch( SQLException ex )
        {
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem getting list results", null, null, null);
        }
    }

    @Override
    public StringMap absolute( int aRowNumber ) throws DatabaseException
    {
        try
        {
            // The boolean result of positioning is ignored, and getPage() reads whichever row the
            // set is on.
            mRowSet.absolute( aRowNumber );
            StringMap ret = getPage();

            if( ret == null  || ( mMaxResultCount != 0 && mReturnedResultCount >= mMaxResultCount) ) throw new NoSuchElementException( "we have already gone through all the results" );

            // Refills the lookahead with the row after aRowNumber, so a following next() continues
            // from there.
            if( mRowSet.next() )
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
        catch( SQLException ex )
        {
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem getting list results", null, null, null);
        }
    }

    @Override
    public void remove( int aRowNumber ) throws DatabaseException
    {
        try
        {
            // When the row set reports a removal, the iterator restarts on the first row and the
            // count is reset, so the limit applies afresh.
            if( mRowSet.remove( aRowNumber ) )
            {
                // we have a new iterator position. redo the current page and make the pager back up to the first page again
                mRowSet.beforeFirst();
                // The result of next() is not checked; getPage() reads the row the set is on.
                mRowSet.next();
                mNextPageToReturn = getPage();
                mPrevPageToReturn = null;
                mReturnedResultCount = 0;
            }
        }
        catch( SQLException ex )
        {
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem getting list results", null, null, null);
        }
    }

    @Override
    public String[] absoluteString( int aRowNumber ) throws DatabaseException
    {
        try
        {
            // If positioning fails null is returned, and the count
            // is still increased.
            if( mRowSet.absolute( aRowNumber ) )
            {
                if (mResultCounter != null)
                {
                    mResultCounter.increment();
                }

                mNextArrayToReturn = getStringArray();
            }
            else
            {
                mNextArrayToReturn = null;
            }

            // Counted even when positioning failed and null is returned, so failed lookups still
            // use up the limit.
            mReturnedResultCount++;
            return mNextArrayToReturn;
        }
        catch( SQLException ex )
        {
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem getting list results", null, null, null);
        }
    }

    private StringMap getPage() throws SQLException, DatabaseException
    {
        // A row is exposed as the row set's own map; no conversion happens here.
        StringMap map = mRowSet.asMap();

        return map ;
    }

    private String[] getStringArray() throws SQLException, DatabaseException
    {
        List<Object> data = mRowSet.asList();
        String[] tempArray = null;
        if( data != null )
        {
            tempArray = new String[ data.size() ];
            int i=0;
            for( Object element : data )
            {
                // Elements that are not strings leave their slot null, so the list ["a", 5]
                // becomes {"a", null}.
                if( element instanceof String ) tempArray[ i ] = (String)element;
                i++;
            }
        }
        return tempArray;
    }

    @Override
    public void close()
    {
        if( mRowSet == null )
        {
            // A second close() throws instead of being ignored.
            throw new IllegalStateException( "Trying to close a row set iterator that has already been closed" );
        }
        mRowSet.close();
        mRowSet = null;
    }
}
