package com.lanritec.belvarex.session.internal.mgmt.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.apache.commons.lang.StringUtils;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantLock;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataThreadState;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.PageMetaData;
import com.lanritec.belvarex.deploy.external.PRDeployThreadState;
import com.lanritec.belvarex.exec.external.PRExecThreadState;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.exec.external.gateway.PRGatewayPagesInfo;
import com.lanritec.belvarex.generation.external.PRGenThreadState;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrap;
import com.lanritec.belvarex.monitor.external.PRMonThreadState;
import com.lanritec.belvarex.nonblockingui.service.IServiceHeartbeatManager;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalFactory;
import com.lanritec.belvarex.priv.runtime.DataPageAccessDetail;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.IUIEngine;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRQueueManager;
import com.lanritec.belvarex.pub.context.QueueProcessorOperations;
import com.lanritec.belvarex.pub.context.StaleThreadError;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.PRFileUtil;
import com.lanritec.belvarex.session.external.engineinterface.service.IRequestProcessor;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IMessageEvaluator;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IPageChangeTracker;
import com.lanritec.belvarex.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.belvarex.session.external.mgmt.RequestorLockInfo;
import com.lanritec.belvarex.session.internal.authorization.Authorization;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadBase;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.StreamChangeTracker;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.session.security.urltamp.QueryParamRegistrar;

import java.io.IOException;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * <p>
 * ThreadData class is abstract class that provides common accessors implemented by
 * base and impl classes for thread object.
 * </p>
 * 
 */
public abstract class ThreadData extends AbstractPageDirectory
{  
  //______________________________________________________________________
  
  // Member data

  /** The version string. */
  private static final String VERSION = ModuleVersion.register("$Id: ThreadData.java 199694 2016-06-22 10:57:10Z JaneDoe $");

  /** Logger. */
  private final static LogHelper oLog = new LogHelper( ThreadData.class );
  
  /**
   * Boolean flag to control lock fairness. 
   * Fair locks are used when the Java version is below 5 or no loader
   * repository names are available.
   */
  private static final boolean gUseFairLock = PRBootstrap.getJavaVersion() < 5 ||
                                              PRBootstrap.getLoaderRepositoryNames() == null ||
                                              PRBootstrap.getLoaderRepositoryNames().isEmpty();

  /**
   * Specify all the thread suffixes for which you do not wish to reset the query String Registration
   */
  private static String[] SPECIAL_THREAD_SUFFIXES = { "/$FlowModalProcess","/$WorkProcessing" };

  /** The pointer to our base when we are a thread */
  protected PRThreadBase mThisBase;

  /** serial counter; incremented each time this thread object is reused */
  protected long mThisSequence = 0L;

  protected ParsePosition mParsePosition; 
  protected FieldPosition mFieldPosition; 

  protected char[] mCharBuffer;
  protected char[] mStringPoolSetCharBuffer;
  
	/**
	 * Collection of names for which we have ever attempted initialization via
	 * initOnce
	 */
  protected Set<String> mInitOnlyOnceNames = null;

	/**
	 * Collection of names for which we have ever attempted initialization via
	 * onlyOnce
	 */
  protected Set<String> mOnlyOnceNames = null;

  /** thread family */
  protected String mThreadFamily;

  /** Mapping of page name -> PageMetaData for a class instance */
  protected Map<String, PageMetaData.I> mThreadPagesMetaData;

	/**
	 * Used to store the metadata for the pages which are removed. This is in
	 * addition to the historical metadata for existing pages. The metadata for
	 * removed pages needs to be stored separately, but it should only be
	 * collected when its required.
	 */
	protected Map<String, PageMetaData.I> mThreadPagesHistoricalMetaData;
  
	/** Flag to tell if we should collect the metadata for pages or not */
  protected boolean mPageMetaDataCollectionEnabled;
  
  /** list of recent activities */
  protected java.util.List[] mActivityLists;

  /** database for this thread */
  protected Database mDatabase;

  /** the node instance */
  protected IPRNode mNode;

  /** the requestor instance that owns this thread */
  protected IPRRequestor mRequestor;

  /** the node page */
  protected ClipboardPage mNodePage;

  /** the requestor page */
  protected ClipboardPage mRequestorPage;

  /** the thread page */
  protected ClipboardPage mThreadPage;
  
	/**
	 * Frame transaction mappings for the UI frames of this thread.
	 */
  protected Map<String, ThreadUITransaction.FrameTransactionMapping> mFrameTransactionMap; 
  
  protected StreamChangeTracker.StreamChangeTrackerMap mStreamChangeTrackerMap; 

  /** Holds the current Queue Manager for this thread.*/
  protected PRQueueManager mQueueManager;

  /** Holder for requestprocessor. */	
  protected IRequestProcessor mRequestProcessor;
  
  protected QueueProcessorOperations.Enqueue queueProcessorEnqueueOperations; 

  /** Holds messages from QueueProcessor Manager. */
  protected QueueProcessorMessageManager queueProcessorMessageManager;
  
  /** Thread specific database state */
  protected PRDataThreadState mDBThreadState;

  /** Thread specific generation state */
  protected PRGenThreadState mGenThreadState;

  /** Thread specific Execution state */
  protected PRExecThreadState mExecThreadState;
  
  /** Thread specific Monitor state */
  protected PRMonThreadState mMonThreadState;
  
  /** Thread specific Deploy state */
  protected PRDeployThreadState mDeployThreadState;
  
  /** Detailed Gateway pages info */
  protected PRGatewayPagesInfo mGWThreadPages;
  
	// last pulse count we used (note that this is per thread, not per database)
	protected long mSavedPulseCounter = -1L;

  protected Map mPageAliases;
  
  /** the (possibly null) executable object that this thread is running */
  protected IExecutable mExecutable;
  
  protected IAutoStreamRuntime mAutoStreamRuntime;
  
  protected IPackageRuntime mPackageRuntime;
  
  // root name of this thread
  protected String mName = "";
  
  protected IMessageEvaluator mMessageEvaluator;

  protected String mFrameName;

  protected long mLastAccess;

	// have we been destroyed or are we still around?
	protected boolean mDestroyed = false;

	// Utilities for the inference engine
  protected InfEngUtils mInfEngUtils = null;

  protected int mFrameTransactionMapSize = 0;

  protected String mLastWorkItemForFlowInvocation;

  private Throwable mLastRecycled = null;
  private Throwable mLastClearedOrDestroyed = null;

  protected Authorization mAuthorization = null;
  
  // the set of passivated pages
  protected Set mPassivatedPages = null;
  
	// collection of page names which are activated during a passivation
	// attempt.
  protected Set<String> mPagesActivatedDuringPassivation = null;
	
	// Controls the collection and removal of pages tracked during passivation attempts.
	protected boolean mTrackActivatedPagesDuringPassivation;
  
	// indicates whether thread was signaled to passivate at a convenient point.
	private transient boolean mIsPendingPassivation = false;

  // a map of Async Cache Pool IDs vs Cache Keys for this particular thread
  private Map<String, Set<String>> mAsyncPoolIDVsCacheKeysMap;

  // registrar for the query strings registered on this thread
  protected QueryParamRegistrar mQueryParamRegistrar;

  // bypass BAC validation
  protected boolean mDisableBACValidation = false;
  
  protected Map mHTTPHeaders = null;
  protected List mHTTPHeaderNames = null;

  protected PRThreadLock mLock;

  /** interruption flag*/
  protected boolean mInterrupted;

  protected Thread mJavaThread;

  protected HashMap mNonInteractiveStreamAttributes = null;

  protected String mLastInputForDiag;

    //Requestor page kept for diagnostic purposes.
  protected ClipboardPage mTLRequestorPage;
  
  // boolean to verify if an attempt to acquire lock on the thread has been made
  protected volatile boolean mLockAttempt = true;
  
  /** To keep track of the locks held on this ThreadData by multiple threads of a requestor*/
  protected Stack<RequestorLockInfo> mRequestorLockInfo = new Stack<>();
  
  protected AbstractPageDirectory.DataPageAccessListener mDataPageAccessListener = null;
  
  protected Set<DataPageAccessDetail> mDataPageAccessDetails;
  
  protected IUIEngine uiEngineContext = null;
  
  /** Holds the class name to feature name map for reference against the actual class key*/
  protected Map mClassToFeatureMap = null;
  
	//Boolean flag to control ClipboardPage initialization. When this flag is ON the owning thread will not be initialized. 
	protected boolean mSkipOwningThreadResolution = false;
	
	//Boolean flag indicating whether ReadOnly DataPage caching is done or not;
	protected boolean enableReadOnlyDataPagesCaching = false;

  //______________________________________________________________________

	/**
	 * Inner class for PRThreadLock, to override getOwner() of
	 * {@link ReentrantLock}.
	 */
	public static class PRThreadLock extends ReentrantLock {

		private static final long serialVersionUID = 1L;

		/**
		 * Fairness is chosen by the caller; ThreadData passes gUseFairLock.
		 */
		public PRThreadLock(final boolean fair) {
			super(fair);
		}

		/**
		 * This widens the protected getOwner to public so the owning Java thread can be inspected
		 * from outside.
		 */
		@Override
		public Thread getOwner() {
			return super.getOwner();
		}

	}

  protected void initNewInstance()
  {
          // There are always exactly three activity lists; clearActivityLists iterates over
          // whatever length the array has.
          mActivityLists = new java.util.LinkedList[3];
          mActivityLists[0] = new java.util.LinkedList();
          mActivityLists[1] = new java.util.LinkedList();
          mActivityLists[2] = new java.util.LinkedList();

          uiEngineContext = null;
          mDatabase = null;
          mDestroyed = false;
          mExecutable = null;
          mAutoStreamRuntime = null;
          mPackageRuntime = null;
          mFrameName = null;
          mFrameTransactionMap = new HashMap();
          mStreamChangeTrackerMap = null;
          mInfEngUtils = null;
          mLastAccess = 0;
          mLastWorkItemForFlowInvocation = null;
          mMessageEvaluator = null;
          mName = "";
          mNode = null;
          mNodePage = null;
          mPageAliases = new HashMap();
          mRequestor = null;
          mRequestorPage = null;
          mSavedPulseCounter = -1L;
          mPassivatedPages = null;
          mThisBase = null;
          mThisImpl = null;
          mThisSequence = 0L;
          mThreadPage = null;
          mThreadPagesMetaData = new HashMap();
		  mThreadPagesHistoricalMetaData = null;
		  mPageMetaDataCollectionEnabled = false;
          mFrameTransactionMapSize = 0;

          // Capturing the creation stack costs a Throwable allocation, so it is done only under
          // debug logging for later stale-use diagnostics.
          if( oLog.isDebugEnabled() )
                  mLastRecycled = new Throwable();

          mQueueManager = null;
          mIsPendingPassivation = false;
          mThreadFamily = null;
          mAsyncPoolIDVsCacheKeysMap = new HashMap<String, Set<String>>();
          mQueryParamRegistrar = PRModulesProvider.get().getWeb().getWebSecurity().getQueryParamRegistrar();
          mDisableBACValidation = false;
          // Lock fairness is fixed per class by gUseFairLock; each new instance gets a fresh lock.
          mLock = new PRThreadLock(gUseFairLock);
          mInitOnlyOnceNames = null;
          mOnlyOnceNames = null;
          mNonInteractiveStreamAttributes = null;
          mJavaThread = null;
          mLastInputForDiag = null;
          mTLRequestorPage = null;
          mClassToFeatureMap = new HashMap();
  }
  /**
   * Post: ThisImpl will be null; ThisSequence will be incremented;
   */
  @Override
  public final void clearForReuse()
  {
  	// Cleanup runs in try and the lock release and sequence bump run in finally. A failure in any
  	// cleanup step therefore still releases this thread's locks and invalidates outstanding
  	// handles.
  	try
  	{ 
	    // This *must* go before we update mThisSequence
	    if ((mRequestor != null) && (mRequestor.isMultiThreadRequestor()))
	    {
	        IPageChangeTracker pageChangeTracker = mRequestor.getPageChangeTracker();
	        
	        if (pageChangeTracker != null)
	        {
	            // This assumes mRequestorPage is non-null whenever the requestor is multi-threaded
	            // and has a page change tracker. The frame ID must be numeric text; a non-numeric
	            // value throws NumberFormatException, which the finally block still handles.
	            String frameID = mRequestorPage.getString("pzChangeFrameID");
	
	            if(StringUtils.isNotBlank(frameID)){
	            	pageChangeTracker.stopUsing(Integer.parseInt(frameID));
	            }
	        }
	    }
	
	    // Connection, heartbeat and async-service cleanup is keyed by requestor ID and thread
	    // name. It has to run before mName is reset to "" and before mRequestor is nulled in the
	    // finally block.
	    if (mThisImpl != null && ((IPRThread)mThisImpl).getRequestor()!=null)
	    {
	      PREngineProvider.getData().getDatabaseImplConnectionManager().cleanupConnectionsForThread(((IPRThread)mThisImpl));
	      IServiceHeartbeatManager serviceHBM = PREngineProvider.getSession().getServiceHeartbeatManager();
	      serviceHBM.unregisterServiceForThread(((IPRThread)mThisImpl).getRequestor().getId(), getName());
	      

	      IAsyncServicesManager asm = PREngineProvider.getExec().getAsyncServicesManager();
	      if(null != asm)
	      {
	    	  asm.removeServices(((IPRThread)mThisImpl).getRequestor().getId(), getName());
	      }

	    }
	
	    if (mThisBase != null)
	    {
	        mThisBase.removeAllPages(null);
		if (mThreadPagesMetaData != null) {
			mThreadPagesMetaData.clear();
		}
		mThreadPagesHistoricalMetaData = null;
	    }
	
	    mPageMetaDataCollectionEnabled = false;
	
	    if (mActivityLists != null)
	    		clearActivityLists();
	
	    if (mDatabase != null)
	    {
	        ((EngineDatabase) mDatabase).diagnosticDestroy();
	        mDatabase = null;
	    }
	
	    mDestroyed = false;
	    mExecutable = null;
	    mAutoStreamRuntime = null;
	    mPackageRuntime = null;
            uiEngineContext = null;
	    mFrameName = null;
	    if( mFrameTransactionMap != null )
	        mFrameTransactionMap.clear();
	
	    if( mStreamChangeTrackerMap != null )
	    {
	    	mStreamChangeTrackerMap.clear( mName, mRequestor, ((IPRThread)mThisImpl) );
	        mStreamChangeTrackerMap = null;
	    }
	    
	    if (mNonInteractiveStreamAttributes != null)
	    {
	    	mNonInteractiveStreamAttributes.clear();
	    	mNonInteractiveStreamAttributes = null;
	    }
	
	    if( mInfEngUtils != null )
	    {
	        mInfEngUtils.getReporter().capture( 0 );
	        mInfEngUtils = null;
	    }
	
	    mLastAccess = 0;
	    mLastWorkItemForFlowInvocation = null;
	    mMessageEvaluator = null;
	    mNode = null;
	    mNodePage = null;
	
	    if( mPageAliases != null )
	        mPageAliases.clear();
	    
	    mAuthorization = null;
	
	    mRequestorPage = null;
	    mSavedPulseCounter = -1L;
	    mPassivatedPages = null;
	    mThreadPage = null;
	    mFrameTransactionMapSize = 0;
	    mQueueManager = null;
	    queueProcessorMessageManager = null;
	    if( mRequestProcessor != null )
	    {
	    	mRequestProcessor.clear();
	    	mRequestProcessor = null;
	    }
	    mIsPendingPassivation = false;
	    mThreadFamily = null;
	    
	    AbstractThreadLocalFactory.cleanupAllFactoriesForThisThread();
	    
	    // Cleanup the additional thread data
	    mDBThreadState.clearForReuse(); 
	    mExecThreadState.clearForReuse();    
            // Unlike the other per-thread states, the exec state is dropped here after clearing.
            // Calls that delegate to mExecThreadState, such as clearAlertData, will throw
            // NullPointerException until it is set again.
            mExecThreadState = null;
	    mGenThreadState.clearForReuse();
	    mMonThreadState.clearForReuse();
	    mDeployThreadState.clearForReuse();
	    mGWThreadPages.cleanupGatewayPagesForThread(((IPRThread)mThisImpl));
	    super.clearForReuse();
	    // This reads getName(), so it must run before the finally block resets mName. Threads
	    // whose name ends in one of SPECIAL_THREAD_SUFFIXES keep their registrations.
	    resetQueryStringRegistration();
	    if(mAsyncPoolIDVsCacheKeysMap != null)
	      mAsyncPoolIDVsCacheKeysMap.clear();
	
	    /*Clear all initOnly data */
	    if( mInitOnlyOnceNames != null )
	      mInitOnlyOnceNames.clear();

	    /*Clear all onlyOnce data set as well */
	    if( mOnlyOnceNames != null )
	      mOnlyOnceNames.clear();
	  					
		mJavaThread = null;

		mLastInputForDiag = null;

		mTLRequestorPage = null;
		
		mRequestorLockInfo.clear();
		
		mDataPageAccessListener = null;
		mDataPageAccessDetails = null;
		
		if (mClassToFeatureMap != null) {
			mClassToFeatureMap.clear();
		}
				
  	}
  	finally
	{
		// release locks held by this thread.
		if ( mThisBase != null && mLock != null && mLock.isHeldByCurrentThread() )
		{
			// Setting mLockAttempt to false while lockReleaseAll runs marks that no fresh lock
			// attempt is in progress. The flag goes back to true at the end of finally.
			mLockAttempt = false;
			mThisBase.lockReleaseAll();
			if (MultiThreadHelper.mtLog.isInfoEnabled()) {
				MultiThreadHelper.mtLog
						.info("Released all locks on PRThread, "
								+ mName
								+ " in ThreadData.clearForReuse() method");
			}
		}
		
		// release all read locks held by this thread and nullify the requestor
		if ( mRequestor != null )
		{
			// Read locks are released on the requestor before the reference is dropped. Once
			// mRequestor is null they could no longer be reached from here.
			mRequestor.readLockReleaseAll();
			mRequestor = null;
		}
		
		mThisImpl = null;
		mDestroyed = false;
		
		if( oLog.isDebugEnabled() )
			mLastClearedOrDestroyed = new Throwable();
		
		// Bumping the sequence last makes every handle captured before this call fail validateUse,
		// so a recycled object is never silently used under an old identity. It runs in finally,
		// so the bump happens even when cleanup throws.
		mThisSequence++;

		mName = "";
		mLockAttempt = true;
	}
  }
  
  /**
   * Unlike clearForReuse, this nulls the collections, the per-thread states and the lock, and
   * marks the object destroyed. After this, validateUse throws "Thread has been destroyed", and
   * the object must not be reinitialized except through initNewInstance.
   */
  public final void clearForDisposal()
  {
    final PRThreadBase threadBase = mThisBase;
    try{	  
  	
    // This *must* go before we update mThisSequence
    if ((mRequestor != null) && (mRequestor.isMultiThreadRequestor()))
    {
        IPageChangeTracker pageChangeTracker = mRequestor.getPageChangeTracker();
        
        if (pageChangeTracker != null){
        	String frameID = mRequestorPage.getString("pzChangeFrameID");
        	if(StringUtils.isNotBlank(frameID)){
        		pageChangeTracker.stopUsing(Integer.parseInt(frameID));
        	}
        }
    }
    if (mThisImpl != null && ((IPRThread)mThisImpl).getRequestor()!=null)
    {
      PREngineProvider.getData().getDatabaseImplConnectionManager().cleanupConnectionsForThread(((IPRThread)mThisImpl));
      IServiceHeartbeatManager serviceHBM = PREngineProvider.getSession().getServiceHeartbeatManager();
      serviceHBM.unregisterServiceForThread(((IPRThread)mThisImpl).getRequestor().getId(), getName());
      

      IAsyncServicesManager asm = PREngineProvider.getExec().getAsyncServicesManager();
      if(null != asm)
      {
          asm.removeServices(((IPRThread)mThisImpl).getRequestor().getId(), getName());
      }
      
    }

    if (mThisBase != null)
      mThisBase.removeAllPages(null);
    
    // pxThread is removed explicitly from the user page handler, but only when the handler holds
    // any pages.
    if( mUserPageHandler.size() > 0 )
      mUserPageHandler.removePage( "pxThread" );
    
    if( mActivityLists != null )
    {
      clearActivityLists();
      mActivityLists[0] = null;
      mActivityLists[1] = null;
      mActivityLists[2] = null;
      mActivityLists = null;
    }
    
    if( mDatabase != null )
    {
      ((EngineDatabase)mDatabase).diagnosticDestroy();
      mDatabase = null;
    }
    
    mDestroyed = false;
    mExecutable = null;
    mAutoStreamRuntime = null;
    mPackageRuntime = null;
    uiEngineContext = null;
    mFrameName = null;
    if( mFrameTransactionMap != null )
    {
        mFrameTransactionMap.clear();
        mFrameTransactionMap = null;
    }
    
    if( mStreamChangeTrackerMap != null )
    {
        mStreamChangeTrackerMap.clear( mName, mRequestor, ((IPRThread)mThisImpl) );
        mStreamChangeTrackerMap = null;
    }
    
    if (mNonInteractiveStreamAttributes != null)
    {
    	mNonInteractiveStreamAttributes.clear();
    	mNonInteractiveStreamAttributes = null;
    }
    
    if( mInfEngUtils != null )
    {
      mInfEngUtils.getReporter().capture( 0 );
      mInfEngUtils = null;
    }
    
    mLastAccess = 0;
    mLastWorkItemForFlowInvocation = null;
    mMessageEvaluator = null;
    mNode = null;
    mNodePage = null;
    
    if( mPageAliases != null )
    {
      mPageAliases.clear();
      mPageAliases = null;
    }
    
    mRequestorPage = null;
    mSavedPulseCounter = -1L;
    mPassivatedPages = null;
    mThisBase = null;
    mThreadPage = null;
	mThreadPagesMetaData = null;
	mThreadPagesHistoricalMetaData = null;
	mPageMetaDataCollectionEnabled = false;
    mQueueManager = null;
    queueProcessorMessageManager = null;
    mIsPendingPassivation = false;
    
    AbstractThreadLocalFactory.cleanupAllFactoriesForThisThread();
    mThreadFamily = null;
    
    mDBThreadState.clearForReuse();       
    
    // The exec state may already be null after an earlier clearForReuse, so it is guarded here;
    // the other states are not guarded.
    if( mExecThreadState != null )
      mExecThreadState.clearForReuse();  
    
    mGenThreadState.clearForReuse();     
    mMonThreadState.clearForReuse();     
    mDeployThreadState.clearForReuse();    
    mGWThreadPages.cleanupGatewayPagesForThread(((IPRThread)mThisImpl));
    // The per-thread states are cleared before being nulled, and the superclass is cleaned between
    // those steps.
    super.cleanForDisposal(); 
    mDBThreadState     = null;
    mExecThreadState   = null;
    mGenThreadState    = null;
    mMonThreadState    = null;
    mDeployThreadState = null;
    mGWThreadPages     = null;
    resetQueryStringRegistration();
    mAsyncPoolIDVsCacheKeysMap = null;
    
    if( mInitOnlyOnceNames != null )
    {
      mInitOnlyOnceNames.clear();
      mInitOnlyOnceNames = null; 
    }

    if( mOnlyOnceNames != null )
    {
      mOnlyOnceNames.clear();
      mOnlyOnceNames = null; 
    }
			  
	mJavaThread = null;
	
	mLastInputForDiag = null;

	mTLRequestorPage = null;
	
	mRequestorLockInfo.clear();
	mRequestorLockInfo = null;
	
	mDataPageAccessListener = null;
	mDataPageAccessDetails = null;
	
	mClassToFeatureMap = null;
    
    }finally{
    	// release locks held by this thread.
    	if ( threadBase != null && mLock!=null && mLock.isHeldByCurrentThread() )
    	{	
    		mLockAttempt = false;
	    	threadBase.lockReleaseAll();
	    	if (MultiThreadHelper.mtLog.isInfoEnabled())
	    	{
	    		MultiThreadHelper.mtLog.info("Released all locks on PRThread, "+ mName +" in ThreadData.clearForDisposal() method");
    		}
    	}
    	// release all read locks held by this thread and nullify the requestor
    	if ( mRequestor != null )
    	{
    		mRequestor.readLockReleaseAll();
    		mRequestor = null;
    	}
    	// The lock is dropped only after lockReleaseAll has run above. Nulling it first would skip
    	// the release, because that check requires mLock to be non-null.
    	mLock = null;
    	mThisBase = null;
    	mThisImpl = null;
    	mDestroyed = true;
    	// Long.MIN_VALUE is the sequence after disposal, and clearForReuse only ever increments
    	// from 0. A handle fails validateUseSilently here through mDestroyed, and a stale sequence
    	// never comes back into use.
    	mThisSequence = Long.MIN_VALUE;
    	if( oLog.isDebugEnabled() )
        	mLastClearedOrDestroyed = new Throwable();
    	mName = "";
    	mLockAttempt = true;
    }
  }

  public final long getSequence()
  {
    return mThisSequence;
  }

  /**
   * Callers pass the sequence they read when they obtained this thread. A destroyed object is
   * reported before a recycled one. The stack traces recorded at creation and at clear or destroy
   * are logged only when debug logging was on at those points.
   */
  public final void validateUse( long aSequence )
  {
    if(mDestroyed)
    {
      StaleThreadError error = new com.lanritec.belvarex.pub.context.StaleThreadError("Thread has been destroyed");
      oLog.error( "Trying to use a destroyed thread", error );
     
      if(mLastRecycled != null)
      {          	
    	oLog.error( "Thread was created at the following stack",mLastRecycled);
      }      
    	
      if(null!=mLastClearedOrDestroyed)
      {          	
        oLog.error( "Thread was destroyed at the following stack",mLastClearedOrDestroyed);
      }      
          
      throw error;
    }

    if(mThisSequence != aSequence)
    {
      StaleThreadError error = new com.lanritec.belvarex.pub.context.StaleThreadError("Thread has been recycled");
      oLog.error( "Trying to use a recycled thread", error );

      if(mLastRecycled != null)
      {          	
    	oLog.error( "Thread was created at the following stack",mLastRecycled);
      }      
    	
      if(null!=mLastClearedOrDestroyed)
      {          	
        oLog.error("Thread was cleared for reuse at the following stack",mLastClearedOrDestroyed);
      }      
  	  
      throw error;
    }
  }

  /**
   * This makes the same checks as validateUse, but returns false instead of logging and throwing.
   */
  public final boolean validateUseSilently( long aSequence )
  {
    if(mDestroyed)
      return false;

    if(mThisSequence != aSequence)
      return false;

    return true;
  }
    
  /**
   * This requires mActivityLists and each of its elements to be non-null; callers above check the
   * array first.
   */
  public final void clearActivityLists()
  {
    if( oLog.isDebugEnabled() )
      oLog.debug( "Clearing activity lists." );

    for( int i=0; i < mActivityLists.length; i++ )
    {
      mActivityLists[i].clear();
    }
    
  }

  /**
   * Accessor to check if the thread is destroyed.
   */
  public final synchronized boolean isDestroyed()
  {
      return mDestroyed;
  }
      
  /**
   * get timestamp of last activity occurrance.
   */
  public final long getLastAccess()
  {
      return mLastAccess;
  }

  /**
   * Update last access to current time.
   */
  public final void updateLastAccess()
  {
    mLastAccess = System.currentTimeMillis();
  }

  /**
   * Accessor to get the name.
   */
  public final String getName()
  {
      return mName;
  }
 
  public String getLastWorkItemForFlowInvocation() {
      return mLastWorkItemForFlowInvocation;
  }
  public void setLastWorkItemForFlowInvocation(
          String aLastWorkItemForFlowInvocation) {
      mLastWorkItemForFlowInvocation = aLastWorkItemForFlowInvocation;
  }
  public void clearDeclarativePageData()
  {
    mExecThreadState.clearDeclarativePageData();
  }

  public void clearAlertData()
  {
    mExecThreadState.clearAlertData();
  }
  
  public boolean haveAlreadyEvaluatedFreshness( String aKey)
  {
    return mExecThreadState.haveAlreadyEvaluatedFreshness(aKey);
  }

  public boolean haveAlreadyGeneratedAlert(String aRuleName)
  {
    return mExecThreadState.haveAlreadyGeneratedAlert(aRuleName);
  }

  public void generatedAlertForRule(String aKey)
  {
    mExecThreadState.generatedAlertForRule(aKey);
  }

  public void setEvaluatedFreshness( String aKey)
  {
    mExecThreadState.setEvaluatedFreshness(aKey);
  }

  public boolean isPendingPassivation()
  {
    return mIsPendingPassivation;
  }

  public void setIsPendingPassivation(boolean aIsPendingPassivation)
  {
    mIsPendingPassivation = aIsPendingPassivation;
  }

  /**
   * Pool IDs map to sets of cache keys. The set is created lazily on first use, so duplicate keys
   * collapse. This throws NullPointerException after clearForDisposal, because the map is nulled
   * there.
   */
  public void mapCacheKeyToPoolID(String poolID, String cacheKey)
  {
    if(!mAsyncPoolIDVsCacheKeysMap.containsKey(poolID))
    {
      mAsyncPoolIDVsCacheKeysMap.put(poolID, new HashSet<String>());
    }
    mAsyncPoolIDVsCacheKeysMap.get(poolID).add(cacheKey);
  }

  public void removeCacheKeyListForPoolID(String poolID)
  {
    mAsyncPoolIDVsCacheKeysMap.remove(poolID);
  }

  /**
   * This returns null for an unknown pool ID rather than an empty set.
   */
  public Set<String> getCacheKeysForPoolID(String poolID)
  {
    return mAsyncPoolIDVsCacheKeysMap.get(poolID);
  }

  public boolean poolIDExists(String poolID)
  {
    return mAsyncPoolIDVsCacheKeysMap.containsKey(poolID);
  }
  
  /**
   * Requestor-scoped features are registered on the requestor under this thread's name; everything
   * else goes into this thread's own registrar.
   */
  public void registerQueryString(Map <String,String> queryParams)
  {
	if (PRModulesProvider.get().getWeb().getWebSecurity().isRequestorScopedSecuredFeature(queryParams)) 
	{
		mRequestor.registerQueryString(getName(), queryParams);
	} 
	else {
		mQueryParamRegistrar.register(queryParams);
	}
  }

  public void registerQueryString(String strThreadName, Map <String,String> queryParams)
  {
    if (PRModulesProvider.get().getWeb().getWebSecurity().isRequestorScopedSecuredFeature(queryParams))
    {
	  mRequestor.registerQueryString(strThreadName, queryParams);
    } 
    else {    	
	  mQueryParamRegistrar.register(queryParams);
    }
  }
  
  public boolean isQueryStringRegistered(Map <String,String> queryParams, boolean validateAllFeatures)
  {
	  if (PRModulesProvider.get().getWeb().getWebSecurity().isRequestorScopedSecuredFeature(queryParams)) 
	  {
		  return mRequestor.isQueryStringRegistered(queryParams, validateAllFeatures);
	  }
	  else {
		  // A thread-scoped lookup also succeeds if any ancestor thread registered the parameters.
		  return mQueryParamRegistrar.isRegistered(queryParams, validateAllFeatures) 
				  || isQueryStringRegisteredInParentThread(queryParams, validateAllFeatures);
	  }
  }
  /**
   * This walks up the thread name by slash-separated segments. For example, "A/B/C" checks "A/B"
   * and then "A". A slash at index 0 or no slash ends the walk with "", so the root name itself is
   * never checked.
   */
  private boolean isQueryStringRegisteredInParentThread(
		Map<String, String> queryParams, boolean validateAllFeatures) {
	  
	String currentThread = getName();
			    
	while (StringUtils.isNotBlank(currentThread)) {
	    
	  int index = currentThread.lastIndexOf("/");
	  currentThread = index > 0 ? currentThread.substring(0, index) : "";
	  
	  oLog.debug("Checking parent thread " + currentThread + " for query string registration of " + queryParams);
	  
	  // getThread is called twice, and a parent is assumed to be a PegaThread.
	  if (StringUtils.isNotBlank(currentThread) && mRequestor.getThread(currentThread) != null && 
		 ((PegaThread) mRequestor.getThread(currentThread)).isQueryStringRegistered(queryParams, validateAllFeatures))
	  {
	    return true;
	  }
	}
	return false;
}

public void resetQueryStringRegistration(){
	if(shouldResetQueryStringRegistration()){
		mQueryParamRegistrar.clear();
		if(mRequestor != null){
			mRequestor.resetQueryStringRegistration(getName());
		}
	}
  }
  
  private boolean shouldResetQueryStringRegistration(){  
     // Only suffix matches count. For example, "X/$WorkProcessing" skips the reset, but
     // "X/$WorkProcessing/Y" does not.
     return !Arrays.asList(SPECIAL_THREAD_SUFFIXES).stream().anyMatch(s -> getName().endsWith(s));
  }
  
  
  public String dumpQueryStringRegistry(Map <String,String> queryParams) throws IOException
  {
	String query = "";
	if (PRModulesProvider.get().getWeb().getWebSecurity().isRequestorScopedSecuredFeature(queryParams)) 
    {
		query = mRequestor.dumpQueryStringRegistry(queryParams);
	}
	else
	{
		// The file name carries the current millisecond time, so dumps made in the same
		// millisecond overwrite each other. Only fields marked with @Expose are written.
		String fileName = "QueryParamRegistryDump_Thread_" + System.currentTimeMillis() + ".txt";
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		PRFileUtil.createAndWriteToFileUsingPRFile(fileName, gson.toJson(mQueryParamRegistrar));
		query = fileName;
	}
	    return query;
  }
  
  public QueryParamRegistrar getQueryParamRegistar() {
      return mQueryParamRegistrar;
  }
  
  public void disableBACValidation()
  {
	  mDisableBACValidation = true;
  }

  public boolean isBACValidationDisabled()
  {
	  return mDisableBACValidation;
  }
}
