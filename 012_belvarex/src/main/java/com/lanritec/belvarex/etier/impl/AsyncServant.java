package com.lanritec.belvarex.etier.impl;

import com.lanritec.belvarex.engine.context.Agent;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.UsageDaemon;
import com.lanritec.belvarex.etier.interfaces.EngineServant;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.GenericPoolable;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.services.ListenerStateManager;

import java.util.Map;

/**
 * Implementation class for handing asynchronous messages.
 *
 */
public class AsyncServant implements EngineServant, GenericPoolable
{
  public static final String COPYRIGHT =
    "Copyright (c) 2005 Example Software Co.";
  public static final String VERSION =
    ModuleVersion.register("$Id: AsyncServant.java,v 1.14 2006/04/26 21:10:35 devuser Exp $");
  public static final LogHelper oLog = new LogHelper(AsyncServant.class);

  /** The default pool size for instances of this class */
  public final static int POOL_DEFAULT_SIZE = 100;
  /** The pool limit size for instances of this class */
  public final static int POOL_LIMIT_SIZE = 200;  // allow 2x bursting

  public void cleanForReuse()
  {

  }

  /**
   *  Invoke the code that runs asynchronously. Takes
   *  an object array whose first element is a map holding a resource type
   *  ("ResourceType") and a client id ("ClientID").
   *  The resource may be a listener, an agent task, a batch task
   *  or the usage daemon.
   */
  public Object[] invoke(Object[] aInput, Map aInfo)
  {
    // Only the first element is read; a null or empty array, or a first element that is not a Map,
    // fails here before any node check.
    Map inputParams = (Map)aInput[0];
    String resourceType = (String)inputParams.get("ResourceType");
    String clientId = (String)inputParams.get("ClientID");
    PRNodeImpl theNode = (PRNodeImpl) PREnvironment.getNodeContainer();

    // When the node is missing or not usable the message is logged and dropped, never queued or
    // retried, and null is still returned.
    if (theNode != null && theNode.isUsable() )
    {
      // A missing "ResourceType" entry makes resourceType null, so this call throws a
      // NullPointerException rather than reaching the unknown-type branch.
      if (resourceType.equals("Listener"))
      {
        ListenerStateManager.runListener(clientId);
      }
      else if (resourceType.equals("Agent"))
      {
        Agent agent = Agent.getInstance();
        // With no agent instance the task id is silently ignored; nothing is logged.
        if (agent != null)
        {
          agent.runAgentTask(clientId);
        }
      }
      else if (resourceType.equals("Batch"))
      {
        Agent agent = Agent.getInstance();
        if (agent != null)
        {
          agent.runBatchTask(clientId);
        } // non-null agent
      }   // end handling batch task jobs
      else if (resourceType.equals("UsageDaemon"))
      {
        UsageDaemon daemon = UsageDaemon.getInstance();
        if (daemon != null)
        {
          daemon.run();
        }
      }   // end usage daemon processing
      else
      {
        // Only reached on a usable node; an unrecognised type on an unusable node is just logged
        // by the else branch.
        throw new PRRuntimeException("Unknown resource type: " + resourceType);
      }
    }
    else
    {
      oLog.error(StringUtils.concat(0,
                                    "BelvaRex unavailable, discarding message for: ",
                                    resourceType,
                                    " with id ",
                                    clientId));
    }

    // Every path returns null, so callers get no result from asynchronous work.
    return null;
  }

}
