package com.lanritec.belvarex.engine.context.base;

import com.lanritec.oswego.concurrent.ReentrantLock;
import com.lanritec.belvarex.authentication.Authentication;
import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardObjectImpl;
import com.lanritec.belvarex.engine.context.Agent;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorBase;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.UsageDaemon;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.dictionary.PersonalRulesContainer;
import com.lanritec.belvarex.engine.infengine.cbi.RuntimeCache;
import com.lanritec.belvarex.engine.pal.LUSnapShot;
import com.lanritec.belvarex.engine.pal.LUStatistic;
import com.lanritec.belvarex.engine.pal.LUStatisticFactory;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.runtime.ApplicationProfiler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.util.HTTPLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Requestor data elements shared by the requestor implementations.
 */

@SuppressWarnings("unchecked")
public abstract class RequestorData extends ClipboardObjectImpl
{
	
	public static final String COPYRIGHT          = "Copyright (c) 2005  Acme Software Corp.";
	public static final String VERSION            = ModuleVersion.register("$Id: RequestorData.java,v 1.59 2007/04/20 14:08:31 devuser Exp $");
	
  /**
   * The class object is cached in requestorDataClass and looked up by name only on first use. A
   * lookup failure is raised as NoClassDefFoundError.
   */
  private static final LogHelper oLog = new LogHelper(RequestorData.requestorDataClass == null ? (RequestorData.requestorDataClass = classForName("com.lanritec.belvarex.engine.context.base.RequestorData")) : RequestorData.requestorDataClass);
	// System locale
    private static final String defaultLocale = Locale.getDefault().toString();
    
    // Default timeout intervals per requestor type, overridable through settings
	
	protected static int gTimeoutAPPLICATION    = 600;   // Applications have long code paths
	protected static int gTimeoutBATCH          = 60;    // Batch requestors
	protected static int gTimeoutBROWSER        = 3600;   // Likely a human interacting with a browser-based screen                                                                           
	protected static int gTimeoutPORTAL         = 3600;  // Likely a human interacting with a portal-based screen
	protected static int gTimeoutOTHER          = 300;   // All other requestor types
	
    // Size of the requestor trace list, used for debugging
    protected static int gTraceListSize         = 50;

	// For trace list, how much data can we store per element
	protected static int gTraceListMaxData      = 256;
	
	
	 // Maximum number of child requestors
	protected static final int gMaxChildren = Settings.getAsInt("services/maxRequestorChildren", 10);
	
	protected static boolean gPRThreadCountAlertEnabled;

    /*
     * Count alert threshold for PRThread resources.
     */ 
    protected static int gPRThreadCountAlertThreshold;
	
    static {
       // The timeouts are read once when the class loads, with a floor of 5 and no practical
       // ceiling. A configured value below 5 is not used as is.
       gTimeoutAPPLICATION  = Settings.getAsInt("timeout/application", gTimeoutAPPLICATION, "APPLICATION timeout interval", 5, Integer.MAX_VALUE);
       gTimeoutBATCH        = Settings.getAsInt("timeout/batch"      , gTimeoutBATCH,       "BATCH timeout interval", 5, Integer.MAX_VALUE);
       gTimeoutBROWSER      = Settings.getAsInt("timeout/browser"    , gTimeoutBROWSER,     "BROWSER timeout interval", 5, Integer.MAX_VALUE);
       gTimeoutPORTAL       = Settings.getAsInt("timeout/portal"     , gTimeoutPORTAL,      "PORTAL timeout interval", 5, Integer.MAX_VALUE);
       gTimeoutOTHER        = Settings.getAsInt("timeout/other"      , gTimeoutOTHER,       "OTHER timeout interval", 5, Integer.MAX_VALUE);
       gTraceListSize       = Settings.getAsInt("trace/requestorlistsize", gTraceListSize, "Requestor Trace list size", 0, 512);
       gTraceListMaxData    = Settings.getAsInt("trace/requestormaxdata", gTraceListMaxData, "Requestor Trace max data per element", 0, 2048);
       
       gPRThreadCountAlertEnabled = Settings.getAsBoolean("alerts/PRThread/count/enabled",true);
       
      // Count alert threshold for PRThread resources, one above the configured value.
       gPRThreadCountAlertThreshold = Settings.getAsInt("alerts/PRThread/count/threshold",5)+1;
    }
	
	protected PRNodeImpl                mNode;             // Owning PRNode
	protected PRRequestorImpl           mThisImpl;         // "me"
	protected PRRequestorBase           mThisBase;         // Implementation property
	protected long                      mThisSequence;     // Generation counter
	/**
	 * The holder's object also serves as the lock for its map, which keeps the requestor's own
	 * monitor free for isDestroyed.
	 */
	private static class InformationHolder {         //
	    protected HashMap mInfo = new HashMap();     // conditionally published
	}                                                // information
	protected Map                       mRequestorPages;   // Pages for the requestor beyond the requestor or main thread.
	protected Map                       mThreads;          // Threads generated from this requestor 
	protected Authentication            mAuthentication;   // The means this requestor is authenticated
	protected Authorization             mAuthorization;    // The means this requestor is authorized for runtime resources
	protected String                    mId;               // Unique ID 
	protected LUStatistic               mPalSnap;          // PAL ruleusage object
	protected String                    mParentRequestorID;// ID of Parent, if this requestor was a fork
	protected long                      mLastAccess;       // When was this requestor last accessed
	protected ReentrantLock             mLock;             //
	protected String                    mTypeName;         // Type ("BATCH", "APP", etc.)
	protected String                    mDiagID;           // User ID for requestor for diagnostics.
	protected String                    mClientIPAddress;  // Requestor IP address
	protected String                    mLastInputForDiag;   // Descriptive label used for diagnostics and usage snapshots
	/**
	 * The value 0 means no delayed discard.
	 */
	protected int                       mDeleteTimeout;    // How long to wait before discarding this requestor (if not 0)
	protected Thread                    mJavaThread;       // Associated Java thread
	protected boolean                   mInterrupted;      // If thread running, has a break been requested by someone
	protected String[]                  mTraceList;        // debug only
	protected int                       mTraceListStart;   // debug only
	protected int                       mTraceListEnd;     // debug only
	protected int                       mTraceListCnt;     // debug only
	protected boolean                   mShortTimeout;     // Used internally to determine if existing requestor object is short-time processing
	protected ClipboardPage             mRequestorPage;    // associated requestor page
	protected long                      mFirstActivityStart = 0L;        // For BATCH, this is the starting time of the first activity in the List
	protected long                      mLastActivityStart = 0L;  // Time at which the last activity started.
	protected String                    mFirstActivityID = "";         // For BATCH, first activity (for dev diagnostics), empty otherwise
	protected String                    mLastActivityID = "";    // String for last activity
	protected String                    mLastActivityStep = "";  // String for last step page (string)
	protected boolean                   mProfileThisRequestor;// Whether this Requestor is being instrumented for performance 
	protected boolean                   mPublicTerminationAllowed; // Whether or not HTTP/XML can terminate this 
	protected boolean                   mIgnoreDBByteGovernor; // Ignore any byte governors for this requestor
	protected PALImpl                   mPAL;                  // PAL instance
	protected LUStatistic               mLUStatistic;          // Requestor's private object for usage tracking
	protected ArrayList                 mReqChildren = null;   // List of batch requestor associated (as children of current)
	protected int                       mRunningStatus = 0;    // Execution status of apps/batch
	protected boolean                   mDestroyed = false;    // Whether this requestor has been destroyed
	protected boolean                   mIsChild = false;      // Whether this requestor is a child requestor
	protected DateFormat                mDBDateFormat;
	/**
	 * This is the default thread name, restored on reuse.
	 */
	protected String                    mLastThreadName = "STANDARD";
	protected int                       mThreadNameSequence = 0;
	protected String                    mUseLocale = defaultLocale; // Which locale (a "xx_YY" string) to use if there is an AppLocale object available 
    protected String                    mStartingActivity = "";      // For BATCH, starting activity (for dev diagnostics), empty otherwise 
	protected final InformationHolder   mInfoHolder = new InformationHolder();
	protected ThreadLocal               mPALEnabled = new ThreadLocal();
	protected PersonalRulesContainer    mPRC;
	protected boolean                   mDeclarativesEnabled;
    protected RuntimeCache              mDeclarativeRuntimeCache; 

	protected boolean                   mSuppressShowMethod = false;
	protected Object                    mPegaAPbean = null;
    protected boolean                   mWasRestoredFromPassivatedData = false;
    protected boolean                   mHadPassivatedThreads = false;
    protected int                       mGlobalLocksHeld = 0;
	protected HTTPLogger                mHTTPLogger = null;
    protected ArrayList                 mSessionIDList = null;
    protected ClipboardPage             mPassivatedStatePage = null;
    // activation timer
    protected Object                    mActivationTimer = null;
    protected HashMap                   mNonInteractiveStreamAttributes = null; // For stream rules which are not attached to an 
														  // interactive requestor

    protected boolean                   mRecalculateHTTPContext = false;
    // Show me Inserts Enabled
    protected boolean                   mShowMeInsertEnabled = false;
    // Show me Properties enables
    protected boolean                   mShowMePropertyEnabled = false;
    // Show me Declaratives Enabled
    protected boolean                   mShowMeDeclarativeEnabled = false;
    // Show me Field Value Enabled
    protected boolean                   mShowMeFieldValueEnabled = false;
    // Assert during Flow activity that no invocations happen for the context of this flow 
    protected boolean                   mAssertFlowNoInvocation = false;
    // Assert during the processing of this request that there will be no outbound invocations
    protected boolean                   mAssertNoInvocation = false;
    // True if this interaction had a commit().
    protected boolean                   mHasDBCommitDuringInteraction = false;
    // Keep track of invocations from this requestor
    protected List                      mInvocationKeys = null;
    // Count of rules modified 
    protected int                       mModifiedRuleCount = 0;

    // Data to be added to the license record
    protected String                    mExtraLicenseData = null;
    
    // Post Data
    protected Map                       mPostedData = null;
    protected String                    mPostedString = null;

    private boolean                     mHasInvocationInInteraction = false;
    
   
	 /**
	  * All access to the published-information map goes through the holder's monitor, because the
	  * map is a plain HashMap read and written by several threads.
	  */
	 protected final PRRequestorImpl.Information getPublishedInfo(String prpcLevel)
    {
	   synchronized (mInfoHolder)
	   {
	      return (PRRequestorImpl.Information) mInfoHolder.mInfo.get(prpcLevel);
	   }
    }
	 
	 protected final void setPublishedInfo(String thisPrpcLevel, PRRequestorImpl.Information info)
    {
       synchronized (mInfoHolder)
       {
          mInfoHolder.mInfo.put(thisPrpcLevel, info);
       }
    }
	 
	 protected final void clearPublishedInfo()
    {
       synchronized (mInfoHolder)
       {
          mInfoHolder.mInfo.clear();
       }
    }
	 
    /**
     * This is synchronized on the requestor itself, so a reader sees a disposal made on another
     * thread. clearForDisposal writes the flag without that lock, so the read gives ordering only
     * against synchronized writers.
     */
    public synchronized boolean isDestroyed()
    {
	   return mDestroyed;
    }

    public final long getLastAccess()
    {
       return mLastAccess;
    }
    
    public final void updateLastAccess()
    {
       // The time is measured in wall-clock milliseconds. Reuse and initialization set it to 0,
       // meaning the requestor has never been accessed.
       mLastAccess = System.currentTimeMillis();
    }
    
    /**
     * Initialize new requestor
     */
    protected final void initNewInstance()
    {
        mActivationTimer = null;
        mAuthentication = null;
        mAuthorization = null;
        mClientIPAddress = null;
        // Each requestor gets its own formatter because SimpleDateFormat is not thread-safe. With
        // the default database time zone set, "20070420T140831.000 GMT" is a possible output.
        mDBDateFormat = new SimpleDateFormat( "yyyyMMdd'T'HHmmss'.'SSS z" );
        mDBDateFormat.setTimeZone(DatabaseImpl.oDefaultTimeZone);
        mDeleteTimeout = 0;
        mDestroyed = false;
        mDiagID = null;
        mExtraLicenseData = null;
        mFirstActivityID = "";
        mFirstActivityStart = 0;
        mGlobalLocksHeld = 0;
        mHadPassivatedThreads = false;
        mHasDBCommitDuringInteraction = false;
        mId = null;
        mIgnoreDBByteGovernor = false;
        mInterrupted = false;
        mInvocationKeys = new ArrayList();
        mIsChild = false;
        mJavaThread = null;
        mLastAccess = 0;
        mLastActivityID = "";
        mLastActivityStart = 0L;
        mLastActivityStep = "";
        mLastInputForDiag = null;
        mLastThreadName = "STANDARD";
        mLock = new ReentrantLock();
        mLUStatistic = null;
        mModifiedRuleCount = 0;
        // The owning node is taken from the environment's node container at initialization and is
        // not changed by reuse. Only disposal clears it.
        mNode = (PRNodeImpl) PREnvironment.getNodeContainer();
        mNonInteractiveStreamAttributes = null;
        mOwnedByThread = false;
        mPAL = null;
        // A fresh ThreadLocal is created, and the value is set only for the initializing thread.
        // Other threads read null until they set their own value.
        mPALEnabled = new ThreadLocal();
        mPALEnabled.set(Boolean.TRUE);
        mPalSnap = null;
        mParentRequestorID = null;
        mPassivatedStatePage = null;
        mPegaAPbean = null;
        mPRC = null;
        mProfileThisRequestor = ApplicationProfiler.isEnabled();
        mPublicTerminationAllowed = true;
        mReqChildren = new ArrayList();
        mRequestorPage = null;
        // The page and thread maps are synchronized wrappers because several threads of the
        // requestor may add to or remove from them.
        mRequestorPages = Collections.synchronizedMap(new HashMap());
        mRunningStatus = 0;
        mSessionIDList = new ArrayList();
        mShortTimeout = false;
        mShowMeDeclarativeEnabled = false;
        mShowMeInsertEnabled = false;
        mShowMePropertyEnabled = false;
        mStartingActivity = "";
        mSuppressShowMethod = false;
        mThisBase = null;
        mThisImpl = null;
        mThisSequence = 0;
        mThreadNameSequence = 0;
        mThreads = Collections.synchronizedMap(new HashMap());
        // The array length comes from trace/requestorlistsize, which is limited to 0 to 512. A
        // size of 0 gives an empty array.
        mTraceList = new String[gTraceListSize];
        mTypeName = null;
        mUseLocale = defaultLocale;
        mWasRestoredFromPassivatedData = false;
    }
    
    /**
     * Re-assign this requestor to another purpose.
     */

    public final void clearForReuse()
    {                  
       
       // Threads and pages are torn down only while the base is still attached. mThisBase is not
       // cleared here, because a reused requestor keeps its base.
       if (mThisBase != null)
       {
          if (mThreads != null)
          {
             // Copy the names first to avoid a ConcurrentModificationException 
             
             Set threadNamesSet = mThreads.keySet();
             // The thread names are copied into an array before the loop because destroyThread can
             // remove entries from mThreads. Iterating the live key set while that happens would
             // throw ConcurrentModificationException.
             String[] threadNames = (String[]) threadNamesSet.toArray( new String[0] );        
             for(int i=0;i<threadNames.length;i++)
             {
                String threadName = threadNames[i];
                
                mThisBase.destroyThread(threadName);
             }
          }
          mThisBase.removeAllPages(null);
       }
       mActivationTimer = null;
       mClientIPAddress = null;
       mDeleteTimeout = 0;
       mDestroyed = false;
       mDiagID = null;
       mExtraLicenseData = null;
       mFirstActivityID = "";
       mFirstActivityStart = 0;
       mGlobalLocksHeld = 0;
       mHadPassivatedThreads = false;
       mHasDBCommitDuringInteraction = false;
       if (mHTTPLogger != null) {
          mHTTPLogger.stopLogging();
          mHTTPLogger = null;
       }
       
       mId = null;
       clearPublishedInfo();
       mIgnoreDBByteGovernor = false;
       mInterrupted = false;
       if( mInvocationKeys != null ) {
          mInvocationKeys.clear();          
       }
       mIsChild = false;
       mJavaThread = null;
       mLastAccess = 0;
       mLastActivityID = "";
       mLastActivityStart = 0L;
       mLastActivityStep = "";
       mLastInputForDiag = null;
       mLastThreadName = "STANDARD";
       if (mLUStatistic != null)
       {
          mLUStatistic.clear();
       }
       mModifiedRuleCount = 0;
       if (mNonInteractiveStreamAttributes != null) {
          mNonInteractiveStreamAttributes.clear();
          mNonInteractiveStreamAttributes = null; 
       }
       mOwnedByThread = false;
       mPAL = null;
       if( mPALEnabled != null ) {
          mPALEnabled.set(Boolean.TRUE);
       }
       if (mPalSnap != null)
       {
          mPalSnap.clear();
       }
       mParentRequestorID = null;
       mPassivatedStatePage = null;
       mPegaAPbean = null;
       mPRC = null;
       // This is reset to false rather than re-read from ApplicationProfiler as initNewInstance
       // does, so a reused requestor is not profiled until something sets the flag again.
       mProfileThisRequestor = false;
       mPublicTerminationAllowed = true;
       // Queued batch tasks for the child requestors are flushed before the list is cleared.
       // Otherwise the agent would still hold tasks for children this requestor no longer tracks.
       if (mReqChildren != null)
       {
          Agent a = Agent.getInstance();
          if (a != null) {
             a.flushBatchRequestorTasks( mReqChildren );
          }
          mReqChildren.clear();
       }
       mRequestorPage = null;
       mRunningStatus = 0;
       if (mSessionIDList != null) {
          mSessionIDList.clear();
       }
       mShortTimeout = false;
       mShowMeInsertEnabled = false;
       mShowMePropertyEnabled = false;
       mShowMeDeclarativeEnabled = false;
       mStartingActivity = "";
       mSuppressShowMethod = false;
       mThisImpl = null;
       // This is incremented rather than reset so that any holder of the previous generation ID is
       // rejected by validateUse after reuse.
       mThisSequence++;
       mThreadNameSequence = 0;
       
       // The trace list is dropped on reuse and not reallocated here. Code that writes to it must
       // allow for null until initNewInstance runs again.
       if (mTraceList != null) {
          mTraceList = null;
       }
       mTypeName = null;
       mUseLocale = defaultLocale;
       mWasRestoredFromPassivatedData = false;
       // All locks are released last, after the fields are reset, so no other requestor can take
       // over these locks while this one is still partly reset.
       if( mThisBase != null && mLock != null ) {
          mThisBase.lockReleaseAll();
       }
    }
    
    /**
     * Completely get rid of this requestor.
     */

    public final void clearForDisposal()
    {  
       try
       {
          if (mThisBase != null) {
             mThisBase.removeAllPages(null);
          }

          mActivationTimer = null;
          mAuthentication = null;

          // The authorization object is cleaned only if one was given to this requestor.
          if (mAuthorization != null) {
             mAuthorization.cleanForDisposal();
          }
          mAuthorization = null;

          mClientIPAddress = null;
          mDBDateFormat = null;
          mDeleteTimeout = 0;
          mDestroyed = false;
          mDiagID = null;
          mExtraLicenseData = null;
          mFirstActivityID = "";
          mFirstActivityStart = 0;
          mGlobalLocksHeld = 0;
          mHadPassivatedThreads = false;
          mHasDBCommitDuringInteraction = false;
          if( mHTTPLogger != null ) {
             mHTTPLogger.stopLogging(); 
             mHTTPLogger = null;
          }          
          // The old ID is kept with a prefix so diagnostics logged during teardown can still
          // identify the requestor. If mId was null, the result is "destroying_null".
          mId = "destroying_" + mId;
          clearPublishedInfo();
          mIgnoreDBByteGovernor = false;
          mInterrupted = false;
          mInvocationKeys = null;
          mIsChild = false;
          mJavaThread = null;
          mLastAccess = 0;
          mLastActivityID = "";
          mLastActivityStart = 0L;
          mLastActivityStep = "";
          mLastInputForDiag = null;
          mLastThreadName = null;
          LUStatisticFactory.release(mLUStatistic);
          mLUStatistic = null;
          mModifiedRuleCount = 0;
          mNode = null;
          if( mNonInteractiveStreamAttributes != null ) {
             mNonInteractiveStreamAttributes.clear();
             mNonInteractiveStreamAttributes = null;
          }
          mOwnedByThread = false;
          mPAL = null;
          mPALEnabled = null;
          LUStatisticFactory.release(mPalSnap);
          mPalSnap = null;
          mParentRequestorID = null;
          mPassivatedStatePage = null;
          mPegaAPbean = null;
          mPRC = null;
          mProfileThisRequestor = false;
          mPublicTerminationAllowed = true;
          if( mReqChildren != null ) {
             Agent a = Agent.getInstance();
             if( a != null ) {
                a.flushBatchRequestorTasks(mReqChildren);
             }
             mReqChildren.clear();
             mReqChildren = null;
          }
          mRequestorPage = null;
          mRequestorPages = null;
          // -1 marks disposal and differs from the 0 that reuse and initialization set.
          mRunningStatus = -1;
          if( mSessionIDList != null ) {
             mSessionIDList.clear();
             mSessionIDList = null;
          }
          mShortTimeout = false;
          mStartingActivity = "";
          mSuppressShowMethod = false;
          mThreadNameSequence = 0;
          mThreads = null;

          if (mTraceList != null)
          {
             mTraceList = null;
          } 
          mTypeName = null;
          mUseLocale = null;
          mWasRestoredFromPassivatedData = false;
          mDestroyed = true;          
          if( mThisBase != null && mLock != null ) {
             mThisBase.lockReleaseAll();
          }          
       } finally {
          // This repeats the assignment above because an exception earlier in the try block would
          // skip it. The requestor must read as destroyed whatever happens.
          mDestroyed = true;
          mThisBase = null;
          mThisImpl = null;
          // Long.MIN_VALUE is set in the finally block, so even a disposal that fails partway
          // leaves a sequence no live caller obtained from a reused requestor.
          mThisSequence = Long.MIN_VALUE;
       }
    }
    /**
     * What serial number am I. A generation ID
     */
    public final long getSequence()
    {
        return mThisSequence;
    }

    /**
     * Throws a StaleRequestorError if the requestor has been destroyed or recycled since the
     * caller obtained the given generation ID.
     * 
     * @param sequence
     *            - generation ID of caller
     */
    public final void validateUse( long sequence )
    {
        // A caller that kept an old sequence number fails here once the requestor is reused or
        // destroyed. Reuse increments the sequence, and disposal sets it to Long.MIN_VALUE and
        // marks the requestor destroyed, so no earlier number can match again.
        if (mDestroyed || mThisSequence != sequence)
            throw new StaleRequestorError( "Requestor has been destroyed or recycled" );

    }
    
    /**
     * Take a usage snapshot, usually for tracking storage areas
     * 
     * @param type
     */
    public final void takeUsageSnapshot(String type)
    {
       takeUsageSnapshot(type, null);
    }

    /**
     * Take a usage snapshot, usually for tracking storage areas
     * 
     * @param type
     */
    public final void takeUsageSnapshot( String type, String sIdentifiedBy)
    {
       // When usage tracking is off, this returns without touching mLUStatistic, so the next
       // snapshot after tracking resumes covers the whole gap.
       if (!UsageDaemon.isUsageTrackingEnabled())
          return;

       LUSnapShot ss = new LUSnapShot();
       LUStatistic newStatistic = mPAL.getLUStatistic();

       // mLUStatistic becomes the difference between the stored statistic and the PAL's current
       // one. That delta is what the snapshot records, before the stored reference is replaced
       // below.
       mLUStatistic.takeDifference(newStatistic);

       ss.setLUStatistics(mLUStatistic);
       // If the collection point is a clearing event, reset the PAL on
       // the current requestor

       if (type.equals("PALCLEAR"))
          newStatistic.clear();

       // The current PAL statistic becomes the baseline for the next delta. After a PALCLEAR it
       // has just been cleared, so the next delta starts from zero.
       mLUStatistic = newStatistic;

       // Fill in the other fields of the snapshot

       try
       {
          String sAppName = null;
          PRThread aThread = this.getThread();

          if (aThread != null)
          {
             ClipboardPage pg = aThread.getThreadPage();

             // When the thread page exists but has no current application, or an empty one, the
             // application is left unset. When there is no thread page, it is set explicitly to
             // null.
             if (pg != null)
             {
                sAppName = pg.getString("pxCurrentApplication");
                if (sAppName != null && !sAppName.equals(""))
                   ss.setApplication(sAppName);
                else
                   sAppName = null;
             }
             else
             {
               ss.setApplication( sAppName );
             }
          }

          ss.setRequestorID(mId);
          ss.setRequestorType(mTypeName);
          ss.setRequestorStart(mRequestorPage.getString("pxRequestorStart"));

          ss.setSnapshotTime(System.currentTimeMillis());
          ss.setSnapshotType(type);
 
          String sysname = ""; 
          String sysnode = ""; 
          String sysnodeID = ""; 
          if (mNode != null)
          {
             sysname = mNode.getSystemName();
             sysnode = mNode.getName();
             sysnodeID = mNode.getNodeUniqueID();
          } 
          ss.setSystemName(sysname);
          ss.setSystemNode(sysnode);
          ss.setSystemNodeID(sysnodeID);
          
          String encodedSL = mThisBase.getEncodedRuleSetList();
          ss.setEncodedRulesets(encodedSL);

          String sCheckOut = mThisBase.hasPersonalRuleset() ? "Y" : "N";
          ss.setCheckOut(sCheckOut);
          ss.setUserIdentifier(mRequestorPage
                   .getString("pyUserIdentifier"));

          // The processing label is recorded only for BATCH and APP requestors. An explicit
          // identifier takes priority over the last diagnostic input.
          if (mTypeName.equals("BATCH") || mTypeName.equals("APP"))
          {
             if (sIdentifiedBy != null)
                ss.setProcLabel(sIdentifiedBy);
             else
                ss.setProcLabel(this.mLastInputForDiag);

          }

          // Send out a snapshot every time
          PRRequestorImpl.gPSHandle.addSnapShot(ss);

          // Use the usage daemon index as a proxy for the snapshot dirty trigger.

          UsageDaemon ud = UsageDaemon.getInstance();
          if (ud != null)
          {
             // The usage daemon's master index is stored on the requestor page as a marker that a
             // snapshot was taken at that index.
             mRequestorPage.putString("pxSnapshotIndex", Integer .toString(ud.getMasterIndex()));
          }

          oLog.debug( "Took Usage Snapshot for "+mId+" on event "+type);
       }
       catch (NullPointerException npe)
       {
          oLog.error("NPE taking snapshot for requestor "+mId,npe);
       }
    }

	/**
	 * The map and string are stored as given, without copying, so later changes by the caller are
	 * visible here.
	 */
	public void setPostData( Map aPostData, String aPostedString ) {
		mPostedData   = aPostData;
		mPostedString = aPostedString;
	}
	
	public Map getPostDataMap( ) {
		return mPostedData;
	}	
	
	public String getPostDataString( ) {
		return mPostedString;
	}		
	
    public boolean isAssertNoInvocation()
    {
       return mAssertNoInvocation;
    }
    
    public void setAssertNoInvocation( boolean aAssertNoInvocation )
    {
       mAssertNoInvocation = aAssertNoInvocation;
    }

    public boolean isAssertFlowNoInvocation()
    {
       return mAssertFlowNoInvocation;
    }
    
    public void setAssertFlowNoInvocation( boolean aAssertNoInvocation )
    {
       mAssertFlowNoInvocation = aAssertNoInvocation;
    }

    public boolean isHasDBCommitDuringInteraction()
    {
		return mHasDBCommitDuringInteraction;
	}
    public void setHasDBCommitDuringInteraction(
			boolean aHasDBCommitDuringInteraction ) {
		this.mHasDBCommitDuringInteraction = aHasDBCommitDuringInteraction;
	}    
	public String getExtraLicenseData() {
		return mExtraLicenseData;
	}
	public void setExtraLicenseData(String aExtraLicenseData) {
		this.mExtraLicenseData = aExtraLicenseData;
	}
	
	public List getInvocationKeys()
	{
	   return mInvocationKeys;
	}

	public int getModifiedRuleCount( )
	{
		return mModifiedRuleCount;
	}
	
	public void clearModifiedRuleCount()
	{
		mModifiedRuleCount = 0;
	}
	/**
	 * The count is reset only by clearModifiedRuleCount, reuse or initialization.
	 */
	public void incrementModifiedRuleCount()
	{
		mModifiedRuleCount++;
	}
	public void setHasInvocationInInteraction(boolean aValue)
	{
		mHasInvocationInInteraction = aValue;
	}
	public boolean isHasInvocationInInteraction()
	{
		return mHasInvocationInInteraction;
	}
	
	static Class requestorDataClass;
	static Class classForName( String className ) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// The checked ClassNotFoundException is converted to an error so that it can be thrown
			// from a static initializer.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
	
}
