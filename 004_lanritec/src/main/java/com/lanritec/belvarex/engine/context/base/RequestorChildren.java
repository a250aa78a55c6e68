/*
 * Lets a requestor start batch child tasks through its node's agent, record their ids in
 * mReqChildren, and later stop them or wait for them. The queue methods record an id only when the
 * agent returns one. The stop and wait methods look each id up in the agent's task table through
 * Agent.getInstance(). A successful wait completes the task and drops its id from mReqChildren,
 * and by default it also removes the task from the agent, so an id can be waited on only once.
 * Waits poll every 100 ms and charge the elapsed time to a PAL child-wait statistic when mPAL is
 * set.
 */
package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.engine.context.Agent;
import com.lanritec.belvarex.engine.context.BatchRequestorTask;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.IncompatibleClassException;
import com.lanritec.belvarex.pub.context.PRNoSuchChildException;
import com.lanritec.belvarex.pub.context.PRTimeoutExpiredException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class RequestorChildren extends RequestorThreadSync
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: RequestorChildren.java,v 1.15 2007/04/19 13:26:12 devuser Exp $");
    /**
     * Logger for this class; the Class object is looked up by name once and kept in cachedClass.
     */
    static final LogHelper oLog = new LogHelper(RequestorChildren.cachedClass == null ? (RequestorChildren.cachedClass = classForName("com.lanritec.belvarex.engine.context.base.RequestorChildren")) : RequestorChildren.cachedClass);

    static Class cachedClass;

    /**
     * Hands the activity straight to the agent with this requestor as owner; unlike the
     * six-argument form it checks neither mIsChild nor the child limit, and it records no id in
     * mReqChildren.
     */
    public final void queueBatchActivity (String aClassName, String aActivityName, ParameterPage aParamPage)
    {
        mNode.mAgent.queueBatchActivity(mThisImpl, aClassName, aActivityName, aParamPage);
    }

    public final Object queueBatchActivity (String aClassName, String aActivityName, ParameterPage aParamPage, ClipboardPage aPrimaryPage) throws IncompatibleClassException
    {
        if (aPrimaryPage != null)
        {
            if (oLog.isInfoEnabled())
            {
                oLog.info("queueBatchActivity: "+aActivityName+": "+aPrimaryPage.getClass().getName());
            }
            // A non-null primary page must name the required child class in pxObjClass; any other
            // class logs an error and raises IncompatibleClassException before anything is queued.
            // A null page skips the check.
            if (aPrimaryPage.getString("pxObjClass").equals("Code-Pega-Child"))
            {
            }
            else
            {
                oLog.error("The primary page of a child requestors must be of type Code-Pega-Child. Use pyInputPage and pyOutputPage to pass along additional or different data.");
                throw new IncompatibleClassException();
            }
        }
        // Delegates with no extra pages and no copying, so the result is the new child id or null.
        return queueBatchActivity(aClassName, aActivityName, aParamPage, aPrimaryPage, null, false);
    }

    public final Object queueBatchActivity (String aClassName, String aActivityName, ParameterPage aParamPage,
                                            ClipboardPage aPrimaryPage, List aOtherPages, boolean aCopyPages)
                                            throws IncompatibleClassException
    {
        // A requestor that is itself a child may not queue children; null tells the caller that
        // nothing was queued.
        if ( mIsChild ) return null;
        // The number of tracked ids is capped by gMaxChildren; with a limit of 5 and 5 outstanding
        // children, the sixth call returns null until a wait frees a slot.
        if ( mReqChildren.size() == gMaxChildren ) return null;
        Object oChildId = null;
        if (oLog.isInfoEnabled())
        {
            oLog.info("queueBatchActivity(): "+aClassName+"."+aActivityName);
        }
        oChildId = mNode.mAgent.queueBatchActivity(mThisImpl, aClassName, aActivityName, aParamPage, aPrimaryPage, aOtherPages, mTypeName, aCopyPages);
        if ( oChildId != null )
        {
            if (oLog.isInfoEnabled())
            {
                oLog.info("queueBatchActivity(): Adding "+(String)oChildId);
            }
            // Only a non-null id is tracked; the String cast in the log line above matches the
            // stop and wait methods, which also treat ids as Strings.
            mReqChildren.add(oChildId);
        }
        return oChildId;
    }

    /**
     * stopBatchActivity is a request that is targeted towards an individual batch requestor task
     * identified by the aChildIdentifier string. In the case that the aChildIdentifier does
     * not reference a child request task, an exception will be thrown. When this occurs, remember
     * that the child reference is removed after waitOnBatchActivity is called.
     * This call will issue a stopBatchActivities() for that particular batch thread.
     *
     * @param aChildIdentifier String
     * @throws PRNoSuchChildException if the identifier is not a child of this requestor
     */
    public final void stopBatchActivity (Object aChildIdentifier) throws PRNoSuchChildException
    {
        BatchRequestorTask brtChild = null;
        if (mReqChildren.contains(aChildIdentifier) == true)
        {
            // The task stays with the agent and its id stays in mReqChildren until
            // waitOnBatchActivity is called.
            brtChild = Agent.getInstance().getBatchRequestorTask(aChildIdentifier);
            // An id that is listed but unknown to the agent lets the lookup's
            // PRNoSuchChildException propagate out of this method.
            stopChildRequestor(brtChild);
        }
        else
        {
            throw new PRNoSuchChildException();
        }
    }

    /**
     * This performs a stop on a child requestor, provided that the requestor exists and hasn't been destroyed yet.
     *
     * @param aBrtChild The batch requestor task whose requestor should be stopped.
     */
    private final void stopChildRequestor (BatchRequestorTask aBrtChild)
    {
        // A null mRequestor means the task has not started yet, so it is only kept from starting;
        // a requestor that is already destroyed is left alone.
        if (aBrtChild.mRequestor == null)
        {
            aBrtChild.preventStart();
        }
        else if (aBrtChild.mRequestor.isDestroyed() == false)
        {
            aBrtChild.mRequestor.stopBatchActivities();
            // The child's own batch activities are stopped first, then its status is set to -1.
            aBrtChild.mRequestor.setRequestorStatus(-1);
        }
    }

    public final void stopBatchActivities ()
    {
        BatchRequestorTask brtChild = null;
        String id;
        // A requestor with no child list has nothing to stop.
        if ( mReqChildren == null ) return;
        while ( ! mReqChildren.isEmpty() )
        {
            // Ids are taken from the front of the list until it is empty, and each one is looked
            // up in the agent separately.
            id = (String)mReqChildren.remove(0);
            brtChild = null;
            try
            {
                brtChild = Agent.getInstance().getBatchRequestorTask(id);
            }
            catch (PRNoSuchChildException ex)
            {
                // An id unknown to the agent is logged and dropped, and the loop goes on with the
                // remaining ids.
                oLog.error("stopBatchActivites(): Child '"+id+"' not found in requestor.");
                continue;
            }
            // An unstarted task not yet marked for stop is kept from starting and its id is
            // appended again, so this loop visits it once more; if isMarkedForStop then reports
            // true, that later visit drops the id without removing the task from the agent.
            if (brtChild.mRequestor == null)
            {
                if (brtChild.isMarkedForStop() == false)
                {
                    brtChild.preventStart();
                    mReqChildren.add(brtChild.getId());
                }
            }
            else
            {
                // A started task is stopped unless it is already destroyed, and in either case it
                // is removed from the agent.
                if (brtChild.mRequestor.isDestroyed() == false)
                {
                    brtChild.mRequestor.stopBatchActivities();
                    brtChild.mRequestor.setRequestorStatus(-1);
                }
                Agent.getInstance().removeBatchRequestorTask(brtChild.getId());
            }
        }
    }

    /**
     * A timeout of -1 means wait with no limit, so the timeout catch is not expected to fire and
     * only logs.
     */
    public final void waitOnBatchActivity (Object aChildIdentifier) throws PRNoSuchChildException
    {
        try
        {
            waitOnBatchActivity(aChildIdentifier, -1);
        }
        catch (PRTimeoutExpiredException teEx)
        {
            oLog.error("Timeout occurred on a WAIT_FOREVER!");
        }
    }

    public final void waitOnBatchActivity (Object aChildIdentifier, long aTimeout)
                   throws PRNoSuchChildException, PRTimeoutExpiredException
    {
        // Removes the task from the agent after a successful wait.
        waitOnBatchActivity(aChildIdentifier, aTimeout, true);
    }

    public final void waitOnBatchActivity (Object aChildIdentifier, long aTimeout, boolean aRemoveTask)
                   throws PRNoSuchChildException, PRTimeoutExpiredException
    {
        long lTimeout;
        BatchRequestorTask childTask;
        PALDuration childReqWaitTimer = null;
        // The timer starts before any check and stops in the finally block, so the wait time is
        // recorded even when a timeout or missing-child exception is thrown.
        if (mPAL != null)
        {
            childReqWaitTimer = (PALDuration)mPAL.getStatVal(PALStatistic.oChildRequestorWaitTime);
            childReqWaitTimer.startTiming();
        }
        try
        {
            lTimeout = aTimeout;
            // For -1, lTimeout becomes 1 and is never decreased, so the loop runs until the child
            // finishes. Otherwise each 100 ms sleep subtracts 100: an aTimeout of 250 goes 250,
            // 150, 50, -50, which gives three sleeps. A timeout of 0, or any negative other than
            // -1, skips the loop.
            if (lTimeout == -1) lTimeout = 1;
            if (mReqChildren.contains(aChildIdentifier))
            {
                if (oLog.isInfoEnabled())
                {
                    oLog.info("Waiting for batch requestor task: "+(String)aChildIdentifier);
                }
                childTask = Agent.getInstance().getBatchRequestorTask(aChildIdentifier);
                while ( lTimeout > 0 )
                {
                    if ( childTask.hasFinished() == false )
                    {
                        try
                        {
                            Thread.sleep(100);
                            if ( aTimeout != -1 )
                            {
                                lTimeout -= 100;
                            }
                        }
                        catch (InterruptedException iEx)
                        {
                            // We were interrupted before sleep completed.
                            throw new PRTimeoutExpiredException();
                        }
                    }
                    else
                    {
                        // Setting -1 ends the loop at once.
                        lTimeout = -1;
                    }
                }
                // The child can only be unfinished here when the time has run out.
                if ( childTask.hasFinished() == false )
                {
                    throw new PRTimeoutExpiredException();
                }
                // The task is completed before its id is dropped; with aRemoveTask false the task
                // stays in the agent, but this requestor no longer tracks it.
                childTask.completeTask();
                mReqChildren.remove(aChildIdentifier);
                if (aRemoveTask)
                {
                    Agent.getInstance().removeBatchRequestorTask(aChildIdentifier);
                }
            }
            else
            {
                // Ids not in mReqChildren, including ones already waited on, are rejected.
                throw new PRNoSuchChildException();
            }
        }
        finally
        {
            if (childReqWaitTimer != null)
                childReqWaitTimer.stopTiming();
        }
    }

    public final void waitOnAllBatchActivities ()
    {
        try
        {
            // Waits with no limit; a timeout exception here is only logged.
            waitOnAllBatchActivities(-1);
        }
        catch (PRTimeoutExpiredException teEx)
        {
            oLog.error("Received Timeout Expired on a WAIT_FOREVER on all children");
        }
    }

    public final void waitOnAllBatchActivities (long aTimeout) throws PRTimeoutExpiredException
    {
        Iterator i;
        Object id;
        long lTimeout;
        BatchRequestorTask childTask = null;
        PALDuration childReqWaitTimer = null;

        boolean allFinished = true;
        if (mPAL != null)
        {
            childReqWaitTimer = (PALDuration)mPAL.getStatVal(PALStatistic.oChildRequestorWaitTime);
            childReqWaitTimer.startTiming();
        }
        try
        {
            lTimeout = aTimeout;
            // if they say "forever" and we're doing a while loop, we must convert from -1 to some positive number
            //    so the while test will work. Then to check for forever we merely test for >0.
            if ( lTimeout == -1) { lTimeout = 1; }
            // The countdown works as in waitOnBatchActivity. A timeout of 0, or a negative other
            // than -1, makes no pass at all, and allFinished stays true, so no exception is
            // thrown.
            while ( lTimeout > 0 )
            {
                allFinished = true;
                // Iterates over a copy because finished ids are removed from mReqChildren inside
                // this loop, which would otherwise break the iterator.
                i = ((ArrayList)mReqChildren.clone()).iterator();
                while (i.hasNext())
                {
                    id = i.next();
                    childTask = null;
                    try
                    {
                        childTask = Agent.getInstance().getBatchRequestorTask(id);
                    }
                    catch (PRNoSuchChildException ex)
                    {
                        oLog.error("waitOnAllBatchActivities(): Child '"+(String)id+"' not found in requestor.");
                        // A listed id that the agent does not know is logged and skipped, but it
                        // stays in mReqChildren.
                        continue;
                    }
                    // The scan stops at the first unfinished child. Finished children listed
                    // before it have already been completed and removed, and the rest are checked
                    // after the next sleep.
                    if (childTask.hasFinished() == false)
                    {
                        allFinished = false;
                        break;
                    }
                    else
                    {
                        childTask.completeTask();
                        mReqChildren.remove(id);
                        Agent.getInstance().removeBatchRequestorTask(id);
                    }
                }
                if (allFinished == false)
                {
                    try
                    {
                        Thread.sleep(100);
                        if ( aTimeout != -1 ) { lTimeout -= 100; }
                    }
                    catch (InterruptedException iEx)
                    {
                        // We were interrupted before sleep completed.
                        throw new PRTimeoutExpiredException();
                    }
                }
                else
                {
                    lTimeout = -1;
                }
            }
            // Only an expired countdown reaches this point with allFinished false; children that
            // finished so far have already been removed.
            if (allFinished == false)
            {
                throw new PRTimeoutExpiredException();
            }
        }
        finally
        {
            if (childReqWaitTimer != null)
                childReqWaitTimer.stopTiming();
        }
    }

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // A missing class becomes NoClassDefFoundError, an Error, so the static logger
            // initializer needs no checked exception handling.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
