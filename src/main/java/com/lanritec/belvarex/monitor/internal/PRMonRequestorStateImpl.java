package com.lanritec.belvarex.monitor.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.timers.EnvironmentDiagnostics;
import com.lanritec.belvarex.monitor.external.IHTTPLogger;
import com.lanritec.belvarex.monitor.external.PRMonRequestorState;
import com.lanritec.belvarex.monitor.external.UsageDaemon;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.LUSnapShot;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALSnapshots;
import com.lanritec.belvarex.monitor.internal.pal.LUSnapShotImpl;
import com.lanritec.belvarex.monitor.internal.pal.LUStatisticImpl;
import com.lanritec.belvarex.monitor.internal.pal.PALImpl;
import com.lanritec.belvarex.monitor.internal.pal.PALSnapshotsImpl;
import com.lanritec.belvarex.monitor.internal.runtime.ApplicationProfilerImpl;
import com.lanritec.belvarex.monitor.internal.runtime.ProfileThreadEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorStateImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Concrete implementation of PRMonRequestorState.
 *
 */
public class PRMonRequestorStateImpl extends PRRequestorStateImpl implements PRMonRequestorState
{
  private static final String VERSION = ModuleVersion.register("$Id: PRMonRequestorStateImpl.java 183783 2016-03-25 16:46:19Z AlexMorgan $");

    // Is raw HTTP I/O being logged? If not, this is null.
    protected IHTTPLogger mHTTPLogger = null;

    // For license stats
    protected String mExtraLicenseData = null;

    //for PAL
    protected IPAL mPAL;
    protected IPAL mBackgroundPAL;
    protected LUStatistic mPalSnap = null;
    protected LUStatistic mConnectPALSnap;
    private boolean mPALEnabled = true;

    // For Application Profiler
    protected boolean mProfileThisRequestor;
    
    //  For PAL Snapshot taking
    protected LUStatistic mLUStatistic;
    private UsageDaemon mUsageDaemon;
    
    // For PAL Snapshot storage
    private PALSnapshots mPALSnapshots;

    // Constructor
    public PRMonRequestorStateImpl(IPRRequestor aRequestor, Map aPassivatedContext)
    {
        // Initialize the base class first.
        super(aRequestor);

        // Is this requestor being profiled?  
        // This is initialized based on whether the Application Profiler is enabled.
        // This can be changed at any time, see setProfileThisRequestor().
        mProfileThisRequestor = ApplicationProfilerImpl.isEnabled();

        // The base constructor may already have set this field; an existing statistic is cleared,
        // not replaced.
        if (mLUStatistic == null)
        {
            mLUStatistic = (LUStatistic)PREngineProvider.getMon().getLUStatisticFactory().acquire();
        }
        else
        {
            mLUStatistic.clear();
        }

        // Start up our PAL
        mPAL = new PALImpl(mRequestor, aPassivatedContext);
        
        // Start up our Background Requestor PAL
        mBackgroundPAL = new PALImpl(mRequestor, aPassivatedContext);

        mExtraLicenseData = null;

        mUsageDaemon = UsageDaemonImpl.getInstance();
        mPALSnapshots = PALSnapshotsImpl.getInstance();
        
    }

    // Constructor taking its collaborators directly
    PRMonRequestorStateImpl(
        IPRRequestor aRequestor,
        Map aPassivatedContext,
        UsageDaemon usageDaemon,
        LUStatistic luStatistic,
        boolean profileThisRequestor,
        PALSnapshots palSnapshots,
        IPAL pal,
        IPAL backgroundPAL)
    {
        // Initialize the base class first.
        super(aRequestor);

        // Is this requestor being profiled?  
        // This can be changed at any time, see setProfileThisRequestor().
        mProfileThisRequestor = profileThisRequestor;
        
        if (mLUStatistic == null)
        {
            mLUStatistic = luStatistic;
        }
        else
        {
            mLUStatistic.clear();
        }

        // Start up our PAL
        mPAL = pal;
        
        // Start up our Background Requestor PAL
        mBackgroundPAL = backgroundPAL;

        mExtraLicenseData = null;

        mUsageDaemon = usageDaemon;
        mPALSnapshots = palSnapshots;
        
    }

    
    public void onBeforeInitCompletes()
    {
        // Are we logging raw HTTP I/O?
        try
        {
            // Tracing errors are logged and leave logging off, so requestor start-up continues.
            mHTTPLogger = HTTPLogger.isTracingEnabled(mRequestor) ? new HTTPLogger(mRequestor) : null;
        }
        catch (IOException ioEx)
        {
            oLog.error("Unable to start HTTP event logging", ioEx);
            mHTTPLogger = null;
        }
    }

    // Activate method.
    public void activate(Map aPassivatedContext)
    {
        // Load up the PAL state.
        if (aPassivatedContext != null)
        {
            mExtraLicenseData = (String)aPassivatedContext.get("mExtraLicenseData");
            // A context missing this key throws a NullPointerException when unboxed; passivate
            // always writes it.
            mProfileThisRequestor = ((Boolean)aPassivatedContext.get("mProfileThisRequestor")).booleanValue();
        }
    }

    // Clear for reuse method.
    public void clearForReuse()
    {
        mPALEnabled = true;
        if(mPalSnap != null)
            mPalSnap.clear();        
        mProfileThisRequestor = false;
        if (mLUStatistic != null)
        {
            mLUStatistic.clear();            
        }
        mPAL = null;
        mBackgroundPAL= null;

        mExtraLicenseData = null;

        if (mHTTPLogger != null)
        {
            mHTTPLogger.stopLogging();
            mHTTPLogger = null;
        }
    }

    // Clear for disposal method. Called when the requestor is being destroyed.
    public void clearForDisposal()
    {
        mPALEnabled = true;
        // Pooled statistics go back to the factory here, whereas clearForReuse only clears them so
        // they can be reused.
        PREngineProvider.getMon().getLUStatisticFactory().release(mPalSnap);
        mPalSnap = null;        
        mProfileThisRequestor = false;
        PREngineProvider.getMon().getLUStatisticFactory().release(mLUStatistic);
        mLUStatistic = null;
        mPAL = null;
        mBackgroundPAL = null;
        mExtraLicenseData = null;

        if (mHTTPLogger != null)
        {
            mHTTPLogger.stopLogging();
            mHTTPLogger = null;
        }
    }

    // Passivate method.
    public Map passivate()
    {
        Map theContext = new HashMap();

        // Save the PAL state.
        theContext.put("mProfileThisRequestor", mProfileThisRequestor ? Boolean.TRUE : Boolean.FALSE);
        // Throws a NullPointerException if called after clearForReuse or clearForDisposal, which
        // null the PAL.
        theContext.put("mPAL", mPAL.passivateData());
        theContext.put("mExtraLicenseData", mExtraLicenseData);

        return theContext;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.monitor.external.PRMonRequestorState#setPALCollectionStatus(boolean)
     */
    public final void setPALCollectionStatus(boolean aCollectPAL)
    {
        mPALEnabled = aCollectPAL;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.monitor.external.PRMonRequestorState#arePALStatsCollected()
     */
    public final boolean arePALStatsCollected()
    {
        return mPALEnabled;
    }

    public final void setPalSnap(LUStatistic aPalSnap)
    {
        mPalSnap = aPalSnap;
    }
    
    public final void setConnectPalSnap(LUStatistic aConnectPALSnap)
    {
        mConnectPALSnap = aConnectPALSnap;
    }

    public final LUStatistic getPalSnap()
    {
        return mPalSnap;
    }

    public final LUStatistic getmConnectPALSnap()
	{
		return mConnectPALSnap;
	}
    
    // Returns the difference between the stored snapshot and the current PAL statistics.
    public HashMap getDiffStatistics (boolean aPALSnap)
    {		
    	
    	HashMap<String,Number> palStats = new HashMap<String,Number>();
    	LUStatistic initPalSnap = null;
    	if(aPALSnap){
    		initPalSnap = getPalSnap();
    	}else{
    		initPalSnap = getmConnectPALSnap();
    	}
    	// With no stored snapshot an empty map is returned.
    	if(initPalSnap != null){
 		
    		LUStatistic currPalSnap = (LUStatistic) ((IPAL) mRequestor.getPAL()).getLUStatistic(); // Get the current "snapshot"
    		// The delta is the change from the stored snapshot to the current statistic; both the
    		// delta and the current statistic go back to the factory after their values are copied
    		// out.
    		LUStatistic delta = LUStatisticImpl.getDeltaStatistic(initPalSnap, currPalSnap);
    		palStats = delta.getStatValues();
    		if (palStats==null)
    		{
    			oLog.info("palStats is null");
    		}
    		PREngineProvider.getMon().getLUStatisticFactory().release(delta);
            PREngineProvider.getMon().getLUStatisticFactory().release(currPalSnap);          
    	}
    	return palStats;
    }

    // This is of course just a hint, may change from immediately after this call.
    public final boolean getProfileThisRequestor()
    {
        return mProfileThisRequestor;
    }

    // Set profiling on or off for all threads on this requestor.
    public final void setProfileThisRequestor(boolean aValue)
    {
        // For now, just send the event. Should be locking here, and making the 
        // actual change when the events are processed.
        Set<String> threadNames = mRequestor.getThreadNames();
        for (String tName : threadNames)
        {
            // Each thread is sent an event instead of being changed directly; the requestor flag
            // is updated after the events are queued.
            mRequestor.addThreadEvent(tName, new ProfileThreadEvent(aValue));
        }

        mProfileThisRequestor = aValue;
    }

    /*
     * Returns true if current requestor and thus the thread of the requestor
     * should take/check the next Usage Snapshot
     * @return does requestor need snapshot
     */
    public final boolean isUsageSnapshotRequired()
    {
        if (!mUsageDaemon.isUsageTrackingEnabled())
        {
            return false;
        }
        
        int nRequestorIndex = -1;
        // The master index is read once and used both for stamping and for the comparison, so both
        // see the same value.
        int nProcessIndex = mUsageDaemon.getMasterIndex();

        AtomicInteger reqSnapshotIndex = mRequestor.getSnapshotIndexAsObject();
        // A zero index means this requestor has never been stamped, so it is set to the current
        // master index and no snapshot is required yet; any other value is kept as is.
        if (reqSnapshotIndex.compareAndSet(0, nProcessIndex))
        {
            nRequestorIndex = nProcessIndex;
        }
        else
        {
            nRequestorIndex = reqSnapshotIndex.get();
        }

        // A snapshot is required only once the daemon's master index has moved past the index this
        // requestor last recorded, e.g. master 5 and requestor 4 gives true.
        return nProcessIndex > nRequestorIndex;
    }

    /*
     * Takes a usage snapshot without processing label
     * Calls method for saving/writing
     * Updates this requestors snapshot index to latest
     */
    public final void takeUsageSnapshot(String aTypeConstant)
    {
        takeUsageSnapshot(aTypeConstant, null);
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.monitor.external.PRMonRequestorState#isUsageTrackingEnabled()
     */
    public boolean isUsageTrackingEnabled()
    {
        return mUsageDaemon.isUsageTrackingEnabled();
    }

    /*
     * Takes a usage snapshot
     * Calls method for saving/writing
     * Updates this requestors snapshot index to latest
     * @param aTypeConstant
     * @param aProcessingLabel
     */
    public final void takeUsageSnapshot(String aTypeConstant, String aProcessingLabel)
    {
        if (! isUsageTrackingEnabled())
        {
            return;
        }

        LUSnapShot mSnapShot = new LUSnapShotImpl();

        LUStatistic mCurrentStatistic = null;
        PRThread thread = null;
        PRThread aThread = null;

        try
        {
            if (mRequestor.isMultiThreadRequestor())
            {
                //get the lock on the PAL.
                mRequestor.readPALLockAttempt(20000);
            }

            // This read happens while the PAL read lock is held for multi-thread requestors, so
            // threads sharing the PAL cannot change it mid-read.
            mCurrentStatistic = (LUStatistic) mPAL.getLUStatistic(); // Get the current "snapshot"

            // The snapshot records the change since the last stored statistic, so the stored
            // statistic must be the one left by the previous snapshot.
            mLUStatistic.takeDifference(mCurrentStatistic);
            mSnapShot.setLUStatistics(mLUStatistic);
            if ( aTypeConstant.equals("PALCLEAR") ) // Taking a PAL_CLEAR snapshot
            {
                // For a PALCLEAR snapshot the new baseline is emptied, so the next difference is
                // taken against zero.
                mCurrentStatistic.clear(); // Clear the contents of the snapshot.
            }                                                                                                            
            // The current statistic becomes the baseline for the next call; the previous baseline
            // object is not released here.
            mLUStatistic = mCurrentStatistic; // Store this snapshot for later difference-taking. 
            try
            {
                String appName = null;
                aThread = mRequestor.getThread();
                if (aThread != null)
                {
                    ClipboardPage threadPage = aThread.getThreadPage();
                    if (threadPage != null)
                    {
                        appName = threadPage.getString("pxCurrentApplication"); 
                        if ("".equals(appName))
                        {
                            appName = null;
                        }
                        else
                        {
                            mSnapShot.setApplication(appName);
                        }
                    }
                    else
                    {
                        mSnapShot.setApplication(appName);
                    }
                }
                mSnapShot.setRequestorID(mRequestor.getId());
                mSnapShot.setRequestorType(mRequestor.getTypeName());
                mSnapShot.setRequestorStart(mRequestor.getRequestorPage().getString("pxRequestorStart"));

                mSnapShot.setSnapshotTime(System.currentTimeMillis());
                mSnapShot.setSnapshotType(aTypeConstant);
                
                String sysname = "";
                String sysnode = "";
                String sysnodeID = "";
                if (mRequestor.getNode() != null)
                {
                    sysname = ((IPRNode) mRequestor.getNode()).getSystemName();
                    sysnode = ((IPRNode) mRequestor.getNode()).getName();
                    sysnodeID = ((IPRNode) mRequestor.getNode()).getNodeUniqueID();
                }
                mSnapShot.setSystemName(sysname);
                mSnapShot.setSystemNode(sysnode);
                mSnapShot.setSystemNodeID(sysnodeID);
                // The requestor's current thread is preferred; a last-used thread is created only
                // when none is attached, because authorization needs a thread.
                thread = mRequestor.getThread() != null ? mRequestor.getThread() : mRequestor.getOrCreateLastUsedThread();
                mSnapShot.setEncodedRulesets(((IAuthorization) thread.getAuthorization()).getEncodedRuleSetList(false));
                String sCheckOut = mRequestor.hasPersonalRuleset() ? "Y" : "N" ;
                mSnapShot.setCheckOut(sCheckOut);
                mSnapShot.setUserIdentifier(mRequestor.getRequestorPage().getString("pyUserIdentifier"));
                // Only BATCH and APP requestors get a processing label; the passed label wins,
                // then the last diagnostic input, then the client IP address.
                if (("BATCH".equals(mRequestor.getTypeName())) || ("APP".equals(mRequestor.getTypeName())))
                {
                //  if passed in, take requestor's processing label and use that instead
                    if (aProcessingLabel != null)
                    {
                        mSnapShot.setProcLabel(aProcessingLabel);
                    }
                    else if (mRequestor.getLastInputForDiagnostic() != null)
                    {
                        mSnapShot.setProcLabel(mRequestor.getLastInputForDiagnostic());
                    }
                    else
                    {
                        mSnapShot.setProcLabel(mRequestor.getClientIPAddress());
                    }
                }
                
                mSnapShot.setUserAgent(getUserAgentFromRequestorPage());

                // Queue processor snapshots are stored under their processing label, all others in
                // the general snapshot store.
                addPALSnapshot(aTypeConstant, aProcessingLabel, mSnapShot);

                // this process now knows about what the master index for
                // usage snapshot is at.  We don't need to synchronize since
                // we really only care that this requestor knows that the index
                // isn't any lower than the master index at the time it ran

                if (mUsageDaemon != null)
                {
                    // The index is written without synchronization; it only has to be no lower
                    // than the master index seen when this snapshot ran.
                    mRequestor.setSnapshotIndex(mUsageDaemon.getMasterIndex());
                }
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Took Usage Snapshot at "+mSnapShot.getSnapshotTime()+" for "+mRequestor.getId()+" type "+aTypeConstant);
                }
            }
            catch (NullPointerException npe)
            {
                oLog.error("NPE taking snapshot for requestor "+mRequestor.getId(), npe);
                IPRThread currThread = null;
                if (aThread != null)
                {
                    currThread = (IPRThread) aThread;
                }
                else if (thread != null)
                {
                    currThread = (IPRThread) thread;
                }
                
                if (currThread != null)
                {
                    Throwable creationStackTrace = currThread.getCreated();
                    Throwable destructionStackTrace = currThread.getDestroyed();
                    if (creationStackTrace != null && destructionStackTrace != null )
                    {
                        oLog.error("Thread has been created by :", creationStackTrace);
                        oLog.error("Thread has been destroyed by :", destructionStackTrace);
                    }
                    else
                    {
                        oLog.error("Thread destruction/creation stack trace are unavailable , please enable logger %s", "com.lanritec.thread.LogThreadCreationDestruction");
                    }
                    EnvironmentDiagnostics.requestThreadDump();
                }
            }
        }
        catch (InterruptedException e)
        {
            // An interrupted lock wait is turned into a runtime exception; the finally block still
            // releases the lock.
            throw new PRRuntimeException("Failed to acquire Requestor PAL lock",e);
        } finally
        {
            // The release mirrors the acquire above and is guarded by the same multi-thread check.
            if (mRequestor.isMultiThreadRequestor())
            {
                mRequestor.readPALLockRelease();
            }

        }
        
    }
    
    void addPALSnapshot(String aTypeConstant, String aProcessingLabel, LUSnapShot mSnapShot)
    {
        if ("QUEUEPROCESSOR".equalsIgnoreCase(aTypeConstant))
        {
            mPALSnapshots.addQueueProcessorSnapShot(aProcessingLabel, mSnapShot);
        }
        else
        {
            mPALSnapshots.addSnapShot(mSnapShot);
        }
    }
    
    public final PAL getPAL()
    {
        return mPAL;
    }

    public final PAL getBackgroundPAL()
    {
        return mBackgroundPAL;
    }

    public void accumulateBackgroundPal(IPAL aPAL)
    {
        this.mBackgroundPAL.accumulateAnotherPAL(aPAL);
    }

    public final String getExtraLicenseData()
    {
        return mExtraLicenseData;
    }

    public final void setExtraLicenseData(String aExtraLicenseData)
    {
        mExtraLicenseData = aExtraLicenseData;
    }

    public final IHTTPLogger getHTTPLogger()
    {
        return mHTTPLogger;
    }

    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.monitor.external.PRMonRequestorState#accumulateThreadPAL()
     */
    public void accumulateThreadPAL()
    {
        mPAL.accumulateAnotherPAL((IPAL) mRequestor.getThread().getPAL());
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.monitor.external.PRMonRequestorState#configureRequestorPAL()
     */
    public IPAL configureRequestorPAL()
    {
        return mPAL;
    }

    
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.monitor.external.PRMonRequestorState#getLUStatistic()
	 */
	public LUStatistic getLUStatistic() {
		return mLUStatistic;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.monitor.external.PRMonRequestorState#setLUStatistic(com.lanritec.belvarex.monitor.external.pal.LUStatistic)
	 */
	public void setLUStatistic(LUStatistic aLUStatistic) {
		mLUStatistic = aLUStatistic;
	}
}
