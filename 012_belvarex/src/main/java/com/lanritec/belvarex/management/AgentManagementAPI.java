package com.lanritec.belvarex.management;

import com.lanritec.belvarex.engine.context.Agent;
import com.lanritec.belvarex.engine.context.Agent.AgentsForRuleset;
import com.lanritec.belvarex.engine.context.AgentQueue;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * The following APIs provide a way for the operator to get and set agent statistics including
 * stopping and starting agent cycling. Queue errors may also be returned.
 */
public class AgentManagementAPI extends ManagementAPIHelper
{
  public static final String COPYRIGHT = "Copyright (c) 2005 " + "Example Corp.";

  public static final String VERSION = ModuleVersion.register(
    "$Id: AgentManagementAPI.java,v 1.6 2006/04/26 21:10:08 devuser1 Exp $");

  private static final LogHelper oLog = new LogHelper(AgentManagementAPI.class);

  /**
   * Various constants for the xml tags
   */
  private static final String AGENT_STATUS = "AgentStatus";
  private static final String MINIMUM_WAKEUP_INTERVAL = "MinimumWakeUpInterval";
  private static final String MASTER_AGENT_WAKEUP_INTERVAL_FOR_REQUESTOR_TIMEOUT =
    "MasterAgentWakeUpIntervalForRequestorTimeout";
  private static final String MASTER_AGENT_WAKUP_INTERVAL_FOR_RULEAGENTQUEUE =
    "MasterAgentWakeUpIntervalForRuleAgentQueue";
  private static final String MASTER_AGENT_INITIAL_STARTUP_DELAY =
    "MasterAgentInitialStartupDelay";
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
  private static final String STOP = "AgentStop";
  private static final String RESTART = "AgentRestart";
  private static final String DELAY = "AgentDelay";
  private static final String START = "AgentStart";
  private static final String ISALIVE = "AgentIsAlive";
  private static final String QUERY = "AgentQuery";
  private static final String QUEUE = "Queue";
  private static final String STARTED_QUEUES = "StartedQueues";
  private static final String RESTARTED_QUEUES = "RestartedQueues";
  private static final String STOPPED_QUEUES = "StoppedQueues";
  private static final String ISALIVE_QUEUES = "IsAliveQueues";

  /**
   * Get Status reports back the status of all agents and their queues.
   * 
   * @return An output string containing an xml formatted report of the agent and queue statuses.
   */
  public static String AgentStatus ()
  {
    // The buffer is taken from a pool and handed back by exchangeForString on the last line, so
    // every path must reach that return.
    StringBuffer sb = StringBufferFactory.acquire(3000);

    try{
      initialize(sb, AGENT_STATUS);

      // Agent.getInstance() is a single shared instance, so the report reflects live state that
      // other threads may change while it is being written.
      Agent mMasterAgent = Agent.getInstance();
      Map agentMap = mMasterAgent.getAgentMap();

      // When the map is null, only the opening and closing AgentStatus tags are written, with no
      // intervals and no Agents element.
      if (agentMap != null){
        appendSimpleElement(sb, MINIMUM_WAKEUP_INTERVAL, mMasterAgent.getMinimumWakeup());
        appendSimpleElement(sb, MASTER_AGENT_WAKEUP_INTERVAL_FOR_REQUESTOR_TIMEOUT, mMasterAgent
          .getMasterWakeup1());
        appendSimpleElement(sb, MASTER_AGENT_WAKUP_INTERVAL_FOR_RULEAGENTQUEUE, mMasterAgent
          .getMasterWakeup2());
        appendSimpleElement(sb, MASTER_AGENT_INITIAL_STARTUP_DELAY, mMasterAgent.getMasterDelay());
        appendSimpleElement(sb, JAVA_THREAD_POOL_SIZE, mMasterAgent.getThreadPoolSize());

        appendElementStart(sb, AGENTS);

        Iterator it = agentMap.values().iterator();
        while (it.hasNext()){
          AgentsForRuleset agentsForRuleset = (AgentsForRuleset) it.next();

          AgentQueue[] agentQArray = agentsForRuleset.getQueues();
          // A ruleset's queue array may contain null slots; these are skipped here so that a gap
          // produces no Agent element.
          for (int q = 0; q < agentQArray.length; q++){
            AgentQueue agentQ = agentQArray[q];
            if (agentQ != null){
              agentDetails(sb, agentQ);
            }
          }
        }

        appendElementEnd(sb, AGENTS);
      }

      finish(sb, AGENT_STATUS);

    }
    catch(Exception e){
      String msg = "Exception processing agent information: " + e.toString();
      oLog.error(msg, e);
      processException(sb, msg, AGENT_STATUS);
    }

    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Start all queues of a ruleset.
   * 
   * @param aRuleset
   *          The ruleset to start.
   */
  public static String Start (String aRuleset)
  {
    Agent agent = Agent.getInstance();
    // An unknown ruleset gives a null entry, and then nothing is started; the status report is
    // still returned.
    AgentsForRuleset afrs = (AgentsForRuleset) agent.getAgentMap().get(aRuleset);
    if (afrs != null){
      AgentQueue[] aq = afrs.getQueues();
      // This restarts each queue, exactly as Restart(String) does, so both methods have the same
      // effect on every queue of the ruleset.
      for (int i = 0; i < aq.length; i++){
        // Queue numbers are stored as strings and must parse as integers; a non-numeric value
        // throws NumberFormatException before the remaining queues are handled.
        String qnum = aq[i].getQueueNumber();
        agent.restartQueue(aRuleset, Integer.parseInt(qnum));
      }
    }

    return AgentStatus();
  }

  /**
   * Start the queue of specific ruleset and queue number.
   * 
   * @param aRuleset
   *          The ruleset to start.
   * @param aQNum
   *          The queue number to start.
   */

  public static String Start (String aRuleset, String aQNum)
  {
    Agent agent = Agent.getInstance();
    // A non-numeric queue number throws NumberFormatException here and is not caught, so no status
    // report is produced.
    agent.restartQueue(aRuleset, Integer.parseInt(aQNum));
    return AgentStatus();
  }

  /**
   * Stop a ruleset.
   * 
   * @param aRuleset
   *          The ruleset to stop.
   */

  public static String Stop (String aRuleset)
  {
    Agent agent = Agent.getInstance();
    // An unknown ruleset gives a null entry, and then nothing is stopped; the status report is
    // still returned.
    AgentsForRuleset afrs = (AgentsForRuleset) agent.getAgentMap().get(aRuleset);

    if (afrs != null){
      AgentQueue[] aq = afrs.getQueues();
      // Unlike AgentStatus, this loop does not skip null slots in the queue array, so a null entry
      // would throw.
      for (int i = 0; i < aq.length; i++){
        String qnum = aq[i].getQueueNumber();
        agent.terminateQueue(aRuleset, Integer.parseInt(qnum));
      }
    }
    return AgentStatus();
  }

  /**
   * Stop the queue of a specific ruleset and queue number.
   * 
   * @param aRuleset
   *          The ruleset to stop.
   * @param aQNum
   *          The queue number to stop.
   */

  public static String Stop (String aRuleset, String aQNum)
  {
    Agent agent = Agent.getInstance();
    agent.terminateQueue(aRuleset, Integer.parseInt(aQNum));
    return AgentStatus();
  }

  /**
   * Restart the agents of a specific ruleset.
   * 
   * @param aRuleset
   *          The ruleset to restart.
   */

  public static String Restart (String aRuleset)
  {
    Agent agent = Agent.getInstance();
    AgentsForRuleset afrs = (AgentsForRuleset) agent.getAgentMap().get(aRuleset);
    if (afrs != null){
      AgentQueue[] aq = afrs.getQueues();
      for (int i = 0; i < aq.length; i++){
        String qnum = aq[i].getQueueNumber();
        agent.restartQueue(aRuleset, Integer.parseInt(qnum));
      }
    }
    return AgentStatus();
  }

  /**
   * Restart the queue of a specific ruleset and queue number.
   * 
   * @param aRuleset
   *          The ruleset of the queue to restart.
   * @param aQNum
   *          The queue number to restart.
   */

  public static String Restart (String aRuleset, String aQNum)
  {
    Agent agent = Agent.getInstance();
    agent.restartQueue(aRuleset, Integer.parseInt(aQNum));
    return AgentStatus();
  }

  /**
   * Check to see if the queues of a specific ruleset are enabled.
   * 
   * @param aRuleset
   *          The ruleset to check.
   */

  public String isAlive (String aRuleset)
  {
    // The pooled buffer is returned only on the normal path; a parse failure in the loop leaves it
    // unreturned.
    StringBuffer sb = StringBufferFactory.acquire(3000);
    boolean status = false;

    Agent agent = Agent.getInstance();
    AgentsForRuleset afrs = (AgentsForRuleset) agent.getAgentMap().get(aRuleset);

    initialize(sb, ISALIVE);

    appendElementStart(sb, ISALIVE_QUEUES);

    // An unknown ruleset still yields a well-formed report with an empty IsAliveQueues element.
    if (afrs != null){
      AgentQueue[] aq = afrs.getQueues();
      for (int i = 0; i < aq.length; i++){
        String qnum = aq[i].getQueueNumber();
        // The result is queried per queue number, so each Queue element carries the state seen at
        // that moment rather than one snapshot for the ruleset.
        status = agent.isQueueEnabled(aRuleset, Integer.parseInt(qnum));
        statusDetail(sb, status, aRuleset, qnum);
      }
    }
    appendElementEnd(sb, ISALIVE_QUEUES);
    finish(sb, ISALIVE);
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Check to see if the queue of a specific ruleset and queue number is enabled.
   * 
   * @param aRuleset
   *          The ruleset of the agent to check.
   * @param aQNum
   *          The number of the queue to check.
   */

  public static String isAlive (String aRuleset, String aQNum)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);

    Agent agent = Agent.getInstance();

    boolean status = agent.isQueueEnabled(aRuleset, Integer.parseInt(aQNum));

    initialize(sb, ISALIVE);

    // There is no IsAliveQueues wrapper here, unlike the ruleset form; the single Queue element
    // sits directly under the root.
    statusDetail(sb, status, aRuleset, aQNum);
    finish(sb, ISALIVE);

    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Give the state of the agents in a specific ruleset and queue number.
   * 
   * @param aRuleset
   *          The ruleset to check.
   * @param aQueueNum
   *          The queue number to check.
   */
  public String Query (String aRuleset, String aQueueNum)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);

    initialize(sb, QUERY);

    appendElementStart(sb, AGENTS);

    Agent agent = Agent.getInstance();
    AgentsForRuleset afrs = (AgentsForRuleset) agent.getAgentMap().get(aRuleset);

    if (afrs != null){
      AgentQueue[] aq = afrs.getQueues();
      for (int i = 0; i < aq.length; i++){
        // Queue numbers are compared as strings, so "01" will not match "1".
        if (aq[i] != null && aq[i].getQueueNumber().equals(aQueueNum)){
          agentDetails(sb, aq[i]);
        }
      }
    }

    appendElementEnd(sb, AGENTS);
    finish(sb, QUERY);

    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Give the state of the agents in a specific ruleset.
   * 
   * @param aRuleset
   *          The ruleset to check.
   */
  public String Query (String aRuleset)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);

    initialize(sb, QUERY);

    appendElementStart(sb, AGENTS);

    Agent agent = Agent.getInstance();
    AgentsForRuleset afrs = (AgentsForRuleset) agent.getAgentMap().get(aRuleset);

    if (afrs != null){
      AgentQueue[] aq = afrs.getQueues();
      for (int i = 0; i < aq.length; i++){
        if (aq[i] != null){
          agentDetails(sb, aq[i]);
        }
      }
    }

    appendElementEnd(sb, AGENTS);
    finish(sb, QUERY);

    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Give the minimal state of all queues
   */
  public String Query ()
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);

    // The literal equals the QUERY constant used to close the element on line 380; both must stay
    // the same or the XML will not match.
    initialize(sb, "AgentQuery");

    appendElementStart(sb, "Agents");

    Agent agent = Agent.getInstance();
    Map agentMap = agent.getAgentMap();
    Iterator it = agentMap.values().iterator();
    while (it.hasNext()){
      AgentsForRuleset agentsForRuleset = (AgentsForRuleset) it.next();
      AgentQueue[] agentQArray = agentsForRuleset.getQueues();
      for (int q = 0; q < agentQArray.length; q++){
        AgentQueue agentQ = agentQArray[q];
        if (agentQ != null){
          // Only the ruleset name is written, so a ruleset with several queues appears once for
          // each non-null queue.
          appendElementWithAtts(sb, AGENT);
          appendAttribute(sb, RULESET, agentQ.getRuleSetName());
          appendElementWithAttsEnd(sb);
        }
      }
    }

    appendElementEnd(sb, "Agents");
    finish(sb, QUERY);

    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Delay a queue from executing.
   * 
   * @param aRuleset
   *          The ruleset to be delayed.
   * @param aQNum
   *          The queue number to be delayed.
   */
  public static String Delay ( String aRuleset, String aQNum )
  {
    Agent agent = Agent.getInstance();
    agent.delayExecution(aRuleset, Integer.parseInt(aQNum));
    return AgentStatus();
  }

  /**
   * This writes one Agent element per queue. Description and exception text are XML-encoded
   * because they are free text; the other values are written as they are.
   */
  private static void agentDetails (StringBuffer sb, AgentQueue agentQ)
  {
    appendElementStart(sb, AGENT);
    appendSimpleElement(sb, ENABLED, agentQ.isEnabled());
    appendSimpleElement(sb, RULESET, agentQ.getRuleSetName());
    appendSimpleElement(sb, NUMBER, agentQ.getQueueNumber());
    appendSimpleElement(sb, DESCRIPTION, XMLUtils.encodeString(agentQ.getQueueDescription()));
    appendSimpleElement(sb, SCHEDULING, agentQ.getRescheduleInterval());
    appendSimpleElement(sb, LAST_RUN_START, formatDate(agentQ.getLastRunStart()));
    appendSimpleElement(sb, LAST_RUN_FINISH, formatDate(agentQ.getLastRunFinish()));
    appendSimpleElement(sb, NEXT_RUN_TIME, formatDate(agentQ.getNextRunStart()));
    // This counts the entries in the queue's out-of-memory list; it is not a running total.
    appendSimpleElement(sb, MEMORY_ERRORS, agentQ.getOutOfMemoryList().size());
    String led = agentQ.getLastExceptionData();
    // A null exception is written as an empty element, so the tag is always present.
    appendSimpleElement(sb, EXCEPTION, (led == null ? "" : XMLUtils.encodeString(led)));
    appendElementEnd(sb, AGENT);
  }

  /**
   * Add the status to the output stream along with the ruleset and queue number.
   */

  private static void statusDetail (StringBuffer sb, boolean status, String aRuleset, String num)
  {
    appendElementWithAtts(sb, QUEUE);
    appendAttribute(sb, RULESET, aRuleset);
    appendAttribute(sb, NUMBER, num);
    // The status attribute is always "true" or "false".
    appendAttribute(sb, "Status", Boolean.toString(status));
    appendElementWithAttsEnd(sb);
  }
}
