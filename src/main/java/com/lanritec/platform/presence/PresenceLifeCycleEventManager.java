/*
 * Keeps presence session data in step with requestor lifecycle events on this node. Each change is
 * pushed to a data processor, mirrored in a per-node session tracker that records last-activity
 * time, and reflected in the requestor's browser-disconnected flag. Reconnect, both disconnect
 * paths, removal and state updates for one requestor id run under a striped lock keyed by that id,
 * so processor and tracker changes for the same id don't interleave; addSession and
 * activateSession take no lock. The tracker is changed only after the processor reports success,
 * except that updateTrackerOrReconnectSession always refreshes the entry. Node-level cleanup calls
 * are passed straight to the processor.
 */
package com.lanritec.platform.presence;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Striped;
import com.google.inject.Inject;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.requestor.RequestorLifeCycleEvent;
import com.lanritec.platform.presence.daemon.PresenceSessionStateTracker;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.joda.time.DateTime;

/**
 * This classes hooks into requestor Life cycle events to manage the sessions information
 */
public class PresenceLifeCycleEventManager implements IPresenceLifeCycleEventManager
{
  /**
   * Registers this class's revision string with ModuleVersion when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id: PresenceLifeCycleEventManager.java 205507 2016-07-27 11:31:42Z jdoe $");

  private static final LogHelper oLog = new LogHelper(PresenceLifeCycleEventManager.class);
  /**
   * With 60 stripes, different requestor ids can share one lock when they hash to the same stripe;
   * that adds contention but never lets one id use two locks.
   */
  final private static int LOCK_STRIPES = 60;

  private PresenceDataProcessor mDataProcessor;
  PresenceSessionStateTracker mSessionTracker;
  /**
   * Striped.get returns the same lock for equal ids, so the separate get calls used for lock and
   * unlock always reach the same instance.
   */
  private Striped<Lock> mRequestorStripedLock = Striped.lock(LOCK_STRIPES);
  private PRSessionProviderForModules sessionProvider;

  /**
   * Used for the operator blacklist check before a reconnect.
   */
  OperatorPresenceUtils mPresenceUtils;

  @Inject
  public PresenceLifeCycleEventManager(PresenceDataProcessor aDataProcessor, PresenceSessionStateTracker aSessionTracker, PRSessionProviderForModules sessionProvider, OperatorPresenceUtils aPresenceUtils)
  {
    mDataProcessor = aDataProcessor;
    mSessionTracker = aSessionTracker;
    this.sessionProvider = sessionProvider;
    mPresenceUtils = aPresenceUtils;
  }

  /**
   * Refreshes the tracker's last-activity time for a requestor. If the tracker has no entry for
   * it, the processor is first asked to turn the stored disconnected session back to ACTIVE, and
   * the browser is marked connected if that succeeds. A blank operator or tenant falls back to the
   * requestor's own values. The method returns quietly for a missing or destroyed requestor or a
   * blacklisted operator, and logs and swallows exceptions raised while the lock is held.
   */
  @Override
  public void updateTrackerOrReconnectSession(String aRequestorId, String aOperatorID, String aTenantHash)
  {
    PresenceSessionStateTracker presenceTracker = getPresenceTracker();

    // A blank id throws IllegalArgumentException here, before any lock is taken.
    validateRequestorId(aRequestorId);
    IPRRequestor requestor = findActiveRequestor(aRequestorId);

    //check if node has requestor for this request id
    if (requestor == null)
    {
      oLog.warn("RequestorId(%s) is not mapped to any requestor on current node.", aRequestorId);
      return;
    }

    //fall back to the requestor's operator and tenant when not given
    if(StringUtils.isBlank(aOperatorID))
    {
        aOperatorID = requestor.getAuthentication().getUserName();
    }

    if(StringUtils.isBlank(aTenantHash))
    {
        aTenantHash = requestor.getTenantIDHash();
    }

    //check if operator is blacklisted
    if (mPresenceUtils.isOperatorBlacklisted(aOperatorID))
    {
      oLog.warn("OperatorId(%s) is black listed .", aOperatorID);
      return;
    }

    // The requestor lookup and blacklist check above run unlocked; only the tracker and processor
    // work is serialized per id.
    mRequestorStripedLock.get(aRequestorId).lock();
    try
    {

      // A missing tracker entry is taken to mean a disconnected session, because both disconnect
      // paths remove the entry on success.
      if (!presenceTracker.doesSessionEntryExists(aRequestorId))
      {
        oLog.debug("Updating disconnected session state to ACTIVE for requestor with ID = %s", aRequestorId);

        //update disconnected session state to ACTIVE
        if(mDataProcessor.updateSessionOnReconnect(aRequestorId,aOperatorID.toLowerCase(),aTenantHash))
        {
          //set browser state to connected
          this.updateBrowserState(requestor, false);
        }
      }
      // Runs whether or not the reconnect was attempted or succeeded, and keeps the operator id in
      // its original case, while the processor received it lower-cased.
      presenceTracker.initOrUpdateSessionEntry(aRequestorId, DateTime.now(), aOperatorID, aTenantHash);
    }
    catch (Exception e)
    {
      // Swallowed so that callers never see the failure; the finally block still releases the
      // lock.
      oLog.error(e, "Failed to update tracker and/or session state for requestor with ID: %s", aRequestorId);
    }
    finally
    {
      mRequestorStripedLock.get(aRequestorId).unlock();
    }
  }

  /**
   * Finds the requestor's session in its presence record. The record is looked up by operator and
   * tenant first, then by requestor id if that yields nothing. The result is the first session
   * accepted by FilterRequestorId, or absent when no record exists. The record is cast to
   * PresenceRecordInternal to reach its session list.
   */
  protected Optional<PresenceRecord.Session> filterSessionByRequestorId(String aRequestorId,String aOperatorID, String aTenantHash )
  {

    PresenceRecord presenceRecord = getPresenceRecordByCacheKey(aOperatorID,aTenantHash);

    // Also true when the operator or tenant is blank, since the cache-key lookup returns null
    // without querying in that case.
    if(presenceRecord == null)
    {
      oLog.warn("No presence record found for given OperatorId Id:%s & tenantHash:%s",aOperatorID,aTenantHash);
      presenceRecord = getPresenceRecordByRequestorId(aRequestorId);
    }


    if(presenceRecord == null)
    {
      oLog.debug("presence record does not exists for requestor id [%s]", aRequestorId);
      return Optional.absent();
    }

    oLog.debug("presence record is exists for requestor id [%s], number of sessions are [%s]", aRequestorId, ((PresenceRecordInternal)presenceRecord).getSessions().size());
    return Iterables.tryFind(((PresenceRecordInternal)presenceRecord).getSessions(), (Predicate) new FilterRequestorId(this, aRequestorId));
  }

  /**
   * Returns null for a blank operator or tenant; otherwise reads the STANDARD_CATEGORY record from
   * the engine session's presence service, cast to PresenceServiceImpl.
   */
  public PresenceRecord getPresenceRecordByCacheKey(String aOperatorID,String aTenantHash )
  {
    if (StringUtils.isBlank(aOperatorID) || StringUtils.isBlank(aTenantHash))
      return null;

    PresenceServiceImpl presence=(PresenceServiceImpl)PREngineProvider.getSession().getPresenceService();
    return presence.getPresenceRecord(aOperatorID, aTenantHash, PresenceRecordInternal.STANDARD_CATEGORY);
  }

  private PresenceRecord getPresenceRecordByRequestorId(String aRequestorId )
  {
    PresenceServiceImpl presence=(PresenceServiceImpl)PREngineProvider.getSession().getPresenceService();
    return presence.getPresenceRecordByRequestorId(aRequestorId);
  }

  /**
   * Shared precondition for the public entry points; when debug is on, the log carries a new
   * Throwable so the stack shows which caller passed the blank id.
   */
  private void validateRequestorId(String aRequestorID)
  {
    if (StringUtils.isBlank(aRequestorID))
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("RequestorID is empty or null, hence skipping update of Presence Session State Tracker", new Throwable());
      }
      throw new IllegalArgumentException("aRequestorID is empty or null");
    }
  }

  /**
   * Marks the session disconnected using the requestor's own lower-cased user name and tenant
   * hash. On success it removes the tracker entry, so a later updateTrackerOrReconnectSession
   * takes the reconnect branch, and marks the browser disconnected. It returns false for a
   * missing, destroyed or unauthenticated requestor, for a processor refusal, or after a logged
   * exception.
   */
  public boolean updateSessiontoDisconnected(String aRequestorId)
  {
    boolean status = false;
    validateRequestorId(aRequestorId);
    mRequestorStripedLock.get(aRequestorId).lock();
    try
    {
      //find requestor from node
      IPRRequestor requestor = findActiveRequestor(aRequestorId);

      if (requestor == null)
      {
        oLog.warn("RequestorId(%s) is not mapped to any requestor on current node.", aRequestorId);
        return false;
      }

      if (StringUtils.isBlank(requestor.getAuthentication().getUserName()))
      {
        //no-need to worry the session shall have removed for un-authenticated, hence log and no-op
        oLog.warn("RequestorId(%s) is un-authenticated session shall have already removed from Presence.", aRequestorId);
        return false;
      }

      status = mDataProcessor.updateSessionStateToDisconnected(aRequestorId,requestor.getAuthentication().getUserName().toLowerCase(), requestor.getTenantIDHash());
      if(status)
      {
        // Tracker removal precedes the browser update, so a StaleRequestorError there still leaves
        // the tracker consistent with the processor.
        getPresenceTracker().removeSessionEntry(aRequestorId);

        //set browser state to disconnected
        this.updateBrowserState(requestor, true);
      }
    }
    catch (Exception e)
    {
      oLog.error(e, "Failed to update session state for requestor with ID: %s", aRequestorId);
    }
    finally
    {
      mRequestorStripedLock.get(aRequestorId).unlock();
    }
    return status;
  }

  /**
   * Like updateSessiontoDisconnected, but it acts only on idle tracked sessions and uses the
   * caller's operator and tenant rather than the requestor's. A null operator fails at
   * toLowerCase; the exception is logged, and the method returns false.
   */
  @Override
  public boolean updateSessiontoDisconnectedIfIdle(String aRequestorId,String aOperatorID, String aTenantID)
  {
    boolean status = false;
    validateRequestorId(aRequestorId);
    mRequestorStripedLock.get(aRequestorId).lock();
    try
    {
      // False when the tracker has no entry, so an already-disconnected session is not processed a
      // second time.
      if (this.isSessionIdle(aRequestorId))
      {
        status = mDataProcessor.updateSessionStateToDisconnected(aRequestorId, aOperatorID.toLowerCase(), aTenantID);
        if(status)
        {
          getPresenceTracker().removeSessionEntry(aRequestorId);

          //set browser state to disconnected
          this.updateBrowserState(aRequestorId, true);
        }
      }
    }
    catch (Exception e)
    {
      oLog.error(e, "Failed to update session state for requestor with ID: %s", aRequestorId);
    }
    finally
    {
      mRequestorStripedLock.get(aRequestorId).unlock();
    }
    return status;
  }

  /**
   * A null event throws. No striped lock is taken here; the tracker entry is created with the
   * current time only when the processor accepts the session. The user name is passed unchanged,
   * not lower-cased.
   */
  @Override
  public void addSession(RequestorLifeCycleEvent aPresenceLifeCycleEvent)
  {
    if (null == aPresenceLifeCycleEvent)
    {
      throw new IllegalArgumentException("PresenceLifeCycleEvent is null");
    }

    IPRRequestor requestor = aPresenceLifeCycleEvent.getRequestor();
    boolean status= mDataProcessor.addSession(requestor);

    if(status)
    {
      getPresenceTracker().initOrUpdateSessionEntry(requestor.getId(), DateTime.now(),requestor.getAuthentication().getUserName(),requestor.getTenantIDHash());
    }
  }

  /**
   * Same flow as addSession, but through the processor's activation. The browser state is left
   * untouched.
   */
  @Override
  public void activateSession(RequestorLifeCycleEvent aPresenceLifeCycleEvent)
  {
    if (null == aPresenceLifeCycleEvent)
    {
      throw new IllegalArgumentException("PresenceLifeCycleEvent is null");
    }

    IPRRequestor requestor = aPresenceLifeCycleEvent.getRequestor();
    boolean status=mDataProcessor.activateSession(requestor);

    if(status)
    {
      //put or update tracker with request-process time
      getPresenceTracker().initOrUpdateSessionEntry(requestor.getId(), DateTime.now(),requestor.getAuthentication().getUserName(),requestor.getTenantIDHash());
    }

  }

  @Override
  public void removeAllActiveSessionsFromNonActiveNodes(List<String> oldNodes, List<String> currentNodes)
  {
    mDataProcessor.removeAllActiveSessionsFromNonActiveNodes(oldNodes, currentNodes);
  }

  @Override
  public void clearPresenceSessionsOfNonActiveNodes(List<String> currentActiveNodes)
  {
    mDataProcessor.clearPresenceSessionsOfNonActiveNodes(currentActiveNodes);
  }


  @Override
  public void clearPresenceSessionsFromNode(String nodeId)
  {
    mDataProcessor.clearPresenceSessions(nodeId);
  }


  @Override
  public void cleanupExpiredPassivatedSessions(List<String> aCleanedupRequestorIds)
  {
    mDataProcessor.cleanupExpiredPassivatedSessions(aCleanedupRequestorIds);
  }

  /**
   * Deletes the records one operator at a time in list order; a null list throws
   * NullPointerException, and an exception for one operator skips the rest.
   */
  @Override
  public void deletePresenceRecords(List<String> operators)
  {
    for (String operator : operators)
    {
      mDataProcessor.deletePresenceRecord(operator);
    }
  }

  /**
   * Runs under the requestor's stripe with no catch, so processor exceptions reach the caller
   * after the lock is released. The tracker entry goes only on success, and the browser state is
   * not changed.
   */
  @Override
  public void removeSession(RequestorLifeCycleEvent aPresenceLifeCycleEvent)
  {
    if (null == aPresenceLifeCycleEvent)
    {
      throw new IllegalArgumentException("PresenceLifeCycleEvent is null");
    }

    IPRRequestor requestor = aPresenceLifeCycleEvent.getRequestor();
    String requestorId = requestor.getId();

    mRequestorStripedLock.get(requestorId).lock();
    try{
      boolean status=mDataProcessor.removeSession(requestor);

      if(status)
      {
        //remove session entry from tracker
        getPresenceTracker().removeSessionEntry(requestorId);
      }
    }
    finally {
      mRequestorStripedLock.get(requestorId).unlock();
    }
  }

  /**
   * Pushes the new state to the processor under the requestor's stripe. On success, AWAY drops the
   * tracker entry and ACTIVE refreshes it and marks the browser connected. Any other state changes
   * only the processor. Exceptions are not caught.
   */
  @Override
  public void updateSession(RequestorLifeCycleEvent aPresenceLifeCycleEvent,PresenceRecord.State aState, boolean aIsPassivated)
  {
    if (null == aPresenceLifeCycleEvent)
    {
      throw new IllegalArgumentException("PresenceLifeCycleEvent is null");
    }

    IPRRequestor requestor = aPresenceLifeCycleEvent.getRequestor();
    String requestorId = requestor.getId();

    mRequestorStripedLock.get(requestorId).lock();
    try
    {
      boolean status = mDataProcessor.updateSession(requestor, aState, aIsPassivated);

      //if away removed from tracker, unless the node is quiescing
      if(status && PresenceRecord.State.AWAY.equals(aState))
      {
          // While the provider reports quiescing, the entry stays, so isSessionIdle can still find
          // it.
          if (!sessionProvider.isInQuiesceState())
          {
            getPresenceTracker().removeSessionEntry(requestorId);
          }
      }

      //if active, then put or update tracker with request-process time
      if(status && PresenceRecord.State.ACTIVE.equals(aState))
      {
        //put or update tracker with request-process time
        getPresenceTracker().initOrUpdateSessionEntry(requestorId, DateTime.now(),requestor.getAuthentication().getUserName(),requestor.getTenantIDHash());

        //set browser state to connected
        updateBrowserState(requestor, false);

      }
    }
    finally
    {
      mRequestorStripedLock.get(requestorId).unlock();
    }
  }

  /**
   * Every tracker access in this class goes through this accessor, so a subclass can supply a
   * different tracker.
   */
  protected PresenceSessionStateTracker getPresenceTracker()
  {
    return mSessionTracker;
  }

  /**
   * Treats a destroyed requestor the same as an absent one, so every caller's null check covers
   * both.
   */
  private IPRRequestor findActiveRequestor(String aRequestorId)
  {
    IPRRequestor requestor = sessionProvider.retrieveRequestor(aRequestorId);

    if (requestor != null && requestor.isDestroyed())
    {
      requestor = null;
    }

    return requestor;
  }

  /**
   * Id-based overload used by the idle disconnect path; it logs and skips when the requestor is
   * missing or destroyed.
   */
  protected void updateBrowserState(String aRequestorID, boolean isDisconnected)
  {
    //find requestor from node
    IPRRequestor requestor = findActiveRequestor(aRequestorID);
    if (requestor == null)
    {
      oLog.warn("RequestorId(%s) is not mapped to any requestor on current node.", aRequestorID);
      return;
    }
    updateBrowserState(requestor, isDisconnected);
  }

  /**
   * Updates the browser connectivity state of the requestor
   *
   * @param aRequestor      -requestor whose status has to be updated
   * @param isDisconnected  -the status of the browser ; either "true" or "false"
   */
  protected void updateBrowserState(IPRRequestor aRequestor, boolean isDisconnected)
  {
    // A StaleRequestorError from the setter is logged and swallowed, so the caller's processor and
    // tracker changes stand.
    try
    {
      // The guard avoids building the concatenated message when debug logging is off.
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Setting the browser state of the requestor as : " + (isDisconnected ? "disconnected" : "active"));
      }
      aRequestor.setBrowserDisconnected(isDisconnected);
    }
    catch (StaleRequestorError e)
    {
      oLog.error("Browser state of requestor not updated as requestor is stale");
    }
  }

  /**
   * Returns false for ids with no tracker entry; otherwise it defers to the tracker's idle test.
   * The two tracker calls are separate, and both callers hold the requestor's stripe.
   */
  protected boolean isSessionIdle(String aRequestorId)
  {
    PresenceSessionStateTracker presenceTracker = getPresenceTracker();
    //return is-idle check only if session entry exists in tracker
    return presenceTracker.doesSessionEntryExists(aRequestorId) && presenceTracker.isSessionIdle(aRequestorId);
  }

}
