/*
 * Reports registry health by asking the injected Heartbeat on every call, so the answer reflects
 * the heartbeat at that moment. toString asks too, so printing the object runs a fresh check.
 */
package com.lanritec.platform.serviceregistry.internal;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.HealthCheck;
import com.lanritec.platform.serviceregistry.internal.database.tasks.Heartbeat;

import javax.inject.Inject;

public class ServiceRegistryHealthCheck implements HealthCheck {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Heartbeat heartbeat;

  @Inject
  public ServiceRegistryHealthCheck(Heartbeat heartbeat) {
    this.heartbeat = heartbeat;
  }

  @Override
  public boolean isHealthy() {
    return heartbeat.isHealthy();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("isHealthy", isHealthy())
        .toString();
  }

}
