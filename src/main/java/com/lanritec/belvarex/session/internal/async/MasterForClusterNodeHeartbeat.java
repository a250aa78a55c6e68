/*
 * Records this node's heartbeat through SystemNodesDAO using the STANDARD thread of the agent's
 * mMasterForRequestorsReq requestor. For the duration of the call that thread is placed in
 * ThreadContainer, and the previous entry is put back afterwards. Every run reschedules itself in
 * finally, so one failed heartbeat does not stop the later ones.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.cluster.external.SystemNodesDAO;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.async.agent.PRTimer;
import com.lanritec.belvarex.session.internal.async.agent.PRTimerTask;

/**
 * With the cluster transport for the system pulse (no pulse rows are read from the database),
 * this master keeps the node's heartbeat in its System-Status-Node instance: every minute it sets
 * the last pulse time to the database time, so the other nodes see the node is alive.
 */
public class MasterForClusterNodeHeartbeat
        extends PRTimerTask
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Milliseconds between heartbeats, the delay of the first run as well. */
    static final long HEARTBEAT_INTERVAL = 60000L;

    /**
     * Supplies both the node id and the requestor whose thread does the database update.
     */
    private final Agent mAgent;

    MasterForClusterNodeHeartbeat(Agent aAgent, PRTimer aTimer)
    {
        super(aTimer);
        this.mAgent = aAgent;
        if (!PRSessionProvider.bWebTier) {
            this.setId(true, "MasterForClusterNodeHeartbeat", "0", 0L, this.mAgent.getNodeID());
        }
    }

    @Override
    public void run()
    {
        PRThread oldThread = ThreadContainer.get();
        try
        {
            IPRThread thread = (IPRThread) this.mAgent.mMasterForRequestorsReq.getOrCreateThread("STANDARD");
            ThreadContainer.put(thread);
            // A false result is only logged; the next attempt happens at the next interval.
            if (!SystemNodesDAO.get().updateLastPulseDateTime(thread)) {
                Agent.oLog.warn("MasterForClusterNodeHeartbeat could not record the heartbeat of node " + this.mAgent.getNodeID());
            }
        }
        catch (Throwable thr)
        {
            Agent.oLog.error("Encountered unhandled exception in the cluster node heartbeat", thr);
        }
        finally
        {
            if (oldThread == null) {
                ThreadContainer.clear();
            } else {
                ThreadContainer.put(oldThread);
            }
            // Rescheduled after every run, successful or not, so beats stay HEARTBEAT_INTERVAL (60
            // s) apart measured from the end of each run.
            schedule(HEARTBEAT_INTERVAL);
        }
    }
}
