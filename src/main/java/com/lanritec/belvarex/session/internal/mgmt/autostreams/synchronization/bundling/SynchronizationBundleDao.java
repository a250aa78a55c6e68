/*
 * Stores bundles in a static map, so every dao instance on the node shares the same records, and
 * nothing here removes a record.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.bundling;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.ISynchronizationBundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the synchronization bundles of the node, one per access group (the latest replaces the
 * one before).
 */
public class SynchronizationBundleDao
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * ConcurrentHashMap lets builder, scheduler and provider threads read and replace records
   * without locking; it rejects null keys, so a null access group makes find and save throw
   * NullPointerException.
   */
  private static final Map<String, ISynchronizationBundle> BUNDLES = new ConcurrentHashMap<>();

  private final PegaAPI tools;

  public SynchronizationBundleDao(PegaAPI tools)
  {
    this.tools = tools;
  }

  /** The bundle of the access group, or null when none was made. */
  public ISynchronizationBundle find(String accessGroup)
  {
    return BUNDLES.get(accessGroup);
  }

  public void save(ISynchronizationBundle bundle)
  {
    BUNDLES.put(bundle.getAccessGroup(), bundle);
  }
}
