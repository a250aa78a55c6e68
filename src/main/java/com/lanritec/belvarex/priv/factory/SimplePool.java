package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.SimplePoolReport;
import com.lanritec.belvarex.priv.management.SimplePoolReportDTO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Keyed cache of reusable objects with hit and miss counters; every instance registers itself for
 * the combined report.
 */
public abstract class SimplePool
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: SimplePool.java 0 2019-10-10 14:59:45Z - $");
	
    private static final LogHelper oLog = new LogHelper(SimplePool.class);
    
    /**
     * This is the pool
     */
    protected HashMap mPool;
    
    /**
     * Maximum size of the pool (to prevent memory issues)
     */
    protected int mMaxSize;
    
    /**
     * Identifying name for pool (for reporting purposes).
     */
    protected String  mTypeName;
    
    /**
     * Number of times we reused an instance.
     */
    protected long mReuseCount;
    
    /**
     * Number of times we had to create a new one (first use of given object).
     */
    protected long mNotFoundCount;
    
    private static final Set gRegisteredInstances = new HashSet(5);
    
    /**
     * don't allow no-arg contructor
     */
    private SimplePool()
    {
        
    }
    
    
    /**
     * Registration keeps each pool reachable through the static set for the life of the class.
     */
    protected SimplePool (int aMaxSize, String aType)
    {
        mMaxSize = aMaxSize;
        mTypeName = aType;
        // The maximum size only sets the initial HashMap capacity; putObject enforces no limit.
        mPool = new HashMap(aMaxSize);
        mReuseCount = 0;
        mNotFoundCount = 0;
        synchronized (gRegisteredInstances)
        {
	        gRegisteredInstances.add(this);
        }
    }
    
    protected Object getObject(Object aKey)
    {
        Object result = null;
        
        // Counters are updated under the same lock as the lookup, so request totals stay
        // consistent with the map.
        synchronized (mPool)
        {
            result = mPool.get(aKey);
            
            if (result == null)
            {
                // A miss counts as not found; callers are expected to create the object and put it
                // back.
                mNotFoundCount++;
            }
            else
            {
                mReuseCount++;
            }
        }
        
        
        return result;
    }
    
    protected void putObject(Object aKey, Object aObject)
    {
        synchronized (mPool)
        {
        	mPool.put(aKey, aObject);
        }
    }
    
    /**
     * Builds a short report of the pool's size and usage counts.
     * @return String containing the current pool statistics.
     * Important! - 	this method will lock mPool to prevent further entries being added until the report has finished.
     * 				It is recommended that this operation is kept to a short log message.
     */
    protected String report()
    {
        StringBuffer report = StringBufferFactory.acquire(1024);
        report.append("\n\n");
        report.append(mTypeName);
        report.append("Pool Report\n\n");
        report.append("  Capacity   Current  Requests    Reused  NotFound\n ");
        
        // The lock is held only for reading the figures; the header is built beforehand.
        synchronized (mPool)
        {
            AbstractContainerFactory.format(report, mMaxSize, 10, "-");
            AbstractContainerFactory.format(report, mPool.size(), 10, "-");
            AbstractContainerFactory.format(report, mReuseCount + mNotFoundCount, 10, "-");
            AbstractContainerFactory.format(report, mReuseCount, 10, "-");
            AbstractContainerFactory.format(report, mNotFoundCount, 10, "-");
        }
        
        report.append("\n");
        
        return StringBufferFactory.exchangeForString(report);
    }
    
    public static String getReport()
    {
        StringBuffer report = StringBufferFactory.acquire(8192);
        // The registry lock is held across every pool report, nesting each pool lock inside it.
        synchronized (gRegisteredInstances)
        {
	        Iterator itr = gRegisteredInstances.iterator();
	        while (itr.hasNext())
	        {
	            SimplePool sf = (SimplePool) itr.next();
	            report.append(sf.report());
	        }
        }
        
        //now add in any report for the ConcurrentSimplePoolWithPruning instances
        report.append(ConcurrentSimplePoolWithPruning.getReport());
        
        return StringBufferFactory.exchangeForString(report);
    }
    
    public static SimplePoolReport getReportDTO()
    {
        SimplePoolReport report = new SimplePoolReport();
        SimplePoolReportDTO reportDTO;
        
        synchronized (gRegisteredInstances)
        {
	        Iterator itr = gRegisteredInstances.iterator();
	        while (itr.hasNext())
	        {
	            SimplePool sf = (SimplePool) itr.next();
	            reportDTO = sf.reportDTO();
	            //add the SimplePool SimplePoolReportDTO object to the SimplePoolReport reports list. 
	            report.addToReportsList(reportDTO);
	        }
        }
        
        //add any report for the ConcurrentSimplePoolWithPruning instances
        report.getReportsList().addAll(ConcurrentSimplePoolWithPruning.getReportDTO());
        
        return report;
    }
    
    protected SimplePoolReportDTO reportDTO()
    {
        SimplePoolReportDTO reportDTO = new SimplePoolReportDTO();
        reportDTO.setPoolName(mTypeName);
        synchronized (mPool)
        {
            reportDTO.setLimit(AbstractContainerFactory.getSizeInBytes(mMaxSize, "-"));
            reportDTO.setCurrentCount(AbstractContainerFactory.getSizeInBytes(mPool.size(), "-"));
            reportDTO.setRequestCount(AbstractContainerFactory.getSizeInBytes(mReuseCount + mNotFoundCount, "-"));
            reportDTO.setReusedCount(AbstractContainerFactory.getSizeInBytes(mReuseCount, "-"));
            reportDTO.setNotFoundCount(AbstractContainerFactory.getSizeInBytes(mNotFoundCount, "-"));
        }
        
        return reportDTO;
    }
}
