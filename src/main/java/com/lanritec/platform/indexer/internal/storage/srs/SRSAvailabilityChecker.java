/*
 * Reports whether this storage can be used by asking the injected capability checker if the
 * SRS_INDEX_DATA search capability is activated. It keeps no state of its own and asks again on
 * every call.
 */
package com.lanritec.platform.indexer.internal.storage.srs;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.indexer.engine.storage.StorageBridge;

import javax.inject.Inject;

public class SRSAvailabilityChecker implements StorageBridge.AvailabilityChecker {

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final CapabilityChecker capabilityChecker;

  @Inject
  public SRSAvailabilityChecker(CapabilityChecker capabilityChecker) {
    this.capabilityChecker = capabilityChecker;
  }

  @Override
  public boolean isAvailable() {
    return capabilityChecker.isActivated(SearchCapability.SRS_INDEX_DATA);
  }
}
