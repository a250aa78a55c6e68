/*
 * Returns the local node's UUID by asking the injected service discovery for the local member
 * registered under a fixed service name. It then takes that member's UUID.
 */
package com.lanritec.platform.messaging.internal.servicediscovery;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.messaging.util.LocalUUID;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.util.UUID;

public class ServiceDiscoveryLocalUUID implements LocalUUID {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private ServiceDiscovery<Member> serviceDiscovery;

  public ServiceDiscoveryLocalUUID(ServiceDiscovery<Member> serviceDiscovery) {
    this.serviceDiscovery = serviceDiscovery;
  }

  @Override
  public UUID getUUID() {
    // The lookup is repeated on every call and nothing is cached, so the result follows whatever
    // local member the discovery reports at that moment.
    return serviceDiscovery.getLocalMemberByServiceName("pega").getUUID();
  }
}
