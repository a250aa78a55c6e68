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
import com.lanritec.belvarex.engine.pal.LUSnapShot;
import com.lanritec.belvarex.engine.pal.LUStatistic;
import com.lanritec.belvarex.engine.pal.LUStatisticFactory;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.util.HTTPLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base holding the state of a requestor.
 */

public abstract class RequestorData extends ClipboardObjectImpl
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Sample Software Ltd.";
  public static final String VERSION =
    ModuleVersion.register("$Id: RequestorData.java,v 1.35 2006/05/31 21:24:47 jdoe Exp $");
  private static final LogHelper oLog = new LogHelper(RequestorData.class);
  private static final String defaultLocale = Locale.getDefault().toString();

  /**
   * Holds the information placed in a map by setPublishedInfo and cleared by clearPublishedInfo.
   */
  private class InformationHolder
  {
    /**
     * The map is keyed by access group; its values are PRRequestorImpl.Information.
     */
    protected HashMap mInfo;

    InformationHolder()
    {
      mInfo = new HashMap();
    }
  } // inner class InformationHolder

  protected static int gTimeoutAPPLICATION;
  protected static int gTimeoutBATCH;
  protected static int gTimeoutBROWSER;
  protected static int gTimeoutPORTAL;
  protected static int gTimeoutOTHER;
  protected static int gTraceListSize;
  protected static int gRRTraceListSize;
  protected static int gSyncTraceListSize;
  protected static int gTraceListMaxData;
  protected static final int gMaxChildren;

  protected static boolean gPRThreadCountAlertEnabled;
  protected static int gPRThreadCountAlertThreshold;

  protected PRNodeImpl mNode;
  protected PRRequestorImpl mThisImpl;
  protected PRRequestorBase mThisBase;
  protected long mThisSequence;
  protected Map mRequestorPages;
  protected Map mThreads;
  protected Authentication mAuthentication;
  protected Authorization mAuthorization;
  protected String mId;
  protected String mParentRequestorID;
  protected long mLastAccess;  // time(), in milliseconds, of last access
  protected ReentrantLock mLock;
  protected String mTypeName;
  protected String mDiagID;
  protected String mClientIPAddress;
  protected String mLastInputForDiag;
  protected int mDeleteTimeout;
  protected Thread mJavaThread;
  protected boolean mInterrupted;
  protected String[] mTraceList;
  protected int mTraceListStart;
  protected int mTraceListEnd;
  protected List mRRTraceList;
  protected List mSyncTraceList;
  protected boolean mShortTimeout;
  protected ClipboardPage mRequestorPage;
  protected long mFirstActivityStart = 0;
  protected long mLastActivityStart = 0;
  protected String mFirstActivityID = "";
  protected String mLastActivityID = "";
  protected String mLastActivityStep = "";
  protected boolean mPublicTerminationAllowed;
  protected PALImpl mPAL;
  protected LUStatistic mLUStatistic;
  protected ArrayList mReqChildren = null;
  protected int mRunningStatus = 0;
  protected boolean mDestroyed = false;
  protected boolean mIsChild = false;
  protected DateFormat mDBDateFormat;
  protected String mLastThreadName = "STANDARD";
  protected int mThreadNameSequence = 0;
  protected boolean mPersonalRuleSet = false;
  protected String mUseLocale = defaultLocale;
  protected String mStartingActivity = "";
  //
  // Published information, keyed by access group. Access is guarded by synchronizing on mInfoHolder.
  protected final InformationHolder mInfoHolder = new InformationHolder();
  protected ThreadLocal mPALEnabled = new ThreadLocal();
  protected PersonalRulesContainer mPRC;
  protected boolean mDeclarativesEnabled;
  protected boolean mSuppressShowMethod = false;
  protected Object mPegaAPbean = null;
  protected boolean mWasRestoredFromPassivatedData = false;
  protected boolean mHadPassivatedThreads = false;

  protected int mGlobalLocksHeld = 0;

  protected HTTPLogger mHTTPLogger = null;

  protected ArrayList mSessionIDList = null;

  protected ClipboardPage mPassivatedStatePage = null;

  protected Object mActivationTimer = null;

  protected HashMap mNonInteractiveStreamAttributes = null;

  protected boolean mRecalculateHTTPContext = false;

  protected boolean mShowMeInsertEnabled = false;
  protected boolean mShowMePropertyEnabled = false;
  protected boolean mShowMeDeclarativeEnabled = false;

  protected Map mPostedData = null;
  protected String mPostedString = null;

  //-------------------------------------------------------------------------------------------------------------------

  static {
    gTimeoutAPPLICATION = 600;
    gTimeoutBATCH = 60;
    gTimeoutBROWSER = 3600;
    gTimeoutPORTAL = 3600;
    gTimeoutOTHER = 300;

    gTraceListSize = 128;
    gRRTraceListSize = 20;
    // The synchronous trace size has a default of zero and no setting can change it.
    gSyncTraceListSize = 0;
    gTraceListMaxData = 256;

    // Each timeout falls back to the default set above when the setting is absent, and the range
    // passed keeps the result between 5 and Integer.MAX_VALUE; the trace sizes below are limited
    // in the same way to 0..512, 0..100 and 0..2048.
    gTimeoutAPPLICATION = Settings.getAsInt("timeout/application", gTimeoutAPPLICATION, "APPLICATION timeout interval", 5, Integer.MAX_VALUE);
    gTimeoutBATCH = Settings.getAsInt("timeout/batch", gTimeoutBATCH, "BATCH timeout interval", 5, Integer.MAX_VALUE);
    gTimeoutBROWSER = Settings.getAsInt("timeout/browser", gTimeoutBROWSER, "BROWSER timeout interval", 5, Integer.MAX_VALUE);
    gTimeoutPORTAL = Settings.getAsInt("timeout/portal", gTimeoutPORTAL, "PORTAL timeout interval", 5, Integer.MAX_VALUE);
    gTimeoutOTHER = Settings.getAsInt("timeout/other", gTimeoutOTHER, "OTHER timeout interval", 5, Integer.MAX_VALUE);

    gTraceListSize = Settings.getAsInt("trace/requestorlistsize", gTraceListSize, "Requestor Trace list size", 0, 512);
    gRRTraceListSize = Settings.getAsInt("trace/requestorrrlistsize", gRRTraceListSize, "Requestor request/response Trace list size", 0, 100);
    gTraceListMaxData = Settings.getAsInt("trace/requestormaxdata", gTraceListMaxData, "Requestor Trace max data per element", 0, 2048);
    // This limit is read with no range check, unlike the timeouts and trace sizes above, and it is
    // the only one fixed as final.
    gMaxChildren = Settings.getAsInt("services/maxRequestorChildren", 10);
    gPRThreadCountAlertEnabled = Settings.getAsBoolean("alerts/PRThread/count/enabled", true);
    // One is added to the configured count, so with the default of 5 the stored threshold is 6.
    gPRThreadCountAlertThreshold = Settings.getAsInt("alerts/PRThread/count/threshold", 5) + 1;
  }

  /**
   * Returns the information published for the given access group, or null if there is none.
   */
  protected final PRRequestorImpl.Information getPublishedInfo(String aAccessGroup)
  {
    // Each access locks the holder object alone and not the requestor, so publishing info never
    // waits on the requestor monitor.
    synchronized (mInfoHolder) {
      return (PRRequestorImpl.Information) mInfoHolder.mInfo.get(aAccessGroup);
    }
  }

  /**
   * Publishes the information for the given access group.
   */
  protected final void setPublishedInfo(String aAccessGroup, PRRequestorImpl.Information aInfo)
  {
    synchronized (mInfoHolder) {
      mInfoHolder.mInfo.put(aAccessGroup, aInfo);
    }
  }

  /**
   * Completely clear the published information. Only the information holder itself is locked.
   */
  protected final void clearPublishedInfo()
  {
    synchronized (mInfoHolder) {
      mInfoHolder.mInfo.clear();
    }
  }

  /**
   * Synchronized so that readers on other threads see the flag set at disposal; the writers below
   * do not lock.
   */
  public synchronized boolean isDestroyed()
  {
    return mDestroyed;
  }

  /**
   * Our last access so far (either reset or set by updateLastAccess()), in milliseconds,
   * taken from System.currentTimeMillis().
   */
  public final long getLastAccess()
  {
    return mLastAccess;
  }

  /**
   * Update the last access time to 'now'.
   */
  public final void updateLastAccess()
  {
    mLastAccess = System.currentTimeMillis();
  }

  /**
   * Initialize all fields of a new instance to a consistent state.
   * The initialization follows the alphabet, which makes it easy to check for completeness.
   */
  protected final void initNewInstance()
  {
    mActivationTimer = null;
    mAuthentication = null;
    mAuthorization = null;
    mClientIPAddress = null;
    // Each instance gets its own format, because SimpleDateFormat is not safe to share between
    // threads.
    mDBDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS z");
    mDBDateFormat.setTimeZone(DatabaseImpl.oDefaultTimeZone);
    mDeleteTimeout = 0;
    mDestroyed = false;
    mDiagID = null;
    mFirstActivityID = "";
    mFirstActivityStart = 0;
    mGlobalLocksHeld = 0;
    mHadPassivatedThreads = false;
    mId = null;
    mInterrupted = false;
    mIsChild = false;
    mJavaThread = null;
    mLastAccess = 0;
    mLastActivityID = "";
    mLastActivityStart = 0;
    mLastActivityStep = "";
    mLastInputForDiag = null;
    mLastThreadName = "STANDARD";
    mLock = new ReentrantLock();
    mLUStatistic = null;
    mNode = (PRNodeImpl) PREnvironment.getNodeContainer();
    mNonInteractiveStreamAttributes = null;
    mOwnedByThread = false;
    mPAL = null;
    // A fresh ThreadLocal is made, so only the thread running this method sees TRUE; other threads
    // start with an unset value.
    mPALEnabled = new ThreadLocal();
    mPALEnabled.set(Boolean.TRUE);
    mParentRequestorID = null;
    mPassivatedStatePage = null;
    mPegaAPbean = null;
    mPersonalRuleSet = false;
    mPRC = null;
    mPublicTerminationAllowed = true;
    mReqChildren = new ArrayList();
    mRequestorPage = null;
    // Pages and threads are wrapped in synchronized maps, but iterating their views still needs
    // outside locking.
    mRequestorPages = Collections.synchronizedMap(new HashMap());
    mRRTraceList = new LinkedList();
    mRunningStatus = 0;
    mSessionIDList = new ArrayList();
    mShortTimeout = false;
    mShowMeDeclarativeEnabled = false;
    mShowMeInsertEnabled = false;
    mShowMePropertyEnabled = false;
    mStartingActivity = "";
    mSuppressShowMethod = false;
    mSyncTraceList = null;
    mThisBase = null;
    mThisImpl = null;
    mThisSequence = 0;
    mThreadNameSequence = 0;
    mThreads = Collections.synchronizedMap(new HashMap());
    mTraceList = new String[gTraceListSize];
    mTypeName = null;
    mUseLocale = defaultLocale;
    mWasRestoredFromPassivatedData = false;
  }

  /**
   * Clear the contents so the instance can be reused: destroys all threads, removes all pages,
   * resets the fields, advances the sequence and releases all locks.
   */
  public final void clearForReuse()
  {
    // Remove all clipboard pages
    if (mThisBase != null) {
      // Destroy all threads.
      if (mThreads != null) {
        Set threadNamesSet = mThreads.keySet();
        // Copying the thread names to an array first lets destroyThread change mThreads while the
        // loop runs, without disturbing the iteration.
        String[] threadNames = (String[]) threadNamesSet.toArray(new String[0]);
        for (int i = 0; i < threadNames.length; i++) {
          String threadName = threadNames[i];
          mThisBase.destroyThread(threadName);
        }
      }
      // Pages are removed only after every thread is destroyed, and nothing here runs when
      // mThisBase is null, so a requestor without a base keeps its threads and pages untouched.
      mThisBase.removeAllPages(null);
    }
    mActivationTimer = null;
    mClientIPAddress = null;
    mDeleteTimeout = 0;
    mDestroyed = false;
    mDiagID = null;
    mFirstActivityID = "";
    mFirstActivityStart = 0;
    mGlobalLocksHeld = 0;
    mHadPassivatedThreads = false;
    if (mHTTPLogger != null) {
      mHTTPLogger.stopLogging();
      mHTTPLogger = null;
    }
    mId = null;
    clearPublishedInfo();
    mInterrupted = false;
    mIsChild = false;
    mJavaThread = null;
    mLastAccess = 0;
    mLastActivityID = "";
    mLastActivityStart = 0;
    mLastActivityStep = "";
    mLastInputForDiag = null;
    mLastThreadName = "STANDARD";
    if (mLUStatistic != null)
      mLUStatistic.clear();
    if (mNonInteractiveStreamAttributes != null) {
      mNonInteractiveStreamAttributes.clear();
      mNonInteractiveStreamAttributes = null;
    }
    mOwnedByThread = false;
    mPAL = null;
    if (mPALEnabled != null)
      mPALEnabled.set(Boolean.TRUE);
    mParentRequestorID = null;
    mPassivatedStatePage = null;
    mPegaAPbean = null;
    mPersonalRuleSet = false;
    mPRC = null;
    mPublicTerminationAllowed = true;
    if (mReqChildren != null) {
      Agent agent = Agent.getInstance();
      if (agent != null) {
        agent.flushBatchRequestorTasks(mReqChildren);
      }
      mReqChildren.clear();
    }
    mRequestorPage = null;
    if (mRRTraceList != null)
      mRRTraceList.clear();
    mRunningStatus = 0;
    if (mSessionIDList != null)
      mSessionIDList.clear();
    mShortTimeout = false;
    mShowMeInsertEnabled = false;
    mShowMePropertyEnabled = false;
    mShowMeDeclarativeEnabled = false;
    mStartingActivity = "";
    mSuppressShowMethod = false;
    if (mSyncTraceList != null) {
      mSyncTraceList.clear();
    }
    mThisImpl = null;
    // Bumping the sequence makes every value handed out earlier by getSequence stale, so
    // validateUse rejects holders of the recycled instance; mThisBase is kept so the instance can
    // be reused.
    mThisSequence++;
    mThreadNameSequence = 0;
    if (mTraceList != null)
      mTraceList = null;
    mTypeName = null;
    mUseLocale = defaultLocale;
    mWasRestoredFromPassivatedData = false;
    // Release all locks held by this requestor
    if (mThisBase != null && mLock != null)
      mThisBase.lockReleaseAll();
  }

  /**
   * Release the resources of this instance and invalidate it for good.
   */
  public final void clearForDisposal()
  {
    // The finally block marks the instance destroyed, detaches it from its base and impl and sets
    // the sequence to Long.MIN_VALUE even when a step in the try block throws, so validateUse
    // rejects it afterwards.
    try {
      // Remove all clipboard pages
      if (mThisBase != null)
        mThisBase.removeAllPages(null);
      mActivationTimer = null;
      mAuthentication = null;
      // The authorization object is cleaned only if one was given to this requestor.
      if (mAuthorization != null)
        mAuthorization.cleanForDisposal();
      mAuthorization = null;
      mClientIPAddress = null;
      mDBDateFormat = null;
      mDeleteTimeout = 0;
      mDestroyed = false;
      mDiagID = null;
      mFirstActivityID = "";
      mFirstActivityStart = 0;
      mGlobalLocksHeld = 0;
      mHadPassivatedThreads = false;
      if (mHTTPLogger != null) {
        mHTTPLogger.stopLogging();
        mHTTPLogger = null;
      }
      // Mark the ID as being destroyed
      mId = "destroying_" + mId;
      clearPublishedInfo();
      mInterrupted = false;
      mIsChild = false;
      mJavaThread = null;
      mLastAccess = 0;
      mLastActivityID = "";
      mLastActivityStart = 0;
      mLastActivityStep = "";
      mLastInputForDiag = null;
      mLastThreadName = null;
      // The statistic goes back to the factory instead of being cleared as in clearForReuse,
      // because this instance will not be used again.
      LUStatisticFactory.release(mLUStatistic);
      mLUStatistic = null;
      mNode = null;
      if (mNonInteractiveStreamAttributes != null) {
        mNonInteractiveStreamAttributes.clear();
        mNonInteractiveStreamAttributes = null;
      }
      mOwnedByThread = false;
      mPAL = null;
      mPALEnabled = null;
      mParentRequestorID = null;
      mPassivatedStatePage = null;
      mPegaAPbean = null;
      mPersonalRuleSet = false;
      mPRC = null;
      mPublicTerminationAllowed = true;
      if (mReqChildren != null) {
        Agent agent = Agent.getInstance();
        if (agent != null) {
          agent.flushBatchRequestorTasks(mReqChildren);
        }
        mReqChildren.clear();
        mReqChildren = null;
      }
      mRequestorPage = null;
      mRequestorPages = null;
      if (mRRTraceList != null) {
        mRRTraceList.clear();
        mRRTraceList = null;
      }
      // A running status of -1 is set only by disposal; reuse and a new instance both set 0.
      mRunningStatus = -1;
      if (mSessionIDList != null) {
        mSessionIDList.clear();
        mSessionIDList = null;
      }
      mShortTimeout = false;
      mStartingActivity = "";
      mSuppressShowMethod = false;
      if (mSyncTraceList != null) {
        mSyncTraceList.clear();
        mSyncTraceList = null;
      }
      mThreadNameSequence = 0;
      mThreads = null;
      if (mTraceList != null) {
        mTraceList = null;
      }
      mTypeName = null;
      mUseLocale = null;
      mWasRestoredFromPassivatedData = false;
      // Now mark the requestor as destroyed
      mDestroyed = true;
      // Release all locks held by this requestor
      if (mThisBase != null && mLock != null)
        mThisBase.lockReleaseAll();
    }
    finally {
      mDestroyed = true;
      mThisBase = null;
      mThisImpl = null;
      mThisSequence = Long.MIN_VALUE;
    }
  }

  /**
   * Returns the sequence of this instance; it changes whenever the instance is recycled or disposed.
   */
  public final long getSequence()
  {
    return mThisSequence;
  }

  /**
   * Check if we can still use the current instance. If not then throw a StaleRequestorError.
   *
   * @param aSequence is the sequence previously taken from getSequence().
   */
  public final void validateUse(long aSequence)
  {
    // A caller must pass the value it got from getSequence earlier; the check fails after
    // destruction or after any clearForReuse since then.
    if (mDestroyed || mThisSequence != aSequence) {
      throw new StaleRequestorError("Requestor has been destroyed or recycled");
    }
  }

  /**
   * Take a snapshot of the usage information since the last snapshot and remember the current Usage Statistic for the next snapshot.
   *
   * @param aTypeConstant the snapshot type; "PALCLEAR" also clears the current statistic
   */
  public final void takeUsageSnapshot(String aTypeConstant)
  {
    if (!UsageDaemon.isUsageTrackingEnabled())
      return;
    // take difference with our old statistic
    LUSnapShot mSnapShot = new LUSnapShot();
    // This needs mPAL, mLUStatistic and aTypeConstant to be non-null, because these lines come
    // before the try block whose catch only logs NullPointerExceptions.
    LUStatistic mCurrentStatistic = mPAL.getLUStatistic();
    // The stored statistic becomes the difference from the current one and goes into the snapshot;
    // the current statistic then becomes the base, so each snapshot covers only usage since the
    // previous one.
    mLUStatistic.takeDifference(mCurrentStatistic);
    mSnapShot.setLUStatistics(mLUStatistic);
    // A PAL clear also resets the current statistic
    if (aTypeConstant.equals("PALCLEAR"))
      mCurrentStatistic.clear();
    // Remember the current statistic as the base for the next snapshot
    mLUStatistic = mCurrentStatistic;
    try {
      mSnapShot.setRequestorID(mId);
      mSnapShot.setRequestorType(mTypeName);
      mSnapShot.setRequestorStart(mRequestorPage.getString("pxRequestorStart"));
      mSnapShot.setSnapshotTime(System.currentTimeMillis());
      mSnapShot.setSnapshotType(aTypeConstant);
      // Get system name and system node from the node entry. NPE protect
      String sysname = "";
      String sysnode = "";
      if (mNode != null) {
        sysname = mNode.getSystemName();
        sysnode = mNode.getName();
      }
      mSnapShot.setSystemName(sysname);
      mSnapShot.setSystemNode(sysnode);
      mSnapShot.setUserIdentifier(mRequestorPage.getString("pyUserIdentifier"));
      PRRequestorImpl.gPSHandle.addSnapShot(mSnapShot);
      UsageDaemon ud = UsageDaemon.getInstance();
      if (ud != null)
        mRequestorPage.putString("pxSnapshotIndex", Integer.toString(ud.getMasterIndex()));
      oLog.debug("Took Usage Snapshot for " + mId + " on event " + aTypeConstant);
    }
    catch (NullPointerException npe) {
      oLog.error("NPE taking snapshot for requestor " + mId, npe);
    }
  }

  /**
   * Store the posted data, both as a map and as the posted string.
   */
  public void setPostData(Map aPostData, String aPostedString)
  {
    mPostedData = aPostData;
    mPostedString = aPostedString;
  }

  /**
   * Return the map with the posted data, if available.
   *
   * @return a map with the data, or null if no such map is available.
   */
  public Map getPostDataMap()
  {
    return mPostedData;
  }

  /**
   * Return the String with the POST data, if available.
   *
   * @return the posted data in string form, or null, if no such data is available.
   */
  public String getPostDataString()
  {
    return mPostedString;
  }
}
