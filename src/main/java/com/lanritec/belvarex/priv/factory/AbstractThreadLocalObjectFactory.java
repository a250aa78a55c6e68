package com.lanritec.belvarex.priv.factory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.bootstrap.util.VicariousThreadLocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.StackFrameReport;
import com.lanritec.belvarex.priv.management.StackFrameSubFactoryReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class can be used as the base class of a factory that provides re-usable
 * objects on a thread-local basis. If there are no existing re-usable objects
 * in pool (or the pools haven't been initialized yet) a new object is returned.
 * The releaseObject method only prunes the pool down to the specified target
 * size, and only if the last pruning happened long enough ago. Note that the
 * object pools are stored in ThreadLocals and are automatically reaped by the
 * Java VM once the owning thread is destroyed.
 */
public abstract class AbstractThreadLocalObjectFactory 
{
    private static final String VERSION = ModuleVersion.register("$Id: AbstractThreadLocalObjectFactory.java 31 2009-06-24 13:38:04Z devuser $");

    /**
     * each factory key indexes a map in which the thread ID key indexes a
     * ThreadLocalStats object that contains information about the re-usable
     * object list stored in ThreadLocalStorage.
     */
    protected static final Map gThreadStats = new ConcurrentHashMap();

    /** 
     * this is the duration below which a released element will not cause
     * any pruning of the object list - if pruning is indeed required.
     */
    protected static final long PRUNING_WAIT_TIME = 30 * 60 * 1000;     // 30 minutes

    /** the mObjectList field contains the flyweight object list in thread-local-storage. */
    protected final ThreadLocal mObjectList = new VicariousThreadLocal();
    /** the mStatsRef field contains the usage statistics of the current thread's pool. */
    protected final ThreadLocal mStatsRef   = new VicariousThreadLocal();
    /** the mThreadID field contains the ID of the thread owning the pool. */
    protected final ThreadLocal mThreadID   = new VicariousThreadLocal();
    /** The name of the re-usable product, only used for diagnostic messages. */
    protected final String mProductName;
    /** The number of objects a per-thread object pool is pruned down to. */
    protected final int mTargetSize;
    /** The maximum number of objects kept in a per-thread object pool. */
    protected final int mMaxSize;
    /** should additional checks be done during releaseObject? */
    protected final boolean mCheckForDuplicates;
    /** the interface used to write out warning, error and informational messages */
    protected final LogHelper oLog;

    /**
     * Only protected constructor to initialize the object factory.
     * @param aProductName   this parameter provides a name for whatever we're
     *                        caching with this factory (used for logging only)
     * @param aTargetSize    this parameter provides the number of objects a
     *                        per-thread flyweight pool is pruned down to
     *                        (at least 16).
     * @param aCheckDups     a flag indicating that release should check
     *                        for duplicate entries each time it is called.
     * @param aLog           the interface used to write out warning, error and
     *                        informational messages to the log file
     */
    protected AbstractThreadLocalObjectFactory( String aProductName, 
                                                int aTargetSize, 
                                                boolean aCheckDups,
                                                LogHelper aLog )
    {
    	// Targets below 16 are raised to 16, so mMaxSize is always at least 32; a request for 10
    	// gives target 16 and max 32.
    	int nTargetSize = ( ( aTargetSize < 16 ) ? 16 : aTargetSize );
		
        mTargetSize           = nTargetSize;
		// let the maximum arraylist size be twice the target size
		mMaxSize              = 2 * mTargetSize;
		mProductName          = aProductName;
		mCheckForDuplicates   = aCheckDups;
		oLog                  = aLog;
    }

    /**
     * Internal method, must be protected and accessible from derived classes.
     * Returns a pooled object of the current thread, or a new one if the pool is empty.
     */
    protected Object acquireObject()
    {
        // this is the reference to the re-usable object pool
        ArrayList alRef   = (ArrayList)mObjectList.get();
        // Both thread-locals are set together on the first call below, so the stats are non-null
        // whenever the list is.
        ThreadLocalStats tlsRef = (ThreadLocalStats) mStatsRef.get();
        // if the pool is null, then we're dealing with our first call, so ...
        if ( alRef == null )
        {
            // ... create the whole complement of data structures ...
            alRef   = new ArrayList();
                        // The list, its stats and the thread key are created once per thread per
                        // factory; later calls reuse them until the thread ends.
                        mObjectList.set( alRef );
            tlsRef = new ThreadLocalStats();
                        mStatsRef.set( tlsRef );
            // ... and remember which thread ID it belongs to
            mThreadID.set( new Integer( Thread.currentThread().hashCode() ) );
        }   // if ( alRef == null )

        // no entries? 
        if ( alRef.size() == 0 )
        {
            // then we need to create a new product
            tlsRef.mCreateCount++;
            // Objects created here are not counted in mPoolSize; they only enter the pool if they
            // are released later.
            return newProduct();
        }

        // re-use something from our private pool
        tlsRef.mReuseCount++;
        // mPoolSize tracks alRef.size() by hand; every add or remove on the list must also adjust
        // this counter, or the max-size and pruning checks drift.
        tlsRef.mPoolSize--;
   	    // Taking from the tail keeps removal O(1) and hands back the most recently released object
   	    // first.
   	    return alRef.remove( alRef.size() - 1 );
    }

	
    /** 
     * Internal method, must be protected and accessible from derived classes.
     * @param aRef      the object to return to our re-usage pool
     */
    protected void releaseObject(Object aRef)
    {
        // check that we've actually been acquired before
        ArrayList alRef   = (ArrayList)mObjectList.get();
        // The list is only created by acquireObject on this thread, so a null list means this
        // thread never acquired from this factory.
        if ( alRef == null )
        {
            // we have almost certainly released an object that was acquired
            // in a different factory ... skip silently
            return; 
        }

        // if we've put that exact reference into our flyweights already, then
        // log an error and skip it. This is harmless but probably indicates a
        // logic error where this method is called repetitively
        if ( mCheckForDuplicates && ! alRef.isEmpty() )
        {
            // The check is a linear identity scan, so each release costs O(pool size) when
            // duplicate checking is on.
            for ( int xx = 0 ; xx < alRef.size() ; xx++ )
            {
                if ( alRef.get( xx ) == aRef )
                {
                    // The message includes aRef.toString(), so the released object must not be
                    // null when duplicate checking is on.
                    oLog.error( "Duplicate entry \"" + aRef.toString() + 
                    	"\" is already contained in factory of " + mProductName +
                    	"; not re-adding" );
                    return;
                }
            }
        }

        // Non-null here because it is set together with alRef in acquireObject.
        ThreadLocalStats tlsRef = (ThreadLocalStats) mStatsRef.get();
        // only re-add the element, if we didn't hit the maximum pool size before.
        // otherwise, we want to skip this object.
        if ( tlsRef.mPoolSize < mMaxSize )
        {
            // cleanup the object prior to re-entering it into our flyweight pool
            clearObject(aRef);
            // clearObject runs before the add, so an object in the pool is always in its cleared
            // state.
            alRef.add( aRef );
            tlsRef.mPoolSize++;
            // The high-water mark only ever rises; pruning does not lower it.
            if ( tlsRef.mPoolSize > tlsRef.mAllocHWM )
                 tlsRef.mAllocHWM = tlsRef.mPoolSize;
        }
        else
        {
            // if we don't reuse the individual object, make sure that
            // it still gets cleaned up ...
            clearObject(aRef);
        }

        // If we pruned the pools less than 30 minutes ago, then let's keep this
        // arraylist at its current size, even if it is bigger than our desired
        // target size.
        if ( tlsRef.mPoolSize > mTargetSize )
        {
            // Pruning is reached only while the pool is above target, so a pool that sits at or
            // under target never updates mLastPrune.
            long   lCurrentTime = System.currentTimeMillis();
            // With a 30 minute wait, a pool can stay anywhere between mTargetSize and mMaxSize for
            // that long; e.g. target 16 lets up to 32 objects be held between prunes.
            if ( lCurrentTime - tlsRef.mLastPrune > PRUNING_WAIT_TIME )
            {
                // Trims from the tail, dropping the most recently released objects down to exactly
                // mTargetSize.
                while ( alRef.size() > mTargetSize )
                {
                    alRef.remove( alRef.size() - 1 );
                    tlsRef.mPrunedElements++;
                }
                // Resynchronises the counter with the actual list size after the trim.
                tlsRef.mPoolSize = alRef.size();
                tlsRef.mLastPrune  = lCurrentTime;
                tlsRef.mPruneAttempts++;
            }
        }
    }

    /** 
     * The product must provide a method that will return a new object
     * for the case that no objects are available in our thread-local
     * pool of flyweight objects.
     * @return the newly instantiated object contained in our object 
     *          pool - an internal error will occur if this function
     *          does not return a product.
     */
    protected abstract Object newProduct();

    /**
     * Clear the object before re-using it. This function will be called
     * when an object is released, to cleanup any modifications applied
     * while it was in use.
     * @param aRef  the object to have its state cleared prior to re-using it
     */
    protected abstract void clearObject(Object aRef);

    /**
     * This method will update the global list of statistics objects.
     */
    public void updateGlobalCounts()
    {
        // The key is the thread's hashCode, set on the first acquire; threads that never acquired
        // have no key and publish nothing.
        Object               oThreadIDVal       = mThreadID.get();
        // this is the statistics object of the current thread
        ThreadLocalStats     tlsCurrentStatsRef = (ThreadLocalStats) mStatsRef.get();
			
		// Two live threads with equal hash codes share one map entry, and the later publish
		// replaces the earlier one.
		if ( oThreadIDVal != null )
        {
            // publish the current statistics object for this thread
            ThreadLocalStats tlsPreviousStats = (ThreadLocalStats) factoryStats().put( oThreadIDVal, tlsCurrentStatsRef );
            // if this is the first entry, then there is no previous statistics
            // data entry to be reused;
            if ( tlsPreviousStats == null )
                 tlsPreviousStats = new ThreadLocalStats();
			
            // continue counting in a copy, so the published object stays a snapshot
            tlsPreviousStats.updateWith( tlsCurrentStatsRef );
            // The thread keeps counting in the recycled object, so the one just placed in
            // gThreadStats is no longer written by this thread.
            mStatsRef.set( tlsPreviousStats );
        }
    }

    /**
     * Returns the per-thread statistics map of this factory, creating it if needed.
     */
    private Map factoryStats()
    {
        ((ConcurrentHashMap) gThreadStats).putIfAbsent( this, new ConcurrentHashMap() );
        return (Map) gThreadStats.get( this );
    }


    /**
     * In one giant report, provide all kinds of details about the usage of
     * this thread-local object factory.
     */
    protected String report()
    {
        // The buffer is returned to its factory by exchangeForString at the end; every path must
        // reach that call.
        StringBuffer  sbReportContent  =  StringBufferFactory.acquire( 1024 );

        sbReportContent.append( mProductName );
        sbReportContent.append( " Thread-Local Factory Report\n" );

        // Taking an array snapshot lets other threads publish while the report is built without
        // disturbing the iteration.
        Object[] objThreadStats = factoryStats().entrySet().toArray();
        sbReportContent.append("     ThreadID      Requests       Created        Reused      PoolSize       HighWtr        Pruned    TargetSize\n");

        long    lTotalRequests = 0;
        long    lTotalCreated  = 0;
        long    lTotalReused   = 0;
        long    lTotalPools    = 0;
        long    lTotalHWM      = 0;
        long    lTotalPruned   = 0;
        // note that TargetSize is a constant, not a counter
        long    lTotalTarget   = 0;

        // Each row relies on one width-14 column per value, matching the header spacing.
        for ( int i = 0 ;  i < objThreadStats.length ; i++ )
        {
            Map.Entry entThreadDetails = (Map.Entry) objThreadStats[ i ];

            if ( entThreadDetails != null )
            {
                // Keys are always Integer thread hash codes, as put by updateGlobalCounts.
                int    nThreadID  = ((Integer)entThreadDetails.getKey()).intValue();

                ThreadLocalStats tlsEntry  = (ThreadLocalStats)entThreadDetails.getValue();

                // collect a grand total of the results
                lTotalRequests += (tlsEntry.mCreateCount + tlsEntry.mReuseCount);
                lTotalCreated  += tlsEntry.mCreateCount;
                lTotalReused   += tlsEntry.mReuseCount;
                lTotalPools    += tlsEntry.mPoolSize;
                lTotalHWM      += tlsEntry.mAllocHWM;
                lTotalPruned   += tlsEntry.mPrunedElements;
                // Counts published threads so the TOTAL target column becomes threads times
                // mTargetSize; e.g. 3 threads at 16 gives 48.
                lTotalTarget   += 1;

                // Multipliers are off so the columns show exact counts rather than K or M units.
                format( sbReportContent, nThreadID, 14, false, null );
                format( sbReportContent, tlsEntry.mCreateCount + tlsEntry.mReuseCount, 14, false, null );
                format( sbReportContent, tlsEntry.mCreateCount, 14, false, null );
                format( sbReportContent, tlsEntry.mReuseCount, 14, false, null );
                format( sbReportContent, tlsEntry.mPoolSize, 14, false, null );
                format( sbReportContent, tlsEntry.mAllocHWM, 14, false, null );
                format( sbReportContent, tlsEntry.mPrunedElements, 14, false, null );
                format( sbReportContent, mTargetSize, 14, false, null );

                sbReportContent.append( '\n' );
            }
        }

        // The TOTAL label is padded to 14 characters so the totals line up under the first numeric
        // column.
        sbReportContent.append( "---------------------------------------------------------------------------------------------------------------\n" );
        sbReportContent.append( "TOTAL         " );
        format( sbReportContent, lTotalRequests, 14, false, null );
        format( sbReportContent, lTotalCreated, 14, false, null );
        format( sbReportContent, lTotalReused, 14, false, null );
        format( sbReportContent, lTotalPools, 14, false, null );
        format( sbReportContent, lTotalHWM, 14, false, null );
        format( sbReportContent, lTotalPruned, 14, false, null );
        // The totals count every thread that published statistics for this factory.
        format( sbReportContent, lTotalTarget * mTargetSize, 14, false, null );
        sbReportContent.append( '\n' );
        
        return StringBufferFactory.exchangeForString( sbReportContent );
    }
    
    /**
     * In one giant report DTO (Transfer object), retrieve all kinds 
     * of details about the usage of this thread-local object factory.
     */
    protected StackFrameReport reportDTO()
    {
    	// Mirrors report() but returns the same figures as strings in a transfer object instead of
    	// text.
    	StackFrameReport report = new StackFrameReport();
    	
    	List<StackFrameSubFactoryReport> subReportList = new ArrayList<StackFrameSubFactoryReport>();
        
        report.setReportName(mProductName);
    	
        // Same snapshot as in report(), so publishing threads cannot disturb the loop.
        Object[] objThreadStats = factoryStats().entrySet().toArray();

        long    lTotalRequests = 0;
        long    lTotalCreated  = 0;
        long    lTotalReused   = 0;
        long    lTotalPools    = 0;
        long    lTotalHWM      = 0;
        long    lTotalPruned   = 0;
        // note that TargetSize is a constant, not a counter
        long    lTotalTarget   = 0;

        // A subReport is created for every entry, but only entries that pass the null check are
        // added to the list.
        for ( int i = 0 ;  i < objThreadStats.length ; i++ )
        {
        	StackFrameSubFactoryReport subReport = new StackFrameSubFactoryReport();
            Map.Entry entThreadDetails = (Map.Entry) objThreadStats[ i ];

            if ( entThreadDetails != null )
            {
                // Keys are the Integer thread hash codes put by updateGlobalCounts.
                int    nThreadID  = ((Integer)entThreadDetails.getKey()).intValue();

                ThreadLocalStats tlsEntry  = (ThreadLocalStats)entThreadDetails.getValue();

                // collect a grand total of the results
                lTotalRequests += (tlsEntry.mCreateCount + tlsEntry.mReuseCount);
                lTotalCreated  += tlsEntry.mCreateCount;
                lTotalReused   += tlsEntry.mReuseCount;
                lTotalPools    += tlsEntry.mPoolSize;
                lTotalHWM      += tlsEntry.mAllocHWM;
                lTotalPruned   += tlsEntry.mPrunedElements;
                // Counts threads; multiplied by mTargetSize when the total is set below.
                lTotalTarget   += 1;

				// set sub factory report values
				subReport.setThreadId(String.valueOf(nThreadID));
				// The requested figure is derived as created plus reused, the same as in the text
				// report.
				subReport.setRequested(String.valueOf(tlsEntry.mCreateCount + tlsEntry.mReuseCount));				
				subReport.setCreated(String.valueOf(tlsEntry.mCreateCount));
				subReport.setReused(String.valueOf(tlsEntry.mReuseCount));
				subReport.setPoolSize(String.valueOf(tlsEntry.mPoolSize));
				subReport.setHighWaterMark(String.valueOf(tlsEntry.mAllocHWM));
				subReport.setPruned(String.valueOf(tlsEntry.mPrunedElements));
				subReport.setTargetSize(String.valueOf(mTargetSize));
				
				// add to list
				subReportList.add(subReport);
            }
        }
        
        // add the list to the report
        report.setStackFrameSubFactoryReport(subReportList);
        
        // Total values.
        report.setTotalRequests(String.valueOf(lTotalRequests));
        // Totals cover every thread that published statistics for this factory.
        report.setTotalCreated(String.valueOf(lTotalCreated));
        report.setTotalReused(String.valueOf(lTotalReused));
        report.setTotalPools(String.valueOf(lTotalPools));
        report.setTotalHWM(String.valueOf(lTotalHWM));
        report.setTotalPruned(String.valueOf(lTotalPruned));
        // Target total is threads times target size; e.g. 2 threads at 20 gives 40.
        report.setTotalTarget(String.valueOf(lTotalTarget * mTargetSize));
       
        return report;
    }

    /**
     * All values will be formatted to align to a specific column width, which
     * is provided as a parameter. Multipliers (K, M, G, T) will be used for
     * large values.
     * @param aTargetBuffer  the buffer into which the formatted value should
     *                        be copied
     * @param aReportedValue the value to be formatted for the output
     * @param aValueWidth    the total amount of space that the value should
     *                        occupy; the value will be right-aligned within
     *                        this number of spaces.
     */
    public static void format( StringBuffer aTargetBuffer,
                                long aReportedValue, 
                                int  aValueWidth )
    {
        // The short form always scales by powers of 1024 and adds no notes.
        format( aTargetBuffer, aReportedValue, aValueWidth, true, null );
    }           

    /**
     * This is an output helper. Values may be transposed to reflect the
     * magnitude (if they grow beyond the width of the next column) or to
     * preserve the row alignment.
     * @param aTargetBuffer  the buffer into which the formatted value should
     *                        be copied
     * @param aReportedValue the value to be formatted for the output
     * @param aValueWidth    the total amount of space that the value should
     *                        occupy; the value will be right-aligned within
     *                        this number of spaces, and a space is appended
     *                        if no multiplier is used.
     * @param aUseMultipliers if this flag is set then symbolic names for the
     *                         magnitude of the value will be added to the
     *                         output. If this flag is not set, the 'true
     *                         value' of the value will be used.
     * @param aAdditionalNotes either null or additional notes that will be
     *                          appended to the transposed value column in
     *                          order to produce a more visually-appealing
     *                          report
     */
    public static void format( StringBuffer aTargetBuffer,
                                long aReportedValue, 
                                int  aValueWidth, 
                                boolean aUseMultipliers,
                                String  aAdditionalNotes )
    {
        // this is a blank string with a length of 25
        char[]  cBlankBuffer    = { ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', 
                                    ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
                                    ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '
                                  };

        // don't use a buffer length longer than the blank filler buffer
        if ( aValueWidth > cBlankBuffer.length )
             aValueWidth = cBlankBuffer.length;
             
        // remember the initial buffer content
        int nOriginalStartingLength = aTargetBuffer.length();

        // 0 means no suffix; each division by 1024 raises it by one, up to a cap of 4.
        int nPrefixMultiplier = 0;
        boolean bIsOverflow    = false;

        // A negative value is shown as its magnitude behind a "+over+" marker; Long.MIN_VALUE
        // stays negative after negation.
        if ( aReportedValue < 0 )
        {
            bIsOverflow    = true;
            aReportedValue = -aReportedValue;
        }

        // Integer division truncates: 1536 becomes 1K and 3,000,000 becomes 2M.
        if ( aUseMultipliers )
        {
            // 1024 -> 1K
            while ( (nPrefixMultiplier < 4) && ( aReportedValue >= 1024 ) )
            {
                aReportedValue = aReportedValue / 1024;
                nPrefixMultiplier++;
            }
        }

        if ( bIsOverflow )
             aTargetBuffer.append( "+over+" );
        // The digits are appended first and the blank padding is inserted in front of them later,
        // which right-aligns the value.
        aTargetBuffer.append( aReportedValue );

        // The loop stops at 4, so the P and E cases are never reached.
        switch ( nPrefixMultiplier )
        {
            case  1: aTargetBuffer.append( "K" ); break;
            case  2: aTargetBuffer.append( "M" ); break;
            case  3: aTargetBuffer.append( "G" ); break;
            case  4: aTargetBuffer.append( "T" ); break;
            case  5: aTargetBuffer.append( "P" ); break;
            case  6: aTargetBuffer.append( "E" ); break;
        }

        // The notes count toward the width, so long notes reduce the padding.
        if ( aAdditionalNotes != null )
            aTargetBuffer.append( aAdditionalNotes );

        // buffer the string
        if ( nPrefixMultiplier == 0 )
             aTargetBuffer.append( " " );

        // pre-buffer the content by inserting multiple blanks right
        // in front of the content
        int  nUpdatedBufferLength = aTargetBuffer.length();
        // Padding equals the width minus the characters just appended; when the text is already at
        // or over the width nothing is inserted and the column widens.
        if ( ( aValueWidth - nUpdatedBufferLength + nOriginalStartingLength ) > 0)
            aTargetBuffer.insert( nOriginalStartingLength, cBlankBuffer, 0,
                aValueWidth - nUpdatedBufferLength + nOriginalStartingLength );
    }


    /**
     * internal helper class that holds information about the size and pool
     * size trends of an individual ThreadLocal object factory. Note that
     * these numbers do not contain the actual entries, but are used to
     * collect information about the pool size trend.
     */
    static class ThreadLocalStats
    {
        /**
         * this field stores the time when the ArrayList was last pruned.
         */
        long   mLastPrune = System.currentTimeMillis();
        /**
         * this field stores the number of objects created because no object
         * was available in the pool.
         */
        int    mCreateCount;
        /**
         * this field stores the number of re-uses of previous objects
         * for this thread-local factory.
         */
        int    mReuseCount;
        /**
         * the High-Water-Mark will store the largest number of objects that
         * are held by this thread-local factory at any given point in time.
         * This can be used as a guide to adjust the mTargetSize parameter with
         * which an object factory gets initialized.
         */
        int    mAllocHWM;
        /**
         * this element contains the total of all objects pruned from this
         * object factory.
         */
        int    mPrunedElements;
        /**
         * this element contains the total of all attempts to prune objects from
         * the ArrayList associated with the thread-local factory.
         */
        int    mPruneAttempts;
        /**
         * this element contains the total of all released objects contained
         * in the object pool. It is the natural equivalent to mCreateCount,
         * which indexes all created objects.
         */
        int    mPoolSize;

        /**
         * This is a helper method that simplifies the process of updating all
         * logging statistics information with the content of the passed in
         * parameters.
         */
        void updateWith( ThreadLocalStats aSource )
        {
            // copy all statistics fields from the source
            mLastPrune      = aSource.mLastPrune;
            mCreateCount    = aSource.mCreateCount;
            mReuseCount     = aSource.mReuseCount;
            mAllocHWM       = aSource.mAllocHWM;
            mPrunedElements = aSource.mPrunedElements;
            mPruneAttempts  = aSource.mPruneAttempts;
            mPoolSize       = aSource.mPoolSize;
        }
    }
}
