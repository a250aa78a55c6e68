package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

/**
 * Implemented by the Agent Info class.
 */
public interface IAgentInfo
{
	/**
	 * Registered on interface initialization like the other public types in this package.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: IAgentInfo.java 206586 2016-08-03 09:47:46Z dev04 $");

     /**
     * Get when the agents last run started
     *
     * @return Date time
     */
    public Date getLastRunStart();
     /**
     * Get when the agents last run finished
     *
     * @return Date time
     */
    public Date getLastRunFinish();
     /**
     * Get the ruleset of the agent
     *
     * @return Ruleset name
     */
    public String getRuleset();
     /**
     * Get the agent name
     *
     * @return Agent name
     */
    public String getAgent();
     /**
     * Get the Node ID of the node to run on (or empty)
     *
     * @return Node ID
     */
    public String getNode();
     /**
     * Get the Node name of the node to run on (or empty)
     *
     * @return Node name
     */
    public String getNodeName();
     /**
     * Get the agent status (active | shutdown | pause | paused | disabled)
     *
     * @return Agent status
     */
    public String getAgentStatus();
     /**
     * Get the last exception data of the agent (if any)
     *
     * @return Last exception
     */
    public String getLastExceptionData();
     /**
     * Get the name of the requestor if running
     *
     * @return Requestor name
     */
    public String getBatchRequestorIDForTracing();
     /**
     * Whether to trace the next agent run
     *
     * @return Trace next run
     */

    public boolean isTraceNextRun();
    /**
     * Get the next time when next run is expected to happen (or empty)
     *
     * @return Date time
     */
    public Date getNextRunStart();
     /**
     * Whether to trace the current agent run (if any)
     *
     * @return Trace now
     */
    public boolean isTraceNow();
     /**
     * Get queue mode to use (Initialize=makes a new queue, Append=add items to existing queue, Disable=disables the agent)
     *
     * @return Queue mode
     */
    public String getQueueMode();
     /**
     * Get how frequently to run in minutes seconds are 0...59
     *
     * @return Trigger interval
     */
    public String getTriggerInterval();


}
