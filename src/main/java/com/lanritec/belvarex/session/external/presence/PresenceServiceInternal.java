/*
 * Extends the public presence service with start and stop control, state queries, and presence
 * record lookups keyed by requestor id, by operator id, or by operator id with tenant hash and
 * custom category.
 */
package com.lanritec.belvarex.session.external.presence;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.pub.presence.PresenceService;

import java.util.Optional;

/**
 * Presence service with lifecycle control and lookups by requestor, operator and node.
 */
public interface PresenceServiceInternal extends PresenceService {
  String VERSION = ModuleVersion.register("$Id$");

  void start();

  void stop();

  boolean isEnabled();

  boolean isStarted();

  PresenceRecord getPresenceRecordByRequestorId(String aRequestorId);

  /**
   * Counts active sessions for one operator.
   */
  long getActiveSessionCount(String aOperatorId);

  /**
   * Selects a record by three keys together rather than by operator id alone.
   */
  PresenceRecord getPresenceRecord(String aOperatorId, String aTenantHash, String aCustomCategory);

  /**
   * Returns an Optional, unlike the plain record getters, so an empty result can be told apart.
   */
  Optional<PresenceRecord> activeSessionsForAnOperatorUsingRequestorId(String requestorId);

  Optional<PresenceRecord> activeSessionsForAnOperatorUsingOperatorId(String aOperatorId);

}
