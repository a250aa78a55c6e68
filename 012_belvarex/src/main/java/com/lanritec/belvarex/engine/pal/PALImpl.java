package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.StorageStreamCommon;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.database.CacheContainer;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *  A class for managing LU instrumentation statistics
 *
 */
public final class PALImpl implements PAL
{
  public static final String COPYRIGHT =
    "Copyright (c) 2003  Example Corp.";

  public static final String VERSION = ModuleVersion.register(
      "$Id: PALImpl.java,v 1.45 2006/06/02 18:11:16 devuser Exp $");


  private static final LogHelper oLog = new LogHelper(PALImpl.class);
  
  /**
   * Holds one value object per entry of PALStatistic.getStatList(), in the same order, so a
   * statistic's getIdx() indexes straight into this list.
   */
  private ArrayList mStatValList; // parallel to PALStatistic.getStatList

  private PRRequestorImpl mRequestor;
  
  //Dummy Objects for the passivation-deactivation skews
  private static final PALCountAverage gDummyAvgCount = new PALCountAverage(true);
  private static final PALCount gDummyCount = new PALCount(true);
  private static final PALDuration gDummyDuration = new PALDuration(null, true);

  /**
   * Constructor
   * When instantiated we need to care whether or not a previously passivated
   * list is availabe so that it can be used to initialize the instance. This 
   * leads to a check on the aPassivatedData passed in, such that it has to be an
   * instance of java.util.ArrayList otherwise we just ignore the passivated
   * object.
   * @param aRequestor the requestor associated with this statistics object
   * @param aPassivatedData the previously passivated object, null if there 
   * 		    isn't one
   */
  public PALImpl( PRRequestor aRequestor, Object aPassivatedData ) 
  {
  	mRequestor = (PRRequestorImpl) aRequestor;
    List stats = PALStatistic.getStatList();
    // Reuse the passivated data only when it is an ArrayList; null or any other type leads to
    // fresh values being built.
    boolean bInitialize = !(
			aPassivatedData != null && 
			aPassivatedData instanceof ArrayList);
    // A passivated list is taken as is, without a copy, and its elements are not type-checked
    // against the current statistic list.
    if (!bInitialize) {
      mStatValList = (ArrayList)aPassivatedData;
		// Check the length of this list.  If it's not what we expect
		// then just ignore it.
		if ( mStatValList.size() != stats.size() ) {
		  oLog.error( "Passivated PAL data has incorrect length, ignored" );
		  bInitialize = true;
		}
    }

    // The list is built in the order of the statistic list so position i matches the statistic
    // with index i; a statistic of any other type gets no entry and shifts every later index.
    if (bInitialize) //if we'd have to recreate
    {
      mStatValList = new ArrayList(stats.size());
      Iterator statIter = stats.iterator();

      while ( statIter.hasNext() ) 
      {
        PALStatistic stat = (PALStatistic)statIter.next();
        PALStatistic.Type type = stat.getType();
        if (type == PALStatistic.Type.oCount)
        {
            mStatValList.add(new PALCount());
        }
        else if (type == PALStatistic.Type.oDuration)
        {
          mStatValList.add(new PALDuration(stat));
        }
        else if (type == PALStatistic.Type.oAverageCount)
        {
          mStatValList.add(new PALCountAverage());
        }
      }
    }
  }


  /**
   * Prepare the PAL instance for passivation.  What this method needs
   * to do is make a copy of the stats list to pass back.  When the list
   * contains duration stats, each of them is replaced by a stopped copy.
   *
   * @return object a holder of the passivated data
   */
  public Object passivateData() 
  {
    // A shallow copy: count and average values are shared with the live list, while each running
    // duration is replaced by a stopped copy so the passivated timer is not left running.
    ArrayList statCopy = new ArrayList(mStatValList);
    for ( int idx = 0; idx < statCopy.size(); idx++ ) {
      PALStatisticValue stat = (PALStatisticValue) statCopy.get(idx);
      if ( stat instanceof PALDuration )
      {
        stat = ((PALDuration) stat).copyAndStop();
        statCopy.set(idx, stat);
      }
    }
    return statCopy;
  }

  /**
   * Returns general statistics about a requestor in the form of a ClipboardPage
   *
   * @return ClipboardPage containing statistics
   */
  public ClipboardPage getStats(  ) 
  {
    // An empty set means no optional statistics, so the estimated data size is written as "0".
    return getStats( Collections.EMPTY_SET );
  }

  /**
   * Returns general statistics about a requestor in the form of a ClipboardPage
   *
   * @return ClipboardPage containing statistics
   */
  public ClipboardPage getStats( Set aOptionalStats ) 
  {
    ClipboardPage statPage = ClipboardPageFactory.acquire();

    statPage.putString( "pxObjClass", "Code-Pega-PAL" );
 
    fillInGeneralData(statPage);
    fillInOptionalData(aOptionalStats, statPage);
    
    PRNodeImpl node = ( PRNodeImpl ) PREnvironment.getNodeContainer();
    int[] nPALStats = node.getRequestorCreationStats();
    // Assumes getRequestorCreationStats returns at least four entries, one per requestor type
    // index 0 to 3.
    for (int i=0;i<4;i++) {
      statPage.putString( "px"+PRNodeImpl.getRequestorTypeName(i)+"Created",
    		  Integer.toString( nPALStats[i] ));
    }

    Iterator statIter = PALStatistic.getStatList().iterator();
    // Walks the statistic definitions and the value list together; statIdx must advance on every
    // pass to keep the two aligned.
    int statIdx = 0;
    NumberFormat nf = NumberFormat.getInstance();

    while ( statIter.hasNext() ) 
    {
      PALStatistic stat = ( PALStatistic ) statIter.next();

      PALStatisticValue statVal = (PALStatisticValue) mStatValList.get(statIdx);
      if ( statVal instanceof PALDuration )
      {
        // A PALDuration value is assumed to belong to a PALDurationStatistic; any other definition
        // type here throws ClassCastException.
        PALDurationStatistic durationStat = (PALDurationStatistic) stat;
        PALDuration duration = (PALDuration) statVal;
        CpuTimer times = duration.getTimes();
        try {
          // Each timer property is written only when the statistic names it. The formatted time is
          // parsed back with the default-locale NumberFormat to give a plain number; if parsing
          // fails the property is left out.
          if (durationStat.getWallTimePropertyName() != null)
            statPage.putString( durationStat.getWallTimePropertyName(),
                    ((nf.parse(times.formatWall(false))).toString()));
          if (durationStat.getCPUPropertyName() != null)
            statPage.putString( durationStat.getCPUPropertyName(),
            ((nf.parse(times.formatThreadCPU(false))).toString()));
        }
        catch ( ParseException e ) { /* do nothing */ }
      } 
      else if ( statVal instanceof PALCount )
        statPage.putString( stat.getPropertyName(), String.valueOf( ((PALCount) statVal).getCount() ) );
      else if ( statVal instanceof PALCountAverage )
        statPage.putString( stat.getPropertyName(), String.valueOf( ((PALCountAverage) statVal).getAverage() ) );
      statIdx++;
    }
    return statPage;
  }
    
    
    /**
     * Extracts the statistical information from the requestor
     * and places it into a corresponding bean
     * @return LUStatistic
     */
    public LUStatistic  getLUStatistic( )
    {
    	// Reads mStatValList directly rather than through getStatVal, so it reports the real
    	// values even when PAL collection is off for the requestor.
    	LUStatistic mCurrentSnapShot=LUStatisticFactory.acquire();

    	mCurrentSnapShot.setActivityCount(getStatCount(PALStatistic.oActivityCount));
    	mCurrentSnapShot.setConnectCount(getStatCount(PALStatistic.oConnectCount));
    	// The byte and count totals are narrowed to int by the setters' signatures.
    	mCurrentSnapShot.setDBInputBytes( (int)getStatCount(PALStatistic.oDBBytesInput));
    	mCurrentSnapShot.setDBOutputBytes( (int)getStatCount(PALStatistic.oDBBytesOutput));
		mCurrentSnapShot.setDeclarativeRulesInvokedCount((int) getStatCount(PALStatistic.oDeclarativeRulesInvokedCount));
    	// the flowCount stat shows how many flows have been initiated
    	mCurrentSnapShot.setFlowCount(getStatCount(PALStatistic.oFlowCount));
    	mCurrentSnapShot.setInputBytes( (int)getStatCount(PALStatistic.oBytesInput));
    	mCurrentSnapShot.setInteractions(getStatCount(PALStatistic.oInteractions));
        mCurrentSnapShot.setJavaAssembleCount((int) getStatCount(PALStatistic.oJavaAssembleCount));
        mCurrentSnapShot.setJavaCompileCount((int) getStatCount(PALStatistic.oJavaCompileCount));
    	mCurrentSnapShot.setOtherBrowseReturned((int)getStatCount(PALStatistic.oOtherBrowseReturned));
    	mCurrentSnapShot.setOtherIOCount((int)getStatCount(PALStatistic.oOtherIOCount));
    	mCurrentSnapShot.setOutputBytes((int)getStatCount(PALStatistic.oBytesOutput));
    	mCurrentSnapShot.setRuleBrowseReturned((int)getStatCount(PALStatistic.oRuleBrowseReturned));
    	mCurrentSnapShot.setRuleCount((int)getStatCount(PALStatistic.oRuleCount));
    	mCurrentSnapShot.setServiceCount((int)getStatCount(PALStatistic.oServiceCount));
    	
    	mCurrentSnapShot.setCommitElapsed(getStatWallSeconds(PALStatistic.oCommitElapsed));
    	mCurrentSnapShot.setConnectElapsed(getStatWallSeconds(PALStatistic.oConnectElapsed));
    	mCurrentSnapShot.setOtherBrowseElapsed(getStatWallSeconds(PALStatistic.oOtherBrowseElapsed));
    	mCurrentSnapShot.setOtherIOElapsed(getStatWallSeconds(PALStatistic.oOtherIOElapsed));
    	mCurrentSnapShot.setRuleBrowseElapsed(getStatWallSeconds(PALStatistic.oRuleBrowseElapsed));
    	mCurrentSnapShot.setRuleIOElapsed(getStatWallSeconds(PALStatistic.oRuleIOElapsed));
        mCurrentSnapShot.setTotalReqTime(getStatWallSeconds(PALStatistic.oTotalRequestTime));
        // Total request time supplies both the wall figure and the thread CPU figure from the same
        // timer.
        mCurrentSnapShot.setTotalReqCPU(getStatThreadCPUSeconds(PALStatistic.oTotalRequestTime));
        
        // Process CPU comes from a pooled timer that is released right after the read.
        CpuTimer processCPUTime = CpuTimerFactory.acquire();
        mCurrentSnapShot.setProcessCPU(processCPUTime.getProcessCPUSeconds());
        CpuTimerFactory.release(processCPUTime);
        
        return mCurrentSnapShot;
    }
    
    private int getStatCount(PALStatistic theStat)
    {
      // Throws ClassCastException if theStat is not a count statistic.
      return ((PALCount) mStatValList.get(theStat.getIdx())).getCount();
    }
    
    private double getStatWallSeconds(PALStatistic theTimer)
    {
        return ((PALDuration) mStatValList.get(theTimer.getIdx())).getTimes().getWallSeconds();
    }
    
    private double getStatThreadCPUSeconds(PALStatistic theTimer)
    {
        return ((PALDuration) mStatValList.get(theTimer.getIdx())).getTimes().getThreadCPUSeconds();
    }
    
	/**
	 * Handles estimated size. 
	 * @param aStats - the set that it is searching in for pxEstimatedRequestorDataSize
	 * @param aStatPage - the statPage it is to add its data
	 */
	private void fillInOptionalData(Set aStats, ClipboardPage aStatPage) {
		// Estimating the data size is only done when asked for; otherwise the property is still
		// written as "0" so it is always present on the page.
		if (aStats.contains("pxEstimatedRequestorDataSize")) {
			aStatPage.putString("pxEstimatedRequestorDataSize", String.valueOf(mRequestor.estimateDataSize()));
		}
		else {
			aStatPage.putString("pxEstimatedRequestorDataSize", "0");
		}
	}

  /**
   * Returns statistics for the specified thread in the form of a ClipboardPage
   * @see #getStats() for further information.
   * @param aConnectionID ID of the requestor for which the statistics are
   *   requested
   * @param aThreadName The name of the thread for which the statistics are
   *   requested.  This name is as provided by the setThreadName method.
   * @return a ClipboardPage containing statistics
   */
  public ClipboardPage getStats( String aConnectionID, String aThreadName )
  {
    // Per-thread statistics are not offered; callers must use getStats() or getStats(Set).
    throw new UnsupportedOperationException();
  }

  /**
   * Clears all statistics for a requestor
   * Delegates the job to the statVals
   */
  public void clearStats() 
  {

    // snapshot the requestor statistics before clearing them
    mRequestor.takeUsageSnapshot( PALSnapshots.PALCLEAR );
    
    // The usage snapshot above must come first so it captures the values before they are cleared.
    Iterator statValIter = mStatValList.iterator();
    while ( statValIter.hasNext() ) 
      ( (PALStatisticValue) statValIter.next() ).clear();
  }

  /**
   * Increments the counter for the number of connections.
   */
  public void incrementConnectCount() 
  {
    ( (PALCount) getStatVal(PALStatistic.oConnectCount) ).increment();
  }

  /**
   * Starts timing a connect.  Timing is turned off with stopTimingConnect.
   */
  public void startTimingConnect() 
  {
    ( (PALDuration) getStatVal(PALStatistic.oConnectElapsed) ).startRecursiveTiming();
  }

  /**
   * Stop timing of connect code that was begun with "start timing..." method above.
   * 
   */
  public void stopTimingConnect() 
  {
    ( (PALDuration) getStatVal(PALStatistic.oConnectElapsed) ).stopTiming();
  }

  /**
   * Returns the value object for the given statistic, or a shared dummy
   * object when PAL statistics are not collected for the requestor.
   */
  public PALStatisticValue getStatVal( PALStatistic aStat ) 
  {
    // When collection is off, a shared dummy of the matching type comes back, so callers that cast
    // by statistic type keep working; an unknown type gives null.
    PRRequestorImpl reqCurrent = mRequestor;
    if ( reqCurrent.arePALStatsCollected() )
    {
      return (PALStatisticValue) mStatValList.get( aStat.getIdx() );
    }
    else
    {
      if ( oLog.isDebugEnabled() )
      	oLog.debug( "Returning a dummy object for "
    					 + aStat.getPropertyName() 
    					 + " for requestor " 
    					 + mRequestor.getId() );
      	
      if ( aStat.getType() == PALStatistic.Type.oAverageCount )
        return gDummyAvgCount;
      else if ( aStat.getType() == PALStatistic.Type.oCount )
        return gDummyCount;
      else if ( aStat.getType() == PALStatistic.Type.oDuration )
        return gDummyDuration;
      else
        return null;
    }
  }

  /**
   * Fills in general data for requestor specific statistics
   * @param aPALPage - the page onto which to fill in the data
   */
  private void fillInGeneralData(ClipboardPage aPALPage) 
  {
    // Fixed version tag written on every statistics page.
    aPALPage.putString( "pxPALVersion", "04-02" );

    PRRequestorImpl requestorImpl = mRequestor;
    // Uses the requestor's last thread, creating it if none exists, to reach the node and thread
    // pages.
    PRThread thrHandle = requestorImpl.getOrCreateThread(requestorImpl.getLastThreadName());
    long currentTime = System.currentTimeMillis();
    CpuTimer timer = CpuTimerFactory.acquire();

    aPALPage.putString( "pxPALWall", PRDateFormat.formatIDT(currentTime));
    ClipboardPage nodePage = thrHandle.getNodePage();
     aPALPage.putString( "pxSystemName",
             nodePage.getString( "pxSystemName" ) );
     aPALPage.putString( "pxSystemNode",
              nodePage.getString( "pxSystemNode" ) );

    try 
    {
      // The process CPU figure is dropped if its formatted text cannot be parsed back with the
      // default-locale NumberFormat.
      aPALPage.putString( "pxProcessCPU", 
    		  ((NumberFormat.getInstance().parse(timer.formatProcessCPU(false))).toString()));
    } 
    catch ( ParseException e ) 
    { 
      /* do nothing, the CPU time just won't be there */ 
    }
    aPALPage.putString( "pxProcessStartWall",
                        nodePage.getString( "pxProcessStartedWall" ) );
    aPALPage.putString( "pxProcessID",
                        Thread.currentThread().getName());

    ClipboardPage requestorPage = mRequestor.getRequestorPage();
    aPALPage.putString( "pxRequestorID", mRequestor.getId());
    aPALPage.putString( "pxRequestorStart",
                        requestorPage.getString( "pxRequestorStart" ) );

    aPALPage.putString( "pyUserIdentifier",
                        requestorPage.getString( "pyUserIdentifier" ) );
		aPALPage.putString( "pyUserName",
                        requestorPage.getString( "pyUserName" ) );

    aPALPage.putString( "pxSystemPort",
												requestorPage.getString( "pxReqServerPort" ) );

    aPALPage.putString("pxPassivationAt",requestorPage.getString("pxPassivationAt"));
    aPALPage.putString("pxActivationAt",requestorPage.getString("pxActivationAt"));
      
    ClipboardPage threadPage = thrHandle.getThreadPage();
    aPALPage.putString( "pxThreadID",
                        threadPage.getString( "pxThreadName" ) );
    aPALPage.putString("pxPagesNamed", thrHandle.getPageNames().size() + "");
    
    CacheContainer theCache = CacheContainer.getInstance();
    // Only the first result row of the cache statistics is copied; the names below carry a leading
    // dot as written.
    ClipboardPage cacheStats = theCache.getCacheStatistics().getPage( ".pxResults(1)" );
    
    aPALPage.putString("pxCacheEnabled", 
                       theCache.enabled( null ) && 
                       thrHandle.getCacheEnabled() 
                       ? "On" : "Off" );

    aPALPage.putString( ".pxCacheTarget", cacheStats.getString( "pxCacheTarget" ) );
    aPALPage.putString( ".pxCacheLimit", cacheStats.getString( "pxCacheLimit" ) );
    aPALPage.putString( ".pxCacheMax", cacheStats.getString( "pxCacheMax" ) );
    aPALPage.putString( ".pxCachedInstances", cacheStats.getString( "pxCachedInstances" ) );
    aPALPage.putString( ".pxCacheHighWaterMark", cacheStats.getString( "pxCacheHighWaterMark" ) );
    aPALPage.putString( ".pxRuleAliases", cacheStats.getString( "pxRuleAliases" ) );
    aPALPage.putString( ".pxRuleIdentities", cacheStats.getString( "pxRuleIdentities" ) );
    aPALPage.putString( ".pxCachedClasses", cacheStats.getString( "pxCachedClasses" ) );
    aPALPage.putString( ".pxCacheHits", cacheStats.getString( "pxCacheHits" ) );
    aPALPage.putString( ".pxCacheHitNotFounds", cacheStats.getString( "pxCacheHitNotFounds" ) );
    aPALPage.putString( ".pxCacheMisses", cacheStats.getString( "pxCacheMisses" ) );
    aPALPage.putString( ".pxRRCacheHits", cacheStats.getString( "pxRRCacheHits" ) );
    aPALPage.putString( ".pxRRCacheHitNotFounds", cacheStats.getString( "pxRRCacheHitNotFounds" ) );
    aPALPage.putString( ".pxRRCacheMisses", cacheStats.getString( "pxRRCacheMisses" ) );
    aPALPage.putString( ".pxCacheHitRate", cacheStats.getString( "pxCacheHitRate" ) );
    aPALPage.putString( ".pxCacheMissRate", cacheStats.getString( "pxCacheMissRate" ) );
    aPALPage.putString( ".pxDateTimeAdded", cacheStats.getString( "pxDateTimeAdded" ) );
    aPALPage.putString( ".pxDateTimeCleared", cacheStats.getString( "pxDateTimeCleared" ) );
    aPALPage.putString( ".pxCacheClears", cacheStats.getString( "pxCacheClears" ) );
    aPALPage.putString( ".pxInstancesReadWithV6Stream", Integer.toString(StorageStreamCommon.gV6StreamsReadCount));
    aPALPage.putString( ".pxInstancesReadWithV5Stream", Integer.toString(StorageStreamCommon.gV5StreamsReadCount));
    aPALPage.putString( ".pxInstancesReadWithV4Stream", Integer.toString(StorageStreamCommon.gV4StreamsReadCount));

    aPALPage.putString( "pxDBThreshold", Long.toString( DatabaseImpl.getOpTimeThreshold()));
    
    // Returns the pooled timer acquired at the start; an exception thrown earlier in this method
    // skips the release.
    CpuTimerFactory.release(timer);
  }
    
  public void startJavaStepTimer(boolean aNewStep)
  {
    // Only a new step raises the step count; time is gathered either way, and a nested start is
    // handled by the recursive timer.
    if ( aNewStep )
      ( (PALCount) getStatVal(PALStatistic.oJavaStepCount) ).increment();
    ( (PALDuration) getStatVal(PALStatistic.oJavaStepTime) ).startRecursiveTiming();
  }

  public void stopJavaStepTimer()
  {
    ( (PALDuration) getStatVal(PALStatistic.oJavaStepTime) ).stopTiming();
  }


  /**
   * Get the current interaction number.
   *
   * @return int - the current interaction in progress
   */
  public int getInteraction() 
  {
    PALCount val = ( (PALCount) getStatVal(PALStatistic.oInteractions) );
    return val.getCount();
  }


  /**
   * Increment the interaction count when a new interaction occurs
   *
   * @return int - the interaction
   */
  public int newInteraction() 
  {
    PALCount interaction = ( (PALCount) getStatVal(PALStatistic.oInteractions) );
    interaction.increment();

    // Database input bytes are tracked per interaction, so they are reset each time the
    // interaction count advances.
    PALCount bytes = ( (PALCount) getStatVal(PALStatistic.oDBInteractionBytesInput) );
    bytes.clear();

    // The new interaction number, for example 5 after four earlier interactions.
    return interaction.getCount();
  }
    
  /**
   * increment the number of flows processed
   */ 
  public void incrementFlowCount() 
  {
    PALCount flowCount = ((PALCount) getStatVal(PALStatistic.oFlowCount));
    flowCount.increment();
  }
}
