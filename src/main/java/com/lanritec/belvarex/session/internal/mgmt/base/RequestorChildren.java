package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.IncompatibleClassException;
import com.lanritec.belvarex.pub.context.PRNoSuchChildException;
import com.lanritec.belvarex.pub.context.PRTimeoutExpiredException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.async.IAsyncThreadTask;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.async.Agent;
import com.lanritec.belvarex.session.internal.async.AsyncThreadTask;
import com.lanritec.belvarex.session.internal.async.BatchRequestorTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  A child requestor is an execution context (requestor) with a difference.  It will
 *  run on a separate thread.   These activities operate along side the client's processing
 *  thread.   The implementation uses Agent and its instances of BatchRequestorTask
 *  to execute the workload.
 *
 */
@SuppressWarnings("deprecation")
public abstract class RequestorChildren extends RequestorThreadSync {
    private static final String VERSION = ModuleVersion.register("$Id: RequestorChildren.java 203442 2016-07-14 09:18:53Z devuserA $");

    static final LogHelper oLog = new LogHelper(RequestorChildren.class);

    /**
     * Queue up some instructions in the Batch (BATCHER) classgroup to
     * execute concurrently in a thread managed by the Agent mechanism.
     *
     * @param aClassName			The name of the class that contains the activity you want to execute.
     * @param aActivityName			The name of the activity to call
     * @param aParamPage			A Parameter page
     **/
    public final void queueBatchActivity( String aClassName, String aActivityName, ParameterPage aParamPage ) {
        mNode.mAgent.queueBatchActivity((IPRRequestor)mThisImpl, aClassName, aActivityName, aParamPage);
    }


    /**
     * Queue up some instructions in the Batch (BATCHER) classgroup to
     * execute concurrently in a thread managed by the Agent mechanism.
     * This version allows you to pass a clipboard page to the child
     * requestor.  Useful if you are queueing up multiple activities.
     *
     * @param aClassName			The name of the class that contains the activity you want to execute
     * @param aActivityName			The name of the activity to call
     * @param aParamPage			A Parameter page
     * @param aPrimaryPage			The primary page to pass to the child
     * @throws IncompatibleClassException	If the primary page is not of class Code-Pega-Child.
     *
     * @return The requestor name that will be used for the new batch requestor.
     **/
    public final Object queueBatchActivity(
    	String aClassName, String aActivityName,
		ParameterPage aParamPage,
		ClipboardPage aPrimaryPage)
	throws IncompatibleClassException {

		//
        // Primary page must be of class Code-Pega-Child.
		//
		if (aPrimaryPage != null) {
			if (oLog.isInfoEnabled()) {
				oLog.info("queueBatchActivity: "+ aActivityName + ": " + aPrimaryPage.getClass().getName());
			}
			// Only checked when a primary page is given; a null primary page passes straight
			// through to the general overload.
			if (!aPrimaryPage.getString("pxObjClass").equals("Code-Pega-Child")) {
				oLog.error("The primary page of a child requestors must be of type " +
						   "Code-Pega-Child. Use pyInputPage and pyOutputPage to pass " +
						   "along additional or different data.");
				throw new IncompatibleClassException();
			}
		}

		return queueBatchActivity(aClassName, aActivityName, aParamPage, aPrimaryPage, null, false);
	}



    /**
     * Queue up some instructions in the Batch (BATCHER) classgroup to
     * execute concurrently in a thread managed by the Agent mechanism.
     * This version allows you to pass a clipboard page to the child
     * requestor.  Useful if you are queueing up multiple activities.
     *
     * @param aClassName			The name of the class that contains the activity you want to execute
     * @param aActivityName			The name of the activity to call
     * @param aParamPage			A Parameter page
     * @param aPrimaryPage			The primary page to pass to the child
     * @param aOtherPages           An optional list of ClipboardPage Objects.  Can be null.
     * @throws IncompatibleClassException	If the child requestor and this requestor do not share the same primary page class.
     *
     * @return The requestor name that will be used for the new batch requestor.
     **/
    public final Object queueBatchActivity(
    	String aClassName, String aActivityName,
		ParameterPage aParamPage,
		ClipboardPage aPrimaryPage,
		List aOtherPages,
		boolean aIsDetachedTask)
	throws IncompatibleClassException {

    	// Null tenant user and tenant id, non-blocking.
    	return queueBatchActivity(aClassName, aActivityName, aParamPage,
    			                  aPrimaryPage, aOtherPages, aIsDetachedTask, null, null, false);
    }

    /**
     * Queue up some instructions in the Batch (BATCHER) classgroup to
     * execute concurrently in a thread managed by the Agent mechanism.
     * This version allows you to pass a clipboard page to the child
     * requestor.  Useful if you are queueing up multiple activities.
     *
     * @param aClassName			The name of the class that contains the activity you want to execute
     * @param aActivityName			The name of the activity to call
     * @param aParamPage			A Parameter page
     * @param aPrimaryPage			The primary page to pass to the child
     * @param aOtherPages           An optional list of ClipboardPage Objects.  Can be null.
     * @param aTenantUserId         Allows passing a tenant user context in multi-tenant scenarios.
     * @param aTenantId             Allows passing a provider ID tenant context in multi-tenant scenarios.
     * @param aIsBlocking           if <b>true<b> then the requestor running the batch will wait for the batch to end before finishing its own processing.
     * @throws IncompatibleClassException	If the child requestor and this requestor do not share the same primary page class.
     *
     * @return The requestor name that will be used for the new batch requestor.
     **/
    public final Object queueBatchActivity(
            	String aClassName, String aActivityName,
        		ParameterPage aParamPage,
        		ClipboardPage aPrimaryPage,
        		List aOtherPages,
        		boolean aIsDetachedTask,
        		String aTenantUserId, String aTenantId,
        		boolean aIsBlocking
        	 )
        		throws IncompatibleClassException {

		// A child requestor cannot queue children of its own; null is returned rather than an
		// exception, so callers must check for null.
		if (mIsChild) {
        	return(null);
		}

		// The cap is checked with ==, so gMaxChildren is treated as an exact ceiling on
		// mReqChildren; when it is reached the request is dropped and null returned.
		if (mReqChildren.size() == gMaxChildren) {
			return(null);
		} else {

		Object oChildId = null;
    	if (oLog.isInfoEnabled()) {
    		oLog.info("queueBatchActivity(): " + aClassName +
				      "." + aActivityName);
    	}

    	/*
    	 * Uses this node's Agent rather than the one from PREngineProvider.
    	 */

		IPRRequestor requestor = (IPRRequestor)mThisImpl;
        Agent agent = mNode.mAgent;

		oChildId = agent.queueBatchActivity(requestor, aClassName, aActivityName,
									 aParamPage, aPrimaryPage, aOtherPages, null, aIsDetachedTask,
									 aTenantUserId, aTenantId, aIsBlocking);

		// Detached tasks are never recorded in mReqChildren, so stopBatchActivity,
		// waitOnBatchActivity and the wait-all methods do not see them.
		if (!aIsDetachedTask && oChildId != null){
			if (oLog.isInfoEnabled()) {
					oLog.info("queueBatchActivity(): Adding " + (String) oChildId);
			}
			mReqChildren.add(oChildId);
		}

    	return(oChildId);
		}
    }

    /**
     * Queue up some instructions to execute concurrently in a thread
     * managed by the Agent mechanism.
     * This version allows you to pass a clipboard page to the child
     * requestor.  Useful if you are queueing up multiple activities.
     *
     * @param aClassName			The name of the class that contains the activity you want to execute
     * @param aActivityName			The name of the activity to call
     * @param aParamPage			A Parameter page
     * @param aPrimaryPage			The primary page to pass to the child
     * @param aOtherPages           An optional list of ClipboardPage Objects.  Can be null.
     *
     * @return The identifier of the queued async thread task.
     **/
    public final Object queueActivityOnThread(
    	String aClassName, String aActivityName,
		ParameterPage aParamPage,
		ClipboardPage aPrimaryPage,
		List aOtherPages)
		 {
    	if (oLog.isInfoEnabled()) {
    		oLog.info("queueActivityOnThread(): " + aClassName +
				      "." + aActivityName);
    	}

    	/*
    	 * Uses this node's Agent rather than the one from PREngineProvider.
    	 */

		Object taskID = mNode.mAgent.queueActivityOnThread((IPRRequestor)mThisImpl, aClassName,
				aActivityName, aParamPage, aPrimaryPage, aOtherPages);
		// The task id is recorded even if the Agent returned null, so a null entry can end up in
		// mAsyncThreadTaks.
		mAsyncThreadTaks.add(taskID);
    	return(taskID);
    }

    /**
     * Queue up some instructions in the Batch (BATCHER) classgroup to
     * execute concurrently in a thread managed by the Agent mechanism.
     * Use the isBatchActivityForEngineRunning()
     * method to see if the activity is still running.
     * This version allows you to pass a clipboard page to the child
     * requestor.
     *
     * @param aClassName			The name of the class that contains the activity you want to execute
     * @param aActivityName			The name of the activity to call
     * @param aParamPage			A Parameter page
     * @param aPrimaryPage			The primary page to pass to the child
     * @throws IncompatibleClassException	If the child requestor and this requestor do not share the same primary page class.
     *
     * @return The requestor name that will be used for the new batch requestor.
     **/
    public final Object queueBatchActivityForEngine(
    	String aClassName, String aActivityName,
		ParameterPage aParamPage,
		ClipboardPage aPrimaryPage)
	throws IncompatibleClassException {

    	// Any reservation made with reserveBatchActivityForEngine() is consumed here, whether or
    	// not the activity is actually queued.
    	releaseBatchActivityForEngineReservation();

		if (mIsChild) {
        	return(null);
		}

		// Only one engine child is tracked at a time; while mReqChildForEngine is set, further
		// requests return null.
		if (mReqChildForEngine != null ) {
			return(null);
		} else {

		Object oChildId = null;
    	if (oLog.isInfoEnabled()) {
    		oLog.info("queueBatchActivityForEngine(): " + aClassName +
			      "." + aActivityName);
    	}

    	/*
    	 * Uses this node's Agent rather than the one from PREngineProvider.
    	 */

		oChildId = mNode.mAgent.queueBatchActivity((IPRRequestor)mThisImpl, aClassName, aActivityName,
									 aParamPage, aPrimaryPage, null, null, false, true);

		if (oChildId != null) {
			if (oLog.isInfoEnabled()) {
				oLog.info("queueBatchActivityForEngine(): Adding " + (String) oChildId);
			}
			// Tracked separately from mReqChildren, so the per-child stop and wait methods reject
			// this identifier.
			mReqChildForEngine = oChildId;
		}

		return(oChildId);
		}
    }

    /**
     * Stop a batch activity.  If this method is called before the activity
     * has started both activity and the child requestor object will be disabled.
     * If the activity has started it will be interrupted and the waitOnBatchActivity()
     * method must be called upon shutdown.
     *
     * @param aChildIdentifier	A unique object identifier as returned from a call
     *							to queueBatchActivity.
     * @throws PRNoSuchChildException If the requestor doesn't have a child with the specified identifier.
     *
     **/
    public final void stopBatchActivity(Object aChildIdentifier)
        				throws PRNoSuchChildException {

        BatchRequestorTask brtChild;

        // Ownership check: only identifiers queued by this requestor through the non-detached path
        // may be stopped.
        if (mReqChildren.contains(aChildIdentifier)) { // Is this child owned by me!
            // The task stays with the Agent until waitOnBatchActivity removes it.
            brtChild = (BatchRequestorTask) Agent.getInstance().getBatchRequestorTask(aChildIdentifier);
            stopChildRequestor(brtChild);
        } else {
        	throw new PRNoSuchChildException();
		}

    }

    /**
     * Stop a batch activity. This helper also ensures to mark the
     *  status of the requestor as stopped.
     *
     * @param aBrtChild
     */
	private final void stopChildRequestor(BatchRequestorTask aBrtChild) {
		 // A null mRequestor means the task has not started running, so it is only prevented from
		 // starting.
		 if (aBrtChild.mRequestor == null) {
			// Not started yet!
             aBrtChild.preventStart();
         } else {
             if (!aBrtChild.mRequestor.isDestroyed()) {
                 aBrtChild.mRequestor.stopBatchActivities();
                 // mark the requestor status as stopped
                 aBrtChild.mRequestor.setRequestorStatus(-1);
             }
         }
	}

    /**
     * Stop a async thread task activity.  If this method is called before the activity
     * has started the activity will be disabled.
     * The waitOnAsyncThreadTask() method must be called upon shutdown.
     *
     * @param aChildIdentifier	A unique object identifier as returned from a call
     *							to queueActivityOnThread.
     * @throws PRNoSuchChildException If the requestor doesn't have a child with the specified identifier.
     *
     **/
    public final void stopAsyncTaskActivity(Object aChildIdentifier)
        				throws PRNoSuchChildException {

        IAsyncThreadTask threadTask;

        if (mAsyncThreadTaks.contains(aChildIdentifier)) { // Is this child owned by me!
            threadTask = Agent.getInstance().removeAsyncThreadTask(aChildIdentifier);
            // Unlike the batch case, a running async task is only prevented from starting, not
            // interrupted.
            threadTask.preventStart();
        } else {
        	throw new PRNoSuchChildException();
		}

    }

    /**
     * Stop every batch activity executing for this parent.  If the child
     * tasks are executing they will be interrupted
     * and you must call the waitOnAllBatchActivities() method before it is
     * completely safe to shutdown.
     **/
    public final void stopBatchActivities() {

    	// The engine child is not stopped, only dropped from tracking; it may keep running.
    	if (mReqChildForEngine != null) {
    		// The child for the engine may or may not have started; it is
    		// simply forgotten here.
    		mReqChildForEngine = null;
    	}

    	if(mReqChildren == null) return;

    	// Removing from the head before stopping matters: stopBatchActivityHelper re-adds
    	// unstarted children to the tail, and its isMarkedForStop check keeps the same child from
    	// being re-added a second time, so the loop ends.
    	while(!mReqChildren.isEmpty()) {
    		String id = (String)mReqChildren.remove(0);
    		stopBatchActivityHelper(id);
    	}
    }

    /**
     * Stop every async thread activity task executing for this parent.
     * You must call the waitOnAllAsyncThreadActivities() method before it is
     * completely safe to shutdown.
     **/
    public final void stopAsyncThreadTaks() {
    	if(mAsyncThreadTaks == null) return;

    	// The iterator's own remove is used so the list can be emptied while it is being walked.
    	Iterator<Object> asyncTaskIt = mAsyncThreadTaks.iterator();
    	while(asyncTaskIt.hasNext()) {
    		stopAsyncTaskHelper((String)asyncTaskIt.next());
    		asyncTaskIt.remove();
    	}
    }

    /**
	 * Stop an async task activity.
	 * @param aTaskID
	 */
	private final void stopAsyncTaskHelper(String aTaskID) {
	    AsyncThreadTask threadTask = null;

	    try {
			threadTask = (AsyncThreadTask) Agent.getInstance().getAsyncThreadTask(aTaskID);
		} catch (PRNoSuchChildException ex) {
			oLog.error("stopBatchActivites(): Child '"+ aTaskID +
					   "' not found in requestor.");
			return;
		}

		// An unstarted task already marked for stop is left alone; a started task is only removed
		// from the session Agent.
		if (!threadTask.hasStarted()) {
			// Not started yet!
			if (! threadTask.isMarkedForStop()) {
			    threadTask.preventStart();
			}
		} else {
			((Agent) PREngineProvider.getSession().static_Agent()).removeAsyncThreadTask(threadTask.getId());
		}
	}
	/**
	 * Stop a batch activity.  If the child isn't started then we disable it to
	 * prevent it from running and put it back on the list of children.  If the
	 * child is running it is stopped and removed from the Agent.
	 */

	private final void stopBatchActivityHelper(String aBatchID) {
        BatchRequestorTask brtChild = null;

        try {
	        brtChild = (BatchRequestorTask) Agent.getInstance().
	                getBatchRequestorTask(aBatchID);
        } catch (PRNoSuchChildException ex) {
        	// This shouldn't be possible but we handle it gracefully if it does happen.
        	oLog.error("stopBatchActivites(): Child '"+ aBatchID +
        			"' not found in requestor.");
        	return;
        }

		// An unstarted child is kept in mReqChildren so it can still be marked stopped at destroy;
		// the isMarkedForStop check makes the second visit skip it.
		if (brtChild.mRequestor == null) {
			if (! brtChild.isMarkedForStop()) {
				// Not started yet!
				brtChild.preventStart();
				// This is only used to mark it stopped at destory
		        mReqChildren.add(brtChild.getId());
			}
		} else {
			if (!brtChild.mRequestor.isDestroyed()) {
				brtChild.mRequestor.stopBatchActivities();
				// mark the requestor status as stopped
				brtChild.mRequestor.setRequestorStatus(-1);
			}

			((Agent) PREngineProvider.getSession().static_Agent()).removeBatchRequestorTask(brtChild.getId());
		}
	}

    /**
     * Wait on a batch activity without timeout.
     *
     * @param aChildIdentifier	A unique object identifier as returned from a call
     *							to queueBatchActivity.
     * @throws PRNoSuchChildException If the requestor doesn't have a child with the specified identifier.
     **/
    public final void waitOnBatchActivity(Object aChildIdentifier)
	throws PRNoSuchChildException {
		try {
			waitOnBatchActivity( aChildIdentifier, -1 );
		} catch (PRTimeoutExpiredException teEx) {
		    oLog.error("Timeout occurred on a WAIT_FOREVER!");
		}
    }

    /**
     * Wait on a batch activity.  Call this before being destroyed if you have
     * called stopBatchActivity() to stop the child requestor.
     *
     * @param aChildIdentifier	A unique object identifier as returned from a call
     *							to queueBatchActivity.
     * @param aTimeout			A timeout value, in milliseconds.
     *
     * @throws PRNoSuchChildException If the requestor doesn't have a child with the specified identifier.
     * @throws PRTimeoutExpiredException If the wait timed out.  (See aTimeout)
     **/
    public final void waitOnBatchActivity(Object aChildIdentifier,
    									  long aTimeout)
        					 throws PRNoSuchChildException,
        					 	PRTimeoutExpiredException {
    	waitOnBatchActivity(aChildIdentifier, aTimeout, true);
    }

    /**
     * Wait on a batch activity.  Call this before being destroyed if you have
     * called stopBatchActivity() to stop the child requestor.
     *
     * @param aChildIdentifier	A unique object identifier as returned from a call
     *							to queueBatchActivity.
     * @param aTimeout			A timeout value, in milliseconds.
     *
     * @throws PRNoSuchChildException If the requestor doesn't have a child with the specified identifier.
     * @throws PRTimeoutExpiredException If the wait timed out.  (See aTimeout)
     **/
    public final void waitOnBatchActivity(Object aChildIdentifier,
    									long aTimeout, boolean aRemoveTask)
        					 throws PRNoSuchChildException,
        					 		PRTimeoutExpiredException {
    	PALDuration childReqWaitTimer = null;
        BatchRequestorTask childTask;
    	// The wait time is recorded in the PAL child-requestor wait statistic only when PAL is
    	// active; the finally block always stops the timer.
    	IPAL pal = (IPAL)mMonRequestorState.getPAL();
    	if (pal != null) {
    	    childReqWaitTimer =
    	        (PALDuration)pal.getStatVal(
    				PREngineProvider.getMon().getPALStatFinder().getChildRequestorWaitTime());
    	    childReqWaitTimer.startTiming();
    	}
        try {
            long lTimeout = aTimeout;

            // -1 means wait forever: lTimeout is set to 1 and never decremented, because the
            // decrement below is skipped when aTimeout is -1.
            if (lTimeout == -1) {
                lTimeout = 1; // If they want to wait a long time this will work.
            }

            // Checked before the Agent lookup, so unknown or detached ids fail without touching
            // the Agent.
            if (!mReqChildren.contains( aChildIdentifier )) {
                throw new PRNoSuchChildException();
            }

            if (oLog.isInfoEnabled()) {
                oLog.info("Waiting for batch requestor task: " + (String) aChildIdentifier);
            }

            Agent agent = Agent.getInstance();
            childTask = (BatchRequestorTask) agent.getBatchRequestorTask(aChildIdentifier);

            // Polls every 100 ms; e.g. aTimeout 250 gives sleeps at 250, 150 and 50 remaining, so
            // the wait can run up to 300 ms. A timeout of 0 or below skips the loop and only
            // checks once.
            while ((lTimeout > 0) && !childTask.hasFinished()) {
                try {
                    Thread.sleep( 100 );
                    if (aTimeout != -1) {
                        lTimeout -= 100;
                    }
                } catch (InterruptedException iEx) {
                    // An interrupt is reported as a timeout, and the thread's interrupt status is
                    // not restored.
                    throw new PRTimeoutExpiredException();
                }
            }

            // This is different than in the loop above, we could be checking for a wait forever
            // timeout!!!
            if (!childTask.hasFinished()) {
                throw new PRTimeoutExpiredException();
            }

            // Make sure the child does it's own clean up.
            childTask.completeTask();

            // And remove it from the list of pending children.
            mReqChildren.remove( aChildIdentifier );

            // Remove it from Agent
            if(aRemoveTask)
            	((Agent) PREngineProvider.getSession().static_Agent()).removeBatchRequestorTask(aChildIdentifier);
        } finally {
            if (childReqWaitTimer != null) {
                childReqWaitTimer.stopTiming();
            }
        }
    }

    /**
     * Wait on a async thread task without timeout.
     *
     * @param aChildIdentifier	A unique object identifier as returned from a call
     *							to queueActivityOnThread.
     * @throws PRNoSuchChildException If the requestor doesn't have a child with the specified identifier.
     **/
    public final void waitOnAsyncThreadTask(Object aChildIdentifier)
	throws PRNoSuchChildException {
		try {
			waitOnAsyncThreadTask( aChildIdentifier, -1 );
		} catch (PRTimeoutExpiredException teEx) {
		    oLog.error("Timeout occurred on a WAIT_FOREVER!");
		}
    }

    /**
     * Wait on a async thread task.  Call this before being destroyed if you have
     * called stopAsyncTaskActivity() to stop this.
     *
     * @param aChildIdentifier	A unique object identifier as returned from a call
     *							to queueActivityOnThread.
     * @param aTimeout			A timeout value, in milliseconds.
     *
     * @throws PRNoSuchChildException If the requestor doesn't have a child with the specified identifier.
     * @throws PRTimeoutExpiredException If the wait timed out.  (See aTimeout)
     **/
    public final void waitOnAsyncThreadTask(Object aChildIdentifier,
    									  long aTimeout)
        					 throws PRNoSuchChildException,
        					 	PRTimeoutExpiredException {
    	waitOnAsyncThreadTask(aChildIdentifier, aTimeout, true);
    }

    /**
     * Wait on an async thread task.  Call this before being destroyed if you have
     * called stopAsyncTaskActivity() to stop the child requestor.
     *
     * @param aChildIdentifier	A unique object identifier as returned from a call
     *							to queueActivityOnThread.
     * @param aTimeout			A timeout value, in milliseconds.
     *
     * @throws PRNoSuchChildException If the requestor doesn't have a child with the specified identifier.
     * @throws PRTimeoutExpiredException If the wait timed out.  (See aTimeout)
     **/
    public final void waitOnAsyncThreadTask(Object aChildIdentifier,
    									long aTimeout, boolean aRemoveTask)
        					 throws PRNoSuchChildException,
        					 		PRTimeoutExpiredException {
    	PALDuration childReqWaitTimer = null;
    	IAsyncThreadTask threadTask;
    	IPAL pal = (IPAL)mMonRequestorState.getPAL();
    	if (pal != null) {
    	    childReqWaitTimer =
    	        (PALDuration)pal.getStatVal(
    				PREngineProvider.getMon().getPALStatFinder().getChildRequestorWaitTime());
    	    childReqWaitTimer.startTiming();
    	}
        try {
            long lTimeout = aTimeout;

            // Same wait-forever convention as the batch wait: -1 becomes 1 and is never
            // decremented.
            if (lTimeout == -1) {
                lTimeout = 1; // If they want to wait a long time this will work.
            }

            if (!mAsyncThreadTaks.contains( aChildIdentifier )) {
                throw new PRNoSuchChildException();
            }

            if (oLog.isInfoEnabled()) {
                oLog.info("Waiting for Async task: " + (String) aChildIdentifier);
            }

            Agent agent = Agent.getInstance();
            threadTask = agent.getAsyncThreadTask(aChildIdentifier);

            while ((lTimeout > 0) && !threadTask.hasFinished()) {
                try {
                    Thread.sleep( 100 );
                    if (aTimeout != -1) {
                        lTimeout -= 100;
                    }
                } catch (InterruptedException iEx) {
                    // An interrupt is reported as a timeout, and the thread's interrupt status is
                    // not restored.
                    throw new PRTimeoutExpiredException();
                }
            }

            // This is different than in the loop above, we could be checking for a wait forever
            // timeout!!!
            if (!threadTask.hasFinished()) {
                throw new PRTimeoutExpiredException();
            }

            // Make sure the child does it's own clean up.
            threadTask.completeTask();

            // And remove it from the list of pending children.
            mAsyncThreadTaks.remove( aChildIdentifier );

            // Remove it from Agent
            if(aRemoveTask)
            	((Agent) PREngineProvider.getSession().static_Agent()).removeAsyncThreadTask(aChildIdentifier);
        } finally {
            if (childReqWaitTimer != null) {
                childReqWaitTimer.stopTiming();
            }
        }
    }

    /**
     * Checks to see if the batch activity started by the engine is executing in a
     * separate thread.
     *
     * @return True if a batch activity started with queueBatchActivityForEngine()
     *		   is running, false if not.
     **/
    public final boolean isBatchActivityForEngineRunning()
				throws PRNoSuchChildException {

    	if (mReqChildForEngine != null) {

    	Agent agent = Agent.getInstance();
	    // Looked up outside scope (bInScopeOnly false), so a null result means the Agent no longer
	    // holds the task.
	    BatchRequestorTask childTask =
			(BatchRequestorTask) agent.getBatchRequestorTask(mReqChildForEngine, false /*bInScopeOnly*/);

    	// It's possible that the task for the engine has finished and the executing thread
    	// has finished.  This can get rid of the task.  If that's the case we set the
    	// reference to null and we then return false.
    	if (childTask == null) {
    		mReqChildForEngine = null;
    		return(false);
    	} else if (childTask.hasFinished()) {
    		if (oLog.isInfoEnabled()) {
    			oLog.info("Cleaning up finished batch activity for engine: " +
    				(String) mReqChildForEngine);
    		}
    		// The reference is cleared before completeTask(), so an exception thrown there still
    		// leaves the engine slot free.
    		mReqChildForEngine = null;
    		childTask.completeTask();
    	} else {
    		if (oLog.isDebugEnabled()) oLog.debug("Batch activity for engine still running: "+ (String) mReqChildForEngine);
    	}
		} else {
			if (oLog.isDebugEnabled()) oLog.debug("Batch activity for engine not running");
		}
    	// True only while the engine child exists and has not finished.
    	return(mReqChildForEngine != null);
    }

    /**
     * Waits for this requestor's child requestors to finish. Assumes that
     * they will if not asked to stop explicitly.
     **/
    public final void waitOnAllBatchActivities() {
    	try {
			waitOnAllBatchActivities(-1);
		}
		catch(PRTimeoutExpiredException teEx) {
			oLog.error("Received Timeout Expired on a WAIT_FOREVER on all children");
		}
    }

        /**
     * Waits for this requestor's child requestors to finish. Assumes that
     * they will if not asked to stop explicitly.
     *
     * @param aTimeout			A timeout value, in milliseconds.
     *
     * @throws PRTimeoutExpiredException If the wait timed out.  (See aTimeout)
     *
     **/
    public final void waitOnAllBatchActivities(long aTimeout)
    								throws PRTimeoutExpiredException {

        BatchRequestorTask childTask;
    	PALDuration childReqWaitTimer = null;
    	Agent agent = Agent.getInstance();

    	IPAL pal = (IPAL)mMonRequestorState.getPAL();
    	if (pal != null) {
    	    childReqWaitTimer =
    	        (PALDuration)pal.getStatVal(
    				PREngineProvider.getMon().getPALStatFinder().getChildRequestorWaitTime());
    	    childReqWaitTimer.startTiming();
    	}
        try {
        	long lTimeout = aTimeout;
        	if (lTimeout == -1) {
        		lTimeout = 1; // If they want to wait a long time this will work.
        	}

        	boolean allFinished = true;

			// With -1, lTimeout stays 1 until every child has finished, then is set to -1 to leave
			// the loop.
			while (lTimeout > 0) {
				allFinished = true;

	        	// We have to clone to avoid a concurrent modification Exception if a
	        	// new request comes along while were waiting for them all to finish.
				@SuppressWarnings("unchecked")
				ArrayList<Object> clone =
					(ArrayList<Object>)((ArrayList<Object>)mReqChildren).clone();

				for (Iterator<Object> childIt = clone.iterator(); childIt.hasNext();) {
					Object id = childIt.next();
					childTask = null;

					try {
						childTask =
							(BatchRequestorTask)agent.getBatchRequestorTask(id);
					}
					catch(PRNoSuchChildException ex) {
					// This shouldn't be possible but we handle it gracefully if it does happen.
					oLog.error("waitOnAllBatchActivities(): Child '"+ (String)id +
							"' not found in requestor.");
					// A child missing from the Agent is skipped and not counted as unfinished, so
					// it does not block completion, but it stays in mReqChildren.
					continue;

					}

			        try {
                        if (!childTask.hasFinished()) {
                            allFinished = false;
                        } else {

                            // Make sure the child does it's own clean up.
                            childTask.completeTask();

                            // And remove it from the list of pending children.
                            mReqChildren.remove(id);

                            // Remove it from Agent.
                            ((Agent) PREngineProvider.getSession().static_Agent()).removeBatchRequestorTask(id);
                        }
			        } catch (PRRuntimeException e) {

			            /* On exception, we still want to
			             * continue waiting for other batch activities
			             */
			            oLog.error("Issues encountered in getting status of child requestor : " + id + ". Moving on.", e);
			        }
				}

				if (!allFinished) {
					try {
						// Have to sleep somewhere.
						Thread.sleep( BatchRequestorTask.gSleepTimeForWaitOnAllBatchActivities );
						if (aTimeout != -1) {
							lTimeout -= BatchRequestorTask.gSleepTimeForWaitOnAllBatchActivities;
						}
					} catch (InterruptedException iEx) {
						throw new PRTimeoutExpiredException();
					}
				} else {
					lTimeout = -1;
				}
			}

			// Only reachable with an unfinished child after a finite timeout has run out; an empty
			// list finishes on the first pass.
			if (!allFinished) {
				throw new PRTimeoutExpiredException();
			}

        } finally {
    	if (childReqWaitTimer != null) {
    		childReqWaitTimer.stopTiming();
    	}
        }
    }

    /**
     * Waits for this requestor's child async tasks to finish. Assumes that
     * they will if not asked to stop explicitly.
     **/
    public final void waitOnAllAsyncThreadActivities() {
    	try {
			waitOnAllAsyncThreadActivities(-1);
		}
		catch(PRTimeoutExpiredException teEx) {
			oLog.error("Received Timeout Expired on a WAIT_FOREVER on all children");
		}
    }

        /**
     * Waits for this requestor's child async task threads to finish. Assumes that
     * they will if not asked to stop explicitly.
     *
     * @param aTimeout			A timeout value, in milliseconds.
     *
     * @throws PRTimeoutExpiredException If the wait timed out.  (See aTimeout)
     *
     **/
    public final void waitOnAllAsyncThreadActivities(long aTimeout)
    								throws PRTimeoutExpiredException {

    	IAsyncThreadTask childTask;
    	PALDuration childReqWaitTimer = null;
    	Agent agent = Agent.getInstance();

    	IPAL pal = (IPAL)mMonRequestorState.getPAL();
    	if (pal != null) {
    	    childReqWaitTimer =
    	        (PALDuration)pal.getStatVal(
    				PREngineProvider.getMon().getPALStatFinder().getChildRequestorWaitTime());
    	    childReqWaitTimer.startTiming();
    	}
        try {
        	long lTimeout = aTimeout;
        	if (lTimeout == -1) {
        		lTimeout = 1; // If they want to wait a long time this will work.
        	}

        	boolean allFinished = true;

			while (lTimeout > 0) {
				allFinished = true;

	        	// We have to clone to avoid a concurrent modification Exception if a
	        	// new request comes along while were waiting for them all to finish.
				@SuppressWarnings("unchecked")
				ArrayList<Object> clone =
					(ArrayList<Object>)((ArrayList<Object>)mAsyncThreadTaks).clone();

				for (Iterator<Object> iter = clone.iterator(); iter.hasNext();) {
					Object id = iter.next();
					childTask = null;

					try {
						childTask =
							agent.getAsyncThreadTask(id);
					}
					catch(PRNoSuchChildException ex) {
					// This shouldn't be possible but we handle it gracefully if it does happen.
					oLog.error("waitOnAllAsyncThreadActivities(): Child '"+ (String)id +
							"' not found in requestor.");
					continue;

					}

			        try {
                        if (!childTask.hasFinished()) {
                            allFinished = false;
                        } else {

                            // Make sure the child does it's own clean up.
                            childTask.completeTask();

                            // And remove it from the list of pending children.
                            mAsyncThreadTaks.remove(id);

                            // Remove it from Agent.
                            ((Agent) PREngineProvider.getSession().static_Agent()).removeAsyncThreadTask(id);
                        }
			        } catch (PRRuntimeException e) {

			            /* On exception, we still want to
			             * continue waiting for other tasks
			             */
			            oLog.error("Issues encountered in getting status of child requestor : " + id + ". Moving on.", e);
			        }
				}

				if (!allFinished) {
					try {
						// Have to sleep somewhere.
						Thread.sleep( BatchRequestorTask.gSleepTimeForWaitOnAllBatchActivities );
						if (aTimeout != -1) {
							lTimeout -= BatchRequestorTask.gSleepTimeForWaitOnAllBatchActivities;
						}
					} catch (InterruptedException iEx) {
						throw new PRTimeoutExpiredException();
					}
				} else {
					lTimeout = -1;
				}
			}

			if (!allFinished) {
				throw new PRTimeoutExpiredException();
			}

        } finally {
    	if (childReqWaitTimer != null) {
    		childReqWaitTimer.stopTiming();
    	}
        }
    }

    /**
     * Reserve the ability to start a batch activity for the engine, so that
     * only one such activity is running at a time.
     * When the activity exits, ie. when isBatchActivityForEngineRunning()
     * returns false, the reservation can be made again.
     *
     * @return True if the reservation was made, false if not.
     * @throws PRNoSuchChildException
     *
     */
    public final boolean reserveBatchActivityForEngine()
    		throws PRNoSuchChildException {
    	boolean madeReservation = false;

		/*
		 *  Without an agent no reservation can be made.
		 */
        if (mNode.mAgent == null) {
        	return(false);
        }

    	// The flag is set before the running check and cleared again if an engine activity is
    	// still running, so a failed attempt never leaves a reservation held.
    	if (!mReqChildForEngineReserved) {
    		mReqChildForEngineReserved = true;

    		if (isBatchActivityForEngineRunning()) {
    			mReqChildForEngineReserved = false;
        	} else {
        		madeReservation = true;
        	}
		}

		return(madeReservation);
    }

    /**
     * Release your reservation on starting a batch activity for the
     * engine that you probably received with the
     * reserveBatchActivityForEngine() method.  Once you do this
     * you should not start anything again unless you obtain a positive
     * reservation again.
     */
    public final void releaseBatchActivityForEngineReservation() {
    	// Clears the flag unconditionally, even if no reservation was held.
    	mReqChildForEngineReserved = false;
    }
}
