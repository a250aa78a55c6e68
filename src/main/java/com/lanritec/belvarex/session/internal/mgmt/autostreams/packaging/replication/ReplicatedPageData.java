/*
 * Carries one answer of a replicated page to a client: the refresh it reaches, whether it is a
 * full set, the rows to apply and the keys to drop. Instances are built by ReplicatedPage.getData
 * and not changed afterwards through this class.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.replication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.autostreams.packaging.replication.IReplicatedPageData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What a client receives of a replicated page: either all its rows (full) or the rows added or
 * changed and the keys removed since the refresh the client holds, stamped with the refresh they
 * bring the client to.
 */
public class ReplicatedPageData implements IReplicatedPageData
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final long refreshTimestamp;
  /**
   * True when rows holds every visible row; ReplicatedPage then always passes an empty removed
   * list.
   */
  private final boolean full;
  private final List<Map<String, Object>> rows;
  private final List<String> removedKeys;

  public ReplicatedPageData(long refreshTimestamp, boolean full, List<Map<String, Object>> rows, List<String> removedKeys)
  {
    this.refreshTimestamp = refreshTimestamp;
    this.full = full;
    // The lists are wrapped as unmodifiable views, not copied, so callers cannot change them
    // through this object.
    this.rows = Collections.unmodifiableList(rows);
    this.removedKeys = Collections.unmodifiableList(removedKeys);
  }

  public long getRefreshTimestamp()
  {
    return refreshTimestamp;
  }

  public boolean isFull()
  {
    return full;
  }

  public List<Map<String, Object>> getRows()
  {
    return rows;
  }

  public List<String> getRemovedKeys()
  {
    return removedKeys;
  }
}
