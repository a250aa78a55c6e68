package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

/**
 * Factory for updateable byte streams.  Also collects diagnostic counts of the
 * expansions that happen while streams are updated.
 */
public class UpdateableDirectStreamFactory 
                extends AbstractObjectFactory
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: UpdateableDirectStreamFactory.java,v 1.8 2006/09/11 13:19:47 jdoe Exp $");


    //***************************************************************
    //  Diagnostic Support
    static final private LogHelper oLog = new LogHelper(UpdateableDirectStreamFactory.class);

    //***************************************************************
    //  Special Constants
    static final private int UPDATEABLEDIRECTSTREAM_MAX  = 20;

    //***************************************************************
    //  Factory Mechanism
    static private final UpdateableDirectStreamFactory gUpdateableDirectStreamFactory = new UpdateableDirectStreamFactory();

    //***************************************************************
    //  Diagnostic instrumentation is used to determine where to 
    //  seed buckets of initial sizes for each section buffer.
    //  
    //  When analyzing the data, look at clusters of numbers.  It's ok
    //  if the count in a bucket is high, that doesn't mean something
    //  is wrong.  The thing you should look for is more than one cluster
    //  or a minor cluster that might start a cascade reaction as a lower
    //  bucket expands into the destination cluster and so on.
    //
    //  These are the sizes of the buffers created for each section.  All 
    //  except the index buffer which is maintained separately.
    static private long mNumStreamDefragmentations  = 0;
    static private long mNumSharedStreamCopies      = 0;
    static final private int[] mSectionSizes =
    {
           0
        ,  512
        , 1024
        , 2048
        , 4096
        , 8192
        ,32768
        ,131072
    };
    static private long[][] mNumSectionExpansionsForData = new long[5][mSectionSizes.length];

    //  The number of indexes in a section when it's upsized.
    static final private int[] mSectionIndexes =
    {
           0
        ,  10
        ,  20
        , 100
        , 400
        ,1024
        ,4096
    };
    static private long[][] mNumSectionExpansionsForIndexes = new long[5][mSectionIndexes.length];

    //  The number of properties in a page when it's upsized.
    final static private int[] mPageSizes =
    {
         0
        ,5
        ,10
        ,20
        ,60
        ,80
        ,100
    };
    static private long[] mNumExpandedPages = new long[mPageSizes.length];

    //  The number bytes in the buffer when it's upsized.
    final static private int[] mBufferSizes =
    {
         0
        ,4096
        ,16384
        ,32768
        ,65536
        ,131072
        ,262144
        ,524288
    };
    static private long[] mNumExpandedBuffers = new long[mBufferSizes.length];

    //***************************************************************
    //  Private Constructor
    private UpdateableDirectStreamFactory() 
    {
        // UPDATEABLEDIRECTSTREAM_MAX is passed as the pool limit for this factory.
        super("UpdateableDirectStream", UPDATEABLEDIRECTSTREAM_MAX, oLog);
    }

    //***************************************************************
    //  Diagnostic Methods
    static private void incrementBucket(int[] aBucketValues, int aValue, long[] aBuckets)
    {
        //  For array of buckets, increment the count of the last bucket whose value is not greater than aValue.
        //  E.g. if the buckets we are doing pages with slots of 10, 50, 100 and there's a page with 24 properties,
        //  the bucket second from the left is incremented.
        int previousBucket = 0;
        // The loop body is empty; the update clause records the last index whose threshold aValue
        // reached. Because every table starts at 0, a value of 0 or more lands in at least bucket
        // 0, and a value past the last threshold lands in the last bucket. A negative value also
        // falls into bucket 0, since previousBucket starts there. With mPageSizes, a page grown to
        // 24 properties stops at 60 and counts under 20.
        for (int bucketIndx = 0; bucketIndx < aBucketValues.length && aValue >= aBucketValues[bucketIndx] ; previousBucket = bucketIndx, bucketIndx++);
        aBuckets[previousBucket]++;
    }

    static void logPageExpansion(int aNewNumProperties)
    {
        // All counters are plain statics, so the singleton factory is the shared lock; each log
        // method must take it, or concurrent increments can be lost.
        synchronized (gUpdateableDirectStreamFactory)
        {
            incrementBucket(mPageSizes, aNewNumProperties, mNumExpandedPages);
        }    
    }

    static void logSectionExpansion(char aTargetedSectionID, int aNewSectionSize)
    {
        synchronized (gUpdateableDirectStreamFactory)
        {
            // The outer dimension of 5 must cover every index sectionID2Index can return, or this
            // throws ArrayIndexOutOfBoundsException.
            incrementBucket(mSectionSizes, aNewSectionSize, mNumSectionExpansionsForData[DirectStream.sectionID2Index(aTargetedSectionID)]);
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
            incrementBucket(mSectionIndexes, aNewIndexCount, mNumSectionExpansionsForIndexes[DirectStream.sectionID2Index(aSectionID)]);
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

    //  Override the abstract factory report.
    public String report()
    {
        StringBuffer buff = StringBufferFactory.acquire(2048);
        
        buff.append(super.report());

        buff.append( "Updateable Stream Report\n");
        // These two counters are read without taking the factory lock, so the report can show a
        // value that is already stale.
        buff.append( "Stream Defragmentations: ").append(mNumStreamDefragmentations).append("\n");
        buff.append( "Shared Stream Copies: ").append(mNumSharedStreamCopies).append("\n");
        buff.append( "Values are the new number of allocated bytes or indexes on each expansion occurance \n");
        buff.append( "that are equal to or greater than the column header or less than the next column to the right.\n");
        

        //  Buffer Expansions 
        int columnWidth = 8;
        buff.append("Buffer Expansions (Total stream size, includes expansions due to section space, indexes, and any other reason)\n"); 
        reportBucketSizes(mBufferSizes, columnWidth, buff);
        reportBucketValues(mNumExpandedBuffers, columnWidth, buff); 
        buff.append("    Total Buffer Expansions: ").append(totalBucketValues(mNumExpandedBuffers)).append('\n');

        //  Section Data Expansions 
        buff.append("Section Data Expansions (Size of section)\n");
        columnWidth = 8;
        // The leading blanks match the width of a section name plus two spaces, so the header sits
        // above the per-section counts.
        buff.append("           "); reportBucketSizes(mSectionSizes, columnWidth, buff);
        // Row totals are summed into an int although counters are long; very large counts would
        // overflow here.
        int total = 0;
        // The total is added in the update clause, so it runs after each row is printed and covers
        // all five sections.
        for (int sectionID = 0; sectionID < 5; total+=totalBucketValues(mNumSectionExpansionsForData[sectionID]), sectionID++)
        {
            buff.append(sectionInfo2Name(sectionID)).append("  "); 
            reportBucketValues(mNumSectionExpansionsForData[sectionID], columnWidth, buff);
        }
        buff.append("    Total Section Data Expansions: ").append(total).append('\n');

        //  Section Index Expansions 
        buff.append("Section Index Expansions (Number of indexes in section)\n");

        columnWidth = 8;
        buff.append("           "); reportBucketSizes(mSectionIndexes, columnWidth, buff);
        total = 0;
        for (int sectionID = 0; sectionID < 5; sectionID++)
        {
            //  Attribute and reference sections are left out of the index report.
            if (sectionID != 2 && sectionID != 3)
            {
                buff.append(sectionInfo2Name(sectionID)).append("  "); 
                reportBucketValues(mNumSectionExpansionsForIndexes[sectionID], columnWidth, buff);
                total+=totalBucketValues(mNumSectionExpansionsForIndexes[sectionID]);
            }
        }

        buff.append("    Total Section Index Expansions: ") .append(total).append('\n');

        //  Page Expansions
        buff.append( "Page Expansions (Number of Properties)\n");
        // columnWidth is still 8 from the section reports, so page columns line up with the
        // others.
        reportBucketSizes(mPageSizes, columnWidth, buff);
        reportBucketValues(mNumExpandedPages, columnWidth, buff);
        buff.append("    Total Page Expansions: ").append(totalBucketValues(mNumExpandedPages)).append('\n');

        return StringBufferFactory.exchangeForString(buff);
    }

    static private void reportBucketSizes(int[] aBucketSizes, int aColumnWidth, StringBuffer aOutputBuffer)
    {

        for (int bucket = 0; bucket < aBucketSizes.length; bucket++)
        {
            format(aOutputBuffer, aBucketSizes[bucket], aColumnWidth);
            aOutputBuffer.append(" ");
        }
        aOutputBuffer.append("\n");
    }

    static private void reportBucketValues(long[] aBuckets, int aColumnWidth, StringBuffer aOutputBuffer)
    {
        for (int bucket = 0; bucket < aBuckets.length; bucket++)
        {
            format(aOutputBuffer, aBuckets[bucket], aColumnWidth, "-");
            aOutputBuffer.append(" ");
        }
        aOutputBuffer.append("\n");
    }

    static private long totalBucketValues(long[] aBuckets)
    {
        long total = 0;
        for (int bucket = 0; bucket < aBuckets.length; bucket++)
        {
            total += aBuckets[bucket];
        }
        return total;
    }

    static private String sectionInfo2Name(int aSectionID)
    {
        switch (aSectionID)
        {
        case 0:   return "String   ";
        case 1:   return "Page     ";
        case 2:   return "Attribute";
        case 3:   return "Reference";
        case 4:   return "Page List";
        // Only 0 to 4 are valid; these match the rows of both section expansion arrays.
        default: throw new InvalidParameterException("aSectionID", "DirectStream", "getSectionInfoIndex(char)", 
                "invalid section id: " + aSectionID);
        }
    }

    //***************************************************************
    //  Public Specialty Methods
    /**
     * Acquire a updateable direct stream with all the defaults.  4096 bytes are allocated.
     * 
     * @return <code>UpdateableDirectStream</code> - The stream, cleared and ready to use.
     */
    static public UpdateableDirectStream acquire()
    {
        UpdateableDirectStream newStream = (UpdateableDirectStream)gUpdateableDirectStreamFactory.acquireObject();
        // The default stream is 4096 bytes; the other two arguments are passed to initializeStream
        // as they stand.
        newStream.initializeStream(4096, ' ', -1);
        return newStream;
    }

    /**
     * Acquire a clean, empty stream sized for the estimated number of properties.
     * 
     * @return <code>UpdateableDirectStream</code> - The stream, cleared and ready to use.
     */
    static public UpdateableDirectStream acquire(int aEstimatedNumProperties)
    {
        UpdateableDirectStream retval = (UpdateableDirectStream)gUpdateableDirectStreamFactory.acquireObject();
        retval.initializeStreamWithEstimatedNumProperties(aEstimatedNumProperties);
        return retval;
    }

    /**
     * Acquire a stream with a copy of the specified data in it.
     * 
     * @param aByteArray - the data to exist in the stream.
     * @param aStreamSize - the number of bytes in the aByteArray to use.
     * 
     * @return <code>UpdateableDirectStream</code> - The stream, ready to use.
     */
    static public UpdateableDirectStream acquire(byte[] aByteArray, int aStreamSize)
    {
        UpdateableDirectStream newStream;
        newStream = (UpdateableDirectStream)gUpdateableDirectStreamFactory.acquireObject();
        // The last argument is true here and false when copying from another DirectStream.
        newStream.initializeStream(aByteArray, aStreamSize, true);
        return newStream;
    }

    /**
     * Acquire a stream with the specified data, either sharing the given array or copying it.
     * 
     * @param aByteArray   - the data to exist in the stream.
     * @param aStreamSize  - the number of bytes in the aByteArray to use.
     * @param aShareStream - use the given array without copying it.
     * @return <code>UpdateableDirectStream</code> - The stream, ready to use.
     */
    static public UpdateableDirectStream acquire(byte[] aByteArray, int aStreamSize, boolean aShareStream)
    {
        UpdateableDirectStream newStream;
        newStream = (UpdateableDirectStream)gUpdateableDirectStreamFactory.acquireObject();
        // Either share the given byte array or initialize the stream with a copy of it.
        if(aShareStream)
        {
            // The stream uses the caller's array itself, so the caller must not change it
            // afterward.
            newStream.initializeStreamWithoutCopying(aByteArray, aStreamSize);
        }
        else
        {
            newStream.initializeStream(aByteArray, aStreamSize, true);
        }
        return newStream;
    }

    /**
     * Acquire a stream initialized from the bytes of the specified stream.
     * 
     * @param aSourceStream  - the stream with the real data.
     * @return <code>UpdateableDirectStream</code> - The stream, ready to use.
     */
    static public UpdateableDirectStream acquire(DirectStream aSourceStream)
    {
        UpdateableDirectStream newStream;
        // The whole array length is used, not a separate stream size, so any bytes past the
        // source's data are carried too.
        byte[] sourceStream = aSourceStream.getByteArray();
        newStream = (UpdateableDirectStream)gUpdateableDirectStreamFactory.acquireObject();
        newStream.initializeStream(sourceStream, sourceStream.length, false);
        return newStream;
    }


    /**
     * Release this stream.  Accept the stream back into the available status.
     */
    static public void release(UpdateableDirectStream aStreamToRelease) 
    {
        // A stream must not be used after release, because the pool can hand it to another caller.
        gUpdateableDirectStreamFactory.releaseObject(aStreamToRelease);
    }

    //***************************************************************
    //  Implementation of the Abstract Factory Methods for the AbstractObjectFactory
    protected Object newProduct()
    {
        Object retval = new UpdateableDirectStream();

        return retval;
    }

    protected void clearObject(Object aStream)
    {
        ((UpdateableDirectStream)aStream).cleanForReuse();
    }
}
