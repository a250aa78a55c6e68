/*
 * Exposes the agents as a background process named "Agents" that can be started, stopped and
 * queried through BackgroundProcessStatus values. Start and stop first switch processing on the
 * bridge, then walk every AgentsForRuleset from the bridge. Each agent set gets its flag for
 * disabling agents other than startup ones, and is then started or cancelled. The current status
 * lives in one volatile field that each transition replaces. status() therefore returns the last
 * value written, which can be STARTING or STOPPING while another thread is inside a transition. A
 * failure in either transition is logged and recorded as FAILED with the exception message.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessEventListener;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessStatus;

import java.util.Iterator;

class AgentBackgroundProcessEventListener implements BackgroundProcessEventListener
{

  private static final String VERSION = "$Id$";
  /**
   * Volatile so that a status() call from another thread sees each newly assigned object, since
   * every transition stores a new status instead of changing the old one.
   */
  private volatile BackgroundProcessStatus status;
  private final AgentsBridgeForBackgroundProcessController bridge;
  public static final LogHelper oLog = new LogHelper(AgentBackgroundProcessEventListener.class);
 

  /**
   * Constructor - to initialize the process status
   * @param processingEnabledDuringStartup true if processing is to be enabled
   * @param bridge access to the agents and their processing state
   */
  AgentBackgroundProcessEventListener(boolean processingEnabledDuringStartup, AgentsBridgeForBackgroundProcessController bridge){
        this.bridge = bridge;
        // The startup flag only sets the initial reported state; no agent is started or stopped
        // here.
        status = processingEnabledDuringStartup ? new BackgroundProcessStatus(
                BackgroundProcessStatus.STATUS.STARTED, "set during server startup")
                : new BackgroundProcessStatus(
                BackgroundProcessStatus.STATUS.STOPPED, "set during server startup");
    }

    @Override
    public String getBackGroundProcessName()
    {
        return "Agents";
    }

    @Override
    public BackgroundProcessStatus start()
    {
        status = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STARTING);
        try
        {
            bridge.enableProcessing();
            Iterator<AgentsForRuleset> iterator = bridge.getAgentsIterator();
            while(iterator.hasNext()){
              AgentsForRuleset agentsForRuleset = iterator.next();
              agentsForRuleset.setAreAgentsDisabledExceptStartupOnes(false);
              agentsForRuleset.start();
            }
            status = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STARTED);
        }
        catch(Exception ex)
        {
            oLog.error("Caught exception while trying to start agents", ex);
            status = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.FAILED, ex.getMessage());
        }
        return status;
    }

    @Override
    public BackgroundProcessStatus stop()
    {
        status = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STOPPING);
        try
        {
            //getting agentsRulesets to set agent processing variables
            bridge.stopProcessing();
            Iterator<AgentsForRuleset> iterator = bridge.getAgentsIterator();
            while(iterator.hasNext()){
              AgentsForRuleset agentsForRuleset = iterator.next();
              agentsForRuleset.setAreAgentsDisabledExceptStartupOnes(true);
              // Cancelling does not wait here; the polling loop below is what waits for running
              // agents to end.
              agentsForRuleset.cancel(false);
            }
              
            // Polls once a second with no upper limit, so stop() returns only after the bridge
            // reports zero running agents or the wait is interrupted.
            while(bridge.getCountOfCurrentlyRunningAgents() != 0)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch(InterruptedException ex)
                {
                    Agent.oLog.error("Interrupted while waiting for cancellation  of agents", ex);
                    // The outer catch receives this exception, so an interrupted wait ends with
                    // status FAILED and this message instead of leaving the method.
                    throw new PRRuntimeException("All agents are not completed", ex);
                }
            }
            status = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STOPPED);
        }
        catch (Exception ex)
        {
            oLog.error("Caught exception while trying to stop agents", ex);
            status = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.FAILED, ex.getMessage());
        }
        return status;
    }

    @Override
    public BackgroundProcessStatus status()
    {
        return status;
    }
    
}
