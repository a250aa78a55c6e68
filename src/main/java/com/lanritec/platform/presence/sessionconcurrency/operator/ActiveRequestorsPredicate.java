/*
 * Filters an operator's sessions down to those counting against the limit, asking the owning
 * ConcurrentSessionServiceImpl about browser disconnection for each remaining session.
 */
package com.lanritec.platform.presence.sessionconcurrency.operator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.presence.PresenceRecord;

import org.apache.commons.collections4.Predicate;

/**
 * Keeps the operator's sessions that count against the concurrent session limit: active sessions
 * other than the requesting one whose browser is still connected.
 */
class ActiveRequestorsPredicate implements Predicate<PresenceRecord.Session> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ConcurrentSessionServiceImpl mService;

  private final String mCurrentRequestorId;

  ActiveRequestorsPredicate(ConcurrentSessionServiceImpl aService, String aCurrentRequestorId) {
    mService = aService;
    mCurrentRequestorId = aCurrentRequestorId;
  }

  @Override
  public boolean evaluate(PresenceRecord.Session aSession) {
    String requestorId = aSession.getRequestorId();
    // Sessions without a requestor never count, and a null current requestor ID excludes no
    // session. The && order means the service is asked only about active sessions of other
    // requestors.
    return requestorId != null
        && !requestorId.equals(mCurrentRequestorId)
        && aSession.getState() == PresenceRecord.State.ACTIVE
        && !mService.isBrowserDisconnected(requestorId);
  }
}
