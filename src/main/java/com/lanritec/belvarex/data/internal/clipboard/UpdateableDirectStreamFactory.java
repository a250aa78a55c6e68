/*
 * Pools UpdateableDirectStream instances through one shared factory object and keeps process-wide
 * counts of how those streams grow. Each acquire overload takes an object from the base factory
 * with acquireObject, casts it, and then initializes it from a default size, an estimated property
 * count, a byte array or another DirectStream. release hands a stream back, and clearObject resets
 * it with cleanForReuse for later reuse. The package-level log methods update histogram buckets or
 * plain counters while holding the singleton's monitor, and report renders those counts as
 * fixed-width text tables after the base factory's own report.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

/**
 *         Factory for constructing UpdateableDirectStream objects.
 * @version $Revision: 14515 $
 */
public class UpdateableDirectStreamFactory extends AbstractObjectFactory
{
    //---------------------------------------------------------------------------
    //  AbstractObjectFactory framework implementation
    //---------------------------------------------------------------------------
    private static final String VERSION = ModuleVersion.register("$Id: UpdateableDirectStreamFactory.java 14515 2011-09-23 15:35:56Z PatSample $");
    /**
     * Logger handed to the base factory in the constructor.
     */
    private static final LogHelper oLog = new LogHelper(UpdateableDirectStreamFactory.class);

    // How many UpdateableDirectStreams should we stash away at one time
    private static final int UPDATEABLEDIRECTSTREAM_MAX = 20;

    /**
     * The only instance; its monitor is the lock every log method takes before touching the static
     * counters below.
     */
    private static final UpdateableDirectStreamFactory gUpdateableDirectStreamFactory = new UpdateableDirectStreamFactory();

    /**
     * Incremented only by logStreamDefragmentation and printed by report.
     */
    private static long mNumStreamDefragmentations = 0;

    private static long mNumSharedStreamCopies = 0;

    /**
     * Log for section expansions based on size of the section
     */
    private static final int[] mSectionSizes   = { 0, 512, 1024, 2048, 4096, 8192, 32768, 131072 };

    /**
     * Five rows, one for each row index that sectionID2Index returns and that sectionInfo2Name
     * labels, with one column per threshold in mSectionSizes.
     */
    private static long[][] mNumSectionExpansionsForData = new long[5][mSectionSizes.length];

    /**
     * Log for section expansions based on number of indexes in the section
     */
    private static final int[] mSectionIndexes   = { 0, 10, 20, 100, 400, 1024, 4096 };

    /**
     * Same five-row shape as the data histogram, but report skips rows 2 and 3 when it prints.
     */
    private static long[][] mNumSectionExpansionsForIndexes = new long[5][mSectionIndexes.length];

    /**
     * Log for page expansions based on number of properties in page
     */
    private static final int[] mPageSizes  = { 0, 5, 10, 20, 60, 80, 100 };

    /**
     * One counter per threshold in mPageSizes, filled by logPageExpansion.
     */
    private static long[]   mNumExpandedPages     = new long[mPageSizes.length];

    /**
     * Log for buffer expansions based on size of buffer
     */
    private static final int[] mBufferSizes  = { 0, 4096, 16384, 32768, 65536, 131072, 262144, 524288};

    /**
     * One counter per threshold in mBufferSizes, filled by logBufferExpansion.
     */
    private static long[] mNumExpandedBuffers = new long[mBufferSizes.length];

    private UpdateableDirectStreamFactory()
    {
        // Registers the pool name and the cap of 20 stashed objects with the base factory.
        super("UpdateableDirectStream", UPDATEABLEDIRECTSTREAM_MAX, oLog);
    }
    
    //---------------------------------------------------------------------------
    //  Logging
    //---------------------------------------------------------------------------
    private static void incrementBucket(int[] aBucketValues, int aValue, long[] aBuckets)
    {
        // Chooses the last threshold that is less than or equal to aValue, so the threshold arrays
        // must be ascending. For example, a value of 20000 in mBufferSizes passes 0, 4096 and
        // 16384, stops at 32768, and lands in bucket 2. Values above the top threshold go into the
        // last bucket, and values below 0 stay in bucket 0.
        int bucketIndex = 0;

        for (int i = 0; i < aBucketValues.length; i++)
        {
            if (aValue >= aBucketValues[i])
                bucketIndex = i;
            else
                break;
        }

        aBuckets[bucketIndex]++;
    }

    static void logPageExpansion(int aNewNumProperties)
    {
        // Locks the singleton so that concurrent streams do not lose increments on the shared
        // arrays; the other log methods use the same lock.
        synchronized (gUpdateableDirectStreamFactory)
        {
            incrementBucket(mPageSizes, aNewNumProperties, mNumExpandedPages);
        }
    }

    static void logSectionExpansion(char aTargetedSectionID, int aNewSectionSize)
    {
        synchronized (gUpdateableDirectStreamFactory)
        {
            // The section character picks the row, and the new section size picks the column
            // within that row.
            incrementBucket(mSectionSizes, aNewSectionSize, mNumSectionExpansionsForData[UpdateableDirectStream.sectionID2Index(aTargetedSectionID)]);
        }
    }

    static void logBufferExpansion(int aNewBufferSize)
    {
        synchronized (gUpdateableDirectStreamFactory)
        {
            incrementBucket(mBufferSizes, aNewBufferSize, mNumExpandedBuffers);
        }
    }
    
    static void logIndexExpansion(char aSectionID, int aNewIndexCount)
    {
        synchronized (gUpdateableDirectStreamFactory)
        {
            // Same row mapping as logSectionExpansion, but the count is bucketed by the number of
            // indexes rather than by byte size.
            incrementBucket(mSectionIndexes, aNewIndexCount, mNumSectionExpansionsForIndexes[UpdateableDirectStream.sectionID2Index(aSectionID)]);
        }
    }

    static void logStreamDefragmentation()
    {
        synchronized (gUpdateableDirectStreamFactory)
        {
            mNumStreamDefragmentations++;
        }
    }

    static void logSharedStreamCopies()
    {
        synchronized (gUpdateableDirectStreamFactory)
        {
            mNumSharedStreamCopies++;
        }
    }

    /* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.factory.AbstractObjectFactory#report()
	 */
	@Override
	public String report()
    {
        // Takes its buffer from StringBufferFactory and gives it back through exchangeForString
        // when it returns, so buff must not be used after that call.
        StringBuffer buff = StringBufferFactory.acquire(2048);
        
        buff.append(super.report());
        
        buff.append("Updateable Stream Report\n");
        buff.append("Stream Defragmentations: ").append(mNumStreamDefragmentations).append("\n");
        buff.append("Shared Stream Copies: ").append(mNumSharedStreamCopies).append("\n");
        buff.append("Values are the new number of allocated bytes or indexes on each expansion occurance \n");
        buff.append("that are equal to or greater than the column header or less than the next column to the right.\n");
        
        // Width passed to format for every header and count cell, which keeps each column under
        // its threshold.
        int columnWidth = 8;
        
        buff.append("Buffer Expansions (Total stream size, includes expansions due to section space, indexes, and any other reason)\n");
        reportBucketSizes(mBufferSizes, columnWidth, buff);
        reportBucketValues(mNumExpandedBuffers, columnWidth, buff);
        buff.append("    Total Buffer Expansions: ").append(totalBucketValues(mNumExpandedBuffers)).append('\n');
        
        buff.append("Section Data Expansions (Size of section)\n");
        // Eleven spaces match a 9-character row label plus the two spaces appended after it, so
        // the header thresholds line up with the counts below.
        buff.append("           ");
        reportBucketSizes(mSectionSizes, columnWidth, buff);

        int total = 0;
        for (int i = 0; i < 5; i++)
        {
            buff.append(sectionInfo2Name(i)).append("  ");
            reportBucketValues(mNumSectionExpansionsForData[i], columnWidth, buff);
            total += totalBucketValues(mNumSectionExpansionsForData[i]);
        }

        buff.append("    Total Section Data Expansions: ").append(total).append('\n');
        
        buff.append("Section Index Expansions (Number of indexes in section)\n");
        buff.append("           ");
        reportBucketSizes(mSectionIndexes, columnWidth, buff);
        
        total = 0;
        for (int i = 0; i < 5; i++)
        {
            // Rows 2 and 3 are the Attribute and Reference rows in sectionInfo2Name; their index
            // counters are never printed or added to the total.
            if(i == 2 || i == 3) // no indexes for attributes or references
                continue;
            
            buff.append(sectionInfo2Name(i)).append("  ");
            reportBucketValues(mNumSectionExpansionsForIndexes[i], columnWidth, buff);
            total += totalBucketValues(mNumSectionExpansionsForIndexes[i]);
        }
        buff.append("    Total Section Index Expansions: ").append(total).append('\n');
        
        buff.append("Page Expansions (Number of Properties)\n");
        reportBucketSizes(mPageSizes, columnWidth, buff);
        reportBucketValues(mNumExpandedPages, columnWidth, buff);
        buff.append("    Total Page Expansions: ").append(totalBucketValues(mNumExpandedPages)).append('\n');
        
        return StringBufferFactory.exchangeForString(buff);
    }

    /**
     * Writes one header line in which each threshold is formatted to aColumnWidth and followed by
     * a space, the same layout reportBucketValues uses.
     */
    private static void reportBucketSizes(int[] aBucketSizes, int aColumnWidth, StringBuffer aOutputBuffer)
    {
        for (int i = 0; i < aBucketSizes.length; i++)
        {
            format(aOutputBuffer, aBucketSizes[i], aColumnWidth);
            aOutputBuffer.append(" ");
        }
        aOutputBuffer.append("\n");
    }

    private static void reportBucketValues(long[] aBuckets, int aColumnWidth, StringBuffer aOutputBuffer)
    {
        for (int i = 0; i < aBuckets.length; i++)
        {
            // Each count is followed by a single space, like the header cells, so the columns stay
            // aligned.
            format(aOutputBuffer, aBuckets[i], aColumnWidth, "-");
            aOutputBuffer.append(" ");
        }
        aOutputBuffer.append("\n");
    }

    /**
     * Adds up all buckets in a row and returns 0 for an empty array.
     */
    private static long totalBucketValues(long[] aBuckets)
    {
        long total = 0;
        
        for (int i = 0; i < aBuckets.length; i++)
        {
            total += aBuckets[i];
        }
        
        return total;
    }
    
    /**
     * Every label is padded to 9 characters for alignment, and an index outside 0 to 4 throws
     * InvalidParameterException.
     */
    private static String sectionInfo2Name(int aSectionID)
    {
        switch (aSectionID)
        {
            case 0 : return("String   ");
            case 1 : return("Page     ");
            case 2 : return("Attribute");
            case 3 : return("Reference");
            case 4 : return("Page List");
            default : throw new InvalidParameterException("aSectionID", "DirectStream", "getSectionInfoIndex(char)", "invalid section id: " + aSectionID);
        }
    }

    //---------------------------------------------------------------------------
    //  Object creation/destruction
    //---------------------------------------------------------------------------
    
    public static UpdateableDirectStream acquire()
    {
        UpdateableDirectStream stream = (UpdateableDirectStream)gUpdateableDirectStreamFactory.acquireObject();
        // Every stream from this overload starts with the same fixed initial size of 4096.
        stream.initializeStream(4096, ' ', -1);
        return(stream);
    }
    
    /**
     * Factory method - control object instantiation
     * @param int aEstimatedNumProperties
     * @return UpdateableDirectStream The new UpdateableDirectStream
     */
    public static UpdateableDirectStream acquire(int aEstimatedNumProperties)
    {
        UpdateableDirectStream stream = (UpdateableDirectStream)gUpdateableDirectStreamFactory.acquireObject();
        // Sizing is left entirely to the stream, which is given the caller's estimate of the
        // property count.
        stream.initializeStreamWithEstimatedNumProperties(aEstimatedNumProperties);
        return(stream);
    }
    
    /**
     * Factory method - control object instantiation
     * @param aByteArray
     * @param aLength
     * @return UpdateableDirectStream The new UpdateableDirectStream
     */
    public static UpdateableDirectStream acquire(byte[] aByteArray, int aLength)
    {
        UpdateableDirectStream stream = (UpdateableDirectStream)gUpdateableDirectStreamFactory.acquireObject();
        // Behaves the same as the three-argument overload with aShareStream false.
        stream.initializeStream(aByteArray, aLength, true);
        return(stream);
    }
    
    /**
     * Factory method - control object instantiation
     * @param aByteArray
     * @param aLength
     * @param aShareStream
     * @return UpdateableDirectStream The new UpdateableDirectStream
     */
    public static UpdateableDirectStream acquire(byte[] aByteArray, int aLength, boolean aShareStream)
    {
        UpdateableDirectStream stream = (UpdateableDirectStream)gUpdateableDirectStreamFactory.acquireObject();
        // When aShareStream is true the array goes to initializeStreamWithoutCopying; otherwise it
        // takes the same initializeStream path as the two-argument overload.
        if(aShareStream)
        {
            stream.initializeStreamWithoutCopying(aByteArray, aLength);
        }
        else
        {
            stream.initializeStream(aByteArray, aLength, true);
        }
        return(stream);
    }
    
    /**
     * Factory method - build an instance directly from another DirectStream
     * @param aDirectStream
     * @return UpdateableDirectStream
     */
    public static UpdateableDirectStream acquire(DirectStream aDirectStream)
    {
        // The source's whole array is used, so its full length is passed rather than a separate
        // length, and the third argument is false, unlike the byte-array overloads. A null
        // aDirectStream fails here before anything is taken from the pool.
        byte[] sourceStream = aDirectStream.getByteArray();
        
        UpdateableDirectStream stream = (UpdateableDirectStream)gUpdateableDirectStreamFactory.acquireObject();
        stream.initializeStream(sourceStream, sourceStream.length, false);
        
        return(stream);
    }
    
    /**
     * Factory Method
     * Construct an UpdateableDirectStream object
     *
     * @return Object       Constructed UpdateableDirectStream object
     */
    @Override
    protected Object newProduct()
    {
        // Gives the base factory a fresh instance, which every acquire overload casts back to
        // UpdateableDirectStream.
        return(new UpdateableDirectStream());
    }

    /**
     * Release an UpdateableDirectStream object to be put back in the factory.
     * @param aStream
     */
    static public void release(UpdateableDirectStream aStream)
    {
        // Only streams from acquire belong here, because clearObject casts whatever is released to
        // UpdateableDirectStream before calling cleanForReuse.
        gUpdateableDirectStreamFactory.releaseObject(aStream);
    }
    
    /**
     * Factory Method
     * Clear an UpdateableDirectStream (Actual internal data structure)
     *
     * @param Object Actual internal data structure of the object
     */
    @Override
    protected void clearObject(Object aStream)
    {
        ((UpdateableDirectStream)aStream).cleanForReuse();
    }

}
