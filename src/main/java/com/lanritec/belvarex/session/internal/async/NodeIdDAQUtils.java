/*
 * Builds and stores this node's agent queue page from an agent rule page. createDAQ clones the
 * rule, stamps node ID, host name and database key, and spreads the queue-wide settings onto each
 * agent. createUpdateDAQAndGet merges in the stored queue read through getExistingDAQ and writes
 * only when the derived hash differs. Database access goes through DAQDbUtils, merging through
 * NodeTypeDAQUtils.updateDAQ.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The Data-Agent-Queue of an agents rule for this node when node classification is off: one
 * queue a node, keyed by the node's ID (pyNodeName) and naming its host, made from the rule
 * (Rule-Agent-Queue) and kept up to date with it. The counterpart of NodeTypeDAQUtils, which
 * keeps one queue a node type.
 */
public class NodeIdDAQUtils
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  protected static final LogHelper logger = new LogHelper(NodeIdDAQUtils.class);

  static String getNodeId(PRThread thread)
  {
    // The node ID comes from the session's node container; every queue made here carries it in
    // pyNodeName.
    return ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID();
  }

  /**
   * The node's queue rebuilt from the rule, keeping the stored queue's settings and agent state;
   * saved when it changed since the caller's hash (pzHash).
   */
  static ClipboardPage createUpdateDAQAndGet(PRThread thread, ClipboardPage raq, String currentHash)
  {
    String nodeId = getNodeId(thread);
    // The stored queue is read before the new one is built, so the merge below can carry its
    // values onto the fresh clone.
    ClipboardPage existingDAQ = getExistingDAQ(thread, raq, nodeId);
    ClipboardPage daq = createDAQ(thread, raq);
    if (existingDAQ != null)
    {
      NodeTypeDAQUtils.updateDAQ(daq, existingDAQ, false);
    }
    // The rule's timestamp and the stored queue's give the hash, as for node-type queues.
    String hash = Integer.toHexString(Arrays.asList(raq.getString("pxUpdateDateTime"),
        existingDAQ == null ? null : existingDAQ.getString("pxUpdateDateTime")).hashCode());
    // The hash is List.hashCode of the two timestamps in hex; with no stored queue the second
    // element is null, which List.hashCode counts as 0.
    daq.putString("pzHash", hash);
    // A missing stored queue is always saved; otherwise a save happens only when the rule or the
    // stored queue changed since the caller saw currentHash, so an unchanged pair costs no write.
    if (existingDAQ == null || !hash.equals(currentHash))
    {
      DAQDbUtils.saveDAQ(thread, daq, true);
    }
    return daq;
  }

  static ClipboardPage getExistingDAQ(PRThread thread, ClipboardPage raq, String nodeId)
  {
    ClipboardPage existingDAQ = DAQDbUtils.getDAQFromDB(thread, raq, nodeId);
    if (existingDAQ != null)
    {
      setDefaultValuesForAgents(existingDAQ);
    }
    return existingDAQ;
  }

  static ClipboardPage createAndSaveDAQ(PRThread thread, ClipboardPage raq, boolean writeNow)
  {
    ClipboardPage daq = createDAQ(thread, raq);
    DAQDbUtils.saveDAQ(thread, daq, writeNow);
    return daq;
  }

  /**
   * A queue for this node made from the rule: its agents keep the rule's enable flags.
   */
  static ClipboardPage createDAQ(PRThread thread, ClipboardPage raq)
  {
    ClipboardPage daq = DAQUtils.cloneDAQFromRAQ(thread, raq);
    daq.putString("pyNodeName", getNodeId(thread));
    daq.putString("pyHostName", getHostName());
    // An empty handle leaves whatever pzInsKey the clone carried.
    String dbHandle = DAQDbUtils.getHandle(daq, thread);
    if (!("".equals(dbHandle)))
    {
      daq.putString("pzInsKey", dbHandle);
    }
    setDefaultValuesForAgents(daq);
    return daq;
  }

  private static String getHostName()
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e)
    {
      logger.warn("Cannot determine the host name of this node for its Data-Agent-Queue", e);
      // A failed host lookup does not stop the queue: it is logged and "N/A" is stored as
      // pyHostName.
      return "N/A";
    }
  }

  /**
   * Queue-wide settings for every agent: the trigger interval where the agent has none, the
   * authentication bypass and the access group always.
   */
  private static void setDefaultValuesForAgents(ClipboardPage daq)
  {
    // The queue-level values are read once, before the loop writes them into each agent page of
    // pyFutureQueues; a blank queue value also overwrites the agents' bypass and access group.
    String bypassAuthentication = daq.getString("pyBypassActivityAuthentication");
    String accessGroup = daq.getString("pyAccessGroup");
    String triggerInterval = daq.getString("pyTriggerInterval");
    Iterator<ClipboardProperty> agentsItr = daq.getProperty("pyFutureQueues").iterator();
    while (agentsItr.hasNext())
    {
      ClipboardPage agent = agentsItr.next().getPageValue();
      if (agent.getString("pyTriggerInterval").length() == 0)
      {
        agent.putString("pyTriggerInterval", triggerInterval);
      }
      agent.putString("pyBypassActivityAuthentication", bypassAuthentication);
      agent.putString("pyAccessGroup", accessGroup);
    }
  }
}
