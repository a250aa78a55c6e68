/*
 * Lists the cluster's members as plain strings for a management bean. It asks service discovery,
 * from the platform's module provider, for the members registered under a fixed service name, and
 * formats each member as one line. A fresh list is built on every call.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.servicediscovery.internal.Member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Operation of the NodeDiscovery bean: the members of the cluster that service discovery knows
 * under the engine's service name.
 */
public class NodeDiscoveryAPI
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * One entry per member: its node name, cluster address ("ip:port") and the service's version,
   * separated by ";".
   */
  public static List<String> getClusterMembersInfo()
  {
    List<String> members = new ArrayList<String>();
    // The service name is fixed here, so members registered under any other name are never listed.
    Collection<Member> cluster = PRModulesProvider.get().getServiceDiscovery().getMembersByServiceName("pega");
    for (Member member : cluster)
    {
      // Each part is joined by string concatenation, so a missing NAME attribute shows as "null",
      // as in null;<address>;<version>.
      members.add(member.getAttribute(ClusterMember.Attribute.NAME) + ";" + member.getClusterAddress() + ";" + member.getServiceVersion());
    }
    return members;
  }
}
