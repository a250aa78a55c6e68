/*
 * Runs a class and activity pair on a separate requestor, either as a child of the creating
 * requestor, as a detached batch job, or for an agent queue. The constructor captures everything
 * the run needs while the creator is still available: copies of the primary, parameter and other
 * pages, and the user, tenant, access group and requestor type. run() hands the task to the
 * session's doWithRequestorLocked, which calls back into run(IPRRequestor, ...) to configure the
 * new requestor and call QueueProcessor.execute. mRequestor is null until that callback, and
 * preventStart and hasFinished use it as the started marker. isQueuingAllowed takes a
 * bounded-queue permit that run() gives back first.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.OutOfMemoryReporter;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRAuthentication;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.async.AgentTracingUtils;
import com.lanritec.belvarex.session.external.async.IAgentQueue;
import com.lanritec.belvarex.session.external.async.IBatchRequestorTask;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.async.agent.QueueProcessor;
import com.lanritec.belvarex.session.internal.authorization.SessionAuthorization;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BatchRequestorTask implements IBatchRequestorTask
{
    /**
     * Set by the constructor from buildTracerKey only when asynchronous-activity tracing is on for
     * the creating thread, and null otherwise. The run callback hands it, with the tracer
     * settings, to the new requestor through setTracerInfo.
     */
    public String getTracerKey() {
        return mTracerKey;
    }

    public void setTracerKey(String aTracerKey) {
        this.mTracerKey = aTracerKey;
    }

    /**
     * Raw map taken from the creating thread's tracer settings in the same constructor branch as
     * the tracer key, so the two are either both set or both left null.
     */
    public Map getTracerSettings() {
        return mTracerSettings;
    }

    public void setTracerSettings(Map aTracerSettings) {
        this.mTracerSettings = aTracerSettings;
    }
    
    /**
     * True from construction until a caller passes false to setErrorStatus; no method in this
     * class changes it on its own.
     */
    @Override
    public boolean getStatus() {
    	return mSuccess;	   	
    }
    
    /**
     * The three values are stored independently with no cross-check, so a caller can pass success
     * true together with a message or error object and getStatus will still report true.
     */
    @Override
    public void setErrorStatus(boolean success, String errorMessage, Throwable errorObject) {
    	mSuccess = success;
    	mErrorMessage = errorMessage;
    	mErrorObject = errorObject;
    }

    /**
     * Registers the revision identifier string with ModuleVersion once, when the class is loaded.
     */
    private final static String VERSION = ModuleVersion.register("$Id: BatchRequestorTask.java 207879 2016-08-17 14:51:11Z builduser $");

    protected static final LogHelper oLog = new LogHelper(BatchRequestorTask.class);
    
    /**
     * Read once at class load, with a default of true. Because the field is static final,
     * isLightWeightAuth returns this value for the life of the class and later changes to the
     * setting are not seen.
     */
    private static final boolean oUseLightWeightAuth = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/childrequestors/uselightweightauth", true);
    
    /**
     * Read once at class load from the child requestor settings, with a default of 100.
     */
    public static final int gSleepTimeForWaitOnAllBatchActivities = PREngineProvider.getExec().getSettings().getAsInt("initialization/childrequestors/sleeptimeforwait", 100);
    
    /**
     * Shared by all tasks to mask requestor and correlation ids before they are put into
     * LogContext or written to debug messages.
     */
    protected static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();

    String mClassName = null;
    String mActivityName = null;
    /**
     * Value copy made in the constructor, so later changes to the caller's page do not reach the
     * task. updateRunStatusInAgentQueue reads pxSuccess from it after an agent run.
     */
    ParameterPage mParameterPage = null;
    /**
     * Set only for child tasks that have a primary page. It holds the caller's own page, which
     * completeTask writes results back into; detached tasks leave it null and skip that merge.
     */
    ClipboardPage mParentPage = null;
    /**
     * Managed copy of the caller's primary page, passed to QueueProcessor.execute. completeTask
     * clears it and drops the reference.
     */
    ClipboardPage mPrimaryPage = null;
    AgentQueue mAgentTask = null;
    /**
     * Null until the session calls back into run(IPRRequestor, ...). preventStart and hasFinished
     * both treat a non-null value as "started", and completeTask resets it to null.
     */
    public IPRRequestor mRequestor = null;
    String mRequestorType = null;
    String mUserID = null;
    String mTenantID = null;
    /**
     * When true, the run callback marks the new requestor authenticated if its own authentication
     * steps left it unauthenticated. The constructor sets it for queue items and for inherited
     * authenticated users.
     */
    boolean mSpecialAuthenticate = false;
    String mParentRequestorID = null;
    /**
     * Origin recorded on the creating thread if it has one, else the parent id. The run callback
     * copies it onto the new thread's exec state, so a chain of tasks keeps pointing at the first
     * requestor.
     */
    String mOriginatingRequestorID = null;
    String mParentCorrelationID = null;
    String mQueueItemId = null;
    /**
     * Copies of top-level pages. The run callback places them on the new thread by name, then
     * clears and drops the list.
     */
    List mOtherPages;
    /**
     * Set only by preventStart; run() checks it before asking the session for a requestor.
     */
    boolean mPreventStart = false;
    boolean mIsChildRequestorTask = false;
    /**
     * Can only become true for child tasks, and is turned off again when an explicit tenant user
     * id is supplied. It decides whether forced authentication runs, how hasFinished answers and
     * which mode doWithRequestorLocked uses.
     */
    boolean mIsUsingLightWeightAuth = false;
    boolean mIsAgent = false;
    boolean mIsExecutionRequestTask = false;
    String mAccessGroup = null;
    /**
     * Unique time-based value taken once per task. It keys the task in the Agent task map used by
     * removeBatchRequestorTask and appears in log messages.
     */
    final String mId = Long.toString(PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeUnique());
    boolean mSuppressShowHTML = false;
    boolean mIsEngineTask = false;
    /**
     * Both are set together by setForBoundedQueue. When the flag is true, isQueuingAllowed
     * acquires a permit from the semaphore and releasePermission returns it.
     */
    boolean mIsForBoundedQueue = false;
    Semaphore mBoundedQueue = null;
    boolean mTracingScheduled = false;
    /**
     * Set only at the end of a lightweight-auth child run. hasFinished reads it in that mode
     * instead of asking whether the requestor has been destroyed.
     */
    private boolean mTaskCompleted = false;
    private boolean mSuccess = true;
    private Throwable mErrorObject = null;
    private String mErrorMessage = null;
    private AgentRunDetails agentRunDetails;
    private String mTracerKey;
    private Map mTracerSettings;
    private long mCreatedTimeMillis = System.currentTimeMillis();
    /**
     * These four are captured from the creating requestor when it has an authentication object.
     * The run callback uses them to choose anonymous forced authentication when the task runs as
     * the same virtual-session user.
     */
    private boolean mIsVirtualSession;
    private String mAuthServiceName;
    private String mCurrentAccessGroup;
    private String mCurrentUserID;
    
    
    /**
     * Debug message prefixes for the cluster lock and the run-interval checks used by agents.
     */
    private static final String mutualExclusionPrefix = "Agent with mutual exclusion : ";

    private static final String timeIntervalBetweenRunsInClusterPrefix = 
        "Agent with time interval between runs in cluster : ";

    /**
     * Private, so instances are only created through the full constructor, which fills in
     * everything run needs.
     */
    private BatchRequestorTask()
    {
    }
    
    /**
     * Null for non-agent tasks and after completeTask has run.
     */
    public IAgentQueue getAgentQueue()
    {
       return mAgentTask;
    }
    
    public boolean isTracingScheduled()
    {
       return mTracingScheduled;
    }

    /**
     * Writes child-task results back to the caller's page, then releases the task's references.
     * The task's .pyObject contents replace those of the parent's .pyObject, and .pyOutputPage is
     * copied to the parent as pyOutputPage.
     */
    public void completeTask()
    {
        // mParentPage is set only for child tasks, so detached and agent tasks go straight to
        // releasing references.
        if ( mPrimaryPage != null  &&  mParentPage != null )
        {
           // The direct object was updated, not a new one; so merge the values back into the
           // object we started with.
           ClipboardPage objectPage = (ClipboardPage) mPrimaryPage.getObject(".pyObject");
           if ( objectPage != null )
           {
              ClipboardPage parentObjectPage = (ClipboardPage) mParentPage.getObject(".pyObject");
              if ( parentObjectPage != null )
              {
                 parentObjectPage.replace(objectPage, true);
              }
           }

           ClipboardPage outputPage = mPrimaryPage.getPage(".pyOutputPage");
           if (outputPage != null)
           {
              mParentPage.putPage("pyOutputPage", outputPage);
           }
        }

        // After this reset, preventStart and hasFinished answer as though the task had not
        // started, because both test mRequestor.
        mRequestor = null;
        if (mPrimaryPage != null)
        {
           mPrimaryPage.clear();
           mPrimaryPage = null;
        }
        mAgentTask = null;
    }

    /**
     * Get the task ID.
     */
    @Override
    public String getId() { return(mId); }

    /**
     * Prevent the task from actually running.
     * This returns FALSE if the task has already started (it will soon terminate), and TRUE
     * if it has not yet started.
     * Presence of mRequestor is a usable check for started or not - it is NULL before started, and set thereafter.
     */
    @Override
    public boolean preventStart() 
    {
       if (mRequestor != null)
       {
          return false;
       }
       else
       {
          mPreventStart = true;
          return true;
       }
    }
    
    public boolean isMarkedForStop()
    {
       return mPreventStart;
    }

    void setAccessGroup(String aAccessGroup) 
    {
       mAccessGroup = aAccessGroup;
    }

    @Override
    public boolean hasFinished() 
    {
       // Three answers are possible. Before the run callback it returns false. A lightweight-auth
       // child reports true only after markTaskCompleted. Any other task reports true once its
       // requestor is destroyed.
       if ( mRequestor == null )
       {
          return false;  // not started yet
       }
       else if (mIsUsingLightWeightAuth)
       {
          return mTaskCompleted;
       }
       else 
       {
          return mRequestor.isDestroyed();
       }
    }

    public boolean isExecutionRequestTask()
    {
       return mIsExecutionRequestTask;
    }
    
    public String getQueueItemId()
    {
       return mQueueItemId;
    }
    
    public void setEngineTask(boolean aIsEngineTask) 
    {
       mIsEngineTask = aIsEngineTask;
    }
    
    public boolean isEngineTask()
    {
       return mIsEngineTask;
    }

    public boolean isAgent()
    {
       return mIsAgent;
    }

    /**
     * Attaches the semaphore that bounds how many tasks may wait in the queue. With the flag
     * false, both isQueuingAllowed and releasePermission do nothing.
     */
    void setForBoundedQueue(boolean aIsForBoundedQueue, Semaphore aBoundedQueue)
    {
       mIsForBoundedQueue = aIsForBoundedQueue;
       mBoundedQueue = aBoundedQueue;
    }

    /**
     * The user identity is chosen in priority order. A queue item with an item id comes first,
     * then an explicit tenant user id, then the creating requestor's authentication. Pages are
     * copied while the inference engine and auto-populate are off on the creating thread. Last
     * come tracer settings and the requestor type. An InvalidParameterException from a bad page in
     * aOtherPages aborts construction after the thread flags have been restored.
     */
    public BatchRequestorTask( String aClassName, 
                               String aActivityName, 
                               ParameterPage aParameterPage, 
                               ClipboardPage aPrimaryPage, 
                               List aOtherPages, 
                               AgentQueue aAgentTask, 
                               String aRequestorType, 
                               IPRRequestor aCurrentRequestor, 
                               boolean aIsDetachedTask, 
                               boolean aSuppressShowHTML, 
                               ClipboardPage aQueueItem, 
                               String aTenantUserId, 
                               String aTenantId )
    {
       // Becomes true only when an explicit tenant id differs from the creator's tenant. In that
       // case the creator's user name is not carried into the task.
       boolean isThisCrossTenantRequest = false;
    
       mSuppressShowHTML = aSuppressShowHTML;
       boolean authenticated = false;

       if ( aPrimaryPage != null )
       {
          if ( oLog.isDebugEnabled() )
          {
              oLog.debug( "new BatchRequestorTask: " + aClassName + "." + aActivityName + ": " + aPrimaryPage.getClass().getName(), new Exception() );
          }
       }
       mAgentTask = aAgentTask;
       mClassName = aClassName;
       mActivityName = aActivityName;
       // Captured up front because the creating requestor is gone by the time the run callback
       // decides how to authenticate a virtual-session user.
       if(aCurrentRequestor.getAuthentication()!=null ){
    	   mIsVirtualSession= aCurrentRequestor.getAuthentication().isVirtualUserSession();
    	   mAuthServiceName = aCurrentRequestor.getRequestorPage().getString("pyAuthenticationService"); 
    	   mCurrentUserID = getCurrentRequestorUserName(aCurrentRequestor);
        if(mIsVirtualSession && StringUtils.isBlank(mAuthServiceName)){
        	mCurrentAccessGroup = aCurrentRequestor.getAuthorization().getCurrentAccessGroup();
        }
    }

       // Anything not created as detached is treated as a child of the creating requestor.
       mIsChildRequestorTask = !aIsDetachedTask;
       mTenantID = (aCurrentRequestor != null) 
                     ? aCurrentRequestor.getTenantName() 
                     : TenantIdentifier.oDefaultShared.getTenantName();
       // Lightweight auth needs both a child task and the class-level setting; detached tasks
       // never use it.
       mIsUsingLightWeightAuth = (mIsChildRequestorTask) ? isLightWeightAuth() : false;
       mIsAgent = mAgentTask != null;
       // For example, a creator in tenant A with aTenantId B gives cross-tenant true and mTenantID
       // B. aTenantId A gives false, and a blank aTenantId keeps the creator's tenant.
       if (! (StringUtils.isBlank(aTenantId)) )
       {
    	   isThisCrossTenantRequest = !aTenantId.equals(mTenantID);
          // Explicit tenant id.
          mTenantID = aTenantId;
       }
       if ( aQueueItem != null ) 
       {
          mQueueItemId = aQueueItem.getString("pyItemId");
          // An empty pyItemId is turned into null, so the item does not count as an execution
          // request and its user and access group are not read.
          if ( "".equals(mQueueItemId) )
          {
             mQueueItemId = null;
          }
          mIsExecutionRequestTask = mQueueItemId != null;
          if ( mIsExecutionRequestTask ) // all other attributes undefined otherwise
          {
             String userID = aQueueItem.getString("pyUserID");
             mAccessGroup = aQueueItem.getString("pyAccessGroup");
             // A queue item that names a user runs as that user, with special authentication.
             // Without a named user, the task inherits whether the creator is authenticated.
             if ( userID != null  &&  !userID.equals("") )
             {
                mUserID = userID;
                authenticated = true;
                mSpecialAuthenticate = true;
             }
             else 
             {
                mSpecialAuthenticate = aCurrentRequestor.getAuthentication().isAuthenticated();
             }
          }
       }
       else if ( !StringUtils.isBlank(aTenantUserId) )
       {
          // Explicitly provided user id
          mUserID = aTenantUserId;
          // Forced authentication as mUserID in the run callback happens only when lightweight
          // auth is off, so the flag is cleared here for the explicit user to take effect.
          if ( mIsUsingLightWeightAuth )
          {
             if ( oLog.isDebugEnabled() )
             {
                oLog.debug("Ignoring lightweight authentication as an explicit tenant user id has been provided.");
             }
             mIsUsingLightWeightAuth = false;
          }
       }
       else if ( aCurrentRequestor != null )
       {
          if ( aCurrentRequestor.getAuthentication().isAuthenticated() )
          {
             // For a cross-tenant request mUserID stays null, so the next line sets
             // mSpecialAuthenticate and the task uses the default access group rather than the
             // creator's user.
             if(!isThisCrossTenantRequest)
             {
                mUserID = getCurrentRequestorUserName(aCurrentRequestor);
             }
             authenticated = true;
             // Worked cases: a same-tenant task without lightweight auth sets mUserID, so this is
             // false. With lightweight auth it is true. A cross-tenant task leaves mUserID null,
             // so it is true.
             mSpecialAuthenticate = authenticated  && (mUserID == null  ||  mIsUsingLightWeightAuth);
     
             // If we're not continuing as the same user, we must set an access group.
             if (mSpecialAuthenticate)
             {
                // Used only when the task is not continuing as the creator's user, so that an
                // access group is still applied in the run callback.
                mAccessGroup = aCurrentRequestor.getAuthorization().getDefaultAccessGroup();
              
             }
        
             // Or always set the access group if we were asked to do so.
             if ( aParameterPage != null && aParameterPage.getAsBoolean("pzUseCurrentAccessGroupForChild") )
             {
                // This parameter overrides any group chosen above with the creator's current
                // access group, for both child and detached tasks.
                mAccessGroup = aCurrentRequestor.getAuthorization().getCurrentAccessGroup();
             }
             else if ( mIsChildRequestorTask )
             {
                // Without lightweight auth the child authenticates itself, so no access group is passed.
                if ( !isLightWeightAuth() )
                {
                   // A null group makes the run callback skip its access group switch, so the
                   // child keeps what its own authentication gives it.
                   mAccessGroup = null;
                }
             }
          }
          else if ( !mIsAgent )
          {
             // Unauthenticated non-agent task: use the default access group of the current thread.
             mAccessGroup = ((IAuthorization)(aCurrentRequestor.getThread().getAuthorization())).getDefaultAccessGroup();
          }
       }

       // Disable the inference engine and auto-populate on the current thread while the
       // pages are copied; the original states are restored afterwards.
       IPRThread currentThread = null;
       // Defaults used when there is no current thread; in that case the finally block restores
       // nothing.
       boolean originalInfEngineState = true;
       boolean originalAPDisabledState = false;
       if ( aCurrentRequestor != null )
       {
          mParentRequestorID = aCurrentRequestor.getId();
          currentThread = (IPRThread) aCurrentRequestor.getThread();
          String originRequestorId = null;
          if ( currentThread != null )
          {
             originRequestorId = currentThread.getExecThreadState().getOriginRequestor();
             originalInfEngineState = currentThread.getInferenceEngineEnabled();
             originalAPDisabledState = currentThread.getDisableAutoPopulate();
             // Turned off only for the duration of the copying below. The finally block restores
             // the saved values even if a page check throws.
             currentThread.setInferenceEngineEnabled( false );
             currentThread.setDisableAutoPopulate( true );
             
             if ( oLog.isDebugEnabled() )
             {
                StringBuilder message = StringBuilderFactory.acquire();
                message.append("Disabling Inference Engine while creating background requestor task for running batch activity ");
                message.append(mClassName+"."+mActivityName);
                if ( mAgentTask != null )
                {
                   message.append(" executing for Agent : " + mAgentTask.mAgentName);
                }
                message.append(" for tenant " + mTenantID);
                oLog.debug( StringBuilderFactory.exchangeForString(message) );
             }
          }
          // When the creating thread records no origin, the parent itself becomes the origin for
          // this task.
          mOriginatingRequestorID = (originRequestorId != null) ? originRequestorId : mParentRequestorID;
       }
       try
       {
          if ( aPrimaryPage != null )
          {
             mPrimaryPage = aPrimaryPage.copy(false, true);  // managed copy keeps page valid when original goes away
             if ( mIsChildRequestorTask )
             {
                mParentPage = aPrimaryPage;
                // For child tasks the copy's .pyObject is replaced by the parent's own object
                // page, so both pages refer to the same object during the run.
                ClipboardPage parentObjectPage = (ClipboardPage) aPrimaryPage.getObject( ".pyObject" );
                if ( parentObjectPage != null )
                {
                   mPrimaryPage.remove( ".pyObject" );
                   mPrimaryPage.putObject( ".pyObject", parentObjectPage );
                }
             }
          }
          // A value copy, so the task keeps its parameters after the caller's parameter page
          // changes or goes away.
          mParameterPage = (aParameterPage != null) ? aParameterPage.copyValues() : null;
          if (aOtherPages != null)
          {
             mOtherPages = new ArrayList();
             Iterator otherPagesIter = aOtherPages.iterator();
             while (otherPagesIter.hasNext())
             {
                Object maybePage = otherPagesIter.next();
                // Each element must be an internal ClipboardPageAPI that is its own top-level
                // page. The first element that fails stops construction, and the copies made
                // before it are discarded along with the task.
                if ( !(maybePage instanceof ClipboardPageAPI) )
                {
                   throw new InvalidParameterException("Elements of aOtherPages must be internal implementation of ClipboardPage");
                }
                ClipboardPageAPI page = (ClipboardPageAPI) maybePage;
                if ( page.getTopLevelPage() != page )
                {
                   throw new InvalidParameterException("Page " + page.getReference() + " passed to BatchRequestorTask() is not top level page");
                }
                mOtherPages.add(page.copy());
             }
          }
       }
       finally
       {
          if ( currentThread != null )
          {
             currentThread.setInferenceEngineEnabled( originalInfEngineState );
             currentThread.setDisableAutoPopulate( originalAPDisabledState );
          }
       }
       
       PegaAPI tools = null;
       boolean isTracerEnabled = false;       
       // Agent tasks and tasks with no creating thread never get tracer settings.
       if(currentThread !=null && !mIsAgent) {
    	   tools = (PegaAPI)currentThread.getPublicAPI();
    	   if ( tools != null )
           {
               // Tracing is enabled when the creating thread traces "Asynchronous Activity" events
               // for the ruleset of the activity currently running.
               isTracerEnabled = tools.isTraceEnabled( "Asynchronous Activity", ((IExecutable)tools).getActivityRuleSet() );
           }    	   
       }
       if ( isTracerEnabled )
       {
          String tracerKey = buildTracerKey( currentThread );
          setTracerKey( tracerKey );
          setTracerSettings( tools.getTracerSettings());
       }

       // If a requestor type was specified, use that.
       // For an unauthenticated queue item of type APP, derive the requestor type
       // from the item's package name. Otherwise use BATCH.
       mParentRequestorID = aCurrentRequestor.getId();
       // Without an explicit type the task runs as a BATCH requestor. The run callback checks for
       // this type name when it applies the access group.
       if ( aRequestorType == null )
       {
          mRequestorType = "BATCH";
       }
       else
       {
          mRequestorType = aRequestorType;
          // For example, type "APP" with an unauthenticated queue item whose pyPackageName is set
          // uses the requestor type registered for that package. A missing or empty package name
          // keeps "APP".
          if ( !authenticated   &&   aQueueItem != null   &&   "APP".equals(aRequestorType) )
          {
             String packageName = aQueueItem.getString("pyPackageName");
             if ( packageName != null   &&  packageName.length() > 0 )
             {
                mRequestorType = PREngineProvider.getSession().getRequestorInfoForPackage(packageName);
             }
          }
       }
    }

    /**
     * Builds a URL-encoded tracer key from class, activity, originating requestor and a unique timestamp.
     * 
     * Throws: PRRuntimeError: Thrown when UTF-8 is not supported.
     */
   private String buildTracerKey( IPRThread aCurrentThread )
      throws PRRuntimeError
   {
      // Worked example: class Work-A, activity Run, origin H1 and unique time 42 give
      // "Work-A_Run_H1_42". Asterisks are then removed, and URL encoding turns any space into "+"
      // and other reserved characters into percent escapes.
      String tracerKey =
         StringUtils.concat( 1,
            mClassName,
            "_",
            mActivityName,
            "_",
            mOriginatingRequestorID,
            "_",
            Long.toString( aCurrentThread.getDateTimeUtils().currentTimeUnique() ) );
      tracerKey = StringUtils.replaceAll( tracerKey, "*", ""); //* cannot be used in tracer string
      // The key is used in the Tracer URL, so encode its characters.
      try
      {
         tracerKey = URLEncoder.encode( tracerKey, "UTF-8" );
      }
      catch ( UnsupportedEncodingException e )
      {
         // UTF-8 is a standard encoding; this is kept for robustness.
         throw new PRRuntimeError( "This system does not support UTF-8.", e );
      }

      if ( oLog.isDebugEnabled() )
      {
         oLog.debug( "Encoded Tracer Key : " + tracerKey );
      }
      return tracerKey;
   }

   @Override
   public void run()
    {
       // Done first so the permit taken by isQueuingAllowed is returned on every path, including
       // prevented and failed runs. This frees a queue slot as soon as the task leaves the queue.
       releasePermission();  // release the queuing permit before anything else

       // A prevented task does no work. Only engine tasks are removed from the task map here;
       // other tasks are left in it.
       if ( mPreventStart )
       {
          if ( oLog.isWarnEnabled() )
          {
             oLog.warn("Batch activity \""+mClassName+"."+mActivityName+" prevented from starting.");
          }
          if ( mIsEngineTask )
          {
             removeBatchRequestorTask();
          }
          return;
       }

       // While background processing is not healthy, an agent run is closed at once through runEnd
       // with no problem and no access failure, so the agent queue can schedule it again.
       if ( mAgentTask != null   &&   !PREngineProvider.getSession().getBackgroundProcessingStatus().isStatusGood() )
       {
          oLog.debug("Not executing agents at this time -- timeout not yet expired.");
          mAgentTask.runEnd(null, false);
          if ( mIsEngineTask )
          {
             removeBatchRequestorTask();
          }
          return;
       }

       try
       {
          if (oLog.isDebugEnabled() && mAgentTask != null && mAgentTask.mAgentName != null)
             oLog.debug("Starting task for Agent:" + mAgentTask.mAgentName);
          if (mTenantID != null) {
          // The task serves as the callback, which receives the new requestor in run(IPRRequestor,
          // ...), and as the lock object. The tenant name is resolved to an identifier through the
          // tenant cache; with no tenant name, the default shared tenant is used.
          PREngineProvider.getSession().doWithRequestorLocked(
                           mRequestorType, 
                           0,
                           -1L,
                           this,    // IPRRunnable
                           null,    // run as user
                           null,  // run as password
                           null,  // parameter page
                           this,    // lock on here
                           true,
                           mIsUsingLightWeightAuth,
                           PREngineProvider.getSession().getTenantInformationCache().getInfoForName(mTenantID).getTenantIdentifier());
          }
          else {
             PREngineProvider.getSession().doWithRequestorLocked(
                     mRequestorType, 
                     0,
                     -1L,
                     this,    // IPRRunnable
                     null,    // run as user
                     null,  // run as password
                     null,  // parameter page
                     this,    // lock on here
                     true,
                     mIsUsingLightWeightAuth,
                     TenantIdentifier.oDefaultShared);
          }         
       }
       catch ( Throwable t )
       {
          // Agent failures go to runEnd and are not rethrown, so the agent's scheduling continues.
          // Other failures propagate: runtime exceptions unchanged, errors after the health
          // monitor has seen them, and checked throwables wrapped with the class and activity
          // name.
          if ( mAgentTask != null )
          {
             mAgentTask.runEnd(t, false);
          }
          else
          {
             if ( t instanceof RuntimeException )
             {
                throw (RuntimeException)t;
             }
             else if ( t instanceof Error )
             {
                PREngineProvider.getManagement().getHealthMonitorService().processCriticalError(t);
                throw (Error)t;
             }
             else
             {
                throw new PRRuntimeException(StringUtils.concat(0, "Error executing batch task: ", mClassName , ".", mActivityName), t);
             }
          }
       }
       finally
       {
          // Engine tasks are removed from the task map whether the run succeeded, failed or was
          // handed to the agent.
          if ( mIsEngineTask )
          {
             removeBatchRequestorTask();
          }
       }
    }

    /**
     * Hook supplying the initial problem for a run; none by default.
     */
    public Throwable addExceptions() {
    	// Supplies the problem that the run callback starts with and later reports to runEnd. It
    	// returns null here, so a run with no failure reports no problem.
    	return null;
	}

	@Override
	public Object run( IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInput, Map aInfo )
    {
       // theProblem collects the first reason the run did not succeed. isAccessProblem tells
       // runEnd that the reason was authorization rather than the activity itself.
       Throwable theProblem = addExceptions();
       boolean isAccessProblem = false;
       
       try
       
       {
          // Assigning the requestor is what marks the task as started for preventStart and
          // hasFinished.
          mRequestor = aRequestor;
             PRThreadImpl theThread = (PRThreadImpl) mRequestor.getOrCreateThread( "STANDARD", false/*initialize*/, true/*use new*/);
             // An existing thread registration for the running Java thread is kept; the new thread
             // is only registered when none is present.
             if (ThreadContainer.get() == null) {
            	 ThreadContainer.put(theThread);
             }
             // These LogContext entries are cleared in the inner finally block, except nodeId and
             // nodeType.
             LogContext.put("RequestorId", mRequestorIdMasker.mask(mRequestor.getId()));
             // Child requestors are linked to their parent through the correlation id and parent
             // id, and the HTML suppression flag is carried over. The client address is set to a
             // fixed "(Child Requestor)" marker.
             if (mIsChildRequestorTask)
             {
                // Associate this child requestor with its parent.
                mRequestor.setCorrelationId(mParentCorrelationID);

                mRequestor.setSuppressShowMethod( mSuppressShowHTML );
                mRequestor.setIsChildRequestor(true);
                mRequestor.setClientIPAddress( "(Child Requestor)" );
                mRequestor.setLastInputForDiagnostic("(Child Requestor)");
                // Set the parent requestor id on this child requestor.
                mRequestor.setParentRequestorID( mParentRequestorID );
                if ( oLog.isDebugEnabled() )
                {
                   oLog.debug("Executing child requestor task "+getId()+" for parent requestor " + mRequestorIdMasker.mask(mParentRequestorID));
                }
             }
             LogContext.put("CorrelationId", mRequestorIdMasker.mask(mRequestor.getCorrelationId()));
             // Carries the chain's first requestor onto the new thread, so tasks started from this
             // one report the same origin.
             theThread.getExecThreadState().setOriginRequestor(mOriginatingRequestorID);
             aRequestor.setTracerInfo(mTracerKey,mTracerSettings);
             if (mIsAgent)
             {
                mRequestor.setIsAgent(true);
             }
             
             // Records whether the access group block below succeeded, so the guest branch later
             // does not replace the group that was switched in.
             boolean accessGroupSwitched = false;
             mRequestor.setTenantName(mTenantID);
              
             //Set tenant specializations
             UserSpecializations usOrig = theThread.getSpecializations();
             // Rebuilt so that the thread resolves rules for the task's tenant, while keeping the
             // locale and device from the original specializations.
             UserSpecializations usUpdated = PREngineProvider.getExec().createUserSpecializations(usOrig.getLocale(),usOrig.getDevice(), mRequestor.getTenantIdentifier());
             theThread.setSpecializations(usUpdated);              
             if (( (IPRNode) PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment())
            	  {
                         LogContext.put("tenantid", mRequestor.getTenantName());
                         mRequestor.getRequestorPage().putString("pzTenantName", mRequestor.getTenantName());
                   }

             
             LogContext.put("nodeId", mRequestor.getNode().getNodeUniqueID());
             LogContext.put("nodeType", mRequestor.getNode().getNodeClassificationType());
             
             // Runs when a user was chosen in the constructor or the task is a child. A child
             // without a user id still gets its access group applied.
             if ( mUserID != null || mIsChildRequestorTask)
             {
                // Lightweight children skip forced authentication entirely. Their identity comes
                // from the lightweight mode passed to doWithRequestorLocked.
                if ( !mIsUsingLightWeightAuth && mUserID != null )
                {
                   // A virtual (anonymous) session of the same user gets its own anonymous
                   // authentication, so the requestor carries the right user context.
                   if(mIsVirtualSession && mUserID.equalsIgnoreCase(mCurrentUserID))
        		   {
                	   // The same virtual-session user is authenticated anonymously, through the
                	   // captured authentication service if there is one, otherwise with the
                	   // access group captured at construction.
                	   if(StringUtils.isNotBlank(mAuthServiceName)){
                		   mRequestor.getAuthentication().forceAuthenticationForAnonymousUser(mUserID, true, mRequestor, mAuthServiceName);                		   
                	   }else{
                		   mRequestor.getAuthentication().forceAuthenticationForAnonymousUserwithAccessGroup(mCurrentAccessGroup,true,mRequestor);                		   
                	   }
        		   }else{
        			   // Any other user, including a virtual-session task running as a different
        			   // user, is force-authenticated by user id.
        			   mRequestor.getAuthentication().forceAuthentication( mUserID, true );
        		   }
                }
                // BATCH requestors replace their access group outright and always count as
                // switched. Other types count as switched only when setActiveAccessGroup reports
                // success.
                if ( mAccessGroup != null && mAccessGroup.length() > 0 )
                {
                   try
                   {
                      // set the access group into the requestor that we just created
                      if (mRequestor.getTypeName().equals("BATCH")) {
                         theThread.getAuthorization().replaceAccessGroup(theThread, mAccessGroup);
                         accessGroupSwitched = true;
                      }
                      else {
                         accessGroupSwitched = theThread.getAuthorization().setActiveAccessGroup(theThread, mAccessGroup);
                      }
                   }
                   catch ( PRException ex )
                   {
                      // The failure is kept for runEnd and flagged as an access problem. The early
                      // return that follows still runs every finally block below.
                      oLog.error("Child Requestor unable to switch to access group: " + mAccessGroup +
                                 " to execute " + mClassName+"."+mActivityName, ex);
                      theProblem = ex;
                      isAccessProblem = true;
                   }
                }
             }
             
             boolean agentBypassAuthentication = false;
          try
          {
             // An access failure skips all execution, but agent bookkeeping and LogContext cleanup
             // in the finally blocks still happen.
             if ( isAccessProblem )
             {
                return null;
             }
             if ( mUserID != null )
             {
                LogContext.put("userid", mUserID);
             }
             if (oLog.isDebugEnabled())
             {
                if (mAgentTask != null && mAgentTask.mAgentName != null)
                {
                   oLog.debug("Batch activity \""+mClassName+"."+mActivityName+
                              "\" executing for Agent : \"" + (mAgentTask.mAgentName)+ "\"");
                }
             }
     
             // Setting the delete timeout to zero is applied before any work starts on this
             // requestor.
             mRequestor.setDeleteTimeout(0);
             mRequestor.setLastInputForDiagnostic( mClassName + '.' + mActivityName );
             // Any earlier usage snapshot is returned to its factory before a new one is stored,
             // and total request timing starts. The timing is stopped in the finally block paired
             // with this try.
             IPAL palData = (IPAL) theThread.getPAL();
             PALDuration palRequestTime = (PALDuration) palData.getStatVal( PREngineProvider.getMon().getPALStatFinder().getTotalRequestTime() );
             LUStatistic luStat = mRequestor.getMonRequestorState().getPalSnap();
             if ( luStat != null )
             {
             PREngineProvider.getMon().getLUStatisticFactory().release( mRequestor.getMonRequestorState().getPalSnap() );
             }
             mRequestor.getMonRequestorState().setPalSnap( palData.getLUStatistic() );
     
             palRequestTime.startTiming();
             boolean hasAcquiredClusterWideLockOnAgentInfo = false;
             try
             {

                // Only agent tasks do the ruleset, bypass and tracing steps that follow.
                if ( mAgentTask != null )
                {
                   String rs = mAgentTask.getRuleSetName();
                   String rowNum = mAgentTask.getQueueNumber();
                   // The agent's ruleset is inserted at position 0 when it is missing from the
                   // thread's list, whatever its version, so the agent's rules are found first.
                   if ( !theThread.getAuthorization().getRuleSets().containsIgnoreVersion(rs) )
                   {
                      ArrayList alTemp = new ArrayList();
                      alTemp.add(rs);
                      theThread.getAuthorization().alterRuleSetList( 0, alTemp );
                   }
     
                   // Bypass marks the requestor authenticated only for this run. The finally block
                   // below clears it again, and the task is still labelled System below.
                   if ( mAgentTask.getBypassAuthentication() )
                   {
                      agentBypassAuthentication = true;
                      mRequestor.getAuthentication().setUserAuthenticated(true);
                   }
                   
                   // A forced run looks for the trace-now flag in AgentInfo, and a normal run
                   // looks for trace-next-run.
                   mTracingScheduled = isTracingQueuedForThisRun();
                   if ( mTracingScheduled )
                   {
                      logDebugMessage("Attempting to delay the agent " + 
                            mAgentTask.mRuleSetName + ":" + mAgentTask.mAgentName + " for tracing." + 
                            " isForcedAgentRun " + isForcedRun());
                      
                      // update the AgentInfo table with the requestor id
                      getAgentTracingUtils().updateRequestorIdInAgentInfo(mAgentTask.mAgentName, mAgentTask.mRuleSetName, 
                            PREngineProvider.getSession().getNodeContainer().getNodeUniqueID(), mRequestor.getId());

                      mRequestor.setLastInputForDiagnostic(rs + " #" + rowNum + ": Waiting up to 60 seconds for Tracer connection"); 
                              
                      // Blocks for up to 60 seconds
                      boolean isTracerAvailable = isTracerAvailable(60);
                      // A forced run exists only to be traced, so it ends when no tracer appears.
                      // A scheduled run that was queued for tracing continues untraced.
                      if ( !isTracerAvailable && isForcedRun() )
                      {
                         logDebugMessage("Terminating this run for agent " + 
                               mAgentTask.mRuleSetName + ":" + mAgentTask.mAgentName + " since this is a forced run and no tracer session was found");
                         return null;
                      }
                   }
                   else if ( isForcedRun() )
                   {
                      // A forced run with no tracing queued in AgentInfo also ends without
                      // executing.
                      logDebugMessage("Terminating this run for agent " + 
                            mAgentTask.mRuleSetName + ":" + mAgentTask.mAgentName + " since this is a forced run and AgentInfo does not have tracing scheduled");
                      return null;
                   }
                }
               
                // An agent with a default access group takes it through resetForAgent and skips
                // the parameter-page login below. Any failure there becomes a PRSecurityException
                // carrying the login error text when one exists.
                if ( mAgentTask != null && mAgentTask.getDefaultAccessGroup().length() > 0 )
                {
                   mRequestor.createPage("Code-Security", "LoginError");
                   try
                   {
                      // assign to the requestor thread an agent task's default access group
                      theThread.getAuthorization().resetForAgent(null, mAgentTask.getDefaultAccessGroup());
                   }
                   catch ( Throwable thr )
                   {
                      isAccessProblem = true;
                      // Called before building the message, so out-of-memory conditions are
                      // reported even though the throwable is otherwise only kept as the cause.
                      OutOfMemoryReporter.reportIfOutOfMemory(thr);
                      String message = "Problems encountered when setting the access group for the queue activity";
                      String loginError = mRequestor.getAuthentication().getLoginError();
                      if ( loginError != null )
                      {
                         message = message + ": " + loginError;
                      }
                      if (oLog.isDebugEnabled())
                      {
                         oLog.debug(message);
                      }
                      theProblem = new PRSecurityException(message, thr);
                   }
                   if ( isAccessProblem )
                   {
                      return null;
                   }
                }
                else
                {
                   // Without an agent access group: authenticate with credentials from the
                   // parameter page, or apply a requested ruleset list. Any access group is
                   // set after authentication.
                   if ( mParameterPage != null )
                   {
                      // First check to see if we are supposed to login
                      // as a specific user id.
                      String userName = mParameterPage.getString("pzUserName");
                      String pw = mParameterPage.getString("pzPassword");
                      // Logging in needs both a name and a password that are non-empty. A failed
                      // login logs an error and returns without executing, with no problem
                      // reported to runEnd.
                      if ( userName != null && !(userName.equals("")) &&
                           pw != null && !(pw.equals("")) )
                      {
                         mRequestor.getAuthentication().performAuthentication( userName, pw );
                         if ( !mRequestor.getAuthentication().isAuthenticated() )
                         {
                            // Failed credentials: log and skip execution.
                            oLog.error("Batch activity " + mActivityName + " will not be executed, failed authentication");
                            return null;
                         }
                      }
                      else
                      {
                         // No user name given: apply any requested rulesets.
                         List rsl = (List)( mParameterPage.getObject( "pzRulesetList") );
                         // Requested rulesets are inserted at position 0 of the thread's ruleset
                         // list when no login is requested.
                         if ( rsl != null && rsl.size() > 0 )
                         {
                            theThread.getAuthorization().alterRuleSetList( 0, rsl );
                         }
                      }
                   }
     
                   // A guest requestor whose group was not already switched gets mAccessGroup as
                   // its only available group and as its active group.
                   if ( !accessGroupSwitched  &&
                        !mRequestor.getAuthentication().isAuthenticated() )
                   {
                      // If no user was authenticated, then we are acting as "anonymous" (guest)
                      // and we must set the access group here.
                      if ( mAccessGroup != null && !mAccessGroup.equals("") )
                      {
                         theThread.getAuthorization().setAvailableAccessGroups( Arrays.asList(new String[]{mAccessGroup}) , mAccessGroup);
                      }
                   }
                }
                                   
                // Unauthenticated or bypassing requestors are identified as System
                if ( !mIsUsingLightWeightAuth )
                {
                   // Requestors that are unauthenticated, or authenticated only by agent bypass,
                   // are labelled with the System identifier and an Agent(class.activity) user
                   // name. Lightweight children keep the identity they already have.
                   if ( agentBypassAuthentication ||
                        !mRequestor.getAuthentication().isAuthenticated() )
                   {
                      ClipboardPage theRequestorPage = mRequestor.getRequestorPage();
                      theRequestorPage.putString( "pyUserIdentifier", "System" );
                      theRequestorPage.putString( "pxUserIdentifier", "System" );
                      String agentName = "Agent(" + mClassName + "." + mActivityName + ")";
                      theRequestorPage.putString( "pyUserName", agentName );
                      theRequestorPage.putString( "pxUserName", agentName );
                   }
                }
     
                // Also, if we spawned an additional un-authenticated requestor from
                // an agent queue request for which authentication was (optionally)
                // by-passed using 'bypass auth' option, set authentication.
                if ( mSpecialAuthenticate && !mRequestor.getAuthentication().isAuthenticated() )
                {
                   if ( oLog.isInfoEnabled() )
                   {
                      oLog.info("Authenticating an un-authenticated batch " +
                                "task as it was spawned from an agent task which " +
                                "has by-pass-authentication enabled.");
                   }
                   // For example, a same-tenant lightweight child has mSpecialAuthenticate true,
                   // so it is marked authenticated here if it is not authenticated already.
                   mRequestor.getAuthentication().setUserAuthenticated(true);
                }
     
                // A blank activity name is logged and nothing runs. theProblem stays unset, so an
                // agent's runEnd sees a normal end.
                if ( mActivityName.length() == 0 )
                {
                   oLog.error("Batch requestor has a blank activity name, execution ignored");
                }
                else
                {
                   // Each copied page is recreated on the new thread under its original name and
                   // filled from the copy. The list is then dropped, so a second pass would place
                   // nothing.
                   if ( mOtherPages != null )
                   {
                      Iterator otherPagesIter = mOtherPages.iterator();
                      while ( otherPagesIter.hasNext() )
                      {
                         ClipboardPage origPage = (ClipboardPage)( otherPagesIter.next() );
                         ClipboardPage threadPage = theThread.createPage("", origPage.getName());
                         threadPage.replace( origPage );
                      }
                      mOtherPages.clear();
                      mOtherPages = null;   // don't need these anymore
                   }
                   // A requestor still holding bootstrap session authorization gets a session
                   // authorization allocated from the new thread before the activity runs.
                   if ( ((SessionAuthorization) mRequestor.getSessionAuthorization()).isBootstrap() )
                   {
                      mRequestor.allocateSessionAuthorization(theThread);
                   }
     
                   boolean allowedToExecute = true;
                   // With mutual exclusion on, only the node that gets the cluster-wide lock may
                   // run, and with the interval check also on, only once the interval has passed.
                   // Without mutual exclusion, the task runs and the interval is not checked.
                   if ( isMutualExclusionEnabled() )
                   {
                      if ( acquireClusterWideLockOnAgentInfo() )
                      {
                         hasAcquiredClusterWideLockOnAgentInfo = true;
                         allowedToExecute = true;

                         if ( isEnabledTimeIntervalBetweenRunsInCluster() )
                         {
                            allowedToExecute = canExecuteAgentBasedOnTimeIntervalBetweenRunsInCluster(theThread);
                         }
                      }
                      else
                      {
                         hasAcquiredClusterWideLockOnAgentInfo = false;
                         allowedToExecute = false;
                      }
                   }
     
                   if ( allowedToExecute )
                   {
                      QueueProcessor.execute( this, theThread, mClassName, mActivityName, mPrimaryPage, mParameterPage );

                      // The cluster-wide start time is written only after a run that actually
                      // executed, so a refused run does not push the next allowed time forward.
                      if ( isEnabledTimeIntervalBetweenRunsInCluster() )
                      {
                         updateClusterWideLastStartTimeOfAgent(theThread);
                      }
                   }
                }
             }
             finally
             {
                // The lock is released only if this run acquired it, including after early returns
                // and failures.
                if ( hasAcquiredClusterWideLockOnAgentInfo )
                {
                   releaseClusterWideLockOnAgentInfo();
                }
                palRequestTime.stopTiming();
                // Undoes the temporary authentication granted for bypassing agents, so the
                // requestor does not stay authenticated after the run.
                if ( agentBypassAuthentication && mRequestor != null && mRequestor.getAuthentication() != null )
                {
                   // Reset the authentication set for the bypassing agent
                   mRequestor.getAuthentication().setUserAuthenticated(false);
                }
             }
          }
          catch ( PRInterruptedException ie )
          {
             // Rethrown to the outer catch, which logs it and returns null, so an interruption is
             // never reported to the health monitor as a critical error.
             if ( oLog.isWarnEnabled() )
             {
                oLog.warn("Batch activity \""+mClassName+"."+mActivityName+" was interrupted.", ie);
             }
             throw ie;
          }
          catch (Throwable oneProblem)
          {
             // Any other failure becomes the problem for runEnd. A PRRuntimeError caused by
             // running out of memory skips the error log, but every failure still goes to the
             // health monitor.
             boolean logError = true;
             theProblem = oneProblem;
             if (theProblem instanceof PRRuntimeError) {
                Throwable cause = ((PRRuntimeError) theProblem).getCause();
                if (cause instanceof OutOfMemoryError) {
                   logError = false;
                }
             }
             if (logError) {
                oLog.error("Batch activity \""+ mClassName + '.' + mActivityName +"\" threw:", oneProblem);
             }
             PREngineProvider.getManagement().getHealthMonitorService().processCriticalError(oneProblem);
          }
          finally
          {
             // Take a final usage snapshot for unauthenticated agents.
             if ( mIsAgent )
             {
                // An agent requestor that ends unauthenticated gets a TERMINATED usage snapshot,
                // labelled ruleset:queue:class.activity.
                PRAuthentication auth = theThread.getRequestor().getAuthentication(false);
                if ( auth == null  ||  !auth.isAuthenticated() )
                {
                   String procLabel = StringUtils.concat(0, 
                         mAgentTask.getRuleSetName(), ":",  
                         mAgentTask.getQueueNumber(), ":", 
                         mAgentTask.getActivityClass(), ".", 
                         mAgentTask.getActivityName());
                   theThread.getRequestor().getMonRequestorState().takeUsageSnapshot("TERMINATED", procLabel);
                }
             }

             if (mAgentTask != null)
             {
               if (oLog.isDebugEnabled())
               {
                 oLog.debug("run(): " + mClassName + "." + mActivityName + "; ending run.");
               }
               
               // Forced tracing runs do not call runEnd. They only report a result through
               // updateRunStatusInAgentQueue, using the debug queue.
               if(!isForcedRun()){
                  mAgentTask.runEnd(theProblem,  isAccessProblem);
               }
               // Reset agent info tracing fields
               if ( mTracingScheduled )
               {
                  // Clears the AgentInfo tracing fields set for this run, so the next run is not
                  // treated as traced.
                  getAgentTracingUtils().resetTracingFieldsInAgentInfo(mAgentTask.mAgentName, mAgentTask.mRuleSetName, 
                        PREngineProvider.getSession().getNodeContainer().getNodeUniqueID());
               }
             }
             // Removal happens only for tasks that removeBatchRequestorTask selects, namely
             // standalone tasks and engine tasks.
             removeBatchRequestorTask();
             if ( mIsChildRequestorTask )
             {
                if ( oLog.isDebugEnabled() )
                {
                   oLog.debug("Finished executing child requestor task "+getId()+" for parent requestor " + mRequestorIdMasker.mask(mParentRequestorID));
                }
                // Lightweight children signal completion here. hasFinished does not use the
                // requestor's destroyed state for them.
                if ( mIsUsingLightWeightAuth )
                {
                   markTaskCompleted();
                }
             }
             LogContext.remove("userid");
             LogContext.remove("RequestorId");
             LogContext.remove("InteractionNumber");
             LogContext.remove("tenantid");
             LogContext.remove("CorrelationId");
          }
    }
       catch ( PRInterruptedException ie )
       {
          oLog.error(ie.toString());
          return null;
       }
       finally
       {
          // Every agent run, whether it executed or returned early, reports a result through
          // updateRunStatusInAgentQueue.
          if(mAgentTask != null)
             updateRunStatusInAgentQueue();
       }
       
       return null;
    }
    
    private void updateRunStatusInAgentQueue() {
       // For example, pxSuccess "success" gives "Success", while any other value, including null,
       // gives "Scheduled". Scheduled runs add to the result queue and forced runs to the debug
       // result queue, and a missing queue is skipped.
       String status = (String)mParameterPage.getObject("pxSuccess");
       String result = ("Success".equalsIgnoreCase(status)) ?  "Success" : 
          "Scheduled"; 
       if(!isForcedRun()) {
          if(mAgentTask.getResQueue() != null)
             mAgentTask.getResQueue().add(result);
       }
       else {
          if(mAgentTask.getDebugResQueue() != null)
             mAgentTask.getDebugResQueue().add(result);
       }
       
    }

    private AgentTracingUtils getAgentTracingUtils()
    {
       return PREngineProvider.getSession().getAgentTracingUtils();
    }

    /**
     * Checks the tracer session rack once per second, up to waitTimeInSeconds times. With 60, a
     * session seen on the fifth check returns true after about 4 seconds of polling plus a further
     * 15-second wait, and no session returns false after about 60 seconds.
     */
    private boolean isTracerAvailable(int waitTimeInSeconds) throws InterruptedException
    {
       boolean isTracing = false;
       for ( int i=0; i < waitTimeInSeconds; i++ )
       {
          // Is Tracing going on? If yes, this requestor is in tracing mode.
          if ( PREngineProvider.getMon().getTracerSessionRack().isTracing( mRequestor.getId() ) )
          {
             logDebugMessage("Found tracer session for the requestor " + mRequestorIdMasker.mask(mRequestor.getId()));
             isTracing = true;
             // Give the tracer 15 seconds to connect
             Thread.sleep(15000);
             break;
          }
          Thread.sleep(1000);
       }
       return isTracing;
    }

    /**
     * Any failure while reading AgentInfo is logged at debug level and treated as no tracing
     * queued, so the run proceeds untraced, or ends if it is a forced run.
     */
    private boolean isTracingQueuedForThisRun()
    {
       boolean isTracingQueued = false;
       try
       {
          AgentInfo agentInfo = AgentInfoManager.getAgentInfo( mAgentTask.mAgentName, 
                mAgentTask.mRuleSetName, 
                PREngineProvider
                   .getSession()
                   .getNodeContainer()
                   .getNodeUniqueID() );
          if ( agentInfo != null )
          {
             if ( isForcedRun() )
             {
                isTracingQueued = agentInfo.isTraceNow();
             }
             else
             {
                isTracingQueued = agentInfo.isTraceNextRun();
             }
          }
       }
       catch ( Throwable th )
       {
          if( oLog.isDebugEnabled() )
          {
             oLog.debug( "Failed to find tracing related fields in Agent info for " + mAgentTask.mAgentName + " defined in ruleset "+ mAgentTask.mRuleSetName,
                   th);
          }
       }
       return isTracingQueued;
    }
    
    /**
     * A run counts as forced only when run details are attached and mark it as a tracing run.
     * Tasks without details are never forced.
     */
    public boolean isForcedRun()
    {
       if(agentRunDetails == null)
          return false;
       return agentRunDetails.isTracingRun(); 
    }



    /**
     * An IllegalStateException from the release is logged as a failure and not propagated.
     */
    private void releaseClusterWideLockOnAgentInfo()
    {
       logReleaseClusterWideLockOnAgentInfo();
       try
       {
          AgentInfoManager.releaseClusterWideLockOnAgentInfo( mAgentTask.getAgentName(), mAgentTask.getRuleSetName() );
       }
       catch ( IllegalStateException e )
       {
          logReleaseClusterWideLockOnAgentInfo_Exception();
       }
       logReleaseClusterWideLockOnAgentInfo_Success();
    }

    /**
     * Compares this node's run start with the latest start recorded for the cluster.
     */
    private boolean canExecuteAgentBasedOnTimeIntervalBetweenRunsInCluster( PRThreadImpl aThread )
    {
       boolean allowedToExecute = false;

       long clusterWideLastStartTimeOfAgent = getClusterWideLastStartTimeOfAgent(aThread);

       if ( hasTimeIntervalBetweenRunsInClusterElapsed(clusterWideLastStartTimeOfAgent) )
       {
          allowedToExecute = true;
       }
       return allowedToExecute;
    }

    /**
     * Asks AgentInfoManager for the lock for this agent name and ruleset. A false result means
     * another node holds it, and the caller skips execution.
     */
    private boolean acquireClusterWideLockOnAgentInfo()
    {
       logAcquireClusterWideLockOnAgentInfo();
       boolean lockAcquired =
          AgentInfoManager.acquireClusterWideLockOnAgentInfo( mAgentTask.getAgentName(), mAgentTask.getRuleSetName() );
       if ( lockAcquired )
       {
          logAcquireClusterWideLockOnAgentInfo_Success();
       }
       else 
       {
          logAcquireClusterWideLockOnAgentInfo_Failure();
       }
       return lockAcquired;
    }

    /**
     * Worked example: a cluster start of 1,000,000 ms, an interval of 300 seconds (300,000 ms) and
     * a current start of 1,250,000 ms give 1,250,000 against 1,300,000, so the run is refused. A
     * cluster start of 0, meaning none recorded, allows any start of at least the interval itself.
     */
    private boolean hasTimeIntervalBetweenRunsInClusterElapsed( long aClusterWideLastStartTimeOfAgent )
    {
       long currentRunStartTimeOfAgent = mAgentTask.getLastRunStart().getTime();
       long intervalBetweenRunsInCluster =
          mAgentTask.getTimeIntervalBetweenRunsInClusterInSeconds() * 1000;
       boolean hasIntervalBetweenRunsInClusterPassed =
          ( currentRunStartTimeOfAgent >= aClusterWideLastStartTimeOfAgent + intervalBetweenRunsInCluster );
       if ( !hasIntervalBetweenRunsInClusterPassed )
       {
          logIntervalBetweenRunsInClusterNotPassed(
             aClusterWideLastStartTimeOfAgent,
             currentRunStartTimeOfAgent,
             intervalBetweenRunsInCluster );
       }
       return hasIntervalBetweenRunsInClusterPassed;
    }

    /**
     * The start time is written both to the in-memory "cluster" AgentInfo entry, which is read
     * first, and to the database, which nodes fall back to when that entry has no time.
     */
    private void updateClusterWideLastStartTimeOfAgent( IPRThread aThread )
    {
       updateClusterWideLastStartTimeOfAgentInAgentInfo();
       updateClusterWideLastStartTimeOfAgentInDatabase(aThread);
       logUpdateClusterWideLastStartTimeOfAgent();
    }

    private void updateClusterWideLastStartTimeOfAgentInAgentInfo()
    {
       mAgentTask.updateAgentInfo( mAgentTask.getAgentName(), 
          mAgentTask.getRuleSetName(), 
          "cluster", 
          mAgentTask.getLastRunStart(), 
          mAgentTask.getLastRunFinish(), 
          mAgentTask.getLastExceptionData() );
    }


    /**
     * The page is built with the same key properties that
     * getClusterWideLastStartTimeOfAgentFromDatabase uses to open it. A database error is logged
     * and the in-memory update stays in place.
     */
    private void updateClusterWideLastStartTimeOfAgentInDatabase( IPRThread aThread )
    {
       ClipboardPage agentClusterInfoPage = 
          aThread.createPage( "Data-Agent-ClusterInfo",
             "", // no stepPage.
             false ); // no add to requestor.

       agentClusterInfoPage.putString( "pyRuleSet", mAgentTask.getRuleSetName() );
       agentClusterInfoPage.putString( "pyAgentActivity", mAgentTask.getActivityName() );
       agentClusterInfoPage.putString( "pyAgentActivityClass", mAgentTask.getActivityClass() );
       agentClusterInfoPage.getProperty("pyLastRunStart")
             .setValue( mAgentTask.getLastRunStart() );
       try
       {
          // if page is already present in DB then update. else create a new record.
          aThread.getDatabase().save(agentClusterInfoPage, false, true);
       }
       catch ( DatabaseException e )
       {
          oLog.error(e.getMessage());
       }
    }
    
    /**
     * The in-memory "cluster" entry is tried first, and 0 falls back to the database. If both give
     * 0, the interval counts from the epoch and is treated as elapsed.
     */
    private long getClusterWideLastStartTimeOfAgent( IPRThread aThread )
    {
       long clusterWidelastRunStart = getClusterWideLastStartTimeOfAgentFromAgentInfo();
       
       if ( clusterWidelastRunStart == 0 /*no entry found*/ )
       {
          clusterWidelastRunStart = getClusterWideLastStartTimeOfAgentFromDatabase(aThread);  
       }
       logGetClusterWideLastStartTimeOfAgent(clusterWidelastRunStart);
       return clusterWidelastRunStart;
    }

    /**
     * Returns 0 when there is no "cluster" entry or the entry has no start time.
     */
    private long getClusterWideLastStartTimeOfAgentFromAgentInfo()
    {
       AgentInfo agentInfo =  
          AgentInfoManager.getAgentInfo( mAgentTask.getAgentName(), 
             mAgentTask.getRuleSetName(), 
             "cluster" );
          
       if ( agentInfo != null )
       {
          Date lastRunStart = agentInfo.getLastRunStart();
          if ( lastRunStart != null )
          {
             return lastRunStart.getTime();
          }
       }
       return 0;
    }

    /**
     * A missing record, a record without pyLastRunStart, or a database error all give 0, which
     * lets the agent run.
     */
    private long getClusterWideLastStartTimeOfAgentFromDatabase( IPRThread aThread )
    {
       // stored last run start in database.
       StringMap keyMapOfAgent = new HashStringMap(); 
       keyMapOfAgent.putString("pxObjClass", "Data-Agent-ClusterInfo");
       keyMapOfAgent.putString("pyAgentActivity", mAgentTask.getActivityName());
       keyMapOfAgent.putString("pyAgentActivityClass", mAgentTask.getActivityClass());
       keyMapOfAgent.putString("pyRuleSet", mAgentTask.getRuleSetName());
          
       try 
       {
          ClipboardPage clusterWideAgentInfoPage = aThread.getDatabase().open(keyMapOfAgent, true);

          if ( clusterWideAgentInfoPage == null )
          {
             return 0;
          }
          Date clusterWideAgentRunStartDate = clusterWideAgentInfoPage.getDate("pyLastRunStart");
                
          if ( clusterWideAgentRunStartDate == null )
          {
             return 0;
          }
          return clusterWideAgentRunStartDate.getTime();
       } catch (DatabaseException e) 
       {
          oLog.error(e.getMessage());
          return 0;
       }
    }

    private void logUpdateClusterWideLastStartTimeOfAgent()
    {
       if ( oLog.isDebugEnabled() )
       {
          oLog.debug(
             timeIntervalBetweenRunsInClusterPrefix
                + "Agent last start time on cluster as updated by node id "
                + mAgentTask.getNodeId()
                + " is " + mAgentTask.getLastRunStart() );
       }
    }

    /**
     * Logs the value used for the interval check. A 0 appears as the epoch date.
     */
    private void logGetClusterWideLastStartTimeOfAgent( long aClusterWidelastRunStart )
    {
       if ( oLog.isDebugEnabled() )
       {
          oLog.debug(
             timeIntervalBetweenRunsInClusterPrefix 
                + "Agent last start time on cluster as queried by node id "
                + mAgentTask.getNodeId()
                + " is " + new Date( aClusterWidelastRunStart ) );
       }
    }

    /**
     * Adds the interval to the last start to report the earliest time at which another run would
     * be allowed.
     */
    private void logIntervalBetweenRunsInClusterNotPassed( long aLastRuntime,
       long aCurrentTime,
       long aTimeIntervalBetweenRunsInCluster )
    {
       if ( oLog.isDebugEnabled() )
       {
          oLog.debug( timeIntervalBetweenRunsInClusterPrefix
             + "Agent not allowed to run on node "
             + mAgentTask.getNodeId()
             + " as time interval between runs in cluster has not elapsed. "
             + "Last run time of agent on cluster was " + new Date( aLastRuntime )
             + ". Current time is " + new Date( aCurrentTime )
             + " Time interval between runs in cluster is "
             + mAgentTask.getTimeIntervalBetweenRunsInClusterInSeconds() + " seconds. "
             + "Agent can run next after this time : "
             + new Date( aLastRuntime + aTimeIntervalBetweenRunsInCluster ) );
       }
    }

    /**
     * Shared detail text for the lock messages, naming the agent, ruleset, node and the current
     * time.
     */
    private String getAgentDetails()
    {
       return StringUtils.concat(0,
          "Agent details : name = ", mAgentTask.getAgentName(),
          " ; ruleset = ", mAgentTask.getRuleSetName(),
          " ; node = ", mAgentTask.getNodeId(),
          " ; at ", new Date().toString() );
    }

    private void logReleaseClusterWideLockOnAgentInfo_Success()
    {
       if ( oLog.isDebugEnabled() )
       {
          oLog.debug( mutualExclusionPrefix
                      + "Successfully released lock. " + getAgentDetails() );
       }
       
    }

    private void logReleaseClusterWideLockOnAgentInfo()
    {
       if ( oLog.isDebugEnabled() )
       {
          oLog.debug( mutualExclusionPrefix
                      + "Trying to release lock. " + getAgentDetails() );
       }
    }

    private void logReleaseClusterWideLockOnAgentInfo_Exception()
    {
       if ( oLog.isDebugEnabled() )
       {
          oLog.debug( mutualExclusionPrefix
                      + "Failed to release lock. " + getAgentDetails() );
       }
    }

    private void logAcquireClusterWideLockOnAgentInfo_Failure()
    {
       if ( oLog.isDebugEnabled() )
       {
          oLog.debug( mutualExclusionPrefix
                      + "Failed to acquire lock. " + getAgentDetails() );
       }
    }

    private void logAcquireClusterWideLockOnAgentInfo()
    {
       if( oLog.isDebugEnabled() ) {
          oLog.debug( mutualExclusionPrefix
                      + "Trying to acquire lock. " + getAgentDetails() );
       }
    }

    private void logAcquireClusterWideLockOnAgentInfo_Success()
    {
       if ( oLog.isDebugEnabled() )
       {
          oLog.debug( "Mutual Exclusion For Agents" + " : Successfully acquired lock. " + getAgentDetails() );
       }
    }

    /**
     * Both checks test mIsAgent first, so mAgentTask is not dereferenced for non-agent tasks.
     */
    private boolean isMutualExclusionEnabled()
    {
       return mIsAgent && mAgentTask.isEnableMutualExclusion();
    }

    private boolean isEnabledTimeIntervalBetweenRunsInCluster()
    {
       return mIsAgent && mAgentTask.isEnabledTimeIntervalBetweenRunsInCluster();
    }
    
    private void markTaskCompleted()
    {
       mTaskCompleted = true;
    }
    
    /**
     * Standalone tasks, meaning neither agent nor child, and all engine tasks are removed from the
     * Agent task map by id. Child and agent tasks that are not engine tasks stay in the map.
     */
    private void removeBatchRequestorTask()
    {
       if ( ( mIsAgent == false && mIsChildRequestorTask == false ) || mIsEngineTask )
       {
          oLog.info("Removing batch requestor task from map: " + getId());
          Agent.getInstance().removeBatchRequestorTask( getId() );
       }
       
    }
    
    /**
     * Default hook that reports the task as not handled by returning false.
     */
    @Override
    public boolean performTaskHook( IPRThread aThread )
    {
       return false;
     }
    
    /**
     * Whether child requestors use lightweight authentication; the setting is read once
     * when the class is loaded.
     */
    public boolean isLightWeightAuth()
    {
       // Same value for every task, taken from the class-level setting.
       return oUseLightWeightAuth;
    }
    
    /**
     * This method is to get the current requestor username 
     */
    public String getCurrentRequestorUserName( IPRRequestor aCurrentRequestor){
    	return aCurrentRequestor.getAuthentication().getUserName();
    }
    
    /**
     * A bounded-queue task waits at most timeout milliseconds for a permit, or blocks indefinitely
     * when timeout is negative. An interruption reports false. Tasks not on a bounded queue are
     * always allowed, and a permit acquired here is returned at the start of run().
     */
    boolean isQueuingAllowed(long timeout) {
       boolean status = true;
       if (mIsForBoundedQueue) {
          try {
             if (timeout >= 0) {
                status = mBoundedQueue.tryAcquire(timeout, TimeUnit.MILLISECONDS);
             }
             else {
                mBoundedQueue.acquire();
             }
          }
          catch (InterruptedException e) {
             status = false;
          }
          if (oLog.isDebugEnabled()) {
             oLog.debug("Finished acquire permission for queuing by task " + getId() + " with status " + status);
          }
       }
       return status;
       
    }
    
    /**
     * Releases one permit unconditionally for a bounded-queue task. run() calls this once per
     * execution to pair with the acquire in isQueuingAllowed.
     */
    void releasePermission() {
       if (mIsForBoundedQueue) {
          mBoundedQueue.release();
          if (oLog.isDebugEnabled()) {
             oLog.debug("Successfully released queuing permission by task " + getId());
          }
       }
    }

   /**
    * Attached details decide isForcedRun. Without them every run is treated as a normal scheduled
    * run.
    */
   public void setAgentRunDetails(AgentRunDetails agentRunDetails)
    {
       this.agentRunDetails = agentRunDetails;
    }

   public AgentRunDetails getAgentRunDetails()
    {
       return agentRunDetails;
    }

   private void logDebugMessage( String aMessage )
   {
      if ( oLog.isDebugEnabled() )
      {
         oLog.debug(aMessage);
      }
   }

   @Override
   public long getCreatedTimeMillis()
   {
      // Wall-clock time captured when the task object was created, not when it started running.
      return mCreatedTimeMillis;
   }
   
   @Override
   public Throwable getErrorObject(){
	   return mErrorObject;
   }
   
   @Override
   public String getErrorMessage(){
	   return mErrorMessage;
   }
}
