package com.lanritec.platform.indexer.internal.storage.srs.upgrade;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.ExecutionResult;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.search.TrackingIdHolder;
import com.lanritec.platform.search.upgrade.UpgradeTask;

import javax.inject.Inject;

/**
 * This task publishes the default data model through the SRS capability.
 */
public class SRSUpgradeTask implements UpgradeTask {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final CapabilityChecker capabilityChecker;

  /**
   * Injects CapabilityChecker into the Class as a dependency
   *
   * @param capabilityChecker
   */
  @Inject
  public SRSUpgradeTask(CapabilityChecker capabilityChecker) {
    this.capabilityChecker = capabilityChecker;
  }

  /**
   * UpgradeTask API override
   *
   * @return boolean
   */
  @Override
  public boolean isReady() {
    // The task reports itself ready only once the SRS default data model publication capability is
    // activated, so execute should not be expected to do useful work before then.
    return capabilityChecker.isActivated(SearchCapability.SRS_PUBLISH_DEFAULT_DATA_MODEL);
  }

  /**
   * UpgradeTask API override
   *
   * @param aTrackingIdHolder
   * @return execution result
   */
  @Override
  public ExecutionResult execute(TrackingIdHolder aTrackingIdHolder) {
    // All of the work is delegated to the capability checker, and its result is returned unchanged
    // so the caller sees the capability's own outcome.
    return capabilityChecker.execute(SearchCapability.SRS_PUBLISH_DEFAULT_DATA_MODEL);
  }

  /**
   * UpgradeTask API override
   *
   * @return task name
   */
  @Override
  public String getName() {
    // This name identifies the task to the upgrade framework, so changing it makes the task look
    // like a new, different one.
    return "PublishDefaultModelAndReindex";
  }

}
