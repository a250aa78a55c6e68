package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.internal.async.agent.PRTimer;
import com.lanritec.belvarex.session.internal.async.agent.PRTimerTask;
import com.lanritec.belvarex.session.internal.metrics.SystemMetricsLogWriter;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.platform.diagnostic.MetricsLogger;

import java.util.Iterator;
import java.util.List;

/**
 * This TimerTask runs forever and periodically examines the current set of Rule-Agent-Queue and
 * Rule-Declare-AgentQueue instances that exist for the current system.  It will cause Agent objects
 * to be created, removed, and changed based on that set.
 */

public class MasterForNewAgents
        extends PRTimerTask
{
    private static final String VERSION = ModuleVersion.register("$Id: MasterForNewAgents.java 183783 2016-03-25 16:46:19Z AlexMorgan $");

    /** Background threads "requestor." */
    protected final Agent mAgent;
    /** True while execution is disabled because the node is in quiesce state. */
    private boolean mDisabledForQuiesceState = false;
    /**
     * This gets set to true if the last time we were disabled was because of Quiesce state,
     * but now the node is running again so we are Re-enabling background processing. It gets
     * reset back to false just before rescheduling the next run to minimize the time this is set to true.
     */
    private boolean mReenabledFromQuiesceState = false;

    /** True indicates that all agents for the agent map have been identified. This is set after the first agent identification cycle. */
    private volatile boolean mAllAgentsIdentified = false;
    /** Indicates whether existing agent information should be cancelled or not. */
    private boolean mCleanupAgentInfo = true;
    /** Used to get information on the new agent startup mode. */
    private AgentStartupConfig mAgentsStartupConfig;
    /** Indicates if all the agents are by default disabled except those which run at startup. */
    private boolean areAgentsDisabledExceptStartUpOnes;

    /**
     * Besides storing the flag, marks the agent rules as updated so that the next run() passes
     * shouldManageSchedules() and rebuilds agents under the new default.
     */
    public void setAreAgentsDisabledExceptStartUpOnes(boolean areAgentsDisabledExceptStartUpOnes)
    {
        this.areAgentsDisabledExceptStartUpOnes = areAgentsDisabledExceptStartUpOnes;
        this.getEngineDatabase().setAgentUpdated(true);
    }



    /**
     * Constructor
     *
     * @param aAgent Agent that owns this task
     * @param aTimer Timer to use
     * @param aConfig Agent startup configuration
     * @param startAgentsOnStartup If false, all agents except startup ones are disabled by default
     */
    MasterForNewAgents(Agent aAgent, PRTimer aTimer, AgentStartupConfig aConfig, boolean startAgentsOnStartup)
    {
        // The superclass receives the timer that later runs this task; rescheduleNextRun() depends
        // on it through schedule().
        super(aTimer);

        this.mAgent = aAgent;
        // The id is set only outside the web tier, so web-tier instances keep the superclass
        // default id.
        if (!PRSessionProvider.bWebTier) {
            this.setId(true,"MasterForNewAgents", "0", 0L, this.mAgent.getNodeID());
        }
        this.mAgentsStartupConfig = aConfig;
        // The stored flag is the inverse of the argument: passing false means every agent except
        // the startup ones is disabled.
        this.areAgentsDisabledExceptStartUpOnes = !startAgentsOnStartup;

        // Registers this task as a metrics source, so getRequestorCount(),
        // getDeclarativePageSize() and the CPU timer accessors are read by the metrics writer.
        MetricsLogger.getInstance().register(new SystemMetricsLogWriter(this));
    }

    /**
     * Executed by timer - use run() from superclass.  Examines all current Rule-Agent-Queue and
     * Rule-Declare-AgentQueue rules to create Agent objects to work them.  It is possible that
     * this code will be executed before the last set of agents is finished.  If it happens to be the
     * case that any of the hash codes have changed, we must attempt to end the prior operating agents
     * as quickly as possible.  This will be done by canceling the TimerTasks for those
     * AgentQueues.
     */
    @Override
    public void run()
    {
        try
        {
            // Set log context variables for this thread
            if(((IPRNode)PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment()) {
                LogContext.put("tenantid", this.mAgent.mMasterForNewAgentsReq.getTenantName());
            }
            LogContext.put("nodeId", this.mAgent.mMasterForRequestorsReq.getNode().getNodeUniqueID());
            LogContext.put("nodeType", this.mAgent.mMasterForRequestorsReq.getNode().getNodeClassificationType());

            IPRNode theNode = this.mAgent.getNode();
            // While the node is quiesced nothing is managed. The log line is written only once per
            // quiesce period, and the finally block still reschedules the task with the short
            // quiesce delay.
            if (theNode.isInQuiesceState())
            {
                if (!this.mDisabledForQuiesceState)
                {
                    this.mDisabledForQuiesceState = true;
                    IPRNode.quiesceLog.info("MasterForNewAgents: Disabling execution because the node is in state " + theNode.getRunState());
                }
                return;
            }

            // We are here because the node state is not Quiesce state. Quiesce state must have been recently canceled if this is true.
            // We must reenable background processing now.
            if (this.mDisabledForQuiesceState)
            {
                // mReenabledFromQuiesceState is raised only when the node really is Running again.
                // It makes hasDAQChanged() return true for every ruleset in this run, so all
                // agents are recreated after quiesce.
                if (theNode.isInRunningState())
                {
                    IPRNode.quiesceLog.info("MasterForNewAgents: Re-enabling execution because the node state has changed from Quiesce to " + theNode.getRunState());
                    this.mDisabledForQuiesceState = false;
                    this.mReenabledFromQuiesceState = true;
                }
                else
                {
                    // We canceled Quiescing the node, but we're apparently still not in "Running" state.  This should never happen.
                    IPRNode.quiesceLog.warn("MasterForNewAgents: we canceled Quiescing the node, but we're still not in Running (normal) state! current state: " + theNode.getRunState());
                }
            }

            if (Agent.oLog.isDebugEnabled())
            {
                Agent.oLog.debug("MasterForNewAgents executing.");
            }
            if (PRSessionProvider.bWebTier) {
                Thread.currentThread().setName("BelvaRex-MasterAgent");
            }

            // A nonzero mLastPingTime means the node-initialization ping is still being checked.
            // Clearing it after a confirmed ping means the check runs only until the first
            // success; without confirmation the fatal message repeats on every run.
            if ((!PRSessionProvider.bWebTier) && (this.mAgent.mLastPingTime > 0L)) {
                if (!this.mAgent.mReceivedLastPing) {
                    Agent.oLog.fatal("Did not receive ping from node initialization, agents may not execute correctly.  Verify e-tier configuration.  Ping message sent "
                            + this.mAgent.mDTU.getCurrentTimeStamp() + " but never received.", new InvalidConfigurationException(""));
                } else {
                    Agent.oLog.info("Ping test confirmed; Master Agent initializing.");
                    this.mAgent.mLastPingTime = 0L;
                }
            }

            // Decay the VTable entries once per agent cycle
            PREngineProvider.getGen().decayVTableExecutables();
            // Log periodic metrics
            MetricsLogger.getInstance().infoForced(Agent.oLog);

            // Only manage agents when agents are enabled and background processing is healthy.
            //  TODO:  anything involving agents and/or creating/canceling should be synchronized under mAgentMap.
            if (this.mAgent.mAgentsEnabled && BackgroundProcessingStatus.getInstance().isStatusGood())
            {
                PRThread oldThread = ThreadContainer.get();
                // Agent maps are rebuilt only when the database reports an agent update. The flag
                // is cleared in the finally block below, so each update is processed at most once.
                if(shouldManageSchedules()){
                    try
                    {
                        // The requestor lock is held for the whole lookup and rebuild and is
                        // released in the inner finally block, even when the run returns early.
                        this.mAgent.mMasterForNewAgentsReq.lockAcquire();
                        this.mAgent.mMasterForNewAgentsReq.updateLastAccess();
                        ((IPAL) this.mAgent.mMasterForNewAgentsReq.getPAL()).newInteraction();
                        LogContext.put("RequestorId", new RequestorIdMasker().mask(this.mAgent.mMasterForNewAgentsReq.getId()));

                        try
                        {
                            PRThread theThread = this.mAgent.mMasterForNewAgentsReq.getThread("STANDARD");
                            // Without a STANDARD thread there is no database access. The run
                            // returns, but the finally blocks still release the lock, restore the
                            // thread and clear the update flag.
                            if (theThread == null)
                            {
                                return;
                            }
                            this.mAgent.mMasterForNewAgentsReq.setProcessingThread(theThread);

                            //  Mark every known agent set as not found in the database; manageSchedules
                            //   marks the ones it finds, and the rest are removed afterwards.
                            for (AgentsForRuleset ar : this.mAgent.mAgentMap.values())
                            {
                                ar.mDBExists = false;
                            }

                            Database db = theThread.getDatabase();
                            List<ClipboardPage> resolvedRAQs = null;
                            try
                            {
                                resolvedRAQs = AgentRuleUtils.getBestAvailableRAQs(db);
                            }
                            catch (DatabaseException ex)
                            {
                                Agent.oLog.error("List threw an exception, aborting Rule-Agent-Queue lookup", ex);
                                // A failed rule lookup is reported as a period break for
                                // background processing. Because every mDBExists is already false
                                // at this point, returning before manageSchedules() keeps existing
                                // agents from being removed as deleted.
                                BackgroundProcessingStatus.getInstance().invokePeriodBreak();
                                return;
                            }

                            manageSchedules(theThread, resolvedRAQs, true, null);
                        }
                        finally
                        {
                            this.mAgent.mMasterForNewAgentsReq.lockRelease();

                            // Clear log context variables for this thread
                            LogContext.remove("RequestorId");
                        }
                    }
                    catch (InterruptedException ie)
                    {
                        Agent.oLog.error(ie.toString());
                    }
                    catch (PRInterruptedException e)
                    {
                        Agent.oLog.error(e.toString());
                    }
                    finally
                    {
                        // cleanup before releasing management requestor
                        try
                        {
                            RAClientContainer.cleanup();
                        }
                        catch (Exception ex)
                        {
                            Agent.oLog.error("Error cleaning up RAClient in Master Agent Processing", ex);
                        }

                        // restore saved master agent thread
                        if (oldThread == null)
                        {
                            // The caller's thread binding is restored so the thread taken from the
                            // management requestor does not stay attached to the master agent
                            // thread.
                            ThreadContainer.clear();
                        }
                        else
                        {
                            ThreadContainer.put(oldThread);
                        }
                        // This runs even after a failed or aborted lookup, so an update that
                        // failed is not retried until the flag is raised again.
                        getEngineDatabase().setAgentUpdated(false);
                    }
                }else{
                    return;
                }
                
            }
        }
        catch (Throwable thr)
        {
            Agent.oLog.error("Encountered unhandled exception during agent processing", thr);
        }
        finally
        {
            // Clear log context variables for this thread
            LogContext.remove("tenantid");

            // Quick short-term polling for the case where are not in Running state, in order to notice the state
            // change when it happens, and reenable background processing as quickly as possible.  This also
            // handles the not-quite-expected case of canceling Quiescing, but then still not being in normal
            // Running state.
            this.rescheduleNextRun(this.mDisabledForQuiesceState);

            // Reset this flag just before processing completes.
            this.mReenabledFromQuiesceState = false;
        }
    }

    public int getRequestorCount()
    {
        return (this.mAgent.mNode.getRequestorNames()).length;
    }

    public double getDeclarativePageSize()
    {
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        // Declarative page size as a percentage of the current JVM heap; for example, 50 MB of a
        // 200 MB heap gives 25.0.
        return ((double) this.mAgent.mNode.getDeclarativePageSize() / totalMemory) * 100;
    }

    /**
     * Compare DAQ update time with the agent queue (if exists) to find out the DAQ define
     * patern is changed or not. If there is difference in time stamps, the corresponding agent queue
     * must be cleaned and reinitialized.
     *
     */
    void manageSchedules(PRThread thread, List<ClipboardPage> validRAQs, boolean aScheduleQueues, PRTimer aTimer)
    {
        // For each resolved rule, the existing ruleset entry is kept, replaced or created. Entries
        // left with mDBExists false are removed at the end by cancelAgentsForDeletedRAQs().
        Iterator<ClipboardPage> itr = validRAQs.iterator();

        while (itr.hasNext())
        {
            ClipboardPage raq = itr.next();
            String ruleset = raq.getString("pyRuleSet");
            if (Agent.oLog.isDebugEnabled())
            {
                Agent.oLog.debug("Reading Rule-Agent-Queue " + raq.getString("pyRuleSet") + " " + raq.getString("pyRuleSetVersion"));
            }

            AgentsForRuleset existingAgentsForRuleset = this.mAgent.mAgentMap.get(ruleset);
            ClipboardPage daq = null;
            if (AgentRuleUtils.NODE_CLASSIFICATION.isNodeClassificationEnabled())
            {
                // With node classification, the comparison key is the state hash; otherwise it is
                // the update time. An empty string is passed when the ruleset has no entry yet.
                daq = DAQUtils.createUpdateDAQAndGet(thread, raq, (existingAgentsForRuleset == null ? "" : existingAgentsForRuleset.getStateHash()));
                if (daq == null)
                {
                    // A null DAQ under node classification means this node should run no agents
                    // for the ruleset, so any current ones are cancelled and the entry is dropped.
                    cancelAgentsForRuleset(ruleset);
                    continue;
                }
            }
            else
            {
                daq = DAQUtils.createUpdateDAQAndGet(thread, raq, (existingAgentsForRuleset == null ? "" : existingAgentsForRuleset.getUpdateDateTime()));
            }
            // Checked again after the DAQ call because cancelAgentsForRuleset() above may already
            // have removed the entry.
            boolean existingEntry = this.mAgent.mAgentMap.containsKey(ruleset);
            if (existingEntry)
            {
                if (Agent.oLog.isDebugEnabled())
                {
                    Agent.oLog.debug("- Is existing entry");
                }
                if (hasDAQChanged(daq, existingAgentsForRuleset))
                {
                    cancelAgentsForRuleset(ruleset);
                    existingEntry = false;
                }
                else
                {
                    existingAgentsForRuleset.mDBExists = true;
                }
            }
            if (!existingEntry)
            {
                if (shouldCreateNewAgentsForRuleset(daq))
                {
                    createAgentsForRuleset(daq, ruleset, aScheduleQueues, aTimer);
                }
            }
        }
        this.mAllAgentsIdentified = true;
        // agent identification completed, so the existing agents need not be cleaned up again
        this.mCleanupAgentInfo = false;
        // In startup-agent mode, once no startup agents remain, the node is moved from its startup
        // state to Running.
        if(Agent.getInstance().isStartupAgentsEnabled()){
            if(Agent.getInstance().getStartupAgentCount()==0 && !((IPRNode) PREngineProvider.getSession().getNodeContainer()).isInRunningState()){
               ((IPRNode) PREngineProvider.getSession().getNodeContainer()).setRunState(PegaNode.RunState.running);
               Agent.oLog.infoForced("All startup agent finished, set node's run state to running!!!");
            }
        }
        // This must come last, after every resolved rule has had the chance to set mDBExists.
        cancelAgentsForDeletedRAQs();
    }

    private void createAgentsForRuleset(ClipboardPage daq, String ruleset, boolean scheduleQueues, PRTimer timer)
    {
        Agent.oLog.info(ruleset + ": new entry startup mode : " + this.mAgentsStartupConfig.getMode());
        AgentsForRuleset newAgentsForRuleset = null;

        try
        {
            newAgentsForRuleset = new AgentsForRuleset(this.mAgent, daq, timer, this.mAgentsStartupConfig, this.areAgentsDisabledExceptStartUpOnes);
            newAgentsForRuleset.mDBExists = true;
            this.mAgent.mAgentMap.put(ruleset, newAgentsForRuleset);
            // Startup queues are cleared from the array once the node has left the startingUp
            // state, so they run only during node startup.
            if(!PegaNode.RunState.startingUp.equals(PRNodeImpl.getInstance().getRunState())){
                for (int i = 0; i < newAgentsForRuleset.mQueues.length; i++)
                {
                    AgentQueue aq = newAgentsForRuleset.mQueues[i];
                    if(aq.mIsStartup){
                        newAgentsForRuleset.mQueues[i] = null;
                    }
                }
            }
            if (scheduleQueues)
            {
                newAgentsForRuleset.start();
            }
        }
        catch (Exception e)
        {
            if (newAgentsForRuleset != null)
            {
                newAgentsForRuleset.mDBExists = false;
            }
            // A failed build leaves no map entry, so the next cycle that runs tries to create the
            // ruleset again.
            this.mAgent.mAgentMap.remove(ruleset);
            Agent.oLog.error("Error while initializing Agent For Ruleset :" + daq.getString("pyRuleSet"), e.fillInStackTrace());
            if (Agent.oLog.isDebugEnabled())
            {
                Agent.oLog.debug("Agent rule form definition used : " + daq.getXML());
            }
        }
    }

    private void cancelAgentsForDeletedRAQs()
    {
        Iterator<AgentsForRuleset> vi = this.mAgent.mAgentMap.values().iterator();
        while (vi.hasNext())
        {
            AgentsForRuleset allAgents = vi.next();
            if (!allAgents.mDBExists)
            {
                if (allAgents.isEnabled())
                {
                    if (Agent.oLog.isInfoEnabled())
                    {
                        Agent.oLog.info("Canceling agent for \"" + allAgents.mRuleSetName + "\" due to Rule deletion");
                    }
                    allAgents.cancel(false);
                }
                // Removal goes through the iterator, which avoids modifying the map directly while
                // iterating over it.
                vi.remove();
            }
        }
    }

    private boolean shouldCreateNewAgentsForRuleset(ClipboardPage daq)
    {
        // An entry is created for a disabled rule as well whenever the startup mode is not NONE.
        return daq.getBoolean("pyEnable") || this.mAgentsStartupConfig.getMode() != AgentStartupConfig.MODE.NONE;
    }

    private boolean hasDAQChanged(ClipboardPage daq, AgentsForRuleset allAgents)
    {
        // Returning true forces every existing ruleset to be cancelled and recreated in the first
        // run after leaving quiesce.
        if (this.mReenabledFromQuiesceState)
        {
            return true;
        }

        if (isNodeClassificationEnabled())
        {
            String newStateHash = daq.getString("pzHash");
            String oldStateHash = allAgents.getStateHash();
            // Any difference, including a comparison against an empty stored value, counts as a
            // change and causes a full reset of the ruleset.
            return !newStateHash.equals(oldStateHash);
        }
        else
        {
            String newUpdateTime = daq.getString("pxUpdateDateTime");
            String oldUpdateTime = allAgents.getUpdateDateTime();
            return !newUpdateTime.equals(oldUpdateTime);
        }
    }

    private boolean isNodeClassificationEnabled()
    {
        return PREngineProvider.getCluster().getNodeClassification().isNodeClassificationEnabled();
    }

    private void cancelAgentsForRuleset(String ruleset)
    {
        Agent.oLog.warn(ruleset + ": resetting due to rule change");
        if (this.mAgent.mAgentMap.containsKey(ruleset))
        {
            if (Agent.oLog.isDebugEnabled())
            {
                Agent.oLog.debug("Canceling agent for \"" + ruleset + "\" due to Rule change");
            }
            AgentsForRuleset allAgents = this.mAgent.mAgentMap.get(ruleset);
            allAgents.cancel(false);
            this.mAgent.mAgentMap.remove(ruleset);
        }
    }

    boolean haveAllAgentsBeenIdentified()
    {
        return this.mAllAgentsIdentified;
    }

    /**
     * @param aShortQuiesceDelay Whether to used a shortened delay before the next run,
     * as would be appropriate when we're in Quiesce state but expect to be returning to
     * Running state soon.
     */
    private void rescheduleNextRun(boolean aShortQuiesceDelay)
    {
        ////
        // Rescedule with a fixed gap between runs on the master agent thread
        ////
        long delay = aShortQuiesceDelay ? (this.mAgent.mMasterAgentWakeupForQuiesceState * 1000) : (this.mAgent.mMasterAgentWakeup * 1000);
        schedule(delay);

        if (Agent.oLog.isDebugEnabled())
        {
            Agent.oLog.debug("MasterForNewAgents rescheduled to run in " + delay + " milliseconds.");
        }
    }

    void setAgentsStartupConfig(AgentStartupConfig aConfig)
    {
        this.mAgentsStartupConfig = aConfig;
    }

    boolean cleanupAgentInfo()
    {
        return this.mCleanupAgentInfo;
    }

    void setCleanupAgentInfo(boolean cleanupAgentInfo)
    {
        this.mCleanupAgentInfo = cleanupAgentInfo;
    }

    /**
     * Accessor to allow for agent info cleanup.
     *
     * @param cleanupAgentInfo true/false for allowing cleanup.
     */
    public void setCleanupAgentInformation(boolean cleanupAgentInfo)
    {
        this.setCleanupAgentInfo(cleanupAgentInfo);
    }

    public boolean areAgentsDisabledExceptStartUpOnes()
    {
        return areAgentsDisabledExceptStartUpOnes;
    }

    private boolean shouldManageSchedules()
    {
        return agentUpdateDetected();
    }

    private boolean agentUpdateDetected()
    {
        boolean isAgentUpdated = getEngineDatabase().isAgentUpdated();
        Agent.oLog.debug("MasterAgent.run started with isAgentUpdated: %s on Node: %s", isAgentUpdated, this.mAgent.mNodeUniqueID);
        return isAgentUpdated;
    }

    private EngineDatabase getEngineDatabase()
    {
        // This fetches the STANDARD thread on every call and assumes it exists; a null thread
        // would raise a NullPointerException here.
        return (EngineDatabase)this.mAgent.mMasterForNewAgentsReq.getThread("STANDARD")
                .getDatabase();
    }

    public CpuTimer getCpuTimer()
    {
        return this.mAgent.mCpuTimer;
    }

    public boolean haveCpuTimes()
    {
        return this.mAgent.mHaveCpuTimes;
    }

}
