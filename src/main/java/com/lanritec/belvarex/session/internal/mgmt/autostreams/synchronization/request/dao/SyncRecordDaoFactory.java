/*
 * Every create call returns the same static record keeper, so all handlers on the node share one
 * memory of served requests.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.request.dao;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the record keeper of served synchronization requests. The records are kept on the node,
 * the last one per installation (a client sends its requests one at a time, so only its last
 * request can be repeated), for at most MAX_INSTALLATIONS installations, the least recently
 * synchronized dropped first.
 */
public class SyncRecordDaoFactory
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  static final int MAX_INSTALLATIONS = 10000;
  private static final NodeSyncRecordDao NODE_RECORDS = new NodeSyncRecordDao();

  private final PegaAPI tools;

  public SyncRecordDaoFactory(PegaAPI tools)
  {
    this.tools = tools;
  }

  public ISyncRecordDao create()
  {
    return NODE_RECORDS;
  }

  static final class NodeSyncRecordDao implements ISyncRecordDao
  {
    /**
     * The true flag selects access order, which moves an installation to the end on every get or
     * put; removeEldestEntry then drops the least recently touched one once the 10001st
     * installation is added.
     */
    private final Map<String, String> lastServed = new LinkedHashMap<String, String>(16, 0.75f, true)
    {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, String> eldest)
      {
        return size() > MAX_INSTALLATIONS;
      }
    };

    /**
     * In an access-ordered map get reorders entries, so even this read needs the lock.
     */
    @Override
    public synchronized boolean isProcessed(String installationId, String synchronizationId)
    {
      // Matches only the last id stored for the installation: after ids s1 then s2, s1 reports as
      // unprocessed, and a null synchronizationId is never processed.
      return synchronizationId != null && synchronizationId.equals(lastServed.get(installationId));
    }

    @Override
    public synchronized void markProcessed(String installationId, String synchronizationId, String synchronizationTimestamp)
    {
      // Replaces any earlier id of the installation and counts as an access for the eviction
      // order.
      lastServed.put(installationId, synchronizationId);
    }
  }
}
