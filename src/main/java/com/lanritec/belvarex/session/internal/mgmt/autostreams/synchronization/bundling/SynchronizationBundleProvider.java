/*
 * Decides for each request whether an access group's existing bundle can be handed out or a build
 * must be scheduled, reading through the shared dao and delegating to the scheduler.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.bundling;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.ISynchronizationBundle;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.ISynchronizationBundleProvider;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.SynchronizationBundleException;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.SynchronizationBundleParameters;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.SynchronizationBundleStatus;

/**
 * Hands out the bundle of an access group: a ready or in-progress bundle as it is; when there is
 * none yet, or the last build failed, a new build is scheduled and its in-progress bundle
 * returned.
 */
public class SynchronizationBundleProvider implements ISynchronizationBundleProvider
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final SynchronizationBundleDao dao;
  private final SynchronizationBundleScheduler scheduler;

  public SynchronizationBundleProvider(SynchronizationBundleDao dao, SynchronizationBundleScheduler scheduler)
  {
    this.dao = dao;
    this.scheduler = scheduler;
  }

  @Override
  public ISynchronizationBundle provide(SynchronizationBundleParameters parameters) throws SynchronizationBundleException
  {
    ISynchronizationBundle bundle = dao.find(parameters.getAccessGroup());
    // A FAILED record is treated like no record, so the next request retries the build, while a
    // READY bundle is returned however old its timestamp. The scheduler checks again under its
    // lock, so two callers who pass this test together with the same scheduler receive one
    // in-progress record.
    if (bundle == null || bundle.getStatus() == SynchronizationBundleStatus.FAILED)
    {
      bundle = scheduler.schedule(parameters.getAccessGroup());
    }
    return bundle;
  }
}
