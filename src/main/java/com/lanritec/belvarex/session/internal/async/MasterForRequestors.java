/*
 * Each run does node-wide upkeep on the agent's timer. It expires shared declarative pages and
 * alerts when their memory passes a share of the heap. Then, holding the master requestor's lock,
 * it walks every requestor name of the node and times out idle requestors or, failing that, their
 * idle threads. Profiler snapshots follow when the countdown kept on the Agent comes due, and old
 * tracer sessions are deleted last. The master requestor, the wakeup seconds and the profiling
 * fields all live on the Agent, which this task reads and, for the countdown and interval, writes.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.async.agent.PRTimer;
import com.lanritec.belvarex.session.internal.async.agent.PRTimerTask;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.session.internal.mgmt.base.NodeRequestorMgt;

import java.util.Set;

/**
 * This task controls requestor and thread timeout and the expiry of shared declarative pages. It
 * is a PRTimerTask that reschedules itself every agent/masterrequestorwakeup seconds. A requestor
 * is timed out once its delete timeout has passed since its last access (a short-timeout
 * requestor after one idle minute as well); of a requestor that stays, each thread idle for the
 * delete timeout is timed out, except the last one. A delete timeout of 0 means none: the requestors
 * that threads of their own borrow for their lifetime (PrThreadFactory, PrpcThreadFactory, ...) set
 * it, and the thread gives the requestor back itself. A busy (locked) requestor is left alone;
 * the management daemon reports long-running ones.
 */
public class MasterForRequestors
        extends PRTimerTask
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Masks every requestor ID put into the log context or log lines; one instance serves all
     * runs.
     */
    private static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();

    /** Idle time after which a short-timeout requestor is timed out whatever its delete timeout. */
    private static final long SHORT_TIMEOUT_MILLIS = 60000L;

    private final Agent mAgent;

    MasterForRequestors(Agent aAgent, PRTimer aTimer)
    {
        super(aTimer);
        this.mAgent = aAgent;
        // Off the web tier the task carries an ID tied to the node; on the web tier each pass
        // renames the running thread instead.
        if (!PRSessionProvider.bWebTier) {
            this.setId(true, "MasterForRequestors", "0", 0L, this.mAgent.getNodeID());
        }
    }

    @Override
    public void run()
    {
        // Read once a pass; it supplies the log context ID and the thread used for every timeout
        // below.
        IPRRequestor masterRequestor = this.mAgent.mMasterForRequestorsReq;
        try
        {
            if (Agent.oLog.isDebugEnabled()) {
                Agent.oLog.debug("MasterForRequestors executing.");
            }
            if (PRSessionProvider.bWebTier) {
                Thread.currentThread().setName("BelvaRex-MasterRequestors");
            }
            PRNodeImpl node = this.mAgent.getNode();

            // Check the declarative page cache for purgeable elements and purge as necessary, then
            // the memory the shared pages use; the limit is a percentage of the current heap total.
            node.expireDeclarativePages(Agent.oLog);
            long currentSize = node.getDeclarativePageSize();
            // totalMemory is the heap the JVM holds now, not its maximum, so the limit moves with
            // the heap. Multiplying before dividing keeps the fraction: a 2,147,483,648-byte heap
            // at 10 percent gives 214,748,364 bytes.
            long limit = (Runtime.getRuntime().totalMemory() * DeclarativePageConstantsAPI.gMemoryUsagePercentLimit) / 100L;
            if (currentSize > limit) {
                String msg = StringUtils.concat(0, "Total shared declarative page memory usage (", Long.toString(currentSize),
                        " bytes) exceeds recommended limit of ", Long.toString(limit), " bytes.");
                Agent.oLog.alert("PEGA0021", msg, currentSize, limit, null);
            }

            // Set just before the master lock, so the timeout log lines carry the masked master
            // ID; the finally removes it even when the pass failed earlier.
            LogContext.put("RequestorId", mRequestorIdMasker.mask(masterRequestor.getId()));
            // The timeouts run on the master requestor's thread, whose requestor the cleanup of a
            // requestor or thread requires locked.
            masterRequestor.lockAcquire();
            try {
                // Touching the master requestor each pass keeps its own last access current while
                // it serves these timeouts.
                masterRequestor.updateLastAccess();
                ((IPAL) masterRequestor.getPAL()).newInteraction();
                // This one STANDARD thread of the master requestor is passed to every
                // timeoutRequestor and timeoutThread call of the pass.
                IPRThread masterThread = (IPRThread) masterRequestor.getOrCreateThread("STANDARD");

                // One timestamp for the whole pass, so every requestor and thread is judged
                // against the same moment.
                long timeNow = System.currentTimeMillis();
                // The names are a snapshot; a requestor gone since then comes back null from
                // retrieveRequestor and is skipped.
                String[] requestorNames = node.getRequestorNames();
                for (int i = 0; i < requestorNames.length; i++) {
                    timeoutIfIdle(node, requestorNames[i], masterThread, timeNow);
                }
            } finally {
                masterRequestor.lockRelease();
            }

            profileIfDue();

            PREngineProvider.getMon().getTracerSessionRack().deleteOldSessions();
        }
        catch (Throwable thr)
        {
            // A failure ends only this pass; requestors not yet looked at wait for the next one.
            Agent.oLog.error("Encountered unhandled exception in requestor maintenance", thr);
        }
        finally
        {
            if (Agent.oLog.isDebugEnabled()) {
                Agent.oLog.debug("MasterForRequestors rescheduled to run in " + this.mAgent.mMasterReqWakeup + " seconds.");
            }
            // Rescheduling sits in finally, so the task keeps running after any Throwable.
            schedule(this.mAgent.mMasterReqWakeup * 1000L);
            LogContext.remove("RequestorId");
        }
    }

    private void timeoutIfIdle(PRNodeImpl aNode, String aReqID, IPRThread aMasterThread, long aTimeNow)
    {
        IPRRequestor req = (IPRRequestor) NodeRequestorMgt.retrieveRequestor(aReqID, false);
        if (req == null) {
            return;
        }
        try {
            // A zero-wait lock attempt means a busy requestor is never blocked on.
            if (!req.lockAttempt(0L)) {
                if (Agent.oLog.isDebugEnabled()) {
                    Agent.oLog.debug("Requestor " + mRequestorIdMasker.mask(aReqID) + " is busy");
                }
                return;
            }
            try {
                long lastAccess = req.getLastAccess();
                // With a delete timeout of 900 and a last access at T, hasTimedOut turns true once
                // aTimeNow reaches T + 900000. A timeout of 0 never sets it, though the
                // short-timeout test below still can.
                int deleteTimeout = req.getDeleteTimeout();
                // The delete timeout is in seconds, so 1000L keeps the sum in long arithmetic.
                boolean hasTimedOut = deleteTimeout != 0 && lastAccess + deleteTimeout * 1000L <= aTimeNow;
                // A short-timeout requestor is also timed out after one idle minute, since a
                // thread with the normal timeout would otherwise keep it.
                if (!hasTimedOut && req.getShortTimeout() && lastAccess + SHORT_TIMEOUT_MILLIS < aTimeNow) {
                    // That test is strict: exactly 60000 ms idle is not enough, 60001 ms is.
                    hasTimedOut = true;
                }
                if (Agent.oLog.isDebugEnabled()) {
                    Agent.oLog.debug("Requestor " + mRequestorIdMasker.mask(aReqID) + " last accessed: " + (aTimeNow - lastAccess) + " msec ago");
                }
                if (hasTimedOut) {
                    if (Agent.oLog.isInfoEnabled()) {
                        Agent.oLog.info("Requestor " + mRequestorIdMasker.mask(aReqID) + " has timed out and will be deleted");
                    }
                    try {
                        // On success req becomes null and the finally skips lockRelease; if
                        // timeoutRequestor throws, req stays set and the lock is released there.
                        aNode.timeoutRequestor(aReqID, aMasterThread);
                        // timeoutRequestor takes the requestor away, so its lock is not released.
                        req = null;
                    } catch (Throwable thr) {
                        Agent.oLog.error("Error timing out requestor \"" + mRequestorIdMasker.mask(aReqID) + "\"", thr);
                    }
                } else if (deleteTimeout != 0) {
                    // Only a requestor that stays and has a nonzero delete timeout gets its
                    // threads checked; the idle time passed on is used only in the log detail
                    // line.
                    timeoutIdleThreads(req, aReqID, aMasterThread, aTimeNow, aTimeNow - lastAccess);
                }
            } finally {
                if (req != null) {
                    req.lockRelease();
                }
            }
        } catch (InterruptedException | PRInterruptedException e) {
            // The requestor is looked at again on the next run.
        }
    }

    /**
     * Runs with the requestor locked by timeoutIfIdle. Each thread idle for at least the delete
     * timeout is removed while more than one thread remains.
     */
    private void timeoutIdleThreads(IPRRequestor aReq, String aReqID, IPRThread aMasterThread, long aTimeNow, long aReqIdleTime)
    {
        Set threadNamesSet = aReq.getThreadNames();
        // The loop walks a copied array rather than the set itself, so a thread removed below
        // cannot disturb the iteration.
        String[] threadNames = (String[]) threadNamesSet.toArray(new String[0]);
        for (int nameIdx = 0; nameIdx < threadNames.length; nameIdx++) {
            String threadName = threadNames[nameIdx];
            // A thread gone since the copy comes back null and is skipped.
            PRThreadImpl thread = (PRThreadImpl) aReq.getThread(threadName, false);
            if (thread == null) {
                continue;
            }
            long lastAccess = thread.getLastAccess();
            // A thread accessed within the last deleteTimeout seconds stays; one idle exactly that
            // long is timed out, matching the requestor test.
            if (lastAccess + aReq.getDeleteTimeout() * 1000L > aTimeNow) {
                continue;
            }
            // The last remaining thread is never timed out on its own; only the whole requestor
            // timeout removes it.
            if (aReq.getThreadNames().size() > 1) {
                if (Agent.oLog.isInfoEnabled()) {
                    Agent.oLog.info("Thread " + threadName + " in Requestor " + mRequestorIdMasker.mask(aReqID) + " has timed out and will be deleted");
                    Agent.oLog.info("Details: Thread last access = " + (aTimeNow - lastAccess) + "; Requestor last access = " + aReqIdleTime);
                }
                try {
                    // A failure on one thread is logged and the loop moves on to the next.
                    aReq.timeoutThread(threadName, aMasterThread);
                } catch (Throwable thr) {
                    Agent.oLog.error("Error timing out thread \"" + threadName + "\" on requestor \"" + mRequestorIdMasker.mask(aReqID) + "\"", thr);
                }
            } else if (Agent.oLog.isInfoEnabled()) {
                Agent.oLog.info("Thread " + threadName + " in Requestor " + mRequestorIdMasker.mask(aReqID)
                        + " has timed out but will not be deleted because it is the last Thread.");
            }
        }
    }

    /**
     * The countdown runs once per pass, so YourKit snapshots are taken every agent/profileinterval
     * passes; any invocation failure turns profiling off for good.
     */
    private void profileIfDue()
    {
        // Pre-decrement: the countdown hits 0 on the pass that takes snapshots and is reset to the
        // interval at once, before any invocation.
        if (this.mAgent.mProfileInterval > 0 && --this.mAgent.mProfileCountdown == 0) {
            this.mAgent.mProfileCountdown = this.mAgent.mProfileInterval;
            // Without a controller the countdown still runs and resets, but nothing is invoked.
            if (this.mAgent.mYourKitController != null) {
                try {
                    if (this.mAgent.mProfileMemory) {
                        this.mAgent.mYourKitMemorySnapshot.invoke(this.mAgent.mYourKitController, this.mAgent.mYourKitEmptyArgs);
                    }
                    // A CPU type outside 1 to 3 takes no CPU snapshot, while the memory snapshot
                    // still follows its own flag.
                    if (this.mAgent.mProfileCPUType >= 1 && this.mAgent.mProfileCPUType <= 3) {
                        this.mAgent.mYourKitCPUSnapshot.invoke(this.mAgent.mYourKitController, this.mAgent.mYourKitTrueArgs);
                    }
                } catch (Exception e) {
                    this.mAgent.mProfileInterval = 0;
                    Agent.oLog.error("YourKit profiling invocation error: " + e.toString());
                }
            }
        }
    }
}
