/*
 * Holds the state the session layer keeps for one requestor: identity, timeouts, locks, the thread
 * map, CSRF tokens, browser fingerprint, URL encryption keys, query-parameter and stream
 * registrars, posted form data, HTTP headers and many flags. initNewInstance fills the fields for
 * a new use, clearForReuse resets them and raises the sequence number so the object can be handed
 * out again, and clearForDisposal releases them and marks the object destroyed. Holders capture
 * getSequence and call validateUse to detect that the object was recycled in between. Timeout and
 * limit defaults are read once from settings at class load.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.google.gson.Gson;
import edu.emory.mathcs.backport.java.util.Arrays;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrap;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.ConcurrentHashMapWithNullSupport;
import com.lanritec.belvarex.session.external.InteractionRequestor;
import com.lanritec.belvarex.session.external.async.IAgent;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.internal.async.Agent;
import com.lanritec.belvarex.session.internal.authorization.SessionAuthorization;
import com.lanritec.belvarex.session.internal.engineinterface.service.ServiceHeartBeatManager;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRRequestorBase;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.SharedStreamChangeTracker;
import com.lanritec.belvarex.session.internal.mgmt.util.ThreadEventProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Abstract base for concrete requestor classes. Both reset methods here call the superclass's
 * clearForReuse or cleanForDisposal as their final step, after this class's own fields are reset.
 */
public abstract class RequestorData extends AbstractPageDirectory
{

static public final com.lanritec.belvarex.priv.LogHelper mtLog = new com.lanritec.belvarex.priv.LogHelper("MultiThreadLogger" );

private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: RequestorData.java 205507 2016-07-27 11:31:42Z SaiNukala $");

/**
 * Separate logger keyed on the registrar class, used for the debug trace when a query string is
 * looked up in associate requestors.
 */
static private final com.lanritec.belvarex.priv.LogHelper oLogURLTampering = new com.lanritec.belvarex.priv.LogHelper(com.lanritec.belvarex.session.security.urltamp.PartitionedQueryParamRegistrar.class);
/**
 * constant indicating that it's time to create new redux pages
 */
private static final char YES = 'y'; // NEVER change!

/**
 * constant indicating that it's time to create new legacy pages
 */
private static final char NO = 'n'; // NEVER change!

/**
 * The value of mCreateReduxPage before it has been determined.
 */
private static final char UNDEFINED = 'u'; // NEVER change!

/**
 * Access threshold as time in ms for previous access auto updating.
 */
private static final long ACCESS_THRESHOLD = 1000;

/**
 * Whether requestor locks use fair ordering
 */
public static final boolean gUseFairLock = PRBootstrap.getJavaVersion() < 5 || PRBootstrap.getLoaderRepositoryNames() == null || PRBootstrap.getLoaderRepositoryNames().isEmpty();



/**
 * Origin Node ID from which this Requestor got initialized from.
 */
protected volatile String mOriginatingNode = "";
/**
 * Flag to indicate whether requestor has originated from a quiesced node
 */
protected volatile boolean mFromQuiescedNode = false;

/**
 * The five per-module state objects from here to mDeployRequestorState are cleared together by
 * clearForReuse, and cleared then nulled by clearForDisposal. This class never creates them, so
 * they must be assigned before either reset runs.
 */
protected com.lanritec.belvarex.data.external.PRDataRequestorState mDBRequestorState; // begin RequestorState section
protected com.lanritec.belvarex.generation.external.PRGenRequestorState mGenRequestorState;
protected com.lanritec.belvarex.exec.external.PRExecRequestorState mExecRequestorState;
protected com.lanritec.belvarex.monitor.external.PRMonRequestorState mMonRequestorState;
protected com.lanritec.belvarex.deploy.external.PRDeployRequestorState mDeployRequestorState; // end RequestorState section

protected volatile String recoverableRequestorID = null;

/**
 * the JSON Web token for authenticated operator
 */
protected com.lanritec.belvarex.session.external.mgmt.JSONWebToken JSONWebToken;


/**
 * flag indicating that there is a need to run the activity after node crash.
 */
private volatile boolean mRequiresSpecialProcessingForNodeCrash = false;
/**
 * flag indicating that the requestor has already processed the node crash activity.
 */
private volatile boolean mIsNodeCrashActivityRun = false;

private volatile boolean isMobile;

/**
 * Created only by initNewInstance and nulled on disposal; the map type follows
 * mMultiThreadRequestor, a concurrent null-tolerant map for multi-thread requestors and a HashMap
 * otherwise.
 */
@Deprecated
protected Map<String, com.lanritec.belvarex.session.internal.mgmt.base.RequestorPageDir.ThreadFamilyDirectory> mThreadFamilyDirectories;

/**
 * Count per thread family name, kept by incrementThreadFamilyConsumerCount and
 * decrementThreadFamilyConsumerCount; an entry is removed rather than stored as zero, so a missing
 * key means a count of zero.
 */
@Deprecated
protected Map<String, Integer> mThreadFamilyConsumerCounts;

protected String mBrowserFingerprint;

/**
 * Raw map of CSRF key to token; values are cast to String when read, so only strings may be put
 * here. Cleared on reuse and nulled on disposal.
 */
protected Map mCSRFTokens;

/**
 * Scope id to key bytes. Unlike the other per-requestor maps it is a concurrent map in both
 * branches of initNewInstance; getOrCreateURLEncryptionKey fills it through computeIfAbsent.
 */
protected Map<String, byte[]> mURLEncryptionKeys;
protected com.lanritec.belvarex.session.internal.mgmt.base.urltamp.StreamRegistrar streamRegistrar;
protected volatile String mPushServerCSRFToken;

protected com.lanritec.belvarex.session.security.urltamp.PartitionedQueryParamRegistrar mQueryParamRegistrar;

protected volatile boolean mIsBrowserDisconnected = false;

/**
 * Keyed by post-data id. In this class entries leave only through clearPostData or when the whole
 * map is nulled on disposal; clearForReuse leaves it untouched.
 */
protected Map<String, PostedDataMap> mPostedDataMap; // Contains map of posted data with postDataId as the key

/**
 * Starts as NOT_INITIALIZED and both clearForReuse and clearForDisposal put it back to that value,
 * so each new use of the object begins without a chosen validation mode.
 */
private com.lanritec.belvarex.session.external.mgmt.IPRRequestor.URLTamValidationMode urlTamValidationMode = com.lanritec.belvarex.session.external.mgmt.IPRRequestor.URLTamValidationMode.NOT_INITIALIZED;

private boolean secureFeaturesForURLTampering = false;
protected com.lanritec.belvarex.session.internal.mgmt.base.ActionRequestRegistrarContainer mActionRequestRegistrarContainer;

/**
 * Snapshot of one posted form: the parameter map is copied into a new HashMap when it is built, so
 * later changes to the caller's map are not seen, while the values themselves are shared.
 */
private class PostedDataMap {

    protected Map mPostedData = null;
    protected String mPostedString = null;

    /**
     * A null aPostData makes putAll throw NullPointerException, so setPostData needs a non-null
     * map even though it checks only the id.
     */
    protected PostedDataMap(Map aPostedData, String aPostedString){
    mPostedData = new HashMap();
    mPostedData.putAll(aPostedData);
    mPostedString = aPostedString;
    }

}; // PostedDataMap class

/**
 * flag indicating if browser instance must receive new http context after interaction
 */
protected boolean mRecalculateHTTPContext = false;

protected boolean mAssertFlowNoInvocation = false;

protected boolean mAssertNoInvocation = false;

protected boolean mHasDBCommitDuringInteraction = false;

/**
 * list of rules that were upserted during the last interaction
 */
protected List mInvocationKeys = null;

/**
 * count of rules that were modified since the last savepoint
 */
protected int mModifiedRuleCount = 0;

protected Map mRecentsToBeSaved;

protected List mRecentsToBeDeleted;

protected com.lanritec.belvarex.session.external.mgmt.IPageChangeTracker mPageChangeTracker;

protected RequestorPageDir.RequestorDPPruner mRequestorDPPruningListener;

protected DataPageAccessListener mDataPageAccessListener = null;

protected Set<String> mDataPageAccessListeningThreads = null;

/**
 * Tri-state cache of the redux-page decision: UNDEFINED until shouldCreateReduxPage or
 * setCreateReduxPageFlag resolves it to YES or NO; both reset methods return it to UNDEFINED.
 */
protected char mCreateReduxPage = UNDEFINED;

protected boolean enableReadOnlyDataPagesCaching = false;

/**
 * default timeout interval for timing out a application type requestor
 */
static protected int gTimeoutAPPLICATION = 600;

/**
 * default timeout interval for timing out a batch type requestor
 */
static protected int gTimeoutBATCH = 60;

/**
 * default timeout interval for timing out a browser type requestor
 */
static protected int gTimeoutBROWSER = 3600;

/**
 * default timeout interval for timing out a thread in a requestor
 */
static protected int gTimeoutTHREAD = gTimeoutBROWSER;

/**
 * default timeout interval for timing out an unrequested page in a requestor
 */
static protected int gTimeoutPAGE = 1800;

/**
 * default timeout interval for timing out a portal type requestor
 */
static protected int gTimeoutPORTAL = gTimeoutBROWSER;

/**
 * default timeout interval for timing out undefined type requestor
 */
static protected int gTimeoutOTHER = 300;

/**
 * Final and assigned only in the static initializer from services/maxRequestorChildren, defaulting
 * to 10; getMaxChildren exposes it.
 */
static protected final int gMaxChildren;

/**
 * Both alert settings are read once at class load; the stored threshold is the configured value
 * plus one, so the default setting of 20 is held as 21.
 */
static protected boolean gPRThreadCountAlertEnabled;
static protected int gPRThreadCountAlertThreshold;



/** PUBLISHED INFO **/

private class InformationHolder
{

protected InformationHolder()
{
}

/**
 * Access group to InformationSnapshot; every read and write happens while holding the monitor of
 * the enclosing mInfoHolder.
 */
protected Map mInfo = new HashMap();

} // InformationHolder class

protected final void clearPublishedInfo()
{
// Locking mInfoHolder, the same object publishInformation and getPublishedInformation lock, keeps
// the clear from interleaving with a publish that has stored only one of its two keys.
synchronized (mInfoHolder)
{
mInfoHolder.mInfo.clear();
}
}

public final com.lanritec.belvarex.session.external.authorization.InformationSnapshot getPublishedInformation(String aAccessGroup)
{
// Returns null when nothing was published under aAccessGroup. The lookup is by exact key, and each
// snapshot is stored under both its getAccessGroup and getAccessGroupUC values, so either one
// finds it.
com.lanritec.belvarex.session.external.authorization.InformationSnapshot lrResult;
synchronized (mInfoHolder)
{
lrResult = (com.lanritec.belvarex.session.external.authorization.InformationSnapshot) mInfoHolder.mInfo.get(aAccessGroup);
}
return lrResult;
}


/**
 * Builds a new snapshot from aThread and stores it under both getAccessGroup() and
 * getAccessGroupUC() in one synchronized block, so a reader never sees one key updated without the
 * other; an older snapshot under the same key is replaced.
 */
public final void publishInformation(com.lanritec.belvarex.session.external.mgmt.IPRThread aThread)
{
com.lanritec.belvarex.session.internal.authorization.InformationSnapshotImpl isRef = new com.lanritec.belvarex.session.internal.authorization.InformationSnapshotImpl(aThread);
synchronized (mInfoHolder)
{
mInfoHolder.mInfo.put(isRef.getAccessGroup(),isRef);
mInfoHolder.mInfo.put(isRef.getAccessGroupUC(),isRef);
}
}

/** END PUBLISHED INFO **/

public boolean isDestroyed()
{
return mDestroyed;
}

public final long getLastAccess()
{
return mLastAccess;
}

/**
 * Keeps mPreviousAccess as the access before the current burst of activity. On the first call both
 * fields are 0, so both become now. Later, if more than ACCESS_THRESHOLD (1000 ms) has passed
 * since mLastAccess, the old mLastAccess moves into mPreviousAccess: last 10,000 and now 11,500
 * gives previous 10,000 and last 11,500, while now 10,600 only moves last to 10,600. If exactly
 * one field is 0, the else branch sets previous to now.
 */
public final void updateLastAccess()
{
long currentTimeMillis = System.currentTimeMillis();
if (mPreviousAccess != 0 && mLastAccess != 0)
{
if (currentTimeMillis - mLastAccess > ACCESS_THRESHOLD)
{
setPreviousAccess(mLastAccess);
}
}
else
{
setPreviousAccess(currentTimeMillis);
}
mLastAccess = currentTimeMillis;
}

public final long getPreviousAccess()
{
return mPreviousAccess;
}

public final void setPreviousAccess(long accessTimestamp)
{
mPreviousAccess = accessTimestamp;
}

/**
 * Read-write lock type for mLock, mPALLock and mReqSharedPagesLock; fairness comes from
 * gUseFairLock when initNewInstance creates them.
 */
public static class RequestorLock extends ReentrantReadWriteLock
{
private static final long serialVersionUID = 1L;

public RequestorLock(boolean fair)
{
super(fair);
}

/**
 * ReentrantReadWriteLock.getOwner is protected; overriding it as public lets code outside the lock
 * see which thread holds the write lock, or null when none does.
 */
@Override
public Thread getOwner()
{
return super.getOwner();
}
}

protected long mFirstActivityStart = 0;
protected long mLastActivityStart = 0;
/**
 * Fixed two-slot arrays that are final and reused; setFirstActivityID and setLastActivityID copy
 * into them, and the reset methods refill both slots with "".
 */
protected final String[] mFirstActivityID = new String[2];
protected final String[] mLastActivityID = new String[2];
protected String mLastActivityStep = "";

protected boolean mStatelessAppReqRet;
protected com.lanritec.belvarex.monitor.eventlogger.MethodExecutionTraceController mMethodExecutionTraceController;

/**
 * flag indicating if public termination is allowed
 */
protected volatile boolean mPublicTerminationAllowed;

protected List mReqChildren = null;

protected List mAsyncThreadTaks = null;

protected Object mReqChildForEngine = null;

protected boolean mReqChildForEngineReserved = false;

/**
 * tells if requestor is running or not
 */
protected volatile int mRunningStatus = 0;

/**
 * is the requestor destroyed
 */
protected volatile boolean mDestroyed = false;

/**
 * is the requestor a child of another requestor
 */
protected volatile boolean mIsChild = false;

/**
 * name of the last thread to run on the requestor
 */
protected volatile String mLastThreadName = "STANDARD";

protected int mThreadNameSequence = 0;

protected volatile com.lanritec.belvarex.exec.external.basic.UserSpecializations mSpecializations = com.lanritec.belvarex.common.PREngineProvider.getExec().getDefaultSpecializations();

protected volatile String mStartingActivity = "";

/**
 * Final, so every synchronized block on it uses the same monitor for the whole life of the object,
 * across reuse and disposal.
 */
protected final InformationHolder mInfoHolder = new InformationHolder();

protected Object mPegaAPbean = null;

protected volatile boolean mWasRestoredFromPassivatedData = false;

protected volatile boolean mWasRecreated = false;

protected volatile boolean mHadPassivatedThreads = false;

protected List mSessionIDList = null;

protected com.lanritec.belvarex.pub.clipboard.ClipboardPage mPassivatedStatePage = null;

/**
 * Stores the timer for Cache and Index activation - stored here temporarily
 */
protected Object mActivationTimer = null;

private boolean mHasInvocationInInteraction = false;

protected volatile boolean mIsAgent = false;

protected volatile boolean mIsFlowDebuggerEnabled = false;

protected volatile boolean mIsShowMeValidationEnabled = false;

protected volatile boolean mKeepAfterBorrow = false;

protected String mServicePackagePoolName = null;

protected volatile com.lanritec.belvarex.session.external.mgmt.IPRRequestor.RequestorState mState = null;

//Http context

protected Map mHTTPHeaders = null;

protected List mHTTPHeaderNames = null;  // cached header names

/**
 * Tenant this requestor belongs to.
 */
protected volatile com.lanritec.belvarex.exec.external.util.TenantIdentifier mTenantID = com.lanritec.belvarex.exec.external.util.TenantIdentifier.oDefaultShared;

/**
 * Last value handed out by currentTimeUnique; clearForReuse does not reset it, so values keep
 * increasing across reuses of the same object.
 */
private long mLastUniqueTime = 0;
/**
 *
 * @return ObfuscationKey
 */
public String getmGlobalObfuscationKey() {
    return mGlobalObfuscationKey;
}

/**
 * sets global ObfuscationKey
 * @param mGlobalObfuscationKey
 */
public void setmGlobalObfuscationKey(String mGlobalObfuscationKey) {
    this.mGlobalObfuscationKey = mGlobalObfuscationKey;
}

protected volatile String mObfuscationKey = null;

/**
 * Stores the global ObfuscationKey
 */
protected volatile String mGlobalObfuscationKey = null;

protected Object mPassivationStats;

protected ThreadEventProcessor threadEvent;

protected boolean mMultiThreadRequestor;

protected String mResponseThread;

protected Map mQueryMap;

//Shared Stream related changes start

protected SharedStreamChangeTracker mStreamChangeTrackerInfo = null;

//Shared Stream related changes end

protected Object mAuthInitLock = new Object();

/**
 * These four counters are created in initNewInstance, set to 0 on reuse and nulled at the end of
 * disposal, so their accessors work only between initNewInstance and clearForDisposal.
 */
protected AtomicInteger mAlertSessionCount;

protected AtomicInteger mAlertSessionReported;

protected AtomicInteger mSnapshotIndex;

protected AtomicInteger mServiceRequestorCount;

protected Map<String, com.lanritec.belvarex.session.external.serverpush.SubscriptionData> mRequestorSubscriptions;

protected boolean mIsQuiesceAdmin = false;

private String mQueryStringForRedirect;

private String mTracerKeyFromParent;

private Map mTracerSettingsFromParent;

private com.lanritec.belvarex.session.external.associaterequestor.ConfigData mConfigData;

protected String mMainRequestorId;

protected String mMainRequestorThreadName;

private String mHashOfConfigUsed;

protected com.lanritec.belvarex.session.external.associaterequestor.PassivationBlocker mPassivationBlocker;
/**
 * Static, so the cached setting is shared by every requestor loaded by this class loader; together
 * with isDSSForCachingReadOnlyDataPagesCached it is filled on the first call to
 * getDSSForCachingReadOnlyDataPages.
 */
private static boolean cacheReadOnlyDataPages = true;

private static boolean isDSSForCachingReadOnlyDataPagesCached = false;

/**
 * Each timeout is read with a minimum of 5 and a maximum of Integer.MAX_VALUE. Static initializers
 * run in textual order, so the portal default here is the value copied from gTimeoutBROWSER at its
 * declaration (3600), not the configured browser timeout.
 */
static
{
gTimeoutAPPLICATION = com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getAsInt("timeout/application", gTimeoutAPPLICATION, "APPLICATION timeout interval", 5, Integer.MAX_VALUE);
gTimeoutBATCH = com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getAsInt("timeout/batch", gTimeoutBATCH, "BATCH timeout interval", 5, Integer.MAX_VALUE);
gTimeoutBROWSER = com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getAsInt("timeout/browser", gTimeoutBROWSER, "BROWSER timeout interval", 5, Integer.MAX_VALUE);
// The thread default is half the browser timeout just read, not the declared initial value: a
// browser timeout of 3600 gives a thread default of 1800.
gTimeoutTHREAD = com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getAsInt("timeout/thread", gTimeoutBROWSER / 2, "THREAD timeout interval", 5, Integer.MAX_VALUE);
// The page default chains from the thread timeout just read: with the defaults above, 1800 halves
// to 900.
gTimeoutPAGE = com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getAsInt("timeout/page", gTimeoutTHREAD / 2, "PAGE timeout interval", 5, Integer.MAX_VALUE);
gTimeoutPORTAL = com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getAsInt("timeout/portal", gTimeoutPORTAL, "PORTAL timeout interval", 5, Integer.MAX_VALUE);
gTimeoutOTHER = com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getAsInt("timeout/other", gTimeoutOTHER, "OTHER timeout interval", 5, Integer.MAX_VALUE);

gMaxChildren = com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getAsInt("services/maxRequestorChildren", 10);
gPRThreadCountAlertEnabled= com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getAsBoolean("alerts/PRThread/count/enabled", true);
gPRThreadCountAlertThreshold= com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getAsInt("alerts/PRThread/count/threshold", 20) + 1;
}


protected PRNodeImpl mNode; // the node which "owns" this requestor

protected PRRequestorBase mThisBase;

/**
 * Generation number of this object: clearForReuse adds one and clearForDisposal sets
 * Long.MIN_VALUE, so a value captured with getSequence matches only while the same use lasts;
 * validateUse compares against it.
 */
protected long mThisSequence;


/**
 * A concurrent null-tolerant map in both single- and multi-thread setups; clearForReuse destroys
 * each registered thread through mThisBase, and clearForDisposal nulls the map.
 */
protected Map<String, PRThreadImpl> mThreads;



protected IAuthentication mAuthentication;

protected SessionAuthorization mSessionAuthorization;

protected String mId;

protected String mCorrelationId;

protected volatile String mParentRequestorID;

protected volatile long mPreviousAccess;

protected volatile long mLastAccess;

/**
 * locking on the whole Requestor
 */
protected RequestorLock mLock;

protected RequestorLock mReqSharedPagesLock;

protected RequestorLock mPALLock;

protected String mTypeName;

protected boolean mIsBatchType;

protected String mDiagID;

protected String mClientIPAddress;

protected volatile String mLastInputForDiag;

protected volatile int mDeleteTimeout;

protected volatile int mThreadTimeout;

protected volatile int mPageTimeout;

protected volatile Thread mJavaThread;

protected volatile boolean mInterrupted;

/**
 * string[][] used to keep track of requestor traces
 */
protected String[][] mTraceList;

/**
 * the other 3 values are internal, to mTraceList
 */
protected int mTraceListStart, mTraceListEnd;

protected int mTraceListCnt;

/**
 * flag indicating if the timeout interval is user defined or defult one
 */
protected volatile boolean mShortTimeout;

protected String uniqueSessionId = null;

/**
 * The access group for the thread involved in this request
 */
protected transient String accessGroup;


/**
 * Puts the object into the CREATED state for a new use. isSync selects the multi-thread layout:
 * concurrent null-tolerant maps and a PageChangeTracker are created only when it is true, plain
 * HashMaps and no tracker otherwise. New locks, trace slots, counters and a ThreadEventProcessor
 * are created, and the owning node is looked up so mOriginatingNode starts as that node's id. It
 * must run before either reset method, which dereference many of these objects without null
 * checks.
 */
protected final void initNewInstance(boolean isSync)
{

mMultiThreadRequestor = isSync;

mActivationTimer = null;

mAuthentication = null;

mSessionAuthorization = null;

mClientIPAddress = null;

mDeleteTimeout = 0;
mThreadTimeout = 0;
mPageTimeout = 0;

mDestroyed = false;

mDiagID = null;

Arrays.fill(mFirstActivityID, "");
mFirstActivityStart = 0;

mHadPassivatedThreads = false;

mId = null;

mCorrelationId = null;

mInterrupted = false;

mIsChild = false;

mJavaThread = null;

mKeepAfterBorrow = false;

mLastAccess = 0;

mPreviousAccess = 0;

Arrays.fill(mLastActivityID, "");
mLastActivityStart = 0;
mLastActivityStep = "";

mLastInputForDiag = null;

mLastThreadName = "STANDARD";

// Each call creates new lock objects, so no hold count from earlier lock objects carries over to
// these.
mLock = new RequestorLock(gUseFairLock);

mPALLock = new RequestorLock(gUseFairLock);

mReqSharedPagesLock = new RequestorLock(gUseFairLock);

// The cast requires the session's node container to be a PRNodeImpl; any other type fails here
// with ClassCastException.
mNode = (PRNodeImpl) com.lanritec.belvarex.common.PREngineProvider.getSession().getNodeContainer();

mOriginatingNode = mNode.getNodeUniqueID();

mParentRequestorID = null;

mPassivatedStatePage = null;

mPegaAPbean = null;

mPublicTerminationAllowed = true;

mReqChildren = new ArrayList();

mAsyncThreadTaks = new ArrayList();

mReqChildForEngine = null;

// mPageChangeTracker is assigned only in this branch, and clearForReuse and clearForDisposal touch
// it only when mMultiThreadRequestor is true.
if(mMultiThreadRequestor)
{
mThreadFamilyDirectories = new ConcurrentHashMapWithNullSupport();
mThreadFamilyConsumerCounts = new ConcurrentHashMapWithNullSupport();
mCSRFTokens = new ConcurrentHashMapWithNullSupport();
mURLEncryptionKeys = new ConcurrentHashMapWithNullSupport<>();
streamRegistrar = new com.lanritec.belvarex.session.internal.mgmt.base.urltamp.StreamRegistrar();
mQueryParamRegistrar = com.lanritec.platform.modules.PRModulesProvider.get().getWeb().getWebSecurity().getPartitionedQueryParamRegistrar();
mPostedDataMap = new ConcurrentHashMapWithNullSupport();
mPageChangeTracker = new PageChangeTracker();
}
else
{
mThreadFamilyDirectories = new HashMap();
mThreadFamilyConsumerCounts = new HashMap();
mCSRFTokens = new HashMap();
// The single-thread branch still uses a ConcurrentHashMap for URL keys; streamRegistrar and
// mQueryParamRegistrar are set up the same way in both branches.
mURLEncryptionKeys = new ConcurrentHashMap<>();
streamRegistrar = new com.lanritec.belvarex.session.internal.mgmt.base.urltamp.StreamRegistrar();
mQueryParamRegistrar = com.lanritec.platform.modules.PRModulesProvider.get().getWeb().getWebSecurity().getPartitionedQueryParamRegistrar();
mPostedDataMap = new HashMap();
}
mPushServerCSRFToken = null;

mThreads = new ConcurrentHashMapWithNullSupport();

mRunningStatus = 0;

mServicePackagePoolName = null;

mSessionIDList = new ArrayList();

mShortTimeout = false;

mStartingActivity = "";

mThisBase = null;
mThisImpl = null;

mThisSequence = 0;

mThreadNameSequence = 0;

mModifiedRuleCount = 0;

// Each of the gTraceListSize trace entries gets its own two-element array.
mTraceList = new String[InteractionRequestor.gTraceListSize][];
for (int i = 0; i < InteractionRequestor.gTraceListSize; i++)
{
mTraceList[i] = new String[2];
}

mMethodExecutionTraceController = null;

mTypeName = null;
mIsBatchType = false;

mSpecializations = com.lanritec.belvarex.common.PREngineProvider.getExec().getDefaultSpecializations();

mWasRestoredFromPassivatedData = false;

mWasRecreated = false;

mIsAgent = false;

mState = com.lanritec.belvarex.session.external.mgmt.IPRRequestor.RequestorState.CREATED;
mObfuscationKey = null;

mActionRequestRegistrarContainer = null;

mStreamChangeTrackerInfo = new SharedStreamChangeTracker();

threadEvent = new ThreadEventProcessor();
mInvocationKeys = new ArrayList();
mAlertSessionCount = new AtomicInteger();
mAlertSessionReported = new AtomicInteger();
mSnapshotIndex = new AtomicInteger();
mServiceRequestorCount = new AtomicInteger();

mStatelessAppReqRet = false;
mPassivationBlocker = com.lanritec.platform.modules.PRModulesProvider.get().getWeb().getPassivationBlocker();
}

/**
 * Resets the object so it can be handed out again. Registrations keyed by mId (rule watch, async
 * services, heartbeat) are removed first, while mId still holds the real id; registered threads
 * are destroyed before all pages are removed; children and async tasks go to the agent before
 * their lists are cleared; held locks are released; mThisSequence is incremented so stale holders
 * fail validateUse; the superclass is cleared last. mThisBase, mNode and the collections stay in
 * place for the next use.
 */
@Override
public final void clearForReuse()
{
com.lanritec.belvarex.common.PREngineProvider.getMon().getTracerAPI().terminateRuleWatch(mId);
IAsyncServicesManager asm = com.lanritec.belvarex.common.PREngineProvider.getExec().getAsyncServicesManager();
if (asm!=null)
asm.removeServices(mId);
ServiceHeartBeatManager.getInstance().unregisterRequestor(mId);
//Reset the page change tracker
if (mMultiThreadRequestor)
{
mPageChangeTracker.clearForReuse();
}

// Thread destruction and page removal both go through mThisBase; when it is null both steps are
// skipped.
if (mThisBase != null)
{
if (mThreads != null)
{
// Destroy each thread that is still registered
Set threadNamesSet = mThreads.keySet();
// Copies the names to an array first, so the loop does not walk the live key set while threads are
// destroyed and the map may change; the null check skips names whose entry is already gone.
String[] threadNames = (String[]) threadNamesSet.toArray(new String[0]);
for (int i = 0; i < threadNames.length; i++)
{
String threadName = threadNames[i];
if( mThreads.get( threadName ) != null  )
mThisBase.destroyThread(threadName);
}
}

mThisBase.removeAllPages(null);
}

mActivationTimer = null;

mSessionAuthorization.dispose();
mSessionAuthorization = null;

mClientIPAddress = null;

mDeleteTimeout = 0;
mThreadTimeout = 0;
mPageTimeout = 0;

mDestroyed = false;

mDiagID = null;

Arrays.fill(mFirstActivityID, "");
mFirstActivityStart = 0;

mHadPassivatedThreads = false;

if (mInvocationKeys != null)
{
mInvocationKeys.clear();
}

mHasDBCommitDuringInteraction = false;

mId = null;

mCorrelationId = null;

clearPublishedInfo();

mInterrupted = false;

mIsChild = false;

mJavaThread = null;

mKeepAfterBorrow = false;

mLastAccess = 0;

mPreviousAccess = 0;

Arrays.fill(mLastActivityID, "");
mLastActivityStart = 0;
mLastActivityStep = "";

mLastInputForDiag = null;

mLastThreadName = "STANDARD";

mParentRequestorID = null;

mPassivatedStatePage = null;

mPegaAPbean = null;

mPublicTerminationAllowed = true;

/**
 * put children to the pool
 */
if (mReqChildren != null)
{
// Children go to the agent's flushBatchRequestorTasks before the list is cleared; with no agent
// they are just dropped from the list.
IAgent a = com.lanritec.belvarex.common.PREngineProvider.getSession().static_Agent();
if (a != null)
((Agent)a).flushBatchRequestorTasks(mReqChildren);

mReqChildren.clear();
}

if (mAsyncThreadTaks != null)
{
IAgent a = com.lanritec.belvarex.common.PREngineProvider.getSession().static_Agent();
if (a != null)
((Agent)a).flushAsyncThreadTasks(mAsyncThreadTaks);

mAsyncThreadTaks.clear();

}
if (mReqChildForEngine != null)
{
mReqChildForEngine = null;
}

mRunningStatus = 0;

if (mSessionIDList != null)
{
mSessionIDList.clear();
}

mServicePackagePoolName = null;

mShortTimeout = false;

mStatelessAppReqRet = false;

mStartingActivity = "";

mIsAgent = false;

if (mTraceList != null)
{
mTraceList = null;
}

mTypeName = null;
mIsBatchType = false;

mSpecializations = com.lanritec.belvarex.common.PREngineProvider.getExec().getDefaultSpecializations();

mWasRestoredFromPassivatedData = false;

mWasRecreated = false;

mMethodExecutionTraceController = null;

if (mCSRFTokens != null)
    mCSRFTokens.clear();
mBrowserFingerprint = null;
mPushServerCSRFToken = null;
mURLEncryptionKeys.clear();

streamRegistrar.clear();
mQueryParamRegistrar.clear();

mState = null;
mObfuscationKey = null;

mDBRequestorState.clearForReuse();
mExecRequestorState.clearForReuse();
mGenRequestorState.clearForReuse();
mMonRequestorState.clearForReuse();
mDeployRequestorState.clearForReuse();

mRequestorDPPruningListener.clearForReuse();

mDataPageAccessListener = null;

mDataPageAccessListeningThreads = null;
recoverableRequestorID = null;
// Reset only after the page-tracker step above has read it; initNewInstance sets it again from
// isSync.
mMultiThreadRequestor =  false;
mThisImpl = null;
if ( threadEvent != null)
{
threadEvent.clearForReuse();
threadEvent = null;
}
mResponseThread = null;
if (mQueryMap != null)
{
    mQueryMap.clear();
    mQueryMap = null;
}
mRequiresSpecialProcessingForNodeCrash = false;
mIsNodeCrashActivityRun=false;
mAlertSessionCount.set(0);
mAlertSessionReported.set(0);
mSnapshotIndex.set(0);
mServiceRequestorCount.set(0);
if(mRecentsToBeSaved!=null)
mRecentsToBeSaved.clear();
if(mRecentsToBeDeleted!=null)
mRecentsToBeDeleted.clear();
if(mThisBase!=null && mReqSharedPagesLock!=null)
mThisBase.releaseAllReqSharedPagesLock();
if(mThisBase!=null && mPALLock!=null)
{
mThisBase.palLockReleaseAll();
mThisBase.readPALLockReleaseAll();
}
if(mThisBase!=null && mLock!=null)
mThisBase.lockReleaseAll();

// Invalidates every sequence captured before this reset: a holder of 3 calling validateUse(3)
// after the counter moved to 4 gets StaleRequestorError.
mThisSequence += 1;
mThreadNameSequence = 0;
mQueryStringForRedirect = null;

mRequestorSubscriptions = null;

mPassivationBlocker.clearForReuse();
mMainRequestorId = null;
mMainRequestorThreadName = null;

mConfigData = null;
mCreateReduxPage = UNDEFINED;
urlTamValidationMode=com.lanritec.belvarex.session.external.mgmt.IPRRequestor.URLTamValidationMode.NOT_INITIALIZED;
// The superclass reset runs last, after the pages were removed through mThisBase.
super.clearForReuse();
}

/**
 * Final teardown: drops external registrations, hands children to the agent, clears and nulls
 * nearly every reference, sets mRunningStatus to -1 and disposes the per-module states. The
 * finally block makes sure that even if a step throws, the object ends destroyed, detached from
 * mThisBase and with sequence Long.MIN_VALUE, so validateUse rejects any captured sequence. The
 * assignments after the finally block run only when the try completes normally.
 */
public final void clearForDisposal()
{
try
{
com.lanritec.belvarex.common.PREngineProvider.getMon().getTracerAPI().terminateRuleWatch(mId);
IAsyncServicesManager asm = com.lanritec.belvarex.common.PREngineProvider.getExec().getAsyncServicesManager();
if(mMultiThreadRequestor)
{
    mPageChangeTracker.clearForDisposal();
    mPageChangeTracker = null;
}
if (asm!=null)
asm.removeServices(mId);

ServiceHeartBeatManager.getInstance().unregisterRequestor(mId);

if (mThisBase != null)
{
mThisBase.removeAllPages(null);
}

mActivationTimer = null;

mAuthentication = null;

if (mSessionAuthorization != null)
{
mSessionAuthorization.dispose();
mSessionAuthorization = null;
}

mClientIPAddress = null;

mDeleteTimeout = 0;
mThreadTimeout = 0;
mPageTimeout = 0;

mDestroyed = false;

mDiagID = null;

Arrays.fill(mFirstActivityID, "");
mFirstActivityStart = 0;

mHadPassivatedThreads = false;

// Renamed only after the calls above that use mId to deregister, so those calls see the real id;
// later code sees the prefixed form, for example "destroying_ABC".
mId = "destroying_" + mId;

mCorrelationId = null;

clearPublishedInfo();

mInterrupted = false;

mIsChild = false;

mJavaThread = null;

mKeepAfterBorrow = false;

mLastAccess = 0;

mPreviousAccess = 0;

Arrays.fill(mLastActivityID, "");
mLastActivityStart = 0;
mLastActivityStep = "";

mLastInputForDiag = null;

mLastThreadName = null;

mIsAgent = false;

mNode = null;

mParentRequestorID = null;

mPassivatedStatePage = null;

mPegaAPbean = null;

mPublicTerminationAllowed = true;

/**
 * put children to the pool
 */
if (mReqChildren != null)
{
IAgent a = com.lanritec.belvarex.common.PREngineProvider.getSession().static_Agent();
if (a != null)
((Agent)a).flushBatchRequestorTasks(mReqChildren);

mReqChildren.clear();

mReqChildren = null;
}

if (mAsyncThreadTaks != null)
{
IAgent a = com.lanritec.belvarex.common.PREngineProvider.getSession().static_Agent();
if (a != null)
((Agent)a).flushAsyncThreadTasks(mAsyncThreadTaks);

mAsyncThreadTaks.clear();

mAsyncThreadTaks = null;

}

if (mReqChildForEngine != null)
{
mReqChildForEngine = null;
}

mHasDBCommitDuringInteraction = false;

if (mInvocationKeys != null)
{
mInvocationKeys.clear();
}

mThreadFamilyDirectories = null;

mThreadFamilyConsumerCounts = null;

mPostedDataMap = null;

mRunningStatus = -1;

if (mSessionIDList != null)
{
mSessionIDList.clear();

mSessionIDList = null;
}

mServicePackagePoolName = null;

mShortTimeout = false;

mStatelessAppReqRet = false;

mStartingActivity = "";

mThreadNameSequence = 0;

mThreads = null;

if (mTraceList != null)
{
mTraceList = null;
}

mTypeName = null;
mIsBatchType = false;

mSpecializations = null;

mWasRestoredFromPassivatedData = false;

mWasRecreated = false;

mMethodExecutionTraceController = null;

mDestroyed = true;

mState = null;
mObfuscationKey = null;
recoverableRequestorID = null;
mDBRequestorState.clearForDisposal();
mExecRequestorState.clearForDisposal();
mGenRequestorState.clearForDisposal();
mMonRequestorState.clearForDisposal();
mDeployRequestorState.clearForDisposal();
mDBRequestorState = null;
mExecRequestorState = null;
mGenRequestorState = null;
mMonRequestorState = null;
mDeployRequestorState = null;

mCSRFTokens = null;
mBrowserFingerprint = null;
mPushServerCSRFToken = null;
mURLEncryptionKeys = null;
streamRegistrar = null;
mQueryParamRegistrar = null;
if (mActionRequestRegistrarContainer != null)
{
    mActionRequestRegistrarContainer.clear();
    mActionRequestRegistrarContainer=null;
}
mMultiThreadRequestor = false;
if ( threadEvent != null)
{
threadEvent.clearForDisposal();
threadEvent = null;
}
if(mRequestorDPPruningListener!=null)
{
    mRequestorDPPruningListener.clearForDisposal();
    mRequestorDPPruningListener=null;
}
mDataPageAccessListener = null;
mDataPageAccessListeningThreads = null;
mResponseThread = null;
if (mQueryMap != null)
{
    mQueryMap.clear();
    mQueryMap = null;
}
mRequiresSpecialProcessingForNodeCrash = false;
mIsNodeCrashActivityRun=false;
if(mThisBase!=null && mLock!=null)
mThisBase.lockReleaseAll();
if(mThisBase!=null && mReqSharedPagesLock!=null)
mThisBase.releaseAllReqSharedPagesLock();
if(mThisBase!=null && mPALLock!=null)
{
mThisBase.palLockReleaseAll();
mThisBase.readPALLockReleaseAll();
}
mQueryStringForRedirect = null;
mMainRequestorId = null;
mMainRequestorThreadName = null;
mConfigData = null;
super.cleanForDisposal();
}
finally
{
mDestroyed = true;

mThisBase = null;

// Long.MIN_VALUE cannot equal a sequence obtained earlier, since sequences start at 0 in
// initNewInstance and grow by one per reuse; together with mDestroyed this makes validateUse fail
// for every holder.
mThisSequence = Long.MIN_VALUE;
}

mAlertSessionCount = null;
mAlertSessionReported = null;
mSnapshotIndex = null;
mServiceRequestorCount = null;
mRecentsToBeSaved = null;
mRecentsToBeDeleted = null;

mRequestorSubscriptions = null;
mPassivationBlocker=null;
mCreateReduxPage = UNDEFINED;
urlTamValidationMode = com.lanritec.belvarex.session.external.mgmt.IPRRequestor.URLTamValidationMode.NOT_INITIALIZED;
}

/**
 * Lighter than clearForReuse: only the exec module state and the read-only and editable data page
 * handlers are reset, each skipped when null; identity, threads and security maps stay as they
 * are.
 */
public final void clearRequestorData()
{
if(mExecRequestorState!=null)
mExecRequestorState.clearForReuse();
if(mReadOnlyDataPagehandler!=null)
mReadOnlyDataPagehandler.clearData();
if(mEditableDataPagehandler!=null)
mEditableDataPagehandler.clearData();
}

public final long getSequence()
{
return mThisSequence;
}

/**
 * Throws StaleRequestorError when the object has been disposed or reused since aSequence was taken
 * from getSequence; the message carries the destroyed flag and both sequence numbers.
 */
public final void validateUse(long aSequence)
{
if (mDestroyed || mThisSequence != aSequence)
{
throw new com.lanritec.belvarex.pub.context.StaleRequestorError("Requestor has been destroyed or recycled: " + mDestroyed + ", " + aSequence + " != " + (mThisSequence));
}
}

public void setHasInvocationInInteraction(boolean aValue)
{
mHasInvocationInInteraction = aValue;
}

public boolean isHasInvocationInInteraction()
{
return mHasInvocationInInteraction;
}

public final boolean isAgent()
{
return mIsAgent;
}

public final void setIsAgent(boolean aAgent)
{
mIsAgent = aAgent;
}

public boolean isKeepAfterBorrow()
{
return mKeepAfterBorrow;
}

/**
 * Setting true with a known pool name asks RequestorPoolManager to keep this requestor for its
 * tenant; a PRException is logged, not rethrown, so the flag stays true even when the pool call
 * failed. Setting false does not notify the pool.
 */
public void setKeepAfterBorrow(boolean aKeepAfterBorrow)
{
mKeepAfterBorrow = aKeepAfterBorrow;

if (mKeepAfterBorrow)
{
if (mServicePackagePoolName != null)
{
try
{
com.lanritec.belvarex.session.internal.mgmt.RequestorPoolManager.getInstance().keepRequestor(mServicePackagePoolName, mId, getTenantName());
}
catch (PRException e)
{
oLog.error("Problem occured while keeping the requestor", e);
}
}
}
}

public String getServicePackagePoolName()
{
return mServicePackagePoolName;
}

public void setServicePackagePoolName(String aServicePackagePoolName)
{
mServicePackagePoolName = aServicePackagePoolName;
}

//Support for http context

public void setHTTPHeaders(Map aHeaders)
{
// Replacing the headers drops the cached name list, which getHTTPHeaderNames rebuilds on its next
// call.
mHTTPHeaders = aHeaders;
mHTTPHeaderNames = null;
}

public void clearHTTPHeaders()
{
mHTTPHeaders = null;
mHTTPHeaderNames = null;
}

/**
 * Returns null when no headers are set, when the name is authorization in any case, or when the
 * header is absent; otherwise a new ArrayList copy of the values, so callers cannot change the
 * stored list.
 */
public List getHTTPHeaders(String aHeaderName)
{
if (mHTTPHeaders == null)
{
return null;
}

// Lookup uses the lower-cased name, so the map given to setHTTPHeaders must be keyed by lower-case
// names for a header to be found; "Authorization" and "AUTHORIZATION" both become "authorization"
// and are refused.
String sNormalizedName = com.lanritec.belvarex.pub.util.StringUtils.toLowerCase(null,aHeaderName);
if (sNormalizedName.equals("authorization"))
{
return null; // protect the authorization header
}

List lstResult = (List)mHTTPHeaders.get(sNormalizedName);
if (lstResult == null)
{
return null;
}

return new ArrayList(lstResult);
}

/**
 * Builds the name list once per header map and then returns that same cached list on every call,
 * not a copy; only the exact lower-case key "authorization" is removed from it.
 */
public List getHTTPHeaderNames()
{
if (mHTTPHeaders == null)
{
return null;
}
else if (mHTTPHeaderNames == null)
{
mHTTPHeaderNames = new ArrayList(mHTTPHeaders.keySet());
mHTTPHeaderNames.remove("authorization"); // protect the authorization header
}

return mHTTPHeaderNames;
}

/**
 * Synchronized, so concurrent callers on one requestor never get the same value. When the clock
 * has not moved past the last value, one millisecond is added: last 5000 and clock 5000 returns
 * 5001, and a second call still at 5000 returns 5002.
 */
public synchronized long currentTimeUnique()
{
    long now = System.currentTimeMillis();

    //Keep the returned values strictly increasing across calls

    if(now <= mLastUniqueTime)
    {
    now = mLastUniqueTime + 1;
    }
    mLastUniqueTime = now;
    return now;
}

public String getObfuscationKey()
{
    return mObfuscationKey;
}
public void setObfuscationKey(String aKey)
{
    mObfuscationKey = aKey;
}

/**
 * A missing family starts at 1; otherwise the stored count grows by one.
 */
public final void incrementThreadFamilyConsumerCount(String aFamilyName)
{
Integer val = mThreadFamilyConsumerCounts.get(aFamilyName);
if (val == null)
{
mThreadFamilyConsumerCounts.put(aFamilyName, 1);
}
else
{
mThreadFamilyConsumerCounts.put(aFamilyName, val + 1);
}
}

/**
 * Returns the count left after decrementing. An unknown family returns 0 with no change; a count
 * of 1 or less removes the entry and returns 0; a count of 3 is stored as 2 and 2 is returned.
 */
public final int decrementThreadFamilyConsumerCount(String aFamilyName)
{
Integer val = mThreadFamilyConsumerCounts.get(aFamilyName);
if (val == null)
{
return 0;
}
else if (val <= 1)
{
mThreadFamilyConsumerCounts.remove(aFamilyName);
return 0;
}
else
{
mThreadFamilyConsumerCounts.put(aFamilyName, val-1);
return val-1;
}
}

public void addCSRFToken(String key, String token)
{
    mCSRFTokens.put(key, token);
}

/**
 * Stores and checks the browser fingerprint. The first non-"undefined" value is stored when none
 * is held; a newer version prefix replaces the stored value; then the request passes when nothing
 * is stored or the stored value equals the one sent. Stored blank with "undefined" sent stays
 * blank and returns true; stored "{v1}a" with "{v2}b" sent stores "{v2}b" and returns true; stored
 * "{v1}a" with "{v1}c" sent returns false.
 */
public boolean setOrValidateBrowserFingerprint(String browserFingerPrint)
{

    if(com.lanritec.belvarex.pub.util.StringUtils.isBlank(mBrowserFingerprint) && !"undefined".equals(browserFingerPrint))
    {
        mBrowserFingerprint = browserFingerPrint;
    }
    // Replace the stored fingerprint when a newer fingerprint version arrives
    if(isLatestVersionOfFingerprintReceived(browserFingerPrint, mBrowserFingerprint))
    {
        mBrowserFingerprint = browserFingerPrint;
    }

    boolean isValidBFP=com.lanritec.belvarex.pub.util.StringUtils.isBlank(mBrowserFingerprint)?true:mBrowserFingerprint.equals(browserFingerPrint);
    if(!isValidBFP)
    {
        oLog.debug("BrowserFingerprint : "+browserFingerPrint+" in the request is not matching with the browserFingerPrint : "+mBrowserFingerprint+" in requestor");
    }
    return isValidBFP;

}

/**
 * Check the version of the browser fingerprint that came with request and decide whether you should update the current browser fingerprint from with the latest one.
 *
 * @param fingerprintReceived Browser fingerprint that came as hidden input in the form from the UI
 * @param currentFingerPrint  Stored browser fingerprint corresponding to this session/requestor
 * @return Boolean indicating whether you update the current browser fingerprint with fingerprintReceived
 */
private boolean isLatestVersionOfFingerprintReceived(final String fingerprintReceived, final String currentFingerPrint)
{
    if(null == fingerprintReceived || null == currentFingerPrint)
    {
        return false;
    }

    // True when both values are non-null and either both are non-blank, the stored one lacks the
    // "{v1}" prefix and the received one has it, or the stored one lacks "{v2}" and the received
    // one has it.
    return (com.lanritec.belvarex.pub.util.StringUtils.isNotBlank(fingerprintReceived) && com.lanritec.belvarex.pub.util.StringUtils.isNotBlank(currentFingerPrint) &&
            !currentFingerPrint.startsWith("{v1}") && fingerprintReceived.startsWith("{v1}")) ||
            (!currentFingerPrint.startsWith("{v2}") && fingerprintReceived.startsWith("{v2}"));
}

public String getBrowserFingerprint()
{
    return (com.lanritec.belvarex.pub.util.StringUtils.isBlank(mBrowserFingerprint))?"":mBrowserFingerprint;
}

/**
 * A null token, or the text "null" in any case after trimming, fails at once. Otherwise the key
 * must exist in mCSRFTokens: an exact match passes, and for a key containing "/$" the token may
 * instead match the one stored under the part before the first "/$", so key "a/$b" falls back to
 * the token of "a". An absent key fails even when its parent holds a matching token.
 */
public boolean isValidToken(String key, String token)
{
    if(token == null || "null".equalsIgnoreCase(token.trim()))
    {
        return false;
    }
    else
    {
        boolean hasToken = mCSRFTokens.containsKey(key);

        if(hasToken)
        {
            if(((String)mCSRFTokens.get(key)).equals(token))
            {
                return true;
            }
            else
            {
                //For keys containing /$, fall back to the token of the parent key
                if(key.contains("/$"))
                {
                    String parentKey = key.substring(0,key.indexOf("/$"));
                    String parentCSRFToken = (String)mCSRFTokens.get(parentKey);

                    if(token.equals(parentCSRFToken))
                        return true;
                }
            }
        }
        return false;
    }
}

public String getToken(String key)
{
    return (String)(mCSRFTokens.get(key));
}

public void removeToken(String key)
{
    mCSRFTokens.remove(key);
}

public void setPushServerCSRFToken(String aPushServerCSRFToken)
{
    mPushServerCSRFToken = aPushServerCSRFToken;
}

public String getPushServerCSRFToken(){
    return mPushServerCSRFToken;
}

/**
 * A null name or the shared default's own name maps to the TenantIdentifier.oDefaultShared
 * instance; any other name gets a new TenantIdentifier of its own.
 */
public void setTenantName(String aTenantID)
{
if (aTenantID != null && !aTenantID.equals(com.lanritec.belvarex.exec.external.util.TenantIdentifier.oDefaultShared.getTenantName()))
{
mTenantID = new com.lanritec.belvarex.exec.external.util.TenantIdentifier(aTenantID);
}
else
{
mTenantID = com.lanritec.belvarex.exec.external.util.TenantIdentifier.oDefaultShared;
}
}

public com.lanritec.belvarex.exec.external.util.TenantIdentifier getTenantIdentifier()
{
return mTenantID;
}

public String getTenantName()
{
return mTenantID.getTenantName();
}

public String getTenantIDHash()
{
return mTenantID.getTenantHash();
}

public String getSharedTenantIDHash()
{
return com.lanritec.belvarex.exec.external.util.TenantIdentifier.oDefaultShared.getTenantHash();
}

public String getRecoverableRequestorID()
{
    return recoverableRequestorID;
}
public void setRecoverableRequestorID(String aRequestorID)
{
     recoverableRequestorID= aRequestorID;
}
public final String getOriginatingNodeId()
{
    return mOriginatingNode;
}

public final void setOriginatingNodeId(String aOriginatingNodeId)
{
    mOriginatingNode = aOriginatingNodeId;
}

public final boolean isFromQuiescedNode()
{
    return mFromQuiescedNode;
}

public final void setIsFromQuiescedNode(boolean isFromQuiescedNode)
{
    mFromQuiescedNode = isFromQuiescedNode;
}

public boolean isAssertNoInvocation()
{
    return mAssertNoInvocation;
}

public void setAssertNoInvocation(boolean aAssertNoInvocation)
{
    mAssertNoInvocation = aAssertNoInvocation;
}

public void setFirstActivityStart(long aFirstActivityStart)
{
    mFirstActivityStart = aFirstActivityStart;
}

public void setLastActivityStart(long aLastActivityStart)
{
    mLastActivityStart = aLastActivityStart;
}

/**
 * Copies exactly the first two elements into the fixed array; a source shorter than two throws
 * IndexOutOfBoundsException, and extra elements are ignored.
 */
public void setFirstActivityID(String[] aFirstActivityID)
{
    System.arraycopy(aFirstActivityID, 0, mFirstActivityID, 0, 2);
}

public void setLastActivityID(String[] aLastActivityID)
{
    System.arraycopy(aLastActivityID, 0, mLastActivityID, 0, 2);
}

public void setLastActivityStep(String aLastActivityStep)
{
    mLastActivityStep = aLastActivityStep;
}

public boolean isAssertFlowNoInvocation()
{
    return mAssertFlowNoInvocation;
}

public void setAssertFlowNoInvocation(boolean aAssertNoInvocation)
{
    mAssertFlowNoInvocation = aAssertNoInvocation;
}

public boolean isHasDBCommitDuringInteraction()
{
return mHasDBCommitDuringInteraction;
}

public void setHasDBCommitDuringInteraction(boolean aHasDBCommitDuringInteraction)
{
    mHasDBCommitDuringInteraction = aHasDBCommitDuringInteraction;
}

public List getInvocationKeys()
{
return mInvocationKeys;
}

/**
 * threadEvent is nulled by both reset methods, so this works only between initNewInstance and the
 * next reset.
 */
public int getThreadEventPassivationCount()
{
    return threadEvent.getPassivatedCount();
}

public String getResponseThread()
{
return mResponseThread;
}
/**
 * Stores the thread name and its query map together; clearForReuse calls clear on the map it was
 * given and then drops both references.
 */
public void setResponseThread(String aNewThread, Map aQueryMap)
{
    mResponseThread = aNewThread;
    mQueryMap = aQueryMap;
}

public Map getQueryMap()
{
    return mQueryMap;
}

public void setRequiresSpecialProcessingForNodeCrash(boolean aValue)
{
    mRequiresSpecialProcessingForNodeCrash = aValue;
}
public boolean isRequiresSpecialProcessingForNodeCrash()
{
    return mRequiresSpecialProcessingForNodeCrash;
}

public void setIsNodeCrashActivityRun(boolean aValue)
{
    mIsNodeCrashActivityRun=aValue;
}
public boolean isNodeCrashActivityRun()
{
    return mIsNodeCrashActivityRun;
}



public int getAlertSessionCount()
{
    return mAlertSessionCount.get();
}

public void setAlertSessionCount(int aAlertSessionCount)
{
    mAlertSessionCount.set(aAlertSessionCount);
}

public void resetAlertSessionCount()
{
    mAlertSessionCount.set(0);
}

public int incrementAlertSessionCount()
{
    return mAlertSessionCount.incrementAndGet();
}

public int getAlertSessionReported()
{
    return mAlertSessionReported.get();
}

public void setAlertSessionReported(int aAlertSessionReported)
{
    mAlertSessionReported.set(aAlertSessionReported);
}

public void resetAlertSessionReported()
{
    mAlertSessionReported.set(0);
}

/**
 * Returns the live counter rather than its value, so callers can update it atomically in place;
 * setSnapshotIndex writes the same object.
 */
public AtomicInteger getSnapshotIndex()
{
return mSnapshotIndex;
}

public void setSnapshotIndex(int aSnapshotIndex)
{
    mSnapshotIndex.set(aSnapshotIndex);
}

public int getServiceRequestorCount()
{
    return mServiceRequestorCount.get();
}

public void setServiceRequestorCount(int aServiceRequestorCount)
{
    mServiceRequestorCount.set(aServiceRequestorCount);
}

/**
 * A null id stores nothing; an existing id is overwritten with a new snapshot.
 */
public void setPostData(String aPostDataId, Map aPostData, String aPostedString)
{
    if ( null != aPostDataId )
    {
        PostedDataMap dataMap = new PostedDataMap(aPostData, aPostedString);
        mPostedDataMap.put(aPostDataId, dataMap);
    }
}

/**
 * Null for a null or unknown id. The returned map is the stored copy itself, so a caller's changes
 * are seen by later calls.
 */
public Map getPostDataMap(String aPostDataId)
{
    if ( null != aPostDataId )
    {
        PostedDataMap dataMap = mPostedDataMap.get(aPostDataId);
        if ( null != dataMap )
           return dataMap.mPostedData;
    }

    return null;
}

public String getPostDataString(String aPostDataId)
{
    if ( null != aPostDataId )
    {
        PostedDataMap dataMap = mPostedDataMap.get(aPostDataId);
        if ( null != dataMap )
           return dataMap.mPostedString;
    }

    return null;
}

public void clearPostData(String aPostDataId)
{
    if(aPostDataId != null)
        mPostedDataMap.remove(aPostDataId);
}

public void setQuiesceAdmin(boolean value)
{
    mIsQuiesceAdmin = value;
}

public String getQueryStringForRedirect()
{
    return mQueryStringForRedirect;
}

public void setQueryStringForRedirect(String mQueryString)
{
this.mQueryStringForRedirect = mQueryString;
}

/**
 * One-shot read: returns the stored query string and clears it, so a second call returns null.
 */
public String getAndResetQueryStringForRedirect()
{
    String queryString = getQueryStringForRedirect();
    setQueryStringForRedirect(null);
    return queryString;
}

public Map<String, com.lanritec.belvarex.session.external.serverpush.SubscriptionData> getRequestorSubscriptions()
{
    return mRequestorSubscriptions;
}

public boolean isBrowserDisconnected()
{
    return mIsBrowserDisconnected;
}

public void setBrowserDisconnected(boolean isBrowserDisconnected)
{
    this.mIsBrowserDisconnected = isBrowserDisconnected;
}

public String getTracerKeyFromParent() {
    return mTracerKeyFromParent;
}

public void setTracerInfo(String tracerKey, Map tracerSettings) {
    mTracerKeyFromParent = tracerKey;
    mTracerSettingsFromParent = tracerSettings;
}

public Map getTracerSettingsFromParent() {
    return mTracerSettingsFromParent;
}

public void setConfigData(com.lanritec.belvarex.session.external.associaterequestor.ConfigData aConfig)
{
    this.mConfigData = aConfig;
}

public com.lanritec.belvarex.session.external.associaterequestor.ConfigData getConfigData()
{
    return mConfigData;
}

public String getMainRequestorId()
{
  return mMainRequestorId;
}

public String getMainRequestorThreadName()
{
    return mMainRequestorThreadName;
}

/**
 * The first non-blank name is fixed for the association: setting is allowed while the stored name
 * is blank or equal to the new one, so "T1" then "T1" succeeds while "T1" then "T2" throws
 * IllegalStateException. Both reset methods null it again.
 */
public void setMainRequestorThreadName(String aMainRequestorThreadName)
{
    if (com.lanritec.belvarex.pub.util.StringUtils.isBlank(mMainRequestorThreadName) || mMainRequestorThreadName.equals(aMainRequestorThreadName))
    {
        mMainRequestorThreadName = aMainRequestorThreadName;
    }
    else
    {
        // passing a different thread name from the one that you are associated to is an error condition
        throw new IllegalStateException("Already associate of another MainRequestor thread");
    }
}

/**
 * Same rule as setMainRequestorThreadName for the main requestor id; isAssociateRequestor becomes
 * true once a non-blank id is stored.
 */
public void setMainRequestorId(String aMainRequestorId)
{
    if (com.lanritec.belvarex.pub.util.StringUtils.isBlank(mMainRequestorId) || mMainRequestorId.equals(aMainRequestorId))
    {
        mMainRequestorId = aMainRequestorId;
    }
    else
    {
        // passing a different requestor id from the one that you are associated to is an error condition
        throw new IllegalStateException("Already associate of another MainRequestor");
    }
}

public boolean isAssociateRequestor(){
    return !com.lanritec.belvarex.pub.util.StringUtils.isBlank(mMainRequestorId);
}

/**
 * Returns the key for scopeID, creating and storing a random key only when createMissingKey is
 * true. When it is false and no key exists, the mapping function returns null, and by the
 * Map.computeIfAbsent contract nothing is stored and null is returned.
 */
public byte[] getOrCreateURLEncryptionKey(String scopeID, boolean createMissingKey) {
    return mURLEncryptionKeys.computeIfAbsent(scopeID, k -> createMissingKey ? ((com.lanritec.belvarex.exec.external.util.crypto.PegaCrypto) com.lanritec.belvarex.common.PREngineProvider.getExec().getCrypto()).generateRandomKeyForURLEncryption() : null);
}
/**
 * Stores aKey under this requestor's own id in the map getOrCreateURLEncryptionKey reads, so a
 * later call with scopeID equal to mId returns it.
 */
public void addRequestorURLEncryptionKey(byte[] aKey) {
    mURLEncryptionKeys.put(mId, aKey);
}


public com.lanritec.belvarex.session.external.associaterequestor.PassivationBlocker getPassivationBlocker()
{
    return mPassivationBlocker;
}

public int getMaxChildren()
{
return gMaxChildren;
}



public void registerStreamForTamperingMitigation(String threadName, com.lanritec.belvarex.pub.util.StringMap streamKeys) {
    streamRegistrar.registerStreamForTamperingMitigation(threadName, streamKeys);
}

/**
 * Checks against the current thread's database and name, both taken from getThread.
 */
public boolean isStreamRegisteredForTamperingMitigation(String streamName, String streamClass, String appliesToClass) {
    return streamRegistrar.isStreamRegisteredForTamperingMitigation(getThread().getDatabase(), getThread().getName(), streamName, streamClass, appliesToClass);
}

public boolean extractStreamParamsAndValidateIfStreamRegistered(com.lanritec.belvarex.pub.runtime.PublicAPI tools){
    return streamRegistrar.extractStreamParamsAndValidateIfStreamRegistered(tools);
}


/**
 * The first call after a reset copies the current Java thread's flag into mCreateReduxPage; later
 * calls return that cached answer even when asked from another Java thread with a different flag,
 * until setCreateReduxPageFlag or a reset changes it.
 */
@Override
public boolean shouldCreateReduxPage() {
    switch (mCreateReduxPage) {
        case NO:
            return false;
        case YES:
            return true;
        default:
            boolean threadLocalFlagValue = NewgenPagesThreadLocalValue.useNewGenPages();
            mCreateReduxPage = threadLocalFlagValue ? YES : NO; // cache it in requestor local
            return threadLocalFlagValue;
    }
}

/**
 * Writes the flag both to the calling Java thread's ThreadLocal and to the requestor cache, so
 * both sources agree for this thread afterwards.
 */
@Override
public void setCreateReduxPageFlag(boolean createReduxPageFlag) {
    NewgenPagesThreadLocalValue.switchNewGenPagesFlag(createReduxPageFlag);
    mCreateReduxPage = createReduxPageFlag ? YES : NO;
}

/**
 * Per-Java-thread holder of the redux-page flag; the ThreadLocal is static, so one value per Java
 * thread is shared by all requestors used on that thread.
 */
static class NewgenPagesThreadLocalValue {

    private static ThreadLocal<Boolean> mCreateReduxPage = new ThreadLocal<>();

    /**
     * An unset ThreadLocal reads as null and is treated as false.
     */
    static boolean useNewGenPages() {
        Boolean aBoolean = mCreateReduxPage.get();
        return aBoolean != null ? aBoolean : false;
    }

    static void switchNewGenPagesFlag(boolean aFlag) {
        mCreateReduxPage.set(aFlag);
    }
}

public void registerQueryString(String threadName, Map<String, String> queryParams) {
    mQueryParamRegistrar.register(threadName, queryParams);
}

/**
 * Checks this requestor's registrar first and asks associate requestors, with the same arguments,
 * only when that fails.
 */
public boolean isQueryStringRegistered(Map<String, String> queryParams, boolean validateAllFeatures) {
    return mQueryParamRegistrar.isRegistered(queryParams, validateAllFeatures) ||
            isRegisteredInAssociateRequestor(queryParams, validateAllFeatures);
}

private boolean isRegisteredInAssociateRequestor(Map<String,String> queryParams, boolean validateAllFeatures){
    if (oLogURLTampering.isDebugEnabled())
        oLogURLTampering.debug("Unable to find a match in main requestor " + mId +". Checking the associate requestors registry for queryParams "+queryParams);
    // Resolves each associate id through the node singleton; ids that resolve to no requestor are
    // skipped, and anyMatch stops at the first associate whose own check succeeds, a check that
    // can in turn consult that requestor's associates.
    return com.lanritec.platform.modules.PRModulesProvider.get().getWeb().getAssociateRequestorManagerContainer().getAssociateRequestors(mId)
        .stream()
        .map(id->com.lanritec.belvarex.common.PREngineProvider.getSessionForModules().getNodeSingleton().retrieveRequestor(id))
        .anyMatch(req->req!=null && req.isQueryStringRegistered(queryParams, validateAllFeatures));
}

public void resetQueryStringRegistration(String threadName) {
    mQueryParamRegistrar.clear(threadName);
}

public String dumpQueryStringRegistry() throws IOException {
    String fileName = "QueryParamRegistryDump_Requestor_" + System.currentTimeMillis()+ ".txt";
    com.google.gson.Gson gson = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    com.lanritec.belvarex.pub.util.PRFileUtil.createAndWriteToFileUsingPRFile(fileName, gson.toJson(mQueryParamRegistrar));
    return fileName;
}

public String getQueryParamRegistryDump(){
    Map<String, Object> registryMap = new ConcurrentHashMap<>();
    registryMap.put("REQUESTOR", mQueryParamRegistrar);
    // putIfAbsent keeps the first registrar seen for a thread name; the map is a
    // ConcurrentHashMap, which rejects null values, so each thread's registrar must be non-null.
    mThreads.values()
            .forEach(t->registryMap.putIfAbsent("THREAD-"+t.getName(), t.getQueryParamRegistrar()));
    Gson gson = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    return gson.toJson(registryMap);
}

public com.lanritec.belvarex.session.security.urltamp.PartitionedQueryParamRegistrar getQueryParamRegistrar(){
       return mQueryParamRegistrar;
}

/**
 * A null registrar is ignored; otherwise a copy is stored, so later changes to the argument do not
 * reach this requestor.
 */
public void setQueryParamRegistrar(com.lanritec.belvarex.session.security.urltamp.PartitionedQueryParamRegistrar queryParamRegistrar)
{
      if (queryParamRegistrar != null)
      {
         oLog.debug("setting query param registrar");
         this.mQueryParamRegistrar = queryParamRegistrar.copy();
      }
}

public com.lanritec.belvarex.session.external.mgmt.IPRRequestor.URLTamValidationMode getUrlTamValidationMode()
{
  return urlTamValidationMode;
}

public void setUrlTamValidationMode(com.lanritec.belvarex.session.external.mgmt.IPRRequestor.URLTamValidationMode urlTamValidationMode)
{
      this.urlTamValidationMode = urlTamValidationMode;
}

public void setSecureFeaturesForURLTampering(boolean secureFeaturesForURLTampering)
{
        this.secureFeaturesForURLTampering = secureFeaturesForURLTampering;
}

public boolean isSecureFeaturesForURLTamperingEnabled() {
    return secureFeaturesForURLTampering;
}

/**
 * Reads the dynamic setting once per class loader and caches it in static fields. A blank or
 * missing value gives true, and any value other than "false" in any case also gives true, so only
 * "false" turns caching off.
 */
protected boolean getDSSForCachingReadOnlyDataPages() {
    // The setting is looked up once and cached for later calls.
    if(!isDSSForCachingReadOnlyDataPagesCached) {
        String DSSForCachingReadOnlyDataPages = com.lanritec.belvarex.common.PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RulesEngine", "constellation/cacheReadOnlyDataPages");
        // If DSS not found, default to true
        cacheReadOnlyDataPages = true;
        if (com.lanritec.belvarex.pub.util.StringUtils.isNotBlank(DSSForCachingReadOnlyDataPages)) {
            cacheReadOnlyDataPages = !"false".equalsIgnoreCase(DSSForCachingReadOnlyDataPages);
        }
        // Set boolean to true after first run
        isDSSForCachingReadOnlyDataPagesCached = true;
    }
    return cacheReadOnlyDataPages;
}

public void setMobileDevice(boolean isMobile)
{
	this.isMobile = isMobile;
}

public boolean isMobileDevice()
{
	return this.isMobile;
}


}
