/*
 * Ends a client's rule watch, looked up by the request's target requestor id, and separately
 * destroys that client's queue when the query data's destroy tag parses as true. The queue step
 * runs whether or not a watch was found, and only the watch result is returned. A single shared
 * instance serves all calls.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * Disconnect of a rule watch session: the client's watch on the rule ends, with the tracer sessions
 * of the requestors it watched, and the client's event queue goes when the request asks so
 * (TAG_DESTROY_QUEUE "true").
 */
final class DisconnectCommandForRuleWatchSession
{
  private static final String VERSION = ModuleVersion.register("$Id: DisconnectCommandForRuleWatchSession.java $");
  private static final LogHelper oLog = new LogHelper(DisconnectCommandForRuleWatchSession.class);

  private static final DisconnectCommandForRuleWatchSession INSTANCE = new DisconnectCommandForRuleWatchSession();

  private DisconnectCommandForRuleWatchSession()
  {
  }

  static DisconnectCommandForRuleWatchSession getInstance()
  {
    return INSTANCE;
  }

  /**
   * @return true when a watch of the client requestor was found and ended.
   */
  boolean disconnect(ITracerRequest aRequest)
  {
    String clientRequestorId = aRequest.getTargetRequestorId();
    boolean removed = TracerRuleWatchRackImpl.getInstance().removeWatchByClient(clientRequestorId);
    if (!removed && oLog.isDebugEnabled())
    {
      oLog.debug("No rule watch of requestor " + clientRequestorId + " to disconnect");
    }
    Map query = aRequest.getMappedQueryData();
    // String.valueOf turns a missing tag into "null", which parses as false, so an absent or
    // non-"true" value keeps the queue.
    if (query != null && Boolean.parseBoolean(String.valueOf(query.get(TracerService.TAG.TAG_DESTROY_QUEUE.toString()))))
    {
      TracerQueueFactory.destroyQueue(clientRequestorId);
    }
    return removed;
  }
}
