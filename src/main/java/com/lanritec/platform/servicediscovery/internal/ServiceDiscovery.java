/*
 * Source of cluster members by service name, UUID or local node, plus a node-uniqueness check and
 * a cluster identifier.
 */
package com.lanritec.platform.servicediscovery.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.UUID;

public interface ServiceDiscovery<T>
{
  String VERSION = ModuleVersion.register("$Id:$");

  Collection<T> getMembersByServiceName(String serviceName);
  T getLocalMemberByServiceName(String serviceName);
  T getMemberByUUIDAndServiceName(UUID uuid, String serviceName);
  boolean establishNodePermanence();
  String getPegaServiceClusterIdentifier();
}
