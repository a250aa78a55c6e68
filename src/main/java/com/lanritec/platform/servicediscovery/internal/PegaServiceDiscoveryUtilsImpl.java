/*
 * Answers UUID questions by asking the injected ServiceDiscovery for the members registered under
 * one fixed service name and mapping them to their UUIDs.
 */
package com.lanritec.platform.servicediscovery.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class PegaServiceDiscoveryUtilsImpl implements PegaServiceDiscoveryUtils
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private ServiceDiscovery<Member> serviceDiscovery;

  @Inject
  public PegaServiceDiscoveryUtilsImpl(ServiceDiscovery serviceDiscovery)
  {
    this.serviceDiscovery = serviceDiscovery;
  }
  @Override
  public UUID getUuidFromNodeId(String aNodeId)
  {
    if (null == aNodeId)
    {
      return null;
    }

    // Matches the NAME attribute case-insensitively; when several members match, findAny may
    // return any of them, and no match gives null.
    return serviceDiscovery.getMembersByServiceName("pega").stream().filter((m) -> m.getAttribute(ClusterMember.Attribute.NAME).equalsIgnoreCase(aNodeId)).map(ClusterMember::getUUID).findAny().orElse(null);
  }

  @Override
  public UUID getThisMemberUuid() {
    return serviceDiscovery.getLocalMemberByServiceName("pega").getUUID();
  }

  @Override
  public Collection<UUID> getAllUuids()
  {
    Collection<Member> members =  serviceDiscovery.getMembersByServiceName("pega");
    if (members == null){
      // A null member collection yields an empty list rather than an exception.
      return Collections.EMPTY_LIST;
    }
    return members.stream().map(ClusterMember::getUUID).collect(Collectors.toList());
  }
}
