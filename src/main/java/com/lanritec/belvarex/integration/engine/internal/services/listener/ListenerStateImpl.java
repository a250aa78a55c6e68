/*
 * Records the runtime state of a single service listener for monitoring and control: an int
 * lifecycle state with the one state before it, request, error and poll counters, timestamps, and
 * descriptive values copied once from the listener's definition page at construction. The
 * listener's code drives transitions through the setState methods and polls isStopping. sleep and
 * restart park the state in SLEEPING or RESTARTING and then hand back the earlier state through
 * setToPreviousState. Writers and the counter getters synchronize on the instance; the plain state
 * getters do not. Processed requests feed a running total and a weighted recent average in
 * milliseconds.
 */
package com.lanritec.belvarex.integration.engine.internal.services.listener;

import com.lanritec.belvarex.integration.engine.external.services.listener.ListenerState;
import com.lanritec.belvarex.integration.engine.external.services.listener.ServiceListenerBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

/**
 * Tracks one listener's lifecycle state, counters and timestamps. Built either around a thread or,
 * without a thread, around the listener object itself, in which case isEtier returns true.
 */
public class ListenerStateImpl implements ListenerState
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Sample Software Ltd.";

	public static final String VERSION = ModuleVersion.register("$Id: ListenerState.java,v 1.19 2006/05/15 22:36:33 jdoe Exp $");

    private static final LogHelper oLog = new LogHelper(ListenerStateImpl.class);

    // State of the listener can be one of the following
    // - INITIALIZED: when listener is initially created but not running
    // - RUNNING: when listener is running
    // - STOPPING: set by admin console as a signal to listener to wrap up and stop
    // - DISABLED: when listener has stopped but still exists in memory
 
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_STOPPING = 3;
    public static final int STATE_DISABLED = 4;
    /**
     * SLEEPING and RESTARTING are the transient states of sleep and restart; setToPreviousState
     * leaves them only for the state recorded just before.
     */
    public static final int STATE_SLEEPING = 5;
    public static final int STATE_RESTARTING = 6;

    /**
     * The text forms that getCurrentStateAsString maps each constant to.
     */
    public static final String STATE_INITIALIZED_STR = "INITIALIZED";
    public static final String STATE_RUNNING_STR = "RUNNING";
    public static final String STATE_STOPPING_STR = "STOPPING";
    public static final String STATE_DISABLED_STR = "DISABLED";
    public static final String STATE_SLEEPING_STR = "SLEEPING";
    public static final String STATE_RESTARTING_STR = "RESTARTING";

    /**
     * Both constructors set mMDBType only when pxObjClass equals this value exactly, case
     * included.
     */
    private static final String MDB_LISTENER_CLASS = "Data-Admin-Connect-JMSMDBListener";

    /**
     * Set true only by the constructor that takes a listener object instead of a thread.
     */
    private boolean mIsEtier = false;
    /**
     * Zero matches no STATE_ constant, so getCurrentStateAsString would log an error and return
     * "ERROR"; both constructors end by setting STATE_INITIALIZED.
     */
    private int mState = 0;   // 0 means did not initialize
    /**
     * Every setState method overwrites this with the state being left, so after two transitions in
     * a row only the most recent one is remembered.
     */
    private int mPrevState = 0; // keep previous state when a listener is sleeping (to later restore it)
    private String listenerStateId = null;      // Id (short) to represent running listener
    /**
     * Built by the constructors as type.name, or type.name.server when a server name is present.
     */
    private String listenerKeyDescription = null; // Description of listener
 
    private String mListenerClass = null;
    private String mListenerName = null;
    private String mListenerType = null;
    private String mListenerJavaClass = null; // class name
    /**
     * Set by the thread-less constructor or by setListener; stays null for thread-built states
     * until setListener is called.
     */
    private ServiceListenerBase mListener = null;
    private String mServerName = null;
    private String mDescription = null;
    private String mListenerInsName = null;
    private String mTenantName = null;

    /**
     * Completes with the listener's final message when its run ends.
     */
    private CompletableFuture<String> mFuture = null;

    /**
     * Requests taken through to their end, and the time they took in milliseconds; the recent
     * average weighs each new request by RECENT_WEIGHT against the average before it.
     */
    private int mProcessedRequestCount = 0;
    private long mRequestProcessingTimeTotal = 0;
    /**
     * Kept as a double so small weighted steps are not lost; the getter rounds it to whole
     * milliseconds.
     */
    private double mRecentRequestProcessingTimeAvg = 0;
    /**
     * Weight of the newest sample: the average moves one fifth of the way toward each new time.
     */
    static final double RECENT_WEIGHT = 0.2;
    
    /**
     * Source of getPage and getPageData; the constructors require it non-null, and setPage may
     * replace it.
     */
    private ClipboardPage mPageData = null;

    /**
     * Stamped by each setStateRunning call and null before the first one.
     */
    private Date mTimeStarted = null;
    private Date mRequestTime = null;
    private Date mAccessTime = null;
    private Date mLatestErrorTime = null;

    /**
     * getRunCount returns this value; isStopping is the only method that increments it.
     */
    private int mAccessCount = 0;       // how many times the stopping state has been checked
    /**
     * Raised by receivedRequest; getPendingRequestCount subtracts the processed count from it.
     */
    private int mRequestCount = 0;      // how many incoming requests
    private int mErrorCount = 0;

    /**
     * Held weakly, so the get() result is null once the thread has been collected and callers must
     * check for it.
     */
    private WeakReference weakThread;
    private String loggingHost = null;
    private String loggingPort = null;
    /**
     * False unless setRemoteLogging sets it; the host and port read from the page do not change
     * it.
     */
    private boolean remoteLogging = false;
	private boolean mMDBType = false;

    
    /**
     * The thread name becomes the id, so any renaming of the thread has to happen before this
     * call. aListenerPage and its pyServerName and pxObjClass values must be non-null, or the
     * length() and equals() calls throw.
     */
    public ListenerStateImpl (Thread thread, ClipboardPage aListenerPage, String aListenerJavaClass)
    {
        listenerStateId = thread.getName();
        this.weakThread = new WeakReference(thread);

        mPageData = aListenerPage;
        mListenerClass = aListenerPage.getString("pxObjClass");
        mListenerJavaClass = aListenerJavaClass;
        
        mListenerName = aListenerPage.getString("pyListenerName");
        mListenerType = aListenerPage.getString("pyListenerType");
        mServerName = aListenerPage.getString("pyServerName");
        mDescription = aListenerPage.getString("pyLabel");
        mListenerInsName = aListenerPage.getString("pxInsName");
        mTenantName = aListenerPage.getString("pzTenantName");
        
        // Kept as the strings the page holds; nothing here parses or checks the port.
        loggingHost = aListenerPage.getString("pyRemoteLogHost");
        loggingPort = aListenerPage.getString("pyRemoteLogPort");

        // An empty server name drops the last segment: type "JMS" and name "L1" give "JMS.L1", and
        // with server "S1" they give "JMS.L1.S1".
        if (mServerName.length() > 0)
        	listenerKeyDescription = new StringBuffer().append(mListenerType).append(".").append(mListenerName).append(".").append(mServerName).toString();
        else
        	listenerKeyDescription = new StringBuffer().append(mListenerType).append(".").append(mListenerName).toString();
    	
    	if (mListenerClass.equals(MDB_LISTENER_CLASS))
    		mMDBType = true;
 
        mState = ListenerStateImpl.STATE_INITIALIZED;
    }


    /**
     * With no thread, the identity hash code of this object serves as the id, and the weak thread
     * reference stays null.
     */
    public ListenerStateImpl (ServiceListenerBase aListener, ClipboardPage aListenerPage, String aListenerJavaClass)
    {
    	mListener = aListener;

    	// the identity hash code serves as id when there is no thread
        listenerStateId = Integer.toString(System.identityHashCode(this));
        mIsEtier = true;

        mPageData = aListenerPage;
        mListenerClass = aListenerPage.getString("pxObjClass");
        mListenerJavaClass = aListenerJavaClass;
        mListenerType = aListenerPage.getString("pyListenerType");
        mListenerName = aListenerPage.getString("pyListenerName");
        mServerName = aListenerPage.getString("pyServerName");
        mDescription = aListenerPage.getString("pyLabel");
        mListenerInsName = aListenerPage.getString("pxInsName");
        mTenantName = aListenerPage.getString("pzTenantName");
        
        loggingHost = aListenerPage.getString("pyRemoteLogHost");
        loggingPort = aListenerPage.getString("pyRemoteLogPort");
    	// Same key rule as the thread constructor; a null pyServerName throws here as well.
    	if (mServerName.length() > 0)
        	listenerKeyDescription = new StringBuffer().append(mListenerType).append(".").append(mListenerName).append(".").append(mServerName).toString();
        else
        	listenerKeyDescription = new StringBuffer().append(mListenerType).append(".").append(mListenerName).toString();

    	if (mListenerClass.equals(MDB_LISTENER_CLASS))
    		mMDBType = true;
    	
        mState = ListenerStateImpl.STATE_INITIALIZED;
    }
    

    public synchronized boolean isMDB()
    {
    	return mMDBType;
    }

    
    /**
     * Also restamps the start time, so a listener restored to RUNNING by setToPreviousState keeps
     * its older start, while one set running again gets a new start time.
     */
    public synchronized void setStateRunning ()
    {
        // Each transition records the state it leaves, which sleep and restart then test and
        // setToPreviousState restores. Repeating a transition records the target itself: RUNNING,
        // then STOPPING twice, leaves STOPPING as the previous state.
        mPrevState = mState;
        mState = STATE_RUNNING;
        mTimeStarted = new Date();
        if ( oLog.isDebugEnabled() )
            oLog.debug( "Listener '"+listenerStateId+"' is running." ) ;
    }

    public synchronized void setStateStopping ()
    {
        mPrevState = mState;
        mState = STATE_STOPPING;
 
        if ( oLog.isDebugEnabled() )
            oLog.debug( "Listener '"+listenerStateId+"' is stopping." ) ;
    }


    public synchronized void setStateDisabled ()
    {
        mPrevState = mState;
        mState = STATE_DISABLED;
 
        if ( oLog.isDebugEnabled() )
            oLog.debug( "Listener '"+listenerStateId+"' is disabled." ) ;
    }

    
    /**
     * Unsynchronized read of the value the last transition recorded; 0 before any transition.
     */
    public int getPreviousState ()
    {
    	return mPrevState;
    }
    

    public ServiceListenerBase getListener ()
    {
    	return mListener;
    }
  
    
    /**
     * Unsynchronized, and it leaves isEtier unchanged, since only the constructor sets that flag.
     */
    public void setListener (ServiceListenerBase aListener)
    {
    	mListener = aListener;
    }
  
    
    /**
     * Package-private: outside code reaches SLEEPING through sleep, which pairs this with
     * setToPreviousState.
     */
    synchronized void setStateSleeping ()
    {
        mPrevState = mState;
        mState = STATE_SLEEPING;
 
        if ( oLog.isDebugEnabled() )
            oLog.debug( "Listener '"+listenerStateId+"' is sleeping." ) ;
    }

    
    public synchronized void setStateRestarting ()
    {
        mPrevState = mState;
        mState = STATE_RESTARTING;
 
        if ( oLog.isDebugEnabled() )
            oLog.debug( "Listener '"+listenerStateId+"' is being restarted." ) ;
    }


    /**
     * Only a listener that was RUNNING actually pauses. From any other state this makes the
     * SLEEPING round trip and returns at once. When the pause ends, setToPreviousState restores
     * the earlier state, unless a stop was signalled meanwhile.
     */
    public void sleep (long aInterval)
    {
        // This overwrites mPrevState, which the test below reads. The transition and the test are
        // separate lock acquisitions, so another thread's transition can slip in between.
        setStateSleeping();
        // Worked case: from RUNNING the thread pauses and the state returns to RUNNING; from
        // INITIALIZED the state goes to SLEEPING and straight back to INITIALIZED with no pause.
        if (mPrevState == STATE_RUNNING)
        {
        	try
        	{
        		Thread.sleep(aInterval);
        	}
        	catch (InterruptedException ie)
        	{
                // An interrupt ends the pause early and is logged and swallowed; Thread.sleep has
                // already cleared the thread's interrupted status, so callers cannot see it.
                if (oLog.isInfoEnabled())
                	oLog.info("Ignoring interruped exception.", ie);
        	}
        }
        setToPreviousState();
    }

    
    /**
     * Behaves like sleep but marks the listener RESTARTING for the length of the pause.
     */
    public void restart (long aInterval)
    {
        // Same round trip as sleep, but through RESTARTING, so isRestarting is true during the
        // pause.
        setStateRestarting();
        if (mPrevState == STATE_RUNNING)
        {
        	try
        	{
        		Thread.sleep(aInterval);
        	}
        	catch (InterruptedException ie)
        	{
                if (oLog.isInfoEnabled())
                	oLog.info("Ignoring interruped exception.", ie);
        	}
        }
        setToPreviousState();
    }


    /**
     * Restores only from SLEEPING or RESTARTING, so a STOPPING or DISABLED state set during the
     * pause wins and is never overwritten.
     */
    synchronized void setToPreviousState ()
    {
    	// mPrevState itself is left as it was, so after RUNNING to SLEEPING and back, both the
    	// current and the previous state read RUNNING.
    	if (mState == STATE_SLEEPING || mState == STATE_RESTARTING)
    		mState = mPrevState;
    }

    
    /**
     * Counts one arrival and stamps its time; processedRequest counts the matching completions.
     */
    public synchronized void receivedRequest ()
    {
        mRequestCount++;
        mRequestTime = new Date();
    }


    /**
     * aNum is added as given, so zero or negative values are accepted, and large totals can
     * overflow int.
     */
    public synchronized void receivedRequest (int aNum)
    {
        mRequestCount+=aNum;
        mRequestTime = new Date();
    }


    /**
     * Counts errors since creation; nothing here resets the count or the time.
     */
    public synchronized void reportError ()
    {
        mLatestErrorTime = new Date();
        mErrorCount++;
    }


    /**
     * This getter and the other unsynchronized ones read fields that synchronized methods write,
     * so another thread may see a stale value.
     */
    public boolean isRunning ()
    {
        return  (mState == STATE_RUNNING);
    }

    
    /**
     * Has a side effect: every poll stamps the access time and increments the access count, so
     * calling it only for display skews the run count.
     */
    public synchronized boolean isStopping ()
    {
        mAccessTime = new Date();
        mAccessCount++;

        return (mState == STATE_STOPPING);
    }


	public boolean isEtier ()
	{
		return mIsEtier;
	}
	

    public boolean isDisabled ()
    {
        return (mState == STATE_DISABLED);
    }
    
    
    public boolean isSleeping ()
    {
        return (mState == STATE_SLEEPING);
    }
    
    
    public boolean isRestarting ()
    {
        return (mState == STATE_RESTARTING);
    }
    
    
    /**
     * Unsynchronized read of the raw constant, for comparison with the STATE_ values.
     */
    public int getCurrentState()
    {
        return mState;
    }

    
    public String getCurrentStateAsString()
    {
        // The switch needs one case per STATE_ constant; any value without a case falls through to
        // the error path below.
        switch (mState) 
        {
            case STATE_INITIALIZED:
                return STATE_INITIALIZED_STR;
            case STATE_RUNNING:
                return STATE_RUNNING_STR;
            case STATE_STOPPING:
                return STATE_STOPPING_STR;
            case STATE_DISABLED:
                return STATE_DISABLED_STR;
            case STATE_SLEEPING:
                return STATE_SLEEPING_STR;
            case STATE_RESTARTING:
                return STATE_RESTARTING_STR;
        };

        // Logged at error level each time it is reached, so repeated display of an unknown state
        // repeats the log line.
        oLog.error( "ListenerState object '"+listenerStateId+"' has state that is not known." ) ;
        
        return "ERROR";
    }


    public String getListenerJavaClass ()
    {
        return mListenerJavaClass;
    }
    
    public String getListenerClass ()
    {
        return mListenerClass;
    }

    
    /**
     * Returns the XML text of the page, not the page object.
     */
    public String getPageData()
    {
        // Throws if setPage has stored null.
        return mPageData.getXML();
    }
    
    
    public ClipboardPage getPage ()
    {
    	return mPageData;
    }


    /**
     * Replaces only the page; the name, class, server and key values copied from the old page at
     * construction stay as they were.
     */
    protected void setPage (ClipboardPage page)
    {
    	mPageData = page;
    }


    public String getListenerName()
    {
    	return mListenerName;
    }
    
    
    public String getServerName()
    {
        return mServerName;
    }
    
    
    public String getListenerStateId ()
    {
        return listenerStateId;
    }

    
    /**
     * Replaces the id chosen at construction; the debug messages of later transitions use the new
     * one.
     */
    public void setListenerStateID (String aLSID)
    {
    	listenerStateId = aLSID;
    }
    
    
    public String getDescription ()
    {
        return mDescription;
    }


    // Timing information

    public Date getTimeStarted ()
    {
        return mTimeStarted;
    }


    public int getRequestCount ()
    {
        return mRequestCount;
    }

    
    public int getRunCount ()
    {
        return mAccessCount;
    }
    

    public Date getRequestTime()
    {
    	return mRequestTime;
    }
    
    
    public Date getAccessTime()
    {
    	return mAccessTime;
    }
    
    
    public Date getErrorTime ()
    {
        return mLatestErrorTime;
    }


    public int getErrorCount ()
    {
    	return mErrorCount;
    }
    
    
    /**
     * Callers must null-check both the reference, which is null for listener-built states, and its
     * get() result.
     */
    public WeakReference getWeakThread ()
    {
        return weakThread;
    }
    
    
    public String getLoggingHost()
    {
        return loggingHost;
    }
    
    
    public String getLoggingPort()
    {
        return loggingPort;
    }
    
    
    public boolean isRemoteLogging()
    {
        return remoteLogging;
    }
    
    
    public void setRemoteLogging(boolean b)
    {
        remoteLogging = b;
    }


    public String getListenerKeyDescription ()
    {
        return listenerKeyDescription;
    }
    public String getListenerInsName()
    {
        return mListenerInsName;
    }

    public String getListenerTenantName()
    {
        return mTenantName;
    }

    public CompletableFuture<String> getFuture()
    {
        return mFuture;
    }

    /**
     * Unsynchronized; getFuture returns null until something stores a future here.
     */
    public void setFuture(CompletableFuture<String> aFuture)
    {
        mFuture = aFuture;
    }

    /**
     * A request received (see receivedRequest) came to its end, after the given time.
     */
    public synchronized void processedRequest(long aProcessingTimeMillis)
    {
        // Worked example: times 100 then 200; the first sets the average to 100, the second moves
        // it by 0.2 × (200 − 100) to 120, and the total becomes 300.
        mProcessedRequestCount++;
        mRequestProcessingTimeTotal += aProcessingTimeMillis;
        // The first request sets the average; later ones move it by their weight.
        if (mProcessedRequestCount == 1)
            mRecentRequestProcessingTimeAvg = aProcessingTimeMillis;
        else
            mRecentRequestProcessingTimeAvg += RECENT_WEIGHT * (aProcessingTimeMillis - mRecentRequestProcessingTimeAvg);
    }

    /**
     * Requests received and not yet processed.
     */
    public synchronized int getPendingRequestCount()
    {
        // Clamped at zero because the received and processed counters are raised independently:
        // with 3 received and 5 processed this returns 0, not −2.
        return Math.max(0, mRequestCount - mProcessedRequestCount);
    }

    public synchronized int getProcessedRequestCount()
    {
        return mProcessedRequestCount;
    }

    public synchronized long getRequestProcessingTimeTotal()
    {
        return mRequestProcessingTimeTotal;
    }

    public synchronized long getRecentRequestProcessingTimeAvg()
    {
        // Math.round on the double average, so 119.5 gives 120.
        return Math.round(mRecentRequestProcessingTimeAvg);
    }
}
