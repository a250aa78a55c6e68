package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.tracer.TracerRuleWatch;
import com.lanritec.belvarex.monitor.external.tracer.TracerRuleWatchRack;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRRequestor;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages 1 to N watches per node/server.
 */
// The rack keeps two maps to the same rule watch objects:
//
//  - ruleRack goes from ins key (identifies the rule) to the rule watch object
//    (TracerRuleWatch). From there you can get the client requestor id, pzInsKey,
//    and the other settings for the rule watch.
//  - clientRack goes from the client requestor ID to the rule watch object. This is
//    used when the ins key of the watched rule is not known, e.g. when removing the
//    watch of a client.
//
public class TracerRuleWatchRackImpl implements TracerRuleWatchRack
{
  private static final String VERSION = ModuleVersion.register("$Id: TracerRuleWatchRackImpl.java 116446 2014-12-12 06:36:46Z DevUser $");

  /** Standard logger. */
  private static LogHelper oLog = new LogHelper(TracerRuleWatchRackImpl.class);

  /** Singleton instance. */
  private static TracerRuleWatchRackImpl gInstance = new TracerRuleWatchRackImpl();

  /** Map from INS KEYs to rule watches */
  private ConcurrentHashMap<String, TracerRuleWatch> ruleRack;

  /**
   * Map from Client Requestor ID to rule watches.
   * See class documentation for explanation.
   */
  private ConcurrentHashMap<String, TracerRuleWatch> clientRack;

  //============================= Constructor ==============================

  /**
   * Gives the only instance of the singleton.
   * @return the singleton instance for this class
   */
  public static TracerRuleWatchRackImpl getInstance()
  {
    // The instance is built during class initialization, so every caller on the node shares the
    // same two maps.
    return gInstance;
  }

  /**
   * Construct the apotheosis of everything to do with rule watches on this node.
   */
  private TracerRuleWatchRackImpl()
  {
    ruleRack = new ConcurrentHashMap<>();
    clientRack = new ConcurrentHashMap<>();
  }

  //======================== Map accessor methods ==========================

  private void ruleRackPut(String key, TracerRuleWatch value)
  {
    ruleRack.put(key, value);
  }

  private TracerRuleWatch ruleRackGet(String key)
  {
    return ruleRack.get(key);
  }

  private TracerRuleWatch ruleRackRemove(String key)
  {
    return ruleRack.remove(key);
  }

  private void ruleRackClear()
  {
    ruleRack.clear();
  }

  private void clientRackPut(String key, TracerRuleWatch value)
  {
    clientRack.put(key, value);
  }

  private TracerRuleWatch clientRackGet(String key)
  {
    return clientRack.get(key);
  }

  private TracerRuleWatch clientRackRemove(String key)
  {
    return clientRack.remove(key);
  }

  private void clientRackClear()
  {
    clientRack.clear();
  }

  //======================== PUBLIC API ===============================

  /**
   * Add entry to watch rack.  Insert key refers to the rule that we want to watch.
   *
   * @param pzInsKey to watch.
   * @return the whole TracerRuleWatch associated with this watch request.
   */
  @Override
  public TracerRuleWatch watchRule(String clientRequestorId, String clientOperatorId, String pzInsKey)
  {
    oLog.debug(" Watch Rule " + pzInsKey + " Client Requester ID " + clientRequestorId);

    // Reuse an existing rule watch for this rule
    TracerRuleWatch ruleWatch = getRuleWatchForRule(pzInsKey);
    // When a watch for this rule already exists it is returned unchanged. Its client IDs stay
    // those of the first caller, and clientRequestorId is not put into clientRack.
    if (null == ruleWatch)
    {
      // Construct a rule watch for this rule, add into both maps
      ruleWatch = new TracerRuleWatchImpl(clientRequestorId, clientOperatorId, pzInsKey);
      // Both maps are filled together here, so elsewhere an empty ruleRack is taken to mean no
      // watch exists at all.
      ruleRackPut(pzInsKey, ruleWatch);
      clientRackPut(clientRequestorId, ruleWatch);
    }

    return ruleWatch;
  }

  /**
   * Checks watches to see if one is activated by the specified INSKEY.
   *
   * @return a tracer session to trace this requestor
   */
  protected TracerSession checkRuleWatch(PRRequestor targetRequestor, String pzInsKey)
  {
    // Returns null, and starts no session, when an argument is missing or no rule is watched.
    if ((pzInsKey == null) || (targetRequestor == null) || ruleRack.isEmpty())
    {
      return null;
    }

    TracerRuleWatch ruleWatch = ruleRackGet(pzInsKey);
    // A watch whose settings were never set does not start tracing.
    if (ruleWatch == null || ruleWatch.getSettings() == null)
    {
      return null;
    }

    String clientOperatorId = ruleWatch.getClientOperatorId();
    // With no stored operator ID, the ID is looked up from the client requestor. If that fails,
    // the placeholder "unknown operator" is used so the session can still be established.
    if (clientOperatorId == null)
    {
      try
      {
        clientOperatorId = PREngineProvider.getSession().getOperatorIdOfRequestor(ruleWatch.getClientRequestorId());
      }
      catch (InvalidParameterException ex)
      {
        if (oLog.isWarnEnabled()) oLog.warn("Unable to determine operator ID for client requestor: " + ruleWatch.getClientRequestorId());
        clientOperatorId = "unknown operator";
      }
    }

    TracerSession session =
      PREngineProvider.getMon().getTracerSessionRack()
        .establishSession(ruleWatch.getClientRequestorId(),
          targetRequestor.getId(),
          clientOperatorId,
          PREngineProvider.getSession().getOperatorIdOfRequestor(targetRequestor.getId()),
          ruleWatch.getSettings());

    // Registers the session under the target requestor ID, replacing any earlier session for that
    // requestor.
    ruleWatch.addTracerSession(targetRequestor.getId(), session);

    return session;
  }

  /**
   * Checks whether the given client requestor has a rule watch and, if so, establishes
   * a tracer session for the target requestor.
   *
   * @return a tracer session to trace the target requestor, or null
   */
  @Override
  public TracerSession checkRuleWatch(String targetRequestorId, String clientRequestorId)
  {
    if ((clientRequestorId == null) || (targetRequestorId == null) || ruleRack.isEmpty())
    {
      return null;
    }

    // The lookup is by client, so whichever rule that client watches applies.
    TracerRuleWatch ruleWatch = requestorIsWatching(clientRequestorId);
    if (ruleWatch == null || ruleWatch.getSettings() == null)
    {
      return null;
    }

    String clientOperatorId = ruleWatch.getClientOperatorId();
    if (clientOperatorId == null)
    {
      try
      {
        clientOperatorId = PREngineProvider.getSession().getOperatorIdOfRequestor(ruleWatch.getClientRequestorId());
      }
      catch (InvalidParameterException ex)
      {
        if (oLog.isWarnEnabled()) oLog.warn("Unable to determine operator ID for client requestor: " + ruleWatch.getClientRequestorId());
        clientOperatorId = "unknown operator";
      }
    }

    TracerSession session =
      PREngineProvider.getMon().getTracerSessionRack()
        .establishSession(ruleWatch.getClientRequestorId(),
          targetRequestorId,
          clientOperatorId,
          PREngineProvider.getSession().getOperatorIdOfRequestor(targetRequestorId),
          ruleWatch.getSettings());

    // Records the watched rule's ins key on the session; the other checkRuleWatch does not do
    // this.
    session.setRuleWatch(ruleWatch.getInsKey());
    ruleWatch.addTracerSession(targetRequestorId, session);

    return session;
  }

  /**
   * Ends a rule watch for a tracer session, e.g. when the rule is no longer being used,
   * by disabling the session's engine events.
   * This does not remove the rule watch from the rack.
   *
   * @param tracerSession is the tracer session associated with the rule watch
   * @param pzInsKey identifies the rule that is no longer being used
   */
  @Override
  public void endRuleWatch(TracerSession tracerSession, String pzInsKey)
  {
    if ((pzInsKey == null) || (tracerSession == null) || ruleRack.isEmpty())
    {
      return;
    }

    TracerRuleWatch ruleWatch = ruleRackGet(pzInsKey);
    if (null == ruleWatch)
    {
      return;
    }

    String currentSession = tracerSession.getTargetRequestorId();
    // Events are disabled only when the session's target requestor is registered with this watch.
    // The session itself stays in the watch and in the session rack.
    if (ruleWatch.getSession(currentSession) != null)
    {
      tracerSession.disableEngineEvents();
    }
    else
    {
      if (oLog.isDebugEnabled()) oLog.debug("Rule is ending, but this tracer session (" + currentSession + ") was not associated with the watch on rule (" + pzInsKey + "). ");
    }
  }

  /**
   * Removes the rule watch of a client requestor and deletes its tracer sessions.
   *
   * @param clientRequestor is the id of the client requestor
   * @return true if a watch was removed
   */
  @Override
  public boolean removeWatchByClient(String clientRequestor)
  {
    if (clientRequestor == null || ruleRack.isEmpty())
    {
      return false;
    }

    // clientRack is removed from first, so a concurrent second call for the same client gets null
    // and returns false.
    TracerRuleWatch ruleWatch = clientRackRemove(clientRequestor);
    if (ruleWatch != null)
    {
      String pzInsKey = ruleWatch.getInsKey();
      ruleRackRemove(pzInsKey);

      // Each target's session is deleted from the session rack before it is dropped from the
      // watch. For TracerRuleWatchImpl this is a live ConcurrentHashMap key view, so removing
      // entries during the loop does not throw.
      Set<String> targetRequestorIds = ruleWatch.getTargetRequestorIds();
      for (String eachTargetReqId : targetRequestorIds)
      {
        PREngineProvider.getMon().getTracerSessionRack().deleteSession(eachTargetReqId);
        ruleWatch.removeSession(eachTargetReqId);
      }

      return true;
    }

    return false;
  }

  /**
   * Remove all watches.  Clears the maps that store data for the rule watches,
   * including the distributed rule watch map.
   */
  @Override
  public void removeAllWatches()
  {
    // When ruleRack is empty, the method returns before the distributed map is reached.
    if (ruleRack.isEmpty())
    {
      return;
    }

    ruleRackClear();
    clientRackClear();

    // The distributed map is cleared only when getInstance returns one.
    DistributedRuleWatchImpl distributedRuleWatchMap = DistributedRuleWatchImpl.getInstance();
    if (distributedRuleWatchMap != null)
    {
      distributedRuleWatchMap.clear();
    }
  }

  @Override
  public TracerRuleWatchImpl requestorIsWatching(String clientRequestor)
  {
    // ruleRack is checked instead of clientRack because watchRule fills the two together.
    if (clientRequestor == null || ruleRack.isEmpty())
    {
      return null;
    }

    // Every value in clientRack is built in watchRule as a TracerRuleWatchImpl, so the cast holds.
    return (TracerRuleWatchImpl) clientRackGet(clientRequestor);
  }

  @Override
  public Map getRuleWatchRack()
  {
    // Returns the live map, not a copy, so callers see and can change the rack's contents.
    return ruleRack;
  }

  @Override
  public TracerRuleWatch getRuleWatchForRule(String pzInsKey)
  {
    return ruleRack.get(pzInsKey);
  }


}
