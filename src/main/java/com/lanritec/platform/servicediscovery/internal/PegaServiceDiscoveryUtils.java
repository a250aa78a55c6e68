/*
 * Helpers that look up member UUIDs within the fixed service name: by node id, for the local node,
 * and for all members.
 */
package com.lanritec.platform.servicediscovery.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.UUID;

public interface PegaServiceDiscoveryUtils<T>
{
  String VERSION = ModuleVersion.register("$Id:$");

  UUID getUuidFromNodeId(String nodeId);
  UUID getThisMemberUuid();
  Collection<UUID> getAllUuids();
}
