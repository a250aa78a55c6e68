/*
 * Runs one async service request as a queued batch task on a worker thread, in the context of the
 * thread that submitted it. The constructor captures that context: correlation id, access group,
 * rulesets, authentication, tenant, locale, application properties and the application ruleset
 * list. It also starts the queue-wait timer. run() guards against a double start and measures the
 * queue wait. It then has the session lock either a borrowed pooled BATCH requestor or a new
 * "BATCH" requestor, passing this task as the callback run(IPRRequestor, ...). That callback
 * replays the captured context, notifies the async manager, installs changed pages and calls
 * performTaskHook. Afterwards it records timings, merges PAL stats into the originator and, when
 * pooled, cleans and returns the requestor.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.ExecutionStateData;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesExecutor;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.DeclarePageLoadBatchTask;
import com.lanritec.belvarex.exec.internal.util.PRDateTimeUtilsImpl;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.async.IBatchRequestorTask;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsyncServiceBatchTask implements IBatchRequestorTask
{
	
	public static final String VERSION = ModuleVersion.register("$Id: AsyncServiceBatchTask.java 0 2019-10-10 14:58:58Z - $");

	private static final LogHelper oLog = new LogHelper(DeclarePageLoadBatchTask.class);

	private static final LogHelper olifecycleLog = new LogHelper("com.lanritec.TRACE.adp_lifecycle");

	/**
	 * Read once at class load. It is true only when the executor does not use the engine batch
	 * thread pool and "asyncservices/userequestorpool" is true (default true). It decides both
	 * which requestor run() uses and whether the callback cleans and returns that requestor.
	 */
	private static final boolean oUseRequestorPool = 
										!IAsyncServicesExecutor.oUseEngineBatchThreadPool &&
										PREngineProvider.getExec().getSettings().getAsBoolean("asyncservices/userequestorpool", true);

	private String mId;

	private String mCorrelationID;

	private String mTenantName;
	
	private String mUserName;

	private String mAccessgroup;

	private RulesetList mRulesetList;

	private String mLocale;

	private boolean mIsAuthenticated;

	/**
	 * Accumulates the time from leaving the queue until the callback starts; updatePAL adds it to
	 * the thread's PAL.
	 */
	private CpuTimer mContextSetupTime;

	/**
	 * Accumulates the time from construction, or from the last noteBeingPutIntoQueue, until run()
	 * starts.
	 */
	private CpuTimer mQueueWaitTime;

	/**
	 * The wait threshold in seconds; only waits strictly above it count toward the shared alert
	 * counter.
	 */
	private int mQueueWaitTimeLimit = PREngineProvider.getExec().getSettings().getAsInt("alerts/ADP/queuewait/thresholdtime", 2);

	/**
	 * An alert is logged each time the shared counter reaches a multiple of this value. For
	 * example, with 25 it fires on the 25th, 50th and later over-limit waits across all tasks.
	 */
	private int mQueueWaitTimeCount = PREngineProvider.getExec().getSettings().getAsInt("alerts/ADP/queuewait/thresholdcount", 25);

	private String mCurrentApplicationName;

	private String mCurrentApplicationVersion;

	private String mCurrentApplication;

	private String mTopConcreteAppHash;

	/**
	 * Stays null unless the originating thread page held at least one application ruleset; the
	 * callback appends these to the worker thread's page.
	 */
	private String[] mApplicationRuleSets = null;

	/**
	 * mctStart and mctEnd are reused as interval markers: accumulate(mctEnd, mctStart) adds the
	 * span between them, and update() moves a marker to now.
	 */
	private CpuTimer mctStart;

	private CpuTimer mctEnd;

	/**
	 * Static, so all task instances share the over-limit count.
	 */
	private static AtomicInteger queueWaitExceededCount = new AtomicInteger();

	/**
	 * The start guard: set by the first run() under the lock or by alreadyStarted(), after which
	 * run() exits early and preventStart() returns true.
	 */
	private boolean mPreventStartAsAlreadyInQueue;

	/**
	 * Failures in either run method are stored here rather than rethrown.
	 */
	protected Throwable mError;

	protected ExecutionStateData mExecStateData;

	protected AsyncServiceInputData mInputData;

	protected ClipboardPage[] mRegularUserPages;
	
	protected String    originatorRequestor;
	
	protected String originatorThread;

	/**
	 * Stays -1 until setDpColor; copyParentGene passes it on as the service color.
	 */
	protected int dpColor = -1;

	private long mCreatedTimeMillis;
	
	public String getOriginatorRequestor() 
	{
		return originatorRequestor;
	}

	public void setOriginatorRequestor(String originatorRequestor) 
	{
		this.originatorRequestor = originatorRequestor;
	}

	public String getOriginatorThread() 
	{
		return originatorThread;
	}

	public void setOriginatorThread(String originatorThread) 
	{
		this.originatorThread = originatorThread;
	}

	public int getDpColor()
	{
		return dpColor;
	}

	public void setDpColor(int dpColor)
	{
		this.dpColor = dpColor;
	}

	/**
	 * Context and timers are captured only when aThread is non-null; otherwise those fields stay
	 * null.
	 */
	public AsyncServiceBatchTask(final AsyncServiceInputData aInputData, final ExecutionStateData aExecStateData, final IPRThread aThread)
	{
		this.mCreatedTimeMillis = System.currentTimeMillis();
		mExecStateData = aExecStateData;

		mInputData = aInputData;

		if (aThread != null)  
		{
			mCorrelationID = aThread.getRequestor().getCorrelationId();
			mAccessgroup = ((IAuthorization)aThread.getAuthorization()).getCurrentAccessGroup();
			mRulesetList = ((IAuthorization)aThread.getAuthorization()).getRuleSets();
			mIsAuthenticated = aThread.getRequestor().getAuthentication().isAuthenticated();
			mTenantName  = aThread.getRequestor().getTenantName();
			
			String userName = aThread.getRequestor().getAuthentication().getUserName();
			// A null user name becomes "" so the log context always gets a string value.
			mUserName = userName!=null ? userName : "";			
			mLocale = aThread.getRequestor().getLocale();
			
			if (aThread.getThreadPage() != null)
			{
				mCurrentApplicationName = aThread.getThreadPage().getString("pxCurrentApplicationName");
				mCurrentApplicationVersion = aThread.getThreadPage().getString("pxCurrentApplicationVersion");
				mCurrentApplication = aThread.getThreadPage().getString("pxCurrentApplication");
				mTopConcreteAppHash = aThread.getThreadPage().getString(".pxSecuritySnapshot.pxTopConcreteAppHash");
				ClipboardProperty appRulesets = aThread.getThreadPage().getProperty(".pxApplicationRuleSets");
				if (((ClipboardPropertyAPI)appRulesets).checkMode() != 'l')	// Making sure that page property is loaded.
				{
					appRulesets.getMode();
				}
				
				// Clipboard list values are read with 1-based indexes: for 3 rulesets, indexes
				// 1..3 fill array slots 0..2.
				int appRulesetsCount = appRulesets.size();
				if (appRulesetsCount > 0)
				{
					mApplicationRuleSets = new String[appRulesetsCount];
				
					for ( int i = 0; i < appRulesetsCount; i++)
					{
						mApplicationRuleSets[i] = appRulesets.getStringValue(i+1);
					}
				}
				
			}

			// Both accumulators start empty and are filled later via accumulate; mctStart marks
			// where the queue wait begins.
			mContextSetupTime = CpuTimerFactory.acquire(false);
			mQueueWaitTime = CpuTimerFactory.acquire(false);

			mctStart = CpuTimerFactory.acquire();
			
			mPreventStartAsAlreadyInQueue = false;
		}
    }
	
	@Override
	public void run()
	{
		// The log context is set first so every log line in this run carries app, tenant and user;
		// the finally block clears it.
		setupLogContext();
		
		PRThread prtRef;
		Object requestorToBeUsed;

		// Checking and setting the flag under this task's lock lets only one of two concurrent
		// run() calls proceed. The other removes the agent's batch task entry and returns.
		synchronized (this)
		{
			if (mPreventStartAsAlreadyInQueue)
			{
				if (oLog.isWarnEnabled())
				{
					oLog.warn("Async Service Task \"" + getId() + " prevented from starting.");
				}
				removeBatchRequestorTask();
				return;
			}

			mPreventStartAsAlreadyInQueue = true;
			prtRef = null;
			requestorToBeUsed = null;
		}

		try
		{
			int count;

			// The queue wait is the span from mctStart to now. Both markers are then reset so the
			// context-setup interval that updatePAL closes starts here.
			mctEnd = CpuTimerFactory.acquire();
			mQueueWaitTime.accumulate(mctEnd, mctStart);
			mctStart.update(); // reset the time so that we can get new values for agent execution
			mctEnd.update();
			
			// The executor keeps the longest wait reported by any task.
			AsyncServicesExecutor.getInstance().updateLongestQueueWaitTime(mQueueWaitTime.getWallSeconds());

			// If borrowing fails, prtRef stays null and the plain "BATCH" flow below is used
			// instead.
			if (oUseRequestorPool)
			{
				prtRef=getRequestorAndThread();
				if(prtRef != null)
					requestorToBeUsed = prtRef.getRequestor();
			}
				

			if(oUseRequestorPool && prtRef != null)
			{
				//passing the loaded requestor as the parameter
				PREngineProvider.getSession().doWithRequestorLocked(requestorToBeUsed, 0, -1L, this, null, null, null, this);
			}
			else 
			{
				//Engine Batch/Thread Daemon flow: a new BATCH requestor is used
				PREngineProvider.getSession().doWithRequestorLocked("BATCH", 0, -1L, this, null, null, null, this);
			}
	
			// For example, with a limit of 2 and a count of 25, a 3 s wait increments the shared
			// counter, and the alert fires when the counter hits 25, 50 and so on; a wait of
			// exactly 2 s is not counted.
			if(mQueueWaitTime.getWallSeconds() > mQueueWaitTimeLimit)
			{
				count = queueWaitExceededCount.incrementAndGet();
				if(count % mQueueWaitTimeCount == 0)
				{
					oLog.alert("PEGA0043", "Queue waiting time is more than " + mQueueWaitTimeLimit + " s for " + count + " times.", 3L, 2L, null);
				}
			}
		}
		catch(Throwable t)
		{
			oLog.error("Error in running async service 2 : " + mInputData.toString(), t);
			mError = t;
		}
		finally
		{
			// This cleanup runs on every path past the start guard, errors included: it drops the
			// agent entry, returns all four timers and clears the log context.
			removeBatchRequestorTask();
			CpuTimerFactory.release(mctStart);
			CpuTimerFactory.release(mContextSetupTime);
			CpuTimerFactory.release(mQueueWaitTime);
			CpuTimerFactory.release(mctEnd);
			resetLogContext();
		}
	}

	/**
	 * Closes the context-setup interval, adds it and the queue wait to the thread's PAL, and
	 * resets the markers. It returns the ADP load-activity duration, to which the callback's
	 * finally block adds the time the service work took.
	 */
	private PALDuration updatePAL(final PRThread prtRef)
	{
		mctEnd.update();
		mContextSetupTime.accumulate(mctEnd, mctStart);

		IPAL pal = (IPAL) prtRef.getPAL();
		PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();

		((PALDuration) pal.getStatVal(psf.getADPContextSetupTime())).add(mContextSetupTime);
		((PALDuration) pal.getStatVal(psf.getADPQueueWaitTime())).add(mQueueWaitTime);

		mctStart.update(); // reset the time so that we can get new values for agent execution
		mctEnd.update();

		return (PALDuration) pal.getStatVal(psf.getADPLoadActivityTime());
	}

	public Object run(final IPRRequestor aRequestor, final Object aBase1, final Object aBase2, final Object[] aInputs, final Map aInfo)
	{

		// get the thread to use
		IPRThread currentThread = (IPRThread)aRequestor.getThread("STANDARD");


		// If the requestor has no STANDARD thread, nothing runs and null is returned.
		if (currentThread != null)
		{
			// inherit correlationID from requestor
			aRequestor.setCorrelationId(mCorrelationID);

			// write the context stuff accumulated to the pal.
			PALDuration dpLoadTimer = updatePAL(currentThread);
			TracerSession session = null;
			PublicAPI tools = null;

			try 
			{
				// For an APP requestor only the access group, personal ruleset and locale are
				// applied. Tenant, authentication and application page properties are set only for
				// a BATCH requestor.
				if ("APP".equals(currentThread.getRequestor().getTypeName())) 
				{
					((IAuthorization)currentThread.getAuthorization()).setAvailableAccessGroups(Arrays.asList(mAccessgroup),mAccessgroup);
					
					if (mRulesetList!=null && mRulesetList.getPersonalRuleset()!=null)
						((IAuthorization)currentThread.getAuthorization()).alterRuleSetListWithPersonalRS(0,Arrays.asList(mRulesetList.getPersonalRuleset().toString()));
					
					currentThread.setLocaleName(0,mLocale);
				}
				
				else 
				if ("BATCH".equals(currentThread.getRequestor().getTypeName())) 
				{
					// Set the tenant name of the triggering requestor on this thread,
					// switch the access group and ruleset list (including the personal
					// ruleset), the locale and the current application to those of the
					// triggering thread.
					
					aRequestor.setTenantName(mTenantName);
					((IAuthorization)currentThread.getAuthorization()).replaceAccessGroup(currentThread, mAccessgroup);
					
					if (mRulesetList!=null && mRulesetList.getPersonalRuleset()!=null)
						((IAuthorization)currentThread.getAuthorization()).alterRuleSetListWithPersonalRS(0,Arrays.asList(mRulesetList.getPersonalRuleset().toString()));
					
					aRequestor.getAuthentication().setUserAuthenticated(mIsAuthenticated);
					currentThread.setLocaleName(0, mLocale);
	
					currentThread.getThreadPage().putString("pxCurrentApplication", mCurrentApplication);					
					currentThread.getThreadPage().putString("pxCurrentApplicationName", mCurrentApplicationName);
					currentThread.getThreadPage().putString("pxCurrentApplicationVersion", mCurrentApplicationVersion);
					currentThread.getThreadPage().putString(".pxSecuritySnapshot.pxTopConcreteAppHash", mTopConcreteAppHash);
				}
				
				// The application rulesets are appended whatever the requestor type.
				if (mApplicationRuleSets != null)
				{
					ClipboardProperty appRulesets = currentThread.getThreadPage().getProperty(".pxApplicationRuleSets");
					for(int i = 0; i < mApplicationRuleSets.length; i++)
					{
						appRulesets.add(mApplicationRuleSets[i]);
					}
				}
				
				if (currentThread != null) {
					// The state returned here replaces the one given to the constructor. When it
					// is null, tracer setup, page transfer and performMiscTasks are skipped.
					mExecStateData = PREngineProvider.getExec().getAsyncServicesManager().onServiceExecutionStart(mInputData);// call exec for executing service
					
					// This runs after mExecStateData is replaced, so the service color lands on
					// the new state.
					copyParentGene(currentThread);
					
					
					/* Async services tracer info */
					if (mExecStateData != null) 
					{
						String tracerKey = mExecStateData.getTracerKey();
						Map tracerSettings = mExecStateData.getTracerSettings();
						aRequestor.setTracerInfo(tracerKey, tracerSettings);
					}

					
					tools = currentThread.getPublicAPI();
					if (tools == null)
						tools = PREngineProvider.getSession().getExecutableInstance(currentThread);

					// transfer any resulting change in OOB or user pages between
					// the pages and the currentThread/aRequestor of ADP
					if (mExecStateData != null) {
						// put the changed pages to the thread
						List<ClipboardPage> contextPages = mExecStateData.getChangedUserPagesIfAny();
						if (contextPages != null) {
							for (ClipboardPage page : contextPages)
								currentThread.putPage(page.getName(), page);
						}

						// use the isolated ClipboardPage copies for the regular user pages
						if (mRegularUserPages != null)
						{
							// Data pages are routed by their cached definition's scope: thread to
							// the thread, threadfamily to the requestor with true, requestor to
							// the requestor with false, and node is skipped. Other pages, or data
							// pages with no definition returned, go to the thread.
							for (ClipboardPage userPage : mRegularUserPages)
							{
								if (userPage != null) // put the changed pages to the thread/requestor
								{
									String pageName = userPage.getName();
									DeclarativePageDefinition definition = null;
									IPRRequestor currentRequestor = currentThread.getRequestor();
									// check if this is a declarative page
									if (PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(pageName))
									{
										definition = PREngineProvider.getExec().getDeclarativePageDefinitionCache().getDefinitionIfPresent(currentThread, currentRequestor, pageName);
									}
									if (definition != null)
									{
										DeclarativePageConstantsAPI.Scope scope = definition.getScope();
										switch (scope)
										{
											case thread: currentThread.putPage(userPage.getName(), userPage); break; // thread
											case threadfamily: currentRequestor.putPage(userPage.getName(), userPage, true); break; // thread family
											case requestor: currentRequestor.putPage(userPage.getName(), userPage, false); break; // requestor
											case node: break; // not applicable
											default: oLog.error("Scope not defined "+ scope.name());
										}
									}
									else
									{
										currentThread.putPage(userPage.getName(), userPage); // thread
									}
								}
							}
						}
					} // end if(mExecStateData != null);
					
					// The task-specific work runs last, once context, tracer and pages are in
					// place.
					performTaskHook(currentThread);
				} // end if (currentThread != null);
				
			} 
			catch (PRException pe) 
			{
				// The error is stored in mError and logged to both loggers but not rethrown.
				oLog.error("A PRPC error occurred while executing Async Task : " + mInputData.toString(), pe);
				olifecycleLog.error("Error occurred while switching accessgroup." + mInputData.toString(), pe);
				mError = pe;
			} 
			catch (Throwable t) 
			{
				// A PRRuntimeError caused by OutOfMemoryError skips only the lifecycle log; the
				// main log and the health monitor still receive it.
				boolean logError = true;
				mError = t;
				if (t instanceof PRRuntimeError) {
					PRRuntimeError pre = (PRRuntimeError) t;
					Throwable cause = pre.getCause();
					if (cause instanceof OutOfMemoryError)
						logError = false;
				}
				oLog.error("Error occurred while executing Async Task : " + mInputData.toString(), t);
				if(logError) {
					olifecycleLog.error("Error in running async service 1 : " + mInputData.toString(), t);
				}
				PREngineProvider.getManagement().getHealthMonitorService().processCriticalError(t);
			} 
			finally 
			{
				
				// Timing and stats sit in a nested try so that the pooled cleanup in the inner
				// finally still runs if they throw.
				try {
					mctEnd.update();
					// Adds the interval since updatePAL's reset to the load-activity duration.
					dpLoadTimer.getTimes().accumulate(mctEnd, mctStart);

					if (mExecStateData != null) 
					{
						mExecStateData.setLastServiceRunTime(dpLoadTimer.getTimes()); // set time of last execution
						performMiscTasks(currentThread);
					}

					addPALStatsToMainRequestor(currentThread);

					if (session != null) 
					{
						session.traceAsyncEnd("ADP Load", "AsyncTracerEnd");
						session.disableEngineEvents();
					}
					
				} 
				finally
				{
					// Pooled requestors are reset before reuse: trace list, authentication flag
					// and PAL stats are cleared, the database is committed (a commit failure is
					// logged only at debug), requestor data is cleared and the thread goes back to
					// the pool. The non-pooled BATCH flow skips all of this.
					if(oUseRequestorPool && currentThread != null)
					{
						currentThread.getRequestor().clearTraceList();
	
						// clear any state info
						currentThread.getRequestor().getAuthentication().setUserAuthenticated(false);
						((IPAL) currentThread.getRequestor().getPAL()).clearStats(false);
						// commit database
						try {
							((EngineDatabase) currentThread.getDatabase()).commit();
						}
						catch (DatabaseException e)
						{
							if (oLog.isDebugEnabled())
								oLog.debug("failure in getDatabase().commit()", e);
						}
	
						if (currentThread != null)
						{
							if (aRequestor instanceof IPRRequestor) 
							{
								// clear requestor data so it is not referenced after the thread has been returned
								aRequestor.clearRequestorData();
							}
						}
						
						// return this requestor (cleaned up as above) to the pool
						if (oLog.isDebugEnabled())
							oLog.debug("Attempting to return requestor to pool");
						// return the requestor and thread to the pool.
						
						PREngineProvider.getSession().returnThread(currentThread);
					} //requestor pool end		
				}// thread return end
				
			} // end of try loop for inner try-finally
			
		}
		// Always null; the outcome is left in mError and mExecStateData.
		return null;
	}

	/**
	 * An empty hook for subclasses, called only when mExecStateData is non-null.
	 */
	protected void performMiscTasks(IPRThread currentThread)
	{
	}
	
	// Adds the PAL statistics of this thread to the originating requestor
	
	private void addPALStatsToMainRequestor(final PRThread aThread)
	{
		final IPAL pal = (IPAL) aThread.getPAL();

		try
		{
			PREngineProvider.getSession().doUnsafeAccessToUnlockedRequestor(getOriginatorRequestor(), null, null, null, null, new EngineRunnable()
			{
				public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
				{
					aRequestor.accumulateBackgroundPal(pal);
					return null;
				}
			}, false);
		}
		catch (InvalidParameterException e)
		{
			// the originating requestor has already been cleaned up
			if (oLog.isDebugEnabled())
				oLog.debug("A normal clean-up already occurred for Requestor id : " + getOriginatorRequestor());
		}
		catch (NullPointerException e)
		{
			// the originating requestor is being cleaned up meanwhile
			if (oLog.isDebugEnabled())
				oLog.debug(
						"NullPointerException occurred because the requestor is in the process of clean-up for Requestor id : " + getOriginatorRequestor(), e);
		}
		catch (Exception e)
		{
			oLog.error("An unexpected Exception occurred for Requestor id : " + getOriginatorRequestor(), e);
		}

	}

	/**
	 * Borrows a BATCH requestor from the "AsyncDeclarativePool" for the captured tenant's
	 * identifier, or for the default shared tenant when the name is null or empty. Returns null
	 * when none is available.
	 */
	private PRThread getRequestorAndThread()
	{
		IPRRequestor requestorForExecution = null;
		PRThread prtRef = null;
		
		requestorForExecution = (IPRRequestor) PREngineProvider.getSession().borrowRequestor(new RequestDescriptor(
																  PRRequestor.RequestorType.BATCH,//"BATCH" 
																  "AsyncDeclarativePool", 
																  (mTenantName != null && mTenantName.length() > 0) ? 
																		  PREngineProvider.getSession().getTenantInformationCache().getInfoForName(mTenantName).getTenantIdentifier() :
																			   TenantIdentifier.oDefaultShared));

		if (requestorForExecution == null) 
		{
			if (oLog.isWarnEnabled())
				oLog.warn("Could not create requestor for async declare page loading.");
			return null;
		}

		// setting requestor timeout to Integer.MAX_VALUE so that the requestor is never timed out
		requestorForExecution.setDeleteTimeout(Integer.MAX_VALUE);

		// It creates the STANDARD thread, the same name the callback looks up.
		prtRef = requestorForExecution.getOrCreateThread("STANDARD");

		requestorForExecution.setProcessingThread(prtRef);

		if (oLog.isDebugEnabled())
			oLog.debug(StringUtils.concat(0, "AsyncDeclarativePagesDaemon Requestor ID: ", requestorForExecution.getId()));

		requestorForExecution.setPublicTermination(false);
		// The originator's authentication flag is copied here; the pooled cleanup resets it to
		// false.
		requestorForExecution.getAuthentication().setUserAuthenticated(mIsAuthenticated);

		return prtRef;
	}

	/**
	 * The id is built lazily once from the cache key and a unique current-time value, then cached
	 * so that agent removal and log lines use the same id.
	 */
	public String getId()
	{
		if (mId == null)
		{
			mId = mInputData.getCacheKey() + ((PRDateTimeUtils) PRDateTimeUtilsImpl.getInstance()).getCurrentTimeUnique();
		}

		return mId;
	}

	public boolean hasFinished()
	{
		// Always throws; callers must not rely on this method.
		throw new PRRuntimeException("Asycn declarative pages doesn't support hasFinished symantics");
	}
	
	@Override
	public boolean preventStart() 
	{
		return mPreventStartAsAlreadyInQueue;
	}
	
	private void removeBatchRequestorTask() 
	{
		// Agent-side removal is skipped on the web tier.
		if (!PRSessionProvider.bWebTier)
		{
			PREngineProvider.getSession().static_Agent().removeBatchRequestorTask(getId());
		}
	}

	// restarts the queue wait timer
	public void noteBeingPutIntoQueue()
	{
		if (mctStart != null)
			mctStart.update();
	} 
	
	/**
	 * After this, run() exits early and removes its batch task entry.
	 */
	public void alreadyStarted()
	{
		mPreventStartAsAlreadyInQueue = true;
	}
	/**
	 * Acts only when an originator id is set: it records that requestor, its thread and the color
	 * on the thread's exec state, and the color on mExecStateData if present.
	 */
	protected void copyParentGene(IPRThread aThread) 
	{
		 
		if(getOriginatorRequestor() != null ) 
		{		    
			aThread.getExecThreadState().setOriginRequestor(getOriginatorRequestor());
			aThread.getExecThreadState().setOriginThread(getOriginatorThread());			 
			aThread.getExecThreadState().setSerivceGraphColor(getDpColor());

			if (mExecStateData != null)
				mExecStateData.setServiceColor(getDpColor());
			
		}			
	}
	
	public void setRegularUserPages(ClipboardPage[] aRegularUserPages) 
	{
		mRegularUserPages = aRegularUserPages;
	}

	private void setupLogContext()
	{
		// Clearing first keeps keys left by an earlier task on the same worker thread out of this
		// task's log lines.
		resetLogContext();
		LogContext.put("pegathread", "STANDARD");

		LogContext.put("app", mCurrentApplication);
		LogContext.put("tenantid", mTenantName);
		LogContext.put("userid", mUserName);
	}

	private void resetLogContext()
	{
		LogContext.clear();
	}
	
	public long getCreatedTimeMillis(){
		return mCreatedTimeMillis;
	}

}
