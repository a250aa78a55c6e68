package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.session.internal.async.Agent;
import com.lanritec.belvarex.session.internal.async.AgentsForRuleset;
import com.lanritec.belvarex.session.internal.async.AgentQueue;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * Provides a way to query/control the operation of the agents.
 *
 */
public class AgentManagementAPI extends ManagementAPIHelper
{
    // Local constants:
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: AgentManagementAPI.java,v 1.8 2006/09/29 14:41:22 jdoe Exp $");

	private static final LogHelper oLog = new LogHelper(AgentManagementAPI.class);
	
	private static final String AGENT_STATUS = "AgentStatus";
	private static final String MINIMUM_WAKEUP_INTERVAL = "MinimumWakeUpInterval";
    private static final String MASTER_AGENT_WAKEUP_INTERVAL_FOR_REQUESTOR_TIMEOUT = "MasterAgentWakeUpIntervalForRequestorTimeout";
    private static final String MASTER_AGENT_WAKUP_INTERVAL_FOR_RULEAGENTQUEUE = "MasterAgentWakeUpIntervalForRuleAgentQueue";
    private static final String MASTER_AGENT_INITIAL_STARTUP_DELAY = "MasterAgentInitialStartupDelay";
    private static final String JAVA_THREAD_POOL_SIZE = "JavaThreadPoolSize";
    private static final String AGENTS = "Agents";
    private static final String AGENT = "Agent";
    private static final String ENABLED = "Enabled";
    private static final String RULESET = "RulesetName";
    private static final String NUMBER = "QueueNumber";
    private static final String DESCRIPTION = "Description";
    private static final String SCHEDULING = "Scheduling";
    private static final String LAST_RUN_START = "LastRunStart";
    private static final String LAST_RUN_FINISH = "LastRunFinish";
    private static final String NEXT_RUN_TIME = "NextRunTime";
    private static final String MEMORY_ERRORS = "MemoryErrors";
    private static final String EXCEPTION = "Exception";
    
    
    private static final String ISALIVE = "AgentIsAlive";
	private static final String QUERY = "AgentQuery";
	private static final String QUEUE = "Queue";
	private static final String ISALIVE_QUEUES = "IsAliveQueues";
	
	private static final String AGENTS_DISABLED_MSG = "Disabled";
	
	/**
	 * Pre-encoded so the literal XML snippet can sit inside the report as text; it shows the exact
	 * setting needed to turn agents back on.
	 */
	private static final String AGENTS_SETTING = XMLUtils.encodeString("<env name=\"agent/enable\" value=\"true\" />");



	/**
	 * check the agent settings
	 */
	private static boolean isEnabled()
	{
		// Agents count as enabled unless the "agent/enable" setting is present and false; every
		// public operation below checks this first and does nothing to the agents when it is off.
		return com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getAsBoolean("agent/enable", true);
	}

	/** add the disabled status and the setting that enables agents
	 *
	 * @param sb - existing stringbuffer for XML output
	 */
	private static void addDisabledMsg(StringBuffer sb)
	{		
		// Written in place of the agent data, so a disabled node still returns a well-formed
		// report rather than an empty one.
		appendSimpleElement(sb, "Status", AGENTS_DISABLED_MSG);
		appendSimpleElement(sb, "Setting", AGENTS_SETTING);
	}
	
    /**
     * The advanced agent status takes options that no part of the engine reads.
     */
    public static String AgentStatusAdvanced(String aOptions)
    {
        throw new UnsupportedOperationException("AgentStatusAdvanced: the options of the advanced agent status are read by no part of the engine");
    }

    /**
     * Check the status of the agents running
     * 
     * @return String of the current status of the agents
     */
    public static String AgentStatus()
    {
        // Buffer is borrowed from the factory and handed back by exchangeForString at the end;
        // every path must reach that return so the buffer is not lost.
        StringBuffer sb = StringBufferFactory.acquire(3000);

        initialize(sb, AGENT_STATUS);
        
        // When agents are disabled the report carries only the status and the enabling setting,
        // with no master agent values.
        if (isEnabled())
        {
	        try
	        {
	            Agent mMasterAgent = Agent.getInstance();
	            Map agentMap = mMasterAgent.getAgentMap();
	            // A null map leaves the report with only its root element, and no Agents element
	            // is written at all.
	            if (agentMap != null)
	            {
	                appendSimpleElement(sb, MINIMUM_WAKEUP_INTERVAL, mMasterAgent.getMinimumWakeup());
	                appendSimpleElement(sb, MASTER_AGENT_WAKEUP_INTERVAL_FOR_REQUESTOR_TIMEOUT, mMasterAgent.getMasterWakeup1());
	                appendSimpleElement(sb, MASTER_AGENT_WAKUP_INTERVAL_FOR_RULEAGENTQUEUE, mMasterAgent.getMasterWakeup2());
	                appendSimpleElement(sb, MASTER_AGENT_INITIAL_STARTUP_DELAY, mMasterAgent.getMasterDelay());
	                appendSimpleElement(sb, JAVA_THREAD_POOL_SIZE, mMasterAgent.getThreadPoolSize());
	                
			        appendElementStart(sb, AGENTS);
	                
	                Iterator it = agentMap.values().iterator();
	
	                while (it.hasNext())
	                {
	                    // Each map value groups the queues of one ruleset; the map keys are not
	                    // written, since every queue reports its own ruleset name.
	                    AgentsForRuleset agentsForRuleset = (AgentsForRuleset)it.next();
	            
	                    AgentQueue[] agentQArray = agentsForRuleset.getQueues();
	            
	                    for (int q = 0; q < agentQArray.length; q++)
	                    {
	                        AgentQueue agentQ = agentQArray[q];
	
	                        // Slots in the queue array can be null and are skipped; the
	                        // start, stop, restart and isAlive methods below skip them too.
	                        if (agentQ != null)
	                        {
								agentDetails(sb, agentQ);
	                        }
	                    }
	                }
	                
					appendElementEnd(sb, AGENTS);
	            }
	        }
	        catch (Exception e)
	        {
	            String msg = "Exception processing agent information: ";
	            msg += e.toString();
	            
	            oLog.error(msg, e);
	            
	            processException(sb, msg, AGENT_STATUS);
	        }
        }
        else
        {
        	addDisabledMsg(sb);
        }
        
        // Reached on every path, including the error path, so the root element is always closed.
        finish(sb, AGENT_STATUS);
        
        return StringBufferFactory.exchangeForString(sb);
    }

    /**
     * Start up agents for the requested ruleset
     * 
     * @param aRuleset String name of ruleset to start
     * @return String status of agents after start
     */
    public static String Start(String aRuleset)
    {
        if (isEnabled())
        {
	        Agent agent = Agent.getInstance();
	
	        // An unknown ruleset gives null here and no queue is touched; the status report is
	        // still returned.
	        AgentsForRuleset afrs = (AgentsForRuleset)agent.getAgentMap().get(aRuleset);
	        if (afrs != null)
	        {    
	            AgentQueue[] aq = afrs.getQueues();
	            for (int i = 0; i < aq.length; i++ )
	            {
	                if (aq[i] == null) continue;
	                String qnum = aq[i].getQueueNumber();  
	                // Starting is done by restarting each queue, so this behaves the same as
	                // Restart(String).
	                agent.restartQueue(aRuleset, Integer.parseInt(qnum));
	            }
	        }
        }
        
        // Every control call answers with the full status of all agents, not just the ruleset that
        // was acted on.
        return AgentStatus();
    }
    
    /**
     * Start up agents for the requested ruleset and queue
     * 
     * @param aRuleset String name of ruleset to start
     * @param aQNum String name of queue
     * @return String status of agents after start
     */
    public static String Start(String aRuleset, String aQNum)
    {
        if (isEnabled())
        {
	        Agent agent = Agent.getInstance();
	        // aQNum must parse as a decimal int; anything else throws NumberFormatException to the
	        // caller before any queue is changed.
	        agent.restartQueue(aRuleset, Integer.parseInt(aQNum));
        }
        
        return AgentStatus();
    }
    
    /**
     * Stop the agents for the requested ruleset
     * 
     * @param aRuleset String name of ruleset to stop
     * @return String status of agents after stop
     */
    public static String Stop(String aRuleset)
    {
        if (isEnabled())
        {
	        Agent agent = Agent.getInstance();

	        AgentsForRuleset afrs = (AgentsForRuleset)agent.getAgentMap().get(aRuleset);
	        if (afrs != null)
	        {    
	            AgentQueue[] aq = afrs.getQueues();
	            for (int i = 0; i < aq.length; i++ )
	            {
	                if (aq[i] == null) continue;
	                String qnum = aq[i].getQueueNumber();  
	                // Queue numbers are stored as strings and parsed back to int for each call; a
	                // queue whose number does not parse stops the loop partway, leaving the
	                // earlier queues already stopped.
	                agent.terminateQueue(aRuleset, Integer.parseInt(qnum));
	            }
	        }
        }
        
        return AgentStatus();
    }
    
    /**
     * Stop the agent for the requested ruleset and queue
     * 
     * @param aRuleset String name of ruleset to stop
     * @param aQNum String name of queue
     * @return String status of agents after stop
     */
    public static String Stop(String aRuleset, String aQNum)
    {
        if (isEnabled())
       {
	        Agent agent = Agent.getInstance();
	        agent.terminateQueue(aRuleset, Integer.parseInt(aQNum));
       }
        
        return AgentStatus();
    }
    
    /**
     * Restart the agents for the requested ruleset
     * 
     * @param aRuleset String name of ruleset to restart
     * @return String status of agents after restart
     */
    public static String Restart(String aRuleset)
    {
        if (isEnabled())
        {
	        Agent agent = Agent.getInstance();
	
	        AgentsForRuleset afrs = (AgentsForRuleset)agent.getAgentMap().get(aRuleset);
	        if (afrs != null)
	        {    
	            AgentQueue[] aq = afrs.getQueues();
	            for (int i = 0; i < aq.length; i++ )
	            {
	                if (aq[i] == null) continue;
	                String qnum = aq[i].getQueueNumber();  
	                agent.restartQueue(aRuleset, Integer.parseInt(qnum));
	            }
	        }
        }
        
        return AgentStatus();
    }

    /**
     * Restart the agent for the requested ruleset and queue
     * 
     * @param aRuleset String name of ruleset to restart
     * @param aQNum String name of queue
     * @return String status of agents after restart
     */
   public static String Restart(String aRuleset, String aQNum)
   {
       if (isEnabled())
       {
	        Agent agent = Agent.getInstance();
	        agent.restartQueue(aRuleset, Integer.parseInt(aQNum));
       }
        
        return AgentStatus();
   }

    /**
     * Check if the agents for the requested ruleset are alive
     * 
     * @param aRuleset String name of ruleset
     * @return String status
     */
    public String isAlive(String aRuleset)
    {
        StringBuffer sb = StringBufferFactory.acquire(3000);

        initialize(sb, ISALIVE);
        
        if (isEnabled())
        { 
	        boolean status = false;
	        Agent agent = Agent.getInstance();
	        AgentsForRuleset afrs = (AgentsForRuleset)agent.getAgentMap().get(aRuleset);
	            
	        // The IsAliveQueues element is written even for an unknown ruleset, so an empty
	        // element means no queues were found.
	        appendElementStart(sb, ISALIVE_QUEUES);

	        if (afrs != null)
	        {    
	            AgentQueue[] aq = afrs.getQueues();
	            for (int i = 0; i < aq.length; i++ )
	            {
	                if (aq[i] == null) continue;
	                String qnum = aq[i].getQueueNumber();  
	                // Status reflects whether the queue is enabled, as reported by the master
	                // agent, not whether a thread is running right now.
	                status = agent.isQueueEnabled(aRuleset, Integer.parseInt(qnum));    
	                statusDetail(sb, status, aRuleset, qnum);   
	            } 
	        }   
	        
			appendElementEnd(sb, ISALIVE_QUEUES);  
        }
        else
        {
        	addDisabledMsg(sb);
        }

        finish(sb, ISALIVE);

        return StringBufferFactory.exchangeForString(sb);
    }
    
    /**
     * Check if the agent for the requested ruleset is alive for this queue
     * 
     * @param aRuleset String name of ruleset
     * @param aQNum String name of queue
     * @return String status
     */
    public static String isAlive(String aRuleset, String aQNum)
    {
        StringBuffer sb = StringBufferFactory.acquire(3000);

        initialize(sb, ISALIVE);
        
        if (isEnabled())
        {
	        Agent agent = Agent.getInstance();
	        // A queue number that fails to parse throws out of this method before finish runs, so
	        // no report is returned.
	        boolean status = agent.isQueueEnabled(aRuleset, Integer.parseInt(aQNum));
	    
	        statusDetail(sb, status, aRuleset, aQNum);
        }
        else
        {
        	addDisabledMsg(sb);
        }
        
        finish(sb, ISALIVE);
        
        return StringBufferFactory.exchangeForString(sb);
     }

    /**
     * Query the status of the agents configured for a given ruleset and queue
     * @param aRuleset String ruleset
     * @param aQueueNum String number of the queue to query
     * @return String of current status report for requested agents
     */
	public String Query(String aRuleset, String aQueueNum)
	{
		StringBuffer sb = StringBufferFactory.acquire(3000);

		initialize(sb, QUERY);
		
		if (isEnabled())
		{
			appendElementStart(sb, AGENTS);

			Agent agent = Agent.getInstance();
			AgentsForRuleset afrs = (AgentsForRuleset)agent.getAgentMap().get(aRuleset);
		
			if (afrs != null)
			{    
				AgentQueue[] aq = afrs.getQueues();
				for (int i = 0; i < aq.length; i++ )
				{
					// Queue numbers are compared as strings, so "01" will not match queue "1";
					// more than one match writes more than one Agent element.
					if (aq[i] != null && aq[i].getQueueNumber().equals(aQueueNum))
					{
						agentDetails(sb, aq[i]);
					}
				} 
			}
                
			appendElementEnd(sb, AGENTS);
		}
		else
		{
			addDisabledMsg(sb);
		}

		finish(sb, QUERY);

		return StringBufferFactory.exchangeForString(sb);
	}

    /**
     * Query the status of all agents configured for a given ruleset
     * @param aRuleset String ruleset
     * @return String of current status report for requested agents
     */
	public String Query(String aRuleset)
	{
		StringBuffer sb = StringBufferFactory.acquire(3000);

		initialize(sb, QUERY);

		if (isEnabled())
		{
			appendElementStart(sb, AGENTS);

			Agent agent = Agent.getInstance();
			AgentsForRuleset afrs = (AgentsForRuleset)agent.getAgentMap().get(aRuleset);
		
			if (afrs != null)
			{    
				AgentQueue[] aq = afrs.getQueues();
				for (int i = 0; i < aq.length; i++ )
				{
					if (aq[i] != null)
						agentDetails(sb, aq[i]);
				} 
			}
                
			appendElementEnd(sb, AGENTS);
		}
		else
		{
			addDisabledMsg(sb);
		}

		finish(sb, QUERY);

		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Query all of the agent queues defined for this system
	 * @return String listing the ruleset of each defined agent queue
	 */
	public String Query()
	{
		StringBuffer sb = StringBufferFactory.acquire(3000);

		initialize(sb, QUERY);

		if (isEnabled())
		{
			appendElementStart(sb, AGENTS);

			Agent agent = Agent.getInstance();
	    	Map agentMap = agent.getAgentMap();
	    
			if (agentMap != null)
			{
				Iterator it = agentMap.values().iterator();
		
				while (it.hasNext())
				{
					AgentsForRuleset agentsForRuleset = (AgentsForRuleset)it.next();
			
					AgentQueue[] agentQArray = agentsForRuleset.getQueues(); 
			
					for (int q = 0; q < agentQArray.length; q++)
					{
						AgentQueue agentQ = agentQArray[q];

						if (agentQ != null)
						{
							// Only the ruleset name is listed per queue, so a ruleset with several
							// queues appears once for each of them.
							appendElementWithAtts(sb, AGENT);
							appendAttribute(sb, RULESET, agentQ.getRuleSetName());
							appendElementWithAttsEnd(sb);
						}
					}
				}
			}
                
			appendElementEnd(sb, AGENTS);
		}
		else
		{
			addDisabledMsg(sb);
		}

		finish(sb, QUERY);

		return StringBufferFactory.exchangeForString(sb);
	}
 
	/**
	 * Delay the execution of the agent for the requested ruleset and queue
	 *
	 * @param aRuleset String name of ruleset
	 * @param aQNum String name of queue
	 * @return String status of agents after the delay
	 */
	public static String Delay(String aRuleset, String aQNum)
	{
		if (isEnabled())
		{
			Agent agent = Agent.getInstance();
			// Same parse rule as Start and Stop: a non-numeric aQNum throws before the delay is
			// applied.
			agent.delayExecution(aRuleset, Integer.parseInt(aQNum));
		}
		
		return AgentStatus();		
	}

	private static void agentDetails(StringBuffer sb, AgentQueue agentQ)
	{       
		appendElementStart(sb, AGENT);
		appendSimpleElement(sb, ENABLED, agentQ.isEnabled());
		appendSimpleElement(sb, RULESET, agentQ.getRuleSetName());
		appendSimpleElement(sb, NUMBER, agentQ.getQueueNumber());
		// The description and last exception text are free text, so they are encoded before going
		// into the XML.
		appendSimpleElement(sb, DESCRIPTION, XMLUtils.encodeString(agentQ.getQueueDescription()));
		appendSimpleElement(sb, SCHEDULING, agentQ.getRescheduleInterval());
		appendSimpleElement(sb, LAST_RUN_START, formatDate(agentQ.getLastRunStart()));
		appendSimpleElement(sb, LAST_RUN_FINISH, formatDate(agentQ.getLastRunFinish()));
		appendSimpleElement(sb, NEXT_RUN_TIME, formatDate(agentQ.getNextRunStart()));
		// The agent queue keeps no list of out-of-memory errors: they go to the health monitor.
		
		String led = agentQ.getLastExceptionData();
	
		// A missing exception still writes an empty Exception element, so every Agent element has
		// the same set of children.
		appendSimpleElement(sb, EXCEPTION, (led == null ? "" : XMLUtils.encodeString(led)));
		appendElementEnd(sb, AGENT);
	}
       
    
   private static void statusDetail(StringBuffer sb, boolean status, String aRuleset, String num)
   {
       appendElementWithAtts(sb, QUEUE);
       appendAttribute(sb, RULESET, aRuleset);
       appendAttribute(sb, NUMBER, num);
       appendAttribute(sb, "Status", Boolean.toString(status));
       appendElementWithAttsEnd(sb);
   }

}
