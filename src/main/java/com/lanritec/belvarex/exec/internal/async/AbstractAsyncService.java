/*
 * Manages the lifecycle of background tasks for an asynchronous service, kept in an ExecutionState
 * that the queuing, executing and waiting methods below all read and change. onServiceAddedToQueue
 * uses the current status to decide whether to build a new batch task or reuse the one already
 * queued or running. A new task gets copies of the user's pages, an originator and a service graph
 * colour. The executing thread then calls onServiceExecutionStart, onServiceExecutionNotification
 * and onServiceExecutionFinish, moving the status from NOT_STARTED through EXECUTING to READY; the
 * stored thread name means only the thread that started the run can publish its result. Requestors
 * use subscribeAndAddHandler, addHandlerIfExecuting, getWaitingObjectIfExecuting and isResultReady
 * to wait for a result, and these mark a READY result as REPORTED.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceResultData;
import com.lanritec.belvarex.exec.external.async.ExecutionState;
import com.lanritec.belvarex.exec.external.async.ExecutionStateData;
import com.lanritec.belvarex.exec.external.async.IAsyncService;
import com.lanritec.belvarex.exec.external.async.NotificationHandler;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PRDeclarePageException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.async.IBatchRequestorTask;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

/**
 * Subclasses supply the queuing hooks, the already-loaded check, task creation, trace logging and
 * the tracer setting name; the lifecycle switches on ExecutionState here are shared by all of
 * them.
 */
public abstract class AbstractAsyncService implements IAsyncService
{
    /**
     * Registers the class's revision string with ModuleVersion when the class is loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id: AbstractAsyncService.java 180203 2016-03-07 09:13:44Z exampleuser $");

    /**
     * Shared logger for errors, alerts and info messages; per-task lifecycle tracing goes through
     * lifeCycleDebugLog instead.
     */
    private static final LogHelper oLog = new LogHelper(AbstractAsyncService.class);

    /**
     * Returns true only when the calling thread carries a service graph colour equal to the colour
     * stored in the task's execution data. A thread colour of -1 means the thread belongs to no
     * graph and never matches; a null state never matches either. Example: a thread coloured 42
     * asking for a task whose data holds colour 42 gets true, and onServiceAddedToQueue then skips
     * all queuing work and returns null.
     */
    protected boolean hasSameColor(ExecutionState aExecState, final AsyncServiceInputData aInputData)
    {
        // The thread-bound context is cast to IPRThread to reach its execution thread state, where
        // the graph colour lives.
        final IPRThread currentThread = (IPRThread) ThreadContainer.get();
        final int color = currentThread.getExecThreadState().getServiceGraphColor();
        if (color == -1)
        {
            return false;
        }
        if (aExecState == null)
        {
            return false;
        }
        final int queuedDPColor = aExecState.getExecutionData().getServiceColor();
        if (color == queuedDPColor)
        {
            return true;
        }
        return false;
    }

    /**
     * Called when a requestor asks for the service; it returns a new batch task only when a fresh
     * queue item must be created. It returns null when the subclass reports the result as already
     * loaded, when the caller has the same graph colour, when a queued or running task is reused,
     * or when setting up the task fails. On every path that gets past the two checks, the
     * execution data is refreshed from the input and the pool mapping is updated.
     */
    public IBatchRequestorTask onServiceAddedToQueue(ExecutionState aExecState, final AsyncServiceInputData aInputData)
    {
        // Set to true only for READY, REPORTED and NOT_QUEUED. For NOT_STARTED, EXECUTING and
        // unknown states it stays false, so the existing item is reused and no task is returned.
        boolean willThisResultInAnAdditionalQueueItem = false;
        // The state may be null here, so the status is only read when a state exists.
        lifeCycleDebugLog("Current state: " + (aExecState != null ? aExecState.getExecutionData().getCurrentStatus() : null), aInputData);

        // A result the subclass already holds skips the whole method, and the ExecutionState is
        // left untouched.
        if (!checkIfAlreadyLoaded(aInputData))
        {
            if (!hasSameColor(aExecState, aInputData))
            {
                // Saved before any change so the page-copy failure paths can put the status back
                // after it is set to NOT_STARTED below.
                final ExecutionState.EXECUTION_STATUS originalStatus = aExecState.getExecutionData().getCurrentStatus();

                // Decide from the current state whether a new queue item is needed or the existing one can be reused
                switch (originalStatus)
                {
                    // A finished result that nobody has picked up is thrown away. Its handlers are
                    // dropped and an alert is raised, but its subscriptions are kept, unlike in
                    // REPORTED.
                    case READY:
                        willThisResultInAnAdditionalQueueItem = true;
                        aExecState.clearRegisteredHandlers();
                        lifeCycleDebugLog("This task was cooked earlier from an earlier request. Invalidating it and requeing the task again.", aInputData);
                        oLog.alert("PEGA0045", "A new request submitted for task " + aInputData.getDetailsForAlert() + " without using the existing one", 2L, 1L, null);
                        break;
                    // A run is already in progress, so the caller joins it as a subscriber and no
                    // second queue item is made.
                    case EXECUTING:
                        willThisResultInAnAdditionalQueueItem = false;
                        aExecState.getExecutionData().subscribeToService(aInputData.getSubscriptionId());
                        lifeCycleDebugLog("A background thread is already preparing this task from a earlier request. Invalidating it and requeing the task again.", aInputData);
                        break;
                    // The task is still waiting in the queue. The caller subscribes and piggybacks
                    // on it, and the refresh below puts the newest context into that task.
                    case NOT_STARTED:
                        aExecState.getExecutionData().subscribeToService(aInputData.getSubscriptionId());
                        lifeCycleDebugLog("Preparing to queue the task", aInputData);
                        break;
                    // The result was already handed out, so both the handlers and the
                    // subscriptions are cleared before a new item is queued, and old subscribers
                    // are not carried over.
                    case REPORTED:
                        willThisResultInAnAdditionalQueueItem = true;
                        aExecState.clearRegisteredHandlers();
                        aExecState.getExecutionData().clearSubscriptions();
                        lifeCycleDebugLog("This task was cooked earlier from an earlier request and probably consumed. Invalidating it and requeing the task again.", aInputData);
                        break;
                    // The task was never queued, so only a new item is needed.
                    case NOT_QUEUED:
                        willThisResultInAnAdditionalQueueItem = true;
                        break;
                    // Unknown states are logged, and the method carries on with the flag still
                    // false.
                    default:
                        oLog.error("Invalid Exec State", new IllegalStateException("Exec State is not valid: " + originalStatus));
                        break;
                }

                // A new item gets fresh execution data from the subclass. The caller's
                // subscription is added to that new data, and the status is set to NOT_STARTED so
                // that onServiceExecutionStart sees a queued task.
                if (willThisResultInAnAdditionalQueueItem)
                {
                    final ExecutionStateData execStateData = createServiceSpecificExecutionStateData(aInputData);
                    // A null result from the subclass aborts the call before queuingProlog runs,
                    // so neither hook is called on this path.
                    if (execStateData == null)
                    {
                    	oLog.error(logMessagePrefix(aInputData) + " Initialization error on ExecStateData");
                        return null;
                    }// initialization error

                    aExecState.setExecutionData(execStateData);
                    aExecState.getExecutionData().subscribeToService(aInputData.getSubscriptionId());
                    aExecState.getExecutionData().setCurrentStatus(ExecutionState.EXECUTION_STATUS.NOT_STARTED);
                    lifeCycleDebugLog("onServiceAddedToQueue: Created new Exec state.", aInputData);
                }
                
                AsyncServiceBatchTask batchTask = null;
                
                // The finally block makes queuingEpilog run after queuingProlog on every exit from
                // here, including the early null returns when page copying fails.
                try
                {
                    queuingProlog(aInputData, aExecState);

                    // Read once, this flag controls both the new tracer key and whether the trace
                    // map below exists.
                    final boolean tracerEnabled = isTracerEnabled(aExecState);
                    
                    if (tracerEnabled && willThisResultInAnAdditionalQueueItem)
                    {
                        // Only a new queue item gets a new tracer key; a reused item keeps the key
                        // it was given when it was queued.
                        resetTracerKey(aInputData, aExecState.getExecutionData());
                    }

                    final IPAL pal = (IPAL) getThread().getPAL();
                    final PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
                    // The page-copy timer may not be registered, so each use is null-checked. It
                    // is stopped in each of the three branches below once copying or reuse has
                    // been decided.
                    final PALDuration waitTimer = (PALDuration) pal.getStatVal(psf.getADPPageCopyTime());
                    if (waitTimer != null)
                    {
                        waitTimer.startRecursiveTiming();
                    }
                    // Start time for the millisecond figures in the logs below.
                    final long time = System.nanoTime();
                    // The refresh runs for both new and reused items, so a queued NOT_STARTED task
                    // picks up the caller's latest input before it runs.
                    aExecState.getExecutionData().refresh(aInputData);
                    
                    // sm is non-null only while tracing is on, and every later put is behind the
                    // same tracerEnabled check.
                    StringMap sm = null;
                    if (tracerEnabled)
                    {
                        sm = new HashStringMap();
                    }
                    // Even if an additional entry is not to be created into the queue, data still needs to be refreshed.
                    if (willThisResultInAnAdditionalQueueItem)
                    {
                        lifeCycleDebugLog("Creating a new batch task", aInputData);
                        // The subclass may return null. Then no pages are copied, the timer is
                        // stopped, and the method returns null after the epilog.
                        batchTask = createBatchTask(aInputData, aExecState.getExecutionData());
                        if (batchTask != null)
                        {
                        	ClipboardPage[] pagesAndClasses;
							try
							{
								// If copying fails, the status goes back to the value it had on
								// entry, null is returned, and the finally block still runs
								// queuingEpilog.
								pagesAndClasses = aExecState.getExecutionData().getCopiesOfPagesAndClassesPages(aInputData);
							}
							catch (Exception e)
							{
								oLog.error(logMessagePrefix(aInputData), e); 
								aExecState.getExecutionData().setCurrentStatus(originalStatus);
								return null;
							}

							// The count is the length of the copied array, taken before the pages
							// are handed to the task.
							int countRegularPagesCopied = pagesAndClasses.length;
							
							try
							{
							    // A page declaration failure is handled like a copy failure: the
							    // status is restored and null is returned.
							    batchTask.setRegularUserPages(pagesAndClasses);
							}
							catch (PRDeclarePageException ex)
							{
								olifecycleLog.error(logMessagePrefix(aInputData), ex); 
				                aExecState.getExecutionData().setCurrentStatus(originalStatus);
								return null;
							}
                            
                            if (waitTimer != null)
                            {
                                waitTimer.stopTiming();
                            }
                            // For tracing, the names of the non-null copied pages are joined with
                            // a trailing space after each one.
                            if (tracerEnabled)
                            {
                                final StringBuilder pageNames = new StringBuilder();
                                for (final ClipboardPage page : pagesAndClasses)
                                {
                                    if (page != null)
                                    {
                                        pageNames.append(page.getName()).append(" ");
                                    }
                                }
                                sm.put("Pages Copied (_Regular _Names)", pageNames.toString());
                                sm.put("Pages Copied (_Regular _Count)", Integer.toString(countRegularPagesCopied));
                            }

                            // The info log is written only when the set of context pages exists;
                            // the debug log below counts a missing set as 0.
                            if (oLog.isInfoEnabled() && aInputData.getPagesToCopyFromUserThread() != null)
                            {
                                // The elapsed time uses integer division of nanoseconds, so for
                                // example 3,750,000 ns is shown as 3 ms.
                                oLog.info(logMessagePrefix(aInputData) + " Copied " + countRegularPagesCopied + " regular pages and " + aInputData.getPagesToCopyFromUserThread().size() + " tracked/context pages from user thread in "
                                        + (System.nanoTime() - time) / 1000000 + " ms while queuing load.");
                            }
                            lifeCycleDebugLog("Copied " + countRegularPagesCopied + " regular pages and " + (aInputData.getPagesToCopyFromUserThread() != null ? aInputData.getPagesToCopyFromUserThread().size() : 0)
                                    + " tracked/context pages from user thread in " + (System.nanoTime() - time) / 1000000 + " ms while queuing load.", aInputData);

                            // Keep the origin of the service graph; a new origin gets a random color
                            final IPRThread currentThread = (IPRThread) getThread();
                            // If the calling thread already belongs to a service graph, the new
                            // task inherits that graph's origin requestor, origin thread and
                            // colour. The colour passes down unchanged, so hasSameColor can
                            // recognise later requests made from inside the same graph.
                            final String originRequestorId = currentThread.getExecThreadState().getOriginRequestor();
                            final String originThreadId = currentThread.getExecThreadState().getOriginThread();
                            if (originRequestorId != null)
                            {
                                batchTask.setOriginatorRequestor(originRequestorId);
                                batchTask.setOriginatorThread(originThreadId);
                                batchTask.setDpColor(currentThread.getExecThreadState().getServiceGraphColor());
                            }
                            else
                            {
                                // With no origin yet, this requestor and thread become the origin
                                // of a new graph.
                                batchTask.setOriginatorRequestor(currentThread.getRequestor().getId());
                                batchTask.setOriginatorThread(currentThread.getName());
                                // nextInt(Integer.MAX_VALUE) gives a value from 0 to 2147483646,
                                // so the new colour is never -1, the value hasSameColor treats as
                                // uncoloured.
                                batchTask.setDpColor(PREngineProvider.getExec().getRandom().nextInt(Integer.MAX_VALUE));
                            }
                            lifeCycleDebugLog("Will queue data page with origin requestorid:" + batchTask.getOriginatorRequestor() + " origin thread name " + batchTask.getOriginatorThread() + " and color attribute:"
                                    + batchTask.getDpColor(), aInputData);

                            // Called only after the pages, originator and colour have all been set
                            // on the task.
                            batchTask.noteBeingPutIntoQueue();
                        }
                        else
                        {
                            if (waitTimer != null)
                            {
                                waitTimer.stopTiming();
                            }
                        }
                    }
                    else
                    {
                        // In the reuse path no pages are copied, so the timer only needs stopping.
                        if (waitTimer != null)
                        {
                            waitTimer.stopTiming();
                        }
                        lifeCycleDebugLog("The previously queued task had not started. Piggybacking on it. Updated it with new context.", aInputData);
                        // The log reports how many context pages the refresh replaced, counting a
                        // missing set as 0.
                        if (oLog.isInfoEnabled())
                        {
                            final Set<String> pagesToCopyFromUserThread = aInputData.getPagesToCopyFromUserThread();
                            oLog.info("Replaced around " + (pagesToCopyFromUserThread != null ? pagesToCopyFromUserThread.size() : 0 )
                                    + " context pages, as the task - " + aInputData.getCacheKey() + " was still waiting in the queue and had not started executing.");
                        }
                    }

                    // The pool ID can change for a given Service with each call. So re-mapping for each call
                    mapCacheKeyToPoolId(aInputData);
                    // Context page names come from the input's set; null entries are skipped and
                    // not counted. Example: entries A, null and B give "A B " and a count of 2.
                    if (tracerEnabled)
                    {
                        final StringBuilder pageNames = new StringBuilder();
                        int countPagesFromUserThread = 0;
                        if (aInputData.getPagesToCopyFromUserThread() != null)
                        {
                            for (final String page : aInputData.getPagesToCopyFromUserThread())
                            {
                                if (page != null)
                                {
                                    pageNames.append(page).append(" ");
                                    countPagesFromUserThread++;
                                }
                            }
                        }
                        sm.put("Pages Copied (_Context _Names)", pageNames.toString());
                        sm.put("Pages Copied (_Context _Count)", Integer.toString(countPagesFromUserThread));
                        // CPU and wall-clock seconds are taken from the page-copy timer, and only
                        // when that timer exists.
                        if (waitTimer != null)
                        {
                            sm.put("Page Copy CPU Time", Double.toString(waitTimer.getTimes().getThreadCPUSeconds()));
                            sm.put("Page Copy Elapsed Time", Double.toString(waitTimer.getTimes().getWallSeconds()));
                        }
                        // The subclass is told whether this call put a new item into the queue or
                        // reused an existing one.
                        logTraceEvent(sm, aInputData, aExecState.getExecutionData(), willThisResultInAnAdditionalQueueItem);
                    }
                }
                finally
                {
                    queuingEpilog(aInputData, aExecState);
                }
                // Still null when an existing task was reused or the subclass created no task.
                return batchTask;
            }

        }
        // Reached when the result is already loaded or the caller shares the task's graph colour.
        lifeCycleDebugLog("Ignored queue request for task as the result is already available", aInputData);
        return null;
    }

    /**
     * Maps the pool ID to the cache key on the current thread; inputs with a blank pool ID are
     * skipped.
     */
    protected void mapCacheKeyToPoolId(AsyncServiceInputData aInputData)
    {
        if (!StringUtils.isBlank(aInputData.getPoolID()))
        {
            ((IPRThread) getThread()).mapCacheKeyToPoolID(aInputData.getPoolID(), aInputData.getCacheKey());
        }
    }

    /**
     * Runs in the finally block after queuing work whenever queuingProlog has run.
     */
    protected abstract void queuingEpilog(AsyncServiceInputData aInputData, ExecutionState aExecState);

    /**
     * Runs before the tracer check, the refresh and the page copying, once new execution data, if
     * any, is in place.
     */
    protected abstract void queuingProlog(AsyncServiceInputData aInputData, ExecutionState aExecState);

    /**
     * When this returns true, onServiceAddedToQueue returns null without reading or changing the
     * execution state.
     */
    protected abstract boolean checkIfAlreadyLoaded(final AsyncServiceInputData aInputData);

    /**
     * Called by the thread that takes the task from the queue. REPORTED returns at once and leaves
     * the state alone. Every other status, unknown ones included, ends with this thread's name
     * recorded, the old result cleared and the status set to EXECUTING.
     */
    public void onServiceExecutionStart(final ExecutionState aExecState, final AsyncServiceInputData aInputData)
    {
        final ExecutionState.EXECUTION_STATUS currentStatus = aExecState.getExecutionData().getCurrentStatus();

        switch (currentStatus)
        {
            case READY:
                lifeCycleDebugLog("Started executing the task. Changing the state to EXECUTIONG", aInputData);
                // The empty handler stands in for a waiter so the run has a handler even if nobody
                // has registered one.
                aExecState.addEmptyHandler();// Serves as a proxy if the service hasn't been reported
                lifeCycleDebugLog("Reached an impossible situation - markStartingToExecute, EXECUTING", aInputData);
                break;
            // Waiters already registered are woken so they come back for a new wait object, and
            // then a placeholder handler is added.
            case EXECUTING:
                // Can happen if two threads pick the same task from the queue
                lifeCycleDebugLog("Reached an impossible situation with task - markStartingToExecute, EXECUTING", aInputData);
                aExecState.notifyAllHandlers(aInputData);// Serves as a proxy to ask the requestors to come again for a
                                                         // refreshed wait object
                aExecState.addEmptyHandler();// Serves as a proxy if the service hasn't been reported
                break;
            // Handlers that waiters registered while the task sat in the queue are kept; a
            // placeholder is added only when there are none.
            case NOT_STARTED:
                lifeCycleDebugLog("Started executing the task. Changing the state to EXECUTIONG", aInputData);
                if (aExecState.hasRegisteredHandlers())
                {
                    // Existing handlers are kept as they are
                }
                else
                {
                    aExecState.addEmptyHandler();// Serves as a proxy if the service hasn't been reported
                }
                break;
            // The result was already handed out, so this thread does not take ownership and the
            // task is skipped.
            case REPORTED:
                lifeCycleDebugLog("ExecutionStatus for task is REPORTED. Probably the task finished synchronously before I started \"cooking\" it page got  Will skip this task.", aInputData);
                return;
            default:
                oLog.error("Invalid Exec State", new IllegalStateException("Exec State is not valid: " + currentStatus));
                break;
        }
        // The name is compared case-insensitively in onServiceExecutionNotification and
        // onServiceExecutionFinish to decide which thread owns the result.
        aExecState.setThreadNameWhichSetThisState(Thread.currentThread().getName());// Used for making sure that only one
                                                                                    // thread can update it.
        aExecState.getExecutionData().setExecutionResult(null);
        aExecState.getExecutionData().setCurrentStatus(ExecutionState.EXECUTION_STATUS.EXECUTING);
    }

    /**
     * Returns true only when the status is EXECUTING, after waking all handlers. In every other
     * status nothing is notified: the thread check only changes which debug message is written,
     * and the return value stays false.
     */
    public boolean onServiceExecutionNotification(final ExecutionState aExecState, final AsyncServiceInputData aInputData)
    {
        boolean isNotificationSuccessful = false;
        final ExecutionState.EXECUTION_STATUS currentStatus = aExecState.getExecutionData().getCurrentStatus();
        switch (currentStatus)
        {
            // In READY the only difference between this thread and another thread is the debug
            // message written.
            case READY:// No notification needs to be sent
                if (Thread.currentThread().getName().equalsIgnoreCase(aExecState.getThreadNameWhichSetThisState()))
                {
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Reached an impossible situation - submitResult, READY on same thread");
                    }
                }
                else
                {// Another thread has started this request meanwhile
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("A thread's work was lost as another thread started and loaded meanwhile I was loading");
                    }
                }
                break;
            // Waiting object might have something registered. Hence notify

            case EXECUTING:
                // Lets waiters see partial progress during the run; see the hasPendingMessage
                // checks in isResultReady and subscribeAndAddHandler.
                aExecState.notifyAllHandlers(aInputData);
                isNotificationSuccessful = true;
                break;
            case NOT_STARTED:
                break;
            // In REPORTED the result is false whichever thread is calling.
            case REPORTED:
                // Check if I am the same thread which prepped
                if (Thread.currentThread().getName().equalsIgnoreCase(aExecState.getThreadNameWhichSetThisState()))
                {
                    // Nothing to do for the thread which set this state
                }
                else
                {// Another thread has started this request meanwhile
                    isNotificationSuccessful = false;
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("A thread's work was lost as another thread started and loaded meanwhile I was loading");
                    }
                }
                break;
            default:
                oLog.error("Invalid Exec State", new IllegalStateException("Exec State is not valid: " + currentStatus));
                break;
        }
        return isNotificationSuccessful;
    }

    /**
     * Returns true only when the status is EXECUTING and the caller is the thread that started the
     * run; only then is the result published. In all other cases it returns false, though REPORTED
     * still wakes the handlers.
     */
    public boolean onServiceExecutionFinish(final ExecutionState aExecState, final AsyncServiceInputData aInputData, final AsyncServiceResultData aResultData)
    {
        lifeCycleDebugLog("Finished task,", aInputData);

        boolean isSubmitSuccessful = false;
        final ExecutionState.EXECUTION_STATUS currentStatus = aExecState.getExecutionData().getCurrentStatus();
        switch (currentStatus)
        {
            case READY:// No notification needs to be sent
                if (Thread.currentThread().getName().equalsIgnoreCase(aExecState.getThreadNameWhichSetThisState()))
                {
                    lifeCycleDebugLog("Reached an impossible situation - submitResult, READY on same thread", aInputData);
                }
                else
                {// Another thread has started this request meanwhile
                    isSubmitSuccessful = false;// Override the original decision
                    lifeCycleDebugLog("A thread's work was lost as another thread started and loaded meanwhile I was loading", aInputData);
                }
                break;

            case EXECUTING:
                // Only the thread which started executing may submit the result
                if (Thread.currentThread().getName().equalsIgnoreCase(aExecState.getThreadNameWhichSetThisState()))
                {
                    // The load counters are increased even when no one is subscribed. The
                    // requestor's statistic differences and trace list are then copied into the
                    // execution data so they stay with the result.
                    isSubmitSuccessful = true;

                    // Note load and waste even if there are no subscribers on the exec state
                    final PRThread aThread = getThread();
                    final IPAL pal = (IPAL) aThread.getPAL();
                    final PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
                    ((PALCount) pal.getStatVal(psf.getADPLoadedCount())).increment();
                    ((PALCount) pal.getStatVal(psf.getADPLoadsWastedCount())).increment();
                    aExecState.getExecutionData().addToPalStats(((IPRRequestor) aThread.getRequestor()).getDiffStatistics(true));
                    aExecState.getExecutionData().addToTraceLists(((IPRRequestor) aThread.getRequestor()).getTraceList());

                    // The status and result are set before the handlers are woken, so a woken
                    // waiter that calls isResultReady sees READY along with the result. The
                    // handlers and the wait object are then cleared so later waiters do not reuse
                    // them.
                    aExecState.getExecutionData().setCurrentStatus(ExecutionState.EXECUTION_STATUS.READY);
                    aExecState.getExecutionData().setExecutionResult(aResultData);
                    aExecState.notifyAllHandlers(aInputData);
                    aExecState.clearRegisteredHandlers();
                    aExecState.getExecutionData().setAWaitObjectIfExecuting(null);
                }
                else
                {
                    // Another thread has started this request and is preparing the result, so this result is dropped
                    lifeCycleDebugLog("A thread's work was lost as another thread started and is loading the data. This thread's work is invalid anyways", aInputData);
                }
                break;
            // A task still in the queue has nothing to publish, so the call returns false.
            case NOT_STARTED:
                break;
            case REPORTED:
                // Check if I am the same thread which prepped
                if (Thread.currentThread().getName().equalsIgnoreCase(aExecState.getThreadNameWhichSetThisState()))
                {
                    // Nothing to do for the thread which set this state
                }
                else
                {// Another thread has started this request meanwhile
                    isSubmitSuccessful = false;
                    lifeCycleDebugLog("A thread's work was lost as another thread started and loaded meanwhile I was loading", aInputData);
                }
                // In REPORTED the handlers are woken whichever thread called, but no result is
                // stored.
                aExecState.notifyAllHandlers(aInputData);
                break;
            default:
                oLog.error("Invalid Exec State", new IllegalStateException("Exec State is not valid: " + currentStatus));
                break;
        }

        return isSubmitSuccessful;
    }

    /**
     * aItemPutInQueue is true when onServiceAddedToQueue created a new queue item and false when
     * it reused one.
     */
    protected abstract void logTraceEvent(StringMap aMap, AsyncServiceInputData aInputData, ExecutionStateData aExecStateData, boolean aItemPutInQueue);

    /**
     * May return null; onServiceAddedToQueue then returns null without copying pages.
     */
    protected abstract AsyncServiceBatchTask createBatchTask(final AsyncServiceInputData aInputData, final ExecutionStateData aExecStateData);

    /**
     * Builds a tracer key from the cache key, an underscore and a unique timestamp, removes every
     * asterisk, URL-encodes the result in UTF-8, and stores it on the execution data with the
     * current tracer settings. Example: cache key D_Item*x and time 123 give D_Itemx_123, which
     * the encoder leaves as it is.
     */
    protected void resetTracerKey(final AsyncServiceInputData aInputData, final ExecutionStateData aExecStateData)
    {
        String tracerKey = StringUtils.concat(1, aInputData.getCacheKey(), "_", Long.toString(getThread().getDateTimeUtils().currentTimeUnique()));
        tracerKey = StringUtils.replaceAll(tracerKey, "*", "");
        try
        {
            lifeCycleDebugLog("Encoding Tracer Key : " + tracerKey, aInputData);
            tracerKey = URLEncoder.encode(tracerKey, "UTF-8");
        }
        catch (final UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this branch only turns the checked
            // exception into a runtime error.
            throw new PRRuntimeError("This system does not support UTF-8.", e);
        }
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Encoded Tracer Key : " + tracerKey);
        }
        aExecStateData.setTracerKey(tracerKey);
        // The settings come from the calling thread's public API, so they describe the requestor
        // that queued the task.
        aExecStateData.setTracerSettings(((PegaAPI) getTools()).getTracerSettings());
    }

    /**
     * Returns false when the thread has no public API. Otherwise tracing is checked against the
     * subclass's setting name and the ruleset stored in the execution data.
     */
    protected boolean isTracerEnabled(final ExecutionState aExecState)
    {
        final PublicAPI tools = getThread().getPublicAPI();
        return tools != null && ((PegaAPI) tools).isTraceEnabled(getTracerSettingName(), aExecState.getExecutionData().getRulesetName());
    }

    public abstract String getTracerSettingName();

    /**
     * Both static helpers read the context bound to the calling thread, so the results depend on
     * whichever thread calls them.
     */
    protected static PRThread getThread()
    {
        return ThreadContainer.get();
    }

    protected static PublicAPI getTools()
    {
        return getThread().getPublicAPI();
    }
    
    /**
     * Returns true when removing this subscription left no subscribers. Example: with two
     * subscribers, removing one leaves one and returns false; removing the second returns true.
     */
    public boolean unSubscribeFromService(ExecutionState aExecState, final String aSubscriptionId)
    {
        aExecState.getExecutionData().unsubscribeFromService(aSubscriptionId);
        if (aExecState.getExecutionData().getNoOfSubscribers() == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the waiting object if the task is executing. Otherwise marks the task as reported and returns null;
     * handlers of a task that has not started are notified.
     */
    public Object getWaitingObjectIfExecuting(ExecutionState execState)
    {
        // NOT_QUEUED is not handled by any case here, so it reaches the default branch, is logged
        // as an error and gets null.
        final ExecutionStateData execStateData = execState.getExecutionData();
        ExecutionState.EXECUTION_STATUS currentStatus = execStateData.getCurrentStatus();
        switch (currentStatus)
        {
            case READY:
            case REPORTED:
                execStateData.setCurrentStatus(ExecutionState.EXECUTION_STATUS.REPORTED);
                break;
            case EXECUTING:
                // The first registered wait object is saved in the execution data;
                // onServiceExecutionFinish resets it to null when the run completes.
                execStateData.setAWaitObjectIfExecuting(execState.getFirstWaitingObject());
                return execStateData.getAWaitObjectIfExecuting();
            case NOT_STARTED:
                execStateData.setCurrentStatus(ExecutionState.EXECUTION_STATUS.REPORTED);
                // Handlers are woken with null input data so requestors blocked on the queued task
                // are released.
                execState.notifyAllHandlers(null);/*
                                                     * Released the waiting requestors.
                                                     */
                break;
            default:
                oLog.error("Invalid Exec State", new IllegalStateException("Exec State is not valid: " + currentStatus));
                break;
        }
        return null;
    }

    /**
     * Adds the handler to the execution state only while the task is executing. In the other known states the task is
     * marked as reported.
     */
    public void addHandlerIfExecuting(final ExecutionState execState, NotificationHandler aHandler)
    {
        // Only EXECUTING gets a new handler. NOT_QUEUED falls to the default branch and only logs
        // an error.
        final ExecutionStateData execStateData = execState.getExecutionData();
        ExecutionState.EXECUTION_STATUS currentStatus = execStateData.getCurrentStatus();
        switch (currentStatus)
        {
            case READY:
            case NOT_STARTED:
            case REPORTED:
                execStateData.setCurrentStatus(ExecutionState.EXECUTION_STATUS.REPORTED);
                break;
            case EXECUTING:
                execState.addHandler(aHandler);
                break;
            default:
                oLog.error("Invalid Exec State", new IllegalStateException("Exec State is not valid: " + currentStatus));
                break;
        }
    }

    /**
     * The result is ready when the task is READY or REPORTED, or while EXECUTING when a message is pending for the
     * given subscriber.
     */
    public boolean isResultReady(ExecutionState execState, String aSubscriberId)
    {
        // A null state, NOT_STARTED and NOT_QUEUED all count as not ready.
        if (execState != null)
        {
            if (execState.getExecutionData().getCurrentStatus() == ExecutionState.EXECUTION_STATUS.READY || execState.getExecutionData().getCurrentStatus() == ExecutionState.EXECUTION_STATUS.REPORTED)
            {
                return true;
            }
            else if (execState.getExecutionData().getCurrentStatus() == ExecutionState.EXECUTION_STATUS.EXECUTING)
            {
                // While the task runs, the result counts as ready for a subscriber only when a
                // message is waiting for that subscriber.
                return execState.getExecutionData().hasPendingMessage(aSubscriberId);
            }
        }
        return false;
    }

    /**
     * Returns true when the caller can act on the service now. READY and REPORTED are marked
     * REPORTED and return true. EXECUTING and NOT_STARTED register the handler and return true
     * only if a message is pending for this subscription. NOT_QUEUED returns true without a
     * handler, and unknown states return false.
     */
    public boolean subscribeAndAddHandler(ExecutionState aExecState, NotificationHandler aNotificationHandler, String aSubscriptionId)
    {
        boolean isServiceReportable = false;
        final ExecutionState.EXECUTION_STATUS currentStatus = aExecState.getExecutionData().getCurrentStatus();
        switch (currentStatus)
        {
            case READY:
            case REPORTED:
                aExecState.getExecutionData().setCurrentStatus(ExecutionState.EXECUTION_STATUS.REPORTED);
                isServiceReportable = true;
                break;
            case EXECUTING:
            case NOT_STARTED:
                aExecState.addHandler(aNotificationHandler);
                isServiceReportable = aExecState.getExecutionData().hasPendingMessage(aSubscriptionId);
                break;
            case NOT_QUEUED:
                isServiceReportable = true;
                break;
            default:
                oLog.error("Invalid Exec State", new IllegalStateException("Exec State is not valid: " + currentStatus));
                break;
        }
        return isServiceReportable;
    }

    /**
     * The prefix is formatted only when lifecycle debug logging is enabled.
     */
    private void lifeCycleDebugLog(final String aMessage, final AsyncServiceInputData aInputData)
    {
        if (olifecycleLog.isDebugEnabled())
        {
            olifecycleLog.debug(logMessagePrefix(aInputData) + ". " + aMessage);
        }
    }

    /**
     * Example output: "Requestor: R1 , Thread: T1 , Cache-key: K ", taken from the input data's
     * requestor ID, thread name and cache key.
     */
    private String logMessagePrefix(final AsyncServiceInputData aInputData)
    {
        return String.format("Requestor: %s , Thread: %s , Cache-key: %s ", aInputData.getRequestorID(), aInputData.getThreadName(), aInputData.getCacheKey());
    }
}
