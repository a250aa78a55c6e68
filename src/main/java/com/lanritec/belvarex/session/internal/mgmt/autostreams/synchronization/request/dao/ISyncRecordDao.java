/*
 * Contract the data sync handler relies on to skip replaying actions: isProcessed is asked before
 * actions are applied and markProcessed after they succeed, both keyed by installation and
 * synchronization id.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.request.dao;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Remembers which synchronization requests of each client installation have been served, so that
 * a request the client repeats (after a lost response) does not replay its actions twice.
 */
public interface ISyncRecordDao
{
  String VERSION = ModuleVersion.register("$Id:$");

  boolean isProcessed(String installationId, String synchronizationId);

  void markProcessed(String installationId, String synchronizationId, String synchronizationTimestamp);
}
