/*
 * Records that a build is pending by saving an IN_PROGRESS bundle; nothing here runs the build
 * itself.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.bundling;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.ISynchronizationBundle;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.SynchronizationBundleStatus;

/**
 * Puts the building of an access group's bundle in hand: the group's bundle is marked in
 * progress, which the builder then completes; a group already in progress is left as it is.
 */
public class SynchronizationBundleScheduler
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(SynchronizationBundleScheduler.class);

  private final PegaAPI tools;
  private final SynchronizationBundleDao dao;

  public SynchronizationBundleScheduler(PegaAPI tools, SynchronizationBundleDao dao)
  {
    this.tools = tools;
    this.dao = dao;
  }

  /**
   * Synchronized on the scheduler instance, so the check and the save cannot interleave between
   * callers of the same scheduler.
   */
  public synchronized ISynchronizationBundle schedule(String accessGroup)
  {
    ISynchronizationBundle current = dao.find(accessGroup);
    // Any other status, READY or FAILED, is replaced, so calling this for a ready group discards
    // its content.
    if (current != null && current.getStatus() == SynchronizationBundleStatus.IN_PROGRESS)
    {
      return current;
    }
    // The timestamp marks when the build was scheduled; content and error stay null until the
    // builder saves its own record.
    ISynchronizationBundle scheduled = new SynchronizationBundle(accessGroup, SynchronizationBundleStatus.IN_PROGRESS, null, null, System.currentTimeMillis());
    dao.save(scheduled);
    oLog.info("Synchronization bundle scheduled for access group " + accessGroup);
    return scheduled;
  }
}
